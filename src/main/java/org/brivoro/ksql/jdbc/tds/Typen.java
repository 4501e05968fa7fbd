/*
 * Decodes TDS column metadata and cell values into Java objects. liesTypinfo reads a type code and
 * its type-specific metadata into a Spalte, and liesWert later reads one cell from a Leser using
 * that Spalte. liesWert handles types in this order: fixed types without a length prefix, PLP
 * streams, values with a four-byte or two-byte length, and finally one-byte-length values through
 * kurz. liesKlartext takes a value in its normal form, rebuilds the wire layout in a Puffer and
 * sends it back through liesWert, so both paths share one decoder.
 */
package org.brivoro.ksql.jdbc.tds;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;

/** TDS-Typentabellen, Feldlängen und Wertdekodierung. */
public final class Typen {

    private Typen() {}

    // fester Null-Typ, ohne Daten
    public static final int NULLTYP = 0x1F;
    // feste Typen, Länge steht im Namen
    public static final int INT1 = 0x30;
    public static final int BIT = 0x32;
    public static final int INT2 = 0x34;
    public static final int INT4 = 0x38;
    public static final int DATETIM4 = 0x3A;
    public static final int FLT4 = 0x3B;
    public static final int MONEY = 0x3C;
    public static final int DATETIME = 0x3D;
    public static final int FLT8 = 0x3E;
    public static final int MONEY4 = 0x7A;
    public static final int INT8 = 0x7F;
    // variable Typen
    public static final int GUID = 0x24;
    public static final int INTN = 0x26;
    public static final int DECIMAL = 0x37;
    public static final int NUMERIC = 0x3F;
    public static final int BITN = 0x68;
    public static final int DECIMALN = 0x6A;
    public static final int NUMERICN = 0x6C;
    public static final int FLTN = 0x6D;
    public static final int MONEYN = 0x6E;
    public static final int DATETIMN = 0x6F;
    public static final int DATE = 0x28;
    public static final int TIME = 0x29;
    public static final int DATETIME2 = 0x2A;
    public static final int DATETIMEOFFSET = 0x2B;
    public static final int CHAR = 0x2F;
    public static final int VARCHAR = 0x27;
    public static final int BINARY = 0x2D;
    public static final int VARBINARY = 0x25;
    public static final int BIGVARBINARY = 0xA5;
    public static final int BIGVARCHAR = 0xA7;
    public static final int BIGBINARY = 0xAD;
    public static final int BIGCHAR = 0xAF;
    public static final int NVARCHAR = 0xE7;
    public static final int NCHAR = 0xEF;
    public static final int XML = 0xF1;
    public static final int UDT = 0xF0;
    public static final int TEXT = 0x23;
    public static final int IMAGE = 0x22;
    public static final int NTEXT = 0x63;
    public static final int VARIANT = 0x62;

