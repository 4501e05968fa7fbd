/*
 * Stand-in, not the product: the TDS side of the stand-in BrivoroSQL server (see Ersatzserver).
 * A growing byte buffer with the little-endian writers, the tokens the server sends, and the
 * mapping of H2 result columns onto the TDS types the driver reads. Written from ../shared/WIRE.md,
 * without any of the driver's classes.
 */
package ersatz;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.UUID;

/** Ein Puffer für ausgehende TDS-Daten samt den Token des Servers. */
final class Tds {

    /** Die Sortierung der Sitzung: LCID 1033, windows-1252. */
    static final byte[] SORTIERUNG = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    static final int DONE_MEHR = 0x01, DONE_FEHLER = 0x02, DONE_ZAHL = 0x10, DONE_ABBRUCH = 0x20;

    final ByteArrayOutputStream daten = new ByteArrayOutputStream();
    /** Mit Always Encrypted die H2-Sitzung, sonst null: dann trägt jede COLMETADATA eine CEK-Tabelle. */
    java.sql.Connection ae;
    /** SET NOCOUNT ON der Sitzung: DONE geht ohne Zeilenzahl. */
    boolean ohneZahl;

    Tds u8(int v) {
        daten.write(v);
        return this;
    }

    Tds u16(int v) {
        return u8(v).u8(v >>> 8);
    }

    Tds i32(int v) {
        return u16(v).u16(v >>> 16);
    }

    Tds i64(long v) {
        return i32((int) v).i32((int) (v >>> 32));
    }

    Tds bytes(byte[] b) {
        daten.writeBytes(b);
        return this;
    }

    /** B_VARCHAR: Zeichenzahl in einem Byte, dann UTF-16LE. */
    Tds bText(String s) {
        s = s == null ? "" : s.length() > 255 ? s.substring(0, 255) : s;
        return u8(s.length()).bytes(s.getBytes(StandardCharsets.UTF_16LE));
    }

    /** US_VARCHAR: Zeichenzahl in zwei Byte, dann UTF-16LE. */
    Tds usText(String s) {
        s = s.length() > 4000 ? s.substring(0, 4000) : s;
        return u16(s.length()).bytes(s.getBytes(StandardCharsets.UTF_16LE));
    }

    byte[] fertig() {
        return daten.toByteArray();
    }

    /** Ein Token mit u16-Länge vor seinem Inhalt. */
    Tds token(int token, Tds inhalt) {
        return u8(token).u16(inhalt.daten.size()).bytes(inhalt.fertig());
    }

    Tds done(int token, int status, int befehl, long zahl) {
        return u8(token).u16(ohneZahl ? status & ~DONE_ZAHL : status).u16(befehl).i64(zahl);
    }

    /** ENVCHANGE mit neuem und altem Wert als B_VARCHAR. */
    Tds umgebung(int art, String neu, String alt) {
        return token(0xE3, new Tds().u8(art).bText(neu).bText(alt));
    }

    /** ENVCHANGE einer Transaktion (8 begonnen, 9 bestätigt, 10 zurückgerollt): neue und alte Nummer, 0 fehlt. */
    Tds transaktion(int art, long neu, long alt) {
        var inhalt = new Tds().u8(art);
        for (long nummer : new long[] {neu, alt}) {
            if (nummer == 0) {
                inhalt.u8(0);
            } else {
                inhalt.u8(8).i64(nummer);
            }
        }
        return token(0xE3, inhalt);
    }

    /** ERROR (0xAA) oder INFO (0xAB). */
    Tds meldung(boolean fehler, int nummer, int zustand, int klasse, String text) {
        // The ERROR or INFO token always names the server "ersatz", leaves the procedure name
        // empty and gives line number 1, whereas TDS fills these fields with the server, the
        // procedure and the batch line where the message arose.
        return token(fehler ? 0xAA : 0xAB, new Tds().i32(nummer).u8(zustand).u8(klasse).usText(text)
                .bText("ersatz").bText("").i32(1));
    }

