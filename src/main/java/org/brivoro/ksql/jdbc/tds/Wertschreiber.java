/*
 * Encodes outgoing parameter values for the wire. typinfo writes the type description chosen by
 * Art.grund, and wert writes the matching data part with its length prefix. klartext produces the
 * bare value bytes by running wert into a scratch Puffer and dropping the leading length byte.
 * typinfo and wert dispatch on the same set of base type names, so a type added to one switch
 * needs the other too, and an unknown name throws IllegalArgumentException. Texts go through text
 * and plp, money and decimals through geld and dezimal, and the date and time types through tage,
 * drei and uhr.
 */
package org.brivoro.ksql.jdbc.tds;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

/**
 * Schreibt die Typinfo und den Datenteil von Werten in einen {@link Puffer}.
 *
 * <p>
 * Ein NULL-Wert steht als Länge allein: {@code 0xFFFF} bei fester Länge, {@code -1} als 64-Bit-Länge beim
 * {@code PLP}, sonst ein Nullbyte.
 */
public final class Wertschreiber {

    /**
     * Epoch for date, datetime2 and datetimeoffset: day 0 is 0001-01-01, so 0001-01-02 is encoded
     * as 1.
     */
    private static final LocalDate NULLTAG = LocalDate.of(1, 1, 1);
    /**
     * Epoch for datetime and smalldatetime; dates before it give a negative day count.
     */
    private static final LocalDate TAG1900 = LocalDate.of(1900, 1, 1);

    private Wertschreiber() {}

    /**
     * Art eines zu sendenden Werts.
     *
     * @param grund
     *            Name des Grundtyps.
     * @param laenge
     *            Länge, {@code -1} steht für {@code max}.
     * @param praezision
     *            Genauigkeit beim Dezimaltyp.
     * @param skala
     *            Nachkommastellen beim Dezimaltyp und bei den Zeittypen.
     * @param deklaration
     *            Typname wie deklariert, {@code null} wenn keiner vorliegt.
     */
    public record Art(String grund, int laenge, int praezision, int skala, String deklaration) {

        /** Art ohne deklarierten Namen. */
        public static Art von(String grund, int laenge, int praezision, int skala) {
            return new Art(grund, laenge, praezision, skala, null);
        }

        /** Art mit dem deklarierten Namen wie deklariert. */
        public Art als(String deklaration) {
            return new Art(grund, laenge, praezision, skala, deklaration);
        }

        /** Typname für Fehlermeldungen. */
        public String typtext() {
            // A declared name wins, so error messages show the type as the caller wrote it.
            if (deklaration != null) {
                return deklaration;
            }
            // A negative length prints as max, so varchar with length -1 becomes varchar(max).
            String l = laenge < 0 ? "max" : Integer.toString(laenge);
            return switch (grund) {
                case "decimal", "numeric" -> "decimal(" + praezision + "," + skala + ")";
                case "char", "varchar", "nchar", "nvarchar", "binary", "varbinary" -> grund + "(" + l + ")";
                case "time", "datetime2", "datetimeoffset" -> grund + "(" + skala + ")";
                default -> grund;
            };
        }
    }

