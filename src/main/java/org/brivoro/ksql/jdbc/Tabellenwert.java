/*
 * Builds a table-valued parameter from either an SQLServerDataTable or the rest of a ResultSet,
 * then writes it into an outgoing buffer. Both sources end up as column type codes plus rows of
 * objects and go through one private factory. That factory splits the type name, infers each
 * column's Wertschreiber kind from all rows, and converts every value to match. The finished
 * instance can then produce the SQL declaration text and the TDS bytes.
 */
package org.brivoro.ksql.jdbc;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.brivoro.ksql.jdbc.tds.Puffer;
import org.brivoro.ksql.jdbc.tds.Wertschreiber;

/**
 * Ein Tabellenwertparameter: der Name seines Tabellentyps, die Arten seiner Spalten und seine Zeilen,
 * bereit zum Schreiben im TDS-Format.
 */
final class Tabellenwert {

    private final String datenbank, schema, typ;
    private final Wertschreiber.Art[] arten;
    private final List<Object[]> zeilen;

    private Tabellenwert(String datenbank, String schema, String typ, Wertschreiber.Art[] arten, List<Object[]> zeilen) {
        this.datenbank = datenbank;
        this.schema = schema;
        this.typ = typ;
        this.arten = arten;
        this.zeilen = zeilen;
    }

