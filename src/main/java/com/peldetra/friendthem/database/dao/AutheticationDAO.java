/*
 * ORMLite data-access object for AuthenticationTable rows keyed by an Integer id. It adds no
 * methods, so every query, create, update and delete comes from BaseDaoImpl.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;

import java.sql.SQLException;

public class AutheticationDAO extends BaseDaoImpl<AuthenticationTable, Integer> {

    /**
     * With only the entity class, the DAO has no connection source yet; one must be set and
     * initialize called before any query runs.
     */
    public AutheticationDAO(Class<AuthenticationTable> dataClass) throws SQLException {
        super(dataClass);
    }

    public AutheticationDAO(ConnectionSource connectionSource, Class<AuthenticationTable> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public AutheticationDAO(ConnectionSource connectionSource, DatabaseTableConfig<AuthenticationTable> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
