/*
 * Parses type names written as text into a tree of Typangabe nodes and rebuilds a normalised text
 * for each node. lies runs a Leser whose cursor pos all its methods share: typ reads a ROW field
 * list, recursing into typ for each field, or a basic name via grundLesen, then wraps the result
 * in ARRAY or MULTISET suffixes. Nodes are only made through grund, zeile and sammlung, and grund
 * takes the kind from the first word via artVon.
 */
package org.brivoro.ksql.jdbc;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Ein Typ in Textform: ein Grundtyp wie SMALLINT, NVARCHAR(15) oder DECIMAL(5,2), eine Zeile wie
 * {@code ROW(teil INT, rest NVARCHAR(20))}, und dahinter beliebig oft {@code ARRAY} (auch
 * {@code ARRAY[n]}) oder {@code MULTISET}. Unbekannte Wörter gelten als Text.
 */
final class Typangabe {

    /**
     * ZEILE nodes carry feldnamen and feldtypen, FELD and MULTIMENGE carry element, and the kinds
     * artVon picks leave all three null.
     */
    enum Art {
        TEXT, WAHR, BYTE, KURZ, GANZ, LANG, EINFACH, DOPPELT, DEZIMAL, ZEITPUNKT, MIT_VERSATZ,
        UHRZEIT, KENNUNG, BYTES, INTERVALL, DEZIMALGLEITKOMMA, ZEILE, FELD, MULTIMENGE
    }

    /** Wie tief dürfen Zeilentypen ineinander stecken? */
    static final int TIEFE = 32;

    /** Wie lang darf ein Typtext sein, den {@link #lies(String)} annimmt? */
    static final int LAENGE = 4000;

    final Art art;
    final String text;
    final Typangabe element;
    final List<String> feldnamen;
    final List<Typangabe> feldtypen;

    private Typangabe(Art art, String text, Typangabe element, List<String> feldnamen, List<Typangabe> feldtypen) {
        this.art = art;
        this.text = text;
        this.element = element;
        this.feldnamen = feldnamen;
        this.feldtypen = feldtypen;
    }

    /**
     * artVon finds no case for nvarchar, so this type has kind TEXT.
     */
    static final Typangabe FREITEXT = Typangabe.grund("nvarchar(max)");

    @Override
    public String toString() {
        return text;
    }

    /**
     * Liest einen Typ aus seinem Text. null bei leerem, zu langem oder nicht vollständig lesbarem Text.
     */
    static Typangabe lies(String udtName) {
        if (udtName == null || udtName.isBlank() || udtName.length() > LAENGE) return null;
        var l = new Leser(udtName);
        var typ = l.typ(0);
        // The parse must also use up the input apart from trailing whitespace: for INT ARRAY extra
        // the suffix loop stops before extra and the result is null.
        return typ != null && l.amEnde() ? typ : null;
    }

    /**
     * Names and types pair up by index, so both lists need the same size; the copies keep later
     * changes to the caller's lists out of the node.
     */
    static Typangabe zeile(List<String> namen, List<Typangabe> typen) {
        var text = new StringBuilder("ROW(");
        for (int i = 0; i < namen.size(); i++) {
            text.append(i > 0 ? ", " : "").append(bezeichner(namen.get(i)))
                    .append(' ').append(typen.get(i).text);
        }
        return new Typangabe(Art.ZEILE, text.append(')').toString(), null,
                List.copyOf(namen), List.copyOf(typen));
    }

    /**
     * With element INT, suffix 3 gives INT ARRAY[3]; with menge true the suffix is ignored and the
     * text is INT MULTISET.
     */
    static Typangabe sammlung(Typangabe element, boolean menge, Integer suffix) {
        return new Typangabe(menge ? Art.MULTIMENGE : Art.FELD,
                element.text + (menge ? " MULTISET" : " ARRAY") + (suffix != null ? "[" + suffix + "]" : ""),
                element, null, null);
    }

    static Typangabe grund(String text) {
        return new Typangabe(artVon(text), text, null, null, null);
    }

