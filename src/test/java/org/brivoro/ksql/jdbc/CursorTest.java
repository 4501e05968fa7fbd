/*
 * Tests scrollable and updatable result sets: moving in every direction, dynamic and forward-only
 * cursors, and changing, deleting and inserting rows through a result set. Before each test, a
 * fresh connection rebuilds table t with ids 1 to 7 and names a to g, and the connection is closed
 * after each test. Fetch sizes of 2 or 3 split the 7 rows into several fetches, so moves cross
 * fetch borders. Changes made through a cursor are checked by reading the whole table back with
 * inhalt.
 */
package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 26 und 27: scrollbare und änderbare Ergebnismengen über Servercursor. */
class CursorTest {

    private Connection verbindung;

    @BeforeEach
    void tabelle() throws SQLException {
        verbindung = Ersatz.verbinde("cursor");
        try (var st = verbindung.createStatement()) {
            st.execute("DROP TABLE IF EXISTS t; CREATE TABLE t (id int PRIMARY KEY, name nvarchar(20))");
            st.executeUpdate("INSERT INTO t VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e'), (6, 'f'), (7, 'g')");
        }
    }

    @AfterEach
    void schliesse() throws SQLException {
        verbindung.close();
    }

    /**
     * Each row becomes id followed by name, e.g. "2B", in id order. A separate statement is used
     * so that any cursor still open is left alone.
     */
    private List<String> inhalt() throws SQLException {
        var zeilen = new ArrayList<String>();
        try (var st = verbindung.createStatement(); var rs = st.executeQuery("SELECT id, name FROM t ORDER BY id")) {
            while (rs.next()) {
                zeilen.add(rs.getInt(1) + rs.getString(2));
            }
        }
        return zeilen;
    }

