/*
 * Stand-in, not the product: the TLS side of the stand-in BrivoroSQL server (see Ersatzserver).
 * An SSLEngine in server mode over two byte streams, with plaintext streams on top. During the
 * handshake of TLS inside PRELOGIN the raw streams carry the TLS bytes in type 0x12 packets; then
 * they are switched to the socket itself. The certificate is a self-signed one for localhost that
 * keytool makes when the server first needs it.
 */
package ersatz;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/** TLS über zwei Byteströme: der Handschlag und danach Klartextströme. */
final class Tls {

    static final String KENNWORT = "geheim";

    private final SSLEngine maschine;
    private InputStream roh;
    private OutputStream rohAus;
    private ByteBuffer netz = ByteBuffer.allocate(1 << 16).flip();
    private ByteBuffer klar = ByteBuffer.allocate(1 << 16).flip();

    /** Ein Eingang, der Byte für Byte über das Lesen von Blöcken liest. */
    private abstract static class Eingang extends InputStream {
        @Override
        public int read() throws IOException {
            var b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }
    }

    /** Der Klartext, der ankommt. */
    final InputStream ein = new Eingang() {
        @Override
        public int read(byte[] ziel, int ab, int n) throws IOException {
            while (n > 0 && !klar.hasRemaining()) {
                if (!entpacke()) {
                    return -1;
                }
            }
            int k = Math.min(n, klar.remaining());
            klar.get(ziel, ab, k);
            return k;
        }
    };

