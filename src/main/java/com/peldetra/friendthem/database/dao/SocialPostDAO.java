/*
 * Gives SocialPost rows a DAO keyed by an Integer id that adds nothing to ORMLite's BaseDaoImpl.
 * Each of the three constructors forwards to its superclass counterpart, and the class-only form
 * needs a connection source set before any query runs.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.SocialPost;

import java.sql.SQLException;

public class SocialPostDAO extends BaseDaoImpl<SocialPost, Integer> {
    public SocialPostDAO(Class<SocialPost> dataClass) throws SQLException {
        super(dataClass);
    }

    public SocialPostDAO(ConnectionSource connectionSource,
                      Class<SocialPost> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public SocialPostDAO(ConnectionSource connectionSource, DatabaseTableConfig<SocialPost> tableConfig)
        throws SQLException {
        super(connectionSource, tableConfig);
    }

}
