/*
 * Exercises prepared statements, batches, generated keys, JDBC escapes, stored-procedure calls and
 * parameter metadata over one connection that every test shares. The setup creates table t with an
 * IDENTITY key and procedure p, and later tests read back the values p produces. Tests add rows to
 * t without clearing it, so assertions find rows by name or check only counts and key signs, never
 * fixed ids.
 */
package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 16–21 und 23: Stapel, vorbereitete Anweisungen, erzeugte Schlüssel, Escapes, Prozeduren, Parametermetadaten. */
class VorbereitetTest {

    private static Connection verbindung;

    @BeforeAll
    static void tabelle() throws SQLException {
        verbindung = Ersatz.verbinde("vorbereitet");
        try (var st = verbindung.createStatement()) {
            // Each call sends two statements in one text, and the DROP lets the CREATE succeed
            // whether or not t already exists.
            st.execute("DROP TABLE IF EXISTS t; CREATE TABLE t (id int IDENTITY PRIMARY KEY, name nvarchar(50), n int)");
            // p doubles @a into @b, prefixes @c with 'hallo ', selects @a as a one-row result and
            // returns status 7; for example, @a = 21 and @c = 'welt' give 42 and 'hallo welt'.
            st.execute("DROP PROCEDURE IF EXISTS p; CREATE PROCEDURE p @a int, @b int OUTPUT, @c nvarchar(20) OUTPUT"
                    + " AS SET @b = @a * 2; SET @c = 'hallo ' + @c; SELECT @a AS a; RETURN 7");
        }
    }

    @AfterAll
    static void schliesse() throws SQLException {
        verbindung.close();
    }

    @Test
    void jederSetterTypKommtAn() throws SQLException {
        // Sixteen markers, one per setter below, and each value is read back at the same column
        // index.
        var sql = "SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
        try (var ps = verbindung.prepareStatement(sql)) {
            var zeit = LocalDateTime.of(2024, 5, 6, 7, 8, 9, 123_000_000);
            var guid = UUID.randomUUID();
            ps.setByte(1, (byte) 5);
            ps.setShort(2, (short) -300);
            ps.setLong(3, 1L << 40);
            ps.setFloat(4, 1.5f);
            ps.setDouble(5, -2.25);
            ps.setBigDecimal(6, new BigDecimal("-1234.5678"));
            ps.setString(7, "Zoë ☃");
            // A null string must arrive as SQL NULL, which getString at column 8 confirms.
            ps.setNString(8, null);
            ps.setDate(9, Date.valueOf("2024-05-06"));
            ps.setTime(10, Time.valueOf("10:11:12"));
            ps.setTimestamp(11, Timestamp.valueOf(zeit));
            ps.setBytes(12, new byte[] {0, 1, (byte) 255});
            ps.setBoolean(13, true);
            ps.setObject(14, guid);
            ps.setObject(15, OffsetDateTime.parse("2024-05-06T07:08:09+02:00"));
            ((SQLServerPreparedStatement) ps).setMoney(16, new BigDecimal("12.3456"));
            try (var rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(5, rs.getByte(1));
                assertEquals(-300, rs.getShort(2));
                assertEquals(1L << 40, rs.getLong(3));
                assertEquals(1.5f, rs.getFloat(4));
                assertEquals(-2.25, rs.getDouble(5));
                assertEquals(new BigDecimal("-1234.5678"), rs.getBigDecimal(6));
                assertEquals("Zoë ☃", rs.getString(7));
                assertNull(rs.getString(8));
                assertEquals(Date.valueOf("2024-05-06"), rs.getDate(9));
                assertEquals(Time.valueOf("10:11:12"), rs.getTime(10));
                // Reading as LocalDateTime keeps the 123 ms fraction, so the comparison is exact.
                assertEquals(zeit, rs.getObject(11, LocalDateTime.class));
                assertArrayEquals(new byte[] {0, 1, (byte) 255}, rs.getBytes(12));
                assertTrue(rs.getBoolean(13));
                assertEquals(guid, rs.getObject(14, UUID.class));
                // Only the instants are compared, because the returned value may carry a different
                // offset for the same moment.
                assertEquals(OffsetDateTime.parse("2024-05-06T07:08:09+02:00").toInstant(),
                        rs.getObject(15, OffsetDateTime.class).toInstant());
                // compareTo is used instead of equals because BigDecimal.equals also compares
                // scale, and the money value may return with another scale.
                assertEquals(0, new BigDecimal("12.3456").compareTo(rs.getBigDecimal(16)));
            }
        }
    }

