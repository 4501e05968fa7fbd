/*
 * Tests logging in over a jdbc:ksql URL with NTLM, access tokens and Kerberos. Each login is
 * checked by running "SELECT 1" and expecting 1. Failed logins are checked by the SQLException
 * they throw, and some by error code 18456. The NTLM test kills its own session from a second
 * connection and expects the next query to work after a new login. The Kerberos test starts its
 * own KDC and its own Ersatzserver, and points the JVM-wide krb5 configuration at a file it writes
 * before any login.
 */
package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;

import ersatz.Ersatzserver;

/** Jobs 4, 5 und 6: NTLM, Kerberos und Zugangstoken; dazu die Wiederherstellung mit NTLM. */
class AnmeldungTest {

    /** Ein Rückruf, wie ihn accessTokenCallbackClass anlegt. */
    public static final class Rueckruf implements SQLServerAccessTokenCallback {
        /**
         * Static, so the test can read the SPN and STS URL after an instance built from the class
         * name has been called; all instances and all tests in the JVM share these fields.
         */
        static String ziel, dienst;

        @Override
        public SqlAuthenticationToken getAccessToken(String spn, String sts) {
            ziel = spn;
            dienst = sts;
            // "zugang" is the token that the zugangstoken test expects to log in; the expiry is
            // one minute from now in epoch milliseconds.
            return new SqlAuthenticationToken("zugang", System.currentTimeMillis() + 60_000);
        }
    }

    /**
     * The extra text goes after the trailing semicolon, so it must itself be semicolon-separated
     * key=value pairs, e.g. "accessToken=zugang".
     */
    private static String basis(String mehr) {
        return "jdbc:ksql://localhost:" + Ersatz.port() + ";databaseName=anmeldung;encrypt=false;" + mehr;
    }