    /** {@code TYPE_INFO} an der Schreibposition des Puffers; bei den Texttypen folgen die übergebenen Daten. */
    public static void typinfo(Puffer puffer, Art art, byte[] daten) {
        switch (art.grund()) {
            case "tinyint" -> puffer.u8(Typen.INTN).u8(1);
            case "smallint" -> puffer.u8(Typen.INTN).u8(2);
            case "int" -> puffer.u8(Typen.INTN).u8(4);
            case "bigint" -> puffer.u8(Typen.INTN).u8(8);
            case "bit" -> puffer.u8(Typen.BITN).u8(1);
            case "real" -> puffer.u8(Typen.FLTN).u8(4);
            case "float" -> puffer.u8(Typen.FLTN).u8(8);
            case "money" -> puffer.u8(Typen.MONEYN).u8(8);
            case "smallmoney" -> puffer.u8(Typen.MONEYN).u8(4);
            // The announced maximum of 17 bytes covers the sign byte plus the widest magnitude of
            // 16 bytes that dezimal can write; precision and scale follow.
            case "decimal", "numeric" -> puffer.u8(Typen.DECIMALN).u8(17).u8(art.praezision()).u8(art.skala());
            case "date" -> puffer.u8(Typen.DATE);
            case "time" -> puffer.u8(Typen.TIME).u8(art.skala());
            case "datetime2" -> puffer.u8(Typen.DATETIME2).u8(art.skala());
            case "datetimeoffset" -> puffer.u8(Typen.DATETIMEOFFSET).u8(art.skala());
            case "datetime" -> puffer.u8(Typen.DATETIMN).u8(8);
            case "smalldatetime" -> puffer.u8(Typen.DATETIMN).u8(4);
            case "uniqueidentifier" -> puffer.u8(Typen.GUID).u8(16);
            // Only the four text types append daten after their length; binary, varbinary and the
            // fixed types ignore it.
            case "char" -> puffer.u8(Typen.BIGCHAR).u16(art.laenge()).bytes(daten);
            case "varchar" -> puffer.u8(Typen.BIGVARCHAR).u16(art.laenge() < 0 ? 0xFFFF : art.laenge()).bytes(daten);
            // Art lengths count characters, but the n types announce bytes, so nchar(10) is
            // declared as 20; for the variable types a negative length is announced as 0xFFFF.
            case "nchar" -> puffer.u8(Typen.NCHAR).u16(art.laenge() * 2).bytes(daten);
            case "nvarchar" -> puffer.u8(Typen.NVARCHAR).u16(art.laenge() < 0 ? 0xFFFF : art.laenge() * 2).bytes(daten);
            case "binary" -> puffer.u8(Typen.BIGBINARY).u16(art.laenge());
            case "varbinary" -> puffer.u8(Typen.BIGVARBINARY).u16(art.laenge() < 0 ? 0xFFFF : art.laenge());
            // xml announces only a zero byte after its type code; its value always goes out as PLP
            // in wert.
            case "xml" -> puffer.u8(Typen.XML).u8(0);
            default -> throw new IllegalArgumentException("Der Typ " + art.grund() + " lässt sich nicht senden");
        }
    }

