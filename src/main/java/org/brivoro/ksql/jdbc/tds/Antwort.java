/*
 * Turns the token stream of one server response into events: column metadata, rows, completion
 * records and the end of the response. Each naechstes call reads tokens until one yields an event.
 * Other tokens, such as errors, messages, return values, table names and column info, are
 * collected in the public fields. Login, environment, feature and session-state tokens write into
 * the shared Sitzung, and later tokens depend on it: the encryption level set by FEATUREEXTACK
 * decides whether COLMETADATA carries a key table. Rows are decoded against the spalten array from
 * the latest column metadata, so they must come after it.
 */
package org.brivoro.ksql.jdbc.tds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Liest die Antwort eines Befehls Token für Token. Die Werte einer Zeile
 * liegen bis zum nächsten {@link #naechstes()} in {@link #zeile}.
 */
public final class Antwort {

    /**
     * Events returned by naechstes; everything else is stored as a side effect.
     */
    public enum Ereignis { SPALTEN, ZEILE, FERTIG, ENDE }

    /**
     * Bit masks for doneStatus; DONE_COUNT marks doneZeilen as meaningful, DONE_MORE that more
     * results follow.
     */
    public static final int DONE_MORE = 0x0001, DONE_ERROR = 0x0002, DONE_COUNT = 0x0010, DONE_ATTN = 0x0020;

    private final Leser leser;
    private final Sitzung sitzung;

    /**
     * Starts empty, so a row token before any metadata yields an empty row; a NoMetaData token
     * leaves the previous columns in place.
     */
    public Spalte[] spalten = new Spalte[0];
    /**
     * A fresh array is created for every row, so a caller holding the old array keeps its values
     * after the next row.
     */
    public Object[] zeile;
    /** DONE/DONEPROC/DONEINPROC: Token, Status, Befehl, Zeilen. */
    public int doneToken, doneStatus, doneBefehl;
    public long doneZeilen;
    /**
     * Both lists stop growing at 10,000 entries each, counted separately; later tokens are still
     * read but dropped.
     */
    public final List<Meldung> fehler = new ArrayList<>();
    public final List<Meldung> meldungen = new ArrayList<>();
    /**
     * Stays null until a return-status token is seen.
     */
    public Integer rueckgabestatus;
    /**
     * Capped at 0xFFFF entries by liesRueckgabewert.
     */
    public final List<Rueckgabewert> rueckgabewerte = new ArrayList<>();
    /** Namen der Referenztabellen aus TABNAME-Token. */
    public String[] tabellen = new String[0];
    /** Daten aus dem SSPI-Token. */
    public byte[] sspi;
    /** FEDAUTHINFO: Angaben je Kennung. */
    public Map<Integer, String> fedauthinfo;

    /**
     * For an encrypted output parameter, wert holds the value still in its transmitted form; it is
     * never decrypted here.
     */
    public record Rueckgabewert(int stelle, String name, Spalte spalte, Object wert) {
    }

    /**
     * Once set, naechstes returns ENDE without touching the reader again.
     */
    private boolean ende;

    public Antwort(Leitung.Nachricht nachricht, Sitzung sitzung) {
        this.leser = new Leser(nachricht);
        this.sitzung = sitzung;
    }

    public boolean amEnde() {
        return ende;
    }

    /** Liest den Rest der Antwort in den Speicher. */
    public void puffere() throws IOException {
        if (!ende) {
            leser.puffere();
        }
    }

    /**
     * Liest bis zum nächsten Ereignis. Bei {@link Ereignis#ZEILE} liegt die Zeile
     * in {@link #zeile}; bei {@link Ereignis#FERTIG} in den DONE-Feldern. Nach dem
     * Symbol {@link Ereignis#ENDE} ist die Antwort zu Ende.
     */
    public Ereignis naechstes() throws IOException {
        if (ende) {
            return Ereignis.ENDE;
        }
        while (true) {
            // Running out of message data ends the response even if no final DONE token came.
            if (leser.amEnde()) {
                ende = true;
                return Ereignis.ENDE;
            }
            int t = leser.u8();
            switch (t) {
                // A NoMetaData marker yields no event, so the loop simply reads the next token.
                case 0x81 -> { if (liesSpalten()) { return Ereignis.SPALTEN; } }
                case 0xA4 -> liesTabellen();
                case 0xA5 -> liesSpalteninfo();
                case 0xA9 -> leser.ueberspringe(leser.u16()); // ORDER
                // 0xAA is an error and 0xAB an informational message; both share one layout.
                case 0xAA, 0xAB -> liesMeldung(t == 0xAA);
                case 0xAC -> liesRueckgabewert();
                case 0xAD -> liesAnmeldebestaetigung();
                case 0xE4 -> liesSitzungszustand();
                case 0x79 -> rueckgabestatus = leser.i32();
                case 0xAE -> { // FEATUREEXTACK: Zustimmungen aus dem Anmelden
                    // At most 256 features are read; the 0xFF terminator usually ends the loop
                    // earlier.
                    for (int i = 0; i < 256; ++i) {
                        int merkmal = leser.u8();
                        if (merkmal == 0xFF) {
                            break;
                        }
                        long laenge = leser.u32();
                        // The length is checked before allocating, so a bogus length cannot force
                        // a huge buffer; the limit is 64 KiB per feature.
                        if (laenge > 65536L) {
                            throw new TdsFehler("FEATUREEXTACK mit " + laenge + " Byte");
                        }
                        byte[] daten = leser.bytes((int) laenge);
                        sitzung.erweiterungen.put(merkmal, daten);
                        // The first byte of feature 0x04 becomes the encryption level; any value
                        // above 0 makes COLMETADATA and return values carry encryption metadata.
                        if (merkmal == 0x04 && daten.length >= 1) {
                            sitzung.spaltenverschluesselung = daten[0] & 0xFF;
                        }
                    }
                }
                case 0xD1 -> { // ROW
                    // Values are read strictly in column order, because each wert call consumes
                    // that column's bytes.
                    zeile = new Object[spalten.length];
                    for (int i = 0; i < spalten.length; ++i) {
                        zeile[i] = wert(spalten[i]);
                    }
                    return Ereignis.ZEILE;
                }
                case 0xD2 -> { // NBCROW
                    // One null bit per column, rounded up to whole bytes: 10 columns need (10+7)/8
                    // = 2 bytes, and column 9 is bit 1 of byte 1. A set bit means null, and no
                    // value bytes are read for that column.
                    int bytes = (spalten.length + 7) / 8;
                    byte[] bitmaske = leser.bytes(bytes);
                    zeile = new Object[spalten.length];
                    for (int i = 0; i < spalten.length; ++i) {
                        zeile[i] = (bitmaske[i / 8] & (1 << (i % 8))) != 0 ? null : wert(spalten[i]);
                    }
                    return Ereignis.ZEILE;
                }
                case 0xE3 -> liesUmgebung();
                case 0xED -> sspi = leser.bytes(leser.u16()); // SSPI
                case 0xEE -> liesFedauthinfo();
                // The token itself is kept in doneToken, so callers can tell DONE, DONEPROC and
                // DONEINPROC apart.
                case 0xFD, 0xFE, 0xFF -> { // DONE, DONEPROC, DONEINPROC
                    doneToken = t;
                    doneStatus = leser.u16();
                    doneBefehl = leser.u16();
                    doneZeilen = leser.i64();
                    return Ereignis.FERTIG;
                }
                // An unknown token has no known length and cannot be skipped, so reading stops.
                default -> throw new TdsFehler("Token 0x" + Integer.toHexString(t));
            }
        }
    }

    /**
     * The payload starts with a 4-byte little-endian entry count, followed by 9-byte entries of
     * id, length and offset, where offsets count from the payload start. With 2 entries, the
     * headers fill bytes 4 to 21, so the payload must hold at least 22 bytes.
     */
    private void liesFedauthinfo() throws IOException {
        long laenge = leser.u32();
        // At least 4 bytes are needed to read the entry count.
        if (laenge < 4 || laenge > 65536L) {
            throw new TdsFehler("FEDAUTHINFO mit " + laenge + " Byte");
        }
        byte[] daten = leser.bytes((int) laenge);
        long angaben = daten[0] & 0xFFL | (daten[1] & 0xFFL) << 8 | (daten[2] & 0xFFL) << 16
                | (daten[3] & 0xFFL) << 24;
        if (angaben > 16 || 4 + angaben * 9 > daten.length) {
            throw new TdsFehler("FEDAUTHINFO mit " + angaben + " Angaben");
        }
        fedauthinfo = new HashMap<>();
        for (int i = 0; i < angaben; ++i) {
            int kopf = 4 + i * 9;
            int kennung = daten[kopf] & 0xFF;
            int angabenlaenge = daten[kopf + 1] & 0xFF | (daten[kopf + 2] & 0xFF) << 8
                    | (daten[kopf + 3] & 0xFF) << 16 | (daten[kopf + 4] & 0xFF) << 24;
            int versatz = daten[kopf + 5] & 0xFF | (daten[kopf + 6] & 0xFF) << 8
                    | (daten[kopf + 7] & 0xFF) << 16 | (daten[kopf + 8] & 0xFF) << 24;
            // Adding as long keeps versatz plus angabenlaenge from overflowing; a set top byte shows up
            // as a negative int and is rejected.
            if (angabenlaenge < 0 || versatz < 0 || versatz + (long) angabenlaenge > daten.length) {
                throw new TdsFehler("FEDAUTHINFO-Angabe ausserhalb");
            }
            // A repeated id overwrites the earlier entry.
            fedauthinfo.put(kennung, new String(daten, versatz, angabenlaenge, StandardCharsets.UTF_16LE));
        }
    }

    /**
     * Plain columns are read directly. Encrypted columns are read in the transmitted format stored
     * in spalte.leitung, and the resulting byte array is handed to the session's decryptor.
     */
    private Object wert(Spalte spalte) throws IOException {
        // im Klartext übertragene Spalte (nicht verschlüsselt gespeichert):
        if (spalte.leitung == null) {
            return Typen.liesWert(leser, spalte);
        }
        Object zwischen = Typen.liesWert(leser, spalte.leitung);
        if (zwischen == null) {
            return null;
        }
        if (sitzung.entschluesseler == null) {
            // ohne Entschlüsseler: verschlüsselte Bytes zurückgeben
            return zwischen;
        }
        return sitzung.entschluesseler.entschluessle(spalte, (byte[]) zwischen);
    }

    /**
     * The table is a u16 count, capped at 4096, then per key three i32 fields, an 8-byte metadata
     * version and a u8 count of values; each value has u16-length bytes and three strings.
     */
    private Spalte.Schluessel[] liesSchluesseltabelle() throws IOException {
        int anzahl = leser.u16();
        if (anzahl > 4096) {
            throw new TdsFehler(anzahl + " Spaltenschlüssel");
        }
        Spalte.Schluessel[] schluessel = new Spalte.Schluessel[anzahl];
        for (int k = 0; k < anzahl; ++k) {
            Spalte.Schluessel s = new Spalte.Schluessel();
            s.datenbank = leser.i32();
            s.kennung = leser.i32();
            s.fassung = leser.i32();
            s.metadatenfassung = leser.bytes(8);
            int werteanzahl = leser.u8();
            for (int w = 0; w < werteanzahl; ++w) {
                byte[] wert = leser.bytes(leser.u16());
                String speicher = leser.bText();
                String pfad = leser.usText();
                String algorithmus = leser.bText();
                s.werte.add(new Spalte.Schluessel.Wert(wert, speicher, pfad, algorithmus));
            }
            schluessel[k] = s;
        }
        return schluessel;
    }

    /**
     * Liest die Metadaten einer verschlüsselten Spalte: Ordinalnummer (nur bei
     * COLMETADATA), Benutzertyp, Ursprungstypdaten und Verschlüsselungsdaten.
     */
    private Spalte liesKryptoMetadaten(Spalte mitName, Spalte.Schluessel[] schluessel,
            boolean mitOrdinalnummer) throws IOException {
        // Return values carry no ordinal, so -1 ensures no key is assigned to them.
        int ordinal = mitOrdinalnummer ? leser.u16() : -1;
        Spalte ursprung = new Spalte();
        ursprung.benutzertyp = leser.i32();
        Typen.liesTypinfo(leser, ursprung);
        Spalte.Chiffre chiffre = new Spalte.Chiffre();
        chiffre.algorithmus = leser.u8();
        if (chiffre.algorithmus == 0) {
            chiffre.algorithmusname = leser.bText();
        }
        chiffre.art = leser.u8();
        chiffre.normform = leser.u8();
        // The ordinal indexes the key table read just before the columns, so it must lie inside
        // that table.
        if (schluessel != null && ordinal >= 0) {
            if (ordinal >= schluessel.length) {
                throw new TdsFehler("Spaltenschlüssel " + ordinal + " fehlt in der CEK-Tabelle");
            }
            chiffre.schluessel = schluessel[ordinal];
        }
        // The flags are copied from the transmitted column, so the 0x800 marker remains visible on
        // the returned column.
        ursprung.merkmale = mitName.merkmale;
        // Werte werden im Leitungsformat der übertragenen Spalte gelesen
        ursprung.leitung = mitName;
        ursprung.chiffre = chiffre;
        return ursprung;
    }

    /**
     * The payload is a u16 byte count, then per table a u8 part count and the parts as u16-length
     * text. Parts are bracketed and have ']' doubled, so the parts dbo and a]b become
     * [dbo].[a]]b].
     */
    private void liesTabellen() throws IOException {
        int byteanzahl = leser.u16();
        ArrayList<String> tabellen = new ArrayList<>();
        int gelesen = 0;
        while (gelesen < byteanzahl) {
            int teile = leser.u8();
            ++gelesen;
            StringBuilder bezeichner = new StringBuilder();
            for (int i = 0; i < teile; ++i) {
                String teil = leser.usText();
                // Counts 2 length bytes plus 2 bytes per UTF-16 unit, matching what usText
                // consumed.
                gelesen += 2 + 2 * teil.length();
                bezeichner.append(i > 0 ? "." : "").append('[')
                        .append(teil.replace("]", "]]")).append(']');
            }
            // Names beyond 4096 are still read, to stay aligned, but dropped.
            if (tabellen.size() < 4096) {
                tabellen.add(bezeichner.toString());
            }
        }
        // Only exact consumption is accepted; overreading past the declared length is caught here
        // after the fact.
        if (gelesen != byteanzahl) {
            throw new TdsFehler("TABNAME mit falscher Länge");
        }
        this.tabellen = tabellen.toArray(new String[0]);
    }

    /** Markierungen je Ergebnisspalte: Referenztabelle und beschreibbar-Flags. */
    private void liesSpalteninfo() throws IOException {
        int byteanzahl = leser.u16();
        int gelesen = 0;
        // Each entry holds a 1-based column number, a table number and a flag byte.
        while (gelesen < byteanzahl) {
            int nummer = leser.u8();
            int tabelle = leser.u8();
            int merkmal = leser.u8();
            gelesen += 3;
            String basisname = null;
            if ((merkmal & 0x20) != 0) { // mit abweichendem Basisnamen
                basisname = leser.bText();
                // 1 length byte plus 2 bytes per character.
                gelesen += 1 + 2 * basisname.length();
            }
            // Entries naming a nonexistent column are read but ignored.
            if (nummer >= 1 && nummer <= spalten.length) {
                Spalte spalte = spalten[nummer - 1];
                spalte.tabellenNr = tabelle;
                spalte.info = merkmal;
                spalte.basisname = basisname;
            }
        }
        if (gelesen != byteanzahl) {
            throw new TdsFehler("COLINFO mit falscher Länge");
        }
    }

    /** Spaltenbeschreibung; {@code true} bei Metadaten, {@code false} bei NoMetaData. */
    private boolean liesSpalten() throws IOException {
        int anzahl = leser.u16();
        // 0xFFFF marks NoMetaData: the previous columns stay valid.
        if (anzahl == 0xFFFF) {
            return false;
        }
        if (anzahl > 4096) {
            throw new TdsFehler(anzahl + " Spalten");
        }
        // The key table comes before the column definitions only when FEATUREEXTACK enabled
        // encryption.
        Spalte.Schluessel[] schluessel = sitzung.spaltenverschluesselung > 0 ? liesSchluesseltabelle() : null;
        Spalte[] neueSpalten = new Spalte[anzahl];
        for (int i = 0; i < anzahl; ++i) {
            Spalte spalte = new Spalte();
            spalte.benutzertyp = leser.i32();
            spalte.merkmale = leser.u16();
            Typen.liesTypinfo(leser, spalte);
            // Flag 0x800 marks an encrypted column; it is replaced by a Spalte describing the
            // original type, and the name is read afterwards into the replacement.
            if (schluessel != null && (spalte.merkmale & 0x800) != 0) {
                spalte = liesKryptoMetadaten(spalte, schluessel, true);
            }
            spalte.name = leser.bText();
            neueSpalten[i] = spalte;
        }
        // Assigned only after every column was read, so a failure part-way leaves the previous
        // metadata intact.
        spalten = neueSpalten;
        return true;
    }

    private void liesMeldung(boolean istFehler) throws IOException {
        int gesamt = leser.u16();
        int nummer = leser.i32();
        int status = leser.u8();
        int klasse = leser.u8();
        String text = leser.usText();
        String server = leser.bText();
        String verfahren = leser.bText();
        int zeile = leser.i32();
        // Bytes the fields actually used. For example, a text of 5 characters, a server name of 3
        // and an empty procedure name give 4+1+1+2+10+1+6+1+0+4 = 30. Any excess declared in
        // gesamt is skipped; a smaller gesamt is not checked.
        int gelesen = 4 + 1 + 1 + 2 + 2 * text.length() + 1 + 2 * server.length() + 1 + 2 * verfahren.length() + 4;
        if (gesamt > gelesen) {
            leser.ueberspringe(gesamt - gelesen);
        }
        int zaehler = istFehler ? fehler.size() : meldungen.size();
        if (zaehler < 10_000) {
            // Only errors are searched for an appended SQLSTATE.
            boolean sqlstateImText = sitzung.istKsql() || sitzung.programm.isEmpty() && sitzung.unterbau == 3;
            Meldung meldung = Meldung.von(nummer, status, klasse, text, server, verfahren, zeile,
                    istFehler && sqlstateImText);
            if (istFehler) {
                fehler.add(meldung);
            } else {
                meldungen.add(meldung);
            }
        }
    }

    /**
     * Sitzungszustand-Token: Änderungen am serverseitigen Sitzungszustand; sie
     * werden an den Wiederherstellungsbaustein weitergegeben.
     */
    private void liesSitzungszustand() throws IOException {
        long laenge = leser.u32();
        // Capped at 1 MiB. The bytes are consumed even without a wiederherstellung, so the stream
        // stays aligned.
        if (laenge > 1048576L) {
            throw new TdsFehler("SESSIONSTATE mit " + laenge + " Byte");
        }
        byte[] daten = leser.bytes((int) laenge);
        if (sitzung.wiederherstellung != null) {
            sitzung.wiederherstellung.liesZustand(daten);
        }
    }

    private void liesUmgebung() throws IOException {
        // The whole payload is read first, so unknown change types are skipped cleanly.
        byte[] daten = leser.bytes(leser.u16());
        if (daten.length == 0) {
            return;
        }
        int art = daten[0] & 0xFF;
        switch (art) {
            // For database, language and packet size, the new value starts at offset 1; the old
            // value after it is ignored.
            case 1, 2, 4 -> {
                String neuerWert = bText(daten, 1);
                if (art == 1) {
                    sitzung.datenbank = neuerWert;
                } else if (art == 2) {
                    sitzung.sprache = neuerWert;
                } else {
                    try {
                        // The packet size arrives as decimal text.
                        sitzung.paketgroesse = Integer.parseInt(neuerWert);
                    } catch (NumberFormatException e) {
                        throw new TdsFehler("Paketgrösse " + neuerWert);
                    }
                }
            }
            case 7 -> { // SQLCOLLATION
                int laenge = daten.length > 1 ? daten[1] & 0xFF : 0;
                // The collation is taken only when its new value is exactly 5 bytes; otherwise the
                // session keeps the old one.
                if (laenge == 5 && daten.length >= 7) {
                    sitzung.sortierung = Arrays.copyOfRange(daten, 2, 7);
                    sitzung.zeichensatz = Sortierung.zeichensatz(sitzung.sortierung);
                }
            }
            case 8, 11 -> { // BEGIN_TRANS, ENLIST_DTC_TRANS
                // The 8-byte new value is little-endian: the loop starts at daten[9] as the most
                // significant byte.
                if ((daten.length > 1 ? daten[1] & 0xFF : 0) == 8 && daten.length >= 10) {
                    long id = 0;
                    for (int i = 7; i >= 0; --i) {
                        id = (id << 8) | (daten[2 + i] & 0xFF);
                    }
                    sitzung.transaktion = id;
                }
            }
            // These change types clear the transaction id to 0.
            case 9, 10, 12, 17 -> sitzung.transaktion = 0; // Transaktion beendet
            case 18 -> { // Sitzungszustand zurücksetzen
                if (sitzung.wiederherstellung != null) {
                    sitzung.wiederherstellung.zuruecksetzen();
                }
            }
            default -> { } // unbekannt: ignorieren
        }
    }

    private static String bText(byte[] daten, int versatz) throws TdsFehler {
        // Layout is a count byte at versatz, then that many UTF-16LE characters.
        int zeichen = daten[versatz] & 0xFF;
        if (versatz + 1 + 2 * zeichen > daten.length) {
            throw new TdsFehler("ENVCHANGE zu kurz");
        }
        return new String(daten, versatz + 1, 2 * zeichen, StandardCharsets.UTF_16LE);
    }

    /**
     * The layout is an interface byte (skipped), a 4-byte big-endian TDS version, a u8 character
     * count, the program name, then major, minor and a big-endian 2-byte build. Build bytes 0x0F
     * 0x00 0x10 0x04 give "15.00.4100".
     */
    private void liesAnmeldebestaetigung() throws IOException {
        byte[] daten = leser.bytes(leser.u16());
        // 10 bytes is the size with an empty name: 1+4+1+4.
        if (daten.length < 10) {
            throw new TdsFehler("LOGINACK zu kurz");
        }
        sitzung.tdsFassung = (daten[1] & 0xFF) << 24 | (daten[2] & 0xFF) << 16
                | (daten[3] & 0xFF) << 8 | (daten[4] & 0xFF);
        int zeichen = daten[5] & 0xFF;
        if (6 + 2 * zeichen + 4 > daten.length) {
            throw new TdsFehler("LOGINACK zu kurz");
        }
        sitzung.programm = new String(daten, 6, 2 * zeichen, StandardCharsets.UTF_16LE)
                .replace("\0", ""); // Nullbytes entfernen
        int versatz = 6 + 2 * zeichen;
        sitzung.fassung = String.format("%02d.%02d.%04d", daten[versatz] & 0xFF,
                daten[versatz + 1] & 0xFF, (daten[versatz + 2] & 0xFF) << 8 | (daten[versatz + 3] & 0xFF));
    }

    private void liesRueckgabewert() throws IOException {
        // Layout is the ordinal, name, status byte, user type, flags, type info, optional
        // encryption metadata and then the value.
        int stelle = leser.u16();
        String name = leser.bText();
        leser.u8(); // Statusbyte (Ausgabeparameter)
        Spalte spalte = new Spalte();
        spalte.name = name;
        spalte.benutzertyp = leser.i32();
        spalte.merkmale = leser.u16();
        Typen.liesTypinfo(leser, spalte);
        // Ausgabeparameter können verschlüsselt sein (CEK-Metadaten)
        if (sitzung.spaltenverschluesselung > 0 && (spalte.merkmale & 0x800) != 0) {
            // No key table is passed, so chiffre.schluessel stays unset for output parameters.
            Spalte ursprung = liesKryptoMetadaten(spalte, null, false);
            ursprung.name = name;
            spalte = ursprung;
        }
        // For encrypted parameters, the value is read in transmitted form and kept undecrypted,
        // unlike row values read through wert.
        Object wert = spalte.leitung != null ? Typen.liesWert(leser, spalte.leitung) : Typen.liesWert(leser, spalte);
        if (rueckgabewerte.size() < 0xFFFF) {
            rueckgabewerte.add(new Rueckgabewert(stelle, name, spalte, wert));
        }
    }

    /** Liest die restliche Antwort bis zum Ende. */
    public void liesZuEnde() throws IOException {
        // Driving naechstes means session changes and messages in the rest of the response still
        // take effect.
        while (naechstes() != Ereignis.ENDE) {
            // eingelesene Zeilen werden verworfen
        }
    }
}
