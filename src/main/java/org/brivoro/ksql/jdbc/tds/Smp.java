/*
 * Multiplexes several logical sessions over one Leitung by wrapping each outgoing write in a
 * 16-byte SMP header and sorting incoming packets by their session id. oeffne registers a Sitzung
 * and sends SYN. The session's output stream numbers its DATA packets and waits until the server's
 * announced window allows the next one, while its input stream drains the payloads queued for it.
 * No thread is dedicated to reading: whichever caller needs data or window credit calls pumpe,
 * which reads exactly one packet and files it under its session. The session map, counters and
 * queues are touched only while holding lesesperre.
 */
package org.brivoro.ksql.jdbc.tds;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Baut über einer TDS-Kanalleitung gemultiplexte SQL-Server-Sitzungen (SMP/MARS) auf.
 */
public final class Smp {

    /**
     * Header size in bytes: marker, flags and a 16-bit id, then 32-bit little-endian length,
     * sequence number and window at offsets 4, 8 and 12.
     */
    private static final int KOPF = 16;
    /**
     * Flag bits in header byte 1; pumpe tests DATA and FIN separately, so one packet may carry
     * both.
     */
    private static final int SYN = 0x01;
    private static final int ACK = 0x02;
    private static final int FIN = 0x04;
    private static final int DATA = 0x08;
    /**
     * Credit per window step: the server window starts here, so DATA packets 1 to 4 may go out
     * before any server header arrives, and the local window is advanced to the last received
     * number plus this.
     */
    private static final int FENSTER = 4;
    /**
     * Upper bound on registered sessions; oeffne refuses to open more.
     */
    private static final int SITZUNGSDECKEL = 1024;

    private final Leitung leitung;
    /**
     * One monitor guards the map, every session's counters and queues and the shared input, so
     * only one thread reads a packet at a time.
     */
    private final Object lesesperre = new Object();
    private final Map<Integer, Sitzung> sitzungen = new HashMap<>();
    /**
     * Next session id; it is masked to 16 bits when used because the header has two bytes for it.
     */
    private int naechste;

    public Smp(Leitung leitung) {
        this.leitung = leitung;
    }

    public Sitzung oeffne() throws IOException {
        synchronized (lesesperre) {
            if (sitzungen.size() >= SITZUNGSDECKEL) {
                throw new TdsFehler("Zu viele MARS-Sitzungen");
            }
            // An id still in use by an open session is skipped, so a live session is never replaced.
            int kennung;
            do {
                kennung = naechste++ & 0xFFFF;
            } while (sitzungen.containsKey(kennung));
            Sitzung sitzung = new Sitzung(kennung);
            sitzungen.put(sitzung.kennung, sitzung);
            // SYN carries number 0 and the session's initial window; no reply is awaited before
            // returning.
            sitzung.kopf(SYN, 0, 0);
            return sitzung;
        }
    }

