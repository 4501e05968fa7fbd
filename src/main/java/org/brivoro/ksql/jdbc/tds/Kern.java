/*
 * Opens a TDS 7.4 database connection and sends its commands. The static verbinde opens the line
 * and runs melde, which works in a fixed order: optional strict TLS, PRELOGIN exchange, TLS
 * switch, LOGIN7, then a reply loop that can carry SSPI or Entra ID token rounds. The loop ends
 * when the server reports a program name; MARS is then set up on the same line. After login every
 * command goes through the chosen Kanal and returns an Antwort that reads the replies into the
 * shared Sitzung.
 */
package org.brivoro.ksql.jdbc.tds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Der Verbindungskern: Leitung, Anmeldung und Befehle.
 */
public final class Kern implements AutoCloseable {

    /**
     * Die TDS-Version 7.4, die die Bibliothek spricht.
     */
    public static final int TDS74 = 0x74000004;

    // Verschlüsselungswerte des Vorspiels (MS-TDS 2.2.6.5).
    private static final int ENCRYPT_OFF = 0x00;
    @SuppressWarnings("unused")
    private static final int ENCRYPT_ON = 0x01;
    private static final int ENCRYPT_NOT_SUP = 0x02;
    @SuppressWarnings("unused")
    private static final int ENCRYPT_REQ = 0x03;

    /**
     * Physical line, owned by this Kern and closed in close(). Login traffic, TLS changes, packet
     * size and read deadlines always go through it, even once MARS sessions carry the commands.
     */
    private final Leitung leitung;

    /**
     * Die Sitzung: Datenbank, Sprache, Paketgröße, Protokoll — was der Server meldet.
     * Die Anmeldung befüllt sie.
     */
    public final Sitzung sitzung = new Sitzung();

    // MARS: null ohne MARS. kanal ist der Kanal, über den die Befehle laufen.
    private Smp smp;
    /**
     * Starts as the line itself and is replaced either by the first MARS session after login or by
     * waehle. Every command method and weiter() send and read on whatever it holds at that moment.
     */
    private Kanal kanal;

    // Pakettypen des SSPI-Austauschs und des Zugangstokens
    private static final byte SSPI = 17;
    private static final byte FEDAUTH_TOKEN = 8;

    /**
     * Die Zugangsangaben einer Verbindung.
     */
    public record Anmeldung(String rechner, int port, String benutzer, String kennwort, String datenbank,
            String anwendung, String arbeitsplatz, boolean verschluesseln, boolean strikt, boolean zertifikatVertrauen,
            String zertifikatsname, int frist, int paketgroesse, boolean nurLesen, Zusatz zusatz) {

        /**
         * Dieselbe Anmeldung mit den Daten zur Verbindungswiederherstellung.
         *
         * @param wiederherstellung die fertige Feature-Erweiterung der Wiederherstellung
         * @return die neue Anmeldung
         */
        public Anmeldung mitWiederherstellung(byte[] wiederherstellung) {
            // A missing Zusatz counts as KEINER, so only the restoration data changes and every
            // other extra setting is carried over unchanged.
            final var zusatz = this.zusatz != null ? this.zusatz : Zusatz.KEINER;
            return new Anmeldung(rechner, port, benutzer, kennwort, datenbank, anwendung, arbeitsplatz, verschluesseln,
                    strikt, zertifikatVertrauen, zertifikatsname, frist, paketgroesse, nurLesen,
                    new Zusatz(zusatz.spaltenverschluesselung(), zusatz.sspi(), zusatz.zugangstoken(),
                            zusatz.tokenquelle(), zusatz.ablauf(), zusatz.mars(), wiederherstellung));
        }
    }

    /**
     * Die weiteren Angaben der Anmeldung: Spaltenverschlüsselung, SSPI, Entra ID, MARS und
     * Verbindungswiederherstellung.
     */
    public record Zusatz(boolean spaltenverschluesselung, Sicherheit sspi, String zugangstoken, Tokenquelle tokenquelle,
            int ablauf, boolean mars, byte[] wiederherstellung) {
        /**
         * Everything switched off: featureExt returns null for it, and melde and
         * mitWiederherstellung use it in place of a null Zusatz.
         */
        public static final Zusatz KEINER = new Zusatz(false, null, null, null, 0, false, null);

        boolean fedauth() {
            // True as soon as either a fixed token or a token source is set. That adds the sixth
            // PRELOGIN option and leaves user and password empty in LOGIN7.
            return zugangstoken != null || tokenquelle != null;
        }
    }