    /**
     * Fills typ and, depending on the type, laenge, praezision, skala, sortierung, zeichensatz,
     * the UDT names or tabelle; liesWert relies on these fields, so this must run first for the
     * same Spalte. An unknown code throws TdsFehler after only the type byte has been consumed.
     */
    public static void liesTypinfo(Leser leser, Spalte spalte) throws IOException {
        spalte.typ = leser.u8();
        switch (spalte.typ) {
            // Fixed types send no length, so the length comes from the code alone, e.g. INT4 gives
            // 4.
            case NULLTYP, INT1, BIT, INT2, INT4, DATETIM4, FLT4, MONEY, DATETIME, FLT8, MONEY4, INT8:
                spalte.laenge = festeLaenge(spalte.typ);
                break;
            case GUID, INTN, BITN, MONEYN, DATETIMN, FLTN:
                spalte.laenge = leser.u8();
                break;
            case VARCHAR, BINARY, CHAR, VARBINARY:
                spalte.laenge = leser.u8();
                break;
            case NUMERIC, DECIMAL, NUMERICN, DECIMALN:
                spalte.laenge = leser.u8();
                spalte.praezision = leser.u8();
                spalte.skala = leser.u8();
                // The length limit of 17 matches kurz: one sign byte plus at most sixteen
                // magnitude bytes.
                if (spalte.praezision > 38 || spalte.skala > spalte.praezision || spalte.laenge > 17) {
                    throw new TdsFehler("decimal(" + spalte.praezision + "," + spalte.skala + ")");
                }
                break;
            case TIME, DATETIME2, DATETIMEOFFSET:
                // Only the scale is sent; the byte length of the time part follows later from
                // zeitlaenge.
                spalte.skala = leser.u8();
                if (spalte.skala > 7) {
                    throw new TdsFehler("Skala " + spalte.skala);
                }
                break;
            case DATE:
                // No metadata follows DATE; its three bytes are decoded by tag.
                spalte.laenge = 3;
                break;
            case BIGVARBINARY, BIGBINARY:
                spalte.laenge = leser.u16();
                break;
            case BIGVARCHAR, BIGCHAR, NVARCHAR, NCHAR:
                spalte.laenge = leser.u16();
                // Five collation bytes follow the two-byte maximum length, and the character set
                // is derived from them once here.
                spalte.sortierung = leser.bytes(5);
                spalte.zeichensatz = Sortierung.zeichensatz(spalte.sortierung);
                break;
            case UDT:
                spalte.laenge = leser.u16();
                spalte.udtDatenbank = leser.bText();
                spalte.udtSchema = leser.bText();
                spalte.udtName = leser.bText();
                spalte.udtAssembly = leser.usText();
                break;
            case XML:
                // Schemaangaben werden überlesen
                if (leser.u8() != 0) {
                    leser.bText();
                    leser.bText();
                    leser.usText();
                }
                break;
            case TEXT, NTEXT, IMAGE:
                // TEXT and NTEXT carry a collation, IMAGE does not; all three are followed by a
                // multipart table name.
                spalte.laenge = leser.i32();
                if (spalte.typ != IMAGE) {
                    spalte.sortierung = leser.bytes(5);
                    spalte.zeichensatz = Sortierung.zeichensatz(spalte.sortierung);
                }
                // The name parts are joined with dots, e.g. parts "dbo" and "t" give "dbo.t"; zero
                // parts give an empty string.
                int teile = leser.u8();
                StringBuilder tabelle = new StringBuilder();
                for (int i = 0; i < teile; i++) {
                    tabelle.append(i > 0 ? "." : "").append(leser.usText());
                }
                spalte.tabelle = tabelle.toString();

                break;
            case VARIANT:
                spalte.laenge = leser.i32();
                break;
            default:
                throw new TdsFehler("Datentyp 0x" + Integer.toHexString(spalte.typ));
        }
    }

    /**
     * Anything not listed, including INT8, FLT8, MONEY and DATETIME, falls to 8, so this is
     * meaningful only for the fixed type codes.
     */
    private static int festeLaenge(int typ) {
        return switch (typ) {
            case NULLTYP -> 0;
            case INT1, BIT -> 1;
            case INT2 -> 2;
            case INT4, DATETIM4, FLT4, MONEY4 -> 4;
            default -> 8;
        };
    }

    /**
     * NULLTAG is day zero for DATE and the newer time types; TAG1900 is day zero for datetime and
     * smalldatetime.
     */
    private static final LocalDate NULLTAG = LocalDate.of(1, 1, 1);
    private static final LocalDate TAG1900 = LocalDate.of(1900, 1, 1);

