/*
 * Starts one Ersatzserver the first time port() is called and shares it for the rest of the JVM.
 * It then builds JDBC URLs and connections against that server's port, so every test class reaches
 * the same server through url() or verbinde().
 */
package org.brivoro.ksql.jdbc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import ersatz.Ersatzserver;

/** Der Ersatzserver der Tests: einmal je JVM auf einem freien Port von 127.0.0.1 gestartet. */
final class Ersatz {

    /**
     * Null until the first port() call. Nothing in this class resets or closes it.
     */
    private static Ersatzserver server;

    private Ersatz() {
    }

    /**
     * Synchronized so that tests running at the same time cannot start two servers. A startup
     * IOException is rethrown unchecked, so url() and its callers need not declare it.
     */
    static synchronized int port() {
        if (server == null) {
            var einstellungen = new Properties();
            einstellungen.setProperty("port", "0");
            try {
                server = new Ersatzserver(einstellungen);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server.port();
    }

    /** Die URL zur Datenbank; weitere Angaben {@code key=value} hängen an. */
    static String url(String datenbank, String... mehr) {
        // For example, url("x", "a=1", "b=2") ends in ";a=1;b=2". With no extras nothing is
        // appended, so there is no trailing semicolon.
        return "jdbc:ksql://localhost:" + port() + ";databaseName=" + datenbank
                + ";user=sa;password=geheim;encrypt=false" + (mehr.length > 0 ? ";" + String.join(";", mehr) : "");
    }

    static Connection verbinde(String datenbank, String... mehr) throws SQLException {
        return DriverManager.getConnection(url(datenbank, mehr));
    }
}
