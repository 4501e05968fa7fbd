/*
 * Keeps the session state needed to restore a connection. The constructor parses the entries from
 * the first login into anfang, and liesZustand merges each later SESSIONSTATE token into aenderung
 * while tracking a sequence number per entry type. wiederanmeldung serialises both arrays,
 * together with database, collation and language, into login data. zuruecksetzen clears only the
 * changes, so the initial block survives. Both entry arrays are indexed by the one-byte entry
 * type, hence 256 slots.
 */
package org.brivoro.ksql.jdbc.tds;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Sitzungszustand fürs Wiederherstellen einer Verbindung. Hält den Anfangszustand aus der ersten Anmeldung und
 * die seither gemeldeten Änderungen aus {@code SESSIONSTATE} und baut daraus die Daten für eine erneute
 * Anmeldung.
 */
public final class Wiederherstellung {

    public static final int KENNUNG = 1;

    /** Zustandsdaten für eine erste Anmeldung: Kennung eins und Länge null. */
    public static final byte[] ERSTE_ANMELDUNG = {1, 0, 0, 0, 0};

    /** Eintragsart, die nicht übernommen wird. */
    private static final int GRUND = 0xFE;

    private final byte[][] anfang = new byte[256][];
    private final byte[][] aenderung = new byte[256][];
    /**
     * Holds the sequence number of the token that last set each changed entry type; an entry
     * arriving later with a lower number is ignored.
     */
    private final long[] folge = new long[256];
    private final String datenbank;
    private final String sprache;
    private final byte[] sortierung;
    private boolean wiederherstellbar = true;

    /** Anfang aus den Zustandsdaten der ersten Anmeldung. */
    public Wiederherstellung(byte[] anfangsdaten, String datenbank, String sprache, byte[] sortierung)
            throws TdsFehler {
        // Without a sequence array every entry is taken, and a later entry of the same type
        // overwrites an earlier one.
        eintraege(anfangsdaten, 0, anfang, null, 0);
        this.datenbank = datenbank;
        this.sprache = sprache;
        // Copied, so later changes to the caller's array do not alter the stored collation.
        this.sortierung = sortierung.clone();
    }

    /** Meldete der Server zuletzt, dass sich diese Verbindung wiederherstellen lässt? */
    public boolean wiederherstellbar() {
        return wiederherstellbar;
    }

    /**
     * Liest ein {@code SESSIONSTATE}-Token: Folgenummer, Status und Einträge. Ein Eintrag ersetzt einen
     * gespeicherten nur, wenn seine Folgenummer nicht älter ist.
     */
    public void liesZustand(byte[] daten) throws TdsFehler {
        if (daten.length < 5) {
            throw new TdsFehler("SESSIONSTATE kürzer als Folgenummer und Status");
        }
        // The sequence number is four little-endian bytes, read unsigned into a long so values
        // above 2^31 stay positive.
        long nummer = daten[0] & 0xFFL | (daten[1] & 0xFFL) << 8 | (daten[2] & 0xFFL) << 16
                | (daten[3] & 0xFFL) << 24;
        // Only bit 0 of the status byte is read; it tells whether the connection is recoverable.
        wiederherstellbar = (daten[4] & 1) != 0;
        eintraege(daten, 5, aenderung, folge, nummer);
    }

    private static void eintraege(byte[] daten, int p, byte[][] ziel, long[] folgen, long nummer)
            throws TdsFehler {
        // Each entry is a type byte, a length byte and the data, and a length byte of 0xFF means a
        // four-byte little-endian length follows; for example 03 02 AA BB stores AA BB for type 3.
        while (p < daten.length) {
            if (daten.length - p < 2) {
                throw new TdsFehler("Eintrag des Sitzungszustands ohne Länge");
            }
            int art = daten[p++] & 0xFF;
            long laenge = daten[p++] & 0xFF;
            if (laenge == 0xFF) {
                if (daten.length - p < 4) {
                    throw new TdsFehler("Eintrag des Sitzungszustands ohne lange Länge");
                }
                laenge = daten[p] & 0xFFL | (daten[p + 1] & 0xFFL) << 8 | (daten[p + 2] & 0xFFL) << 16
                        | (daten[p + 3] & 0xFFL) << 24;
                p += 4;
            }
            // The check runs while the length is still a long, so the int casts below cannot
            // overflow.
            if (laenge > daten.length - p) {
                throw new TdsFehler("Eintrag des Sitzungszustands länger als das Token");
            }
            // Equal sequence numbers are accepted, so a repeated token replaces its own entries;
            // GRUND entries are skipped, but their data is still stepped over.
            if (art != GRUND && (folgen == null || nummer >= folgen[art])) {
                ziel[art] = Arrays.copyOfRange(daten, p, p + (int) laenge);
                if (folgen != null) {
                    folgen[art] = nummer;
                }
            }
            p += (int) laenge;
        }
    }