    /**
     * Der Sicherheits-Verfahrensschritt für den SSPI-Austausch (Windows-Integrierte Anmeldung,
     * MS-TDS 2.2.6.1).
     */
    public interface Sicherheit {
        /**
         * Das erste Sicherheitstoken, fertig zum Versand in der Anmeldung.
         *
         * @return das erste Token als Byte-Folge, oder {@code null} ohne SSPI-Austausch
         * @throws IOException bei einer Störung
         */
        byte[] erstes() throws IOException;

        /**
         * Verarbeitet ein Sicherheits-Token des Servers und liefert die Antwort.
         *
         * @param token das Token des Servers
         * @return das Token, das zurückgeschickt werden soll, oder {@code null}, wenn der
         *         Austausch an dieser Stelle scheitert
         * @throws IOException bei einer Störung
         */
        byte[] weiter(byte[] token) throws IOException;
    }

    /**
     * Holt das Zugangstoken für Microsoft Entra ID, wenn der Server es verlangt (FEDAUTHINFO).
     */
    public interface Tokenquelle {
        /** Das Zugangstoken für die Ressource (SPN) beim Anbieter (STS-URL). */
        String token(String ressource, String anbieter) throws IOException;
    }

    /**
     * Fehlschlag der Anmeldung mit den Meldungen des Servers.
     */
    public static final class Anmeldefehler extends IOException {
        private static final long serialVersionUID = 1L;

        /** Alle Meldungen der abgelehnten Anmeldung. */
        public final transient List<Meldung> meldungen;

        Anmeldefehler(List<Meldung> meldungen) {
            // The first server message becomes the exception text, and a generic text is used when
            // the list is empty (for example after a failed SSPI step).
            super(meldungen.isEmpty() ? "Die Anmeldung ist gescheitert" : meldungen.get(0).text());
            // The copy stays fixed even if the Antwort keeps filling its own list later. Being
            // transient, the list is lost when the exception is serialized.
            this.meldungen = List.copyOf(meldungen);
        }
    }

    private Kern(Leitung leitung) {
        this.leitung = leitung;
        // Without MARS the commands run straight over the physical line.
        this.kanal = leitung;
    }

    /**
     * Ob diese Verbindung MARS nutzt.
     *
     * @return ob MARS eingerichtet ist
     */
    public boolean mars() {
        // smp is set only in melde, after the server confirmed MARS on a connection that stays
        // encrypted.
        return smp != null;
    }

    /**
     * Öffnet eine MARS-Sitzung auf dieser Verbindung. Nur auf einem Kern mit MARS
     * (prüfen mit {@link #mars()}).
     *
     * @return die neue Sitzung
     * @throws IOException wenn die Sitzung nicht geöffnet werden kann
     */
    public Smp.Sitzung neueSitzung() throws IOException {
        // Requires mars() to be true, because smp stays null otherwise.
        return smp.oeffne();
    }

    /**
     * Wählt den Kanal, über den die folgenden Befehle laufen.
     *
     * @param kanal der neue Kanal
     */
    public void waehle(Kanal kanal) {
        // Not checked: any later stapel, rpc, transaktion or weiter() uses this channel until it
        // is chosen again.
        this.kanal = kanal;
    }

    /**
     * @return der gewählte Kanal (der physische ohne MARS)
     */
    public Kanal kanal() {
        return kanal;
    }

    /**
     * Öffnet die Verbindung per TCP, TLS und Anmeldung.
     *
     * @param a die Zugangsangaben
     * @return der Kern, angemeldet
     * @throws IOException wenn die Verbindung oder die Anmeldung scheitert
     */
    public static Kern verbinde(Anmeldung a) throws IOException {
        // The connection deadline covers both the TCP connect and, through the read deadline, the
        // whole login.
        var leitung = Leitung.verbinde(a.rechner(), a.port(), a.frist());
        var kern = new Kern(leitung);
        try {
            // die Anmeldung läuft unter der Frist der Verbindung
            leitung.setzeLesefrist(a.frist());
            kern.melde(a);
            // Reset to 0 once the login succeeds, so later reads are not bound by the connection
            // deadline; lesefrist can set a new one.
            leitung.setzeLesefrist(0);
            return kern;
        } catch (IOException | RuntimeException e) {
            // Any failure during login closes the line before rethrowing, so a half-open
            // connection is never returned.
            leitung.close();
            throw e;
        }
    }

