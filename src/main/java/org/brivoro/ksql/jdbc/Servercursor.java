/*
 * Wraps a server-side cursor that is driven entirely by remote procedure calls. oeffne sends the
 * open call with the SQL, the scroll and concurrency options and any parameter definitions. It
 * then reads the column description, any rows and the output values that carry the handle and the
 * row count. Each navigation method turns a JDBC move into a fetch that replaces the single
 * in-memory block, and blockStart, stelle, gezaehlt and lage together track the position.
 * Updatable cursors collect changed values per visible column in neu and send them with positioned
 * update, delete or insert calls. Without a server handle, the rows returned by the open call are
 * kept in direkt instead.
 */
package org.brivoro.ksql.jdbc;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brivoro.ksql.jdbc.tds.Antwort;
import org.brivoro.ksql.jdbc.tds.Puffer;
import org.brivoro.ksql.jdbc.tds.Sitzung;
import org.brivoro.ksql.jdbc.tds.Sortierung;
import org.brivoro.ksql.jdbc.tds.Spalte;
import org.brivoro.ksql.jdbc.tds.Wertschreiber;

/**
 * Server-Cursor ueber die gespeicherten Prozeduren {@code sp_cursor*}.
 *
 * <p>Geholt wird blockweise; im Speicher liegt nur der aktuelle Block.</p>
 */
final class Servercursor {

    /**
     * Procedure ids that kopf writes into the request header; oeffne, hole, sende and schliesse
     * each use one of them.
     */
    static final int SP_CURSOR = 1;
    static final int SP_CURSOROPEN = 2;
    static final int SP_CURSORFETCH = 7;
    static final int SP_CURSORCLOSE = 9;

    /**
     * Fetch-type bits that hole sends as the second integer argument of the fetch call.
     */
    private static final int FIRST = 0x01;
    private static final int NEXT = 0x02;
    private static final int PREV = 0x04;
    private static final int LAST = 0x08;
    private static final int ABSOLUTE = 0x10;
    private static final int RELATIVE = 0x20;
    private static final int REFRESH = 0x80;

    /**
     * Operation bits for sende; update and delete add OP_SETPOSITION and pass stelle + 1, the
     * 1-based position of the current row inside the block.
     */
    private static final int OP_UPDATE = 0x01;
    private static final int OP_DELETE = 0x02;
    private static final int OP_INSERT = 0x04;
    private static final int OP_SETPOSITION = 0x20;

    /**
     * Value that zeileGeloescht reads as deleted and that deleteRow writes into its local copy of
     * the row.
     */
    private static final int ROWSTAT_GELOESCHT = 2;

    /** Hoechstens so viele Zeilen werden je Block geholt. */
    private static final int BLOCKDECKEL = 100000;

    private final SQLServerConnection verbindung;
    private final SQLServerStatement befehl;
    /**
     * Requested JDBC result set type and concurrency, kept as given; scrollopt is derived from art
     * once, in the constructor.
     */
    final int art;
    final int nebenlaeufigkeit;
    private final int scrollopt;
    /**
     * Cursor handle from the open call's first output value; 0 means no cursor, which istCursor
     * and schliesse test.
     */
    private int griff;
    /** Vollstaendige Spaltenliste. */
    private Spalte[] alle;
    /**
     * Index of the ROWSTAT column in the full rows, or -1 if richteSpaltenEin found none.
     */
    private int rowstat = -1;
    /** Tabellennamen der Antwort. */
    private String[] tabellen = new String[0];
    /** Indizes der sichtbaren Spalten (ohne die angehaengte ROWSTAT). */
    private int[] sichtbar;
    /**
     * Column descriptions parallel to sichtbar, so sichtbareSpalten[i] describes
     * alle[sichtbar[i]].
     */
    private Spalte[] sichtbareSpalten;
    /**
     * Row count from the open call's output value; -1 means unknown, and bekannt then treats row
     * numbers as unknown.
     */
    private long anzahl = -1;

