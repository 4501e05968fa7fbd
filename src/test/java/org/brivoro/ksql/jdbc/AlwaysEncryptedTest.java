package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 34: Always Encrypted mit dem Java-KeyStore, der Schlüsseldatei und einem angemeldeten Anbieter. */
class AlwaysEncryptedTest {

    private static Path ordner;
    private static String jks;

    /** Ein angemeldeter Anbieter, der die Schlüsseldatei nutzt und seine Aufrufe zählt. */
    static final class Zaehler extends SQLServerColumnEncryptionKeyStoreProvider {
        private final SQLServerColumnEncryptionKeyFileProvider datei = new SQLServerColumnEncryptionKeyFileProvider();
        private String name = "ZAEHLER";
        int aufgedeckt;

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public byte[] decryptColumnEncryptionKey(String pfad, String algorithmus, byte[] verschluesselt)
                throws SQLServerException {
            aufgedeckt++;
            return datei.decryptColumnEncryptionKey(pfad, algorithmus, verschluesselt);
        }

        public byte[] encryptColumnEncryptionKey(String pfad, String algorithmus, byte[] schluessel)
                throws SQLServerException {
            return datei.encryptColumnEncryptionKey(pfad, algorithmus, schluessel);
        }

        public boolean verifyColumnMasterKeyMetadata(String pfad, boolean berechnung, byte[] signatur) {
            return true;
        }
    }

    private static final Zaehler ZAEHLER = new Zaehler();

    private static String neuerSchluessel(SQLServerColumnEncryptionKeyStoreProvider anbieter, String pfad)
            throws SQLServerException {
        var schluessel = new byte[32];
        new SecureRandom().nextBytes(schluessel);
        return HexFormat.of().formatHex(anbieter.encryptColumnEncryptionKey(pfad, "RSA_OAEP", schluessel));
    }

    @BeforeAll
    static void schluessel() throws Exception {
        ordner = Files.createTempDirectory("ersatz-ae");
        jks = ordner.resolve("cmk.p12").toString();
        var keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "cmk", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=cmk",
                "-storetype", "PKCS12", "-keystore", jks, "-storepass", "geheim").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        var paar = KeyPairGenerator.getInstance("RSA");
        paar.initialize(2048);
        var datei = ordner.resolve("cmk.pem");
        Files.writeString(datei, "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(
                paar.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        SQLServerConnection.registerColumnEncryptionKeyStoreProviders(Map.of("ZAEHLER", ZAEHLER));
        var javaSpeicher = new SQLServerColumnEncryptionJavaKeyStoreProvider(jks, "geheim".toCharArray());
        var schluesseldatei = new SQLServerColumnEncryptionKeyFileProvider();
        try (var verbindung = Ersatz.verbinde("ae"); var st = verbindung.createStatement()) {
            st.execute("CREATE COLUMN MASTER KEY cmk_jks WITH (KEY_STORE_PROVIDER_NAME = 'MSSQL_JAVA_KEYSTORE',"
                    + " KEY_PATH = 'cmk')");
            st.execute("CREATE COLUMN MASTER KEY cmk_datei WITH (KEY_STORE_PROVIDER_NAME = 'BRIVORO_SCHLUESSELDATEI',"
                    + " KEY_PATH = '" + datei + "')");
            st.execute("CREATE COLUMN MASTER KEY cmk_zaehler WITH (KEY_STORE_PROVIDER_NAME = 'ZAEHLER', KEY_PATH = '"
                    + datei + "')");
            for (var k : new String[][] {{"cek_jks", "cmk_jks", neuerSchluessel(javaSpeicher, "cmk")},
                    {"cek_datei", "cmk_datei", neuerSchluessel(schluesseldatei, datei.toString())},
                    {"cek_zaehler", "cmk_zaehler", neuerSchluessel(ZAEHLER, datei.toString())}}) {
                st.execute("CREATE COLUMN ENCRYPTION KEY " + k[0] + " WITH VALUES (COLUMN_MASTER_KEY = " + k[1]
                        + ", ALGORITHM = 'RSA_OAEP', ENCRYPTED_VALUE = 0x" + k[2] + ")");
            }
            st.execute("DROP TABLE IF EXISTS pers; CREATE TABLE pers (id int PRIMARY KEY,"
                    + " ssn varchar(11) ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = cek_jks, ENCRYPTION_TYPE = DETERMINISTIC,"
                    + " ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256'),"
                    + " gehalt int ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = cek_datei, ENCRYPTION_TYPE = RANDOMIZED,"
                    + " ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256'),"
                    + " notiz varchar(20) ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = cek_zaehler,"
                    + " ENCRYPTION_TYPE = RANDOMIZED, ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256'),"
                    + " name nvarchar(20) ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = cek_jks, ENCRYPTION_TYPE = DETERMINISTIC,"
                    + " ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256'))");
            st.execute("DROP TABLE IF EXISTS konto; CREATE TABLE konto (nr int, betrag decimal(10,2) ENCRYPTED WITH"
                    + " (COLUMN_ENCRYPTION_KEY = cek_jks, ENCRYPTION_TYPE = DETERMINISTIC,"
                    + " ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256'))");
            st.execute("DROP PROCEDURE IF EXISTS finde; CREATE PROCEDURE finde @ssn varchar(11), @gehalt int OUTPUT"
                    + " AS SET @gehalt = (SELECT gehalt FROM pers WHERE ssn = @ssn); SELECT id FROM pers WHERE ssn = @ssn");
        }
    }

