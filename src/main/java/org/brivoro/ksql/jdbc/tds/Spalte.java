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
        return typ == 0xF1 || typ == 0xF0 || laenge == 0xFFFF
                && (typ == 0xA7 || typ == 0xE7 || typ == 0xA5);
    }

    /** Erkennt UDTs aus den eigenen SqlTypes-Assemblys. */
    public boolean brivoroTyp() {
        if (typ != 0xF0 || udtAssembly == null) {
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
            case 0x32, 0x68 -> benutzertyp == 16 ? "BOOLEAN" : "bit";
            case 0x30 -> "tinyint";
            case 0x34 -> "smallint";
            case 0x7F -> "bigint";
            // The nullable integer type is named by its length: 1, 2 and 8 as shown, 4 or any
            // other length as int.
            case 0x26 -> switch (laenge) {
                case 1 -> "tinyint";
                case 2 -> "smallint";
                case 8 -> "bigint";
                default -> "int";
            };
            case 0x38 -> "int";
            case 0x3B -> "real";
            case 0x6D -> laenge == 4 ? "real" : "float";
            case 0x3E -> "float";
            case 0x6F -> laenge == 4 ? "smalldatetime" : "datetime";
            case 0x3D -> "datetime";
            case 0x3A -> "smalldatetime";
            case 0x6E -> laenge == 4 ? "smallmoney" : "money";
            case 0x3C -> "money";
            case 0x7A -> "smallmoney";
            case 0x37, 0x6A -> "decimal";
            case 0x3F, 0x6C -> "numeric";
            case 0x24 -> "uniqueidentifier";
            case 0x28 -> "date";
            case 0x29 -> "time";
            case 0x2A -> "datetime2";
            case 0x2B -> "datetimeoffset";
            // User type 80 separates timestamp from binary.
            case 0x2D, 0xAD -> benutzertyp == 80 ? "timestamp" : "binary";
            case 0x25, 0xA5 -> "varbinary";
            case 0x2F, 0xAF -> "char";
            case 0xA7, 0x27 -> "varchar";
            case 0x23 -> "text";
            case 0xEF -> "nchar";
            case 0xE7 -> benutzertyp == 244 ? "json" : "nvarchar";
            case 0x63 -> "ntext";
            case 0x22 -> "image";
            case 0xF1 -> "xml";
            case 0xF0 -> udtName == null ? "udt" : udtName;
            case 0x62 -> "sql_variant";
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
        return typ == 0xE7 || typ == 0xEF ? laenge / 2 : laenge;
    }
}
