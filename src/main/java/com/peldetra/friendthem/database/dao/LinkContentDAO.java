/*
 * ORMLite data-access object for LinkContent rows keyed by an Integer id. It adds nothing beyond
 * the operations of BaseDaoImpl.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.LinkContent;

import java.sql.SQLException;

public class LinkContentDAO extends BaseDaoImpl<LinkContent, Integer> {

    /**
     * Leaves the connection source unset, so one must be supplied and initialize called before any
     * query.
     */
    public LinkContentDAO(Class<LinkContent> dataClass) throws SQLException {
        super(dataClass);
    }

    public LinkContentDAO(ConnectionSource connectionSource, Class<LinkContent> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LinkContentDAO(ConnectionSource connectionSource, DatabaseTableConfig<LinkContent> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