    private void melde(Anmeldung a) throws IOException {
        // der Name, auf den das Zertifikat des Servers lauten muss
        String ziel = a.zertifikatsname() != null && !a.zertifikatsname().isEmpty()
                ? a.zertifikatsname() : a.rechner();
        // In strict mode TLS is set up before the first PRELOGIN byte is sent, which is why later
        // steps leave TLS alone when strikt() is set.
        if (a.strikt()) {
            leitung.starteTlsStrikt(ziel, a.zertifikatVertrauen());
        }
        final var zusatz = a.zusatz() != null ? a.zusatz() : Zusatz.KEINER;

        // Vorspiel (PRELOGIN, MS-TDS 2.2.6.5): Optionstabelle, dann die Werte
        final var vorspiel = new Puffer();
        // The option types and value lengths must stay aligned index by index. FEDAUTHREQUIRED
        // (type 6) is added only when Entra ID is used.
        final int[] typen = zusatz.fedauth()
                ? new int[]{0, 1, 2, 3, 4, 6} : new int[]{0, 1, 2, 3, 4};
        final int[] laengen = zusatz.fedauth()
                ? new int[]{6, 1, 1, 4, 1, 1} : new int[]{6, 1, 1, 4, 1};
        // Values start right after the table of 5-byte entries and the 0xFF terminator. With five
        // options that is 5*5+1 = 26, so VERSION sits at 26, ENCRYPTION at 32, INSTOPT at 33,
        // THREADID at 34 and MARS at 38. With six options everything moves to 31.
        int versatz = typen.length * 5 + 1;
        for (int i = 0; i < laengen.length; i++) {
            vorspiel.u8(typen[i]).u16be(versatz).u16be(laengen[i]);
            versatz += laengen[i];
        }
        // The values below must be written in the same order as the table entries above.
        vorspiel.u8(0xFF);
        vorspiel.u8(1).u8(0).u16be(0).u16be(0); // VERSION
        vorspiel.u8(a.verschluesseln() ? 1 : 0); // ENCRYPTION
        vorspiel.u8(0);                          // INSTOPT
        vorspiel.i32((int) ProcessHandle.current().pid()); // THREADID
        // MARS is requested only together with encryption.
        vorspiel.u8(zusatz.mars() && a.verschluesseln() ? 1 : 0); // MARS, nur unter TLS
        if (zusatz.fedauth()) {
            // FEDAUTHREQUIRED: ja
            vorspiel.u8(1);
        }
        leitung.sende(Leitung.PRELOGIN, vorspiel.daten(), vorspiel.laenge());

        // The reply is read completely, up to 4096 bytes, before it is parsed.
        final byte[] rueckmeldung = liesGanz(leitung.lies(), 4096);
        // Defaults for options the server leaves out: encryption not supported, no FEDAUTH
        // requirement, no MARS and no nonce.
        int verschluesselung = ENCRYPT_NOT_SUP;
        boolean fedauthPflicht = false;
        boolean mars = false;
        byte[] nonce = null;
        // Walks the 5-byte entries until the 0xFF terminator or until fewer than 5 bytes remain.
        // Each entry holds a type, a big-endian offset and a big-endian length.
        for (int i = 0; i + 5 <= rueckmeldung.length && (rueckmeldung[i] & 0xFF) != 0xFF; i += 5) {
            final int typ = rueckmeldung[i] & 0xFF;
            final int start = (rueckmeldung[i + 1] & 0xFF) << 8 | rueckmeldung[i + 2] & 0xFF;
            final int laenge = (rueckmeldung[i + 3] & 0xFF) << 8 | rueckmeldung[i + 4] & 0xFF;
            // An entry that points past the end of the reply aborts the login instead of reading
            // out of bounds.
            if (start + laenge > rueckmeldung.length) {
                throw new TdsFehler("PRELOGIN-Option ausserhalb der Antwort");
            }
            if (typ == 0x01 && laenge >= 1) {
                verschluesselung = rueckmeldung[start] & 0xFF;
            } else if (typ == 0x00 && laenge >= 6) {
                // Only the sixth byte of the VERSION value is kept.
                sitzung.unterbau = rueckmeldung[start + 5] & 0xFF;
            } else if (typ == 0x06 && laenge >= 1) {
                fedauthPflicht = rueckmeldung[start] != 0;
            } else if (typ == 0x04 && laenge >= 1) {
                mars = rueckmeldung[start] == 1;
            } else if (typ == 0x07 && laenge == 32) {
                // The nonce is taken only when it is exactly 32 bytes long; any other length
                // leaves it null.
                nonce = Arrays.copyOfRange(rueckmeldung, start, start + 32);
            }
        }
        final boolean tls;
        // Decides whether TLS starts now. Strict mode already has it. NOT_SUP is accepted only
        // when encryption is not requested. OFF together with encrypt=true fails. Every other
        // case, including OFF without encrypt, starts TLS.
        if (a.strikt()) {
            // TLS steht schon seit dem Verbindungsaufbau
            tls = false;
        } else if (verschluesselung == ENCRYPT_NOT_SUP) {
            if (a.verschluesseln()) {
                throw new IOException("Der Server unterstützt keine Verschlüsselung,"
                        + " die Verbindung verlangt sie (encrypt=true)");
            }
            tls = false;
        } else {
            if (verschluesselung == ENCRYPT_OFF && a.verschluesseln()) {
                throw new IOException("Der Server bietet nur die Verschlüsselung der Anmeldung"
                        + " an, die Verbindung verlangt encrypt=true");
            }
            tls = true;
        }
        if (tls) {
            leitung.starteTls(ziel, a.zertifikatVertrauen());
        }

        // ohne TLS oder mit TLS nur für die Anmeldung; sonst bleibt die ganze Verbindung
        // verschlüsselt und die Paketgröße ist durch den TLS-Satz (und den MARS-Kopf) begrenzt
        final boolean vorVerschluesselnd = !a.strikt() && (!tls || verschluesselung == ENCRYPT_OFF);
        // The first SSPI token is fetched before LOGIN7 is built. A null token means a plain login
        // without the integrated-login flag.
        final byte[] sspiToken = zusatz.sspi() != null ? zusatz.sspi().erstes() : null;
        // When the whole connection stays encrypted, the requested size is capped by the TLS limit
        // minus 16 for the MARS header. For example, a cap of 8000 with MARS gives at most 7984.
        final var anmeldung = login7(a,
                vorVerschluesselnd ? a.paketgroesse()
                        : Math.min(a.paketgroesse(), leitung.tlsDeckel() - (zusatz.mars() ? 16 : 0)),
                zusatz, sspiToken, fedauthPflicht, nonce);
        // Login packets always go over the physical line, never over a MARS channel. With
        // ENCRYPT_OFF LOGIN7 is the only packet sent under TLS.
        leitung.sende(Leitung.LOGIN7, anmeldung.daten(), anmeldung.laenge());
        // nur die Anmeldung war verschlüsselt: ab jetzt ohne TLS
        if (tls && verschluesselung == ENCRYPT_OFF) {
            leitung.nurAnmeldungVerschluesselt();
        }

        // Counts rounds that neither finish the login nor fail, such as SSPI or token exchanges.
        int runden = 0;
        for (;;) {
            // Each reply is read to its end first, so errors, SSPI data, FEDAUTHINFO and session
            // values are all filled in before they are checked.
            final var antwort = new Antwort(leitung.lies(), sitzung);
            antwort.liesZuEnde();
            if (!antwort.fehler.isEmpty()) {
                throw new Anmeldefehler(antwort.fehler);
            }
            // A non-empty program name in the Sitzung is taken as proof that the login was
            // accepted.
            if (!sitzung.programm.isEmpty()) {
                // angemeldet: die Bestätigung der Wiederherstellung festhalten
                final byte[] bestaetigung = sitzung.erweiterungen.get(0x01);
                // Restoration data is recorded only if it was requested and the server
                // acknowledged feature 0x01. It keeps the database, language and collation
                // reported at login.
                if (zusatz.wiederherstellung() != null && bestaetigung != null) {
                    sitzung.wiederherstellung = new Wiederherstellung(bestaetigung,
                            sitzung.datenbank, sitzung.sprache, sitzung.sortierung);
                }
                // From here on the line uses the packet size the server agreed to, not the
                // requested one.
                leitung.setzePaketgroesse(sitzung.paketgroesse);
                // MARS nur, wenn der Server es bestätigt und die Verbindung verschlüsselt bleibt
                if (mars && zusatz.mars() && !vorVerschluesselnd) {
                    smp = new Smp(leitung);
                    // The first MARS session becomes the command channel.
                    kanal = smp.oeffne();
                }
                return;
            }
            // Throws on the 17th unfinished reply, so at most 16 follow-up packets are sent.
            if (runden++ >= 16) {
                throw new TdsFehler("Die Anmeldung endet nicht");
            }
            if (antwort.sspi != null && zusatz.sspi() != null) {
                // SSPI-Austausch: das Token des Servers in den Verfahrensschritt, sein
                // Antwort-Token in einem SSPI-Paket zurück (MS-TDS 2.2.6.1)
                final byte[] erwiderung = zusatz.sspi().weiter(antwort.sspi);
                // A null answer from the security step ends the login with the server messages
                // collected so far, which may be none.
                if (erwiderung == null) {
                    throw new Anmeldefehler(antwort.fehler);
                }
                leitung.sende(SSPI, erwiderung, erwiderung.length);
                continue;
            }
            // Entra ID verlangt ein Zugangstoken (der Server antwortet mit FEDAUTHINFO)
            if (antwort.fedauthinfo != null && zusatz.tokenquelle() != null) {
                // The resource comes from FEDAUTHINFO entry 0x02 and the provider from entry 0x01.
                final var token = zusatz.tokenquelle().token(
                        antwort.fedauthinfo.get(0x02), antwort.fedauthinfo.get(0x01));
                if (token == null || token.isEmpty()) {
                    throw new IOException("Der Rückruf für Entra ID lieferte kein Zugangstoken");
                }
                final byte[] bytes = token.getBytes(StandardCharsets.UTF_16LE);
                // The data length counts the 4-byte token length, the UTF-16LE token and the
                // 32-byte nonce if one exists. For example, a 10-character token with a nonce
                // gives 4+20+32 = 56.
                final var w = new Puffer()
                        .i32(4 + bytes.length + (nonce != null ? 32 : 0)) // Datenlänge
                        .i32(bytes.length)                                 // Token-Länge
                        .bytes(bytes);
                if (nonce != null) {
                    w.bytes(nonce);
                }
                leitung.sende(FEDAUTH_TOKEN, w.daten(), w.laenge());
                continue;
            }
            // A reply with no errors, no login acknowledgment and no exchange this client can
            // answer is treated as a failed login.
            throw new Anmeldefehler(antwort.fehler);
        }
    }