    @Test
    void parameterHabenIhrenDeklariertenTyp() throws SQLException {
        // The results depend on each parameter keeping its Java type: decimal 1.25 * 2 gives 2.50
        // with scale 2, and double 0.5 + 0.5 comes back as Double 1.0. The long 3_000_000_000
        // exceeds the int maximum of 2_147_483_647, so only a bigint parameter yields
        // 3_000_000_001 without overflow.
        try (var ps = verbindung.prepareStatement("SELECT ? * 2, ? + ?, ? + 1")) {
            ps.setBigDecimal(1, new BigDecimal("1.25"));
            ps.setDouble(2, 0.5);
            ps.setDouble(3, 0.5);
            ps.setLong(4, 3_000_000_000L);
            try (var rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(new BigDecimal("2.50"), rs.getBigDecimal(1));
                assertEquals(1.0, rs.getObject(2));
                assertEquals(3_000_000_001L, rs.getLong(3));
            }
        }
    }

    @Test
    void fehlenderParameterWirdAbgewiesen() throws SQLException {
        try (var ps = verbindung.prepareStatement("SELECT * FROM t WHERE id = ? AND n = ?")) {
            ps.setInt(1, 1);
            // Only the first of the two markers is bound, so execution must fail with SQLState
            // 07002.
            assertEquals("07002", assertThrows(SQLException.class, ps::executeQuery).getSQLState());
        }
    }

