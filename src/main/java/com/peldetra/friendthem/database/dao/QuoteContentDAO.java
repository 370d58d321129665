/*
 * Gives QuoteContent rows a DAO keyed by an Integer id, with only the operations inherited from
 * ORMLite's BaseDaoImpl. Each of the three constructors forwards to the matching superclass
 * constructor, and the class-only one leaves the connection source to be supplied before use.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.QuoteContent;

import java.sql.SQLException;

public class QuoteContentDAO extends BaseDaoImpl<QuoteContent, Integer> {

    public QuoteContentDAO(Class<QuoteContent> dataClass) throws SQLException {
        super(dataClass);
    }

    public QuoteContentDAO(ConnectionSource connectionSource,
                      Class<QuoteContent> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public QuoteContentDAO(ConnectionSource connectionSource, DatabaseTableConfig<QuoteContent> tableConfig)
        throws SQLException {
        super(connectionSource, tableConfig);
    }

}