    /** Liest die ganze Nachricht aus, höchstens {@code grenze} Byte (PRELOGIN). */
    private static byte[] liesGanz(Leitung.Nachricht nachricht, int grenze) throws IOException {
        final var ziel = new ByteArrayOutputStream();
        while (!nachricht.amEnde()) {
            // The limit is checked before each read, so the result can exceed grenze only by what
            // a single read returns.
            if (ziel.size() >= grenze) {
                throw new TdsFehler("PRELOGIN-Antwort über " + grenze + " Byte");
            }
            ziel.write(nachricht.lies());
        }
        return ziel.toByteArray();
    }

    /** Baut das Login7-Paket: Kopf, Feldtabelle, Daten, Feature-Erweiterung (MS-TDS 2.2.6.4). */
    static Puffer login7(Anmeldung a, int paketgroesse, Zusatz zusatz, byte[] sspiToken,
            boolean fedauthPflicht, byte[] nonce) {
        // SSPI is driven only by the presence of a first token, not by the Zusatz alone.
        final boolean sspi = sspiToken != null;
        // mit SSPI oder Entra ID bleiben Benutzer und Kennwort leer
        final boolean ohneKennwort = sspi || zusatz.fedauth();

        // Zeichenfelder; eine zu lange Angabe lehnen wir ab, bevor sie zum Server kommt
        final String[] zeichen = {
                a.arbeitsplatz(),
                ohneKennwort ? "" : a.benutzer(),
                ohneKennwort ? "" : a.kennwort(),
                a.anwendung(),
                a.rechner(),
                "", // Platz des Erweiterungsversatzes
                "Brivoro KSQL JDBC",
                "",
                a.datenbank(),
        };
        // Null entries pass this check and are sent as empty strings below. The limit counts Java
        // chars, that is UTF-16 code units.
        for (final var wert : zeichen) {
            if (wert != null && wert.length() > 128) {
                throw new IllegalArgumentException("Eine Angabe der Anmeldung hat mehr als 128 Zeichen");
            }
        }

        // Built before the header because OptionFlags3 needs to know whether an extension exists.
        final byte[] erweiterung = featureExt(zusatz, fedauthPflicht, nonce);

        // Kopf bis zur Feldtabelle; die Daten beginnen bei Versatz 94
        final var p = new Puffer();
        // 24 bytes of fixed integers, 4 flag bytes, time zone and LCID (8), nine field entries
        // (36), ClientID (6), SSPI (4), AtchDBFile (4), ChangePassword (4) and cbSSPILong (4) add
        // up to 94.
        final int kopflaenge = 94;
        p.i32(0)             // Länge, unten nachgetragen
         .i32(TDS74)
         .i32(paketgroesse)
         .i32(0x07000000)    // Clientversion
         .i32((int) ProcessHandle.current().pid())
         .i32(0);            // Verbindungs-ID
        p.u8(0xE0)           // OptionFlags1
         .u8(0x01 | 0x02 | (sspi ? 0x80 : 0x00)) // OptionFlags2, 0x80: integrierte Anmeldung
         .u8(a.nurLesen() ? 0x01 << 5 : 0) // TypeFlags: ReadOnlyIntent
         .u8(erweiterung != null ? 0x10 : 0) // OptionFlags3: Erweiterung vorhanden
         .i32(0)             // Client-Zeitzone
         .i32(1033);         // Client-LCID
        // Data offsets run from the header end in field order. Each field moves the offset forward
        // by its UTF-16 byte count.
        int versatz = kopflaenge;
        final byte[][] daten = new byte[zeichen.length][];
        int erweiterungsplatz = -1;
        for (int idx = 0; idx < zeichen.length; idx++) {
            final String wert = zeichen[idx] == null ? "" : zeichen[idx];
            final byte[] utf16 = wert.getBytes(StandardCharsets.UTF_16LE);
            // das Kennwort wird verwürfelt: Halbbytes tauschen, dann XOR 0xA5
            if (idx == 2) {
                // Example: byte 0x41 becomes 0x14 after the nibble swap and 0x14 ^ 0xA5 = 0xB1. It
                // is applied only to field index 2, the password.
                for (int j = 0; j < utf16.length; j++) {
                    final int b = utf16[j] & 0xFF;
                    utf16[j] = (byte) (((b << 4) & 0xF0 | b >>> 4) ^ 0xA5);
                }
            }
            daten[idx] = utf16;
            // Index 5 takes no data space. Its entry is patched later to point at the extension
            // pointer, or left as zeros.
            if (idx == 5) {
                // Erweiterungsversatz, nachgetragen, wenn es eine Erweiterung gibt
                erweiterungsplatz = p.laenge();
                p.u16(0).u16(0);
            } else {
                // The offset is given in bytes but the length in characters, so "sa" is recorded
                // with length 2 and moves the offset by 4.
                p.u16(versatz).u16(wert.length()); // Länge in Zeichen
                versatz += utf16.length;
            }
        }
        // The SSPI token directly follows the last character field.
        final int dynamisch = versatz;
        final int sspiLaenge = sspi ? sspiToken.length : 0;
        p.bytes(new byte[6]); // ClientID
        // A token of 0xFFFF bytes or more puts 0xFFFF here and its real length in cbSSPILong.
        p.u16(dynamisch).u16(Math.min(sspiLaenge, 0xFFFF)); // SSPI
        // hinter den SSPI-Daten steht der Zeiger auf die Feature-Erweiterung
        final int erweiterungsversatz = dynamisch + sspiLaenge;
        // The 4-byte extension pointer sits behind the SSPI data, so the empty AtchDBFile and
        // ChangePassword fields point past it.
        final int hinten = erweiterung != null ? erweiterungsversatz + 4 : erweiterungsversatz;
        p.u16(hinten).u16(0); // AtchDBFile
        p.u16(hinten).u16(0); // ChangePassword
        p.i32(sspiLaenge >= 0xFFFF ? sspiLaenge : 0); // cbSSPILong
        // Writes the data in the same order the offsets were counted, skipping index 5.
        for (int j = 0; j < daten.length; j++) {
            if (j != 5) {
                p.bytes(daten[j]);
            }
        }
        if (sspi) {
            p.bytes(sspiToken);
        }

        if (erweiterung != null) {
            // The index 5 entry gets the offset of the 4-byte pointer and length 4. The pointer
            // itself names the position of the extension right behind it.
            p.setzeU16(erweiterungsplatz, erweiterungsversatz);
            p.setzeU16(erweiterungsplatz + 2, 4);
            p.i32(erweiterungsversatz + 4);
            p.bytes(erweiterung);
        }
        // The total length goes into the first four bytes, which were reserved as zero earlier.
        p.setzeI32(0, p.laenge());
        return p;
    }