    @AfterAll
    static void abmelden() {
        SQLServerConnection.unregisterColumnEncryptionKeyStoreProviders();
    }

    private static Connection verbinde() throws SQLException {
        return Ersatz.verbinde("ae", "columnEncryptionSetting=Enabled", "keyStoreAuthentication=JavaKeyStorePassword",
                "keyStoreLocation=" + jks, "keyStoreSecret=geheim");
    }

    @Test
    void verschluesseltSchreibenLesenUndFinden() throws SQLException {
        try (var verbindung = verbinde()) {
            // the key of notiz (ZAEHLER) is left to the cache test
            try (var ps = verbindung.prepareStatement("INSERT INTO pers (id, ssn, gehalt) VALUES (?, ?, ?)")) {
                ps.setInt(1, 1);
                ps.setString(2, "123-45-6789");
                ps.setInt(3, 5000);
                assertEquals(1, ps.executeUpdate());
                ps.setInt(1, 2);
                ps.setString(2, "987-65-4321");
                ps.setInt(3, 7000);
                assertEquals(1, ps.executeUpdate());
            }
            try (var ps = verbindung.prepareStatement("SELECT id, ssn, gehalt FROM pers WHERE ssn = ?")) {
                ps.setString(1, "987-65-4321");
                try (var rs = ps.executeQuery()) {
                    assertTrue(rs.next(), "deterministisch: gleiche Klartexte, gleiche Chiffrate");
                    assertEquals(2, rs.getInt("id"));
                    assertEquals("987-65-4321", rs.getString("ssn"));
                    assertEquals(7000, rs.getInt("gehalt"));
                    assertFalse(rs.next());
                }
            }
            try (var aufruf = verbindung.prepareCall("{call finde(?, ?)}")) {
                aufruf.setString(1, "123-45-6789");
                aufruf.registerOutParameter(2, Types.INTEGER);
                aufruf.execute();
                assertEquals(5000, aufruf.getInt(2), "der OUT-Wert kommt entschlüsselt");
            }
            try (var ps = verbindung.prepareStatement("INSERT INTO pers (id, name) VALUES (?, ?)")) {
                ps.setInt(1, 3);
                ps.setString(2, "Zoë");
                assertEquals(206, assertThrows(SQLException.class, ps::executeUpdate).getErrorCode(),
                        "varchar in eine nvarchar-Spalte");
                ps.setNString(2, "Zoë");
                assertEquals(1, ps.executeUpdate());
            }
            try (var st = verbindung.createStatement(); var rs = st.executeQuery("SELECT name FROM pers WHERE id = 3")) {
                assertTrue(rs.next());
                assertEquals("Zoë", rs.getString(1));
            }
        }
        try (var ohne = Ersatz.verbinde("ae"); var st = ohne.createStatement();
                var rs = st.executeQuery("SELECT ssn FROM pers WHERE id = 1")) {
            assertTrue(rs.next());
            assertTrue(rs.getBytes(1).length >= 65, "der Server hält nur Chiffrate");
            assertFalse(new SQLServerColumnEncryptionJavaKeyStoreProvider(jks, "geheim".toCharArray())
                    .verifyColumnMasterKeyMetadata("cmk", true, new byte[0]), "ohne Signatur nicht geprüft");
            try (var ps = ohne.prepareStatement("SELECT id FROM pers WHERE ssn = ?")) {
                ps.setString(1, "123-45-6789");
                assertEquals(206, assertThrows(SQLException.class, ps::executeQuery).getErrorCode(),
                        "Klartext für eine verschlüsselte Spalte");
            }
        }
    }

