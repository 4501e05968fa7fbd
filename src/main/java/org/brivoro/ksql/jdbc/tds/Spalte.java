/*
 * Holds the decoded metadata of one result column in public mutable fields, and derives from the
 * TDS type byte, flag bits and length a SQL Server type name, nullability, identity, hidden and
 * PLP status and character length. The nested Chiffre and Schluessel hold encryption metadata and
 * its list of key values.
 */
package org.brivoro.ksql.jdbc.tds;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Beschreibung einer ergebnisspalte.
 */
public final class Spalte {

    /**
     * Defaults to an empty string, so an unnamed column never gives null here.
     */
    public String name = "";
    public int benutzertyp;
    /**
     * Flag bits: nullbar reads 0x01 and identitaet reads 0x10.
     */
    public int merkmale;
    public int typ;
    /**
     * Declared length; 0xFFFF marks the max form, which plp and zeichenlaenge treat specially.
     */
    public int laenge;
    public int praezision;
    public int skala;
    public byte[] sortierung;
    public Charset zeichensatz;
    public String udtDatenbank;
    public String udtSchema;
    public String udtName;
    public String udtAssembly;
    public String tabelle;
    public int tabellenNr;
    /**
     * Bit 0x10 is read by versteckt.
     */
    public int info;
    public String basisname;
    public Spalte leitung;
    public Chiffre chiffre;

    public static final class Chiffre {
        public int algorithmus;
        public String algorithmusname;
        public int art;
        public int normform;
        public Schluessel schluessel;
    }

    public static final class Schluessel {
        public int datenbank;
        public int kennung;
        public int fassung;
        public byte[] metadatenfassung;
        /**
         * Final and created empty, so entries are added to it rather than replacing the list.
         */
        public final List<Wert> werte = new ArrayList<>();

        public record Wert(byte[] verschluesselt, String speicher, String pfad, String algorithmus) {}
    }

    public boolean versteckt() {
        return (info & 0x10) != 0;
    }

    public boolean plp() {
        // True for xml and udt whatever the length; && binds tighter than ||, so the 0xFFFF test
        // applies only to varchar, nvarchar and varbinary.
        return typ == Typen.XML || typ == Typen.UDT || laenge == 0xFFFF
                && (typ == Typen.BIGVARCHAR || typ == Typen.NVARCHAR || typ == Typen.BIGVARBINARY);
    }

    /** Erkennt UDTs aus den eigenen SqlTypes-Assemblys. */
    public boolean brivoroTyp() {
        if (typ != Typen.UDT || udtAssembly == null) {
            return false;
        }
        // Matches by prefix on the trimmed part after the first comma, so "A,Brivoro.SqlTypes.Geo"
        // qualifies, while a string starting with a comma or containing none does not.
        int komma = udtAssembly.indexOf(',');
        if (komma <= 0) {
            return false;
        }
        String name = udtAssembly.substring(komma + 1).trim();
        return name.startsWith("Brivoro.Global.SqlTypes") || name.startsWith("Brivoro.SqlTypes");
    }

    public boolean nullbar() {
        return (merkmale & 0x01) != 0;
    }

    public boolean identitaet() {
        return (merkmale & 0x10) != 0;
    }

    /** Der SQL-Server-Typname der Spalte. */
    public String typname() {
        return switch (typ) {
            // User type 16 turns a bit column into the BOOLEAN name.
            case Typen.BIT, Typen.BITN -> benutzertyp == 16 ? "BOOLEAN" : "bit";
            case Typen.INT1 -> "tinyint";
            case Typen.INT2 -> "smallint";
            case Typen.INT8 -> "bigint";
            // The nullable integer type is named by its length: 1, 2 and 8 as shown, 4 or any
            // other length as int.
            case Typen.INTN -> switch (laenge) {
                case 1 -> "tinyint";
                case 2 -> "smallint";
                case 8 -> "bigint";
                default -> "int";
            };
            case Typen.INT4 -> "int";
            case Typen.FLT4 -> "real";
            case Typen.FLTN -> laenge == 4 ? "real" : "float";
            case Typen.FLT8 -> "float";
            case Typen.DATETIMN -> laenge == 4 ? "smalldatetime" : "datetime";
            case Typen.DATETIME -> "datetime";
            case Typen.DATETIM4 -> "smalldatetime";
            case Typen.MONEYN -> laenge == 4 ? "smallmoney" : "money";
            case Typen.MONEY -> "money";
            case Typen.MONEY4 -> "smallmoney";
            case Typen.DECIMAL, Typen.DECIMALN -> "decimal";
            case Typen.NUMERIC, Typen.NUMERICN -> "numeric";
            case Typen.GUID -> "uniqueidentifier";
            case Typen.DATE -> "date";
            case Typen.TIME -> "time";
            case Typen.DATETIME2 -> "datetime2";
            case Typen.DATETIMEOFFSET -> "datetimeoffset";
            // User type 80 separates timestamp from binary.
            case Typen.BINARY, Typen.BIGBINARY -> benutzertyp == 80 ? "timestamp" : "binary";
            case Typen.VARBINARY, Typen.BIGVARBINARY -> "varbinary";
            case Typen.CHAR, Typen.BIGCHAR -> "char";
            case Typen.BIGVARCHAR, Typen.VARCHAR -> "varchar";
            case Typen.TEXT -> "text";
            case Typen.NCHAR -> "nchar";
            case Typen.NVARCHAR -> benutzertyp == 244 ? "json" : "nvarchar";
            case Typen.NTEXT -> "ntext";
            case Typen.IMAGE -> "image";
            case Typen.XML -> "xml";
            case Typen.UDT -> udtName == null ? "udt" : udtName;
            case Typen.VARIANT -> "sql_variant";
            // Unknown codes are shown in hex, so type 0x99 gives unbekannt(0x99).
            default -> "unbekannt(0x" + Integer.toHexString(typ) + ")";
        };
    }

    /**
     * Returns -1 for max-length columns; for nchar and nvarchar the byte length is halved because
     * each character takes two bytes, so 100 gives 50.
     */
    public int zeichenlaenge() {
        if (laenge == 0xFFFF) {
            return -1;
        }
        return typ == Typen.NVARCHAR || typ == Typen.NCHAR ? laenge / 2 : laenge;
    }
}