    /**
     * Zerlegt einen höchstens dreiteiligen Typnamen ({@code db.schema.typ}, Teile auch in eckigen Klammern mit
     * {@code ]]} für {@code ]}) und füllt fehlende vordere Teile mit leeren auf.
     */
    static String[] teile(String name) throws SQLException {
        // A null or blank name is refused before parsing.
        if (name == null || name.isBlank()) {
            throw new SQLServerException("Der Tabellenwertparameter braucht den Namen"
                    + " seines Tabellentyps", null, 0, null);
        }
        var teile = new ArrayList<String>();
        var teil = new StringBuilder();
        boolean klammer = false;
        // This scans character by character with a bracket flag, so a dot inside brackets stays
        // part of the name; for example "[a.b]]c].T" yields "a.b]c" and "T".
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (klammer) {
                // Inside brackets a doubled bracket stands for one literal closing bracket, so the
                // second one is skipped.
                if (c == ']' && i + 1 < name.length() && name.charAt(i + 1) == ']') {
                    teil.append(']');
                    i++;
                } else if (c == ']') {
                    klammer = false;
                } else {
                    teil.append(c);
                }
            } else if (c == '[') {
                klammer = true;
            } else if (c == '.') {
                teile.add(teil.toString());
                teil.setLength(0);
            } else {
                teil.append(c);
            }
        }
        teile.add(teil.toString());
        // Four or more parts, or a bracket that is never closed, is rejected. Empty parts such as
        // those in "a..b" are still accepted.
        if (teile.size() > 3 || klammer) {
            throw new SQLServerException("Ungültiger Name eines Tabellentyps: " + name, null, 0, null);
        }
        // Missing parts are padded at the front, so the last element is always the type; "T"
        // becomes "", "", "T".
        while (teile.size() < 3) {
            teile.add(0, "");
        }
        return teile.toArray(new String[0]);
    }

    /** Aus den Spaltenmetadaten und Zeilen eines {@link SQLServerDataTable}. */
    static Tabellenwert aus(String name, SQLServerDataTable tabelle, boolean ntext) throws SQLException {
        // Column order follows the iteration order of the metadata map's values.
        var spalten = tabelle.getColumnMetadata().values().toArray(new SQLServerDataColumn[0]);
        var typen = new int[spalten.length];
        for (int i = 0; i < typen.length; i++) {
            typen[i] = spalten[i].getColumnType();
        }
        return aus(name, typen, tabelle.zeilen(), ntext);
    }

    /** Aus einer Ergebnismenge, deren restliche Zeilen gelesen werden. */
    static Tabellenwert aus(String name, ResultSet zeilen, boolean ntext) throws SQLException {
        // Every remaining row is read into memory, because the column kinds can only be inferred
        // after all values are known.
        var meta = zeilen.getMetaData();
        var typen = new int[meta.getColumnCount()];
        for (int i = 0; i < typen.length; i++) {
            typen[i] = meta.getColumnType(i + 1);
        }
        var puffer = new ArrayList<Object[]>();
        while (zeilen.next()) {
            var zeile = new Object[typen.length];
            for (int i = 0; i < zeile.length; i++) {
                // A time column is read as LocalTime, since java.sql.Time keeps only milliseconds.
                zeile[i] = typen[i] == java.sql.Types.TIME
                        ? zeilen.getObject(i + 1, LocalTime.class) : zeilen.getObject(i + 1);
            }
            puffer.add(zeile);
        }
        return aus(name, typen, puffer, ntext);
    }

    private static Tabellenwert aus(String name, int[] typen, List<Object[]> zeilen, boolean ntext)
            throws SQLException {
        var teile = teile(name);
        var arten = new Wertschreiber.Art[typen.length];
        try {
            for (int i = 0; i < typen.length; i++) {
                // Als Probe dient der längste Wert der Spalte, als Skala die größte ihrer Dezimalwerte.
                var probe = (Object) null;
                // A scale of -1 means no BigDecimal was seen. A null first value does not hold the
                // probe, and only a strictly longer String or byte[] replaces it; for "ab",
                // "abcd", "x" the probe is "abcd".
                int obergrenze = 0, skalenbreite = -1;
                for (var zeile : zeilen) {
                    var wert = zeile[i];
                    int breite = wert instanceof String s ? s.length()
                            : wert instanceof byte[] b ? b.length : 0;
                    if (probe == null || breite > obergrenze) {
                        probe = wert;
                        obergrenze = breite;
                    }
                    if (wert instanceof BigDecimal dezimal) {
                        skalenbreite = Math.max(skalenbreite, dezimal.scale());
                    }
                }
                // NUMERIC is handled as DECIMAL, and the scale is capped at 38; BigDecimals 1.5
                // and 2.125 give scale 3, and a column with none passes null.
                arten[i] = Parameter.artFuer(typen[i] == java.sql.Types.NUMERIC ? java.sql.Types.DECIMAL
                        : typen[i], probe, null, skalenbreite >= 0 ? Math.min(38, skalenbreite) : null, ntext);
            }
            var nutzdaten = new ArrayList<Object[]>(zeilen.size());
            for (var zeile : zeilen) {
                var satz = new Object[zeile.length];
                for (int i = 0; i < satz.length; i++) {
                    // A Character is turned into a String before conversion, and a null value
                    // stays null without being converted.
                    var eintrag = zeile[i] instanceof Character c ? c.toString() : zeile[i];
                    satz[i] = eintrag == null ? null : Parameter.wandle(eintrag, arten[i]);
                }
                nutzdaten.add(satz);
            }
            return new Tabellenwert(teile[0], teile[1], teile[2], arten, nutzdaten);
        } catch (IllegalArgumentException | ClassCastException | ArithmeticException
                | DateTimeException ex) {
            // Any conversion failure in any row rejects the whole value with SQLState 22018.
            throw new SQLServerException("Der Tabellenwert lässt sich nicht senden: " + ex.getMessage(),
                    "22018", 0, ex);
        }
    }

    /** Die SQL-Deklaration (mit {@code READONLY}) des Parameters in der Aufrufanweisung. */
    String deklaration() {
        var sb = new StringBuilder();
        // Empty name parts are left out and each part is bracketed; "", "dbo", "a]b" gives
        // [dbo].[a]]b] READONLY. An empty schema after a database stays as "..".
        if (!datenbank.isEmpty()) {
            sb.append(klammer(datenbank)).append(schema.isEmpty() ? ".." : ".");
        }
        if (!schema.isEmpty()) {
            sb.append(klammer(schema)).append('.');
        }
        return sb.append(klammer(typ)).append(" READONLY").toString();
    }

    private static String klammer(String bezeichnung) {
        // Doubling closing brackets is the inverse of the parsing in teile, so a name survives the
        // round trip.
        return "[" + bezeichnung.replace("]", "]]") + "]";
    }

    /** Schreibt den Tabellenwert im TDS-Format in den Puffer. */
    void schreibe(Puffer puffer, byte[] sortierung, Charset zeichenkodierung) {
        // The type byte comes first, followed by the three name parts; empty parts are written as
        // empty texts.
        puffer.u8(0xF3).bText(datenbank).bText(schema).bText(typ);
        // The column count is followed by each column's description, in which every column is
        // marked nullable and has no name.
        puffer.u16(arten.length);
        for (var art : arten) {
            puffer.i32(0); // Benutzertyp
            puffer.u16(1); // Flags: nullable
            Wertschreiber.typinfo(puffer, art, sortierung);
            puffer.u8(0); // leerer Spaltenname
        }
        // A zero byte separates the column descriptions from the rows. Each row's values are then
        // written in column order.
        puffer.u8(0);
        for (var zeile : zeilen) {
            puffer.u8(0x01); // Zeile
            for (int i = 0; i < arten.length; i++) {
                Wertschreiber.wert(puffer, arten[i], zeile[i], zeichenkodierung);
            }
        }
        puffer.u8(0); // Ende der Zeilen
    }
}
