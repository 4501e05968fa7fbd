/*
 * A JDBC data source that gathers connection settings as string properties plus an optional full
 * URL, and builds a fresh connection from them on every getConnection call. Each setter writes
 * into one shared Properties table under a fixed key, with ints and booleans stored as their text,
 * for example "1433" or "true". Both getConnection overloads hand the URL and a property table to
 * Einstellungen.aus and wrap the result in a new SQLServerConnection. The log writer lives in a
 * transient field, so it is not serialized.
 */
package org.brivoro.ksql.jdbc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Eine Verbindungsquelle: Eigenschaften oder eine Adresse setzen,
 * {@link #getConnection()} rufen.
 */
public class SQLServerDataSource implements DataSource, Serializable {

    private static final long serialVersionUID = 1L;

    /** Die Eigenschaften, wie sie gesetzt wurden; daraus entstehen die Verbindungen. */
    private final Properties werte = new Properties();
    /**
     * May stay null when only properties are set; it is passed to Einstellungen.aus either way.
     */
    private String url;
    /**
     * Transient, so a deserialized instance starts with a null log writer.
     */
    private transient PrintWriter protokoll;

    /** Eine vollständige Adresse wie der Treiber sie versteht. */
    public void setURL(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setServerName(String name) {
        // Properties rejects null keys and values, so passing null here throws
        // NullPointerException rather than clearing the setting; the same holds for every string
        // setter below.
        werte.setProperty("serverName", name);
    }

    public String getServerName() {
        return werte.getProperty("serverName");
    }

    public void setPortNumber(int nummer) {
        werte.setProperty("portNumber", Integer.toString(nummer));
    }

    public int getPortNumber() {
        // The text was written by setPortNumber, so it parses back to the same int:
        // setPortNumber(1500) stores "1500" and this returns 1500. Without a set port, the result
        // is Einstellungen.KSQL_PORT.
        return Integer.parseInt(werte.getProperty("portNumber", Integer.toString(Einstellungen.KSQL_PORT)));
    }

    public void setInstanceName(String name) {
        werte.setProperty("instanceName", name);
    }

    public void setDatabaseName(String name) {
        werte.setProperty("databaseName", name);
    }

    public String getDatabaseName() {
        return werte.getProperty("databaseName");
    }

    public void setUser(String benutzer) {
        werte.setProperty("user", benutzer);
    }

    public String getUser() {
        return werte.getProperty("user");
    }

    public void setPassword(String kennwort) {
        werte.setProperty("password", kennwort);
    }

    public void setEncrypt(String wert) {
        werte.setProperty("encrypt", wert);
    }

    public void setEncrypt(boolean an) {
        // Writes "true" or "false" under the same key as the string overload, so whichever call
        // comes last wins.
        setEncrypt(Boolean.toString(an));
    }

    public void setTrustServerCertificate(boolean vertrauen) {
        werte.setProperty("trustServerCertificate", Boolean.toString(vertrauen));
    }

    public void setHostNameInCertificate(String name) {
        werte.setProperty("hostNameInCertificate", name);
    }

    public void setApplicationName(String name) {
        werte.setProperty("applicationName", name);
    }

    public void setWorkstationID(String name) {
        werte.setProperty("workstationID", name);
    }

    public void setPacketSize(int groesse) {
        werte.setProperty("packetSize", Integer.toString(groesse));
    }

    public void setQueryTimeout(int frist) {
        werte.setProperty("queryTimeout", Integer.toString(frist));
    }

    public void setSocketTimeout(int frist) {
        werte.setProperty("socketTimeout", Integer.toString(frist));
    }

    public void setSendStringParametersAsUnicode(boolean wert) {
        werte.setProperty("sendStringParametersAsUnicode", Boolean.toString(wert));
    }

    public void setApplicationIntent(String absicht) {
        werte.setProperty("applicationIntent", absicht);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // No pooling: each call creates a new connection from the current settings.
        return new SQLServerConnection(Einstellungen.aus(url, werte));
    }

    @Override
    public Connection getConnection(String benutzer, String kennwort) throws SQLException {
        // The copy takes the per-call user and password, so werte keeps its stored credentials for
        // later calls without arguments.
        Properties mit = (Properties) werte.clone();
        mit.setProperty("user", benutzer);
        mit.setProperty("password", kennwort);
        return new SQLServerConnection(Einstellungen.aus(url, mit));
    }

    // === Protokoll und Verwaltung ===

    @Override
    public PrintWriter getLogWriter() {
        return protokoll;
    }

    @Override
    public void setLogWriter(PrintWriter protokoll) {
        this.protokoll = protokoll;
    }

    @Override
    public void setLoginTimeout(int sekunden) {
        werte.setProperty("loginTimeout", Integer.toString(sekunden));
    }

    @Override
    public int getLoginTimeout() {
        // Returns 15 until setLoginTimeout has been called.
        return Integer.parseInt(werte.getProperty("loginTimeout", "15"));
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Der Treiber schreibt kein Protokoll über java.util.logging");
    }

    // === Umhüllung ===

    @Override
    public <T> T unwrap(Class<T> klasse) throws SQLException {
        // Only the object itself can be unwrapped, for example as DataSource or
        // SQLServerDataSource. Any other type gets an SQLException, which matches isWrapperFor
        // returning false.
        if (klasse.isInstance(this)) {
            return klasse.cast(this);
        }
        throw new SQLException("Keine Umhüllung von " + klasse.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> klasse) {
        return klasse.isInstance(this);
    }
}
