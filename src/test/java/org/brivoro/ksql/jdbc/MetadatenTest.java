/*
 * Checks DatabaseMetaData against a schema built once for the class. kunde has an identity primary
 * key, a NOT NULL name with index ix_name, and a decimal column. bestellung has a composite
 * primary key and a foreign key to kunde. The procedure liste has one input and one output
 * parameter. All tests share the static connection and metadata object opened in @BeforeAll and
 * closed in @AfterAll, so the order of test methods cannot matter. spalte() drains a metadata
 * ResultSet into a list of one named column.
 */
package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 14: die Metadaten der Datenbank – Fakten und Kataloganfragen an den Server. */
class MetadatenTest {

    private static Connection verbindung;
    private static DatabaseMetaData meta;

    @BeforeAll
    static void tabellen() throws SQLException {
        verbindung = Ersatz.verbinde("metadaten");
        meta = verbindung.getMetaData();
        try (var st = verbindung.createStatement()) {
            st.execute("DROP TABLE IF EXISTS bestellung; DROP TABLE IF EXISTS kunde;"
                    + " CREATE TABLE kunde (id int IDENTITY PRIMARY KEY, name nvarchar(40) NOT NULL, umsatz decimal(10,2));"
                    + " CREATE INDEX ix_name ON kunde (name);"
                    + " CREATE TABLE bestellung (nr int, kunde int REFERENCES kunde(id), PRIMARY KEY (nr, kunde))");
            st.execute("DROP PROCEDURE IF EXISTS liste");
            // @von is an int input and @name an nvarchar(20) OUTPUT parameter. getProcedureColumns
            // later reports them as in and in-out.
            st.execute("CREATE PROCEDURE liste @von int, @name nvarchar(20) OUTPUT AS SELECT @von");
        }
    }

    @AfterAll
    static void schliesse() throws SQLException {
        verbindung.close();
    }

    /**
     * Reads the ResultSet to its end and closes it through try-with-resources on the existing
     * variable, so callers can pass a metadata call directly. Values keep the server's row order.
     */
    private static List<String> spalte(ResultSet rs, String name) throws SQLException {
        var werte = new ArrayList<String>();
        try (rs) {
            while (rs.next()) {
                werte.add(rs.getString(name));
            }
        }
        return werte;
    }