    /** Liest den Wert einer Zelle und wandelt ihn in einen Java-Wert. */
    public static Object liesWert(Leser leser, Spalte spalte) throws IOException {
        // die festen Typen haben keine Längenangabe
        switch (spalte.typ) {
            // These fixed types are read straight from their bytes; each case consumes exactly the
            // width festeLaenge gives.
            case NULLTYP:
                return null;
            case INT1:
                // The unsigned byte is widened to short, so 255 stays 255 instead of becoming -1.
                return (short) leser.u8();
            case BIT:
                return leser.u8() != 0;
            case INT2:
                // The cast to short makes values of 0x8000 and above negative, e.g. 0xFFFF becomes
                // -1.
                return (short) leser.u16();
            case INT4:
                return leser.i32();
            case INT8:
                return leser.i64();
            case FLT4:
                return Float.intBitsToFloat(leser.i32());
            case FLT8:
                return Double.longBitsToDouble(leser.i64());
            case MONEY4:
                return geld(leser, 4);
            case MONEY:
                return geld(leser, 8);
            case DATETIM4:
                return zeitpunktAlt(leser, 4);
            case DATETIME:
                return zeitpunktAlt(leser, 8);
            default:
                break;
        }
        // PLP columns are checked before the length-prefixed cases; a null array from leser.plp()
        // stands for SQL NULL.
        if (spalte.plp()) {
            byte[] daten = leser.plp();
            return daten == null ? null : alsText(spalte, daten);
        }
        switch (spalte.typ) {
            case TEXT, NTEXT, IMAGE:
                // A zero pointer length marks NULL; otherwise the pointer and an eight-byte
                // timestamp are skipped before the four-byte data length.
                int zeigerlaenge = leser.u8();
                if (zeigerlaenge == 0) {
                    // NULL
                    return null;
                }
                leser.ueberspringe(zeigerlaenge + 8L); // Textzeiger und Zeitstempel
                int laenge = leser.i32();
                return alsText(spalte, leser.bytes(laenge));
            case VARIANT:
                int variantLaenge = leser.i32();
                return variantLaenge == 0 ? null : variante(leser, variantLaenge);
            case BIGVARBINARY, BIGVARCHAR, BIGBINARY, BIGCHAR, NVARCHAR, NCHAR:
                // 0xFFFF is the NULL marker here, so a zero length yields an empty string or array
                // rather than null.
                int zweibytelaenge = leser.u16();
                return zweibytelaenge == 0xFFFF ? null : alsText(spalte, leser.bytes(zweibytelaenge));
        }
        // die übrigen haben ein Byte Länge
        int einbytelaenge = leser.u8();
        if (einbytelaenge == 0) {
            return null;
        }
        return kurz(leser, spalte, einbytelaenge);
    }

