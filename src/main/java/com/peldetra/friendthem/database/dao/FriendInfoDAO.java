/*
 * ORMLite data-access object for FriendInfo rows keyed by an Integer id. All behaviour comes from
 * BaseDaoImpl.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.FriendInfo;

import java.sql.SQLException;

public class FriendInfoDAO extends BaseDaoImpl<FriendInfo, Integer> {

    /**
     * No connection source is given here, so one must be set and initialize called before any
     * query.
     */
    public FriendInfoDAO(Class<FriendInfo> dataClass) throws SQLException {
        super(dataClass);
    }

    public FriendInfoDAO(ConnectionSource connectionSource, Class<FriendInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public FriendInfoDAO(ConnectionSource connectionSource, DatabaseTableConfig<FriendInfo> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