    /**
     * Reads the first column of the first row, so 1 shows that login and one full round trip
     * worked.
     */
    private static int eins(Connection verbindung) throws SQLException {
        try (var st = verbindung.createStatement(); var rs = st.executeQuery("SELECT 1")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void ntlmUndWiederherstellung() throws SQLException {
        // Every NTLM URL in this test shares these settings, including connectRetryInterval=1 for
        // the reconnection checked below.
        var ntlm = "integratedSecurity=true;authenticationScheme=NTLM;connectRetryInterval=1;";
        try (var verbindung = DriverManager.getConnection(basis(ntlm + "user=BRIVORO\\sa;password=geheim"));
                var andere = Ersatz.verbinde("anmeldung")) {
            assertEquals(1, eins(verbindung));
            // The session id is read through the driver's connection, but the KILL is sent from
            // the other connection, so the server ends the driver's session without the driver
            // closing it.
            try (var st = andere.createStatement(); var rs = verbindung.createStatement().executeQuery("SELECT @@SPID")) {
                rs.next();
                st.execute("KILL " + rs.getInt(1));
            }
            // The driver must log in again on its own and run the query on the new session.
            assertEquals(1, eins(verbindung), "die Wiederanmeldung beginnt einen neuen NTLM-Austausch");
        }
        try (var verbindung = DriverManager.getConnection(basis(ntlm + "user=sa;domain=brivoro;password=geheim"))) {
            assertEquals(1, eins(verbindung));
        }
        // A wrong password must fail with the login error code 18456; an unknown domain only has
        // to fail with some SQLException.
        assertEquals(18456, assertThrows(SQLException.class, () -> DriverManager.getConnection(
                basis(ntlm + "user=BRIVORO\\sa;password=falsch"))).getErrorCode());
        assertThrows(SQLException.class, () -> DriverManager.getConnection(basis(ntlm + "user=ANDERE\\sa;password=geheim")));
    }

    @Test
    void zugangstoken() throws SQLException {
        // A valid token replaces user and password; a wrong one fails like a wrong password with
        // 18456.
        try (var verbindung = DriverManager.getConnection(basis("accessToken=zugang"))) {
            assertEquals(1, eins(verbindung));
        }
        assertEquals(18456, assertThrows(SQLException.class,
                () -> DriverManager.getConnection(basis("accessToken=falsch"))).getErrorCode());
        // The driver gets the callback only as a class name; afterwards the static fields show the
        // SPN and STS URL it passed in.
        try (var verbindung = DriverManager.getConnection(basis("accessTokenCallbackClass=" + Rueckruf.class.getName()))) {
            assertEquals(1, eins(verbindung));
            assertEquals("https://ksql.example/", Rueckruf.ziel);
            assertEquals("https://sts.example/", Rueckruf.dienst);
        }
        var eigenschaften = new Properties();
        // A callback object placed directly in the Properties, returning a wrong token with expiry
        // 0, must make the login fail.
        eigenschaften.put("accessTokenCallback", (SQLServerAccessTokenCallback) (spn, sts)
                -> new SqlAuthenticationToken("falsch", 0));
        assertThrows(SQLException.class, () -> DriverManager.getConnection(basis(""), eigenschaften));
        assertThrows(SQLException.class, () -> DriverManager.getConnection(basis("accessToken=zugang;user=sa")),
                "ein Token schliesst Benutzer und Kennwort aus");
    }

    @Test
    void kerberosGegenEinenKdcAufLoopback() throws Exception {
        // The temporary directory holds krb5.conf, the KDC's work files and the service keytab.
        var ordner = Files.createTempDirectory("ersatz-kdc");
        int kdcPort;
        // Binding port 0 makes the OS choose a free port; the socket is closed again so the KDC
        // can bind that port.
        try (var frei = new ServerSocket(0)) {
            kdcPort = frei.getLocalPort();
        }
        Files.writeString(ordner.resolve("krb5.conf"), "[libdefaults]\n default_realm = BRIVORO.TEST\n"
                + " udp_preference_limit = 1\n dns_lookup_kdc = false\n[realms]\n BRIVORO.TEST = {\n  kdc = localhost:"
                + kdcPort + "\n }\n");
        // This system property is JVM-wide and must be set before the driver's Kerberos login
        // reads the configuration; it stays set after this test.
        System.setProperty("java.security.krb5.conf", ordner.resolve("krb5.conf").toString());
        var kdc = new SimpleKdcServer();
        kdc.setWorkDir(ordner.toFile());
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("BRIVORO.TEST");
        // UDP is off and the config sets udp_preference_limit = 1, so the client uses TCP to the
        // only port the KDC listens on.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(kdcPort);
        kdc.init();
        kdc.start();
        var einstellungen = new Properties();
        // Port "0" lets the Ersatzserver choose its port; the same Properties object gets the
        // keytab and principal only after the server exists, because the SPN depends on that port.
        einstellungen.setProperty("port", "0");
        try (var server = new Ersatzserver(einstellungen)) {
            var spn = Kerberos.spn("localhost", server.port());
            // anna is the client principal that the URL logs in as with user and password; the
            // service principal's key is exported to dienst.keytab.
            kdc.createPrincipal("anna", "Kennwort1");
            kdc.createAndExportPrincipals(ordner.resolve("dienst.keytab").toFile(), spn);
            einstellungen.setProperty("keytab", ordner.resolve("dienst.keytab").toString());
            einstellungen.setProperty("prinzipal", spn + "@BRIVORO.TEST");
            var url = "jdbc:ksql://localhost:" + server.port()
                    + ";databaseName=kerberos;encrypt=false;integratedSecurity=true;authenticationScheme=JavaKerberos;user=anna;";
            try (var verbindung = DriverManager.getConnection(url + "password=Kennwort1")) {
                assertEquals(1, eins(verbindung));
            }
            // The same principal with a wrong password must fail.
            assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "password=falsch"));
        } finally {
            // Stops the KDC even if the test fails; the temporary files and the system property
            // are left in place.
            kdc.stop();
        }
    }
}