    /**
     * Reads exactly one packet and applies it to its session; callers must hold lesesperre. A
     * packet for another session is queued for that session, so a thread waiting for its own data
     * may fill another session's queue.
     */
    private void pumpe() throws IOException {
        InputStream in = leitung.eingang();
        byte[] kopf = new byte[KOPF];
        lesen(in, kopf, KOPF);
        if ((kopf[0] & 0xFF) != 0x53) {
            throw new TdsFehler("SMP-Paket ohne Kennung 0x53");
        }
        int signale = kopf[1] & 0xFF;
        int kennung = le16(kopf, 2);
        // The length is an unsigned 32-bit value that includes the 16 header bytes, so it is
        // widened with a mask before the range check.
        long laenge = le32(kopf, 4) & 0xFFFFFFFFL;
        int nummer = le32(kopf, 8);
        int fenster = le32(kopf, 12);
        // Accepts 16 (header only, as in an ACK) up to 16 + 32768, and fails before allocating
        // otherwise.
        if (laenge < KOPF || laenge > KOPF + 0x8000) {
            throw new TdsFehler("SMP-Paket mit Länge " + laenge);
        }
        byte[] nutzlast = new byte[(int) laenge - KOPF];
        lesen(in, nutzlast, nutzlast.length);
        // A packet for a session already removed by schliesse (ids below naechste were handed out),
        // such as the server's FIN or late data, is dropped; any other unknown id ends with an
        // exception.
        Sitzung sitzung = sitzungen.get(kennung);
        if (sitzung == null && kennung < naechste) {
            return;
        }
        if (sitzung == null) {
            throw new TdsFehler("SMP-Paket für die unbekannte Sitzung " + kennung);
        }
        // Taking the maximum means a header announcing a smaller window never reduces credit
        // already granted.
        sitzung.serverfenster = Math.max(sitzung.serverfenster, fenster);
        if ((signale & DATA) != 0) {
            sitzung.empfangen = nummer;
            sitzung.eingang.add(nutzlast);
            // Example: with fenster 4, packet 2 gives 2 + 2 >= 4, so fenster becomes 6 and an ACK
            // is sent; packet 3 gives 5 < 6, and packet 4 gives 6 >= 6, raising it to 8.
            if (sitzung.empfangen + 2 >= sitzung.fenster) {
                sitzung.fenster = sitzung.empfangen + FENSTER;
                // kopf writes the current fenster into the header, so the field must be raised
                // first.
                sitzung.kopf(ACK, sitzung.gesendet, 0);
            }
        }
        if ((signale & FIN) != 0) {
            // Once set, the input stream reports end of stream as soon as the queue is empty.
            sitzung.beendet = true;
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; -1 before anzahl bytes arrive becomes
     * an EOFException.
     */
    private static void lesen(InputStream in, byte[] puffer, int anzahl) throws IOException {
        int gelesen = 0;
        while (gelesen < anzahl) {
            int n = in.read(puffer, gelesen, anzahl - gelesen);
            if (n < 0) {
                throw new EOFException("Der Server hat die Verbindung geschlossen");
            }
            gelesen += n;
        }
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int le16(byte[] puffer, int offset) {
        return (puffer[offset] & 0xFF) | ((puffer[offset + 1] & 0xFF) << 8);
    }

    /**
     * The upper half lands in bits 16 to 31, so a set top bit yields a negative int; pumpe masks
     * the length to undo this.
     */
    private static int le32(byte[] puffer, int offset) {
        return le16(puffer, offset) | (le16(puffer, offset + 2) << 16);
    }

    /** Eine logische MARS-Sitzungsleitung. */
    public final class Sitzung implements Kanal {

        final int kennung;
        /**
         * Number of the last DATA packet sent; the next one gets gesendet + 1.
         */
        int gesendet;
        int empfangen;
        /**
         * Highest number this side allows the server; it is written into every header this session
         * sends.
         */
        int fenster = FENSTER;
        /**
         * Highest number the server allows this session to send.
         */
        int serverfenster = FENSTER;
        boolean beendet;
        /**
         * Payloads delivered by pumpe in arrival order; read drains them through aktuell and
         * stelle.
         */
        final ArrayDeque<byte[]> eingang = new ArrayDeque<>();
        private byte[] aktuell;
        private int stelle;

        Sitzung(int kennung) {
            this.kennung = kennung;
        }

        /**
         * Sends a header-only packet of length 16 with the given flags and number and this
         * session's current window, passing true to roh where DATA writes pass false.
         */
        void kopf(int signale, int nummer, int bedarf) throws IOException {
            byte[] kopf = new byte[KOPF];
            kopf[0] = 0x53;
            kopf[1] = (byte) signale;
            kopf[2] = (byte) kennung;
            kopf[3] = (byte) (kennung >>> 8);
            int laenge = KOPF;
            for (int i = 0; i < 4; i++) {
                kopf[4 + i] = (byte) (laenge >>> (8 * i));
                kopf[8 + i] = (byte) (nummer >>> (8 * i));
                kopf[12 + i] = (byte) (fenster >>> (8 * i));
            }
            leitung.roh(kopf, 0, kopf.length, true);
        }

        public int kennung() {
            return kennung;
        }

        @Override
        public void sende(byte typ, byte[] nutzlast, int laenge) throws IOException {
            // Hands over aus, so everything Leitung.sende writes for this message goes out wrapped
            // in DATA packets.
            leitung.sende(typ, nutzlast, laenge, aus, KOPF);
        }

        @Override
        public void sendeAttention() throws IOException {
            leitung.sendeAttention(aus);
        }

        @Override
        public Leitung.Nachricht lies() {
            // Reads one message from ein, which pulls packets from the shared line as it needs
            // them.
            return Leitung.lies(ein);
        }

        /**
         * Sends FIN with the last sent number and removes the session; a failed FIN send is
         * swallowed so that removal still happens.
         */
        public void schliesse() {
            synchronized (lesesperre) {
                try {
                    kopf(FIN, gesendet, 0);
                } catch (IOException e) {
                    // Fehler beim Senden des FIN werden ignoriert.
                }
                sitzungen.remove(kennung);
            }
        }

        private final OutputStream aus = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // A single byte becomes its own DATA packet.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] puffer, int offset, int anzahl) throws IOException {
                synchronized (lesesperre) {
                    int versuche = 0;
                    // Waits for credit: with serverfenster 4 and gesendet 4, packet 5 waits until
                    // a header announcing at least 5 is read. Each pump reads one packet, possibly
                    // for another session; after 100001 pumps without credit it fails.
                    while (gesendet + 1 > serverfenster) {
                        if (versuche++ > 100000) {
                            throw new TdsFehler("Der Server rückt das SMP-Fenster nicht weiter");
                        }
                        pumpe();
                    }
                    gesendet++;
                    // Header and payload are built into one array so that each write goes out in a
                    // single roh call.
                    byte[] paket = new byte[KOPF + anzahl];
                    kopfIn(paket, DATA, gesendet, KOPF + anzahl);
                    System.arraycopy(puffer, offset, paket, KOPF, anzahl);
                    leitung.roh(paket, 0, paket.length, false);
                }
            }

            @Override
            public void flush() throws IOException {
                // Flushing is an empty roh call with the same true flag that header-only packets
                // use.
                leitung.roh(new byte[0], 0, 0, true);
            }
        };

        /**
         * Same layout as kopf, but written into the caller's buffer with the real total length.
         */
        private void kopfIn(byte[] ziel, int signale, int nummer, int laenge) {
            ziel[0] = 0x53;
            ziel[1] = (byte) signale;
            ziel[2] = (byte) kennung;
            ziel[3] = (byte) (kennung >>> 8);
            for (int i = 0; i < 4; i++) {
                ziel[4 + i] = (byte) (laenge >>> (8 * i));
                ziel[8 + i] = (byte) (nummer >>> (8 * i));
                ziel[12 + i] = (byte) (fenster >>> (8 * i));
            }
        }

        private final InputStream ein = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] puffer = new byte[1];
                // Returns -1 at end of stream, otherwise the byte as a value from 0 to 255.
                return read(puffer, 0, 1) < 0 ? -1 : puffer[0] & 0xFF;
            }

            @Override
            public int read(byte[] puffer, int offset, int laenge) throws IOException {
                synchronized (lesesperre) {
                    // Loops until a payload with unread bytes is current: an empty payload is
                    // skipped, and with an empty queue it reports end after FIN or else pumps one
                    // more packet, which may belong to another session.
                    while (aktuell == null || stelle >= aktuell.length) {
                        aktuell = eingang.poll();
                        stelle = 0;
                        if (aktuell == null) {
                            if (beendet) {
                                return -1;
                            }
                            pumpe();
                        }
                    }
                    // Returns at most what remains of the current payload, so one read never spans
                    // two packets.
                    int n = Math.min(laenge, aktuell.length - stelle);
                    System.arraycopy(aktuell, stelle, puffer, offset, n);
                    stelle += n;
                    return n;
                }
            }
        };
    }
}