    /** Einfache ASCII-Namen bleiben, wie sie sind; alle anderen kommen in Anführungszeichen. */
    static String bezeichner(String name) {
        // For example my"col becomes "my""col", which name() reads back as my"col; an empty name
        // is never simple.
        boolean einfach = !name.isEmpty() && (Character.isLetter(name.charAt(0)) && name.charAt(0) < 0x80 || name.charAt(0) == '_')
                && name.chars().allMatch(c -> c < 0x80 && (Character.isLetterOrDigit(c) || c == '_'));
        return einfach ? name : "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Basic kinds map as their type names do in Sqltypen, so INT gives INTEGER.
     */
    int jdbcTyp() {
        // Kinds not listed here, TEXT included, are left to Sqltypen.jdbcTyp.
        return switch (art) {
            case INTERVALL -> -1001;
            case DEZIMALGLEITKOMMA -> Types.DECIMAL;
            case ZEILE -> Types.STRUCT;
            case FELD, MULTIMENGE -> Types.ARRAY;
            default -> Sqltypen.jdbcTyp(this);
        };
    }

    private static Art artVon(String text) {
        // The first word ends at the first space or '(', so decimal(5,2) yields decimal;
        // lowercasing with Locale.ROOT makes matching case-insensitive.
        int ende = text.indexOf(' ');
        int klammer = text.indexOf('(');
        if (klammer >= 0 && (ende < 0 || klammer < ende)) ende = klammer;
        String wort = (ende < 0 ? text : text.substring(0, ende)).toLowerCase(Locale.ROOT);
        // WITH TIME ZONE may stand anywhere, so timestamp(3) with time zone becomes MIT_VERSATZ;
        // words other than date and time types ignore it.
        boolean ortsbezogen = text.toUpperCase(Locale.ROOT).contains("WITH TIME ZONE");
        return switch (wort) {
            case "boolean", "bool", "bit" -> Art.WAHR;
            case "tinyint" -> Art.BYTE;
            case "smallint" -> Art.KURZ;
            case "int", "integer" -> Art.GANZ;
            case "bigint" -> Art.LANG;
            case "real" -> Art.EINFACH;
            case "float", "double" -> Art.DOPPELT;
            case "decimal", "numeric", "dec", "money", "smallmoney" -> Art.DEZIMAL;
            case "date", "datetime", "datetime2", "smalldatetime", "timestamp" ->
                    ortsbezogen ? Art.MIT_VERSATZ : Art.ZEITPUNKT;
            case "time" -> ortsbezogen ? Art.MIT_VERSATZ : Art.UHRZEIT;
            case "datetimeoffset" -> Art.MIT_VERSATZ;
            case "uniqueidentifier" -> Art.KENNUNG;
            case "binary", "varbinary", "blob", "image" -> Art.BYTES;
            case "interval" -> Art.INTERVALL;
            case "decfloat" -> Art.DEZIMALGLEITKOMMA;
            default -> Art.TEXT;
        };
    }

    /**
     * Cursor-based reader over one string: pos only moves forward, and any null result travels up
     * to lies, which then rejects the whole text.
     */
    private static final class Leser {

        private final String eingabe;
        private int pos;

        Leser(String eingabe) {
            this.eingabe = eingabe;
        }

        boolean amEnde() {
            leer();
            return pos == eingabe.length();
        }

        /** Liest einen Typ samt nachgestellten ARRAY/MULTISET; null, wenn der Text nicht passt. */
        Typangabe typ(int tiefe) {
            // lies starts at 0 and zeile passes tiefe + 1, so rows nested more than TIEFE levels
            // deep fail.
            if (tiefe > TIEFE) return null;
            leer();
            // ROW is a row only when '(' follows, possibly after whitespace; a bare ROW is read as
            // a basic name of kind TEXT.
            Typangabe typ = istWort("ROW") && folgt('(', 3) ? zeile(tiefe) : grundLesen();
            while (typ != null) {
                if (nimmWort("ARRAY")) {
                    Integer suffix = null;
                    leer();
                    // A size may stand in brackets with spaces, as in INT ARRAY [ 3 ]; an empty or
                    // non-numeric bracket fails the type.
                    if (nimm('[')) {
                        leer();
                        suffix = zahl();
                        leer();
                        if (suffix == null || !nimm(']')) return null;
                    }
                    typ = Typangabe.sammlung(typ, false, suffix);
                } else if (nimmWort("MULTISET")) {
                    typ = Typangabe.sammlung(typ, true, null);
                } else {
                    break;
                }
            }
            return typ;
        }

        private Typangabe zeile(int tiefe) {
            // typ already checked ROW and the '(', so both are skipped without testing.
            pos += 3; // ROW
            leer();
            pos++; // (
            List<String> namen = new ArrayList<>();
            List<Typangabe> typen = new ArrayList<>();
            while (true) {
                leer();
                String name = name();
                // ROW() and a trailing comma both fail here, because name() finds ')' and returns
                // null.
                Typangabe feldtyp = name != null ? typ(tiefe + 1) : null;
                if (feldtyp == null) return null;
                namen.add(name);
                typen.add(feldtyp);
                leer();
                if (nimm(')')) return Typangabe.zeile(namen, typen);
                if (!nimm(',')) return null;
            }
        }

        private Typangabe grundLesen() {
            // Words are joined by single spaces and size lists are written without spaces, so
            // nvarchar ( max ) becomes nvarchar(max).
            StringBuilder text = new StringBuilder();
            while (true) {
                leer();
                if (pos >= eingabe.length() || eingabe.charAt(pos) == ',' || eingabe.charAt(pos) == ')'
                        || eingabe.charAt(pos) == '[' || istWort("ARRAY") || istWort("MULTISET")) break;
                if (nimm('(')) {
                    // Größen: (20), (3,5), (max), (max,3)
                    text.append('(');
                    while (true) {
                        leer();
                        // zahl stops after nine digits, so a ten-digit size leaves a digit that is
                        // neither ')' nor ',' and the type fails; (007) is written as (7).
                        Integer zahl = zahl();
                        if (zahl != null) text.append(zahl);
                        else if (nimmWort("max")) text.append("max");
                        else return null;
                        leer();
                        if (nimm(')')) {
                            text.append(')');
                            break;
                        }
                        if (!nimm(',')) return null;
                        text.append(',');
                    }
                } else {
                    int anfang = pos;
                    while (pos < eingabe.length() && wortzeichen(eingabe.charAt(pos))) pos++;
                    if (pos == anfang) return null; // weder Wort noch Klammer
                    text.append(text.length() > 0 ? " " : "").append(eingabe, anfang, pos);
                }
            }
            return text.length() == 0 ? null : Typangabe.grund(text.toString());
        }

        /**
         * An unpaired quote ends a quoted name and a doubled one stands for one quote; empty or
         * unterminated quoted names give null, and unquoted ones must not start with a digit.
         */
        private String name() {
            if (nimm('"')) {
                var bau = new StringBuilder();
                while (pos < eingabe.length()) {
                    char c = eingabe.charAt(pos++);
                    if (c != '"') bau.append(c);
                    else if (nimm('"')) bau.append('"');
                    else return bau.length() > 0 ? bau.toString() : null;
                }
                return null;
            }
            int anfang = pos;
            while (pos < eingabe.length() && wortzeichen(eingabe.charAt(pos))) pos++;
            return pos > anfang && !Character.isDigit(eingabe.charAt(anfang))
                    ? eingabe.substring(anfang, pos) : null;
        }

        private static boolean wortzeichen(char c) {
            return c < 0x80 && (Character.isLetterOrDigit(c) || c == '_');
        }

        private Integer zahl() {
            int anfang = pos;
            while (pos < eingabe.length() && Character.isDigit(eingabe.charAt(pos))
                    && eingabe.charAt(pos) < 0x80 && pos - anfang < 9) pos++;
            return pos > anfang ? Integer.valueOf(eingabe.substring(anfang, pos)) : null;
        }

        private void leer() {
            while (pos < eingabe.length() && Character.isWhitespace(eingabe.charAt(pos))) pos++;
        }

        private boolean nimm(char zeichen) {
            if (pos < eingabe.length() && eingabe.charAt(pos) == zeichen) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean istWort(String wort) {
            // The word must end at a non-word character or at the end, so ARRAYS or array_x don't
            // count as ARRAY.
            return eingabe.regionMatches(true, pos, wort, 0, wort.length())
                    && (pos + wort.length() == eingabe.length() || !wortzeichen(eingabe.charAt(pos + wort.length())));
        }

        private boolean nimmWort(String wort) {
            leer();
            if (!istWort(wort)) return false;
            pos += wort.length();
            return true;
        }

        /** Steht {@code zeichen} {@code abstand} Zeichen hinter dem Blick (Zwischenraum zählt nicht). */
        private boolean folgt(char zeichen, int abstand) {
            // For ROW   ( and abstand 3, the spaces after ROW are skipped and '(' is found.
            int ort = pos + abstand;
            while (ort < eingabe.length() && Character.isWhitespace(eingabe.charAt(ort))) ort++;
            return ort < eingabe.length() && eingabe.charAt(ort) == zeichen;
        }
    }
}