    /**
     * Die Feature-Erweiterung des Login7 (MS-TDS 2.2.6.4, „FeatureExt"): Verbindungswiederherstellung,
     * Spaltenverschlüsselung und Entra ID. Ohne eines davon gibt es keine Erweiterung.
     *
     * @param fedauthEcho ob der Server im Vorspiel FEDAUTHREQUIRED gemeldet hat
     * @param nonce der Nonce des Servers, oder {@code null}
     * @return die Erweiterung samt Endmarke, oder {@code null}
     */
    private static byte[] featureExt(Zusatz zusatz, boolean fedauthEcho, byte[] nonce) {
        // With none of the three features set, OptionFlags3 stays clear and no pointer is written.
        if (!zusatz.spaltenverschluesselung() && !zusatz.fedauth() && zusatz.wiederherstellung() == null) {
            return null;
        }
        final var e = new Puffer();
        // The restoration block is copied as given, with no check of its content.
        if (zusatz.wiederherstellung() != null) {
            e.bytes(zusatz.wiederherstellung()); // fertig geschnürtes FeatureID + Länge + Nutzdaten
        }
        // Column encryption: feature 0x04 with a 4-byte length of 1 and the protocol version byte
        // 1.
        if (zusatz.spaltenverschluesselung()) {
            // FeatureID 0x04, Nutzdaten: die Protokollversion 1.
            e.u8(0x04).i32(1).u8(0x01);
        }
        // A fixed token wins over a token source when both are set. The source variant sends only
        // a 2-byte payload: the options byte with library 0x04 plus the echo bit, followed by the
        // ablauf byte.
        if (zusatz.zugangstoken() != null) {
            // FEDAUTH mit Zugangstoken, gefolgt vom Nonce des Servers, wenn er einen schickte
            final byte[] bytes = zusatz.zugangstoken().getBytes(StandardCharsets.UTF_16LE);
            // The length covers the options byte, the 4-byte token length, the token and a 32-byte
            // nonce. The lowest bit of the options byte echoes FEDAUTHREQUIRED from PRELOGIN.
            e.u8(0x02).i32(5 + bytes.length + (nonce != null ? 32 : 0))
                    .u8(0x02 | (fedauthEcho ? 1 : 0)) // FedAuthLibrary SecurityToken, Echo
                    .i32(bytes.length)
                    .bytes(bytes);
            if (nonce != null) {
                e.bytes(nonce);
            }
        } else if (zusatz.tokenquelle() != null) {
            // FEDAUTH über die Tokenquelle: das Token folgt nach FEDAUTHINFO
            e.u8(0x02).i32(2).u8(0x04 | (fedauthEcho ? 1 : 0)).u8(zusatz.ablauf());
        }
        // 0xFF ends the feature list.
        e.u8(0xFF);
        // Trims the buffer's spare capacity so login7 can use the array length.
        return Arrays.copyOf(e.daten(), e.laenge());
    }