    // variabel, Länge in einem Byte; spalte.typ und spalte.skala genügen
    private static Object kurz(Leser leser, Spalte spalte, int laenge) throws IOException {
        switch (spalte.typ) {
            case INTN:
                // The length picks the width: 1 and 2 give Short, 4 gives Integer, 8 gives Long.
                return switch (laenge) {
                    case 1 -> (short) leser.u8();
                    case 2 -> (short) leser.u16();
                    case 4 -> leser.i32();
                    case 8 -> leser.i64();
                    default -> throw new TdsFehler("INTN mit Länge " + laenge);
                };
            case BITN:
                pruefe(laenge == 1, "BITN", laenge);
                return leser.u8() != 0;
            case FLTN:
                return switch (laenge) {
                    case 4 -> Float.intBitsToFloat(leser.i32());
                    case 8 -> Double.longBitsToDouble(leser.i64());
                    default -> throw new TdsFehler("FLTN mit Länge " + laenge);
                };
            case DATETIMN:
                pruefe(laenge == 4 || laenge == 8, "DATETIMN", laenge);
                return zeitpunktAlt(leser, laenge);
            case MONEYN:
                pruefe(laenge == 4 || laenge == 8, "MONEYN", laenge);
                return geld(leser, laenge);
            case GUID:
                pruefe(laenge == 16, "GUID", laenge);
                return guid(leser.bytes(16));
            case NUMERICN, DECIMALN, NUMERIC, DECIMAL: {
                // The first byte is the sign and the rest is the magnitude, least significant byte
                // first.
                pruefe(laenge >= 2 && laenge <= 17, "DECIMAL", laenge);
                int vorzeichen = leser.u8();
                byte[] rohbytes = leser.bytes(laenge - 1);
                // umgedreht und mit führender Null, wie es BigInteger erwartet
                byte[] dreh = new byte[rohbytes.length + 1];
                for (int i = 0; i < rohbytes.length; i++) {
                    dreh[dreh.length - 1 - i] = rohbytes[i];
                }
                BigInteger zahl = new BigInteger(dreh);
                // Only a sign byte of 1 gives a positive value; any other value negates.
                return new BigDecimal(vorzeichen == 1 ? zahl : zahl.negate(), spalte.skala);
            }
            case DATE:
                pruefe(laenge == 3, "DATE", laenge);
                return tag(leser);
            case TIME:
                // The length must match the scale, e.g. scale 7 needs 5 bytes and scale 2 needs 3.
                pruefe(laenge == zeitlaenge(spalte.skala), "TIME", laenge);
                return uhr(leser, spalte.skala);
            case DATETIME2:
                pruefe(laenge == zeitlaenge(spalte.skala) + 3, "DATETIME2", laenge);
                // On the wire the time part comes before the date, so uhr is called before tag.
                LocalTime zeit = uhr(leser, spalte.skala);
                return LocalDateTime.of(tag(leser), zeit);
            case DATETIMEOFFSET:
                pruefe(laenge == zeitlaenge(spalte.skala) + 5, "DATETIMEOFFSET", laenge);
                LocalTime uhrzeit = uhr(leser, spalte.skala);
                LocalDate datum = tag(leser);
                // The offset in minutes is signed through the short cast and may not exceed 14
                // hours either way.
                short minuten = (short) leser.u16();
                pruefe(Math.abs(minuten) <= 14 * 60, "Versatz", minuten);
                // Date and time are taken as UTC and then moved to the offset, keeping the
                // instant, e.g. 10:00 with +120 minutes gives 12:00+02:00.
                return LocalDateTime.of(datum, uhrzeit).atOffset(ZoneOffset.UTC)
                        .withOffsetSameInstant(ZoneOffset.ofTotalSeconds(minuten * 60));
            case VARCHAR, BINARY, CHAR, VARBINARY:
                return alsText(spalte, leser.bytes(laenge));
            default:
                throw new TdsFehler("Wert vom Typ 0x" + Integer.toHexString(spalte.typ));
        }
    }