    @Test
    void blaetternInJederRichtung() throws SQLException {
        // The same checks run for the insensitive type and for the sensitive type.
        for (int art : new int[] {ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.TYPE_SCROLL_SENSITIVE}) {
            try (var st = verbindung.createStatement(art, ResultSet.CONCUR_READ_ONLY)) {
                st.setFetchSize(2);
                var rs = st.executeQuery("SELECT id, name FROM t ORDER BY id");
                assertTrue(rs.isBeforeFirst());
                var ids = new ArrayList<Integer>();
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                    // getRow is 1-based and must match the number of rows read so far.
                    assertEquals(ids.size(), rs.getRow());
                }
                assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), ids);
                assertTrue(rs.isAfterLast());
                assertTrue(rs.last() && rs.isLast() && rs.getInt(1) == 7);
                assertTrue(rs.previous() && rs.getInt(1) == 6);
                assertTrue(rs.absolute(3) && rs.getString(2).equals("c"));
                // absolute(-2) counts from the end: with 7 rows it reaches row 6.
                assertTrue(rs.absolute(-2) && rs.getInt(1) == 6 && rs.getRow() == 6);
                // relative(-3) from row 6 lands on row 3.
                assertTrue(rs.relative(-3) && rs.getInt(1) == 3);
                assertTrue(rs.first() && rs.isFirst());
                // previous() on the first row moves before the first row and returns false.
                assertFalse(rs.previous());
                assertTrue(rs.isBeforeFirst());
                // Row 9 is past the 7 rows, so the cursor ends after the last row.
                assertFalse(rs.absolute(9));
                assertTrue(rs.isAfterLast());
                rs.beforeFirst();
                assertTrue(rs.next() && rs.getInt(1) == 1);
            }
        }
    }

    @Test
    void dynamischUndVorwaerts() throws SQLException {
        // A dynamic cursor can jump to last and move relative, but it has no row numbers.
        try (var st = verbindung.createStatement(SQLServerResultSet.TYPE_SS_SCROLL_DYNAMIC, ResultSet.CONCUR_READ_ONLY)) {
            st.setFetchSize(3);
            var rs = st.executeQuery("SELECT id FROM t ORDER BY id");
            assertTrue(rs.last() && rs.getInt(1) == 7);
            assertTrue(rs.first() && rs.relative(2) && rs.getInt(1) == 3);
            assertThrows(SQLException.class, rs::getRow, "DYNAMIC kennt keine Zeilennummer");
        }
        // A server forward-only cursor reads all 7 rows over several fetches of 2 but rejects
        // first().
        try (var st = verbindung.createStatement(SQLServerResultSet.TYPE_SS_SERVER_CURSOR_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY)) {
            st.setFetchSize(2);
            var rs = st.executeQuery("SELECT id FROM t ORDER BY id");
            int zeilen = 0;
            while (rs.next()) {
                zeilen++;
            }
            assertEquals(7, zeilen);
            assertThrows(SQLException.class, rs::first, "nur vorwärts");
        }
        try (var st = verbindung.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            // On a scrollable statement an UPDATE still returns its count; a SELECT with no rows
            // then gives false for both next and first.
            assertEquals(1, st.executeUpdate("UPDATE t SET name = 'z' WHERE id = 1"), "ohne Zeilen kein Cursor");
            var rs = st.executeQuery("SELECT id FROM t WHERE id > 100");
            assertFalse(rs.next());
            assertFalse(rs.first());
        }
        // Asking for insensitive and updatable together must fail when the statement is created.
        assertThrows(SQLException.class, () -> verbindung.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_UPDATABLE), "ein STATIC-Cursor ist nicht änderbar");
    }

    @Test
    void aendernLoeschenEinfuegen() throws SQLException {
        try (var st = verbindung.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
            st.setFetchSize(2);
            var rs = st.executeQuery("SELECT id, name FROM t ORDER BY id");
            assertTrue(rs.absolute(2));
            // After updateRow the new name B can be read on the same row.
            rs.updateString("name", "B");
            rs.updateRow();
            assertEquals("B", rs.getString(2));
            assertTrue(rs.absolute(3));
            // Deleting row 3 leaves the cursor on it, and rowDeleted reports the deletion.
            rs.deleteRow();
            assertTrue(rs.rowDeleted());
            // Inserts id 99 through the insert row, then returns to the row where the cursor was
            // before.
            rs.moveToInsertRow();
            rs.updateInt(1, 99);
            rs.updateString(2, "neu");
            rs.insertRow();
            rs.moveToCurrentRow();
            assertTrue(rs.absolute(4));
            rs.updateString(2, "verworfen");
            // Discards the pending name, so row 4 still reads d.
            rs.cancelRowUpdates();
            assertEquals("d", rs.getString(2));
            try (var andere = verbindung.createStatement()) {
                andere.executeUpdate("UPDATE t SET name = 'D' WHERE id = 4");
            }
            // Row 4 was changed through another statement; refreshRow reads the new value D.
            rs.refreshRow();
            assertEquals("D", rs.getString(2), "KEYSET liest die aktuellen Werte");
            // Id 3 is gone, 2 and 4 have new names, and 99 was added.
            assertEquals(List.of("1a", "2B", "4D", "5e", "6f", "7g", "99neu"), inhalt());
        }
        try (var st = verbindung.createStatement(SQLServerResultSet.TYPE_SS_SCROLL_DYNAMIC, ResultSet.CONCUR_UPDATABLE)) {
            st.setFetchSize(2);
            var rs = st.executeQuery("SELECT id, name FROM t ORDER BY id");
            var ids = new ArrayList<Integer>();
            while (rs.next()) {
                ids.add(rs.getInt(1));
                if (rs.getInt(1) == 5) {
                    // Deleting row 5 while iterating does not stop next from going on to 6, 7 and
                    // 99.
                    rs.deleteRow();
                }
            }
            assertEquals(List.of(1, 2, 4, 5, 6, 7, 99), ids, "NEXT liest nach der aktuellen Zeile weiter");
            // the refresh after updateRow keeps the rows of the last fetch, so both updates go to the same row
            assertTrue(rs.first());
            // Deletes row 1, so next goes on to row 2, which the loop sets to x and then y.
            rs.deleteRow();
            assertTrue(rs.next());
            for (var name : List.of("x", "y")) {
                rs.updateString(2, name);
                rs.updateRow();
            }
            rs.moveToInsertRow();
            rs.updateInt(1, 0);
            // The text "null", not SQL NULL, as the "0null" entry below shows.
            rs.updateString(2, "null");
            rs.insertRow();
            // Returns to row 2, so the last update changes its name to z.
            rs.moveToCurrentRow();
            rs.updateString(2, "z");
            rs.updateRow();
        }
        // Rows 1 and 5 are gone, 0 was inserted, and row 2 ended as z.
        assertEquals(List.of("0null", "2z", "4D", "6f", "7g", "99neu"), inhalt());
        // Forward-only and updatable: row 0 becomes A; row 2's pending change is dropped when next
        // moves on; row 4 gets id 40 and so sorts after 7 as "40D".
        try (var st = verbindung.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                var rs = st.executeQuery("SELECT id, name FROM t ORDER BY id")) {
            assertTrue(rs.next());
            rs.updateString(2, "A");
            rs.updateRow();
            assertTrue(rs.next());
            rs.updateString(2, "verworfen");
            assertTrue(rs.next());
            rs.updateInt(1, 40);
            rs.updateRow();
        }
        assertEquals(List.of("0A", "2z", "6f", "7g", "40D", "99neu"), inhalt(), "die Bewegung verwirft Änderungen");
        try (var st = verbindung.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                var rs = st.executeQuery("SELECT id, name FROM t")) {
            assertTrue(rs.next());
            // A read-only result set rejects update calls.
            assertThrows(SQLException.class, () -> rs.updateString(2, "x"), "nur lesend");
        }
    }
}