    /** Der Klartext, der hinausgeht. */
    final OutputStream aus = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] daten, int ab, int n) throws IOException {
            var quelle = ByteBuffer.wrap(daten, ab, n);
            do {
                verpacke(quelle);
            } while (quelle.hasRemaining());
        }

        @Override
        public void flush() throws IOException {
            rohAus.flush();
        }
    };

    /** Eine Maschine im Servermodus mit diesen Protokollen und, wenn nicht null, diesem ALPN-Protokoll. */
    Tls(Path speicher, InputStream roh, OutputStream rohAus, String[] protokolle, String alpn) throws IOException {
        this.roh = roh;
        this.rohAus = rohAus;
        try {
            var schluessel = KeyStore.getInstance("PKCS12");
            try (var in = Files.newInputStream(speicher)) {
                schluessel.load(in, KENNWORT.toCharArray());
            }
            var verwalter = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            verwalter.init(schluessel, KENNWORT.toCharArray());
            var kontext = SSLContext.getInstance("TLS");
            kontext.init(verwalter.getKeyManagers(), null, null);
            maschine = kontext.createSSLEngine();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        maschine.setUseClientMode(false);
        maschine.setEnabledProtocols(protokolle);
        if (alpn != null) {
            maschine.setHandshakeApplicationProtocolSelector((m, angeboten) -> angeboten.contains(alpn) ? alpn : null);
        }
    }

    /** Der Schlüsselspeicher mit einem selbst signierten Zertifikat für localhost; keytool legt ihn einmal an. */
    static synchronized Path speicher(Path ort) throws IOException {
        if (Files.exists(ort)) {
            return ort;
        }
        var keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        try {
            var prozess = new ProcessBuilder(keytool, "-genkeypair", "-alias", "ersatz", "-keyalg", "RSA", "-keysize",
                    "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", ort.toString(), "-storepass", KENNWORT)
                    .redirectErrorStream(true).start();
            prozess.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (prozess.waitFor() != 0) {
                throw new IOException("keytool scheiterte");
            }
            // the certificate alone, as a trust store for clients
            var schluessel = KeyStore.getInstance("PKCS12");
            try (var in = Files.newInputStream(ort)) {
                schluessel.load(in, KENNWORT.toCharArray());
            }
            var vertrauen = KeyStore.getInstance("PKCS12");
            vertrauen.load(null, null);
            vertrauen.setCertificateEntry("ersatz", schluessel.getCertificate("ersatz"));
            try (var aus = Files.newOutputStream(vertrauensspeicher(ort))) {
                vertrauen.store(aus, KENNWORT.toCharArray());
            }
            return ort;
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Der Vertrauensspeicher neben dem Schlüsselspeicher. */
    static Path vertrauensspeicher(Path ort) {
        return ort.resolveSibling(ort.getFileName() + ".vertrauen");
    }

    /** Die Nutzbytes eingehender TDS-Pakete (TLS in PRELOGIN); Typ und EOM zählen nicht. */
    static InputStream ausPaketen(InputStream roh) {
        return new Eingang() {
            private int rest;

            @Override
            public int read(byte[] ziel, int ab, int n) throws IOException {
                while (n > 0 && rest == 0) {
                    var kopf = roh.readNBytes(8);
                    if (kopf.length < 8) {
                        return -1;
                    }
                    rest = ((kopf[2] & 0xFF) << 8 | kopf[3] & 0xFF) - 8;
                }
                int g = roh.read(ziel, ab, Math.min(n, rest));
                rest -= Math.max(g, 0);
                return g;
            }
        };
    }

    /** Ausgehende Bytes in PRELOGIN-Paketen (0x12), EOM am Ende jedes Schubs. */
    static OutputStream inPakete(OutputStream roh) {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] daten, int ab, int n) throws IOException {
                for (int j = 0; j < n; j += 4088) {
                    int stueck = Math.min(4088, n - j);
                    roh.write(new byte[] {0x12, (byte) (j + stueck >= n ? 1 : 0), (byte) ((8 + stueck) >>> 8),
                            (byte) (8 + stueck), 0, 0, 1, 0});
                    roh.write(daten, ab + j, stueck);
                }
                roh.flush();
            }
        };
    }

    /** Der ausgehandelte ALPN-Wert. */
    String alpn() {
        return maschine.getApplicationProtocol();
    }

    /** Führt den Handschlag über die rohen Ströme. */
    void handschlag() throws IOException {
        maschine.beginHandshake();
        for (;;) {
            switch (maschine.getHandshakeStatus()) {
                case NEED_UNWRAP, NEED_UNWRAP_AGAIN -> {
                    if (!entpacke()) {
                        throw new EOFException("Der Client brach den TLS-Handschlag ab");
                    }
                }
                case NEED_WRAP -> verpacke(ByteBuffer.allocate(0));
                case NEED_TASK -> {
                    for (Runnable aufgabe; (aufgabe = maschine.getDelegatedTask()) != null; ) {
                        aufgabe.run();
                    }
                }
                default -> {
                    return;
                }
            }
        }
    }

    /** Von nun an laufen die TLS-Sätze über diese Ströme. */
    void wechsle(InputStream roh, OutputStream rohAus) {
        this.roh = roh;
        this.rohAus = rohAus;
    }

    /** Entschlüsselt, was ankommt, nach {@link #klar}; false am Ende des Stroms. */
    private boolean entpacke() throws IOException {
        for (;;) {
            klar.compact();
            SSLEngineResult ergebnis;
            try {
                ergebnis = maschine.unwrap(netz, klar);
            } finally {
                klar.flip();
            }
            switch (ergebnis.getStatus()) {
                case OK -> {
                    if (ergebnis.bytesProduced() > 0 || ergebnis.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                        return true;
                    }
                }
                case BUFFER_UNDERFLOW -> {
                    netz.compact();
                    int n = roh.read(netz.array(), netz.position(), netz.remaining());
                    netz.position(netz.position() + Math.max(n, 0)).flip();
                    if (n < 0) {
                        return false;
                    }
                }
                case CLOSED -> {
                    return false;
                }
                default -> throw new IOException("TLS: " + ergebnis);
            }
        }
    }

    /** Verschlüsselt aus der Quelle und schreibt die Sätze hinaus. */
    private void verpacke(ByteBuffer quelle) throws IOException {
        var ziel = ByteBuffer.allocate(maschine.getSession().getPacketBufferSize());
        var ergebnis = maschine.wrap(quelle, ziel);
        if (ergebnis.getStatus() != SSLEngineResult.Status.OK) {
            throw new IOException("TLS: " + ergebnis);
        }
        rohAus.write(ziel.array(), 0, ziel.position());
        rohAus.flush();
    }
}
