/*
 * Stand-in, not the product: the server cursors of the stand-in BrivoroSQL server (see
 * Ersatzserver). sp_cursoropen keeps the statement's rows as an H2 scrollable result set,
 * updatable when asked for; sp_cursorfetch answers with the block the driver's position arithmetic
 * expects (../shared/WIRE.md §6), sp_cursor changes, deletes and inserts rows through that result
 * set, sp_cursorclose ends it.
 */
package ersatz;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Ein Servercursor: die H2-Menge, die Arten ihrer Spalten und die Lage des letzten Blocks. */
final class Cursor {

    private static final Tds.Art INT = new Tds.Art(0x26, 4, 0, 0);

    private final PreparedStatement anweisung;
    private ResultSet menge;
    private final Tds.Art[] arten;
    /** DYNAMIC: jeder Abruf liest die Menge neu. */
    private final boolean dynamisch;
    /** KEYSET: die Zeilen bleiben, ihre Werte liest jeder Abruf neu. */
    private final boolean schluessel;
    /** Die Werte der Zeilen des letzten Blocks; ein dynamischer Cursor liest mit NEXT nach ihnen weiter. */
    private final List<Object[]> block = new ArrayList<>();
    /** Erste Zeile (ab 1) und Zeilenzahl des letzten Blocks. */
    private int start = 1, anzahl;
    /** Gelöschte Zeilen; ihr ROWSTAT ist 2. */
    private final Set<Integer> geloescht = new HashSet<>();

    private Cursor(PreparedStatement anweisung, ResultSet menge, Tds.Art[] arten, int scroll) {
        this.anweisung = anweisung;
        this.menge = menge;
        this.arten = arten;
        this.dynamisch = scroll == 2;
        this.schluessel = scroll == 1;
    }

    /** Zahl aus einem RPC-Parameter. */
    static int zahl(Object wert) {
        return wert == null ? 0 : ((Number) wert).intValue();
    }