    /**
     * Wandelt eine Zelle aus ihrer Normalform in einen Java-Wert um.
     * spalte.skala der Eingabe bestimmt die Skala der Ausgabe.
     */
    public static Object liesKlartext(Spalte spalte, byte[] rohbyte) throws IOException {
        // The normal form of an integer is always eight bytes, whatever the column width.
        if (spalte.typ == INTN || spalte.typ == INT1 || spalte.typ == BIT || spalte.typ == INT2
                || spalte.typ == INT4 || spalte.typ == BITN || spalte.typ == INT8) {
            // vorzeichenbehaftetes little endian, unabhängig von der Feldlänge
            pruefe(rohbyte.length == 8, "Normalform einer Ganzzahl", rohbyte.length);
            long wert = 0;
            // Bytes are folded from index 7 down, so {0x2A, 0, 0, 0, 0, 0, 0, 0} gives 42.
            for (int i = 7; i >= 0; i--) {
                wert = (wert << 8) | (rohbyte[i] & 0xFF);
            }
            if (spalte.typ == BIT || spalte.typ == BITN) {
                return wert != 0;
            }
            // For INTN the width comes from spalte.laenge, and the value is narrowed so the result
            // has the same Java type liesWert would return.
            int liesLaenge = spalte.typ == INTN ? spalte.laenge : festeLaenge(spalte.typ);
            return switch (liesLaenge) {
                case 1, 2 -> (short) wert;
                case 4 -> (int) wert;
                default -> wert;
            };
        }
        if (spalte.typ == TIME || spalte.typ == DATETIME2 || spalte.typ == DATETIMEOFFSET) {
            // die Normalform ist immer voll skaliert; zurueck auf die wirkliche Skala
            int vollZeit = spalte.typ == TIME ? 5 : spalte.typ == DATETIME2 ? 8 : 10;
            pruefe(rohbyte.length == vollZeit, "Normalform einer Zeit", rohbyte.length);
            long nanos = 0;
            for (int i = 4; i >= 0; i--) {
                nanos = (nanos << 8) | (rohbyte[i] & 0xFF);
            }
            // Rescales from scale 7 to the column scale, e.g. 123456789 at scale 3 is divided by
            // 10^4 to give 12345, which is then written into 4 bytes.
            nanos /= zehnHoch(7 - spalte.skala);
            int laengeGekuerzt = zeitlaenge(spalte.skala);
            byte[] gekuerzt = new byte[vollZeit - 5 + laengeGekuerzt];
            for (int i = 0; i < laengeGekuerzt; i++) {
                gekuerzt[i] = (byte) (nanos >>> (8 * i));
            }
            // The date and offset bytes are copied unchanged after the shortened time part.
            System.arraycopy(rohbyte, 5, gekuerzt, laengeGekuerzt, vollZeit - 5);
            rohbyte = gekuerzt;
        }
        // feste Typen werden als ihre variable Entsprechung gelesen
        Spalte typinfo = spalte;
        // Fixed types have no length prefix, so they are mapped to their variable counterpart with
        // the fixed length, e.g. MONEY4 becomes MONEYN with length 4.
        int variabel = switch (spalte.typ) {
            case DATETIM4, DATETIME -> DATETIMN;
            case FLT4, FLT8 -> FLTN;
            case MONEY, MONEY4 -> MONEYN;
            default -> -1;
        };
        if (variabel >= 0) {
            typinfo = new Spalte();
            typinfo.typ = variabel;
            typinfo.laenge = festeLaenge(spalte.typ);
        }
        Puffer normalform = new Puffer();
        if (typinfo.plp()) {
            // PLP layout: an eight-byte total length, one chunk with a four-byte length, the data,
            // then a zero-length terminator chunk.
            normalform.i64(rohbyte.length).i32(rohbyte.length).bytes(rohbyte).i32(0);
        } else {
            switch (typinfo.typ) {
                case BIGBINARY, BIGCHAR, BIGVARBINARY, BIGVARCHAR, NCHAR, NVARCHAR ->
                        normalform.u16(rohbyte.length).bytes(rohbyte);
                default -> {
                    // The length must fit one byte, and 0 would be read back as NULL, so only 1 to
                    // 255 is accepted.
                    pruefe(rohbyte.length > 0 && rohbyte.length < 256, "Normalform", rohbyte.length);
                    normalform.u8(rohbyte.length).bytes(rohbyte);
                }
            }
        }
        // Arrays.copyOf trims the buffer to the bytes actually written before liesWert reads it.
        return liesWert(Leser.aus(Arrays.copyOf(normalform.daten(), normalform.laenge())), typinfo);
    }

    /**
     * Used for lengths but also for other values such as minutes or day counts, which then appear
     * in the message after "mit Länge".
     */
    private static void pruefe(boolean bedingung, String was, int laenge) throws TdsFehler {
        if (!bedingung) {
            throw new TdsFehler(was + " mit Länge " + laenge);
        }
    }

    /**
     * Scale 0 to 2 takes 3 bytes, 3 to 4 takes 4, and 5 to 7 takes 5.
     */
    public static int zeitlaenge(int skala) {
        return skala <= 2 ? 3 : skala <= 4 ? 4 : 5;
    }

