/*
 * Converts values read from the server into their JDBC forms and into the types a caller asks for.
 * objekt is the shared first step: text from Brivoro columns whose type normtyp accepts is parsed
 * by Textform.wert, and java.time values become java.sql ones. text, wahr, dezimal, ganz, doppelt,
 * bytes, lokal and zeitstempel each serve one kind of target, and alsKlasse calls objekt first,
 * then picks among them by class. Failures surface as SQLServerException, mostly built by falsch
 * with SQLSTATE 22018, while ganz uses 22003 for values out of range.
 */
package org.brivoro.ksql.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;

import org.brivoro.ksql.jdbc.tds.Spalte;
import org.brivoro.ksql.sql.DateTimeOffset;

/**
 * Passt ksql-Werte wie LocalDate/LocalTime in die JDBC-Welt ein —
 * samt Details wie Millisekunden in Time.
 */
final class Wandler {

    private Wandler() {}

    /** Der Typ einer Brivoro-Spalte, wenn er Intervall, Dezimalgleitkomma, Zeile, Feld oder Multimenge ist; sonst null. */
    static Typangabe normtyp(Spalte spalte) {
        // Only Brivoro columns whose type reads as one of these five kinds get a type. Other
        // columns give null, and their values stay as the server sent them.
        if (!spalte.brivoroTyp()) return null;
        // The whole parsed tree is kept, not only its kind, so objekt can hand element and field
        // types to Textform.wert.
        var typ = Typangabe.lies(spalte.udtName);
        return typ != null && switch (typ.art) {
            case INTERVALL, DEZIMALGLEITKOMMA, ZEILE, FELD, MULTIMENGE -> true;
            default -> false;
        } ? typ : null;
    }

    /** Wandelt einen gelesenen Wert in seine JDBC-Form. */
    static Object objekt(Object wert, Spalte spalte) throws SQLException {
        if (wert == null) return null;
        // Only text from Brivoro columns is parsed; text from other columns and values of other
        // types skip this block.
        if (wert instanceof String text && spalte.brivoroTyp()) {
            var typ = normtyp(spalte);
            if (typ == null) { // ohne lesbare Typform zählt der bloße Name
                // A null udtName counts as empty and matches neither name, so the text comes back
                // unchanged.
                var schreibung = spalte.udtName == null ? "" : spalte.udtName.toLowerCase(Locale.ROOT);
                typ = schreibung.equals("interval") || schreibung.equals("decfloat")
                        ? Typangabe.grund(schreibung) : null;
            }
            if (typ == null) return text;
            try {
                // Any RuntimeException from parsing becomes a SQLServerException with SQLSTATE
                // 22018 that keeps the cause, so callers only deal with SQLException.
                return Textform.wert(text, typ, 0);
            } catch (RuntimeException ex) {
                throw new SQLServerException("Der Server schickte einen Wert, der nicht die Form seines Typs hat: "
                        + ex.getMessage(), "22018", 0, ex);
            }
        }
        // java.time values become their java.sql forms; other values, such as numbers or byte
        // arrays, come back as they are.
        if (wert instanceof LocalDate datum) return Date.valueOf(datum);
        if (wert instanceof LocalTime uhrzeit) return zeit(uhrzeit);
        if (wert instanceof LocalDateTime zeit) return Timestamp.valueOf(zeit);
        if (wert instanceof OffsetDateTime zeit) return DateTimeOffset.valueOf(zeit);
        return wert;
    }

    /**
     * Example: 10:15:30.987654321 gives 10:15:30 plus 987 ms; the remaining 654321 ns are lost.
     */
    static Time zeit(LocalTime uhrzeit) {
        var zeit = Time.valueOf(uhrzeit);
        // Time.valueOf verliert den Sekundenbruch; die Millisekunden kommen abgeschnitten dazu
        zeit.setTime(zeit.getTime() + uhrzeit.getNano() / 1_000_000);
        return zeit;
    }