    /** Aktueller Block: vollstaendige Zeilen inklusive ROWSTAT. */
    private final List<Object[]> block = new ArrayList<>();
    /** Nummer (1-basiert) der ersten Zeile im Block; 0 = unbekannt. */
    private long blockStart;
    /**
     * 0-based index of the current row in block; it is only meaningful while lage is AUF.
     */
    private int stelle;
    private Lage lage = Lage.VOR;
    /**
     * Position that verlasseEinfuegen restores when the insert row is left.
     */
    private Lage vorEinfuegen;
    // gezaehlte Position, solange der Blockanfang unbekannt ist
    private long gezaehlt;
    /**
     * Rows requested per fetch; starts at 128 and is capped at BLOCKDECKEL by both setters.
     */
    private int blockgroesse = 128;
    /**
     * Set once by schliesse; pruefeOffen rejects every later fetch with HY010.
     */
    private boolean geschlossen;
    /**
     * Set by deleteRow for the current row and cleared by auf on every move.
     */
    private boolean geloescht;
    /** Geaenderte/eingefuegte Spalten – je Sichtspalte ein Eintrag. */
    private Parameter[] neu;
    /** Direkt mitgekommene Zeilen, falls kein Cursor angelegt wurde. */
    List<Object[]> direkt;
    /**
     * First update count that the open call reports, or -1 while none has been seen.
     */
    long direktZaehlung = -1;

    /**
     * Any type the switch does not match, including TYPE_FORWARD_ONLY, gets scroll option 4, which
     * nurRollbar treats as forward only.
     */
    private Servercursor(SQLServerConnection verbindung, SQLServerStatement befehl, int art,
            int nebenlaeufigkeit) {
        this.verbindung = verbindung;
        this.befehl = befehl;
        this.art = art;
        this.nebenlaeufigkeit = nebenlaeufigkeit;
        // Scroll-Optionen: STATIC=8, KEYSET=1, DYNAMIC=2, FORWARD_ONLY=4
        scrollopt = switch (art) {
            case ResultSet.TYPE_SCROLL_INSENSITIVE -> 8;
            case ResultSet.TYPE_SCROLL_SENSITIVE -> 1;
            case SQLServerResultSet.TYPE_SS_SCROLL_DYNAMIC -> 2;
            default -> 4;
        };
    }