    /** Ein Fehler aus H2, mit dessen SQLSTATE als Nachsatz, wie ihn der Treiber bei BrivoroSQL liest. */
    Tds fehler(SQLException e) {
        var text = String.valueOf(e.getMessage()).replaceAll("\\s+", " ");
        text = text.length() > 3900 ? text.substring(0, 3900) : text;
        var zustand = e.getSQLState() != null && e.getSQLState().matches("[A-Z0-9]{5}") ? e.getSQLState() : "42000";
        return meldung(true, e.getErrorCode() == 0 ? 50000 : e.getErrorCode(), 1, 16,
                text + " (SQLSTATE " + zustand + ")");
    }

    // ---- Spalten: H2-Typen auf TDS-Typen

    /** Die TDS-Form einer Spalte: Typcode, Länge (0xFFFF: max), Präzision, Skala, bei UDTs der KSQL-Typtext. */
    record Art(int typ, int laenge, int praezision, int skala, String udt) {

        Art(int typ, int laenge, int praezision, int skala) {
            this(typ, laenge, praezision, skala, null);
        }

        boolean max() {
            return laenge == 0xFFFF;
        }
    }

    /** H2-Typnamen in der Schreibweise der KSQL-Typtexte. */
    private static final String[][] TYPNAMEN = {{"\"", ""}, {"CHARACTER VARYING", "nvarchar"},
            {"CHARACTER LARGE OBJECT", "nvarchar(max)"}, {"BINARY VARYING", "varbinary"}, {"DOUBLE PRECISION", "float"},
            {"TIMESTAMP WITH TIME ZONE", "datetimeoffset"}, {"INTEGER", "int"}, {"CHARACTER", "nchar"}};

    /** Ein KSQL-Typ (ARRAY, ROW, INTERVAL, DECFLOAT) als UDT, dessen Werte als Text gehen. */
    private static Art udt(String h2name) {
        var text = h2name;
        for (var paar : TYPNAMEN) {
            text = text.replace(paar[0], paar[1]);
        }
        return new Art(0xF0, 0xFFFF, 0, 0, text);
    }

    /** Die TDS-Art einer H2-Spalte. */
    static Art art(ResultSetMetaData meta, int i) throws SQLException {
        int p = meta.getPrecision(i), s = meta.getScale(i);
        var name = meta.getColumnTypeName(i);
        if ("UUID".equalsIgnoreCase(name)) {
            return new Art(0x24, 16, 0, 0);
        }
        if (meta.getColumnType(i) == Types.ARRAY || name.matches("(ROW\\(|INTERVAL|DECFLOAT).*")) {
            return udt(name);
        }
        return switch (meta.getColumnType(i)) {
            case Types.TINYINT -> new Art(0x26, 1, 0, 0);
            case Types.SMALLINT -> new Art(0x26, 2, 0, 0);
            case Types.INTEGER -> new Art(0x26, 4, 0, 0);
            case Types.BIGINT -> new Art(0x26, 8, 0, 0);
            case Types.BOOLEAN, Types.BIT -> new Art(0x68, 1, 0, 0);
            case Types.REAL -> new Art(0x6D, 4, 0, 0);
            case Types.FLOAT, Types.DOUBLE -> new Art(0x6D, 8, 0, 0);
            case Types.DECIMAL, Types.NUMERIC -> {
                int pr = Math.max(1, Math.min(38, p));
                yield new Art(0x6C, 17, pr, Math.max(0, Math.min(s, pr)));
            }
            case Types.CHAR, Types.NCHAR -> p <= 4000 ? new Art(0xEF, 2 * Math.max(1, p), 0, 0) : new Art(0xE7, 0xFFFF, 0, 0);
            case Types.VARCHAR, Types.NVARCHAR -> p <= 4000 ? new Art(0xE7, 2 * Math.max(1, p), 0, 0) : new Art(0xE7, 0xFFFF, 0, 0);
            case Types.BINARY -> p <= 8000 ? new Art(0xAD, Math.max(1, p), 0, 0) : new Art(0xA5, 0xFFFF, 0, 0);
            case Types.VARBINARY -> p <= 8000 ? new Art(0xA5, Math.max(1, p), 0, 0) : new Art(0xA5, 0xFFFF, 0, 0);
            case Types.BLOB, Types.LONGVARBINARY -> new Art(0xA5, 0xFFFF, 0, 0);
            case Types.DATE -> new Art(0x28, 0, 0, 0);
            case Types.TIME -> new Art(0x29, 0, 0, Math.min(7, s));
            case Types.TIMESTAMP -> new Art(0x2A, 0, 0, Math.min(7, s));
            case Types.TIMESTAMP_WITH_TIMEZONE -> new Art(0x2B, 0, 0, Math.min(7, s));
            default -> new Art(0xE7, 0xFFFF, 0, 0); // everything else as text: nvarchar(max)
        };
    }

