/*
 * Tests reading results from table w on one shared connection: typed getters and conversions,
 * streams, wasNull, findColumn, errors and metadata. w holds two rows. The first has a value in
 * every column; the second has only a name and the largest datetime2, with NULL everywhere else.
 */
package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.UUID;

import org.brivoro.ksql.sql.DateTimeOffset;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 25: Ergebnisse lesen – Getter, Wandlungen, Ströme, wasNull, findColumn und die Metadaten. */
class ErgebnisTest {

    private static Connection verbindung;

    @BeforeAll
    static void tabelle() throws SQLException {
        verbindung = Ersatz.verbinde("ergebnis");
        try (var st = verbindung.createStatement()) {
            // The IDENTITY id gives rows 1 and 2 in insert order, which ORDER BY id relies on.
            st.execute("DROP TABLE IF EXISTS w; CREATE TABLE w (id int IDENTITY PRIMARY KEY, name nvarchar(20) NOT NULL,"
                    + " b bit, d date, t time, ts datetime2, dto datetimeoffset(3), g uniqueidentifier,"
                    + " bin varbinary(10), f float, r real, big bigint, sm smallint, ti tinyint, dec decimal(12,3),"
                    + " txt nvarchar(max))");
            st.executeUpdate("INSERT INTO w (name, b, d, t, ts, dto, g, bin, f, r, big, sm, ti, dec, txt) VALUES"
                    + " ('Zoë', 1, '2024-01-02', '10:11:12.3456789', '2024-01-02 03:04:05.1234567',"
                    + " '2024-01-02 03:04:05.1234 +02:00', '6F9619FF-8B86-D011-B42D-00C04FC964FF', X'0102', 1.5, 2.5,"
                    + " 12345678901, -3, 255, -12.345, 'lang'), ('leer', null, null, null, '9999-12-31 23:59:59.9999999',"
                    + " null, null, null, null, null, null, null, null, null, null)");
            // tinyint holds 0 to 255, so -1 must be rejected.
            assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO w (name, ti) VALUES ('x', -1)"));
        }
    }

    @AfterAll
    static void schliesse() throws SQLException {
        verbindung.close();
    }

    @Test
    void getterUndWandlungen() throws SQLException, IOException {
        try (var st = verbindung.createStatement(); var rs = st.executeQuery("SELECT * FROM w ORDER BY id")) {
            assertTrue(rs.next());
            // Column labels are matched without regard to case.
            assertEquals("Zoë", rs.getString("NAME"));
            assertTrue(rs.getBoolean("b"));
            assertEquals(LocalDate.of(2024, 1, 2), rs.getDate("d").toLocalDate());
            // The time has 7 fractional digits, which come back as 345,678,900 ns.
            assertEquals(LocalTime.of(10, 11, 12, 345_678_900), rs.getObject("t", LocalTime.class));
            assertEquals(LocalDateTime.of(2024, 1, 2, 3, 4, 5, 123_456_700), rs.getTimestamp("ts").toLocalDateTime());
            // dto keeps 3 fractional digits, so .1234 comes back as .123.
            assertEquals(OffsetDateTime.parse("2024-01-02T03:04:05.123+02:00"), rs.getObject("dto", OffsetDateTime.class));
            // Without a target class, the driver's own DateTimeOffset type is returned.
            assertInstanceOf(DateTimeOffset.class, rs.getObject("dto"));
            assertEquals(UUID.fromString("6F9619FF-8B86-D011-B42D-00C04FC964FF"), rs.getObject("g", UUID.class));
            assertArrayEquals(new byte[] {1, 2}, rs.getBytes("bin"));
            // getString on binary gives hex digits: bytes 1 and 2 become "0102".
            assertEquals("0102", rs.getString("bin"));
            assertEquals(1.5, rs.getDouble("f"));
            assertEquals(2.5f, rs.getFloat("r"));
            assertEquals(12345678901L, rs.getLong("big"));
            assertEquals(-3, rs.getShort("sm"));
            // 255 is outside byte range but fits in short.
            assertEquals(255, rs.getShort("ti"));
            assertEquals(new BigDecimal("-12.345"), rs.getBigDecimal("dec"));
            // -12.345 is cut toward zero to -12.
            assertEquals(-12, rs.getInt("dec"));
            assertEquals("2.5", rs.getString("r"));
            assertEquals('l', rs.getCharacterStream("txt").read());
            assertEquals('l', rs.getAsciiStream("txt").read());
            assertArrayEquals(new byte[] {1, 2}, rs.getBinaryStream("bin").readAllBytes());
            assertEquals(2, rs.findColumn("NAME"));
            assertThrows(SQLException.class, () -> rs.findColumn("gibtsnicht"));
            // Text that is not a number fails with getInt; asking for it as a UUID fails with
            // state 22018.
            assertThrows(SQLException.class, () -> rs.getInt("name"), "Text ist keine Zahl");
            assertEquals("22018", assertThrows(SQLException.class, () -> rs.getObject("name", UUID.class)).getSQLState());
            // The table has only 16 columns.
            assertThrows(SQLException.class, () -> rs.getString(99));

            assertTrue(rs.next());
            // NULL smallint reads as 0, and wasNull then reports true.
            assertEquals(0, rs.getInt("sm"));
            assertTrue(rs.wasNull());
            assertNull(rs.getObject("dto"));
            // The largest datetime2, ending in .9999999, comes back with 999,999,900 ns.
            assertEquals(LocalDateTime.of(9999, 12, 31, 23, 59, 59, 999_999_900), rs.getObject("ts", LocalDateTime.class));
            assertFalse(rs.getBoolean("b"));
            assertEquals("leer", rs.getString("name"));
            // wasNull refers only to the last value read, here the name, which is not NULL.
            assertFalse(rs.wasNull());
            assertFalse(rs.next());
            // Reading after the last row must fail.
            assertThrows(SQLException.class, () -> rs.getString(1), "hinter der letzten Zeile");
        }
    }

    @Test
    void metadatenDerMenge() throws SQLException {
        try (var st = verbindung.createStatement(); var rs = st.executeQuery("SELECT id, name, dec, txt, b FROM w")) {
            var meta = rs.getMetaData();
            assertEquals(5, meta.getColumnCount());
            assertEquals("int", meta.getColumnTypeName(1));
            // id is an IDENTITY column, so it counts as auto-increment.
            assertTrue(meta.isAutoIncrement(1));
            assertEquals(Types.NVARCHAR, meta.getColumnType(2));
            assertEquals(ResultSetMetaData.columnNoNulls, meta.isNullable(2));
            // nvarchar(20) has precision 20; decimal(12,3) has precision 12 and scale 3.
            assertEquals(20, meta.getPrecision(2));
            assertEquals(12, meta.getPrecision(3));
            assertEquals(3, meta.getScale(3));
            assertEquals(BigDecimal.class.getName(), meta.getColumnClassName(3));
            // b was created without NOT NULL, so it is nullable, and its label is the name used in
            // the SELECT.
            assertEquals(ResultSetMetaData.columnNullable, meta.isNullable(5));
            assertEquals("b", meta.getColumnLabel(5));
        }
    }
}
