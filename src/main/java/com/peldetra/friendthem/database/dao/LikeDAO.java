/*
 * ORMLite data-access object for LikeEntity rows keyed by an Integer id. All operations are
 * inherited from BaseDaoImpl.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.LikeEntity;

import java.sql.SQLException;

public class LikeDAO extends BaseDaoImpl<LikeEntity, Integer> {

    /**
     * No connection source yet; one must be set and initialize called before the DAO runs any
     * query.
     */
    public LikeDAO(Class<LikeEntity> dataClass) throws SQLException {
        super(dataClass);
    }

    public LikeDAO(ConnectionSource connectionSource, Class<LikeEntity> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LikeDAO(ConnectionSource connectionSource, DatabaseTableConfig<LikeEntity> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
