/*
 * Extends the plain data source so that it hands out XA connections built on its own settings.
 */
package org.brivoro.ksql.jdbc;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Eine Datenquelle, die XA-Verbindungen liefert.
 */
public class SQLServerXADataSource extends SQLServerDataSource implements XADataSource {

	private static final long serialVersionUID = 1L;

	@Override
	public XAConnection getXAConnection() throws SQLException {
		// Null credentials make the XA connection use the data source's defaults.
		return new SQLServerXAConnection(this, null, null);
	}

	@Override
	public XAConnection getXAConnection(String user, String password) throws SQLException {
		return new SQLServerXAConnection(this, user, password);
	}
}