    // ---------------------------------------------------------------- Befehle

    /** SQL-Stapel. Ergebnis und Fehler liegen in der {@link Antwort}. */
    public Antwort stapel(String sql) throws IOException {
        // Every request here starts with ALL_HEADERS built from the current transaction of the
        // Sitzung. The batch text follows as UTF-16.
        final var paket = new Puffer()
                .alleKoepfe(sitzung.transaktion)
                .utf16(sql);
        kanal.sende(Leitung.SQL_BATCH, paket.daten(), paket.laenge());
        // Only the reply stream is opened here; the caller reads results and errors from the
        // Antwort.
        return new Antwort(kanal.lies(), sitzung);
    }

    /**
     * Prozeduraufruf (RPC): der fertige Aufruf hinter den ALL_HEADERS.
     */
    public Antwort rpc(Puffer prozeduraufruf) throws IOException {
        final var paket = new Puffer().alleKoepfe(sitzung.transaktion);
        // Copies only the used bytes of the prepared call behind the headers.
        paket.bytes(prozeduraufruf.daten(), 0, prozeduraufruf.laenge());
        kanal.sende(Leitung.RPC, paket.daten(), paket.laenge());
        return new Antwort(kanal.lies(), sitzung);
    }

    /** Massenkopie: das vorbereitete Paket unverändert übertragen. */
    public Antwort massenkopie(Puffer kopiebefehl) throws IOException {
        // Unlike the other commands, no ALL_HEADERS are added: the packet must already be
        // complete.
        kanal.sende(Leitung.BULK_LOAD, kopiebefehl.daten(), kopiebefehl.laenge());
        return new Antwort(kanal.lies(), sitzung);
    }

