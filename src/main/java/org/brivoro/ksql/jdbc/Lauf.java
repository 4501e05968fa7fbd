/*
 * Follows one command's response on a claimed channel. weiter steps from result set to update
 * count to the end, skipping whatever a caller left of the previous set. naechstes pulls each
 * event from Antwort, forwards messages as warnings, and collects the return status and values
 * when the response ends. After brecheAb sends an attention, reading continues until the server's
 * confirming DONE arrives; only then does beende hand the run back to the connection. Any I/O or
 * decoding failure marks the connection broken and ends the run.
 */
package org.brivoro.ksql.jdbc;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.List;

import org.brivoro.ksql.jdbc.tds.Antwort;
import org.brivoro.ksql.jdbc.tds.Kanal;
import org.brivoro.ksql.jdbc.tds.Meldung;
import org.brivoro.ksql.jdbc.tds.Spalte;

/**
 * Die gemeinsame Arbeit aller Mengen und Zählungen eines Befehls.
 * 
 * Sie sammelt Rückgabestatus, Rückgabewerte und Meldungen dieses Laufs und
 * zählt. Ein Abbruch wird erst fertig, wenn der Server ihn bestätigt hat --
 * solange ist der Kanal belegt.
 */
final class Lauf {

    /** So lange der Server nach einem Abbruch noch antworten darf. */
    private static final int BESTAETIGUNGSFRIST = 10_000;

    private final SQLServerConnection verbindung;
    private final SQLServerStatement befehl;
    /**
     * Replaced in naechstes while waiting for cancel confirmation, so other code reaches the
     * current response through antwort().
     */
    private Antwort antwort;

    /**
     * Volatile so that a brecheAb issued from another thread is seen by the thread reading the
     * response.
     */
    private volatile boolean abbruch;
    private volatile boolean frist;
    /**
     * bestaetigt is set once a DONE with the cancel bit has been read. ende is set only by beende.
     * gepuffert means the rest of the response is held in memory. abbruchGemeldet stops
     * pruefeAbbruch from throwing twice.
     */
    private boolean bestaetigt;
    private boolean ende;
    private boolean gepuffert;
    private boolean abbruchGemeldet;
    /**
     * A single pushed-back event, which naechstes returns before reading on.
     */
    private Antwort.Ereignis zurueck;

    /** Wo ein Lauf nach dem Weiterschalten steht. */
    enum Stand { MENGE, ZAEHLUNG, ENDE }

    /** Zählung der gerade gelesenen Menge, -1 ohne eine. */
    long zaehlung = -1;

    /** Summe aller Zählungen, -1 ohne eine. */
    long summe = -1;

    /** Der Rückgabestatus, falls ein (Speicher-)Verfahren lief. */
    Integer rueckgabestatus;

    /** Die Rückgabewerte des Laufs. */
    final List<Antwort.Rueckgabewert> rueckgabewerte = new ArrayList<>();

    /** Die noch offene Ergebnismenge. */
    SQLServerResultSet menge;

    /** Der belegte Kanal; stabil, auch wenn die Antwort weiterzieht. */
    final Kanal kanal;

    Lauf(SQLServerConnection verbindung, SQLServerStatement befehl,
            Antwort antwort) {
        this.verbindung = verbindung;
        this.befehl = befehl;
        this.antwort = antwort;
        // Taken once from the connection, so the channel stays the same even after antwort is
        // replaced.
        this.kanal = verbindung.kern().kanal();
    }

    boolean amEnde() {
        return ende;
    }

    /** Puffert den Rest der Antwort, damit der Kanal frei wird. */
    void puffere() {
        // Returns at once after the end or after an earlier buffering, so repeated calls do
        // nothing.
        if (ende || gepuffert) {
            return;
        }
        if (abbruch) {
            // nach einem Abbruch bis zur Bestätigung weiterlesen
            schliesse();
            return;
        }
        try {
            // Once this succeeds, brecheAb returns without sending an attention.
            antwort.puffere();
            gepuffert = true;
        } catch (IOException e) {
            // On a read failure the connection is marked broken and the run ends, without
            // gepuffert being set.
            verbindung.zerbrochen(e);
            beende();
        }
    }

    /** Meldet einen Abbruch oder abgelaufenen Befehl, nachdem die Antwort zu Ende gelesen ist. */
    void pruefeAbbruch() throws SQLException {
        // The response is drained by schliesse before throwing, so the channel is already free
        // when the caller sees the exception; the flag keeps it to a single exception.
        if (abbruch && !abbruchGemeldet) {
            abbruchGemeldet = true;
            schliesse();
            throw frist
                    ? new SQLTimeoutException("Die Befehlsfrist ist abgelaufen", "HYT00")
                    : new SQLServerException("Die Anfrage wurde abgebrochen",
                    "HY008", 0, null);
        }
    }