    /**
     * The String or byte[] is chosen from typ, and the charset of single-byte text comes from the
     * column collation. When zeichensatz is null, the charset comes from
     * Sortierung.zeichensatz(null).
     */
    private static Object alsText(Spalte spalte, byte[] bytes) {
        return switch (spalte.typ) {
            case XML -> {
                String xml = new String(bytes, StandardCharsets.UTF_16LE);
                // Byte-Order-Mark entfernen
                yield xml.startsWith("\ufeff") ? xml.substring(1) : xml;
            }
            case VARCHAR, CHAR, BIGCHAR, BIGVARCHAR, TEXT ->
                    new String(bytes, spalte.zeichensatz != null ? spalte.zeichensatz : Sortierung.zeichensatz(null));
            case NCHAR, NVARCHAR, NTEXT -> new String(bytes, StandardCharsets.UTF_16LE);
            // UDT values become UTF-8 strings only when brivoroTyp() holds; otherwise, like the
            // binary types, the byte array is returned as is.
            case UDT -> spalte.brivoroTyp() ? new String(bytes, StandardCharsets.UTF_8) : bytes;
            default -> bytes;
        };
    }

    private static BigDecimal geld(Leser leser, int laenge) throws IOException {
        // bei acht Bytes der hohe Teil zuerst; skaliert mit 4
        long wert = laenge == 4 ? leser.i32() : ((long) leser.i32() << 32) | (leser.i32() & 0xFFFFFFFFL);
        return BigDecimal.valueOf(wert, 4);
    }

    private static LocalDateTime zeitpunktAlt(Leser leser, int laenge) throws IOException {
        // smalldatetime holds unsigned days since 1900-01-01 and minutes past midnight, and the
        // minutes must stay below one day.
        if (laenge == 4) { // smalldatetime
            int tage = leser.u16();
            int minuten = leser.u16();
            pruefe(minuten < 24 * 60, "smalldatetime", minuten);
            return TAG1900.plusDays(tage).atStartOfDay().plusMinutes(minuten);
        }
        int tage = leser.i32();
        // The ticks are rounded to milliseconds: 300 ticks give 1000 ms and 1 tick gives
        // round(3.33) = 3 ms.
        long ticks = leser.u32(); // 1/300 Sekunde
        pruefe(ticks < 24L * 3600 * 300 && tage >= -53690 && tage <= 2958463, "datetime", tage);
        long millis = Math.round(ticks * 10 / 3.0);
        return TAG1900.plusDays(tage).atStartOfDay().plusNanos(millis * 1_000_000);
    }

    private static LocalDate tag(Leser leser) throws IOException {
        // The day count since 0001-01-01 is three bytes, least significant first.
        int tage = leser.u8() | (leser.u8() << 8) | (leser.u8() << 16);
        pruefe(tage <= 3652058, "date", tage); // 9999-12-31
        return NULLTAG.plusDays(tage);
    }

    /**
     * The ticks count units of 10^-skala seconds and are multiplied up to nanoseconds, e.g. 1500
     * at scale 3 gives 1.5 s. Values of a full day or more throw TdsFehler.
     */
    private static LocalTime uhr(Leser leser, int skala) throws IOException {
        int laenge = zeitlaenge(skala);
        long ticks = 0;
        for (int i = 0; i < laenge; i++) {
            ticks |= (long) leser.u8() << (8 * i);
        }
        long nanos = ticks * zehnHoch(9 - skala);
        if (nanos < 0 || nanos >= 24L * 3600 * 1_000_000_000) {
            throw new TdsFehler("Uhrzeit ausserhalb des Tages");
        }
        return LocalTime.ofNanoOfDay(nanos);
    }

    /**
     * Computed by repeated multiplication; exponents of zero or less give 1, and exponents up to
     * 18 stay within the range of a long.
     */
    public static long zehnHoch(int exponent) {
        long wert = 1;
        for (int i = 0; i < exponent; i++) {
            wert *= 10;
        }
        return wert;
    }

