/*
 * Opens one working connection from a data source and pairs it with an XA resource that receives a
 * supplier for opening further connections with the same credentials. close shuts the resource
 * first, then the connection, and only then notifies the registered listeners. Statement events
 * are never reported.
 */
package org.brivoro.ksql.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * Eine XA-Verbindung: eine Nutzverbindung samt {@link SQLServerXAResource},
 * die bei Bedarf weitere Verbindungen aus derselben Quelle öffnet.
 */
public final class SQLServerXAConnection implements XAConnection {

	private final SQLServerConnection verbindung;
	private final SQLServerXAResource resource;
	/**
	 * The copy-on-write list iterates over a snapshot, so listeners may add or remove themselves
	 * during notification.
	 */
	private final List<ConnectionEventListener> zuhoerer = new CopyOnWriteArrayList<>();

	SQLServerXAConnection(SQLServerDataSource quelle, String benutzer, String kennwort) throws SQLException {
		// A null user selects the data source's default credentials; otherwise the given pair is
		// used.
		this.verbindung = (SQLServerConnection) (benutzer == null
				? quelle.getConnection() : quelle.getConnection(benutzer, kennwort));
		// The supplier repeats the same credential choice, so every extra connection opens like
		// the first one.
		this.resource = new SQLServerXAResource(this.verbindung,
				() -> (SQLServerConnection) (benutzer == null
						? quelle.getConnection() : quelle.getConnection(benutzer, kennwort)));
	}

	@Override
	public XAResource getXAResource() {
		return resource;
	}

	@Override
	public Connection getConnection() throws SQLException {
		if (verbindung.isClosed()) {
			// SQLState 08003 is used when the connection does not exist.
			throw new SQLServerException("Die XA-Verbindung ist geschlossen", "08003", 0, null);
		}
		return verbindung;
	}

	@Override
	public void close() throws SQLException {
		// If the resource or the connection throws while closing, the listeners are not notified.
		resource.schliesse();
		verbindung.close();
		ConnectionEvent ereignis = new ConnectionEvent(this);
		for (ConnectionEventListener zuhoerer : zuhoerer) {
			zuhoerer.connectionClosed(ereignis);
		}
	}

	@Override
	public void addConnectionEventListener(ConnectionEventListener zuhoerer) {
		this.zuhoerer.add(zuhoerer);
	}

	@Override
	public void removeConnectionEventListener(ConnectionEventListener zuhoerer) {
		this.zuhoerer.remove(zuhoerer);
	}

	@Override
	public void addStatementEventListener(StatementEventListener zuhoerer) {
		// Befehlsereignisse werden nicht gemeldet
	}

	@Override
	public void removeStatementEventListener(StatementEventListener zuhoerer) {
	}
}
