/*
 * Checks URL and property handling without a server: getPropertyInfo merges the URL and the
 * Properties, Einstellungen.aus rejects malformed URLs but reports bad values only when they are
 * read, and Sqltext.nativ rewrites JDBC escape clauses into server SQL.
 */
package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** URL und Eigenschaften, getPropertyInfo und nativeSQL – ohne Server. */
class EinstellungenTest {

    private static String wert(java.sql.DriverPropertyInfo[] info, String name) {
        // orElseThrow fails the test if the driver does not report the named property.
        return Arrays.stream(info).filter(i -> i.name.equals(name)).findFirst().orElseThrow().value;
    }

    @Test
    void urlUndEigenschaftenUeberGetPropertyInfo() throws SQLException {
        // The URL covers several parsing cases: a backslash before the instance name, key names in
        // other case or under another name (DATABASE, userName), and braces around a value that
        // contains a semicolon.
        var treiber = DriverManager.getDriver("jdbc:ksql://db1\\inst:1444;DATABASE=lager;password={a;b}x;userName=anna");
        var eigenschaften = new Properties();
        eigenschaften.setProperty("database", "andere");
        var info = treiber.getPropertyInfo(
                "jdbc:ksql://db1\\inst:1444;DATABASE=lager;password={a;b}x;userName=anna", eigenschaften);
        assertEquals("db1", wert(info, "serverName"));
        assertEquals("1444", wert(info, "portNumber"));
        assertEquals("inst", wert(info, "instanceName"));
        assertEquals("a;b", wert(info, "password"));
        assertEquals("anna", wert(info, "user"));
        // The same setting given in Properties wins over the URL.
        assertEquals("andere", wert(info, "databaseName"), "Eigenschaften gehen vor der URL");
        assertEquals("Brivoro KSQL JDBC", wert(info, "applicationName"));
        // serverName is the only property that may be marked required.
        assertTrue(Arrays.stream(info).filter(i -> i.required).allMatch(i -> i.name.equals("serverName")));
        // The URL prefix is matched without regard to case.
        assertTrue(treiber.acceptsURL("JDBC:KSQL://x"));
        assertFalse(treiber.acceptsURL("jdbc:h2:mem:x"));
    }

    @Test
    void fehlerhafteUrlUndWerte() throws SQLException {
        assertEquals("08001", assertThrows(SQLException.class,
                () -> Einstellungen.aus("jdbc:ksql://h;password={offen", null)).getSQLState());
        assertThrows(SQLException.class, () -> Einstellungen.aus("jdbc:ksql://h;nurtext", null));
        // Bad values pass parsing and only fail when read through verschluesseln or zahl; a
        // bracketed IPv6 host keeps its brackets.
        var e = Einstellungen.aus("jdbc:ksql://[::1]:1500;encrypt=vielleicht;packetSize=x", null);
        assertEquals("[::1]", e.text("serverName", null));
        assertThrows(SQLException.class, e::verschluesseln);
        assertThrows(SQLException.class, () -> e.zahl("packetSize", 0));
        assertTrue(Einstellungen.aus("jdbc:ksql://h;encrypt=Strict", null).strikt());
    }

    @Test
    void nativeSqlSchreibtEscapesUm() {
        // A call escape becomes EXEC, with a return parameter written as "? =" and the arguments
        // separated by commas without parentheses.
        assertEquals("EXEC ? = p ?, ?", Sqltext.nativ("{? = call p(?, ?)}"));
        assertEquals("SELECT 1; EXEC p 1, f(2, 3)", Sqltext.nativ("SELECT 1; {call p(1, f(2, 3))}"));
        assertEquals("SELECT UCASE(x) FROM t WHERE d = '2024-01-02' AND n LIKE 'a!%' ESCAPE '!'",
                Sqltext.nativ("SELECT {fn UCASE(x)} FROM t WHERE d = {d '2024-01-02'} AND n LIKE 'a!%' {escape '!'}"));
        // Braces inside quotes or square brackets are left as they are, and so is an unknown
        // escape.
        assertEquals("SELECT '{d x}', [a{b}] FROM a LEFT JOIN b ON a.i = b.i",
                Sqltext.nativ("SELECT '{d x}', [a{b}] FROM {oj a LEFT JOIN b ON a.i = b.i}"));
        assertEquals("SELECT {unbekannt 1}", Sqltext.nativ("SELECT {unbekannt 1}"));
    }
}
