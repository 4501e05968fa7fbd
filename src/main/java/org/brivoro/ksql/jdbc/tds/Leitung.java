package org.brivoro.ksql.jdbc.tds;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Eine TDS-Leitung zu einem SQL Server: gerahmte Pakete über einen Socket,
 * wahlweise durch einen TLS-Tunnel.
 */
public final class Leitung implements AutoCloseable, Kanal {

    public static final byte SQL_BATCH = 0x01, RPC = 0x03, ANTWORT = 0x04, ATTENTION = 0x06,
        BULK_LOAD = 0x07, TRANSAKTION = 0x0E, LOGIN7 = 0x10, PRELOGIN = 0x12;

    private static final int KOPF = 8;
    /** Die grösste Portion, die TLS 1.2 in einem Rutsch will. */
    public static final int TLS_RECORD = 16384;
    /** Die grösste Portion, die unter TLS 1.3 in einem Rutsch verschickt wird. */
    public static final int TLS13_RECORD = 16367;

    private final Socket socket;
    /** Schützt das Schreiben auf den gemeinsamen Ausgang. */
    private final ReentrantLock schreibsperre = new ReentrantLock();
    private InputStream ein;
    private OutputStream aus;
    private InputStream tcpEin;
    private OutputStream tcpAus;
    private int paketgroesse = 4096;
    /** Die grösste Portion, die der TLS-Kanal in einem Rutsch will: 16367 unter TLS 1.3,
        sonst 16384. */
    private int tlsDeckel = TLS_RECORD;
    private byte paketnummer;

    private Leitung(Socket socket) throws IOException {
        this.socket = socket;
        this.tcpEin = socket.getInputStream();
        this.tcpAus = socket.getOutputStream();
        this.ein = tcpEin;
        this.aus = tcpAus;
    }

