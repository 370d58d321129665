/*
 * ORMLite data-access object for ChatContent rows keyed by an Integer id. All database operations
 * are the ones BaseDaoImpl provides.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.ChatContent;

import java.sql.SQLException;

public class ChatContentDAO extends BaseDaoImpl<ChatContent, Integer> {

    /**
     * Leaves the connection source unset; it must be supplied and initialize called before the DAO
     * is used.
     */
    public ChatContentDAO(Class<ChatContent> dataClass) throws SQLException {
        super(dataClass);
    }

    public ChatContentDAO(ConnectionSource connectionSource, Class<ChatContent> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ChatContentDAO(ConnectionSource connectionSource, DatabaseTableConfig<ChatContent> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
