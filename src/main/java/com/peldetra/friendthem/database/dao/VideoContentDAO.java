/*
 * Gives VideoContent rows a DAO keyed by an Integer id that inherits all of its operations from
 * ORMLite's BaseDaoImpl. Each constructor forwards its connection source, entity class or table
 * configuration directly to the superclass.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.VideoContent;

import java.sql.SQLException;

public class VideoContentDAO extends BaseDaoImpl<VideoContent, Integer> {

    public VideoContentDAO(Class<VideoContent> dataClass) throws SQLException {
        super(dataClass);
    }

    public VideoContentDAO(ConnectionSource connectionSource,
                      Class<VideoContent> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public VideoContentDAO(ConnectionSource connectionSource, DatabaseTableConfig<VideoContent> tableConfig)
        throws SQLException {
        super(connectionSource, tableConfig);
    }

}