    /** Verwirft die gespeicherten Änderungen. */
    public void zuruecksetzen() {
        Arrays.fill(aenderung, null);
        Arrays.fill(folge, 0L);
        wiederherstellbar = true;
    }

    /**
     * Zustandsdaten für eine erneute Anmeldung: Kennung, Gesamtlänge, dann der Anfangsblock und der Block der
     * Änderungen. Stimmen Datenbank, Sortierung oder Sprache mit dem Anfang überein, bleiben sie im zweiten Block
     * leer.
     */
    public byte[] wiederanmeldung(String neueDatenbank, String neueSprache, byte[] neueSortierung) {
        ByteArrayOutputStream zustand = new ByteArrayOutputStream();
        zustand.write(1);
        // Placeholder for the total length, filled in once both blocks are written.
        zustand.writeBytes(new byte[4]);
        block(zustand, datenbank, sortierung, sprache, anfang);
        // Values equal to the initial ones are written as an empty name or an empty collation.
        block(zustand, neueDatenbank.equals(datenbank) ? "" : neueDatenbank,
                Arrays.equals(neueSortierung, sortierung) ? new byte[0] : neueSortierung,
                neueSprache.equals(sprache) ? "" : neueSprache, aenderung);
        byte[] token = zustand.toByteArray();
        // The length excludes the identifier byte and the length field itself, hence minus 5.
        schreibe32(token, 1, token.length - 5);
        return token;
    }

    private static void block(ByteArrayOutputStream zustand, String vorDb, byte[] vorCol, String vorLang,
            byte[][] eintraege) {
        ByteArrayOutputStream daten = new ByteArrayOutputStream();
        name(daten, vorDb);
        daten.write(vorCol.length);
        daten.writeBytes(vorCol);
        name(daten, vorLang);
        // Entries are written in ascending type order, skipping empty slots. A length below 0xFF
        // takes one byte; a longer one takes the 0xFF marker plus four bytes, so 300 bytes become
        // FF 2C 01 00 00.
        for (int i = 0; i < eintraege.length; i++) {
            byte[] eintrag = eintraege[i];
            if (eintrag == null) {
                continue;
            }
            daten.write(i);
            if (eintrag.length < 0xFF) {
                daten.write(eintrag.length);
            } else {
                daten.write(0xFF);
                byte[] laenge = new byte[4];
                schreibe32(laenge, 0, eintrag.length);
                daten.writeBytes(laenge);
            }
            daten.writeBytes(eintrag);
        }
        // Each block is prefixed by its own four-byte length.
        byte[] laenge = new byte[4];
        schreibe32(laenge, 0, daten.size());
        zustand.writeBytes(laenge);
        zustand.writeBytes(daten.toByteArray());
    }

    private static void name(ByteArrayOutputStream daten, String name) {
        // Names are cut to 255 UTF-16 units so the count fits one byte; the count is in
        // characters, and twice as many bytes follow.
        String zeichen = name.length() > 0xFF ? name.substring(0, 0xFF) : name;
        daten.write(zeichen.length());
        daten.writeBytes(zeichen.getBytes(StandardCharsets.UTF_16LE));
    }

    private static void schreibe32(byte[] ziel, int i, int wert) {
        // Little-endian, lowest byte first.
        ziel[i] = (byte) wert;
        ziel[i + 1] = (byte) (wert >>> 8);
        ziel[i + 2] = (byte) (wert >>> 16);
        ziel[i + 3] = (byte) (wert >>> 24);
    }
}
