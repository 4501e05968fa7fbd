/*
 * Exercises SQLServerBulkCopy against database masse. Before each test, a fresh connection
 * recreates a three-row quelle table and an empty ziel table whose wert and tag columns carry
 * defaults. Rows are copied into ziel from a ResultSet or from an ISQLServerBulkData
 * implementation, with options or column mappings. ziel() then reads the target back as one string
 * per row, and the expected lists show which values, defaults and NULLs arrived.
 */
package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 33: Massenkopie aus einer Ergebnismenge und aus ISQLServerBulkData, mit Optionen und Zuordnungen. */
class MassenkopieTest {

    private Connection verbindung;

    /**
     * Drops and recreates both tables each time, so rows written by an earlier test never remain
     * in ziel. Row 2 of quelle has a NULL betrag for the KEEP_NULLS check.
     */
    @BeforeEach
    void tabellen() throws SQLException {
        verbindung = Ersatz.verbinde("masse");
        try (var st = verbindung.createStatement()) {
            st.execute("DROP TABLE IF EXISTS quelle; DROP TABLE IF EXISTS ziel;"
                    + " CREATE TABLE quelle (nr int, name nvarchar(20), betrag decimal(10,2));"
                    + " CREATE TABLE ziel (id int, bezeichnung nvarchar(20), wert decimal(10,2) DEFAULT 9.99,"
                    + " tag date DEFAULT '2000-01-01')");
            st.executeUpdate("INSERT INTO quelle VALUES (1, 'a', 1.50), (2, 'b', NULL), (3, 'c', 3.25)");
        }
    }

    @AfterEach
    void schliesse() throws SQLException {
        verbindung.close();
    }

    /**
     * Formats each row as "id bezeichnung wert tag", ordered by id. getBigDecimal and getString
     * return null for SQL NULL, and string concatenation prints it as the word null.
     */
    private List<String> ziel() throws SQLException {
        var zeilen = new ArrayList<String>();
        try (var st = verbindung.createStatement();
                var rs = st.executeQuery("SELECT id, bezeichnung, wert, tag FROM ziel ORDER BY id")) {
            while (rs.next()) {
                zeilen.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getBigDecimal(3) + " " + rs.getString(4));
            }
        }
        return zeilen;
    }

    @Test
    void ausEinerErgebnismengeInStapeln() throws SQLException {
        var optionen = new SQLServerBulkCopyOptions();
        optionen.setBatchSize(2);
        optionen.setTableLock(true);
        optionen.setKeepNulls(true);
        // The rendered clause lists KEEP_NULLS before TABLOCK, and the batch size does not appear
        // in it.
        assertEquals(" WITH (KEEP_NULLS, TABLOCK)", optionen.mit());
        assertThrows(SQLException.class, () -> optionen.setBatchSize(-1));
        try (var kopie = new SQLServerBulkCopy(verbindung); var st = verbindung.createStatement();
                var rs = st.executeQuery("SELECT nr, name, betrag FROM quelle")) {
            kopie.setDestinationTableName("ziel");
            kopie.setBulkCopyOptions(optionen);
            // The three source columns land by position in id, bezeichnung and wert. tag gets no
            // value, so its default fills it. KEEP_NULLS keeps row 2's NULL betrag instead of the
            // 9.99 default. With batch size 2, the three rows leave a final partial batch of one
            // row that must also arrive.
            kopie.writeToServer(rs);
        }
        assertEquals(List.of("1 a 1.50 2000-01-01", "2 b null 2000-01-01", "3 c 3.25 2000-01-01"), ziel(),
                "KEEP_NULLS behält NULL");
    }

    @Test
    void zeitMitSiebenStellenAusEinerErgebnismenge() throws SQLException {
        try (var st = verbindung.createStatement()) {
            st.execute("DROP TABLE IF EXISTS zeiten; CREATE TABLE zeiten (t time(7), k time(2))");
        }
        try (var kopie = new SQLServerBulkCopy(verbindung); var st = verbindung.createStatement();
                var rs = st.executeQuery("SELECT CAST('10:11:12.1234567' AS time(7)), CAST('23:30:00.25' AS time(2))")) {
            kopie.setDestinationTableName("zeiten");
            kopie.writeToServer(rs);
        }
        try (var st = verbindung.createStatement(); var rs = st.executeQuery("SELECT t, k FROM zeiten")) {
            assertTrue(rs.next());
            assertEquals(LocalTime.of(10, 11, 12, 123456700), rs.getObject(1, LocalTime.class));
            assertEquals(LocalTime.of(23, 30, 0, 250_000_000), rs.getObject(2, LocalTime.class));
        }
    }

    @Test
    void ausBulkDataMitZuordnungen() throws SQLException {
        // Two rows for the bulk-data columns text, zahl and datum. The second row has a null
        // datum.
        var zeilen = List.of(new Object[] {"x", 10, java.sql.Date.valueOf("2024-01-02")},
                new Object[] {"y", 20, null}).iterator();
        // A cursor over zeilen: next() advances and caches the current row, and getRowData()
        // returns it. After the last row, next() sets the row to null and returns false. Every
        // column reports precision and scale 0.
        var daten = new ISQLServerBulkData() {
            private Object[] zeile;
            private final Iterator<Object[]> rest = zeilen;

            public Set<Integer> getColumnOrdinals() {
                return Set.of(1, 2, 3);
            }

            public String getColumnName(int i) {
                return List.of("text", "zahl", "datum").get(i - 1);
            }

            public int getColumnType(int i) {
                return List.of(Types.NVARCHAR, Types.INTEGER, Types.DATE).get(i - 1);
            }

            public int getPrecision(int i) {
                return 0;
            }

            public int getScale(int i) {
                return 0;
            }

            public Object[] getRowData() {
                return zeile;
            }

            public boolean next() {
                zeile = rest.hasNext() ? rest.next() : null;
                return zeile != null;
            }
        };
        try (var kopie = new SQLServerBulkCopy(verbindung)) {
            kopie.setDestinationTableName("[ziel]");
            // Mappings mix names and 1-based ordinals on both sides. zahl goes to id, source
            // column 1 (text) goes to bezeichnung, and datum goes to target column 4, which is
            // tag. wert has no mapping.
            kopie.addColumnMapping("zahl", "id");
            kopie.addColumnMapping(1, "bezeichnung");
            kopie.addColumnMapping("datum", 4);
            kopie.writeToServer(daten);
        }
        // Both rows take wert's default 9.99. Without KEEP_NULLS, row y's null datum also falls
        // back to tag's default instead of staying NULL.
        assertEquals(List.of("10 x 9.99 2024-01-02", "20 y 9.99 2000-01-01"), ziel(), "ohne KEEP_NULLS die Vorgabe");
        try (var kopie = new SQLServerBulkCopy(verbindung); var st = verbindung.createStatement();
                var rs = st.executeQuery("SELECT nr FROM quelle")) {
            kopie.setDestinationTableName("ziel");
            // The query yields a single column, so source ordinal 7 matches nothing and
            // writeToServer must throw.
            kopie.addColumnMapping(7, "id");
            assertThrows(SQLException.class, () -> kopie.writeToServer(rs), "die Zuordnung trifft keine Spalte");
        }
    }
}