    /**
     * Trägt die Verbindung in eine verteilte Transaktion ein (TM_PROPAGATE).
     *
     * @param massenpaket die Daten der Transaktion, {@code null} wie leer
     */
    public Antwort eintragen(byte[] massenpaket) throws IOException {
        // A null payload is sent as a zero-length block.
        final byte[] stueck = massenpaket == null ? new byte[0] : massenpaket;
        final var paket = new Puffer()
                .alleKoepfe(sitzung.transaktion)
                .u16(TM_PROPAGATE)
                .u16(stueck.length).bytes(stueck);
        // The payload length is written as 16 bits.
        kanal.sende(Leitung.TRANSAKTION, paket.daten(), paket.laenge());
        return new Antwort(kanal.lies(), sitzung);
    }

    /**
     * Transaktionssteuerung (ALL_HEADERS gehören dazu, MS-TDS 2.2.5.3).
     *
     * @param anfrage eine der Konstanten {@code TM_*}
     * @param name Transaktions- oder Sicherungspunktname, wo die Anfrage ihn hat
     * @param isolationsstufe die Isolationsstufe von {@code BEGIN}
     */
    public Antwort transaktion(int anfrage, String name, int isolationsstufe) throws IOException {
        // The name goes as B_VARCHAR: one byte with its length in characters, then UTF-16, so
        // "sp1" goes out as 03 and 6 bytes. At most 0xFE bytes, that is 127 characters.
        final byte[] namensbytes = (name == null ? "" : name).getBytes(StandardCharsets.UTF_16LE);
        if (namensbytes.length > 0xFE) {
            throw new IllegalArgumentException("Der Name der Transaktion ist zu lang");
        }
        final var paket = new Puffer()
                .alleKoepfe(sitzung.transaktion)
                .u16(anfrage);
        // BEGIN writes the isolation level before the name. COMMIT and ROLLBACK add a zero flag
        // after the name. SAVE sends only the name. Any other request, including TM_PROPAGATE, is
        // rejected before anything is sent; use eintragen for that one.
        switch (anfrage) {
            case TM_BEGIN -> paket.u8(isolationsstufe).u8(namensbytes.length / 2).bytes(namensbytes);
            case TM_COMMIT, TM_ROLLBACK -> {
                // Name, dann: keine neue Transaktion beginnen
                paket.u8(namensbytes.length / 2).bytes(namensbytes);
                paket.u8(0);
            }
            case TM_SAVE -> paket.u8(namensbytes.length / 2).bytes(namensbytes);
            default -> throw new IllegalArgumentException("Transaktionsanfrage " + anfrage);
        }
        kanal.sende(Leitung.TRANSAKTION, paket.daten(), paket.laenge());
        return new Antwort(kanal.lies(), sitzung);
    }

