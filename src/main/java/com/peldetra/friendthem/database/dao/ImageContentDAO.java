/*
 * ORMLite data-access object for ImageContent rows keyed by an Integer id. It relies on
 * BaseDaoImpl for every database operation.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.ImageContent;

import java.sql.SQLException;

public class ImageContentDAO extends BaseDaoImpl<ImageContent, Integer> {

    /**
     * With only the class given, a connection source must be set and initialize called before this
     * DAO can query.
     */
    public ImageContentDAO(Class<ImageContent> dataClass) throws SQLException {
        super(dataClass);
    }

    public ImageContentDAO(ConnectionSource connectionSource, Class<ImageContent> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ImageContentDAO(ConnectionSource connectionSource, DatabaseTableConfig<ImageContent> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
