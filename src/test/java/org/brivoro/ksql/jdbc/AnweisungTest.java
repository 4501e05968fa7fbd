/*
 * Tests plain Statement use on one connection shared by all tests: batches that mix result sets
 * and update counts, a long literal, maxRows, server errors with SQLSTATE, and closeOnCompletion.
 * The table t with rows 1 to 3 is built once before all tests, so a test that changes t changes
 * what later tests see.
 */
package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 15: einfache Anweisungen, mehrere Ergebnisse in einem Stapel, maxRows und Fehler. */
class AnweisungTest {

    private static Connection verbindung;

    @BeforeAll
    static void tabelle() throws SQLException {
        // a reply that never comes fails the test instead of stopping the run
        verbindung = Ersatz.verbinde("anweisung", "socketTimeout=30000");
        try (var st = verbindung.createStatement()) {
            // DROP IF EXISTS makes the setup repeatable when t is left over from an earlier run.
            st.execute("DROP TABLE IF EXISTS t; CREATE TABLE t (id int PRIMARY KEY, name nvarchar(20))");
            // A multi-row INSERT gives a single update count, here 3.
            assertEquals(3, st.executeUpdate("INSERT INTO t VALUES (1, 'a'), (2, 'b'), (3, 'c')"));
        }
    }

    @AfterAll
    static void schliesse() throws SQLException {
        verbindung.close();
    }

    @Test
    void mehrereErgebnisseUndZahlenInEinemStapel() throws SQLException {
        try (var st = verbindung.createStatement()) {
            // execute returns true because the first of the four statements is a SELECT.
            assertTrue(st.execute("SELECT id FROM t ORDER BY id; UPDATE t SET name = 'x' WHERE id > 1;"
                    + " CREATE TABLE leer (i int); SELECT count(*) FROM t"));
            try (var rs = st.getResultSet()) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
            // Trace: the SELECT rows come first; the UPDATE then counts rows 2 and 3, giving 2;
            // CREATE TABLE gives no count, so the next result is the count(*) set with 3; finally
            // false with -1 means no results are left.
            assertFalse(st.getMoreResults());
            assertEquals(2, st.getUpdateCount());
            assertTrue(st.getMoreResults(), "DDL meldet keine Zeilenzahl");
            try (var rs = st.getResultSet()) {
                rs.next();
                assertEquals(3, rs.getInt(1));
            }
            assertFalse(st.getMoreResults());
            assertEquals(-1, st.getUpdateCount());
            // DELETE on the empty table leer counts 0, then the UPDATE of ids 1 and 2 counts 2,
            // and that last count is returned.
            assertEquals(2, st.executeUpdate("DELETE FROM leer; UPDATE t SET name = 'y' WHERE id < 3"),
                    "executeUpdate liefert die letzte Zahl");
            assertTrue(st.execute("SET NOCOUNT ON; INSERT INTO leer VALUES (1); SELECT count(*) FROM leer"),
                    "ohne Zeilenzahl kommt zuerst die Menge");
            assertFalse(st.getMoreResults());
            assertEquals(-1, st.getUpdateCount());
            // Switches NOCOUNT back off on the shared connection, after which the INSERT reports
            // its count of 1 again.
            assertEquals(1, st.executeUpdate("SET NOCOUNT OFF; INSERT INTO leer VALUES (2)"));
        }
    }

    @Test
    void langesLiteralKommtGanzZurueck() throws SQLException {
        // 10,002 characters; the doubled quote is the SQL escape for one quote, so the stored
        // value has 10,001 characters.
        var text = "x".repeat(5_000) + "''" + "y".repeat(5_000);
        try (var st = verbindung.createStatement()) {
            assertEquals(1, st.executeUpdate("CREATE TABLE lang (txt nvarchar(max)); INSERT INTO lang VALUES (N'" + text + "')"));
            try (var rs = st.executeQuery("SELECT txt FROM lang")) {
                assertTrue(rs.next());
                assertEquals(text.replace("''", "'"), rs.getString(1));
            }
        }
    }

    @Test
    void maxRowsBegrenztDieMenge() throws SQLException {
        try (var st = verbindung.createStatement()) {
            st.setMaxRows(2);
            try (var rs = st.executeQuery("SELECT id FROM t ORDER BY id")) {
                assertTrue(rs.next());
                assertTrue(rs.next());
                assertFalse(rs.next());
            }
            // A negative limit is rejected before any query runs.
            assertThrows(SQLException.class, () -> st.setMaxRows(-1));
        }
    }

    @Test
    void fehlerDesServersKommenMitSqlstate() throws SQLException {
        try (var st = verbindung.createStatement()) {
            var fehler = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM gibtsnicht"));
            // 42S02 is the state for a missing table; the message itself must not carry the
            // SQLSTATE text.
            assertEquals("42S02", fehler.getSQLState());
            assertFalse(fehler.getMessage().contains("SQLSTATE"));
            fehler = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO t VALUES (1, 'doppelt')"));
            // Inserting id 1 again breaks the primary key and gives state 23505.
            assertEquals("23505", fehler.getSQLState());
            assertThrows(SQLException.class, () -> st.executeQuery("UPDATE t SET name = name"),
                    "executeQuery ohne Ergebnismenge");
            try (var rs = st.executeQuery("SELECT count(*) FROM t")) {
                assertTrue(rs.next(), "die Verbindung bleibt brauchbar");
            }
        }
    }

    @Test
    void schliessenBeiVollendung() throws SQLException {
        Statement st = verbindung.createStatement();
        // Once the statement's last result set is closed, the statement closes too.
        st.closeOnCompletion();
        var rs = st.executeQuery("SELECT id FROM t");
        rs.close();
        assertTrue(st.isClosed());
    }
}
