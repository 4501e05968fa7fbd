/*
 * Stand-in, not the product: a small BrivoroSQL stand-in server for the driver's tests, the
 * example and trying the driver by hand. It speaks TDS as the driver sends and expects it
 * (../shared/WIRE.md) and hands every SQL statement to an in-memory H2 database (MSSQLServer
 * mode), one H2 database per database name. It uses none of the driver's classes.
 *
 * Settings (system properties, else stubs/ersatz.properties, else the defaults): ersatz.port
 * (1333; 0 takes a free one), ersatz.user, ersatz.password.
 */
package ersatz;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Der Ersatzserver: nimmt Verbindungen an und bedient jede in einem eigenen Faden. */
public final class Ersatzserver implements Closeable {

    final Properties einstellungen;
    private final ServerSocket lauscher;
    private final AtomicInteger spids = new AtomicInteger(50);
    final java.util.concurrent.atomic.AtomicLong transaktionen = new java.util.concurrent.atomic.AtomicLong();
    final Set<Sitzung> sitzungen = ConcurrentHashMap.newKeySet();
    /** Die Prozeduren, die der Server selbst hält, nach Datenbank und Name. */
    final Map<String, Sitzung.Prozedur> prozeduren = new ConcurrentHashMap<>();
    /** Die Tabellentypen (CREATE TYPE … AS TABLE) nach Datenbank und Name: ihre Spaltendefinitionen. */
    final Map<String, String> tabellentypen = new ConcurrentHashMap<>();

    /** Startet den Server auf 127.0.0.1 mit diesen Einstellungen (Schlüssel ohne „ersatz.“). */
    public Ersatzserver(Properties einstellungen) throws IOException {
        this.einstellungen = einstellungen;
        lauscher = new ServerSocket(Integer.parseInt(einstellung("port", "1333")), 50,
                InetAddress.getLoopbackAddress());
        var faden = new Thread(this::nimmAn, "ersatz-lauscher");
        faden.setDaemon(true);
        faden.start();
    }

    String einstellung(String name, String vorgabe) {
        return einstellungen.getProperty(name, vorgabe);
    }

    public int port() {
        return lauscher.getLocalPort();
    }

