/*
 * Gives TextContent rows a DAO keyed by an Integer id with no methods beyond those of ORMLite's
 * BaseDaoImpl. Each of the three constructors forwards unchanged, and the class-only one needs the
 * connection source supplied before use.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.TextContent;

import java.sql.SQLException;

public class TextContentDAO extends BaseDaoImpl<TextContent, Integer> {
    public TextContentDAO(Class<TextContent> dataClass) throws SQLException {
        super(dataClass);
    }

    public TextContentDAO(ConnectionSource connectionSource,
                      Class<TextContent> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public TextContentDAO(ConnectionSource connectionSource, DatabaseTableConfig<TextContent> tableConfig)
        throws SQLException {
        super(connectionSource, tableConfig);
    }

}