    /** Datenteil des Wertes an der Schreibposition. */
    public static void wert(Puffer puffer, Art art, Object wert, Charset cs) {
        // The null marker follows the length width typinfo announced: varchar with length -1 uses
        // the eight-byte PLP form, while varchar(20) keeps the two-byte form.
        if (wert == null) {
            switch (art.grund()) {
                case "char", "binary" -> puffer.u16(0xFFFF);
                case "varchar", "nvarchar", "varbinary" -> {
                    if (art.laenge() < 0) {
                        puffer.i64(-1L);
                    } else {
                        puffer.u16(0xFFFF);
                    }
                }
                case "nchar" -> puffer.u16(0xFFFF);
                case "xml" -> puffer.i64(-1L);
                default -> puffer.u8(0);
            }
            return;
        }
        switch (art.grund()) {
            // Each fixed number writes its byte count first and then the value; the casts throw
            // ClassCastException for anything that is not a Number.
            case "tinyint" -> puffer.u8(1).u8(((Number) wert).intValue());
            case "smallint" -> puffer.u8(2).u16(((Number) wert).intValue());
            case "int" -> puffer.u8(4).i32(((Number) wert).intValue());
            case "bigint" -> puffer.u8(8).i64(((Number) wert).longValue());
            // bit accepts a Boolean or any Number; a nonzero Number or TRUE gives 1, everything
            // else, including strings, gives 0.
            case "bit" -> puffer.u8(1).u8(Boolean.TRUE.equals(wert) || wert instanceof Number n && n.intValue() != 0 ? 1 : 0);
            case "real" -> puffer.u8(4).i32(Float.floatToIntBits(((Number) wert).floatValue()));
            case "float" -> puffer.u8(8).i64(Double.doubleToLongBits(((Number) wert).doubleValue()));
            case "money" -> {
                // money is the value times 10000 as a long, written high 32 bits first; 12.34565
                // rounds to 12.3457, giving 123457, so the high half is 0 and the low half is
                // 123457.
                long m = geld(wert);
                puffer.u8(8).i32((int) (m >>> 32)).i32((int) m);
            }
            // smallmoney needs the scaled value to fit an int; otherwise toIntExact throws
            // ArithmeticException.
            case "smallmoney" -> puffer.u8(4).i32(Math.toIntExact(geld(wert)));
            case "decimal", "numeric" -> dezimal(puffer, art, (BigDecimal) wert);
            // date is three little-endian bytes of the day count behind a length byte of 3.
            case "date" -> puffer.u8(3).bytes(drei(tage((LocalDate) wert)));
            case "time" -> {
                // The length byte equals the number of counter bytes uhr writes for this scale.
                puffer.u8(Typen.zeitlaenge(art.skala()));
                uhr(puffer, (LocalTime) wert, art.skala());
            }
            case "datetime2" -> {
                LocalDateTime d = (LocalDateTime) wert;
                // Three date bytes follow the time counter, hence the counter size plus 3.
                puffer.u8(Typen.zeitlaenge(art.skala()) + 3);
                uhr(puffer, d.toLocalTime(), art.skala());
                puffer.bytes(drei(tage(d.toLocalDate())));
            }
            case "datetimeoffset" -> {
                OffsetDateTime d = (OffsetDateTime) wert;
                // Time and date are sent in UTC and the offset follows as minutes in two bytes,
                // hence the counter size plus 5; 10:00+02:00 is written as 08:00 with offset 120.
                LocalDateTime utc = d.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
                puffer.u8(Typen.zeitlaenge(art.skala()) + 5);
                uhr(puffer, utc.toLocalTime(), art.skala());
                puffer.bytes(drei(tage(utc.toLocalDate())));
                puffer.u16(d.getOffset().getTotalSeconds() / 60);
            }
            case "datetime" -> {
                LocalDateTime d = (LocalDateTime) wert;
                long tage = ChronoUnit.DAYS.between(TAG1900, d.toLocalDate());
                // Time is counted in 1/300 s and rounded to the nearest: 12:00:00.005 is
                // 43200005000000 ns, times 300 over 1e9 gives 12960001.5, rounded to 12960002.
                // 23:59:59.999 rounds to 25920000, which the check below moves to the next day.
                long dreihundertstel = Math.round(d.toLocalTime().toNanoOfDay() * 300.0 / 1_000_000_000.0);
                if (dreihundertstel >= 300L * 86400) { // auf Mitternacht aufgerundet zählt zum nächsten Tag
                    tage++;
                    dreihundertstel = 0;
                }
                puffer.u8(8).i32((int) tage).i32((int) dreihundertstel);
            }
            case "smalldatetime" -> {
                LocalDateTime d = (LocalDateTime) wert;
                // Seconds are rounded to whole minutes, so 10:00:29 gives 600.48 and becomes 600,
                // while 10:00:30 gives 600.5 and becomes 601.
                long minuten = Math.round(d.toLocalTime().toSecondOfDay() / 60.0);
                long tage = ChronoUnit.DAYS.between(TAG1900, d.toLocalDate());
                if (minuten >= 1440L) { // 23:59:30 wächst weiter in den nächsten Tag
                    tage++;
                    minuten = 0;
                }
                puffer.u8(4).u16((int) tage).u16((int) minuten);
            }
            case "uniqueidentifier" -> puffer.u8(16).bytes(Typen.guidBytes(wert.toString()));
            // char and varchar use the column charset cs, and the n types always use UTF-16LE; all
            // of them pass through text for the length check.
            case "char", "varchar" -> text(puffer, art, wert.toString().getBytes(cs));
            case "nchar", "nvarchar" -> text(puffer, art, wert.toString().getBytes(StandardCharsets.UTF_16LE));
            case "binary", "varbinary" -> text(puffer, art, (byte[]) wert);
            // xml is always sent as PLP, whatever length the Art carries.
            case "xml" -> plp(puffer, wert.toString().getBytes(StandardCharsets.UTF_16LE));
            default -> throw new IllegalArgumentException("Der Typ " + art.grund() + " lässt sich nicht senden");
        }
    }

