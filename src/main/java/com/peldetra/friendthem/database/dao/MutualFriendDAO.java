/*
 * ORMLite data-access object for MutualFriend rows keyed by an Integer id. Every query and write
 * comes from BaseDaoImpl.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.MutualFriend;

import java.sql.SQLException;

public class MutualFriendDAO extends BaseDaoImpl<MutualFriend, Integer> {

    /**
     * Without a connection source, this DAO needs one set and initialize called before it can run
     * queries.
     */
    public MutualFriendDAO(Class<MutualFriend> dataClass) throws SQLException {
        super(dataClass);
    }

    public MutualFriendDAO(ConnectionSource connectionSource, Class<MutualFriend> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public MutualFriendDAO(ConnectionSource connectionSource, DatabaseTableConfig<MutualFriend> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