    @Test
    void stapelUndErzeugteSchluessel() throws SQLException {
        try (var st = verbindung.createStatement()) {
            st.addBatch("INSERT INTO t (name) VALUES ('s1')");
            st.addBatch("UPDATE t SET n = 1 WHERE name = 's1'");
            // Each statement affects one row: the insert adds s1 and the update changes that same
            // row.
            assertArrayEquals(new int[] {1, 1}, st.executeBatch());
            st.addBatch("INSERT INTO t (name) VALUES ('s2')");
            st.addBatch("INSERT INTO gibtsnicht VALUES (1)");
            st.addBatch("INSERT INTO t (name) VALUES ('s3')");
            // The second statement fails on a missing table, and the counts hold only the first
            // statement's 1. The s3 insert after the failure therefore gets no count.
            var fehler = assertThrows(BatchUpdateException.class, st::executeBatch);
            assertArrayEquals(new int[] {1}, fehler.getUpdateCounts());
            assertEquals(1, st.executeUpdate("INSERT INTO t (name) VALUES ('s4')", Statement.RETURN_GENERATED_KEYS));
            try (var schluessel = st.getGeneratedKeys()) {
                assertTrue(schluessel.next());
                assertTrue(schluessel.getInt(1) > 0);
            }
            // a table without IDENTITY: the batch made no identity, whatever the session made before
            st.execute("DROP TABLE IF EXISTS ohne; CREATE TABLE ohne (nr int PRIMARY KEY, x int)");
            assertEquals(1, st.executeUpdate("INSERT INTO ohne VALUES (7, 1)", Statement.RETURN_GENERATED_KEYS));
            try (var schluessel = st.getGeneratedKeys()) {
                assertTrue(schluessel.next());
                assertNull(schluessel.getObject(1));
            }
        }
        // A two-row batch whose second row binds n as NULL through setNull.
        try (var ps = verbindung.prepareStatement("INSERT INTO t (name, n) VALUES (?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, "v1");
            ps.setInt(2, 10);
            ps.addBatch();
            ps.setString(1, "v2");
            ps.setNull(2, Types.INTEGER);
            ps.addBatch();
            assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
            // Parameter 2 is not set again, so the update succeeding shows that the value bound
            // before executeBatch stays bound afterwards.
            ps.setString(1, "v3");
            assertEquals(1, ps.executeUpdate());
            try (var schluessel = ps.getGeneratedKeys(); var st = verbindung.createStatement();
                    var rs = st.executeQuery("SELECT id FROM t WHERE name = 'v3'")) {
                assertTrue(schluessel.next() && rs.next());
                // The returned key must equal the id that t stored for v3.
                assertEquals(rs.getInt(1), schluessel.getInt(1));
            }
        }
    }

    @Test
    void escapesWerdenUmgeschrieben() throws SQLException {
        // The escapes rewrite to UPPER-style, date and timestamp literals. {escape '!'} makes
        // 'a!_' match a literal "a_", so the WHERE holds and exactly one row comes back.
        try (var st = verbindung.createStatement();
                var rs = st.executeQuery("SELECT {fn UCASE('ab')}, {d '2024-01-02'}, {ts '2024-01-02 03:04:05'}"
                        + " WHERE 'a_' LIKE 'a!_' {escape '!'}")) {
            assertTrue(rs.next());
            assertEquals("AB", rs.getString(1));
            assertEquals("2024-01-02", rs.getString(2));
            assertFalse(rs.next());
            // Calling p with literal arguments returns true because p's SELECT produces a result
            // set; its column 1 is @a, here 1.
            assertTrue(st.execute("{call p(1, 2, 'x')}"));
            try (var menge = st.getResultSet()) {
                assertTrue(menge.next());
                assertEquals(1, menge.getInt(1));
            }
        }
    }

    @Test
    void prozedurMitEinUndAusgabenUndStatus() throws SQLException {
        // The leading marker receives p's RETURN status 7, and markers 2 to 4 map to @a, @b and
        // @c.
        try (var aufruf = verbindung.prepareCall("{? = call p(?, ?, ?)}")) {
            aufruf.registerOutParameter(1, Types.INTEGER);
            aufruf.setInt(2, 21);
            aufruf.registerOutParameter(3, Types.INTEGER);
            // registered before the value is set: INOUT
            aufruf.registerOutParameter(4, Types.NVARCHAR);
            aufruf.setString(4, "welt");
            assertTrue(aufruf.execute());
            try (var rs = aufruf.getResultSet()) {
                assertTrue(rs.next());
                assertEquals(21, rs.getInt("a"));
            }
            assertEquals(7, aufruf.getInt(1));
            assertEquals(42, aufruf.getInt(3));
            assertEquals("hallo welt", aufruf.getString(4));
            assertEquals(ParameterMetaData.parameterModeInOut, aufruf.getParameterMetaData().getParameterMode(4));
        }
        // Parameters are bound by name in any order; @a = 5 doubles to 10 in @b.
        try (var aufruf = verbindung.prepareCall("{call p(?, ?, ?)}")) {
            aufruf.setInt("a", 5);
            aufruf.setString("c", "du");
            aufruf.registerOutParameter("c", Types.NVARCHAR);
            aufruf.registerOutParameter("b", Types.INTEGER);
            aufruf.execute();
            assertEquals(10, aufruf.getInt("b"));
            assertEquals("hallo du", aufruf.getString("c"));
        }
        try (var st = verbindung.createStatement()) {
            // zwei gives @c a default of 5 and turns NOCOUNT on inside its body.
            st.execute("DROP PROCEDURE IF EXISTS zwei; CREATE PROCEDURE zwei @a int OUTPUT, @b int OUTPUT, @c int = 5"
                    + " AS SET NOCOUNT ON; INSERT INTO t (name, n) VALUES ('zwei', @c); SET @a = @a + 1; SET @b = @b + @c");
        }
        // Only two markers are given for three parameters: @a becomes 1 + 1 = 2, and @b becomes 1
        // + 5 = 6 using the default @c.
        try (var aufruf = verbindung.prepareCall("{call zwei(?, ?)}")) {
            aufruf.setInt(1, 1);
            aufruf.setInt(2, 1);
            aufruf.registerOutParameter(1, Types.INTEGER);
            aufruf.registerOutParameter(2, Types.INTEGER);
            aufruf.execute();
            assertEquals(2, aufruf.getInt(1), "jedes Argument behält seine Deklaration");
            assertEquals(6, aufruf.getInt(2), "das fehlende @c nimmt seine Vorgabe");
        }
        try (var st = verbindung.createStatement()) {
            // The DELETE reports count 1, so NOCOUNT set inside zwei did not carry over to the
            // session, and zwei inserted exactly one row.
            assertEquals(1, st.executeUpdate("DELETE FROM t WHERE name = 'zwei'"), "NOCOUNT endet mit der Prozedur");
        }
        // prepareCall also accepts plain SQL without a call escape; output marker 1 receives 5 * 3
        // = 15.
        try (var aufruf = verbindung.prepareCall("SET ? = ? * 3")) {
            aufruf.registerOutParameter(1, Types.INTEGER);
            aufruf.setInt(2, 5);
            aufruf.execute();
            assertEquals(15, aufruf.getInt(1));
        }
    }

    @Test
    void parameterMetadaten() throws SQLException {
        try (var ps = verbindung.prepareStatement("SELECT * FROM t WHERE id = ? AND name = ?")) {
            ps.setInt(1, 1);
            ps.setString(2, "a");
            var meta = ps.getParameterMetaData();
            assertEquals(2, meta.getParameterCount());
            assertEquals(Types.INTEGER, meta.getParameterType(1));
            // The string parameter is described as nvarchar(4000).
            assertEquals("nvarchar(4000)", meta.getParameterTypeName(2));
            // Index 3 is beyond the two markers, which gives SQLState 07009.
            assertEquals("07009", assertThrows(SQLException.class, () -> meta.getParameterType(3)).getSQLState());
        }
    }
}