    public static Leitung verbinde(String host, int port, int fristMs) throws IOException {
        Socket s = SocketChannel.open().socket();
        try {
            s.setTcpNoDelay(true);
            s.setKeepAlive(true);
            s.connect(new InetSocketAddress(host, port), fristMs);
            return new Leitung(s);
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    public void setzePaketgroesse(int groesse) {
        // Nur innerhalb des Erlaubten, sonst bleibt die bisherige Grösse
        if (groesse >= 512 && groesse <= 32767) this.paketgroesse = groesse;
    }

    public int paketgroesse() { return paketgroesse; }

    public void setzeLesefrist(int msGesamt) throws IOException {
        socket.setSoTimeout(msGesamt);
    }

    public int lesefrist() throws IOException {
        return socket.getSoTimeout();
    }

    // ---- ausgehend ----

    /** Schickt eine Nachricht in ein oder mehrere Pakete gerahmt. */
    @Override
    public void sende(byte typ, byte[] daten, int laenge) throws IOException {
        sende(typ, daten, laenge, aus, 0);
    }

    /** Wie sende(), aber über einen bestimmten Ausgang; {@code tlsKopf} Bytes der TLS-Portion
        bleiben frei. Gesperrt wird nur, wenn es der eigene Ausgang ist. */
    void sende(byte typ, byte[] daten, int laenge, OutputStream ausgang, int tlsKopf)
            throws IOException {
        boolean direkt = ausgang == aus;
        if (direkt) schreibsperre.lock();
        try {
            // Über TLS begrenzt nicht nur die Paketgrösse, sondern auch die grösste TLS-Portion
            int paket = aus == tcpAus
                ? paketgroesse : Math.min(paketgroesse, tlsDeckel - tlsKopf);
            int nutzlast = paket - KOPF;
            int a = 0;
            paketnummer = 1;
            byte[] ausSpeicher = new byte[paket];
            do {
                int n = Math.min(nutzlast, laenge - a);
                boolean letztes = a + n >= laenge;
                schreibeKopf(ausSpeicher, typ, letztes ? (byte)0x01 : 0x00, KOPF + n);
                System.arraycopy(daten, a, ausSpeicher, KOPF, n);
                ausgang.write(ausSpeicher, 0, KOPF + n);
                a += n;
            } while (a < laenge);
            ausgang.flush();
        } finally {
            if (direkt) schreibsperre.unlock();
        }
    }

    @Override
    public void sendeAttention() throws IOException { sendeAttention(aus); }

    /** Schickt ein ATTENTION-Paket über den angegebenen Ausgang. */
    void sendeAttention(OutputStream ausgang) throws IOException {
        boolean direkt = ausgang == aus;
        if (direkt) schreibsperre.lock();
        try {
            byte[] k = new byte[KOPF];
            k[0] = ATTENTION;
            k[1] = 0x01; // EOM
            k[3] = KOPF;
            k[6] = 1;
            ausgang.write(k, 0, KOPF);
            ausgang.flush();
        } finally {
            if (direkt) schreibsperre.unlock();
        }
    }

    /** Schreibt Rohbytes unter demselben Schloss wie die Pakete. {@code sofort}: danach
        wird der Ausgang geleert. */
    void roh(byte[] daten, int a, int n, boolean sofort) throws IOException {
        schreibsperre.lock();
        try {
            aus.write(daten, a, n);
            if (sofort) aus.flush();
        } finally {
            schreibsperre.unlock();
        }
    }

    /** Der aktuelle Eingang - roh oder durch TLS. */
    InputStream eingang() { return ein; }

    private void schreibeKopf(byte[] p, byte typ, byte status, int laenge) {
        p[0] = typ;
        p[1] = status;
        p[2] = (byte)(laenge >>> 8);
        p[3] = (byte)laenge;
        p[4] = 0; p[5] = 0; // SPID
        p[6] = paketnummer++;
        p[7] = 0;
    }

    // ---- eingehend ----

    /** Die nächste Antwortnachricht, Paket für Paket nachzuziehen. */
    @Override
    public Nachricht lies() { return new Nachricht(ein); }

    /** Wie lies(), aber über einen bestimmten Eingang. */
    static Nachricht lies(InputStream eingang) { return new Nachricht(eingang); }

    // ---- Tunnel ----

    /** Führt den TLS-Handschlag in PRELOGIN-Paketen und verschlüsselt danach direkt auf TCP. */
    public void starteTls(String host, boolean zertifikatAus) throws IOException {
        SSLEngine maschine = maschine(host, zertifikatAus, new String[]{"TLSv1.2"}, null);
        var hs = new Handschlag(tcpEin, tcpAus);
        TlsStrom tls = new TlsStrom(maschine, hs.ein, hs.aus);
        tls.handschlag();
        tls.wechsle(tcpEin, tcpAus);
        this.ein = tls.ein;
        this.aus = tls.aus;
    }

    /** Der strikte Weg: TLS 1.3 oder 1.2 mit dem Anwendungsprotokoll "tds/8.0", der
        Handschlag läuft ohne Rahmen direkt über die Leitung. */
    public void starteTlsStrikt(String host, boolean zertifikatAus) throws IOException {
        SSLEngine maschine = maschine(host, zertifikatAus,
            new String[]{"TLSv1.3", "TLSv1.2"}, "tds/8.0");
        TlsStrom tls = new TlsStrom(maschine, tcpEin, tcpAus);
        tls.handschlag();
        this.ein = tls.ein;
        this.aus = tls.aus;
        // Unter TLS 1.3 ist die Portion 17 Byte kleiner
        this.tlsDeckel = "TLSv1.3".equals(maschine.getSession().getProtocol())
            ? TLS13_RECORD : TLS_RECORD;
    }

    /** Die grösste Portion, die der Kanal in einem Rutsch haben will. */
    public int tlsDeckel() { return tlsDeckel; }

    private SSLEngine maschine(String host, boolean zertifikatAus, String[] protokolle,
            String alpn) throws IOException {
        try {
            SSLContext ctx;
            if (zertifikatAus) {
                ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[]{ new AllesVertrauen() }, null);
            } else {
                ctx = SSLContext.getDefault();
            }
            // mit host/port im Namen, damit Endpunktidentifikation und SNI stimmig sind
            SSLEngine e = ctx.createSSLEngine(host, socket.getPort());
            e.setUseClientMode(true);
            e.setEnabledProtocols(protokolle);
            SSLParameters p = e.getSSLParameters();
            if (!zertifikatAus) p.setEndpointIdentificationAlgorithm("HTTPS");
            if (alpn != null) p.setApplicationProtocols(new String[]{alpn});
            e.setSSLParameters(p);
            return e;
        } catch (GeneralSecurityException ex) {
            throw new SSLException("TLS liess sich nicht einrichten: " + ex.getMessage(), ex);
        }
    }

    /** Nach der verschlüsselten Anmeldung geht es unverschlüsselt über TCP weiter. */
    public void nurAnmeldungVerschluesselt() {
        this.ein = tcpEin;
        this.aus = tcpAus;
    }

    @Override
    public void close() {
        try { socket.close(); } catch (IOException ignoriert) { }
    }

    public boolean offen() { return !socket.isClosed(); }

    /** Prüft ohne zu blockieren, ob auf der Leitung etwas ansteht oder der Server sie
        geschlossen hat. Ein Fehler gilt ebenfalls als Abbruch. */
    public boolean abgebrochen() {
        var kanal = socket.getChannel();
        if (kanal == null) return false;
        try {
            synchronized (kanal.blockingLock()) {
                kanal.configureBlocking(false);
                try {
                    return kanal.read(ByteBuffer.allocate(1)) != 0;
                } finally {
                    kanal.configureBlocking(true);
                }
            }
        } catch (IOException | RuntimeException e) {
            return true;
        }
    }

    // ---- Nachricht lesen ----

    /** Eine typisierte Paketkette als ein durchgehender Bytestrom.

        Standardmässig wird Paket für Paket vom Eingang gelesen. Nach {@link #puffere()}
        liegt der Rest der Nachricht in einem Stück im Arbeitsspeicher. */
    public static final class Nachricht {
        private final InputStream ein;
        private final byte[] kopf = new byte[KOPF];
        private int rest;
        private boolean letztes;
        private boolean begonnen;
        private byte typ;
        /** Der gepufferte Rest der Nachricht, oder null, solange vom Eingang gelesen wird. */
        private byte[] speicher;
        private int speicherstelle;

        Nachricht(InputStream in) { this.ein = in; }

        /** Eine Antwort, die schon ganz im Arbeitsspeicher liegt. */
        static Nachricht ausSpeicher(byte[] bytes) {
            Nachricht n = new Nachricht(null);
            n.speicher = bytes;
            n.begonnen = true;
            n.letztes = true;
            n.typ = ANTWORT;
            return n;
        }

        /** Liest alles, was noch kommt, in den Arbeitsspeicher - bis das letzte Paket da ist. */
        public void puffere() throws IOException {
            if (speicher != null) return;
            ByteArrayOutputStream gefangen = new ByteArrayOutputStream();
            byte[] puffer = new byte[8192];
            while (!amEnde()) {
                if (rest == 0) { naechstesPaket(); continue; }
                int n = Math.min(rest, puffer.length);
                lesen(ein, puffer, 0, n);
                rest -= n;
                gefangen.write(puffer, 0, n);
            }
            speicher = gefangen.toByteArray();
            speicherstelle = 0;
        }

        public boolean gepuffert() { return speicher != null; }

        public byte typ() throws IOException {
            if (!begonnen) naechstesPaket();
            return typ;
        }

        private void naechstesPaket() throws IOException {
            lesen(ein, kopf, 0, KOPF);
            int len = ((kopf[2] & 0xFF) << 8) | (kopf[3] & 0xFF);
            // Eine unmögliche Länge bricht mit einem klaren Fehler ab
            if (len < KOPF || len > 32767) throw new TdsFehler("Paket mit ungültiger Länge " + len);
            this.typ = kopf[0];
            this.letztes = (kopf[1] & 0x01) != 0;
            this.rest = len - KOPF;
            this.begonnen = true;
        }

        /** Liest exakt n Bytes ab der aktuellen Position - über Paketgrenzen hinweg. */
        public void lies(byte[] ziel, int a, int n) throws IOException {
            if (speicher != null) {
                if (n > speicher.length - speicherstelle)
                    throw new TdsFehler("Die Antwort endet mitten in einem Wert");
                System.arraycopy(speicher, speicherstelle, ziel, a, n);
                speicherstelle += n;
                return;
            }
            while (n > 0) {
                if (!begonnen || rest == 0) {
                    if (begonnen && letztes) throw new TdsFehler("Die Antwort endet mitten in einem Wert");
                    naechstesPaket();
                    continue;
                }
                int d = Math.min(n, rest);
                lesen(ein, ziel, a, d);
                rest -= d;
                a += d;
                n -= d;
            }
        }

        public int lies() throws IOException { byte[] b = new byte[1]; lies(b, 0, 1); return b[0] & 0xFF; }

        public boolean amEnde() throws IOException {
            if (speicher != null) return speicherstelle >= speicher.length;
            while (!begonnen || rest == 0 && !letztes) naechstesPaket();
            return rest == 0 && letztes;
        }

        /** Verwirft den Rest der Nachricht. */
        public void verwirf() throws IOException {
            if (speicher != null) { speicherstelle = speicher.length; return; }
            byte[] puffer = new byte[4096];
            while (!amEnde()) {
                int n = Math.min(rest, puffer.length);
                lesen(ein, puffer, 0, n);
                rest -= n;
            }
        }

        private static void lesen(InputStream eingang, byte[] ziel, int a, int n) throws IOException {
            while (n > 0) {
                int g = eingang.read(ziel, a, n);
                if (g < 0) throw new EOFException("Der Server hat die Verbindung geschlossen");
                a += g; n -= g;
            }
        }
    }

    // ---- Handschlag-Tunnel: die SSLEngine erwartet ungerahmten Bytestrom ----

    /** Packt die Bytes des TLS-Handschlags in PRELOGIN-Pakete und aus ihnen wieder aus. */
    private static final class Handschlag {
        final InputStream ein;
        final OutputStream aus;

        Handschlag(InputStream eingang, OutputStream ausgang) {
            // Liefert nur die Nutzbytes der eingehenden Pakete
            this.ein = new InputStream() {
                private int rest; // Nutzbytes im aktuellen Paket

                @Override public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
                }

                @Override public int read(byte[] ziel, int a, int n) throws IOException {
                    if (rest == 0) {
                        byte[] kopf = new byte[KOPF];
                        Nachricht.lesen(eingang, kopf, 0, KOPF);
                        int len = ((kopf[2] & 0xFF) << 8) | (kopf[3] & 0xFF);
                        if (len < KOPF || len > 32767)
                            throw new TdsFehler("Paket mit ungültiger Länge " + len + " im TLS-Handschlag");
                        rest = len - KOPF;
                        if (rest == 0) return 0;
                    }
                    int g = eingang.read(ziel, a, Math.min(n, rest));
                    if (g > 0) rest -= g;
                    return g;
                }
            };
            this.aus = new OutputStream() {
                @Override public void write(int b) throws IOException { write(new byte[]{(byte)b}, 0, 1); }

                @Override public void write(byte[] b, int a, int n) throws IOException {
                    for (int j = 0; j < n; j += 4088) {
                        int stueck = Math.min(4088, n - j);
                        byte[] paket = new byte[KOPF + stueck];
                        paket[0] = PRELOGIN;
                        paket[1] = (byte)(j + stueck >= n ? 0x01 : 0x00);
                        paket[2] = (byte)((KOPF + stueck) >>> 8);
                        paket[3] = (byte)(KOPF + stueck);
                        System.arraycopy(b, a + j, paket, KOPF, stueck);
                        ausgang.write(paket);
                    }
                    ausgang.flush();
                }
            };
        }
    }