    /**
     * Der Wert als Klartext ohne Längenkopf. Ganze Zahlen und Logikwerte kommen als 64-Bit-Zahl (Tinyint ohne
     * Vorzeichen), Zeichentexte im Zeichensatz der Spalte beziehungsweise als UTF-16LE, Bytefolgen als Kopie und
     * die Zeittypen mit einem auf 100 ns skalierten Zähler von fünf Byte.
     */
    public static byte[] klartext(Art art, Object wert, Charset cs) {
        Puffer puffer = new Puffer();
        return switch (art.grund()) {
            // Integers come back as the bytes Puffer.i64 writes, cut to eight. tinyint is masked
            // to 0..255 first, so -1 yields 255.
            case "tinyint", "smallint", "int", "bigint" -> {
                long z = ((Number) wert).longValue();
                yield Arrays.copyOf(new Puffer().i64(art.grund().equals("tinyint") ? z & 0xFF : z).daten(), 8);
            }
            case "bit" -> {
                int z = Boolean.TRUE.equals(wert) || wert instanceof Number n && n.intValue() != 0 ? 1 : 0;
                yield Arrays.copyOf(new Puffer().i64(z).daten(), 8);
            }
            case "char", "varchar" -> wert.toString().getBytes(cs);
            case "nchar", "nvarchar" -> wert.toString().getBytes(StandardCharsets.UTF_16LE);
            case "binary", "varbinary" -> ((byte[]) wert).clone();
            case "time", "datetime2", "datetimeoffset" -> {
                // Mit Längenkopf schreiben und den Kopf abnehmen, dann den Zähler auf sieben
                // Nachkommastellen hochskalieren und in fünf Byte vor den Rest stellen.
                wert(puffer, art, wert, cs);
                // Only the time counter is widened to the five-byte form. The date bytes and any
                // offset behind it are copied over unchanged.
                int zaehlerlaenge = Typen.zeitlaenge(art.skala());
                byte[] mitKopf = Arrays.copyOfRange(puffer.daten(), 1, puffer.laenge());
                long zaehler = 0;
                // The counter is stored lowest byte first, so the loop starts at its highest byte
                // and shifts each earlier byte up.
                for (int i = zaehlerlaenge - 1; i >= 0; i--) {
                    zaehler = zaehler << 8 | mitKopf[i] & 0xFF;
                }
                zaehler *= Typen.zehnHoch(7 - art.skala());
                // The result length is the data without the header, minus the old counter width,
                // plus five bytes.
                byte[] normalform = new byte[mitKopf.length - zaehlerlaenge + 5];
                for (int i = 0; i < 5; i++) {
                    normalform[i] = (byte) (zaehler >>> 8 * i);
                }
                System.arraycopy(mitKopf, zaehlerlaenge, normalform, 5, mitKopf.length - zaehlerlaenge);
                yield normalform;
            }
            default -> {
                wert(puffer, art, wert, cs);
                // For all other types the bare value is what wert writes minus its length byte;
                // for decimal that leaves the sign byte and the magnitude.
                yield Arrays.copyOfRange(puffer.daten(), 1, puffer.laenge());
            }
        };
    }