    /**
     * Request codes written as the 16-bit type after ALL_HEADERS.
     */
    public static final int TM_PROPAGATE = 1;
    public static final int TM_BEGIN = 5;
    public static final int TM_COMMIT = 7;
    public static final int TM_ROLLBACK = 8;
    public static final int TM_SAVE = 9;

    /** Der Abbruch-Befehl (Attention) auf dem gewählten Kanal; die Antwort liest {@link #weiter()}. */
    public void attention() throws IOException {
        // Only sends; the replies must still be read with weiter().
        kanal.sendeAttention();
    }

    /**
     * Der Abbruch-Befehl auf dem angegebenen Kanal.
     */
    public void attention(Kanal kanal) throws IOException {
        // Lets a MARS session other than the chosen one be cancelled.
        kanal.sendeAttention();
    }

    /** Liest die nächste Antwort auf dem angegebenen Kanal. */
    public Antwort weiter(Kanal kanal) {
        // Reads on the given channel but fills the shared Sitzung.
        return new Antwort(kanal.lies(), sitzung);
    }

    /**
     * Liest die nächste Antwort auf dem gewählten Kanal.
     *
     * @return die Antwort
     */
    public Antwort weiter() {
        return new Antwort(kanal.lies(), sitzung);
    }

    /**
     * Setzt die Lesefrist der Leitung.
     *
     * @param frist neue Lesefrist
     * @throws IOException wenn die Frist nicht gesetzt werden kann
     */
    public void lesefrist(int frist) throws IOException {
        // Sets the deadline on the physical line, so with MARS it applies to all channels.
        leitung.setzeLesefrist(frist);
    }

    /** @return die Lesefrist der Leitung in Millisekunden (0: ohne) */
    public int lesefrist() throws IOException {
        return leitung.lesefrist();
    }

    /** @return ob die Leitung noch steht */
    public boolean offen() {
        return leitung.offen();
    }

    /**
     * @return ob die Leitung abgebrochen wurde
     */
    public boolean abgebrochen() {
        return leitung.abgebrochen();
    }

    @Override
    public void close() {
        // Closing the line also ends any MARS sessions that run over it.
        leitung.close();
    }
}
