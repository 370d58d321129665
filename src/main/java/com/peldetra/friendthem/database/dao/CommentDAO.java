/*
 * ORMLite data-access object for CommentEntity rows keyed by an Integer id. Queries and writes are
 * inherited unchanged from BaseDaoImpl.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.CommentEntity;

import java.sql.SQLException;

public class CommentDAO extends BaseDaoImpl<CommentEntity, Integer> {

    /**
     * Without a connection source the DAO cannot run queries until one is set and initialize is
     * called.
     */
    public CommentDAO(Class<CommentEntity> dataClass) throws SQLException {
        super(dataClass);
    }

    public CommentDAO(ConnectionSource connectionSource, Class<CommentEntity> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CommentDAO(ConnectionSource connectionSource, DatabaseTableConfig<CommentEntity> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