    private static void text(Puffer puffer, Art art, byte[] b) {
        // A negative length selects PLP, which applies no size limit here.
        if (art.laenge() < 0) {
            plp(puffer, b);
            return;
        }
        // The limit is in bytes, twice the declared count for nchar and nvarchar, so nvarchar(3)
        // rejects "abcd" at 8 bytes against 6.
        if (b.length > art.laenge() * (art.grund().startsWith("n") ? 2 : 1)) {
            throw new IllegalArgumentException("Der Wert ist " + b.length + " Byte lang, " + art.typtext() + " fasst weniger");
        }
        puffer.u16(b.length).bytes(b);
    }

    /** PLP mit nur einem Block. */
    public static void plp(Puffer puffer, byte[] b) {
        // The total length goes out as 64 bits, then one chunk with a 32-bit length, then a zero
        // chunk length as terminator; an empty array writes only the total 0 and the terminator.
        puffer.i64(b.length);
        if (b.length > 0) {
            puffer.i32(b.length).bytes(b);
        }
        puffer.i32(0);
    }

    private static long geld(Object wert) {
        // Money keeps four decimals, with HALF_UP rounding on the fifth; longValueExact throws
        // ArithmeticException if the unscaled value exceeds a long.
        BigDecimal skaliert = ((BigDecimal) wert).setScale(4, RoundingMode.HALF_UP);
        return skaliert.unscaledValue().longValueExact();
    }

    private static void dezimal(Puffer puffer, Art art, BigDecimal wert) {
        // The value is rounded to the column scale, so in decimal(5,2) the value 123.456 becomes
        // 123.46 with unscaled value 12346.
        BigInteger unskaliert = wert.setScale(art.skala(), RoundingMode.HALF_UP).unscaledValue();
        // The digit count of the unscaled value must not exceed the precision: 12346 has five
        // digits and fits decimal(5,2), while 1234.56 gives 123456 and throws.
        if (unskaliert.abs().toString().length() > art.praezision()) {
            throw new IllegalArgumentException("Der Wert " + wert + " passt nicht in " + art.typtext());
        }
        // The magnitude width steps up at precisions 9, 19 and 28, so decimal(5,2) uses 4 bytes;
        // the length byte counts these plus the sign byte.
        int bytes = art.praezision() <= 9 ? 4 : art.praezision() <= 19 ? 8 : art.praezision() <= 28 ? 12 : 16;
        byte[] magnitude = unskaliert.abs().toByteArray();
        // The sign byte is 0 for negative values and 1 for zero and positive ones.
        puffer.u8(bytes + 1).u8(unskaliert.signum() < 0 ? 0 : 1);
        for (int i = 0; i < bytes; i++) { // Little-Endian
            // toByteArray is big-endian, so bytes are taken from its end: 12346 is 0x303A and is
            // written 3A 30 00 00, zero-padded to the width.
            puffer.u8(i < magnitude.length ? magnitude[magnitude.length - 1 - i] : 0);
        }
    }

    /** Tage seit dem 01.01.0001, was {@code date} als Grundwert erwartet. */
    private static long tage(LocalDate d) {
        return ChronoUnit.DAYS.between(NULLTAG, d);
    }

    private static byte[] drei(long tage) {
        // Only the low 24 bits are kept, lowest byte first.
        return new byte[]{(byte) tage, (byte) (tage >>> 8), (byte) (tage >>> 16)};
    }

    private static void uhr(Puffer puffer, LocalTime uhr, int skala) {
        // The nanoseconds are divided by Typen.zehnHoch(9 - skala) with integer division, so they
        // are truncated, not rounded.
        long zaehler = uhr.toNanoOfDay() / Typen.zehnHoch(9 - skala);
        // The counter is written lowest byte first, with as many bytes as Typen.zeitlaenge gives
        // for the scale.
        for (int i = 0; i < Typen.zeitlaenge(skala); i++) {
            puffer.u8((int) (zaehler >>> 8 * i));
        }
    }
}