    /**
     * sp_cursoropen: Griff (Stelle 0) und Zeilenzahl (Stelle 4) gehen als RETURNVALUE zurück, die Spalten samt
     * ROWSTAT, TABNAME und COLINFO mit; eine Anweisung ohne Zeilen liefert Griff 0 und ihre Zahl. Liefert den Cursor
     * oder null.
     */
    static Cursor oeffne(Ersatzserver.Sitzung sitzung, Tds antwort, List<Ersatzserver.Sitzung.Parameter> parameter,
            int griff) throws SQLException {
        var werte = new java.util.HashMap<String, Object>();
        if (parameter.size() > 5) {
            var deklarationen = Ersatzserver.Sitzung.deklarationen((String) parameter.get(5).wert());
            for (int i = 6; i < parameter.size() && i - 6 < deklarationen.size(); i++) {
                werte.put(deklarationen.get(i - 6).name().toLowerCase(),
                        Ersatzserver.Sitzung.typisiert(deklarationen.get(i - 6), parameter.get(i)));
            }
        }
        int scroll = zahl(parameter.get(2).wert()) & 0xFFF;
        boolean aenderbar = (zahl(parameter.get(3).wert()) & 0x0001) == 0;
        var reihe = new ArrayList<Object>();
        var ps = sitzung.h2.prepareStatement(sitzung.ersetze((String) parameter.get(1).wert(), werte, reihe),
                ResultSet.TYPE_SCROLL_INSENSITIVE, aenderbar ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
        for (int i = 0; i < reihe.size(); i++) {
            ps.setObject(i + 1, reihe.get(i));
        }
        if (!ps.execute()) {
            antwort.done(0xFF, Tds.DONE_ZAHL | Tds.DONE_MEHR, 0xC3, ps.getUpdateCount());
            ps.close();
            rueckgabe(antwort, 0, 0);
            rueckgabe(antwort, 4, -1);
            return null;
        }
        var rs = ps.getResultSet();
        var meta = rs.getMetaData();
        int n = meta.getColumnCount();
        var arten = new Tds.Art[n];
        antwort.u8(0x81).u16(n + 1);
        if (antwort.ae != null) {
            antwort.u16(0); // an empty CEK table
        }
        var tabellen = new ArrayList<String>();
        var info = new Tds();
        for (int i = 1; i <= n; i++) {
            arten[i - 1] = Tds.art(meta, i, sitzung.h2);
            antwort.i32(0).u16((meta.isNullable(i) != 0 ? 0x01 : 0) | (meta.isAutoIncrement(i) ? 0x10 : 0)
                    | (aenderbar ? 0x08 : 0)).typinfo(arten[i - 1]).bText(meta.getColumnLabel(i));
            var tabelle = meta.getTableName(i).isEmpty() ? null : meta.getSchemaName(i) + "." + meta.getTableName(i);
            if (tabelle != null && !tabellen.contains(tabelle)) {
                tabellen.add(tabelle);
            }
            // COLINFO: column, table (0: expression), status 0x20 with the base name
            info.u8(i).u8(tabelle == null ? 0 : tabellen.indexOf(tabelle) + 1);
            if (tabelle == null) {
                info.u8(0x04);
            } else {
                info.u8(0x20).bText(meta.getColumnName(i));
            }
        }
        antwort.i32(0).u16(0).typinfo(INT).bText("ROWSTAT");
        info.u8(n + 1).u8(0).u8(0x04);
        var namen = new Tds();
        for (var tabelle : tabellen) {
            namen.u8(2);
            for (var teil : tabelle.split("\\.", 2)) {
                namen.usText(teil);
            }
        }
        antwort.token(0xA4, namen).token(0xA5, info);
        var cursor = new Cursor(ps, rs, arten, scroll);
        rueckgabe(antwort, 0, griff);
        rueckgabe(antwort, 4, scroll == 2 || scroll == 4 ? -1 : cursor.zeilen());
        return cursor;
    }

    /** Ein RETURNVALUE (int) an einer Stelle. */
    private static void rueckgabe(Tds antwort, int stelle, int wert) {
        antwort.u8(0xAC).u16(stelle).bText("").u8(1).i32(0).u16(0x01).typinfo(INT).wert(INT, (long) wert);
    }

    private int zeilen() throws SQLException {
        return menge.last() ? menge.getRow() : 0;
    }

    /** sp_cursorfetch: schreibt den Block, den der Abruf verlangt, samt ROWSTAT. */
    void hole(Tds antwort, int art, int nummer, int n) throws SQLException {
        // a refresh (0x80) re-reads the rows of the last fetch; any other DYNAMIC fetch runs the query again
        if (dynamisch && art != 0x80) {
            menge.close();
            menge = anweisung.executeQuery();
            geloescht.clear();
        }
        int zeilen = zeilen();
        int von = switch (art) {
            case 0x01 -> 1;
            case 0x02 -> Math.max(1, dynamisch ? nach() : start + anzahl);
            case 0x04 -> Math.max(1, start - n);
            case 0x08 -> Math.max(1, zeilen - n + 1);
            case 0x10 -> nummer < 0 ? zeilen + nummer + 1 : nummer;
            case 0x20 -> start + nummer;
            default -> start; // 0x80 refresh
        };
        int bis = Math.min(art == 0x04 ? start - 1 : zeilen, von + n - 1);
        block.clear();
        for (int i = Math.max(1, von); i <= bis; i++) {
            menge.absolute(i);
            if ((schluessel || dynamisch && art == 0x80) && !geloescht.contains(i)) {
                try {
                    menge.refreshRow();
                } catch (SQLException e) {
                    // no row any more: deleted since the cursor was opened; a result without a unique key (90127)
                    // stays a copy, as with a static cursor
                    if ("02000".equals(e.getSQLState())) {
                        geloescht.add(i);
                    } else if (e.getErrorCode() != 90127) {
                        throw e;
                    }
                }
            }
            var werte = werte();
            block.add(werte);
            antwort.u8(0xD1);
            for (int s = 0; s < arten.length; s++) {
                antwort.wert(arten[s], werte[s]);
            }
            antwort.wert(INT, geloescht.contains(i) ? 2L : 1L);
        }
        start = von;
        anzahl = Math.max(0, bis - Math.max(1, von) + 1);
    }

    /** Die Werte der aktuellen Zeile in der Form ihrer Arten. */
    private Object[] werte() throws SQLException {
        var werte = new Object[arten.length];
        for (int s = 0; s < arten.length; s++) {
            werte[s] = Tds.wertAus(menge, s + 1, arten[s]);
        }
        return werte;
    }

    /**
     * DYNAMIC: die Zeilennummer nach der letzten Zeile des letzten Blocks, die es in der neu gelesenen Menge noch gibt;
     * so verschiebt eine gelöschte oder eingefügte Zeile NEXT nicht. Ohne eine solche der Anfang des Blocks.
     */
    private int nach() throws SQLException {
        for (int k = block.size() - 1; k >= 0; k--) {
            for (int i = 1; menge.absolute(i); i++) {
                if (java.util.Arrays.deepEquals(werte(), block.get(k))) {
                    return i + 1;
                }
            }
        }
        return start;
    }

    /** sp_cursor: ändert (0x21) oder löscht (0x22) eine Zeile des letzten Blocks, oder fügt eine ein (0x04). */
    void aendere(int art, int nummer, List<Ersatzserver.Sitzung.Parameter> werte) throws SQLException {
        if ((art & 0x04) != 0) {
            menge.moveToInsertRow();
            setze(werte);
            menge.insertRow();
            menge.moveToCurrentRow();
            return;
        }
        int zeile = start + nummer - 1;
        if (!menge.absolute(zeile) || geloescht.contains(zeile)) {
            throw new SQLException("The row is not in the cursor's fetch buffer", "24000", 16930);
        }
        if ((art & 0x02) != 0) {
            menge.deleteRow();
            geloescht.add(zeile);
        } else {
            setze(werte);
            menge.updateRow();
        }
    }

    private void setze(List<Ersatzserver.Sitzung.Parameter> werte) throws SQLException {
        var meta = menge.getMetaData();
        for (var wert : werte) {
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                if (("@" + meta.getColumnName(i)).equalsIgnoreCase(wert.name())) {
                    menge.updateObject(i, wert.wert());
                }
            }
        }
    }

    void schliesse() throws SQLException {
        anweisung.close();
    }
}
