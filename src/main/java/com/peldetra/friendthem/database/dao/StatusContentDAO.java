/*
 * Gives StatusContent rows a DAO keyed by an Integer id, relying entirely on the create, query,
 * update and delete operations inherited from ORMLite's BaseDaoImpl. Each constructor passes its
 * arguments straight to the matching superclass constructor.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.StatusContent;

import java.sql.SQLException;

public class StatusContentDAO extends BaseDaoImpl<StatusContent, Integer> {

    public StatusContentDAO(Class<StatusContent> dataClass) throws SQLException {
        super(dataClass);
    }

    public StatusContentDAO(ConnectionSource connectionSource,
                      Class<StatusContent> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public StatusContentDAO(ConnectionSource connectionSource, DatabaseTableConfig<StatusContent> tableConfig)
        throws SQLException {
        super(connectionSource, tableConfig);
    }

}
