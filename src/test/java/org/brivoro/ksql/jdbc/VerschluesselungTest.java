/*
 * Starts two more Ersatzserver instances in @BeforeAll, named an and nurAnmeldung, and gives both
 * the same certificate path in a new temporary folder. It then points the JVM trust store at a
 * file beside that path. Tests connect to either server with different encrypt settings and read
 * two large result sets interleaved over one MARS connection. The recovery test uses the shared
 * server from Ersatz instead and kills sessions from a second connection.
 */
package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ersatz.Ersatzserver;

/** Jobs 3, 10 und 11: verschlüsselte Verbindungen, MARS und die Wiederherstellung einer Verbindung. */
class VerschluesselungTest {

    private static Path ordner;
    private static Ersatzserver an, nurAnmeldung;

    @BeforeAll
    static void server() throws IOException {
        ordner = Files.createTempDirectory("ersatz-tls");
        an = starte("an");
        nurAnmeldung = starte("aus");
        // the JVM's default trust store: the stand-in's certificate, named for localhost
        System.setProperty("javax.net.ssl.trustStore", ordner.resolve("ersatz.p12.vertrauen").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "geheim");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static Ersatzserver starte(String verschluesselung) throws IOException {
        var einstellungen = new Properties();
        einstellungen.setProperty("port", "0");
        einstellungen.setProperty("verschluesselung", verschluesselung);
        einstellungen.setProperty("zertifikat", ordner.resolve("ersatz.p12").toString());
        return new Ersatzserver(einstellungen);
    }

    @AfterAll
    static void halte() throws IOException {
        an.close();
        nurAnmeldung.close();
    }

    /**
     * Each server has its own port, so the URL is built here. mehr follows a trailing semicolon
     * and must not start with one.
     */
    private static Connection verbinde(Ersatzserver server, String mehr) throws SQLException {
        return DriverManager.getConnection("jdbc:ksql://localhost:" + server.port()
                + ";databaseName=tls;user=sa;password=geheim;" + mehr);
    }

    private static String frage(Connection verbindung, String sql) throws SQLException {
        try (var st = verbindung.createStatement(); var rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void verschluesseltMitVertrauenSpeicherUndStrikt() throws SQLException {
        // The certificate is accepted by trusting it outright, by strict mode with trust, or by
        // checking it against the trust store under host name localhost. A different host name
        // fails with 08S01.
        try (var verbindung = verbinde(an, "encrypt=true;trustServerCertificate=true")) {
            assertEquals("1", frage(verbindung, "SELECT 1"));
        }
        try (var verbindung = verbinde(an, "encrypt=strict;trustServerCertificate=true")) {
            assertEquals("1", frage(verbindung, "SELECT 1"));
        }
        try (var verbindung = verbinde(an, "encrypt=true;hostNameInCertificate=localhost")) {
            assertEquals("1", frage(verbindung, "SELECT 1"));
        }
        assertEquals("08S01", assertThrows(SQLException.class,
                () -> verbinde(an, "encrypt=true;hostNameInCertificate=anderer.example")).getSQLState());
    }

    @Test
    void nurDieAnmeldungVerschluesselt() throws SQLException {
        // The nurAnmeldung server accepts encrypt=false but refuses encrypt=true. The shared
        // Ersatz server, whose URL carries encrypt=false, refuses encrypt=true as well.
        try (var verbindung = verbinde(nurAnmeldung, "encrypt=false;trustServerCertificate=true")) {
            assertEquals("1", frage(verbindung, "SELECT 1"));
        }
        assertThrows(SQLException.class, () -> verbinde(nurAnmeldung, "encrypt=true;trustServerCertificate=true"));
        assertThrows(SQLException.class, () -> DriverManager.getConnection(Ersatz.url("tls").replace("encrypt=false",
                "encrypt=true")), "der Server kann keine Verschlüsselung");
    }

    @Test
    @Timeout(60)
    void marsLiestZweiMengenVerschraenkt() throws SQLException {
        try (var verbindung = verbinde(an, "encrypt=true;trustServerCertificate=true;multipleActiveResultSets=true");
                var eins = verbindung.createStatement(); var zwei = verbindung.createStatement()) {
            assertTrue(verbindung.unwrap(SQLServerConnection.class).isMars());
            // each result is far larger than the SMP window of four 32 KB frames
            var auf = eins.executeQuery("SELECT X, REPEAT('x', 120) FROM SYSTEM_RANGE(1, 3000) ORDER BY X");
            var ab = zwei.executeQuery("SELECT X, REPEAT('y', 120) FROM SYSTEM_RANGE(1, 3000) ORDER BY X DESC");
            // Rows are pulled alternately from both sets, one ascending and one descending, so
            // neither set is read to its end before the other. Row i of ab must hold 3001 - i.
            for (int i = 1; i <= 3000; i++) {
                assertTrue(auf.next() && ab.next());
                assertEquals(i, auf.getInt(1));
                assertEquals(3001 - i, ab.getInt(1));
                assertEquals(120, ab.getString(2).length());
            }
            assertFalse(auf.next() || ab.next());
        }
    }

    @Test
    void wiederherstellungNachAbbruchDerLeitung() throws SQLException {
        // Only verbindung gets connectRetryInterval=1. andere is a second session that issues the
        // KILL.
        try (var verbindung = Ersatz.verbinde("tls", "connectRetryInterval=1");
                var andere = Ersatz.verbinde("tls")) {
            verbindung.setCatalog("tls2");
            try (var st = verbindung.createStatement()) {
                st.execute("CREATE SCHEMA IF NOT EXISTS lager; CREATE TABLE IF NOT EXISTS lager.z (i int)");
            }
            verbindung.setSchema("lager");
            verbindung.setAutoCommit(false);
            // twice: the second recovery starts from the state the first one brought back
            for (int runde = 0; runde < 2; runde++) {
                // The commit comes before the KILL, so the session dies with no uncommitted work.
                // The next query must reconnect and bring back catalog tls2 and schema lager.
                var spid = frage(verbindung, "SELECT @@SPID");
                verbindung.commit();
                try (var st = andere.createStatement()) {
                    st.execute("KILL " + spid);
                }
                assertEquals("tls2", frage(verbindung, "SELECT DATABASE()"), "dieselbe Datenbank");
                assertEquals("lager", verbindung.getSchema(), "dasselbe Schema");
                assertNotEquals(spid, frage(verbindung, "SELECT @@SPID"), "eine neue Anmeldung");
            }
            try (var st = verbindung.createStatement()) {
                // The unqualified z resolves through the restored schema lager. The rollback
                // removes the row, which shows autocommit stayed off after two recoveries.
                st.executeUpdate("INSERT INTO z VALUES (1)");
            }
            verbindung.rollback();
            assertEquals("0", frage(verbindung, "SELECT count(*) FROM z"), "weiter ohne Autocommit");
        }
        // With connectRetryCount=0 there is no reconnection, so the first query after the KILL
        // fails with 08S01.
        try (var verbindung = Ersatz.verbinde("tls", "connectRetryCount=0");
                var andere = Ersatz.verbinde("tls")) {
            var spid = frage(verbindung, "SELECT @@SPID");
            try (var st = andere.createStatement()) {
                st.execute("KILL " + spid);
            }
            assertEquals("08S01", assertThrows(SQLException.class, () -> frage(verbindung, "SELECT 1")).getSQLState());
        }
    }
}