    /**
     * Returns the exception for the caller to throw; wert must not be null, since its class name
     * goes into the message.
     */
    static SQLException falsch(Object wert, String ziel) {
        return new SQLServerException("Der Wert vom Typ " + wert.getClass().getSimpleName()
                + " lässt sich nicht in " + ziel + " wandeln", "22018", 0, null);
    }

    /**
     * Bytes become uppercase hex, so {0x0A, 0xFF} gives 0AFF; booleans give 1 or 0; decimals use
     * toPlainString, so 1E+3 gives 1000.
     */
    static String text(Object wert, Spalte spalte) throws SQLException {
        if (wert == null) return null;
        if (wert instanceof String text) return text;
        if (wert instanceof byte[] bytes) return HexFormat.of().withUpperCase().formatHex(bytes);
        if (wert instanceof Boolean b) return b ? "1" : "0";
        if (wert instanceof BigDecimal zahl) return zahl.toPlainString();
        if (wert instanceof LocalDateTime zeit) return zeitpunkt(zeit, spalte);
        if (wert instanceof LocalTime zeit)
            return zeit.format(DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT))
                    + bruch(zeit.getNano(), spalte.skala);
        // The offset goes out as its ID, with UTC's Z written as +00:00, so UTC and offsets like
        // +05:30 have the same shape.
        if (wert instanceof OffsetDateTime zeit)
            return zeitpunkt(zeit.toLocalDateTime(), spalte) + " "
                    + (zeit.getOffset().getId().equals("Z") ? "+00:00" : zeit.getOffset().getId());
        // Other types go through objekt, so a LocalDate prints in the yyyy-mm-dd form of
        // java.sql.Date.
        return objekt(wert, spalte).toString();
    }

    private static String zeitpunkt(LocalDateTime zeit, Spalte spalte) {
        var basis = zeit.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT));
        // datetime always shows three fraction digits, smalldatetime none, others as many as the
        // column scale: for 123456789 ns that is .123, nothing, and .1234567 at scale 7.
        return switch (spalte.typname()) {
            case "datetime" -> basis + String.format(Locale.ROOT, ".%03d", zeit.getNano() / 1_000_000);
            case "smalldatetime" -> basis;
            default -> basis + bruch(zeit.getNano(), spalte.skala);
        };
    }

    private static String bruch(int nanos, int skala) {
        if (skala <= 0) return "";
        // Digits are cut, not rounded: 5000000 ns at scale 3 pads to 005000000 and gives .005;
        // scales above 9 stop at nine digits.
        return "." + String.format(Locale.ROOT, "%09d", nanos).substring(0, Math.min(skala, 9));
    }

    static boolean wahr(Object wert) throws SQLException {
        if (wert == null) return false;
        if (wert instanceof Boolean b) return b;
        // Any non-zero number is true, including 0.5 and NaN.
        if (wert instanceof Number zahl) return zahl.doubleValue() != 0;
        if (wert instanceof String text) {
            // Strings are trimmed, and only true, false, 1 and 0 count, the words in any case; yes
            // throws.
            var kurz = text.trim();
            if (kurz.equalsIgnoreCase("true") || kurz.equals("1")) return true;
            if (kurz.equalsIgnoreCase("false") || kurz.equals("0")) return false;
        }
        throw falsch(wert, "boolean");
    }

    static BigDecimal dezimal(Object wert) throws SQLException {
        if (wert == null) return null;
        try {
            if (wert instanceof BigDecimal zahl) return zahl;
            // valueOf goes through Double.toString, so 0.1 gives 0.1 but Float 0.1f widens to
            // 0.10000000149011612; NaN and infinities throw NumberFormatException and end in
            // falsch.
            if (wert instanceof Double || wert instanceof Float)
                return BigDecimal.valueOf(((Number) wert).doubleValue());
            // Other Number types pass through longValue, so a fraction they hold is dropped.
            if (wert instanceof Number zahl) return BigDecimal.valueOf(zahl.longValue());
            if (wert instanceof Boolean b) return b ? BigDecimal.ONE : BigDecimal.ZERO;
            if (wert instanceof String text) return new BigDecimal(text.trim());
        } catch (NumberFormatException ex) {
            throw falsch(wert, "BigDecimal");
        }
        throw falsch(wert, "BigDecimal");
    }

    static long ganz(Object wert, long min, long max, String ziel) throws SQLException {
        if (wert == null) return 0;
        var zahl = dezimal(wert);
        // DOWN truncates toward zero, so 3.9 gives 3 and -3.9 gives -3; the test runs on the
        // BigInteger, so 40000 asked as short fails with 22003 instead of wrapping.
        var ganz = zahl.setScale(0, RoundingMode.DOWN).toBigInteger();
        if (ganz.compareTo(BigInteger.valueOf(min)) < 0 || ganz.compareTo(BigInteger.valueOf(max)) > 0)
            throw new SQLServerException("Der Wert " + zahl + " passt nicht in " + ziel,
                    "22003", 0, null);
        return ganz.longValue();
    }

    static double doppelt(Object wert) throws SQLException {
        if (wert == null) return 0;
        if (wert instanceof Number zahl) return zahl.doubleValue();
        // Strings are trimmed; a bad one, like any type not handled here, throws through falsch.
        if (wert instanceof String text) {
            try { return Double.parseDouble(text.trim()); } catch (NumberFormatException ex) { throw falsch(wert, "double"); }
        }
        if (wert instanceof Boolean b) return b ? 1 : 0;
        throw falsch(wert, "double");
    }

    static byte[] bytes(Object wert) throws SQLException {
        if (wert == null) return null;
        // The same array is returned, and a string gives its UTF-8 bytes; hex text as produced by
        // text is not decoded.
        if (wert instanceof byte[] bytes) return bytes;
        if (wert instanceof String text) return text.getBytes(StandardCharsets.UTF_8);
        throw falsch(wert, "byte[]");
    }

    /** Legt einen Wert auf eine lokale Zeit fest (für Zeitzonen-Umrechnungen von Timestamp). */
    static LocalDateTime lokal(Object wert) throws SQLException {
        if (wert instanceof LocalDateTime zeit) return zeit;
        // A date gets midnight, a bare time a fixed base day, and an OffsetDateTime loses its
        // offset; strings must have the form Timestamp.valueOf parses, yyyy-[m]m-[d]d
        // hh:mm:ss[.f...].
        if (wert instanceof LocalDate datum) return datum.atStartOfDay();
        if (wert instanceof LocalTime uhrzeit) return LocalDate.of(1900, 1, 1).atTime(uhrzeit);
        if (wert instanceof OffsetDateTime zeit) return zeit.toLocalDateTime();
        if (wert instanceof String text) {
            try { return Timestamp.valueOf(text.trim()).toLocalDateTime(); }
            catch (IllegalArgumentException ex) { throw falsch(wert, "Timestamp"); }
        }
        throw falsch(wert, "Timestamp");
    }

    static Timestamp zeitstempel(Object wert, Calendar kalender) throws SQLException {
        if (wert == null) return null;
        // An OffsetDateTime keeps its instant and ignores the calendar.
        if (wert instanceof OffsetDateTime z) return Timestamp.from(z.toInstant());
        var lokal = lokal(wert);
        // Without a calendar the digits are read in the JVM's default zone; with a UTC calendar on
        // a JVM at +02:00, local 10:00 becomes 10:00 UTC, shown locally as 12:00.
        if (kalender == null) return Timestamp.valueOf(lokal);
        // dieselben Ziffern, gelesen in der Zeitzone des Kalenders
        return Timestamp.from(lokal.atZone(kalender.getTimeZone().toZoneId()).toInstant());
    }

    /**
     * objekt's result is returned when it already has the requested class; otherwise the branch
     * for klasse works from the original value, and a value that branch can't form, or a class
     * with no branch, throws through falsch.
     */
    @SuppressWarnings("unchecked")
    static <T> T alsKlasse(Object wert, Spalte spalte, Class<T> klasse) throws SQLException {
        if (wert == null) return null;
        // Example: text 42.9 from a non-Brivoro column, asked as Integer, is still a String after
        // objekt, so ganz parses it and truncates to 42.
        var gewandelt = objekt(wert, spalte);
        if (klasse.isInstance(gewandelt)) return (T) gewandelt;
        Object ergebnis = null;
        if (klasse == String.class) ergebnis = text(wert, spalte);
        else if (klasse == Integer.class) ergebnis = (int) ganz(wert, Integer.MIN_VALUE, Integer.MAX_VALUE, "int");
        else if (klasse == Long.class) ergebnis = ganz(wert, Long.MIN_VALUE, Long.MAX_VALUE, "long");
        else if (klasse == Short.class) ergebnis = (short) ganz(wert, Short.MIN_VALUE, Short.MAX_VALUE, "short");
        else if (klasse == Byte.class) ergebnis = (byte) ganz(wert, Byte.MIN_VALUE, Byte.MAX_VALUE, "byte");
        else if (klasse == Boolean.class) ergebnis = wahr(wert);
        else if (klasse == Double.class) ergebnis = doppelt(wert);
        else if (klasse == Float.class) ergebnis = (float) doppelt(wert);
        else if (klasse == BigDecimal.class) ergebnis = dezimal(gewandelt instanceof BigDecimal ? gewandelt : wert);
        else if (klasse == BigInteger.class) ergebnis = dezimal(wert).toBigInteger();
        else if (klasse == byte[].class) ergebnis = bytes(wert);
        else if (klasse == LocalDateTime.class) ergebnis = lokal(wert);
        else if (klasse == LocalDate.class) ergebnis = lokal(wert).toLocalDate();
        else if (klasse == LocalTime.class) ergebnis = (wert instanceof LocalTime z) ? z : lokal(wert).toLocalTime();
        else if (klasse == OffsetDateTime.class) ergebnis = (wert instanceof OffsetDateTime z) ? z : lokal(wert).atZone(ZoneId.systemDefault()).toOffsetDateTime();
        else if (klasse == OffsetTime.class) ergebnis = (wert instanceof OffsetDateTime z) ? z.toOffsetTime() : null;
        else if (klasse == ZonedDateTime.class) ergebnis = (wert instanceof OffsetDateTime z) ? z.toZonedDateTime() : lokal(wert).atZone(ZoneId.systemDefault());
        else if (klasse == Instant.class) ergebnis = (wert instanceof OffsetDateTime z) ? z.toInstant() : lokal(wert).atZone(ZoneId.systemDefault()).toInstant();
        else if (klasse == Timestamp.class) ergebnis = zeitstempel(wert, null);
        else if (klasse == Date.class) ergebnis = Date.valueOf(lokal(wert).toLocalDate());
        else if (klasse == Time.class) ergebnis = zeit(wert instanceof LocalTime z ? z : lokal(wert).toLocalTime());
        else if (klasse == DateTimeOffset.class) ergebnis = (wert instanceof OffsetDateTime z) ? DateTimeOffset.valueOf(z) : null;
        else if (klasse == UUID.class) {
            // Text that UUID.fromString rejects ends in falsch rather than
            // IllegalArgumentException.
            try { ergebnis = UUID.fromString(text(wert, spalte)); }
            catch (IllegalArgumentException ex) { throw falsch(wert, "UUID"); }
        }
        else if (klasse == Duration.class && gewandelt instanceof KsqlInterval i && i.getMonths() == 0) ergebnis = i.getTime();
        else if (klasse == Array.class || klasse == Struct.class) ergebnis = null;
        // Null here comes from OffsetTime and DateTimeOffset without an OffsetDateTime value,
        // Duration unless objekt gave a KsqlInterval with zero months, Array and Struct, and
        // unlisted classes.
        if (ergebnis == null) throw falsch(wert, klasse.getSimpleName());
        return (T) ergebnis;
    }
}