    /** Bittet den Server um Abbruch. Kehrt schnell zurück. */
    void brecheAb(boolean frist) {
        // Only one attention is sent per run, and none after the end.
        if (ende || abbruch) {
            return;
        }
        if (gepuffert) {
            return;
        }
        // frist is written before abbruch, so a reader that sees abbruch also sees the matching
        // frist.
        this.frist = frist;
        abbruch = true;
        try {
            verbindung.kern().attention(kanal);
        } catch (IOException e) {
            verbindung.zerbrochen(e);
        }
    }

    /** Bringt die nächste Menge oder Zählung; liest zuvor den Rest der alten Menge. */
    Stand weiter() throws SQLException {
        if (menge != null) {
            // stillschweigend überspringen, was der Aufrufer nicht gelesen hat
            menge.liesRestDerMenge();
            menge = null;
        }
        // Reset before reading, so a set or the end leaves zaehlung at -1; summe keeps adding
        // across calls.
        zaehlung = -1;

        while (true) {
            Antwort.Ereignis e = naechstes();
            switch (e) {
                case SPALTEN:
                    // The set reads its rows through this run; any part of it left unread is
                    // skipped by the next weiter.
                    menge = new SQLServerResultSet(befehl, this, antwort.spalten);
                    return Stand.MENGE;
                case FERTIG:
                    // A DONE that carries no valid count, or that only confirms the cancel, is
                    // passed over and the loop reads on.
                    if (pruefeFertig(true)) {
                        return Stand.ZAEHLUNG;
                    }
                    break;
                case ENDE:
                    return Stand.ENDE;
                // Any other event is skipped, and the loop reads on.
                default:
                    break;
            }
        }
    }

    /** Das nächste Ereignis der Antwort; Meldungen gehen als Warnungen weiter. */
    Antwort.Ereignis naechstes() throws SQLException {
        // A pushed-back event is returned even after the end, exactly once.
        if (zurueck != null) {
            Antwort.Ereignis z = zurueck;
            zurueck = null;
            return z;
        }
        // After the end, every call returns ENDE without touching the channel.
        if (ende) {
            return Antwort.Ereignis.ENDE;
        }
        try {
            Antwort.Ereignis e = antwort.naechstes();
            // Messages are forwarded right after each event is read, so warnings appear as the
            // response is read.
            uebernimmMeldungen();

            // DONE_ATTN: der Server bestätigt den Abbruch
            if (e == Antwort.Ereignis.FERTIG && (antwort.doneStatus
                    & Antwort.DONE_ATTN) != 0) {
                bestaetigt = true;
            }

            if (e == Antwort.Ereignis.ENDE) {
                // Sammelgut übernehmen, bevor die Antwort weiterzieht
                rueckgabestatus = antwort.rueckgabestatus != null
                        ? antwort.rueckgabestatus : rueckgabestatus;
                // Clearing after copying keeps values from being added twice when naechstes
                // continues on a follow-up response.
                rueckgabewerte.addAll(antwort.rueckgabewerte);
                antwort.rueckgabewerte.clear();

                if (abbruch && !bestaetigt) {
                    // Abbruch noch unbestätigt: mit Frist auf die Bestätigung warten
                    int lesefrist = verbindung.kern().lesefrist();
                    verbindung.kern().lesefrist(BESTAETIGUNGSFRIST);
                    try {
                        // If the wait exceeds the read timeout set just above, the
                        // SocketTimeoutException handler reports that the cancel was not confirmed.
                        antwort = verbindung.kern().weiter(kanal);
                        // Recursion continues on the new response; rueckgabestatus keeps its earlier
                        // value if the new response brings none.
                        return naechstes();
                    } finally {
                        // the connection's own read timeout holds again for later replies
                        verbindung.kern().lesefrist(lesefrist);
                    }
                }
                // The run is released before any exception is thrown, so the connection is free
                // when the caller handles it.
                beende();
                // ein Abbruch geht den Fehlern des Servers vor
                if (abbruch) {
                    throw frist
                            ? new SQLTimeoutException("Die Befehlsfrist ist abgelaufen", "HYT00")
                            : new SQLServerException("Die Anfrage wurde abgebrochen",
                            "HY008", 0, null);
                }
                if (!antwort.fehler.isEmpty()) {
                    // fehler() empties the list, so the same server errors are never thrown twice.
                    throw fehler();
                }
            }
            return e;
        } catch (SocketTimeoutException e) {
            // Each failure path marks the connection broken and ends the run before reporting
            // 08S01.
            verbindung.zerbrochen(e);
            beende();
            throw new SQLServerException(abbruch
                    ? "Der Server bestätigt den Abbruch nicht"
                    : "Die Lesefrist der Leitung ist abgelaufen", "08S01", 0, e);
        } catch (IOException e) {
            verbindung.zerbrochen(e);
            beende();
            throw new SQLServerException("Die Verbindung zum Server ist unterbrochen: "
                    + e.getMessage(), "08S01", 0, e);
        } catch (IllegalArgumentException | ArithmeticException | DateTimeException e) {
            // eine unlesbare Antwort macht die Verbindung unbrauchbar
            verbindung.zerbrochen(e);
            beende();
            throw new SQLServerException("Die Antwort des Servers ist unlesbar: "
                    + e.getMessage(), "08S01", 0, e);
        }
    }