    /** Die eigentliche Verschlüsselung über eine SSLEngine: Klartext rein, TLS-Records raus
        und umgekehrt. Das Entschlüsseln läuft unter einer eigenen Lesesperre.
        Ein- und Ausgang lassen sich nach dem Handschlag wechseln. */
    private static final class TlsStrom {
        private final SSLEngine maschine;
        private InputStream rohEin;
        private OutputStream rohAus;
        private ByteBuffer netzEin, anwendungEin; // nur unter der Lesesperre benutzt
        private final Object lesesperre = new Object();
        final InputStream ein;
        final OutputStream aus;

        TlsStrom(SSLEngine maschine, InputStream rohEin, OutputStream rohAus) {
            this.maschine = maschine;
            this.rohEin = rohEin;
            this.rohAus = rohAus;
            SSLSession s = maschine.getSession();
            this.netzEin = ByteBuffer.allocate(s.getPacketBufferSize());
            this.netzEin.flip();
            this.anwendungEin = ByteBuffer.allocate(s.getApplicationBufferSize());
            this.anwendungEin.flip();

            this.ein = new InputStream() {
                @Override public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
                }

                @Override public int read(byte[] ziel, int a, int n) throws IOException {
                    synchronized (lesesperre) {
                        while (true) {
                            if (anwendungEin.hasRemaining()) {
                                int c = Math.min(n, anwendungEin.remaining());
                                anwendungEin.get(ziel, a, c);
                                return c;
                            }
                            if (!entschluessle()) return -1;
                        }
                    }
                }
            };
            this.aus = new OutputStream() {
                @Override public void write(int b) throws IOException { write(new byte[]{(byte)b}, 0, 1); }

                @Override public void write(byte[] b, int a, int n) throws IOException {
                    verschluessle(ByteBuffer.wrap(b, a, n));
                }

                @Override public void flush() throws IOException { TlsStrom.this.rohAus.flush(); }
            };
        }