    private void nimmAn() {
        while (!lauscher.isClosed()) {
            try {
                var sitzung = new Sitzung(this, lauscher.accept(), spids.incrementAndGet());
                sitzungen.add(sitzung);
                var faden = new Thread(sitzung, "ersatz-sitzung-" + sitzung.spid);
                faden.setDaemon(true);
                faden.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        lauscher.close();
        for (var sitzung : sitzungen) {
            sitzung.beende();
        }
    }

    /** Die H2-URL einer Datenbank. */
    static String url(String datenbank) {
        return "jdbc:h2:mem:" + datenbank + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE"
                + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    }

    /** Die H2-Sitzung zu einem Datenbanknamen; jede Datenbank lebt, bis die JVM endet. */
    static Connection h2(String datenbank) throws SQLException {
        var h2 = DriverManager.getConnection(url(datenbank), "sa", "");
        try (var st = h2.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS dbo");
            // T-SQL type names that H2 lacks
            st.execute("CREATE DOMAIN IF NOT EXISTS dbo.xml AS CHARACTER LARGE OBJECT");
            st.execute("CREATE DOMAIN IF NOT EXISTS dbo.datetimeoffset AS TIMESTAMP(7) WITH TIME ZONE");
            // tinyint holds 0 to 255, H2's TINYINT is signed
            st.execute("CREATE DOMAIN IF NOT EXISTS dbo.tinyint AS SMALLINT CHECK (VALUE BETWEEN 0 AND 255)");
            st.execute("SET SCHEMA dbo");
        }
        return h2;
    }

    /** Startet den Server im Vordergrund: {@code ersatz.*} aus den Systemeigenschaften oder stubs/ersatz.properties. */
    public static void main(String[] args) throws IOException, InterruptedException {
        var einstellungen = new Properties();
        var datei = Path.of("stubs", "ersatz.properties");
        if (Files.exists(datei)) {
            try (var in = Files.newInputStream(datei)) {
                einstellungen.load(in);
            }
        }
        for (var name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("ersatz.")) {
                einstellungen.setProperty(name.substring(7), System.getProperty(name));
            }
        }
        var server = new Ersatzserver(einstellungen);
        System.out.println("Ersatzserver (BrivoroSQL-Stand-in) lauscht auf 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    /** Eine Client-Verbindung: Pakete, Anmeldung und die Anfragen. */
    static final class Sitzung implements Runnable {

        final Ersatzserver server;
        final Socket socket;
        final int spid;
        private InputStream ein;
        private OutputStream aus;
        /** MARS: die SMP-Rahmung, sonst null. */
        private Smp smp;
        Connection h2;
        String datenbank;
        /** Ob der Client Always Encrypted verlangt hat (FeatureExt 0x04). */
        private boolean spaltenverschluesselung;
        /** Der Anwendungsname aus dem LOGIN7 (APP_NAME()). */
        String anwendung = "";
        /** Die eigene H2-Sitzung, solange die Anfragen in einem XA-Zweig laufen. */
        private Connection eigene;
        /** Die Nummer der offenen Transaktion, 0 ohne. */
        long transaktion;
        /** Die H2-Sitzungen, die USE in der offenen Transaktion verlassen hat; sie enden mit ihr. */
        private final List<Connection> verlassene = new ArrayList<>();
        /** Die Folgenummer des letzten SESSIONSTATE. */
        private int zustandsfolge;
        /** Die Identität, die die laufende Anfrage erzeugt hat (SCOPE_IDENTITY()); null ohne. */
        private Object identitaet;
        /** Ob die offene Transaktion nur liest (SET TRANSACTION READ ONLY). */
        boolean nurLesen;
        final Map<String, java.sql.Savepoint> sicherungen = new java.util.HashMap<>();
        private final java.util.concurrent.BlockingQueue<Nachricht> auftraege = new java.util.concurrent.LinkedBlockingQueue<>();
        /** Angenommene, noch nicht beantwortete Anfragen. */
        private int offen;
        /** Ob ein Abbruch für die laufende Anfrage kam. */
        private volatile boolean abbruch;
        /** Die offenen Servercursor nach ihrem Griff. */
        private final Map<Integer, Cursor> cursoren = new java.util.HashMap<>();
        private int griffe;
        /** Das INSERT für die nächste Massenladung, aus INSERT BULK, bis zur Klammer der Werte. */
        private String massenziel;
        /** Ob die nächste Massenladung NULL behält (KEEP_NULLS) statt die Vorgabe der Spalte zu nehmen. */
        private boolean behalteNull;
        /** SET NOCOUNT ON: DONE ohne Zeilenzahl. */
        private boolean ohneZahl;
        /** Die Anweisung, die H2 gerade ausführt. */
        private volatile java.sql.Statement laufend;

        Sitzung(Ersatzserver server, Socket socket, int spid) throws IOException {
            this.server = server;
            this.socket = socket;
            this.spid = spid;
            socket.setTcpNoDelay(true);
            ein = socket.getInputStream();
            aus = socket.getOutputStream();
        }

        void beende() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        @Override
        public void run() {
            var arbeiter = new Thread(this::arbeite, "ersatz-arbeit-" + spid);
            arbeiter.setDaemon(true);
            try (socket) {
                if (anmelden()) {
                    arbeiter.start();
                    // The line is read all the time, so an attention reaches a running statement.
                    for (var nachricht = lies(); nachricht != null; nachricht = lies()) {
                        if (nachricht.typ() == 0x06) {
                            achtung(nachricht);
                        } else {
                            synchronized (this) {
                                offen++;
                            }
                            auftraege.add(nachricht);
                        }
                    }
                }
            } catch (IOException | SQLException e) {
                // the client went away, or the line broke
            } finally {
                server.sitzungen.remove(this);
                auftraege.add(new Nachricht(-1, null, -1));
            }
        }

        /**
         * Bearbeitet die Anfragen der Reihe nach; ein bestätigter Abbruch endet mit DONE 0x20. Gesendet wird ohne die
         * Sperre der Sitzung, damit der lesende Faden auch dann weiterliest, wenn ein SMP-Fenster erst seine Bestätigung
         * braucht.
         */
        private void arbeite() {
            try {
                for (var nachricht = auftraege.take(); nachricht.typ() >= 0; nachricht = auftraege.take()) {
                    if (nachricht.typ() == 0x06) {
                        // an attention that came after its response was complete: DONE 0x20 as its own message
                        sende(nachricht.sid(), new Tds().done(0xFD, Tds.DONE_ABBRUCH, 0, 0).fertig());
                        continue;
                    }
                    Tds antwort;
                    try {
                        antwort = bearbeite(nachricht.typ(), nachricht.daten());
                    } catch (RuntimeException e) {
                        // a request the stand-in cannot read still gets an answer
                        antwort = new Tds().meldung(true, 50000, 1, 16, "Ersatzserver: " + e)
                                .done(0xFD, Tds.DONE_FEHLER, 0, 0);
                    }
                    synchronized (this) {
                        if (abbruch) {
                            antwort.done(0xFD, Tds.DONE_ABBRUCH, 0, 0);
                            abbruch = false;
                        }
                        offen--;
                    }
                    sende(nachricht.sid(), antwort.fertig());
                }
            } catch (InterruptedException | IOException e) {
                beende();
            } finally {
                try {
                    h2.close();
                    // sessions that USE left inside a transaction never committed: closing rolls them back
                    for (var verlassen : verlassene) {
                        verlassen.close();
                    }
                } catch (SQLException e) {
                    // nothing left to do
                }
            }
        }

        /** Ein Abbruch: die laufende Anweisung wird abgebrochen, oder die fertige Antwort bekommt ihr DONE 0x20 nach. */
        private synchronized void achtung(Nachricht nachricht) throws SQLException {
            if (offen > 0) {
                abbruch = true;
                if (laufend != null) {
                    laufend.cancel();
                }
            } else {
                auftraege.add(nachricht);
            }
        }

        /** Eine Anfrage: Pakettyp, Daten und die SMP-Sitzung, aus der sie kam (-1 ohne MARS). */
        record Nachricht(int typ, byte[] daten, int sid) {
        }

        /** Liest eine ganze Nachricht bis zum EOM-Paket; null am Ende des Datenstroms. */
        Nachricht lies() throws IOException {
            if (smp != null) {
                return smp.lies();
            }
            var daten = new java.io.ByteArrayOutputStream();
            var kopf = new byte[8];
            int typ;
            do {
                try {
                    new DataInputStream(ein).readFully(kopf);
                } catch (java.io.EOFException e) {
                    return null;
                }
                typ = kopf[0] & 0xFF;
                int laenge = (kopf[2] & 0xFF) << 8 | kopf[3] & 0xFF;
                daten.write(ein.readNBytes(laenge - 8));
            } while ((kopf[1] & 0x01) == 0);
            return new Nachricht(typ, daten.toByteArray(), -1);
        }

        /** Sendet eine Antwort in Paketen zu höchstens 4096 Byte, das letzte mit EOM; mit MARS in ihre Sitzung. */
        void sende(int sid, byte[] daten) throws IOException {
            var pakete = new java.io.ByteArrayOutputStream();
            int pos = 0, nummer = 1;
            do {
                int stueck = Math.min(4088, daten.length - pos);
                boolean letztes = pos + stueck == daten.length;
                pakete.write(new byte[] {0x04, (byte) (letztes ? 0x01 : 0x00), (byte) ((8 + stueck) >>> 8),
                        (byte) (8 + stueck), (byte) (spid >>> 8), (byte) spid, (byte) nummer++, 0});
                pakete.write(daten, pos, stueck);
                pos += stueck;
            } while (pos < daten.length);
            if (smp != null) {
                smp.sende(sid, pakete.toByteArray());
            } else {
                aus.write(pakete.toByteArray());
                aus.flush();
            }
        }

        // ---- Anmeldung

        private static int u16(byte[] b, int i) {
            return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
        }

        private static int i32(byte[] b, int i) {
            return u16(b, i) | u16(b, i + 2) << 16;
        }

        /** Ein Textfeld des LOGIN7 aus seinem Eintrag (Versatz, Länge in Zeichen). */
        private static String feld(byte[] login, int eintrag) {
            int versatz = u16(login, eintrag), zeichen = u16(login, eintrag + 2);
            return new String(login, versatz, 2 * zeichen, StandardCharsets.UTF_16LE);
        }

        /** Der Schlüsselspeicher des Servers (setting zertifikat), beim ersten Bedarf angelegt. */
        private Path speicher() throws IOException {
            return Tls.speicher(Path.of(server.einstellung("zertifikat",
                    System.getProperty("java.io.tmpdir") + "/ersatz-" + server.port() + ".p12")));
        }

        /**
         * PRELOGIN und LOGIN7; false, wenn die Anmeldung scheitert. Ein Client, der mit einem TLS-Satz beginnt, will
         * {@code encrypt=strict}; sonst folgt die Verschlüsselung der Einstellung verschluesselung (nicht, aus: nur die
         * Anmeldung, an, pflicht).
         */
        private boolean anmelden() throws IOException, SQLException {
            var roh = new java.io.PushbackInputStream(socket.getInputStream(), 1);
            var rohAus = socket.getOutputStream();
            int erstes = roh.read();
            if (erstes < 0) {
                return false;
            }
            roh.unread(erstes);
            ein = roh;
            boolean strikt = erstes == 0x16;
            if (strikt) {
                var tls = new Tls(speicher(), roh, rohAus, new String[] {"TLSv1.3", "TLSv1.2"}, "tds/8.0");
                tls.handschlag();
                ein = tls.ein;
                aus = tls.aus;
            }
            var vorspiel = lies();
            if (vorspiel == null) {
                return false;
            }
            // the client's MARS wish (option 4)
            byte[] v = vorspiel.daten();
            boolean marsGewuenscht = false;
            for (int i = 0; i + 5 <= v.length && (v[i] & 0xFF) != 0xFF; i += 5) {
                int start = (v[i + 1] & 0xFF) << 8 | v[i + 2] & 0xFF;
                marsGewuenscht |= v[i] == 4 && (v[i + 4] & 0xFF) > 0 && v[start] == 1;
            }
            int modus = switch (server.einstellung("verschluesselung", "nicht")) {
                case "aus" -> 0;
                case "an" -> 1;
                case "pflicht" -> 3;
                default -> 2;
            };
            boolean mars = marsGewuenscht && (strikt || modus == 1 || modus == 3);
            // VERSION, ENCRYPTION, INSTOPT, THREADID, MARS
            var antwort = new Tds();
            int[][] optionen = {{0, 6}, {1, 1}, {2, 1}, {3, 0}, {4, 1}};
            int versatz = optionen.length * 5 + 1;
            for (var o : optionen) {
                antwort.u8(o[0]).u8(versatz >>> 8).u8(versatz).u8(0).u8(o[1]);
                versatz += o[1];
            }
            antwort.u8(0xFF).bytes(new byte[] {16, 0, 0, 0, 0, 0}).u8(modus).u8(0).u8(mars ? 1 : 0);
            sende(-1, antwort.fertig());
            if (!strikt && modus != 2) {
                // the handshake runs in PRELOGIN packets, then the TLS records go straight on TCP
                var tls = new Tls(speicher(), Tls.ausPaketen(roh), Tls.inPakete(rohAus), new String[] {"TLSv1.2"}, null);
                tls.handschlag();
                tls.wechsle(roh, rohAus);
                ein = tls.ein;
                aus = tls.aus;
            }

            var login = lies();
            if (login == null || login.typ() != 0x10) {
                return false;
            }
            if (!strikt && modus == 0) {
                // only the login was encrypted
                ein = roh;
                aus = rohAus;
            }
            byte[] l = login.daten();
            var benutzer = feld(l, 40);
            anwendung = feld(l, 48);
            // Password: XOR 0xA5, then swap the nibbles back.
            var kennwort = new byte[2 * u16(l, 46)];
            for (int i = 0; i < kennwort.length; i++) {
                int b = (l[u16(l, 44) + i] & 0xFF) ^ 0xA5;
                kennwort[i] = (byte) ((b & 0x0F) << 4 | (b & 0xF0) >>> 4);
            }
            var anmeldeantwort = new Tds();
            var merkmale = merkmale(l);
            boolean angemeldet;
            if ((l[25] & 0x80) != 0) {
                int laenge = u16(l, 80) == 0xFFFF ? i32(l, 90) : u16(l, 80);
                angemeldet = sspi(java.util.Arrays.copyOfRange(l, u16(l, 78), u16(l, 78) + laenge));
            } else if (merkmale.containsKey(0x02)) {
                angemeldet = token(merkmale.get(0x02));
            } else {
                angemeldet = benutzer.equals(server.einstellung("user", "sa"))
                        && new String(kennwort, StandardCharsets.UTF_16LE).equals(server.einstellung("password", "geheim"));
            }
            if (!angemeldet) {
                sende(-1, anmeldeantwort.meldung(true, 18456, 1, 14, "Login failed for user '" + benutzer + "'.")
                        .done(0xFD, Tds.DONE_FEHLER, 0, 0).fertig());
                return false;
            }
            datenbank = feld(l, 68).isEmpty() ? "master" : feld(l, 68);
            var wiederherstellung = merkmale.get(0x01);
            String schema = null;
            if (wiederherstellung != null && wiederherstellung.length > 0) {
                // a recovery login: the current block's database and entries over the initial ones
                var leser = new Tds.Leser(wiederherstellung, 0);
                for (int block = 0; block < 2 && !leser.amEnde(); block++) {
                    int ende = leser.pos + 4 + leser.i32();
                    var name = leser.bText();
                    datenbank = name.isEmpty() ? datenbank : name;
                    leser.bytes(leser.u8()); // collation
                    leser.bText(); // language
                    while (leser.pos < ende) {
                        int art = leser.u8(), laenge = leser.u8();
                        var eintrag = leser.bytes(laenge == 0xFF ? leser.i32() : laenge);
                        schema = art == SCHEMA ? new String(eintrag, StandardCharsets.UTF_16LE) : schema;
                    }
                    leser.pos = ende;
                }
            }
            h2 = h2(datenbank);
            if (schema != null) {
                h2.setSchema(schema);
            }
            int paketgroesse = i32(l, 8);
            anmeldeantwort.umgebung(1, datenbank, "master")
                    .token(0xE3, new Tds().u8(7).u8(5).bytes(Tds.SORTIERUNG).u8(0))
                    .umgebung(4, Integer.toString(paketgroesse), "4096");
            spaltenverschluesselung = merkmale.containsKey(0x04);
            if (wiederherstellung != null || spaltenverschluesselung) {
                anmeldeantwort.u8(0xAE);
                if (wiederherstellung != null) {
                    var zustand = zustand();
                    anmeldeantwort.u8(0x01).i32(zustand.length).bytes(zustand);
                }
                if (spaltenverschluesselung) {
                    anmeldeantwort.u8(0x04).i32(1).u8(1);
                }
                anmeldeantwort.u8(0xFF);
            }
            anmeldeantwort.token(0xAD, new Tds().u8(1).bytes(new byte[] {0x74, 0, 0, 0x04}).bText("BrivoroSQL")
                            .u8(16).u8(0).u8(0x03).u8(0xE8))
                    .done(0xFD, 0, 0, 0);
            sende(-1, anmeldeantwort.fertig());
            if (mars) {
                smp = new Smp(ein, aus);
            }
            return true;
        }

        /** Die Art des Eintrags im Sitzungszustand, der das aktuelle Schema hält. */
        private static final int SCHEMA = 1;

        /** Die Einträge des Sitzungszustands, die eine Wiederherstellung zurückbringt: das aktuelle Schema. */
        private byte[] zustand() throws SQLException {
            var schema = h2.getSchema().getBytes(StandardCharsets.UTF_16LE);
            var eintrag = new Tds().u8(SCHEMA);
            (schema.length < 0xFF ? eintrag.u8(schema.length) : eintrag.u8(0xFF).i32(schema.length)).bytes(schema);
            return eintrag.fertig();
        }

        /** Meldet den geänderten Sitzungszustand in einem SESSIONSTATE (wiederherstellbar). */
        private void sitzungszustand(Tds antwort) throws SQLException {
            var zustand = zustand();
            antwort.u8(0xE4).i32(5 + zustand.length).i32(++zustandsfolge).u8(1).bytes(zustand);
        }

        /** Eine integrierte Anmeldung: NTLM oder Kerberos, Token um Token über SSPI (0xED, Pakettyp 0x11). */
        private boolean sspi(byte[] token) throws IOException {
            if (Sicherheit.istNtlm(token)) {
                var forderung = Sicherheit.forderung();
                var challenge = Sicherheit.challenge(forderung, server.einstellung("domaene", "BRIVORO"));
                sende(-1, new Tds().u8(0xED).u16(challenge.length).bytes(challenge).fertig());
                var authenticate = lies();
                return authenticate != null && authenticate.typ() == 0x11 && Sicherheit.ntlm(authenticate.daten(),
                        forderung, server.einstellung("user", "sa"), server.einstellung("domaene", "BRIVORO"),
                        server.einstellung("password", "geheim"));
            }
            try {
                var kerberos = new Sicherheit.Kerberos(server.einstellung("keytab", ""), server.einstellung("prinzipal", ""));
                var antwort = kerberos.nimm(token);
                if (antwort != null) {
                    sende(-1, new Tds().u8(0xED).u16(antwort.length).bytes(antwort).fertig());
                    var weiter = lies();
                    if (weiter != null && weiter.typ() == 0x11 && weiter.daten().length > 0) {
                        kerberos.nimm(weiter.daten());
                    }
                }
                return kerberos.fertig();
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Eine Anmeldung mit Zugangstoken (FEDAUTH): fest im LOGIN7, oder über einen Rückruf des Clients nach
         * FEDAUTHINFO (STS-URL und SPN) im Pakettyp 0x08.
         */
        private boolean token(byte[] fedauth) throws IOException {
            byte[] token;
            if ((fedauth[0] & 0xFE) == 0x02) {
                token = java.util.Arrays.copyOfRange(fedauth, 5, 5 + i32(fedauth, 1));
            } else {
                var sts = server.einstellung("sts", "https://sts.example/").getBytes(StandardCharsets.UTF_16LE);
                var spn = server.einstellung("spn", "https://ksql.example/").getBytes(StandardCharsets.UTF_16LE);
                var info = new Tds().i32(2).u8(1).i32(sts.length).i32(22).u8(2).i32(spn.length).i32(22 + sts.length)
                        .bytes(sts).bytes(spn).fertig();
                sende(-1, new Tds().u8(0xEE).i32(info.length).bytes(info).fertig());
                var antwort = lies();
                if (antwort == null || antwort.typ() != 0x08) {
                    return false;
                }
                token = java.util.Arrays.copyOfRange(antwort.daten(), 8, 8 + i32(antwort.daten(), 4));
            }
            return new String(token, StandardCharsets.UTF_16LE).equals(server.einstellung("token", "zugang"));
        }

        /** Die FeatureExt des LOGIN7: Kennung und Daten. */
        private static Map<Integer, byte[]> merkmale(byte[] l) {
            var merkmale = new java.util.HashMap<Integer, byte[]>();
            if ((l[27] & 0x10) != 0) {
                for (int p = i32(l, u16(l, 56)); (l[p] & 0xFF) != 0xFF; p += 5 + i32(l, p + 1)) {
                    merkmale.put(l[p] & 0xFF, java.util.Arrays.copyOfRange(l, p + 5, p + 5 + i32(l, p + 1)));
                }
            }
            return merkmale;
        }

        // ---- Anfragen

        /** Bearbeitet eine Anfrage und liefert die ganze Antwort. */
        Tds bearbeite(int typ, byte[] daten) {
            var antwort = new Tds();
            antwort.ae = spaltenverschluesselung ? h2 : null;
            antwort.ohneZahl = ohneZahl;
            identitaet = null;
            switch (typ) {
                case 0x01 -> stapel(antwort, new String(daten, i32(daten, 0), daten.length - i32(daten, 0),
                        StandardCharsets.UTF_16LE));
                case 0x03 -> rpc(antwort, daten);
                case 0x0E -> tm(antwort, new Tds.Leser(daten, i32(daten, 0)));
                case 0x07 -> massenladung(antwort, new Tds.Leser(daten, 0));
                default -> antwort.meldung(true, 50000, 1, 16, "Pakettyp " + typ + " kennt der Ersatzserver nicht")
                        .done(0xFD, Tds.DONE_FEHLER, 0, 0);
            }
            return antwort;
        }

        private static final String[] STUFEN = {"", "READ UNCOMMITTED", "READ COMMITTED", "REPEATABLE READ",
                "SERIALIZABLE", "SNAPSHOT"};

        /** Eine Anfrage des Transaktionsmanagers: BEGIN, COMMIT, ROLLBACK (auch zu einem Sicherungspunkt), SAVE. */
        void tm(Tds antwort, Tds.Leser leser) {
            try {
                switch (leser.u16()) {
                    case 5 -> {
                        int stufe = leser.u8();
                        h2.setAutoCommit(false);
                        try (var st = h2.createStatement()) {
                            st.execute("SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL " + STUFEN[stufe]);
                        }
                        transaktion = server.transaktionen.incrementAndGet();
                        antwort.transaktion(8, transaktion, 0);
                    }
                    case 7 -> antwort.transaktion(9, 0, beende(transaktion, true));
                    case 8 -> {
                        var name = new String(leser.bytes(leser.u8() * 2), StandardCharsets.UTF_16LE);
                        if (name.isEmpty()) {
                            antwort.transaktion(10, 0, beende(transaktion, false));
                        } else if (sicherungen.containsKey(name)) {
                            h2.rollback(sicherungen.get(name));
                        } else {
                            throw new SQLException("Cannot roll back " + name + ". No transaction or savepoint"
                                    + " of that name was found.", "25000", 6401);
                        }
                    }
                    case 1 -> {
                        // PROPAGATE: a token puts this session's requests into an XA branch, length 0 takes them out
                        var token = leser.bytes(leser.u16());
                        if (token.length > 0) {
                            var zweig = Xa.verbindung(token);
                            if (zweig == null) {
                                throw new SQLException("The XA token is unknown", "XAE00", 8509);
                            }
                            eigene = h2;
                            h2 = zweig;
                            transaktion = server.transaktionen.incrementAndGet();
                            antwort.transaktion(11, transaktion, 0);
                        } else if (eigene != null) {
                            h2 = eigene;
                            eigene = null;
                            antwort.transaktion(17, 0, transaktion);
                            transaktion = 0;
                        }
                    }
                    case 9 -> {
                        var name = new String(leser.bytes(leser.u8() * 2), StandardCharsets.UTF_16LE);
                        sicherungen.put(name, h2.setSavepoint(name));
                    }
                    default -> throw new SQLException("Diese Transaktionsanfrage kennt der Ersatzserver nicht", "42000", 50000);
                }
                antwort.done(0xFD, 0, 0, 0);
            } catch (SQLException e) {
                fehler(antwort, e, 0xFD);
            }
        }

        /**
         * Beendet die Transaktion in allen ihren H2-Sitzungen (auch denen, die USE verlassen hat), bestätigt oder
         * zurückgerollt, und liefert ihre Nummer.
         */
        long beende(long nummer, boolean bestaetigen) throws SQLException {
            for (var verlassen : verlassene) {
                if (bestaetigen) {
                    verlassen.commit();
                } else {
                    verlassen.rollback();
                }
                verlassen.close();
            }
            verlassene.clear();
            if (bestaetigen) {
                h2.commit();
            } else {
                h2.rollback();
            }
            h2.setAutoCommit(true);
            transaktion = 0;
            nurLesen = false;
            sicherungen.clear();
            return nummer;
        }

        /**
         * Eine Massenladung (Pakettyp 7) nach INSERT BULK: Spaltenkopf, Zeilen und DONE; die Zeilen gehen in die
         * Zieltabelle.
         */
        void massenladung(Tds antwort, Tds.Leser leser) {
            try {
                leser.u8(); // COLMETADATA
                var typen = new Tds.Leser.Typ[leser.u16()];
                for (int i = 0; i < typen.length; i++) {
                    leser.i32();
                    leser.u16();
                    typen[i] = leser.typ();
                    leser.bText();
                }
                long zeilen = 0;
                while (leser.u8() == 0xD1) {
                    // without KEEP_NULLS a NULL takes the column's default
                    var werte = new ArrayList<Object>();
                    var sql = new java.util.StringJoiner(", ", massenziel, ")");
                    for (var typ : typen) {
                        var wert = leser.wert(typ);
                        sql.add(wert == null && !behalteNull ? "DEFAULT" : "?");
                        if (wert != null || behalteNull) {
                            werte.add(wert);
                        }
                    }
                    try (var ps = h2.prepareStatement(sql.toString())) {
                        for (int i = 0; i < werte.size(); i++) {
                            ps.setObject(i + 1, werte.get(i));
                        }
                        ps.executeUpdate();
                    }
                    zeilen++;
                }
                antwort.done(0xFD, Tds.DONE_ZAHL, 0, zeilen);
            } catch (SQLException e) {
                fehler(antwort, e, 0xFD);
            }
        }

        /** Werte, die der Server selbst kennt; im SQL-Text gehen sie als Parameter an H2. */
        Map<String, Object> serverwerte() throws SQLException {
            return Map.of("APP_NAME()", anwendung, "SCHEMA_NAME()", h2.getSchema(),
                    "SERVERPROPERTY('ProductVersion')", "16.0.1000.6", "@@SPID", spid,
                    "SCOPE_IDENTITY()", new Ausdruck("CAST(? AS decimal(38,0))", java.util.Arrays.asList(identitaet)),
                    "INFORMATION_SCHEMA.ROUTINES", katalog(false), "INFORMATION_SCHEMA.PARAMETERS", katalog(true),
                    "INFORMATION_SCHEMA.COLUMNS", new Ausdruck(SPALTEN, List.of()));
        }

        /**
         * INFORMATION_SCHEMA.COLUMNS in KSQL (die Spalten, nach denen der Katalog fragt): die Typnamen, die
         * {@link Tds#art} den Spalten gibt, -1 als Länge der max- und LOB-Typen, Ganzzahlen in Dezimalstellen.
         */
        private static final String SPALTEN = "(SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME,"
                + " ORDINAL_POSITION, COLUMN_DEFAULT, IS_NULLABLE, IS_IDENTITY, CASE WHEN LOWER(DOMAIN_NAME) = 'xml'"
                + " THEN 'xml' WHEN UPPER(DOMAIN_NAME) LIKE '% MULTISET' THEN DOMAIN_NAME ELSE CASE typ"
                + " WHEN 'TINYINT' THEN 'tinyint' WHEN 'SMALLINT' THEN 'smallint' WHEN 'INTEGER' THEN 'int'"
                + " WHEN 'BIGINT' THEN 'bigint' WHEN 'BOOLEAN' THEN 'bit' WHEN 'REAL' THEN 'real'"
                + " WHEN 'DOUBLE PRECISION' THEN 'float' WHEN 'NUMERIC' THEN LOWER(DECLARED_DATA_TYPE)"
                + " WHEN 'DATE' THEN 'date' WHEN 'TIME' THEN 'time' WHEN 'TIMESTAMP' THEN 'datetime2'"
                + " WHEN 'TIMESTAMP WITH TIME ZONE' THEN 'datetimeoffset' WHEN 'UUID' THEN 'uniqueidentifier'"
                + " WHEN 'CHARACTER' THEN CASE WHEN lang > grenze THEN 'nvarchar' ELSE 'nchar' END"
                + " WHEN 'BINARY' THEN CASE WHEN lang > grenze THEN 'varbinary' ELSE 'binary' END"
                + " WHEN 'CHARACTER VARYING' THEN 'nvarchar' WHEN 'CHARACTER LARGE OBJECT' THEN 'nvarchar'"
                + " WHEN 'BINARY VARYING' THEN 'varbinary' WHEN 'BINARY LARGE OBJECT' THEN 'varbinary'"
                + " ELSE typ END END AS DATA_TYPE, CASE WHEN lang > grenze THEN -1 ELSE lang END"
                + " AS CHARACTER_MAXIMUM_LENGTH, CASE WHEN lang > grenze THEN -1 ELSE lang * breite END"
                + " AS CHARACTER_OCTET_LENGTH, CASE typ WHEN 'TINYINT' THEN 3 WHEN 'SMALLINT' THEN 5"
                + " WHEN 'INTEGER' THEN 10 WHEN 'BIGINT' THEN 19 ELSE NUMERIC_PRECISION END AS NUMERIC_PRECISION,"
                + " CASE WHEN typ IN ('TINYINT', 'SMALLINT', 'INTEGER', 'BIGINT') THEN 10"
                + " ELSE NUMERIC_PRECISION_RADIX END AS NUMERIC_PRECISION_RADIX, NUMERIC_SCALE, DATETIME_PRECISION"
                + " FROM (SELECT c.*, CHARACTER_MAXIMUM_LENGTH AS lang, CASE WHEN LOWER(DOMAIN_NAME) = 'tinyint' THEN 'TINYINT'"
                + " ELSE DATA_TYPE END AS typ, CASE WHEN DATA_TYPE LIKE 'BINARY%' THEN 8000"
                + " ELSE 4000 END AS grenze, CASE WHEN DATA_TYPE LIKE 'BINARY%' THEN 1 ELSE 2 END AS breite"
                + " FROM INFORMATION_SCHEMA.COLUMNS c))";

        /** Hängt eine Zeile als UNION ALL SELECT an; jeder Wert geht als Parameter mit Typ, damit UNION ihn annimmt. */
        private static void zeile(StringBuilder sql, List<Object> werte, Object... zeile) {
            sql.append(" UNION ALL SELECT ");
            for (int i = 0; i < zeile.length; i++) {
                sql.append(i > 0 ? ", " : "").append(zeile[i] == null ? "NULL"
                        : zeile[i] instanceof Integer ? "CAST(? AS int)" : "CAST(? AS nvarchar(128))");
                if (zeile[i] != null) {
                    werte.add(zeile[i]);
                }
            }
        }

        /**
         * INFORMATION_SCHEMA.ROUTINES oder PARAMETERS (die Spalten, nach denen der Katalog fragt), um die Prozeduren
         * dieser Datenbank ergänzt, die der Server selbst hält; OUTPUT-Parameter sind INOUT.
         */
        private Ausdruck katalog(boolean parameter) {
            var sql = new StringBuilder(parameter ? "(SELECT SPECIFIC_CATALOG, SPECIFIC_SCHEMA, SPECIFIC_NAME, PARAMETER_NAME,"
                    + " ORDINAL_POSITION, PARAMETER_MODE, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION,"
                    + " NUMERIC_SCALE, NUMERIC_PRECISION_RADIX, DATETIME_PRECISION, CHARACTER_OCTET_LENGTH"
                    + " FROM INFORMATION_SCHEMA.PARAMETERS" : "(SELECT ROUTINE_CATALOG, ROUTINE_SCHEMA, ROUTINE_NAME,"
                    + " SPECIFIC_CATALOG, SPECIFIC_SCHEMA, SPECIFIC_NAME, ROUTINE_TYPE FROM INFORMATION_SCHEMA.ROUTINES");
            var werte = new ArrayList<Object>();
            for (var eintrag : server.prozeduren.entrySet()) {
                if (!eintrag.getKey().startsWith(datenbank + ".")) {
                    continue;
                }
                var name = eintrag.getKey().substring(datenbank.length() + 1);
                if (!parameter) {
                    zeile(sql, werte, datenbank, "dbo", name, datenbank, "dbo", name, "PROCEDURE");
                    continue;
                }
                var deklarationen = eintrag.getValue().parameter();
                for (int i = 0; i < deklarationen.size(); i++) {
                    var d = deklarationen.get(i);
                    // decimal(10,2): precision and scale; nvarchar(20): the length
                    var groesse = Pattern.compile("\\((\\d+)(?:\\s*,\\s*(\\d+))?\\)").matcher(d.typ());
                    Integer n = groesse.find() ? Integer.valueOf(groesse.group(1)) : null;
                    boolean text = d.typ().matches("(?is)\\s*n?(var)?(char|binary)\\b.*");
                    zeile(sql, werte, datenbank, "dbo", name, d.name(), i + 1, d.aus() ? "INOUT" : "IN",
                            d.typ().replaceAll("\\s*\\(.*", "").strip(), text ? n : null, text ? null : n,
                            n != null && groesse.group(2) != null ? Integer.valueOf(groesse.group(2)) : null, null, null, null);
                }
            }
            return new Ausdruck(sql.append(")").toString(), werte);
        }

        /** Führt einen SQL-Stapel Anweisung für Anweisung aus; ein Fehler beendet ihn. */
        void stapel(Tds antwort, String text) {
            try {
                for (var anweisung : zerlege(text)) {
                    anweisung(antwort, anweisung, Map.of(), 0xFD);
                }
                antwort.done(0xFD, 0, 0, 0);
            } catch (SQLException e) {
                fehler(antwort, e, 0xFD);
            }
        }

        /** Ein Fehler beendet die Antwort; nach einem Abbruch folgt stattdessen nur dessen DONE. */
        void fehler(Tds antwort, SQLException e, int token) {
            if (!abbruch) {
                antwort.fehler(e).done(token, Tds.DONE_FEHLER, 0, 0);
            }
        }

        private static final Pattern ERSTELLE = Pattern.compile(
                "(?is)\\s*CREATE\\s+PROC(?:EDURE)?\\s+([\\w.\\[\\]]+)\\s*(?:\\((.*?)\\)|(.*?))\\s+AS\\s+(?:BEGIN\\s+(.*)END\\s*|(.*))");
        private static final Pattern LOESCHE = Pattern.compile(
                "(?is)\\s*DROP\\s+PROC(?:EDURE)?\\s+(IF\\s+EXISTS\\s+)?([\\w.\\[\\]]+)\\s*");
        private static final Pattern AUFRUF = Pattern.compile(
                "(?is)\\s*EXEC(?:UTE)?\\s+(?:(@\\w+)\\s*=\\s*)?([\\w.\\[\\]]+)(.*)");
        private static final Pattern EINSTELLUNG = Pattern.compile("(?is)\\s*(?:SET\\s+TRANSACTION\\s+ISOLATION\\s+LEVEL\\s+"
                + "(READ\\s+UNCOMMITTED|READ\\s+COMMITTED|REPEATABLE\\s+READ|SERIALIZABLE|SNAPSHOT)|SET\\s+TRANSACTION\\s+(READ\\s+ONLY)"
                + "|SET\\s+SCHEMA\\s+'((?:[^']|'')*)'|USE\\s+\\[((?:[^\\]]|\\]\\])*)\\]|SET\\s+NOCOUNT\\s+(ON|OFF))\\s*");
        private static final Pattern FREIGABE = Pattern.compile("(?is)\\s*RELEASE\\s+SAVEPOINT\\s+(?:\"((?:[^\"]|\"\")*)\"|(\\w+))\\s*");
        private static final Pattern WARTE = Pattern.compile("(?is)\\s*WAITFOR\\s+DELAY\\s+'([0-9:.]+)'\\s*");
        private static final Pattern TABELLENTYP = Pattern.compile(
                "(?is)\\s*CREATE\\s+TYPE\\s+([\\w.\\[\\]]+)\\s+AS\\s+TABLE\\s*\\((.*)\\)\\s*");
        private static final Pattern MASSE = Pattern.compile("(?is)\\s*INSERT\\s+BULK\\s+(\\S+)\\s*(\\(.*)");
        private static final Pattern TOETE = Pattern.compile("(?is)\\s*KILL\\s+(\\d+)\\s*");
        private static final Pattern DRUCKE = Pattern.compile("(?is)\\s*PRINT\\s+(.*)");
        private static final Pattern RUECKGABE = Pattern.compile("(?is)\\s*RETURN\\b(.*)");
        private static final Pattern ARGUMENT = Pattern.compile("(?is)\\s*(?:(@\\w+)\\s*=\\s*)?(.*?)(\\s+OUT(?:PUT)?)?\\s*");

        /**
         * Führt eine Anweisung aus: Prozeduren verwaltet der Server selbst, alles andere geht an H2, die Werte
         * {@code @name} aus {@code werte} als Parameter. Liefert den Status eines RETURN, sonst null.
         */
        Integer anweisung(Tds antwort, String sql, Map<String, Object> werte, int token) throws SQLException {
            Matcher m;
            sql = Ae.verwalte(sql);
            if (sql == null) {
                antwort.done(token, Tds.DONE_MEHR, 0, 0);
                return null;
            }
            if (sql.matches("(?is)\\s*(CREATE|ALTER)\\s+TABLE\\b.*\\bMULTISET\\b.*")) {
                sql = mengen(sql);
            }
            if (nurLesen && sql.matches("(?is)\\s*(INSERT|UPDATE|DELETE|MERGE|CREATE|DROP|ALTER|TRUNCATE)\\b.*")) {
                throw new SQLException("The transaction is read-only.", "25006", 3906);
            }
            if ((m = EINSTELLUNG.matcher(sql)).matches()) {
                // SET TRANSACTION ISOLATION LEVEL …, SET TRANSACTION READ ONLY, SET SCHEMA '…', USE [db], SET NOCOUNT
                if (m.group(5) != null) {
                    ohneZahl = antwort.ohneZahl = m.group(5).equalsIgnoreCase("ON");
                } else if (m.group(1) != null) {
                    try (var st = h2.createStatement()) {
                        st.execute("SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL " + m.group(1));
                    }
                } else if (m.group(2) != null) {
                    nurLesen = true;
                } else if (m.group(3) != null) {
                    h2.setSchema(m.group(3).replace("''", "'"));
                    sitzungszustand(antwort);
                } else {
                    var alt = datenbank;
                    var neu = h2(m.group(4).replace("]]", "]"));
                    if (transaktion != 0) {
                        // the open transaction goes on in the new database and keeps the old one's work
                        neu.setAutoCommit(false);
                        neu.setTransactionIsolation(h2.getTransactionIsolation());
                        verlassene.add(h2);
                    } else {
                        h2.close();
                    }
                    h2 = neu;
                    datenbank = m.group(4).replace("]]", "]");
                    antwort.umgebung(1, datenbank, alt);
                    sitzungszustand(antwort);
                }
                antwort.done(token, Tds.DONE_MEHR, 0, 0);
            } else if ((m = TOETE.matcher(sql)).matches()) {
                // ends another session's line, the way a network breaks it
                int ziel = Integer.parseInt(m.group(1));
                var opfer = server.sitzungen.stream().filter(x -> x.spid == ziel && x != this).findFirst();
                if (opfer.isEmpty()) {
                    throw new SQLException("Process ID " + ziel + " is not an active process ID.", "42000", 6106);
                }
                opfer.get().beende();
                antwort.done(token, Tds.DONE_MEHR, 0, 0);
            } else if ((m = FREIGABE.matcher(sql)).matches()) {
                var name = m.group(1) != null ? m.group(1).replace("\"\"", "\"") : m.group(2);
                var sicherung = sicherungen.remove(name);
                if (sicherung == null) {
                    throw new SQLException("Savepoint " + name + " does not exist", "3B001", 6401);
                }
                h2.releaseSavepoint(sicherung);
                antwort.done(token, Tds.DONE_MEHR, 0, 0);
            } else if ((m = DRUCKE.matcher(sql)).matches()) {
                antwort.meldung(false, 0, 1, 0, String.valueOf(wert("SELECT " + m.group(1), werte)))
                        .done(token, Tds.DONE_MEHR, 0, 0);
            } else if ((m = MASSE.matcher(sql)).matches()) {
                // INSERT BULK t ([a] int, …) [WITH (…)]: the column list up to its closing parenthesis
                var rest = m.group(2);
                int tiefe = 0, ende = 0;
                do {
                    tiefe += rest.charAt(ende) == '(' ? 1 : rest.charAt(ende) == ')' ? -1 : 0;
                    ende = ueberspringe(rest, ende) > ende ? ueberspringe(rest, ende) : ende + 1;
                } while (tiefe > 0);
                var spalten = new ArrayList<String>();
                for (var spalte : teile(rest.substring(1, ende - 1), ',')) {
                    spalten.add(spalte.strip().substring(0, ueberspringe(spalte.strip(), 0)));
                }
                massenziel = "INSERT INTO " + m.group(1) + " (" + String.join(", ", spalten) + ") VALUES (";
                behalteNull = rest.substring(ende).matches("(?is)\\s*WITH\\s*\\(.*\\bKEEP_NULLS\\b.*");
                antwort.done(token, Tds.DONE_MEHR, 0, 0);
            } else if ((m = TABELLENTYP.matcher(sql)).matches()) {
                server.tabellentypen.put(schluessel(m.group(1)), m.group(2));
                antwort.done(token, Tds.DONE_MEHR, 0, 0);
            } else if ((m = ERSTELLE.matcher(sql)).matches()) {
                var name = schluessel(m.group(1));
                if (server.prozeduren.putIfAbsent(name, new Prozedur(deklarationen(m.group(2) != null ? m.group(2) : m.group(3)),
                        m.group(4) != null ? m.group(4) : m.group(5))) != null) {
                    throw new SQLException("There is already an object named '" + m.group(1) + "'", "42S01", 2714);
                }
                antwort.done(token, Tds.DONE_MEHR, 0, 0);
            } else if ((m = LOESCHE.matcher(sql)).matches()) {
                if (server.prozeduren.remove(schluessel(m.group(2))) == null && m.group(1) == null) {
                    throw new SQLException("Cannot drop the procedure '" + m.group(2) + "'", "42000", 3701);
                }
                antwort.done(token, Tds.DONE_MEHR, 0, 0);
            } else if ((m = AUFRUF.matcher(sql)).matches()) {
                // EXEC [@status =] p args: the arguments are evaluated in H2, OUTPUT ones are variables
                var liste = m.group(3).strip();
                var texte = teile(liste.startsWith("(") && liste.endsWith(")") ? liste.substring(1, liste.length() - 1)
                        : liste, ',');
                var argumente = new ArrayList<Parameter>();
                var ziele = new ArrayList<String>();
                for (var text : texte) {
                    var a = ARGUMENT.matcher(text);
                    a.matches();
                    var ausdruck = a.group(2);
                    argumente.add(new Parameter(a.group(1) == null ? "" : a.group(1), a.group(3) == null ? 0 : 1,
                            werte.containsKey(ausdruck.toLowerCase()) ? werte.get(ausdruck.toLowerCase())
                                    : wert("SELECT " + ausdruck, werte)));
                    ziele.add(ausdruck.matches("@\\w+") ? ausdruck : null);
                }
                var aufruf = rufe(antwort, m.group(2), argumente, token);
                for (int i = 0; i < argumente.size(); i++) {
                    if (aufruf.ausgaben().get(i) != null && ziele.get(i) != null) {
                        setze(ziele.get(i), "sql_variant", aufruf.ausgaben().get(i)[1]);
                    }
                }
                if (m.group(1) != null) {
                    setze(m.group(1), "int", aufruf.status());
                }
                antwort.done(token, Tds.DONE_MEHR, 0, 0);
            } else if ((m = RUECKGABE.matcher(sql)).matches()) {
                return m.group(1).isBlank() ? 0 : ((Number) wert("SELECT CAST(" + m.group(1) + " AS int)", werte)).intValue();
            } else if ((m = WARTE.matcher(sql)).matches()) {
                long ende = System.nanoTime() + java.time.Duration.between(java.time.LocalTime.MIDNIGHT,
                        java.time.LocalTime.parse(m.group(1))).toNanos();
                while (System.nanoTime() < ende && !abbruch) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                pruefeAbbruch();
                antwort.done(token, Tds.DONE_MEHR, 0, 0);
            } else {
                try (var ps = vorbereite(sql, werte)) {
                    laufend = ps;
                    pruefeAbbruch();
                    boolean menge = ps.execute();
                    try (var schluessel = ps.getGeneratedKeys()) {
                        // only an IDENTITY column counts; without one H2 returns the primary key
                        var spalten = schluessel.getMetaData();
                        while (schluessel.next()) {
                            for (int i = 1; i <= spalten.getColumnCount(); i++) {
                                if (spalten.isAutoIncrement(i)) {
                                    identitaet = schluessel.getObject(i);
                                }
                            }
                        }
                    }
                    fuehreAus(antwort, menge, ps, sql, Tds.DONE_MEHR, token);
                } finally {
                    laufend = null;
                }
            }
            return null;
        }

        /**
         * Multimengen einer Tabellendefinition: je Elementtyp eine H2-Domäne „typ MULTISET“ über ein Feld, an der die
         * Spalte beim Lesen als Multimenge erkannt wird.
         */
        private String mengen(String sql) throws SQLException {
            var m = Pattern.compile("(?i)(\\w+(?:\\s*\\([^)]*\\))?)\\s+MULTISET\\b").matcher(sql);
            var ergebnis = new StringBuilder();
            while (m.find()) {
                var domaene = "dbo.\"" + m.group(1) + " MULTISET\"";
                try (var st = h2.createStatement()) {
                    st.execute("CREATE DOMAIN IF NOT EXISTS " + domaene + " AS " + m.group(1) + " ARRAY");
                }
                m.appendReplacement(ergebnis, Matcher.quoteReplacement(domaene));
            }
            return m.appendTail(ergebnis).toString();
        }

        private void pruefeAbbruch() throws SQLException {
            if (abbruch) {
                throw new SQLException("Statement was canceled", "57014", 57014);
            }
        }

        /** Eine vorbereitete H2-Anweisung, die Werte {@code @name} und die des Servers als Parameter gebunden. */
        java.sql.PreparedStatement vorbereite(String sql, Map<String, Object> werte) throws SQLException {
            var reihe = new ArrayList<Object>();
            var ps = h2.prepareStatement(ersetze(sql, werte, reihe), java.sql.Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < reihe.size(); i++) {
                ps.setObject(i + 1, reihe.get(i));
            }
            return ps;
        }

        /** Der Wert der ersten Spalte der ersten Zeile einer Abfrage. */
        Object wert(String sql, Map<String, Object> werte) throws SQLException {
            try (var ps = vorbereite(sql, werte); var rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }

        /** Setzt die H2-Variable {@code @name} auf den Wert, in ihrem deklarierten Typ. */
        void setze(String name, String typ, Object wert) throws SQLException {
            try (var ps = h2.prepareStatement(
                    typen("SET " + name + " = " + (typ.equals("sql_variant") ? "?" : "CAST(? AS " + typ + ")")))) {
                ps.setObject(1, wert);
                ps.execute();
            }
        }

        /** Schickt die Ergebnisse einer ausgeführten H2-Anweisung: Mengen und Zeilenzahlen. */
        static void fuehreAus(Tds antwort, boolean menge, java.sql.Statement st, String sql, int mehr, int token)
                throws SQLException {
            for (;;) {
                if (menge) {
                    try (var rs = st.getResultSet()) {
                        var arten = antwort.spalten(rs.getMetaData(), st.getConnection());
                        long zeilen = 0;
                        while (rs.next()) {
                            antwort.zeile(rs, arten);
                            zeilen++;
                        }
                        antwort.done(token, Tds.DONE_ZAHL | mehr, 0xC1, zeilen);
                    }
                } else {
                    long zahl = st.getLargeUpdateCount();
                    if (zahl < 0) {
                        return;
                    }
                    // Only DML reports a row count; SET, DDL and the like end with a plain DONE.
                    boolean dml = sql.stripLeading().toUpperCase().matches("(?s)(INSERT|UPDATE|DELETE|MERGE)\\b.*");
                    antwort.done(token, (dml ? Tds.DONE_ZAHL : 0) | mehr, dml ? 0xC3 : 0, dml ? zahl : 0);
                }
                menge = st.getMoreResults();
                if (!menge && st.getLargeUpdateCount() < 0) {
                    return;
                }
            }
        }

        /** Das Ende eines Literals, Kommentars, "…" oder […], das bei i beginnt; sonst i. */
        static int ueberspringe(String text, int i) {
            char c = text.charAt(i);
            int ende;
            if (c == '\'' || c == '"' || c == '[') {
                ende = text.indexOf(c == '[' ? ']' : c, i + 1) + 1;
            } else if (text.startsWith("--", i)) {
                ende = text.indexOf('\n', i) + 1;
            } else if (text.startsWith("/*", i)) {
                ende = text.indexOf("*/", i + 2) + 2;
                ende = ende == 1 ? 0 : ende;
            } else {
                return i;
            }
            return ende <= 0 ? text.length() : ende;
        }

        /** Zerlegt einen Stapel an Semikolons außerhalb von Literalen, Kommentaren, "…" und […]. */
        static List<String> zerlege(String text) {
            // The driver appends the generated-keys query on a new line, without a semicolon.
            text = text.replace("\nSELECT SCOPE_IDENTITY() AS GENERATED_KEYS", ";SELECT SCOPE_IDENTITY() AS GENERATED_KEYS");
            var teile = new ArrayList<String>();
            int start = 0;
            for (int i = 0; i < text.length(); i++) {
                // A procedure's body runs to the end of the batch.
                if (i == start && text.substring(start).matches("(?is)\\s*CREATE\\s+PROC.*")) {
                    break;
                }
                int weiter = ueberspringe(text, i);
                if (weiter > i) {
                    i = weiter - 1;
                } else if (text.charAt(i) == ';') {
                    teile.add(text.substring(start, i));
                    start = i + 1;
                }
            }
            teile.add(text.substring(start));
            teile.removeIf(String::isBlank);
            return teile;
        }

        /**
         * Ersetzt die Parameter {@code @name} außerhalb von Literalen durch {@code ?} und sammelt ihre Werte in der
         * Reihenfolge ihres Auftretens.
         */
        String ersetze(String text, Map<String, Object> werte, List<Object> reihe) throws SQLException {
            var sql = new StringBuilder();
            var serverwerte = serverwerte();
            text = typen(text);
            naechstes:
            for (int i = 0; i < text.length(); i++) {
                for (var eintrag : serverwerte.entrySet()) {
                    if (text.regionMatches(true, i, eintrag.getKey(), 0, eintrag.getKey().length())) {
                        if (eintrag.getValue() instanceof Ausdruck ausdruck) {
                            reihe.addAll(ausdruck.werte());
                            sql.append(ausdruck.sql());
                        } else {
                            reihe.add(eintrag.getValue());
                            sql.append('?');
                        }
                        i += eintrag.getKey().length() - 1;
                        continue naechstes;
                    }
                }
                int weiter = ueberspringe(text, i);
                if (weiter > i) {
                    sql.append(text, i, weiter);
                    i = weiter - 1;
                    continue;
                }
                if (text.charAt(i) == '@') {
                    int ende = i + 1;
                    while (ende < text.length() && (Character.isLetterOrDigit(text.charAt(ende)) || text.charAt(ende) == '_')) {
                        ende++;
                    }
                    var name = text.substring(i, ende).toLowerCase();
                    if (werte.get(name) instanceof Ausdruck ausdruck) {
                        reihe.addAll(ausdruck.werte());
                        sql.append(ausdruck.sql());
                        i = ende - 1;
                        continue;
                    }
                    if (werte.containsKey(name)) {
                        reihe.add(werte.get(name));
                        sql.append('?');
                        i = ende - 1;
                        continue;
                    }
                }
                sql.append(text.charAt(i));
            }
            return sql.toString();
        }

        /** Ein RPC-Parameter; {@code krypto} hält bei einem verschlüsselten (Status 0x08) den Klartexttyp und die Art. */
        record Parameter(String name, int status, Object wert, byte[] krypto) {

            Parameter(String name, int status, Object wert) {
                this(name, status, wert, null);
            }
        }

        /** Ein deklarierter Parameter: Name, Typ, ob er OUTPUT ist, und seine Vorgabe (SQL) oder null. */
        record Deklaration(String name, String typ, boolean aus, String vorgabe) {
        }

        /** Eine Prozedur des Servers. */
        record Prozedur(List<Deklaration> parameter, String rumpf) {
        }

        /** Das Ergebnis eines Aufrufs: Rückgabestatus und je Argument null oder {Art, Wert} seiner Ausgabe. */
        record Aufruf(int status, List<Object[]> ausgaben) {
        }

        /** Der Schlüssel einer Prozedur: Datenbank und ihr Name ohne Schema und Klammern. */
        String schluessel(String name) {
            var teile = name.replace("[", "").replace("]", "").split("\\.");
            return datenbank + "." + teile[teile.length - 1].toLowerCase();
        }

        /** Teilt an einem Trennzeichen außerhalb von Klammern und Literalen. */
        static List<String> teile(String text, char trenner) {
            var teile = new ArrayList<String>();
            int tiefe = 0, start = 0;
            for (int i = 0; i < text.length(); i++) {
                int weiter = ueberspringe(text, i);
                if (weiter > i) {
                    i = weiter - 1;
                } else if (text.charAt(i) == '(') {
                    tiefe++;
                } else if (text.charAt(i) == ')') {
                    tiefe--;
                } else if (text.charAt(i) == trenner && tiefe == 0) {
                    teile.add(text.substring(start, i));
                    start = i + 1;
                }
            }
            teile.add(text.substring(start));
            teile.removeIf(String::isBlank);
            return teile;
        }

        /**
         * Literale und Namen in Anführung, {@code datetimeoffset(n)}, oder {@code time}/{@code datetime2} ohne Skala
         * an der Stelle eines Typs: nach AS in CAST, in CONVERT, nach einem Spalten- oder Parameternamen.
         */
        private static final Pattern TYPNAME = Pattern.compile("(?i)('(?:[^']++|'')*+'|\"(?:[^\"]++|\"\")*+\"|\\[[^\\]]*+\\])"
                + "|\\bdatetimeoffset\\s*\\((\\s*\\d\\s*)\\)|(\\bAS\\s+(?=(?:time|datetime2)\\s*\\))|\\bCONVERT\\s*\\(\\s*"
                + "|(?:[(,]\\s*|\\bADD\\s+|@)[\\w\\[\\]\"]+\\s+)(time|datetime2)\\b(?!\\s*\\()(?!\\s+ZONE)");

        /**
         * KSQL-Typen für H2: {@code time} und {@code datetime2} ohne Skala haben 7 Stellen, {@code datetimeoffset(n)}
         * wird {@code TIMESTAMP(n) WITH TIME ZONE} (die Domäne datetimeoffset nimmt keine Skala).
         */
        static String typen(String sql) {
            return TYPNAME.matcher(sql).replaceAll(m -> Matcher.quoteReplacement(m.group(1) != null ? m.group(1)
                    : m.group(2) != null ? "TIMESTAMP(" + m.group(2).strip() + ") WITH TIME ZONE"
                    : m.group(3) + m.group(4) + "(7)"));
        }

        /** Ein Parameterwert in seinem deklarierten Typ; ein verschlüsselter bleibt sein Chiffrat. */
        static Object typisiert(Deklaration d, Parameter p) {
            return d == null ? p.wert() : new Ausdruck(typen("CAST(? AS " + typ(d, p) + ")"), java.util.Arrays.asList(p.wert()));
        }

        /** Liest Deklarationen wie {@code @a int, @b decimal(10,2) OUTPUT}. */
        static List<Deklaration> deklarationen(String text) {
            var ergebnis = new ArrayList<Deklaration>();
            for (var teil : teile(text == null ? "" : text, ',')) {
                var m = Pattern.compile("(?is)\\s*(@\\w+)\\s+(.*?)(?:\\s*=\\s*(.*?))?(\\s+OUT(?:PUT)?)?\\s*").matcher(teil);
                if (m.matches()) {
                    ergebnis.add(new Deklaration(m.group(1), m.group(2), m.group(4) != null, m.group(3)));
                }
            }
            return ergebnis;
        }

        /**
         * Ruft eine Prozedur des Servers: ihre Parameter werden H2-Variablen, der Rumpf läuft in H2 (seine Ergebnisse
         * gehen hinaus), RETURN gibt den Status, die OUTPUT-Parameter werden aus ihren Variablen gelesen.
         */
        Aufruf rufe(Tds antwort, String name, List<Parameter> argumente, int token) throws SQLException {
            var prozedur = server.prozeduren.get(schluessel(name));
            if (prozedur == null) {
                throw new SQLException("Could not find stored procedure '" + name + "'.", "42000", 2812);
            }
            var ungenannt = argumente.stream().filter(a -> a.name().isEmpty()).toList();
            var zuordnung = new java.util.IdentityHashMap<Parameter, Deklaration>();
            var werte = new java.util.HashMap<String, Object>();
            for (int k = 0; k < prozedur.parameter().size(); k++) {
                var d = prozedur.parameter().get(k);
                var argument = argumente.stream().filter(a -> a.name().equalsIgnoreCase(d.name())).findFirst()
                        .orElse(k < ungenannt.size() ? ungenannt.get(k) : null);
                if (argument != null) {
                    zuordnung.put(argument, d);
                }
                if (argument != null && argument.wert() instanceof Tds.Tabelle tabelle) {
                    // a table-valued parameter: the body reads it as the temporary table, as through sp_executesql
                    werte.put(d.name().toLowerCase(), tabelle(tabelle));
                } else {
                    setze(d.name(), typ(d, argument), argument != null ? argument.wert()
                            : d.vorgabe() == null ? null : wert("SELECT " + d.vorgabe(), Map.of()));
                }
            }
            Integer status = null;
            boolean ohneZahlVorher = ohneZahl;
            try {
                for (var anweisung : zerlege(prozedur.rumpf())) {
                    if ((status = anweisung(antwort, anweisung, werte, token)) != null) {
                        break;
                    }
                }
            } finally {
                raeume(werte);
                // a SET NOCOUNT inside the procedure ends with it
                ohneZahl = antwort.ohneZahl = ohneZahlVorher;
            }
            var ausgaben = new ArrayList<Object[]>();
            for (var argument : argumente) {
                var d = zuordnung.get(argument);
                ausgaben.add(d == null || !d.aus() || (argument.status() & 0x01) == 0 ? null
                        : ausgabe("CAST(" + d.name() + " AS " + typ(d, argument) + ")"));
            }
            return new Aufruf(status == null ? 0 : status, ausgaben);
        }

        /** Der Typ eines deklarierten Parameters oder Prozedurparameters: ein verschlüsselter Wert bleibt sein Chiffrat. */
        private static String typ(Deklaration d, Parameter argument) {
            return argument != null && argument.krypto() != null ? "varbinary(8000)" : d.typ();
        }

        /** Art und Wert eines Ausdrucks, für RETURNVALUE. */
        Object[] ausgabe(String ausdruck) throws SQLException {
            try (var st = h2.createStatement(); var rs = st.executeQuery("SELECT " + typen(ausdruck))) {
                rs.next();
                var art = Tds.art(rs.getMetaData(), 1);
                return new Object[] {art, Tds.wertAus(rs, 1, art)};
            }
        }

        /** Ein RPC: Kopf (Nummer oder Name der Prozedur), dann die Parameter. */
        void rpc(Tds antwort, byte[] daten) {
            var leser = new Tds.Leser(daten, i32(daten, 0));
            int laenge = leser.u16();
            var prozedur = laenge == 0xFFFF ? "#" + leser.u16() : leser.text(laenge);
            leser.u16();
            var parameter = new ArrayList<Parameter>();
            try {
                while (!leser.amEnde()) {
                    var name = leser.text(leser.u8());
                    int status = leser.u8();
                    var wert = leser.wert();
                    byte[] krypto = null;
                    if ((status & 0x08) != 0) {
                        // plaintext TYPE_INFO, algorithm [name], type, key ids and versions, normalization
                        int anfang = leser.pos;
                        leser.typ();
                        var typinfo = java.util.Arrays.copyOfRange(leser.b, anfang, leser.pos);
                        int algorithmus = leser.u8();
                        if (algorithmus == 0) {
                            leser.bText();
                        }
                        int art = leser.u8();
                        leser.bytes(20);
                        krypto = new Tds().bytes(typinfo).u8(algorithmus).u8(art).u8(leser.u8()).fertig();
                    }
                    parameter.add(new Parameter(name, status, wert, krypto));
                }
            } catch (RuntimeException e) {
                antwort.meldung(true, 8016, 1, 16, "Der Parameter lässt sich nicht lesen: " + e.getMessage())
                        .done(0xFE, Tds.DONE_FEHLER, 0, 0);
                return;
            }
            try {
                int status = 0;
                List<Object[]> ausgaben;
                List<String> namen = new ArrayList<>();
                if (prozedur.equals("#10") || prozedur.equalsIgnoreCase("sp_executesql")) {
                    ausgaben = executesql(antwort, parameter, namen);
                } else if (prozedur.equalsIgnoreCase("sp_describe_parameter_encryption")) {
                    Ae.beschreibe(this, antwort, (String) parameter.get(0).wert(), (String) parameter.get(1).wert());
                    ausgaben = List.of();
                } else if (prozedur.matches("(?i).*xp_sqljdbc_xa_\\w+")) {
                    ausgaben = Xa.rufe(datenbank, prozedur.replaceAll("(?i).*xp_sqljdbc_xa_", "").toLowerCase(), parameter);
                    parameter.forEach(p -> namen.add(""));
                } else if (prozedur.matches("#[1279]")) {
                    cursor(antwort, prozedur.charAt(1), parameter);
                    ausgaben = List.of();
                } else {
                    var aufruf = rufe(antwort, prozedur, parameter, 0xFF);
                    status = aufruf.status();
                    ausgaben = aufruf.ausgaben();
                    var prozedurparameter = server.prozeduren.get(schluessel(prozedur)).parameter();
                    for (int i = 0; i < parameter.size(); i++) {
                        var genannt = parameter.get(i).name();
                        namen.add(!genannt.isEmpty() ? genannt
                                : i < prozedurparameter.size() ? prozedurparameter.get(i).name() : "");
                    }
                }
                for (int i = 0; i < ausgaben.size(); i++) {
                    var ausgabe = ausgaben.get(i);
                    if (ausgabe != null) {
                        var art = (Tds.Art) ausgabe[0];
                        // an encrypted value goes back as it is, with its crypto metadata
                        var krypto = i < parameter.size() ? parameter.get(i).krypto() : null;
                        antwort.u8(0xAC).u16(i).bText(namen.get(i)).u8(1).i32(0).u16(krypto == null ? 0x01 : 0x0801)
                                .typinfo(art);
                        if (krypto != null) {
                            antwort.i32(0).bytes(krypto);
                        }
                        antwort.wert(art, ausgabe[1]);
                    }
                }
                antwort.u8(0x79).i32(status).done(0xFE, 0, 0, 0);
            } catch (SQLException e) {
                fehler(antwort, e, 0xFE);
            }
        }

        /** SQL-Text, der im Text einer Anweisung an die Stelle eines Parameters tritt, mit seinen eigenen Werten. */
        record Ausdruck(String sql, List<Object> werte) {
        }

        /** Löscht die temporären Tabellen der Tabellenwertparameter eines Aufrufs. */
        private void raeume(Map<String, Object> werte) throws SQLException {
            for (var wert : werte.values()) {
                if (wert instanceof Ausdruck a && a.sql().startsWith("tvp_")) {
                    try (var st = h2.createStatement()) {
                        st.execute("DROP TABLE " + a.sql());
                    }
                }
            }
        }

        /** Ein Tabellenwertparameter wird eine temporäre Tabelle seines Tabellentyps; die Spalten nach Position. */
        Ausdruck tabelle(Tds.Tabelle tabelle) throws SQLException {
            var spalten = server.tabellentypen.get(schluessel(tabelle.typ()));
            if (spalten == null) {
                throw new SQLException("Cannot find the type '" + tabelle.typ() + "'", "42000", 2715);
            }
            var name = "tvp_" + ++griffe;
            try (var st = h2.createStatement()) {
                st.execute(typen("CREATE LOCAL TEMPORARY TABLE " + name + " (" + spalten + ")"));
            }
            for (var zeile : tabelle.zeilen()) {
                try (var ps = h2.prepareStatement("INSERT INTO " + name + " VALUES (?" + ", ?".repeat(zeile.length - 1) + ")")) {
                    for (int i = 0; i < zeile.length; i++) {
                        ps.setObject(i + 1, zeile[i]);
                    }
                    ps.execute();
                }
            }
            return new Ausdruck(name, List.of());
        }

        /**
         * Ein KSQL-Wert in seiner Textform ({@code {1,2}}, {@code (1,"a")}, Intervall, DECFLOAT) als H2-Ausdruck seines
         * deklarierten Typs; eine Multimenge wird ein H2-Feld.
         */
        static Ausdruck ksql(String typ, Object wert) {
            var t = typ.strip();
            var h2typ = t.replaceAll("(?i)\\bMULTISET\\b", "ARRAY");
            if (wert == null) {
                return new Ausdruck("CAST(NULL AS " + h2typ + ")", List.of());
            }
            var sql = new StringBuilder();
            var werte = new ArrayList<Object>();
            if (t.toUpperCase().matches("(?s).*\\s(ARRAY|MULTISET)")) {
                // the elements go as text; H2 casts them to the element type
                return new Ausdruck("CAST(? AS " + h2typ + ")", List.of((Object) feld(Textform.feld((String) wert))));
            }
            if (t.toUpperCase().startsWith("ROW(")) {
                var felder = teile(t.substring(4, t.length() - 1), ',');
                var texte = Textform.zeile((String) wert);
                for (int i = 0; i < felder.size(); i++) {
                    var a = ksql(felder.get(i).strip().split("\\s+", 2)[1], i < texte.size() ? texte.get(i) : null);
                    sql.append(i > 0 ? ", " : "").append(a.sql());
                    werte.addAll(a.werte());
                }
                return new Ausdruck("CAST(ROW(" + sql + ") AS " + h2typ + ")", werte);
            }
            return new Ausdruck("CAST(? AS " + h2typ + ")", List.of(wert));
        }

        /** Ein gelesenes Feld als Java-Feld, verschachtelte Felder ebenso. */
        private static Object[] feld(List<Object> elemente) {
            return elemente.stream().map(e -> e instanceof List<?> liste ? feld(new ArrayList<Object>(liste)) : e).toArray();
        }

        /** Die Cursorprozeduren: 2 öffnen, 7 abrufen, 1 ändern, 9 schließen. */
        void cursor(Tds antwort, char prozedur, List<Parameter> parameter) throws SQLException {
            if (prozedur == '2') {
                int griff = ++griffe;
                var cursor = Cursor.oeffne(this, antwort, parameter, griff);
                if (cursor != null) {
                    cursoren.put(griff, cursor);
                }
                return;
            }
            var cursor = cursoren.get(Cursor.zahl(parameter.get(0).wert()));
            if (cursor == null) {
                throw new SQLException("A cursor with the handle " + parameter.get(0).wert() + " does not exist.",
                        "34000", 16916);
            }
            switch (prozedur) {
                case '7' -> cursor.hole(antwort, Cursor.zahl(parameter.get(1).wert()), Cursor.zahl(parameter.get(2).wert()),
                        Cursor.zahl(parameter.get(3).wert()));
                case '1' -> {
                    cursor.aendere(Cursor.zahl(parameter.get(1).wert()), Cursor.zahl(parameter.get(2).wert()),
                            parameter.subList(4, parameter.size()));
                    antwort.done(0xFF, Tds.DONE_ZAHL | Tds.DONE_MEHR, 0xC3, 1);
                }
                default -> {
                    cursoren.remove(Cursor.zahl(parameter.get(0).wert()));
                    cursor.schliesse();
                }
            }
        }

        /**
         * sp_executesql: @stmt mit den Werten @P1… als Parameter in H2; OUTPUT-Parameter sind H2-Variablen, deren
         * Werte zurückgehen. Liefert je Parameter null oder {Art, Wert} und füllt die Namen.
         */
        List<Object[]> executesql(Tds antwort, List<Parameter> parameter, List<String> namen) throws SQLException {
            var deklarationen = parameter.size() > 1 ? deklarationen((String) parameter.get(1).wert()) : List.<Deklaration>of();
            var werte = new java.util.HashMap<String, Object>();
            for (int i = 2; i < parameter.size(); i++) {
                var p = parameter.get(i);
                var d = i - 2 < deklarationen.size() ? deklarationen.get(i - 2) : null;
                var name = p.name().isEmpty() && d != null ? d.name() : p.name();
                if (d != null && d.aus()) {
                    setze(name, d.typ(), p.wert());
                } else if (p.wert() instanceof Tds.Tabelle tabelle) {
                    werte.put(name.toLowerCase(), tabelle(tabelle));
                } else if (d != null && d.typ().toUpperCase().matches("(?s).*\\b(ARRAY|MULTISET)|ROW\\(.*|INTERVAL.*|DECFLOAT.*")) {
                    werte.put(name.toLowerCase(), ksql(d.typ(), p.wert()));
                } else {
                    werte.put(name.toLowerCase(), typisiert(d, p));
                }
            }
            // plaintext aimed at an encrypted column is refused
            for (var ziel : Ae.ziele((String) parameter.get(0).wert()).entrySet()) {
                for (var p : parameter) {
                    if (p.name().equalsIgnoreCase(ziel.getKey()) && p.krypto() == null && p.wert() != null) {
                        throw new SQLException("Operand type clash: " + ziel.getKey() + " is not encrypted, the column is",
                                "22018", 206);
                    }
                    // an encrypted value must have the column's plaintext type, varchar is no nvarchar
                    if (p.name().equalsIgnoreCase(ziel.getKey()) && p.krypto() != null
                            && !Ae.passt(h2, ziel.getValue(), p.krypto())) {
                        throw new SQLException("Operand type clash: " + ziel.getKey() + " is incompatible with "
                                + ziel.getValue().typ(), "22018", 206);
                    }
                }
            }
            try {
                for (var anweisung : zerlege((String) parameter.get(0).wert())) {
                    if (anweisung(antwort, anweisung, werte, 0xFF) != null) {
                        break;
                    }
                }
            } finally {
                raeume(werte);
            }
            var ausgaben = new ArrayList<Object[]>();
            for (int i = 0; i < parameter.size(); i++) {
                var d = i >= 2 && i - 2 < deklarationen.size() ? deklarationen.get(i - 2) : null;
                namen.add(d == null ? parameter.get(i).name() : d.name());
                ausgaben.add(d != null && d.aus() ? ausgabe("CAST(" + d.name() + " AS " + d.typ() + ")") : null);
            }
            return ausgaben;
        }
    }
}