    /**
     * Die TDS-Art einer H2-Spalte, für Tabellenspalten mit ihrer Domäne: {@code xml} geht als xml, eine Domäne
     * „… MULTISET“ (siehe Ersatzserver) als Multimenge.
     */
    static Art art(ResultSetMetaData meta, int i, java.sql.Connection h2) throws SQLException {
        int typ = meta.getColumnType(i);
        if ((typ == Types.ARRAY || typ == Types.CLOB || typ == Types.SMALLINT) && !meta.getTableName(i).isEmpty()) {
            try (var ps = h2.prepareStatement("SELECT DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
                ps.setString(1, meta.getSchemaName(i));
                ps.setString(2, meta.getTableName(i));
                ps.setString(3, meta.getColumnName(i));
                try (var rs = ps.executeQuery()) {
                    var domaene = rs.next() ? String.valueOf(rs.getString(1)) : "";
                    if (domaene.equalsIgnoreCase("tinyint")) {
                        return new Art(0x26, 1, 0, 0);
                    }
                    if (domaene.equalsIgnoreCase("xml")) {
                        return new Art(0xF1, 0xFFFF, 0, 0);
                    }
                    if (domaene.toUpperCase().endsWith(" MULTISET")) {
                        return new Art(0xF0, 0xFFFF, 0, 0, domaene);
                    }
                }
            }
        }
        return art(meta, i);
    }

    /** TYPE_INFO einer Art. */
    Tds typinfo(Art a) {
        u8(a.typ());
        switch (a.typ()) {
            case 0x26, 0x68, 0x6D, 0x24 -> u8(a.laenge());
            case 0x6C, 0x6A -> u8(17).u8(a.praezision()).u8(a.skala());
            case 0xE7, 0xEF, 0xA7, 0xAF -> u16(a.laenge()).bytes(SORTIERUNG);
            case 0xA5, 0xAD -> u16(a.laenge());
            case 0x29, 0x2A, 0x2B -> u8(a.skala());
            case 0xF1 -> u8(0); // no schema collection
            case 0xF0 -> u16(0xFFFF).bText("").bText("").bText(a.udt()).usText("ksql, Brivoro.SqlTypes");
            default -> { } // 0x28 date: nothing
        }
        return this;
    }

    /** COLMETADATA für eine H2-Ergebnismenge; liefert die Arten der Spalten. */
    Art[] spalten(ResultSetMetaData meta, java.sql.Connection h2) throws SQLException {
        if (ae != null) {
            return Ae.spalten(this, meta, ae);
        }
        var arten = new Art[meta.getColumnCount()];
        u8(0x81).u16(arten.length);
        for (int i = 1; i <= arten.length; i++) {
            arten[i - 1] = art(meta, i, h2);
            int merkmale = (meta.isNullable(i) != ResultSetMetaData.columnNoNulls ? 0x01 : 0)
                    | (meta.isAutoIncrement(i) ? 0x10 : 0);
            i32(0).u16(merkmale).typinfo(arten[i - 1]).bText(meta.getColumnLabel(i));
        }
        return arten;
    }

    /** Eine Zeile (ROW) der H2-Ergebnismenge. */
    Tds zeile(ResultSet rs, Art[] arten) throws SQLException {
        u8(0xD1);
        for (int i = 0; i < arten.length; i++) {
            wert(arten[i], wertAus(rs, i + 1, arten[i]));
        }
        return this;
    }

    /** Liest den Wert einer Spalte in der Java-Form, die {@link #wert} für ihre Art schreibt. */
    static Object wertAus(ResultSet rs, int i, Art a) throws SQLException {
        Object w = switch (a.typ()) {
            case 0x26 -> rs.getObject(i, Long.class);
            case 0x68 -> rs.getObject(i, Boolean.class);
            case 0x6D -> rs.getObject(i, Double.class);
            case 0x6C -> rs.getBigDecimal(i);
            case 0xA5, 0xAD -> rs.getBytes(i);
            case 0x24 -> rs.getObject(i, UUID.class);
            case 0x28 -> rs.getObject(i, LocalDate.class);
            case 0x29 -> rs.getObject(i, LocalTime.class);
            case 0x2A -> rs.getObject(i, LocalDateTime.class);
            case 0x2B -> rs.getObject(i, OffsetDateTime.class);
            case 0xF0 -> rs.getString(i) == null ? null : a.udt().startsWith("INTERVAL") || a.udt().startsWith("DECFLOAT")
                    ? rs.getString(i).replaceAll("INTERVAL '(.*)'.*", "$1") : textform(rs.getObject(i), false);
            default -> rs.getString(i);
        };
        return rs.wasNull() ? null : w;
    }

    /** Ein Wert in der Form seiner Art; null in der NULL-Form der Art. */
    Tds wert(Art a, Object w) {
        switch (a.typ()) {
            case 0x26, 0x6D, 0x68, 0x24, 0x6C, 0x6A, 0x28, 0x29, 0x2A, 0x2B -> {
                if (w == null) {
                    return u8(0);
                }
            }
            default -> {
                if (w == null) {
                    return a.max() ? i64(-1) : u16(0xFFFF);
                }
            }
        }
        switch (a.typ()) {
            case 0x26 -> {
                long v = ((Number) w).longValue();
                u8(a.laenge());
                for (int b = 0; b < a.laenge(); b++) {
                    u8((int) (v >>> (8 * b)));
                }
            }
            case 0x68 -> u8(1).u8((Boolean) w ? 1 : 0);
            case 0x6D -> {
                if (a.laenge() == 4) {
                    u8(4).i32(Float.floatToIntBits(((Number) w).floatValue()));
                } else {
                    u8(8).i64(Double.doubleToLongBits(((Number) w).doubleValue()));
                }
            }
            case 0x6C, 0x6A -> {
                var zahl = ((BigDecimal) w).setScale(a.skala(), RoundingMode.HALF_UP);
                byte[] be = zahl.unscaledValue().abs().toByteArray();
                u8(17).u8(zahl.signum() >= 0 ? 1 : 0);
                for (int b = 0; b < 16; b++) {
                    u8(b < be.length ? be[be.length - 1 - b] : 0);
                }
            }
            case 0x24 -> {
                var u = (UUID) w;
                var be = new byte[16];
                for (int b = 0; b < 8; b++) {
                    be[b] = (byte) (u.getMostSignificantBits() >>> (56 - 8 * b));
                    be[8 + b] = (byte) (u.getLeastSignificantBits() >>> (56 - 8 * b));
                }
                u8(16).u8(be[3]).u8(be[2]).u8(be[1]).u8(be[0]).u8(be[5]).u8(be[4]).u8(be[7]).u8(be[6]);
                for (int b = 8; b < 16; b++) {
                    u8(be[b]);
                }
            }
            case 0x28 -> u8(3).datum((LocalDate) w);
            case 0x29 -> u8(zeitlaenge(a.skala())).zeit((LocalTime) w, a.skala());
            case 0x2A -> {
                var z = (LocalDateTime) w;
                u8(zeitlaenge(a.skala()) + 3).zeit(z.toLocalTime(), a.skala()).datum(z.toLocalDate());
            }
            case 0x2B -> {
                var z = (OffsetDateTime) w;
                var utc = z.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
                u8(zeitlaenge(a.skala()) + 5).zeit(utc.toLocalTime(), a.skala()).datum(utc.toLocalDate())
                        .u16(z.getOffset().getTotalSeconds() / 60);
            }
            case 0xA5, 0xAD -> binaer(a, (byte[]) w);
            case 0xF0 -> binaer(a, w.toString().getBytes(StandardCharsets.UTF_8));
            default -> binaer(a, w.toString().getBytes(StandardCharsets.UTF_16LE));
        }
        return this;
    }

    /** Liest eingehende TDS-Daten: Zahlen, Texte und die Werte von RPC-Parametern. */
    static final class Leser {

        final byte[] b;
        int pos;

        Leser(byte[] b, int pos) {
            this.b = b;
            this.pos = pos;
        }

        boolean amEnde() {
            return pos >= b.length;
        }

        int u8() {
            return b[pos++] & 0xFF;
        }

        int u16() {
            return u8() | u8() << 8;
        }

        int i32() {
            return u16() | u16() << 16;
        }

        long i64() {
            return (i32() & 0xFFFFFFFFL) | (long) i32() << 32;
        }

        byte[] bytes(int n) {
            pos += n;
            return Arrays.copyOfRange(b, pos - n, pos);
        }

        String text(int zeichen) {
            return new String(bytes(2 * zeichen), StandardCharsets.UTF_16LE);
        }

        /** Eine Ganzzahl aus n Byte, little-endian, mit Vorzeichen. */
        long zahl(int n) {
            long v = 0;
            for (int i = 0; i < n; i++) {
                v |= (long) u8() << (8 * i);
            }
            return n < 8 ? v << (64 - 8 * n) >> (64 - 8 * n) : v;
        }

        /** PLP: Gesamtlänge (alle Bits gesetzt: NULL), Stücke, 0. */
        byte[] plp() {
            if (i64() == -1) {
                return null;
            }
            var daten = new ByteArrayOutputStream();
            for (int n = i32(); n != 0; n = i32()) {
                daten.writeBytes(bytes(n));
            }
            return daten.toByteArray();
        }

        String bText() {
            return text(u8());
        }

        /** Ein gelesenes TYPE_INFO: Typcode, Länge, Skala und die Sortierung der Texttypen. */
        record Typ(int code, int laenge, int skala, byte[] sortierung) {
        }

        Typ typ() {
            // Only the nullable and variable-length type codes listed below are read. A
            // fixed-length code that TDS also allows in a parameter's TYPE_INFO, such as plain int
            // (0x38), throws IllegalArgumentException in this stub.
            int code = u8();
            return switch (code) {
                case 0x26, 0x68, 0x6D, 0x6E, 0x24, 0x6F -> new Typ(code, u8(), 0, null);
                case 0x6A, 0x6C -> {
                    int laenge = u8();
                    u8();
                    yield new Typ(code, laenge, u8(), null);
                }
                case 0x29, 0x2A, 0x2B -> new Typ(code, 0, u8(), null);
                // The five collation bytes are used here only for their UTF-8 flag. The LCID in
                // them, which in TDS selects the code page of varchar data, does not change the
                // charset in this stub.
                case 0xA7, 0xAF, 0xE7, 0xEF -> new Typ(code, u16(), 0, bytes(5));
                case 0xA5, 0xAD -> new Typ(code, u16(), 0, null);
                // Only the schema-present byte of the xml TYPE_INFO is read. The database, owning
                // schema and collection names that TDS places after a set flag are not read here,
                // so a parameter that carries them would be misread.
                case 0xF1 -> new Typ(code, 0xFFFF, u8(), null);
                case 0x28, 0xF3 -> new Typ(code, 0, 0, null);
                default -> throw new IllegalArgumentException("Parametertyp 0x" + Integer.toHexString(code));
            };
        }

        /** TYPE_INFO und Wert eines Parameters als Java-Wert für H2. */
        Object wert() {
            return wert(typ());
        }

        /** Ein Wert seines Typs als Java-Wert für H2; ein Tabellenwert als {@link Tabelle}. */
        Object wert(Typ t) {
            int typ = t.code();
            switch (typ) {
                case 0x26, 0x68, 0x6D, 0x6E, 0x24, 0x6F -> {
                    int n = u8();
                    if (n == 0) {
                        return null;
                    }
                    return switch (typ) {
                        case 0x26 -> n == 1 ? zahl(1) & 0xFF : zahl(n);
                        case 0x68 -> u8() != 0;
                        case 0x6D -> n == 4 ? (Object) Float.intBitsToFloat(i32()) : (Object) Double.longBitsToDouble(i64());
                        case 0x6E -> BigDecimal.valueOf(n == 4 ? zahl(4) : zahl(4) << 32 | zahl(4) & 0xFFFFFFFFL, 4);
                        case 0x24 -> {
                            var g = bytes(16);
                            var hex = java.util.HexFormat.of();
                            yield UUID.fromString(hex.toHexDigits(g[3]) + hex.toHexDigits(g[2]) + hex.toHexDigits(g[1])
                                    + hex.toHexDigits(g[0]) + "-" + hex.toHexDigits(g[5]) + hex.toHexDigits(g[4]) + "-"
                                    + hex.toHexDigits(g[7]) + hex.toHexDigits(g[6]) + "-" + hex.formatHex(g, 8, 10) + "-"
                                    + hex.formatHex(g, 10, 16));
                        }
                        default -> n == 8 // datetime: days since 1900 and 1/300 s; smalldatetime: days and minutes
                                ? LocalDateTime.of(1900, 1, 1, 0, 0).plusDays(zahl(4))
                                        .plusNanos(Math.round((zahl(4) & 0xFFFFFFFFL) * 1e9 / 300))
                                : LocalDateTime.of(1900, 1, 1, 0, 0).plusDays(u16()).plusMinutes(u16());
                    };
                }
                case 0x6A, 0x6C -> {
                    int n = u8();
                    if (n == 0) {
                        return null;
                    }
                    boolean positiv = u8() == 1;
                    var le = bytes(n - 1);
                    var be = new byte[le.length + 1];
                    for (int i = 0; i < le.length; i++) {
                        be[be.length - 1 - i] = le[i];
                    }
                    var zahl = new BigDecimal(new java.math.BigInteger(be), t.skala());
                    return positiv ? zahl : zahl.negate();
                }
                case 0x28 -> {
                    return u8() == 0 ? null : LocalDate.of(1, 1, 1).plusDays(zahl(3) & 0xFFFFFF);
                }
                case 0x29, 0x2A, 0x2B -> {
                    int skala = t.skala();
                    if (u8() == 0) {
                        return null;
                    }
                    int n = zeitlaenge(skala); // the counter is unsigned in every length
                    var zeit = LocalTime.ofNanoOfDay((zahl(n) & ((1L << 8 * n) - 1)) * (long) Math.pow(10, 9 - skala));
                    if (typ == 0x29) {
                        return zeit;
                    }
                    var zeitpunkt = LocalDateTime.of(LocalDate.of(1, 1, 1).plusDays(zahl(3) & 0xFFFFFF), zeit);
                    return typ == 0x2A ? zeitpunkt
                            : zeitpunkt.atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(60 * (int) zahl(2)));
                }
                case 0xA7, 0xAF, 0xE7, 0xEF, 0xA5, 0xAD, 0xF1 -> {
                    byte[] daten;
                    if (t.laenge() == 0xFFFF) {
                        daten = plp();
                    } else {
                        int n = u16();
                        daten = n == 0xFFFF ? null : bytes(n);
                    }
                    if (daten == null || typ == 0xA5 || typ == 0xAD) {
                        return daten;
                    }
                    // varchar in the announced collation: bit 26 marks UTF-8, otherwise windows-1252
                    return new String(daten, typ == 0xE7 || typ == 0xEF || typ == 0xF1 ? StandardCharsets.UTF_16LE
                            : (t.sortierung()[3] & 0x04) != 0 ? StandardCharsets.UTF_8
                            : java.nio.charset.Charset.forName("windows-1252"));
                }
                default -> { // 0xF3: a table-valued parameter, its columns unnamed
                    var name = bText();
                    name = (name.isEmpty() ? "" : name + ".") + bText();
                    name = (name.isEmpty() ? "" : name + ".") + bText();
                    // In TDS a count of 0xFFFF marks a table-valued parameter without column
                    // metadata. Here it is taken as 65535 columns.
                    var spalten = new Typ[u16()];
                    for (int i = 0; i < spalten.length; i++) {
                        i32();
                        u16();
                        spalten[i] = typ();
                        bText();
                    }
                    // A single byte is skipped as the end of the column metadata. TDS allows
                    // optional ordering tokens (0x10, 0x11) before that 0x00 end token, and this
                    // stub does not read them.
                    u8();
                    var zeilen = new java.util.ArrayList<Object[]>();
                    while (u8() == 0x01) {
                        var zeile = new Object[spalten.length];
                        for (int i = 0; i < zeile.length; i++) {
                            zeile[i] = wert(spalten[i]);
                        }
                        zeilen.add(zeile);
                    }
                    return new Tabelle(name, zeilen);
                }
            }
        }
    }

