/*
 * Tests transaction and connection state over two sessions on database transaktion, both reopened
 * for every test. verbindung does the work, and andere shows what another session can see, which
 * separates committed rows from pending ones. fuegeEin always inserts through verbindung, while
 * zeilen counts rows in t on whichever connection it is given.
 */
package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 7, 8, 9 und 12: Transaktionen, Sicherungspunkte, Katalog und Schema, Verwaltung der Verbindung. */
class TransaktionTest {

    private Connection verbindung, andere;

    @BeforeEach
    void tabelle() throws SQLException {
        // applicationName is appended to the URL so that APP_NAME() can be checked in
        // verwaltungDerVerbindung.
        verbindung = Ersatz.verbinde("transaktion", "applicationName=Lager");
        andere = Ersatz.verbinde("transaktion");
        try (var st = verbindung.createStatement()) {
            st.execute("DROP TABLE IF EXISTS t; CREATE TABLE t (i int)");
        }
    }

    @AfterEach
    void schliesse() throws SQLException {
        verbindung.close();
        andere.close();
    }

    private static int zeilen(Connection verbindung) throws SQLException {
        try (var st = verbindung.createStatement(); var rs = st.executeQuery("SELECT count(*) FROM t")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private void fuegeEin(int wert) throws SQLException {
        try (var st = verbindung.createStatement()) {
            st.executeUpdate("INSERT INTO t VALUES (" + wert + ")");
        }
    }

    @Test
    void bestaetigenUndZuruecknehmen() throws SQLException {
        // commit in autocommit mode is refused with SQLState 25000.
        assertEquals("25000", assertThrows(SQLException.class, verbindung::commit).getSQLState());
        verbindung.setAutoCommit(false);
        fuegeEin(1);
        assertEquals(1, zeilen(verbindung));
        // andere sees 0 rows until the commit, so the insert stayed inside verbindung's
        // transaction.
        assertEquals(0, zeilen(andere));
        verbindung.commit();
        assertEquals(1, zeilen(andere));
        fuegeEin(2);
        // Row 2 is rolled back. Row 3 is left pending and is committed by switching autocommit
        // back on, so andere ends with rows 1 and 3.
        verbindung.rollback();
        assertEquals(1, zeilen(verbindung));
        fuegeEin(3);
        verbindung.setAutoCommit(true);
        assertEquals(2, zeilen(andere), "der Wechsel in den Autocommit bestätigt");
    }

    @Test
    void isolationsstufenUndNurLesen() throws SQLException {
        verbindung.setAutoCommit(false);
        // Each level is set, used by one insert and committed, so the loop leaves five rows, the
        // count checked under read-only. READ_COMMITTED is set last and stays in effect.
        for (int stufe : new int[] {Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_REPEATABLE_READ,
                Connection.TRANSACTION_SERIALIZABLE, SQLServerConnection.TRANSACTION_SNAPSHOT,
                Connection.TRANSACTION_READ_COMMITTED}) {
            verbindung.setTransactionIsolation(stufe);
            fuegeEin(stufe);
            verbindung.commit();
            assertEquals(stufe, verbindung.getTransactionIsolation());
        }
        // 3 is not a valid isolation level and gives HY024.
        assertEquals("HY024", assertThrows(SQLException.class, () -> verbindung.setTransactionIsolation(3))
                .getSQLState());
        // Read-only still allows SELECT, but an INSERT fails with 25006. After rollback and
        // leaving read-only, the sixth row is inserted and committed.
        verbindung.setReadOnly(true);
        assertEquals(5, zeilen(verbindung));
        assertEquals("25006", assertThrows(SQLException.class, () -> fuegeEin(9)).getSQLState());
        verbindung.rollback();
        verbindung.setReadOnly(false);
        fuegeEin(9);
        verbindung.commit();
        assertEquals(6, zeilen(andere));
    }

    @Test
    void sicherungspunkte() throws SQLException {
        // setSavepoint fails while autocommit is on.
        assertThrows(SQLException.class, verbindung::setSavepoint, "nur in einer Transaktion");
        verbindung.setAutoCommit(false);
        // erster is unnamed and taken before any insert. Rolling back to zweiter undoes only row
        // 2, and once released, zweiter can no longer be used. Rolling back to erster also undoes
        // row 1, so only row 3 is committed.
        var erster = verbindung.setSavepoint();
        fuegeEin(1);
        var zweiter = verbindung.setSavepoint("zweiter Punkt");
        assertEquals("zweiter Punkt", zweiter.getSavepointName());
        fuegeEin(2);
        verbindung.rollback(zweiter);
        assertEquals(1, zeilen(verbindung));
        verbindung.releaseSavepoint(zweiter);
        assertThrows(SQLException.class, () -> verbindung.rollback(zweiter), "freigegeben");
        verbindung.rollback(erster);
        fuegeEin(3);
        verbindung.commit();
        assertEquals(1, zeilen(andere));
        // A savepoint name of 33 characters is refused with HY024.
        assertEquals("HY024", assertThrows(SQLException.class, () -> verbindung.setSavepoint("x".repeat(33)))
                .getSQLState());
    }

    @Test
    void katalogSchemaUndServer() throws SQLException {
        var ksql = verbindung.unwrap(SQLServerConnection.class);
        assertTrue(ksql.isKsql());
        assertTrue(ksql.getServerVersion().matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        // Integer.parseInt drops a leading zero, so a server version starting 09 expects a KSQL
        // version starting with "9.".
        assertTrue(ksql.getKsqlVersion().startsWith(Integer.parseInt(ksql.getServerVersion().substring(0, 2)) + "."));
        assertEquals("dbo", verbindung.getSchema());
        try (var st = verbindung.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS verkauf");
        }
        verbindung.setSchema("verkauf");
        assertEquals("verkauf", verbindung.getSchema());
        // t was created in transaktion, so the schema-qualified query fails once the catalog is
        // transaktion2.
        verbindung.setCatalog("transaktion2");
        assertEquals("transaktion2", verbindung.getCatalog());
        try (var st = verbindung.createStatement()) {
            assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM dbo.t"), "andere Datenbank");
        }
        // USE inside an open transaction: the work after it ends with the transaction
        verbindung.setAutoCommit(false);
        // The catalog switch happens inside the open transaction. The insert after it is rolled
        // back, so neither session sees a row. The second round switches the catalog away and
        // back, then commits row 2.
        verbindung.setCatalog("transaktion");
        fuegeEin(1);
        assertEquals(0, zeilen(andere));
        verbindung.rollback();
        assertEquals(0, zeilen(verbindung));
        verbindung.setCatalog("transaktion2");
        verbindung.setCatalog("transaktion");
        fuegeEin(2);
        verbindung.commit();
        assertEquals(1, zeilen(andere));
    }

    @Test
    void verwaltungDerVerbindung() throws SQLException {
        assertTrue(verbindung.isValid(2));
        // isValid takes its timeout in seconds, and a negative value is refused with HY024.
        assertEquals("HY024", assertThrows(SQLException.class, () -> verbindung.isValid(-1)).getSQLState());
        try (var st = verbindung.createStatement()) {
            // A PRINT message becomes an SQLWarning on the statement with SQLState 01000.
            st.execute("PRINT 'Hinweis'");
            assertEquals("Hinweis", st.getWarnings().getMessage());
            assertEquals("01000", st.getWarnings().getSQLState());
            try (var rs = st.executeQuery("SELECT APP_NAME()")) {
                rs.next();
                assertEquals("Lager", rs.getString(1));
            }
        }
        // The call is prepared and closed only for the warning it leaves on the connection.
        // clearWarnings then empties that chain.
        verbindung.prepareCall("{call p}", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).close();
        assertNotNull(verbindung.getWarnings());
        verbindung.clearWarnings();
        assertNull(verbindung.getWarnings());
        verbindung.setClientInfo("ApplicationName", "x");
        assertEquals("x", verbindung.getClientInfo("ApplicationName"));
        // The executor is null here, and the timeout is in milliseconds.
        verbindung.setNetworkTimeout(null, 5000);
        assertEquals(5000, verbindung.getNetworkTimeout());
        assertThrows(SQLFeatureNotSupportedException.class,
                () -> verbindung.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT));
        // nativeSQL rewrites the JDBC call escape into EXEC syntax without running it.
        assertEquals("EXEC p ?", verbindung.nativeSQL("{call p(?)}"));
        // abort closes andere. Once verbindung is also closed, createStatement fails with 08003.
        // JDBC defines close on an already closed connection as a no-op, so the @AfterEach close
        // still works.
        andere.abort(null);
        assertTrue(andere.isClosed());
        verbindung.close();
        assertEquals("08003", assertThrows(SQLException.class, verbindung::createStatement).getSQLState());
    }
}