    // 16 Bytes, die ersten vier, zwei und zwei Bytes stehen umgedreht
    public static String guid(byte[] b) {
        // dreh maps output position to input byte, so input 00 01 02 … 0F prints as
        // 03020100-0504-0706-08090A0B0C0D0E0F.
        int[] dreh = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
        StringBuilder s = new StringBuilder(36);
        for (int i = 0; i < 16; i++) {
            // Hyphens before positions 4, 6, 8 and 10 give the 8-4-4-4-12 grouping in uppercase
            // hex.
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                s.append('-');
            }
            s.append(String.format("%02X", b[dreh[i]] & 0xFF));
        }
        return s.toString();
    }

    public static byte[] guidBytes(String guid) {
        // Hyphens and braces are removed first; anything other than 32 characters throws, and
        // non-hex digits make parseInt throw NumberFormatException.
        String hex = guid.replace("-", "").replace("{", "").replace("}", "");
        if (hex.length() != 32) {
            throw new IllegalArgumentException("Kein uniqueidentifier: " + guid);
        }
        int[] dreh = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Writing to b[dreh[i]] undoes the reordering done by guid, so guid(guidBytes(s))
            // returns s in uppercase.
            b[dreh[i]] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    // laenge ist die Gesamtlänge: Typcode, Basislänge, Eigenschaften,
    // eigentliche Daten
    private static Object variante(Leser leser, int laenge) throws IOException {
        // The total length covers the type byte, the property length byte, the properties and the
        // data, e.g. an INT4 value has length 6: two header bytes, no properties, and four data
        // bytes.
        pruefe(laenge >= 2 && laenge <= 8016, "sql_variant", laenge);
        Spalte typinfo = new Spalte();
        typinfo.typ = leser.u8();
        int basislaenge = leser.u8();
        int datenLaenge = laenge - 2 - basislaenge;
        pruefe(datenLaenge >= 0, "sql_variant", laenge);
        // Properties are read for types that need them, with their size checked; for any other
        // type they are skipped by their declared length.
        switch (typinfo.typ) {
            case TIME, DATETIME2, DATETIMEOFFSET:
                pruefe(basislaenge == 1, "sql_variant Zeit", basislaenge);
                typinfo.skala = leser.u8();
                break;
            case NUMERICN, DECIMALN:
                pruefe(basislaenge == 2, "sql_variant decimal", basislaenge);
                typinfo.praezision = leser.u8();
                typinfo.skala = leser.u8();
                break;
            case BIGCHAR, BIGVARCHAR, NCHAR, NVARCHAR:
                pruefe(basislaenge == 7, "sql_variant Text", basislaenge);
                typinfo.sortierung = leser.bytes(5);
                typinfo.zeichensatz = Sortierung.zeichensatz(typinfo.sortierung);
                // The two-byte maximum length after the collation is read only to move past it.
                leser.u16();
                break;
            case BIGVARBINARY, BIGBINARY:
                pruefe(basislaenge == 2, "sql_variant Binär", basislaenge);
                leser.u16(); // maximale Länge, ungenutzt
                break;
            default:
                leser.ueberspringe(basislaenge);
        }
        // Fixed types read their own width; the text and binary types, and everything passed to
        // kurz, use the remaining datenLaenge, which kurz also checks, e.g. DATE needs exactly 3.
        return switch (typinfo.typ) {
            case INT1 -> (short) leser.u8();
            case INT2 -> (short) leser.u16();
            case INT4 -> leser.i32();
            case INT8 -> leser.i64();
            case FLT4 -> Float.intBitsToFloat(leser.i32());
            case FLT8 -> Double.longBitsToDouble(leser.i64());
            case BIT -> leser.u8() != 0;
            case DATETIM4 -> zeitpunktAlt(leser, 4);
            case DATETIME -> zeitpunktAlt(leser, 8);
            case MONEY4 -> geld(leser, 4);
            case MONEY -> geld(leser, 8);
            case BIGVARBINARY, BIGBINARY, BIGCHAR, BIGVARCHAR, NCHAR, NVARCHAR ->
                    alsText(typinfo, leser.bytes(datenLaenge));
            default -> { // übrige Typen mit der restlichen Länge als Datenlänge
                typinfo.laenge = datenLaenge;
                yield kurz(leser, typinfo, datenLaenge);
            }
        };
    }
}