    /** Ein Tabellenwertparameter: der Name seines Tabellentyps und seine Zeilen. */
    record Tabelle(String typ, java.util.List<Object[]> zeilen) {
    }

    /** Die Textform eines Werts: Felder {@code {…}}, Zeilen {@code (…)}, Skalare wie der Treiber sie liest. */
    static String textform(Object w, boolean inZeile) throws SQLException {
        if (w instanceof java.sql.Array feld) {
            w = feld.getArray();
        }
        var text = new StringBuilder();
        if (w instanceof Object[] elemente) {
            text.append('{');
            for (int i = 0; i < elemente.length; i++) {
                text.append(i > 0 ? "," : "").append(elemente[i] == null ? "NULL" : textform(elemente[i], false));
            }
            return text.append('}').toString();
        }
        if (w instanceof ResultSet zeile) {
            zeile.next();
            text.append('(');
            for (int i = 1; i <= zeile.getMetaData().getColumnCount(); i++) {
                var feld = zeile.getObject(i);
                var teil = feld == null ? "" : textform(feld, true);
                // a composite field is quoted as a whole
                text.append(i > 1 ? "," : "").append(feld instanceof java.sql.Array || feld instanceof ResultSet
                        ? "\"" + teil.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : teil);
            }
            return text.append(')').toString();
        }
        var roh = switch (w) {
            case Boolean b -> b ? "t" : "f";
            case BigDecimal zahl -> zahl.toPlainString();
            case byte[] bytes -> "\\x" + java.util.HexFormat.of().formatHex(bytes);
            case LocalDateTime zeit -> java.sql.Timestamp.valueOf(zeit).toString();
            // H2 hands array elements of type time out as java.sql.Time, whose text drops the milliseconds
            case java.sql.Time uhr -> uhr.toLocalTime().withNano((int) Math.floorMod(uhr.getTime(), 1000L) * 1_000_000).toString();
            case OffsetDateTime zeit -> java.sql.Timestamp.valueOf(zeit.toLocalDateTime()) + " " + zeit.getOffset();
            default -> w.toString();
        };
        boolean quote = roh.isEmpty() || !roh.matches(inZeile ? "[^(),\"\\\\\\s]*" : "[^{},\"\\\\\\s]*")
                || !inZeile && roh.equalsIgnoreCase("NULL");
        return quote ? "\"" + roh.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : roh;
    }

    private Tds binaer(Art a, byte[] b) {
        if (!a.max()) {
            return u16(b.length).bytes(b);
        }
        // PLP: total length, one chunk, terminator
        i64(b.length);
        if (b.length > 0) {
            i32(b.length).bytes(b);
        }
        return i32(0);
    }

    static int zeitlaenge(int skala) {
        return skala <= 2 ? 3 : skala <= 4 ? 4 : 5;
    }

    private Tds datum(LocalDate d) {
        int tage = (int) (d.toEpochDay() - LocalDate.of(1, 1, 1).toEpochDay());
        return u8(tage).u8(tage >>> 8).u8(tage >>> 16);
    }

    private Tds zeit(LocalTime t, int skala) {
        long zaehler = t.toNanoOfDay() / (long) Math.pow(10, 9 - skala);
        for (int b = 0; b < zeitlaenge(skala); b++) {
            u8((int) (zaehler >>> (8 * b)));
        }
        return this;
    }
}
