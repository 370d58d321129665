/*
 * ORMLite data-access object for HistoryItem rows keyed by an Integer id. Its queries and writes
 * are those of BaseDaoImpl.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.rest.entities.HistoryItem;

import java.sql.SQLException;

public class HistoryDAO extends BaseDaoImpl<HistoryItem, Integer> {

    /**
     * Leaves the connection source unset; the DAO cannot query until one is supplied and
     * initialize is called.
     */
    public HistoryDAO(Class<HistoryItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public HistoryDAO(ConnectionSource connectionSource, Class<HistoryItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public HistoryDAO(ConnectionSource connectionSource, DatabaseTableConfig<HistoryItem> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