    @Test
    void dezimalzahlenOhneSpaltenlisteUndInListen() throws SQLException {
        try (var verbindung = verbinde(); var ps = (SQLServerPreparedStatement) verbindung.prepareStatement(
                "INSERT INTO konto VALUES (?, ?)")) {
            ps.setInt(1, 1);
            ps.setBigDecimal(2, new BigDecimal("12.5"));
            assertEquals(206, assertThrows(SQLException.class, ps::executeUpdate).getErrorCode(), "Skala 1 statt 2");
            ps.setBigDecimal(2, new BigDecimal("12.5"), 10, 2);
            assertEquals(1, ps.executeUpdate());
            ps.setInt(1, 2);
            ps.setBigDecimal(2, new BigDecimal("1234.5"), 10, 2);
            assertEquals(1, ps.executeUpdate());
            try (var suche = (SQLServerPreparedStatement) verbindung.prepareStatement(
                    "SELECT nr, betrag FROM konto WHERE betrag IN (?, ?) ORDER BY nr")) {
                suche.setBigDecimal(1, new BigDecimal("12.5"), 10, 2);
                suche.setBigDecimal(2, new BigDecimal("1234.5"), 10, 2);
                try (var rs = suche.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(2));
                    assertTrue(rs.next());
                    assertEquals(new BigDecimal("1234.50"), rs.getBigDecimal(2));
                    assertFalse(rs.next());
                }
            }
        }
    }

    @Test
    void lebensdauerDesSchluesselzwischenspeichers() throws SQLException {
        ZAEHLER.setColumnEncryptionKeyCacheTtl(Duration.ZERO);
        try (var verbindung = verbinde()) {
            try (var ps = verbindung.prepareStatement("INSERT INTO pers (id, notiz) VALUES (?, ?)")) {
                ps.setInt(1, 10);
                ps.setString(2, "zaehlen");
                ps.executeUpdate();
            }
            int vorher = ZAEHLER.aufgedeckt;
            lies(verbindung);
            lies(verbindung);
            assertEquals(vorher + 2, ZAEHLER.aufgedeckt, "ohne Lebensdauer jedes Mal aufgedeckt");
            ZAEHLER.setColumnEncryptionKeyCacheTtl(Duration.ofMinutes(5));
            lies(verbindung);
            lies(verbindung);
            assertEquals(vorher + 3, ZAEHLER.aufgedeckt, "danach aus dem Zwischenspeicher");
        }
    }

    private static void lies(Connection verbindung) throws SQLException {
        try (var st = verbindung.createStatement(); var rs = st.executeQuery("SELECT notiz FROM pers WHERE id = 10")) {
            rs.next();
            assertEquals("zaehlen", rs.getString(1));
        }
    }
}
