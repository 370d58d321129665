/*
 * Gives typed ORMLite access to VirtualProfileTable rows keyed by an Integer id. Each constructor
 * only passes its arguments to BaseDaoImpl, so every query, insert and update comes from that base
 * class.
 */
package com.peldetra.friendthem.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.VirtualProfileTable;

import java.sql.SQLException;

public class VirtualProfileDAO extends BaseDaoImpl<VirtualProfileTable, Integer>{

	/**
	 * With no connection source, ORMLite expects one to be set and the DAO to be initialized
	 * before it is used.
	 */
	public VirtualProfileDAO(Class<VirtualProfileTable> dataClass)
			throws SQLException {
		super(dataClass);
	}

	public VirtualProfileDAO(ConnectionSource connectionSource,
			Class<VirtualProfileTable> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public VirtualProfileDAO(ConnectionSource connectionSource,
			DatabaseTableConfig<VirtualProfileTable> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

}
