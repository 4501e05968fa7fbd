/*
 * Registers one instance with DriverManager when the class is initialized, then relies on
 * Einstellungen both to decide whether a URL belongs to this driver and to build settings from the
 * URL and Properties. connect turns those settings into a SQLServerConnection. getPropertyInfo
 * lists every key in Einstellungen.SCHLUESSEL with the value the settings report for it.
 */
package org.brivoro.ksql.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC-Treiber für Microsoft SQL Server. Meldet sich beim Laden der Klasse
 * selbst beim {@link DriverManager} an.
 */
public final class SQLServerDriver implements Driver {

	public static final int MAJOR = 2;
    public static final int MINOR = 0;

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            // A registration failure is rethrown so that class initialization fails, rather than
            // leaving the class loaded but never registered.
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // Under the Driver contract, null tells DriverManager that the URL belongs to another
        // driver, so it can keep looking.
        if (!acceptsURL(url)) return null;
        Einstellungen einstellungen = Einstellungen.aus(url, info);
        return new SQLServerConnection(einstellungen);
    }

    public boolean acceptsURL(String url) {
        return Einstellungen.nimmt(url);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
            throws SQLException {
        // A URL this driver does not accept is replaced by null, so it is never handed to the
        // parser and only the Properties are used.
        Einstellungen einstellungen =
            Einstellungen.aus(acceptsURL(url) ? url : null, info);
        DriverPropertyInfo[] ergebnis =
            new DriverPropertyInfo[Einstellungen.SCHLUESSEL.length];
        for (int i = 0; i < ergebnis.length; i++) {
            // Each row holds the key at index 0, a value passed to text along with the key at
            // index 1, and the description at index 2.
            String[] eintrag = Einstellungen.SCHLUESSEL[i];
            ergebnis[i] = new DriverPropertyInfo(
                eintrag[0], einstellungen.text(eintrag[0], eintrag[1]));
            ergebnis[i].description = eintrag[2];
            // serverName is the only key marked as required.
            ergebnis[i].required = eintrag[0].equals("serverName");
        }
        return ergebnis;
    }

    public int getMajorVersion() {
        return MAJOR;
    }

    public int getMinorVersion() {
        return MINOR;
    }

    public boolean jdbcCompliant() {
        return true;
    }

    /**
     * The driver does no logging through java.util.logging, so it throws here as the interface
     * allows.
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(
            "Der Treiber schreibt kein Protokoll über java.util.logging");
    }
}