    /** Ob zum Vorgang ueberhaupt ein Server-Cursor noetig ist. */
    static boolean noetig(int art, int nebenlaeufigkeit) {
        // Returns true for every updatable request. For example, TYPE_FORWARD_ONLY with
        // CONCUR_UPDATABLE still needs a cursor, and only a read-only forward type can skip one.
        return (art != ResultSet.TYPE_FORWARD_ONLY && art != SQLServerResultSet.TYPE_SS_DIRECT_FORWARD_ONLY)
                || nebenlaeufigkeit != ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * TYPE_SS_DIRECT_FORWARD_ONLY and TYPE_SS_SERVER_CURSOR_FORWARD_ONLY pass this check but fall
     * to the default scroll option 4 in the constructor. Unknown values raise HY024, and an
     * updatable STATIC request is refused.
     */
    static void pruefe(int art, int nebenlaeufigkeit) throws SQLException {
        boolean scroll = art == ResultSet.TYPE_FORWARD_ONLY || art == ResultSet.TYPE_SCROLL_INSENSITIVE
                || art == ResultSet.TYPE_SCROLL_SENSITIVE || art == SQLServerResultSet.TYPE_SS_SCROLL_DYNAMIC
                || art == SQLServerResultSet.TYPE_SS_DIRECT_FORWARD_ONLY
                || art == SQLServerResultSet.TYPE_SS_SERVER_CURSOR_FORWARD_ONLY;
        if (!scroll) {
            throw new SQLServerException("Unbekannte Art der Ergebnismenge " + art, "HY024", 0, null);
        }
        if (nebenlaeufigkeit != ResultSet.CONCUR_READ_ONLY && nebenlaeufigkeit != ResultSet.CONCUR_UPDATABLE) {
            throw new SQLServerException("Unbekannte Nebenläufigkeit " + nebenlaeufigkeit, "HY024", 0, null);
        }
        if (nebenlaeufigkeit == ResultSet.CONCUR_UPDATABLE
                && art == ResultSet.TYPE_SCROLL_INSENSITIVE) {
            throw new SQLServerException(
                    "Ein unempfindlicher (STATIC) Cursor lässt sich nicht ändern", null, 0, null);
        }
    }

    /**
     * Oeffnet den Cursor. Legt der Server keinen Cursor an, bleibt
     * {@link #griff} 0 und die Zeilen liegen in {@link #direkt}.
     */
    static Servercursor oeffne(SQLServerConnection verbindung, SQLServerStatement befehl,
            String sql, List<Parameter> parameter, int art, int nebenlaeufigkeit,
            int blockgroesse) throws SQLException {
        // A block size of zero or less keeps the default 128, and larger values are capped: 500000
        // becomes 100000.
        Servercursor cursor = new Servercursor(verbindung, befehl, art, nebenlaeufigkeit);
        if (blockgroesse > 0) {
            cursor.blockgroesse = Math.min(blockgroesse, BLOCKDECKEL);
        }
        // The parameters go out in this order: handle output, statement, scroll option,
        // concurrency option, row count output, then the optional definitions and values. Output
        // positions 0 and 4 below refer to this order.
        Puffer cursor_ = kopf(SP_CURSOROPEN, 0);
        ganz(cursor_, "", null, true); // cursor
        text(cursor_, "", sql);
        boolean mitParametern = parameter != null && !parameter.isEmpty();
        // The 0x1000 bit is added only when a definitions string and parameter values follow.
        ganz(cursor_, "", cursor.scrollopt | (mitParametern ? 0x1000 : 0), false);
        ganz(cursor_, "", nebenlaeufigkeit == ResultSet.CONCUR_UPDATABLE ? 0x6004 : 0x2001, false);
        ganz(cursor_, "", null, true); // zeilenzaehler – OUT
        if (mitParametern) {
            // The definition string joins "name type" pairs with commas, for example "@a x,@b y"
            // for two parameters.
            StringBuilder defs = new StringBuilder();
            for (Parameter p : parameter) {
                defs.append(defs.length() > 0 ? "," : "").append(p.name).append(' ')
                        .append(p.art.typtext());
            }
            text(cursor_, "", defs.toString());
            Sitzung sitzung = verbindung.kern().sitzung;
            for (Parameter p : parameter) {
                // Values follow the definitions in the same order and use the session's collation
                // and charset.
                p.schreibe(cursor_, sitzung.sortierung, sitzung.zeichensatz);
            }
        }
        Lauf lauf = verbindung.rpc(befehl, cursor_);
        List<Object[]> zeilen = new ArrayList<>();
        // Reads the response until ENDE. A column event sets alle, each row is buffered, and only
        // the first FERTIG for which pruefeFertig(true) returns true sets direktZaehlung.
        for (;;) {
            Antwort.Ereignis ereignis = lauf.naechstes();
            if (ereignis == Antwort.Ereignis.ENDE) {
                break;
            }
            switch (ereignis) {
                case SPALTEN -> cursor.alle = lauf.antwort().spalten;
                case ZEILE -> zeilen.add(lauf.zeile());
                case FERTIG -> {
                    if (lauf.pruefeFertig(true) && cursor.direktZaehlung < 0) {
                        cursor.direktZaehlung = lauf.zaehlung;
                    }
                }
                default -> {
                }
            }
        }
        // Output values are matched by parameter position: 0 is the handle and 4 is the row count;
        // values that are not numbers are ignored.
        for (Antwort.Rueckgabewert r : lauf.rueckgabewerte) {
            if (r.stelle() == 0 && r.wert() instanceof Number n) {
                cursor.griff = n.intValue();
            } else if (r.stelle() == 4 && r.wert() instanceof Number n) {
                cursor.anzahl = n.longValue();
            }
        }
        // If no column description arrived, sichtbar, sichtbareSpalten and neu stay null.
        if (cursor.alle != null) {
            cursor.tabellen = lauf.antwort().tabellen;
            cursor.richteSpaltenEin();
        }
        // Ohne Cursorgriff kamen die Zeilen direkt mit.
        if (cursor.griff == 0) {
            // With no handle and no columns, direkt stays null even if rows were buffered.
            cursor.direkt = cursor.alle == null ? null : zeilen;
        }
        return cursor;
    }

    /**
     * A hidden column, or a final ROWSTAT column when a handle exists, is left out of the visible
     * list. For example, columns a, b, ROWSTAT with a handle give sichtbar {0, 1} and rowstat 2.
     * Without a handle, ROWSTAT stays visible unless it is hidden. neu is recreated, so any
     * pending changes are dropped.
     */
    private void richteSpaltenEin() {
        List<Integer> sicht = new ArrayList<>();
        for (int i = 0; i < alle.length; i++) {
            // Die angehaengte ROWSTAT-Spalte eines Cursors bleibt unsichtbar.
            if (alle[i].versteckt()
                    || (i == alle.length - 1 && "ROWSTAT".equals(alle[i].name)
                            && griff != 0)) {
                if ("ROWSTAT".equals(alle[i].name)) {
                    rowstat = i;
                }
                continue;
            }
            sicht.add(i);
        }
        sichtbar = new int[sicht.size()];
        sichtbareSpalten = new Spalte[sicht.size()];
        for (int i = 0; i < sichtbar.length; i++) {
            sichtbar[i] = sicht.get(i);
            sichtbareSpalten[i] = alle[sichtbar[i]];
        }
        neu = new Parameter[sichtbar.length];
    }

    /** {@code false}, wenn nur eine Direktliste (ohne Cursor) vorliegt. */
    boolean istCursor() {
        return griff != 0;
    }

    Spalte[] spalten() {
        return sichtbareSpalten;
    }

    Spalte[] alleSpalten() {
        return alle;
    }

    /**
     * Zero or negative resets the size to 128, and anything above 100000 is capped.
     */
    void setzeBlockgroesse(int n) {
        blockgroesse = n <= 0 ? 128 : Math.min(n, BLOCKDECKEL);
    }

    int blockgroesse() {
        return blockgroesse;
    }

    /**
     * The header is three 16-bit values: 0xFFFF, the procedure id and the option flags.
     */
    private static Puffer kopf(int sp, int optionen) {
        return new Puffer().u16(0xFFFF).u16(sp).u16(optionen);
    }

    /**
     * Writes one int parameter; a null value goes out as a null parameter, which the open call
     * uses for its output placeholders.
     */
    private static void ganz(Puffer puffer, String name, Integer wert, boolean ausgabe) {
        Parameter p = new Parameter(name);
        p.art = Wertschreiber.Art.von("int", 0, 0, 0);
        p.wert = wert == null ? null : (long) wert;
        p.aus = ausgabe;
        p.schreibe(puffer, null, null);
    }

    /**
     * Always uses nvarchar with length -1, the default collation and UTF-16LE, whatever the
     * session settings.
     */
    private static void text(Puffer puffer, String name, String wert) {
        Parameter p = new Parameter(name);
        p.art = Wertschreiber.Art.von("nvarchar", -1, 0, 0);
        p.wert = wert;
        p.schreibe(puffer, Sortierung.VORGABE, StandardCharsets.UTF_16LE);
    }

    /** Holt einen Block; liefert die Zeilenanzahl, 0 = Ende. */
    private int hole(int fetchtype, int rownum, int nrows) throws SQLException {
        // The fetch arguments are handle, fetch type, row number and row count. block is replaced
        // only after the response has been read completely, so an exception while reading leaves
        // the previous block in place.
        pruefeOffen();
        Puffer puffer = kopf(SP_CURSORFETCH, 0x02);
        ganz(puffer, "", griff, false);
        ganz(puffer, "", fetchtype, false);
        ganz(puffer, "", rownum, false);
        ganz(puffer, "", nrows, false);
        Lauf lauf = verbindung.rpc(befehl, puffer);
        // Ein frischer Lauf kennt die Spalten noch nicht – vorgeben.
        lauf.setzeSpalten(alle);
        List<Object[]> zeilen = new ArrayList<>();
        for (;;) {
            Antwort.Ereignis ereignis = lauf.naechstes();
            if (ereignis == Antwort.Ereignis.ENDE) {
                break;
            }
            if (ereignis == Antwort.Ereignis.ZEILE) {
                zeilen.add(lauf.zeile());
            } else if (ereignis == Antwort.Ereignis.FERTIG) {
                lauf.pruefeFertig(false);
            } else if (ereignis == Antwort.Ereignis.SPALTEN) {
                // A fresh column description replaces alle and rebuilds the visible mapping, which
                // also clears neu.
                alle = lauf.antwort().spalten;
                richteSpaltenEin();
            }
        }
        // An empty fetch leaves block empty, and callers treat a return of 0 as the end.
        block.clear();
        block.addAll(zeilen);
        return block.size();
    }

    private void pruefeOffen() throws SQLException {
        if (geschlossen) {
            throw new SQLServerException("Die Ergebnismenge ist geschlossen", "HY010", 0, null);
        }
    }

    /**
     * Returns true so callers can return it directly; clearing geloescht keeps the deletion flag
     * tied to the row where deleteRow ran, and clearing neu drops updates that updateRow never sent.
     */
    private boolean auf(int s) {
        stelle = s;
        lage = Lage.AUF;
        geloescht = false;
        if (neu != null) {
            Arrays.fill(neu, null);
        }
        return true;
    }

    /**
     * Resets gezaehlt to 0 so the next move counts from row 1; returns false for callers.
     */
    private boolean vor() {
        block.clear();
        blockStart = 0;
        lage = Lage.VOR;
        gezaehlt = 0;
        return false;
    }

    /**
     * Unlike vor, this keeps gezaehlt.
     */
    private boolean nach() {
        block.clear();
        blockStart = 0;
        lage = Lage.NACH;
        return false;
    }

    /**
     * Absolute row numbers are trusted only for STATIC (8) or KEYSET (1) with a known count.
     */
    private boolean bekannt() {
        return anzahl >= 0 && (scrollopt == 8
                || scrollopt == 1);
    }

    static SQLServerException nurVorwaerts() {
        return new SQLServerException(
                "Der Vorgang geht in einer Ergebnismenge nur vorwärts nicht (TYPE_FORWARD_ONLY)",
                null, 0, null);
    }

    private void nurRollbar() throws SQLException {
        if (scrollopt == 4) {
            throw nurVorwaerts();
        }
    }

    /**
     * DYNAMIC kennt keine Zeilennummern; nummernorientierte Vorgaenge
     * (absolute, isFirst …) scheitern daher.
     */
    private void mitNummern() throws SQLException {
        nurRollbar();
        if (scrollopt == 2) {
            throw new SQLServerException(
                    "Der Vorgang geht mit diesem Cursor (DYNAMIC) nicht", null, 0, null);
        }
    }

    /**
     * Leaving the insert row comes first; a move inside the current block needs no round trip.
     */
    boolean next() throws SQLException {
        verlasseEinfuegen();
        if (lage == Lage.NACH) {
            return false;
        }
        if (lage == Lage.AUF && stelle + 1 < block.size()) {
            gezaehlt++;
            return auf(stelle + 1);
        }
        // The old block start and block size are saved because hole replaces block.
        long start = blockStart;
        int vorhanden = block.size();
        boolean bisher = lage == Lage.VOR;
        // From before-first it fetches FIRST, otherwise NEXT. With a known count the new block
        // start is the old start plus the old block size, for example 1 + 128 = 129. An unknown
        // start stays 0.
        if (hole(bisher ? FIRST : NEXT, 0, blockgroesse) == 0) {
            return nach();
        }
        // Den Blockanfang nur bei bekannter Zeilenzahl fuehren.
        blockStart = !bekannt() ? 0 : bisher ? 1 : start > 0 ? start + vorhanden : 0;
        gezaehlt = bisher ? 1 : gezaehlt + 1;
        return auf(0);
    }

    /**
     * From after-last it delegates to last. Otherwise it fetches PREV and lands on the last row of
     * the returned block.
     */
    boolean previous() throws SQLException {
        nurRollbar();
        verlasseEinfuegen();
        if (lage == Lage.VOR) {
            return false;
        }
        if (lage == Lage.AUF && stelle > 0) {
            gezaehlt--;
            return auf(stelle - 1);
        }
        if (lage == Lage.NACH) {
            return last();
        }
        long start = blockStart;
        int geholt = hole(PREV, 0, blockgroesse);
        if (geholt == 0) {
            return vor();
        }
        // The start is clamped at 1: a start of 129 with 128 rows gives 1, and a start of 50 with
        // 128 rows also gives 1; the cursor lands on the row before the old start (49).
        blockStart = bekannt() && start > 0 ? Math.max(1, start - geholt) : 0;
        gezaehlt--;
        return auf(blockStart > 0 ? (int) (start - 1 - blockStart) : geholt - 1);
    }

    /**
     * An empty result counts as after-last, so an empty set ends at NACH.
     */
    boolean first() throws SQLException {
        nurRollbar();
        verlasseEinfuegen();
        if (hole(FIRST, 0, blockgroesse) == 0) {
            return nach();
        }
        blockStart = bekannt() ? 1 : 0;
        gezaehlt = 1;
        return auf(0);
    }

    boolean last() throws SQLException {
        nurRollbar();
        verlasseEinfuegen();
        int geholt = hole(LAST, 0, blockgroesse);
        if (geholt == 0) {
            return vor();
        }
        // With 300 rows and 128 fetched, the start is 173, and stelle 127 is then row 300.
        blockStart = bekannt() ? Math.max(1, anzahl - geholt + 1) : 0;
        return auf(geholt - 1);
    }

    void beforeFirst() throws SQLException {
        nurRollbar();
        verlasseEinfuegen();
        vor();
    }

    void afterLast() throws SQLException {
        nurRollbar();
        verlasseEinfuegen();
        nach();
    }

    boolean absolute(int zeile) throws SQLException {
        mitNummern();
        verlasseEinfuegen();
        if (zeile == 0) {
            return vor();
        }
        // A negative row counts from the end when the count is known: with 300 rows, -1 becomes
        // 300 and -301 becomes 0, which means before-first. When the count is unknown, the
        // negative value is kept.
        long ziel = zeile > 0 ? zeile : bekannt() ? anzahl + zeile + 1 : zeile;
        if (bekannt() && ziel < 1) {
            return vor();
        }
        if (bekannt() && ziel > anzahl) {
            return nach();
        }
        // Zeile steht schon vorgeladen im Block (Zielposition ohne Abfrage)
        if (lage == Lage.AUF && blockStart > 0 && ziel >= blockStart
                && ziel < blockStart + block.size()) {
            // The target is already loaded: with blockStart 129 and 128 rows, target 200 becomes
            // stelle 71 without a fetch.
            return auf((int) (ziel - blockStart));
        }
        if (hole(ABSOLUTE, zeile, blockgroesse) == 0) {
            // The server receives the row as given, not ziel; an empty result puts the cursor
            // after-last for positive rows and before-first for negative ones.
            return zeile > 0 ? nach() : vor();
        }
        blockStart = bekannt() ? ziel : 0;
        gezaehlt = ziel > 0 ? ziel : gezaehlt;
        return auf(0);
    }

    boolean relative(int schritte) throws SQLException {
        nurRollbar();
        verlasseEinfuegen();
        if (lage != Lage.AUF) {
            throw new SQLServerException("Die Ergebnismenge hat keine aktuelle Zeile", null, 0, null);
        }
        if (schritte == 0) {
            return true;
        }
        if (bekannt() && blockStart > 0) {
            // With known numbering the move becomes an absolute one: blockStart 129, stelle 10 and
            // -5 steps give row 134, and bounds are checked against anzahl first.
            long ziel = blockStart + stelle + schritte;
            if (ziel < 1) {
                return vor();
            }
            if (ziel > anzahl) {
                return nach();
            }
            return absolute((int) ziel);
        }
        // Otherwise the server fetches relative to stelle + schritte, and the block start becomes
        // unknown.
        if (hole(RELATIVE, stelle + schritte, blockgroesse) == 0) {
            return schritte > 0 ? nach() : vor();
        }
        blockStart = 0;
        gezaehlt += schritte;
        return auf(0);
    }

    /**
     * Only DYNAMIC is rejected here; forward-only cursors still get a number.
     */
    int getRow() throws SQLException {
        if (scrollopt == 2) {
            mitNummern();
        }
        return zeilennummer();
    }

    private int zeilennummer() {
        if (lage != Lage.AUF) {
            return 0;
        }
        // Uses the absolute number when the block start is known, else the counted position
        // gezaehlt; returns 0 when not on a row.
        return (int) (blockStart > 0 ? blockStart + stelle : gezaehlt);
    }

    boolean isBeforeFirst() throws SQLException {
        mitNummern();
        // A known empty set (anzahl 0) is never before-first, while an unknown count (-1) still
        // reports true at VOR.
        return lage == Lage.VOR && anzahl != 0;
    }

    boolean isAfterLast() throws SQLException {
        mitNummern();
        return lage == Lage.NACH && anzahl != 0;
    }

    boolean isFirst() throws SQLException {
        mitNummern();
        return lage == Lage.AUF && zeilennummer() == 1;
    }

    boolean isLast() throws SQLException {
        mitNummern();
        // With an unknown count (-1) no row number matches, so this returns false.
        return lage == Lage.AUF && zeilennummer() == anzahl;
    }

    /** Aktuelle sichtbare Zeile (ohne ROWSTAT) oder {@code null}. */
    Object[] zeile() {
        // Builds a new array each call by copying the visible entries out of the full row.
        if (lage != Lage.AUF || stelle >= block.size()) {
            return null;
        }
        Object[] voll = block.get(stelle);
        Object[] sichtbareZeile = new Object[sichtbar.length];
        for (int i = 0; i < sichtbar.length; i++) {
            sichtbareZeile[i] = voll[sichtbar[i]];
        }
        return sichtbareZeile;
    }

    /**
     * Ob die aktuelle Zeile geloescht ist: nach {@code deleteRow()} oder
     * laut ROWSTAT-Spalte.
     */
    boolean zeileGeloescht() {
        if (lage != Lage.AUF || stelle >= block.size()) {
            return false;
        }
        if (geloescht) {
            return true;
        }
        // The ROWSTAT column is read only if richteSpaltenEin found one.
        Object st = rowstat >= 0 ? block.get(stelle)[rowstat] : null;
        return st instanceof Number n && n.intValue() == ROWSTAT_GELOESCHT;
    }

    boolean einfuegezeile() {
        return lage == Lage.EINFUEGEN;
    }

    static SQLServerException nurLesen() {
        return new SQLServerException(
                "Die Ergebnismenge lässt sich nicht ändern (CONCUR_READ_ONLY)", null, 0, null);
    }

    private void nurAenderbar() throws SQLException {
        if (nebenlaeufigkeit != ResultSet.CONCUR_UPDATABLE) {
            throw nurLesen();
        }
    }

    /**
     * spalte is the 1-based index among visible columns. An out-of-range index raises 07009, and
     * having no current row or insert row raises 24000. A second call for the same column replaces
     * the earlier value.
     */
    void aendere(int spalte, Object wert, int typ) throws SQLException {
        nurAenderbar();
        if (spalte < 1 || spalte > sichtbar.length) {
            throw new SQLServerException(
                    "Spalte " + spalte + " gibt es nicht; die Menge hat " + sichtbar.length,
                    "07009", 0, null);
        }
        if (lage != Lage.AUF && lage != Lage.EINFUEGEN) {
            throw new SQLServerException("Keine aktuelle Zeile zum Ändern", "24000", 0, null);
        }
        Spalte zur = sichtbareSpalten[spalte - 1];
        Parameter p = new Parameter("@"
                + (zur.basisname != null ? zur.basisname : zur.name));
        // A null value with Integer.MIN_VALUE as the type takes its type from the column, via
        // typFuer.
        int ziel = wert == null && typ == Integer.MIN_VALUE ? typFuer(zur) : typ;
        p.setze(wert, ziel, null, null, verbindung.unicode());
        neu[spalte - 1] = p;
    }

    /**
     * Binary-like column types map to VARBINARY, and every other type is sent as NVARCHAR.
     */
    private static int typFuer(Spalte spalte) {
        return switch (spalte.typname()) {
            case "binary", "varbinary", "image", "timestamp" -> Types.VARBINARY;
            default -> Types.NVARCHAR;
        };
    }

    /**
     * Sammelt die geaenderten Werte und liefert den Namen der einen
     * Tabelle, zu der sie gehoeren.
     */
    private String tabelle(List<Parameter> geaenderteWerte) throws SQLException {
        // Collects changed values in column order. It rejects a column with table number 0 or info
        // bit 4 set, and changes that span more than one table.
        int nr = 0;
        for (int i = 0; i < neu.length; i++) {
            if (neu[i] == null) {
                continue;
            }
            int tnr = sichtbareSpalten[i].tabellenNr;
            // Bit 4: Spalte ist ein Ausdruck
            if (tnr == 0
                    || (sichtbareSpalten[i].info & 4) != 0) {
                throw new SQLServerException("Die Spalte " + sichtbareSpalten[i].name
                        + " gehört zu keiner Tabelle (Ausdruck)", null, 0, null);
            }
            if (nr != 0 && nr != tnr) {
                throw new SQLServerException(
                        "Eine Änderung betrifft nur eine Tabelle", null, 0, null);
            }
            nr = tnr;
            geaenderteWerte.add(neu[i]);
        }
        // With no changed column and a single table, that table is used; a table number outside
        // tabellen yields an empty name.
        if (nr == 0 && tabellen.length == 1) {
            nr = 1;
        }
        return nr >= 1 && nr <= tabellen.length ? tabellen[nr - 1] : "";
    }

    /**
     * The arguments are handle, operation bits, row number and table name, then the values; FERTIG
     * events are checked so that server errors surface here.
     */
    private void sende(int optionen, int zeilennr, String tabelle, List<Parameter> werte)
            throws SQLException {
        Puffer puffer = kopf(SP_CURSOR, 0x00);
        ganz(puffer, "", griff, false);
        ganz(puffer, "", optionen, false);
        ganz(puffer, "", zeilennr, false);
        text(puffer, "", tabelle);
        Sitzung sitzung = verbindung.kern().sitzung;
        for (Parameter p : werte) {
            p.schreibe(puffer, sitzung.sortierung, sitzung.zeichensatz);
        }
        Lauf lauf = verbindung.rpc(befehl, puffer);
        for (;;) {
            Antwort.Ereignis ereignis = lauf.naechstes();
            if (ereignis == Antwort.Ereignis.ENDE) {
                return;
            }
            if (ereignis == Antwort.Ereignis.FERTIG) {
                lauf.pruefeFertig(false);
            }
        }
    }

    void updateRow() throws SQLException {
        nurAenderbar();
        if (lage != Lage.AUF) {
            throw new SQLServerException("Keine aktuelle Zeile für updateRow()", "24000", 0, null);
        }
        List<Parameter> werte = new ArrayList<>();
        String tabelle = tabelle(werte);
        if (werte.isEmpty()) {
            throw new SQLServerException("updateRow() ohne geänderte Spalte", null, 0, null);
        }
        // Changed values are cleared only after the call succeeds; the block is then reloaded and
        // stelle restored.
        sende(OP_UPDATE | OP_SETPOSITION, stelle + 1, tabelle, werte);
        Arrays.fill(neu, null);
        int stelleVorher = stelle;
        auffrischen();
        stelle = stelleVorher; // die geaenderte Zeile bleibt aktuell
    }

    void deleteRow() throws SQLException {
        nurAenderbar();
        if (lage != Lage.AUF) {
            throw new SQLServerException("Keine aktuelle Zeile für deleteRow()", "24000", 0, null);
        }
        // No table name or values are sent. The local copy is blanked and marked deleted, and the
        // position does not move.
        sende(OP_DELETE | OP_SETPOSITION, stelle + 1, "", List.of());
        Object[] voll = block.get(stelle);
        Arrays.fill(voll, null);
        if (rowstat >= 0) {
            voll[rowstat] = ROWSTAT_GELOESCHT;
        }
        geloescht = true;
    }

    void insertRow() throws SQLException {
        nurAenderbar();
        if (lage != Lage.EINFUEGEN) {
            throw new SQLServerException(
                    "insertRow() nur auf der Einfügezeile (moveToInsertRow)", "24000", 0, null);
        }
        List<Parameter> werte = new ArrayList<>();
        String tabelle = tabelle(werte);
        // Sends row number 0; the block is not reloaded, and the cursor stays on the insert row.
        sende(OP_INSERT, 0, tabelle, werte);
        Arrays.fill(neu, null);
    }

    /**
     * No concurrency check is made, so read-only cursors can refresh too.
     */
    void refreshRow() throws SQLException {
        if (lage != Lage.AUF) {
            throw new SQLServerException("Keine aktuelle Zeile für refreshRow()", "24000", 0, null);
        }
        int stelleVorher = stelle;
        auffrischen();
        // Clamps stelle to the reloaded block: if the block shrinks from 5 rows to 3 with stelle
        // 4, stelle becomes 2, and an empty block gives 0.
        stelle = Math.min(stelleVorher, Math.max(0, block.size() - 1));
        Arrays.fill(neu, null);
    }

    private void auffrischen() throws SQLException {
        int groesse = block.size();
        int aktuell = stelle;
        // Refetches from block position 1 with as many rows as the current block holds, so the
        // whole block is reloaded.
        hole(REFRESH, 1, groesse);
        stelle = aktuell;
        if (block.isEmpty()) {
            lage = Lage.VOR;
        }
    }

    void cancelRowUpdates() throws SQLException {
        nurAenderbar();
        if (lage == Lage.EINFUEGEN) {
            throw new SQLServerException(
                    "cancelRowUpdates() nicht auf der Einfügezeile", "24000", 0, null);
        }
        Arrays.fill(neu, null);
    }

    void moveToInsertRow() throws SQLException {
        nurAenderbar();
        // The earlier position is saved only on entry, so a repeated call does not overwrite it
        // with EINFUEGEN.
        if (lage != Lage.EINFUEGEN) {
            vorEinfuegen = lage;
            lage = Lage.EINFUEGEN;
        }
        Arrays.fill(neu, null);
    }

    void moveToCurrentRow() throws SQLException {
        nurAenderbar();
        verlasseEinfuegen();
    }

    /**
     * Every move calls this first, so values set on the insert row are discarded unless insertRow
     * ran.
     */
    private void verlasseEinfuegen() {
        if (lage == Lage.EINFUEGEN) {
            lage = vorEinfuegen;
            Arrays.fill(neu, null);
        }
    }

    /** Gesetzte Werte je Sichtspalte, {@code null} wo nichts gesetzt ist. */
    Object[] einfuegewerte() {
        // Returns the raw values from the pending parameters, with one entry per visible column.
        Object[] werte = new Object[neu.length];
        for (int i = 0; i < neu.length; i++) {
            werte[i] = neu[i] == null ? null : neu[i].wert;
        }
        return werte;
    }

    /** Schliesst den Server-Cursor. */
    void schliesse() {
        if (geschlossen) {
            return;
        }
        // The cursor is marked closed before the close call, so a failing call still leaves it
        // closed and a second call returns at once.
        geschlossen = true;
        if (griff == 0) {
            return;
        }
        try {
            Puffer puffer = kopf(SP_CURSORCLOSE, 0x00);
            ganz(puffer, "", griff, false);
            // The returned run is closed directly instead of being read event by event.
            verbindung.rpc(befehl, puffer).schliesse();
        } catch (SQLException ignoriert) {
            // Fehler beim Schliessen werden uebergangen.
        }
    }

    boolean geschlossen() {
        return geschlossen;
    }

    /**
     * VOR is before the first row, AUF is on a row in block, NACH is after the last row, and
     * EINFUEGEN is the insert row.
     */
    private enum Lage {
        VOR, AUF, NACH, EINFUEGEN
    }
}