    /** Legt ein Ereignis zurück, das naechstes() als Nächstes liefert. */
    void legeZurueck(Antwort.Ereignis e) {
        // Only one event is held; a second call before naechstes overwrites the first.
        zurueck = e;
    }

    /** Fertig-Sichtung: Fehler werfen, Abbruch ist kein Resultat, Zählung der Menge. */
    boolean pruefeFertig(boolean gilt) throws SQLException {
        // Pending errors are thrown before any status bit is checked, so a DONE that carries
        // errors yields no count.
        if (!antwort.fehler.isEmpty()) {
            throw fehler();
        }
        if ((antwort.doneStatus & Antwort.DONE_ATTN) != 0) {
            return false;
        }
        // DONE_COUNT: Zählung gültig; 254: Ende einer Prozedur; 0xC1: Befehl ohne eigene Zählung
        if (gilt && (antwort.doneStatus & Antwort.DONE_COUNT) != 0
                && antwort.doneToken != 254
                && antwort.doneBefehl != 0xC1) {
            // With gilt false, a DONE is only checked and never counted. Example: counts 3 then 5
            // give zaehlung 5 and summe 8; the first count lifts summe from -1 to 0 before adding.
            zaehlung = antwort.doneZeilen;
            summe = (summe < 0 ? 0 : summe) + zaehlung;
            return true;
        }
        return false;
    }

    private SQLServerException fehler() {
        // The errors are copied before clearing, so the exception gets them while the response's
        // list is emptied for later reads.
        List<Meldung> liste = new ArrayList<>(antwort.fehler);
        antwort.fehler.clear();
        return SQLServerException.aus(liste, verbindung.istKsql());
    }

    /** Meldungen sofort als Warnung weiterreichen. */
    private void uebernimmMeldungen() {
        if (!antwort.meldungen.isEmpty()) {
            for (Meldung m : antwort.meldungen) {
                // Without a statement the messages are dropped, but the list is still cleared
                // below.
                if (befehl != null) {
                    befehl.warnung(new SQLServerWarning(m));
                }
            }
            antwort.meldungen.clear();
        }
    }

    /** Die aktuelle Zeile der Antwort. */
    Object[] zeile() {
        // Read through antwort, so it always refers to the response now being read.
        return antwort.zeile;
    }

    Antwort antwort() {
        return antwort;
    }

    void setzeSpalten(Spalte[] spalten) {
        antwort.spalten = spalten;
    }

    private void beende() {
        // Guarded so that laufBeendet is called at most once, whichever path ends the run.
        if (!ende) {
            ende = true;
            verbindung.laufBeendet(this);
        }
    }

    /** Zieht die Antwort bis zu ihrem Ende; Einlaufen nach einem Abbruch inklusive. */
    void schliesse() {
        if (ende) {
            return;
        }
        try {
            // SQL exceptions are swallowed so that a cancelled or failing response is still read
            // to its end; the loop stops once naechstes has ended the run.
            while (true) {
                try {
                    if (naechstes() == Antwort.Ereignis.ENDE) {
                        return;
                    }
                } catch (SQLException e) {
                    // Fehler verschlucken und weiterlesen, bis die Antwort zu Ende ist
                    if (ende) {
                        return;
                    }
                }
            }
        } finally {
            // finally releases the run even if an unchecked exception escapes the loop.
            beende();
        }
    }
}
