/*
 * Opens connections in two ways: through DriverManager with a URL from Ersatz, and through
 * SQLServerDataSource. It checks that the database, the application name and the credentials take
 * effect. datenbank() asks the server for its current database, so the checks compare server
 * state, not only what the driver reports.
 */
package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** Jobs 1 und 2: Verbinden über die URL und über die DataSource. */
class VerbindungTest {

    private static String datenbank(Connection verbindung) throws SQLException {
        try (var st = verbindung.createStatement(); var rs = st.executeQuery("SELECT DATABASE()")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void verbindetUeberDieUrlMitDemGefundenenTreiber() throws SQLException {
        try (var verbindung = DriverManager.getConnection(Ersatz.url("verbindung"))) {
            assertInstanceOf(SQLServerConnection.class, verbindung);
            assertEquals("verbindung", verbindung.getCatalog());
            assertEquals("verbindung", datenbank(verbindung));
            assertTrue(((SQLServerConnection) verbindung).isKsql());
            // The URL sets no applicationName, so APP_NAME() shows the driver's default name.
            try (var st = verbindung.createStatement(); var rs = st.executeQuery("SELECT APP_NAME()")) {
                rs.next();
                assertEquals("Brivoro KSQL JDBC", rs.getString(1), "der vorgegebene Anwendungsname");
            }
        }
    }

    @Test
    void falschesKennwortScheitert() {
        // Only the password in the URL is changed, and the failed login carries error code 18456.
        var fehler = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(Ersatz.url("verbindung").replace("geheim", "falsch")));
        assertEquals(18456, fehler.getErrorCode());
    }

    @Test
    void verbindetUeberDieDataSource() throws SQLException {
        var quelle = new SQLServerDataSource();
        quelle.setServerName("localhost");
        quelle.setPortNumber(Ersatz.port());
        quelle.setDatabaseName("quelle");
        quelle.setEncrypt(false);
        quelle.setUser("sa");
        quelle.setPassword("falsch");
        // The stored wrong password fails. The two-argument getConnection uses the given user and
        // password for that call, and after setPassword the no-argument form succeeds.
        assertThrows(SQLException.class, quelle::getConnection);
        try (var verbindung = quelle.getConnection("sa", "geheim")) {
            assertEquals("quelle", datenbank(verbindung));
        }
        quelle.setPassword("geheim");
        try (var verbindung = quelle.getConnection()) {
            assertFalse(verbindung.isClosed());
        }
    }
}