        void wechsle(InputStream rohEin, OutputStream rohAus) {
            this.rohEin = rohEin;
            this.rohAus = rohAus;
        }

        void handschlag() throws IOException {
            maschine.beginHandshake();
            ByteBuffer nichts = ByteBuffer.allocate(0);
            ByteArrayOutputStream gesammelt = new ByteArrayOutputStream();
            for (int schritt = 0; schritt < 1000; schritt++) {
                // Gesammelte Handschlag-Bytes erst schicken, wenn die Maschine nichts mehr
                // zu verpacken hat
                SSLEngineResult.HandshakeStatus hs = maschine.getHandshakeStatus();
                if (hs != SSLEngineResult.HandshakeStatus.NEED_WRAP
                        && hs != SSLEngineResult.HandshakeStatus.NEED_TASK
                        && gesammelt.size() > 0) {
                    rohAus.write(gesammelt.toByteArray(), 0, gesammelt.size());
                    rohAus.flush();
                    gesammelt.reset();
                }
                switch (hs) {
                    case NEED_WRAP: {
                        ByteBuffer aus = ByteBuffer.allocate(maschine.getSession().getPacketBufferSize());
                        SSLEngineResult r = maschine.wrap(nichts, aus);
                        aus.flip();
                        if (aus.hasRemaining()) gesammelt.write(aus.array(), 0, aus.limit());
                        if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                            throw new SSLException("Der Server hat den TLS-Handschlag beendet");
                        }
                        break;
                    }
                    case NEED_UNWRAP: case NEED_UNWRAP_AGAIN: {
                        anwendungEin.compact();
                        SSLEngineResult r = maschine.unwrap(netzEin, anwendungEin);
                        anwendungEin.flip();
                        if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                            nachladen();
                        } else if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                            throw new SSLException("Der Server hat den TLS-Handschlag beendet");
                        }
                        break;
                    }
                    case NEED_TASK: {
                        Runnable aufgabe;
                        while ((aufgabe = maschine.getDelegatedTask()) != null) aufgabe.run();
                        break;
                    }
                    default: return; // NOT_HANDSHAKING oder FINISHED: der Handschlag ist durch
                }
            }
            throw new SSLException("Der TLS-Handschlag endet nicht");
        }

        /** Liest weitere verschlüsselte Bytes vom Rohkanal in netzEin nach. */
        private void nachladen() throws IOException {
            netzEin.compact();
            if (!netzEin.hasRemaining()) {
                // Der Puffer ist voll: verdoppeln
                ByteBuffer groesser = ByteBuffer.allocate(netzEin.capacity() * 2);
                netzEin.flip();
                groesser.put(netzEin);
                netzEin = groesser;
            }
            int g = rohEin.read(netzEin.array(),
                netzEin.arrayOffset() + netzEin.position(), netzEin.remaining());
            if (g < 0) throw new EOFException("Der Server hat die Verbindung im TLS geschlossen");
            netzEin.position(netzEin.position() + g);
            netzEin.flip();
        }

        /** Entschlüsselt, bis mindestens ein Anwendungsbyte lesbar wird; ist der Puffer zu
            klein, wächst er. Gibt {@code false} zurück, wenn TLS geschlossen wurde. */
        private boolean entschluessle() throws IOException {
            while (true) {
                anwendungEin.compact();
                SSLEngineResult r = maschine.unwrap(netzEin, anwendungEin);
                anwendungEin.flip();
                switch (r.getStatus()) {
                    case OK: if (anwendungEin.hasRemaining()) return true; break;
                    case BUFFER_UNDERFLOW: nachladen(); break;
                    case BUFFER_OVERFLOW: {
                        ByteBuffer groesser = ByteBuffer.allocate(anwendungEin.capacity() * 2);
                        groesser.put(anwendungEin);
                        groesser.flip();
                        anwendungEin = groesser;
                        break;
                    }
                    case CLOSED: return false;
                }
            }
        }

        /** Verschlüsselt den Klartext Record für Record und schreibt ihn auf den Rohausgang. */
        private void verschluessle(ByteBuffer klartext) throws IOException {
            ByteBuffer netz = ByteBuffer.allocate(maschine.getSession().getPacketBufferSize());
            while (klartext.hasRemaining()) {
                netz.clear();
                SSLEngineResult r = maschine.wrap(klartext, netz);
                if (r.getStatus() != SSLEngineResult.Status.OK) throw new SSLException("TLS: " + r.getStatus());
                netz.flip();
                rohAus.write(netz.array(), 0, netz.limit());
            }
        }
    }

    /** Nimmt jedes Zertifikat an - nur bei ausgeschalteter Zertifikatsprüfung benutzt. */
    private static final class AllesVertrauen implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] kette, String typ) { }
        public void checkServerTrusted(X509Certificate[] kette, String typ) { }
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