    @Test
    void faktenAusTreiberVerbindungUndEinstellungen() throws SQLException {
        assertEquals("Brivoro KSQL JDBC", meta.getDriverName());
        assertEquals(SQLServerDriver.MAJOR, meta.getDriverMajorVersion());
        assertEquals("BrivoroSQL", meta.getDatabaseProductName());
        assertEquals(((SQLServerConnection) verbindung).getServerVersion(), meta.getDatabaseProductVersion());
        assertEquals("sa", meta.getUserName());
        // The URL reported back keeps host, port and database but must not contain the password.
        assertTrue(meta.getURL().startsWith("jdbc:ksql://localhost:" + Ersatz.port() + ";databaseName=metadaten"));
        assertFalse(meta.getURL().contains("geheim"));
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, meta.getDefaultTransactionIsolation());
        assertTrue(meta.supportsTransactionIsolationLevel(SQLServerConnection.TRANSACTION_SNAPSHOT));
        // Only the scroll-sensitive type is expected to allow CONCUR_UPDATABLE.
        // CLOSE_CURSORS_AT_COMMIT holdability is reported unsupported, which matches
        // setHoldability throwing in TransaktionTest.
        assertTrue(meta.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE));
        assertFalse(meta.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE));
        assertFalse(meta.supportsResultSetHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT));
        assertTrue(meta.supportsSavepoints() && meta.supportsGetGeneratedKeys() && meta.supportsBatchUpdates());
        assertSame(verbindung, meta.getConnection());
    }

    @Test
    void tabellenUndSpalten() throws SQLException {
        assertTrue(spalte(meta.getCatalogs(), "TABLE_CAT").contains("metadaten"));
        assertTrue(spalte(meta.getSchemas(null, "db%"), "TABLE_SCHEM").contains("dbo"));
        // Expects exactly these two tables in name order. arten is created later in this same
        // test, so it is not yet present here.
        assertEquals(List.of("bestellung", "kunde"), spalte(meta.getTables(null, "dbo", "%", new String[] {"TABLE"}),
                "TABLE_NAME"));
        assertEquals(List.of(), spalte(meta.getTables(null, "dbo", "%", new String[] {"VIEW"}), "TABLE_NAME"));
        // Columns come back in ordinal order. id is the identity column, with IS_AUTOINCREMENT
        // YES. name is nvarchar(40) NOT NULL. umsatz is decimal with scale 2 at position 3. No
        // fourth row follows.
        try (var rs = meta.getColumns("metadaten", "dbo", "kunde", "%")) {
            assertTrue(rs.next());
            assertEquals("id", rs.getString("COLUMN_NAME"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertEquals("YES", rs.getString("IS_AUTOINCREMENT"));
            assertTrue(rs.next());
            assertEquals("NO", rs.getString("IS_AUTOINCREMENT"));
            assertEquals(Types.NVARCHAR, rs.getInt("DATA_TYPE"));
            assertEquals(40, rs.getInt("COLUMN_SIZE"));
            assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
            assertTrue(rs.next());
            assertEquals(Types.DECIMAL, rs.getInt("DATA_TYPE"));
            assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
            assertEquals(3, rs.getInt("ORDINAL_POSITION"));
            assertFalse(rs.next());
        }
        // Null patterns and an unknown table name give an empty result rather than an error.
        assertEquals(List.of(), spalte(meta.getColumns(null, null, "gibtsnicht", null), "COLUMN_NAME"));
        try (var st = verbindung.createStatement()) {
            st.execute("DROP TABLE IF EXISTS arten; CREATE TABLE arten (d datetime2, b bit, u uniqueidentifier,"
                    + " x xml, tx text, vb varbinary(max), ti tinyint, f float)");
        }
        // Each entry is TYPE_NAME, DATA_TYPE, COLUMN_SIZE and NUM_PREC_RADIX. getString gives null
        // where the column is SQL NULL.
        var arten = new ArrayList<String>();
        try (var rs = meta.getColumns(null, null, "arten", null)) {
            while (rs.next()) {
                arten.add(rs.getString("TYPE_NAME") + " " + rs.getInt("DATA_TYPE") + " " + rs.getString("COLUMN_SIZE")
                        + " " + rs.getString("NUM_PREC_RADIX"));
            }
        }
        // DATA_TYPE values are java.sql.Types constants. For example, 93 is TIMESTAMP for
        // datetime2 with size 7, 1 is CHAR for uniqueidentifier, and 8 is DOUBLE for float with
        // precision 53 in radix 2. text is reported as nvarchar, and like xml and varbinary(max)
        // it has size -1.
        assertEquals(List.of("datetime2 93 7 null", "bit -7 null null", "uniqueidentifier 1 null null",
                "xml 2009 -1 null", "nvarchar -9 -1 null", "varbinary -3 -1 null", "tinyint -6 3 10", "float 8 53 2"),
                arten);
    }

    @Test
    void schluessel() throws SQLException {
        // Primary-key columns come back sorted by column name, so kunde precedes nr even though
        // the key was declared as (nr, kunde).
        assertEquals(List.of("kunde", "nr"), spalte(meta.getPrimaryKeys(null, "dbo", "bestellung"), "COLUMN_NAME"));
        // The only imported key is bestellung.kunde referencing kunde.id, as key column 1.
        try (var rs = meta.getImportedKeys(null, null, "bestellung")) {
            assertTrue(rs.next());
            assertEquals("kunde", rs.getString("PKTABLE_NAME"));
            assertEquals("id", rs.getString("PKCOLUMN_NAME"));
            assertEquals("kunde", rs.getString("FKCOLUMN_NAME"));
            assertEquals(1, rs.getShort("KEY_SEQ"));
            assertFalse(rs.next());
        }
        assertEquals(List.of("bestellung"), spalte(meta.getExportedKeys(null, null, "kunde"), "FKTABLE_NAME"));
        // The arguments name bestellung as the parent table and kunde as the foreign table, which
        // reverses the actual key, so the result is empty.
        assertEquals(List.of(), spalte(meta.getCrossReference(null, null, "bestellung", null, null, "kunde"),
                "FK_NAME"));
        // unique=true keeps only the unique index on id. With unique=false, that unique entry
        // comes first and ix_name follows as non-unique.
        assertEquals(List.of("id"), spalte(meta.getIndexInfo(null, null, "kunde", true, false), "COLUMN_NAME"));
        try (var rs = meta.getIndexInfo(null, null, "kunde", false, false)) {
            assertTrue(rs.next());
            assertFalse(rs.getBoolean("NON_UNIQUE"));
            assertTrue(rs.next());
            assertEquals("ix_name", rs.getString("INDEX_NAME"));
            assertEquals("name", rs.getString("COLUMN_NAME"));
            assertTrue(rs.getBoolean("NON_UNIQUE"));
            assertFalse(rs.next());
        }
    }

    @Test
    void festeMengen() throws SQLException {
        var typen = spalte(meta.getTypeInfo(), "TYPE_NAME");
        assertTrue(typen.containsAll(List.of("int", "nvarchar", "datetime2", "uniqueidentifier")));
        try (var rs = meta.getTypeInfo()) {
            // The first type row is expected to be bit.
            rs.next();
            assertEquals(Types.BIT, rs.getInt("DATA_TYPE"));
        }
        assertEquals(List.of("TABLE", "VIEW"), spalte(meta.getTableTypes(), "TABLE_TYPE"));
        // getUDTs is empty but still carries its column layout, with CLASS_NAME fourth.
        try (var rs = meta.getUDTs(null, null, null, null)) {
            assertEquals("CLASS_NAME", rs.getMetaData().getColumnName(4));
            assertFalse(rs.next());
        }
        assertEquals(List.of("liste"), spalte(meta.getProcedures(null, null, "%"), "PROCEDURE_NAME"));
        // Parameters come back in declaration order. The OUTPUT parameter @name reports
        // procedureColumnInOut, not procedureColumnOut, and its nvarchar(20) gives LENGTH 20 at
        // position 2.
        try (var rs = meta.getProcedureColumns(null, "dbo", "liste", "%")) {
            assertTrue(rs.next());
            assertEquals("@von", rs.getString("COLUMN_NAME"));
            assertEquals(DatabaseMetaData.procedureColumnIn, rs.getShort("COLUMN_TYPE"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertTrue(rs.next());
            assertEquals("@name", rs.getString("COLUMN_NAME"));
            assertEquals(DatabaseMetaData.procedureColumnInOut, rs.getShort("COLUMN_TYPE"));
            assertEquals(Types.NVARCHAR, rs.getInt("DATA_TYPE"));
            assertEquals(20, rs.getInt("LENGTH"));
            assertEquals(2, rs.getInt("ORDINAL_POSITION"));
            assertFalse(rs.next());
        }
    }
}
