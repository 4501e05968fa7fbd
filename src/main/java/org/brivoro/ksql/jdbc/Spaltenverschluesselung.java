package org.brivoro.ksql.jdbc;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.brivoro.ksql.jdbc.tds.Fehlwert;
import org.brivoro.ksql.jdbc.tds.Puffer;
import org.brivoro.ksql.jdbc.tds.Spalte;
import org.brivoro.ksql.jdbc.tds.Typen;
import org.brivoro.ksql.jdbc.tds.Wertschreiber;

/**
 * Spaltenverschlüsselung: Schlüsselspeicher, das Aufdecken der Spaltenschlüssel, das Entschlüsseln
 * ausgelesener Spalten und die Beschreibung und Verschlüsselung von Aufrufparametern über
 * {@code sp_describe_parameter_encryption}.
 */
final class Spaltenverschluesselung {

    /** Global angemeldete Anbieter, nach ihrem Namen. */
    static final Map<String, SQLServerColumnEncryptionKeyStoreProvider> GLOBAL = new ConcurrentHashMap<>();
    /** Aufgedeckte Spaltenschlüssel nach Speicher, Pfad und Chiffrat, jeweils bis zu ihrem Ablauf. */
    private static final Map<String, Eintrag> ZWISCHENSPEICHER = new ConcurrentHashMap<>();
    private static final int ZWISCHENSPEICHER_DECKEL = 10_000;

    private record Eintrag(Aead aead, long ablauf) {
    }

    private final Map<String, SQLServerColumnEncryptionKeyStoreProvider> eigene = new HashMap<>();

    /**
     * Meldet bei {@code keyStoreAuthentication=JavaKeyStorePassword} einen JKS-Speicher aus {@code keyStoreLocation}
     * und {@code keyStoreSecret} für diese Verbindung an; andere nicht leere Werte werden abgewiesen.
     */
    Spaltenverschluesselung(Einstellungen einstellungen) throws SQLException {
        var art = einstellungen.text("keyStoreAuthentication", "");
        if (art.equalsIgnoreCase("JavaKeyStorePassword")) {
            var pfad = einstellungen.text("keyStoreLocation", "");
            var kennwort = einstellungen.text("keyStoreSecret", "");
            var jks = new SQLServerColumnEncryptionJavaKeyStoreProvider(pfad, kennwort.toCharArray());
            eigene.put(jks.getName(), jks);
        } else if (!art.isEmpty()) {
            throw new SQLServerException("keyStoreAuthentication=" + art + " kennt der Treiber nicht"
                    + " (nur JavaKeyStorePassword)", "08001", 0, null);
        }
    }

    /** Der eingebaute Anbieter für Schlüsseldateien. */
    private static final SQLServerColumnEncryptionKeyFileProvider SCHLUESSELDATEI
            = new SQLServerColumnEncryptionKeyFileProvider();

    /** Der Speicher dieses Namens: zuerst der bei der Verbindung, dann der global angemeldete, zuletzt die Schlüsseldatei. */
    SQLServerColumnEncryptionKeyStoreProvider speicher(String name) throws SQLException {
        var speicher = eigene.get(name);
        if (speicher == null) {
            speicher = GLOBAL.get(name);
        }
        if (speicher == null && "BRIVORO_SCHLUESSELDATEI".equalsIgnoreCase(name)) {
            speicher = SCHLUESSELDATEI;
        }
        if (speicher == null) {
            throw new SQLServerException("Für den Schlüsselspeicher " + name
                    + " ist kein Anbieter angemeldet", null, 0, null);
        }
        return speicher;
    }

    /**
     * Der AEAD zu einem Spaltenschlüssel. Die Werte des Schlüssels werden der Reihe nach versucht; der erste, der sich
     * aus dem Zwischenspeicher holen oder aufdecken lässt, gilt. Scheitern alle, fliegt der letzte Fehler. Aufgedeckte
     * Schlüssel werden zwischengespeichert, wenn der Speicher eine Lebensdauer dafür nennt.
     */
    Aead aead(Spalte.Schluessel schluessel) throws SQLException {
        if (schluessel == null || schluessel.werte.isEmpty()) {
            throw new SQLServerException("Zur verschlüsselten Spalte fehlt der Spaltenschlüssel", null, 0, null);
        }
        SQLException fehler = null;
        var jetzt = System.currentTimeMillis();
        for (var wert : schluessel.werte) {
            var cacheschluessel = wert.speicher() + "|" + wert.pfad() + "|"
                    + HexFormat.of().formatHex(wert.verschluesselt());
            var eintrag = ZWISCHENSPEICHER.get(cacheschluessel);
            if (eintrag != null && eintrag.ablauf() > jetzt) {
                return eintrag.aead();
            }
            try {
                var speicher = speicher(wert.speicher());
                var grund = speicher.decryptColumnEncryptionKey(wert.pfad(), wert.algorithmus(), wert.verschluesselt());
                var aead = new Aead(grund);
                Arrays.fill(grund, (byte) 0); // den Klartextschlüssel sofort löschen
                var ttl = speicher.getColumnEncryptionKeyCacheTtl() == null ? 0
                        : speicher.getColumnEncryptionKeyCacheTtl().toMillis();
                if (ttl > 0) {
                    if (ZWISCHENSPEICHER.size() >= ZWISCHENSPEICHER_DECKEL) {
                        ZWISCHENSPEICHER.clear();
                    }
                    ZWISCHENSPEICHER.put(cacheschluessel, new Eintrag(aead, jetzt + ttl));
                }
                return aead;
            } catch (SQLException ex) {
                fehler = ex;
            } catch (GeneralSecurityException ex) {
                fehler = new SQLServerException("Der Spaltenschlüssel ist unbrauchbar: "
                        + ex.getMessage(), null, 0, ex);
            }
        }
        throw fehler;
    }

    /** Der Klartextwert einer verschlüsselten Spalte, oder ein Fehlwert, wenn er sich nicht entschlüsseln lässt. */
    Object entschluessle(Spalte spalte, byte[] verschluesselt) throws IOException {
        try {
            if (spalte.chiffre == null || spalte.chiffre.algorithmus != 2) {
                return new Fehlwert("Der Algorithmus der Spalte " + spalte.name + " ist unbekannt", null);
            }
            var klar = aead(spalte.chiffre.schluessel).entschluessle(verschluesselt);
            return Typen.liesKlartext(spalte, klar);
        } catch (SQLException | GeneralSecurityException | IOException ex) {
            return new Fehlwert("Der Wert der verschlüsselten Spalte " + spalte.name
                    + " lässt sich nicht entschlüsseln: " + ex.getMessage(), ex);
        }
    }

    // ------------------------------- die Beschreibung der Parameter -------------------------------

    /** Zuletzt beschriebene Aufrufe dieser Verbindung, bis zum Deckel gemerkt: Schlüssel -> je Parameter die Chiffre. */
    private final Map<String, Spalte.Chiffre[]> beschreibungen
            = new LinkedHashMap<>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Spalte.Chiffre[]> eldest) {
            return size() > BESCHREIBUNGEN_DECKEL;
        }
    };
    private static final int BESCHREIBUNGEN_DECKEL = 128;

    /** Der Name des Parameters, oder ein erzeugter nach seiner Position, wenn er keinen hat. */
    private static String name(Parameter parameter, int position) {
        return parameter.name != null && !parameter.name.isEmpty() ? parameter.name : "@__ksql" + (position + 1);
    }

    private static String deklaration(List<Parameter> parameter) {
        var sb = new StringBuilder();
        for (int i = 0; i < parameter.size(); i++) {
            var p = parameter.get(i);
            sb.append(i > 0 ? "," : "").append(name(p, i)).append(' ').append(p.art.typtext())
                    .append(p.aus ? " OUTPUT" : "");
        }
        return sb.toString();
    }

    private static String schluessel(SQLServerConnection verbindung, String prozedur, List<Parameter> parameter) {
        return verbindung.getCatalog() + "\u0000" + prozedur + "\u0000" + deklaration(parameter);
    }

    /** Die EXEC-Anweisung der Prozedur, die jeden Parameter seinem Namen zuweist. */
    static String aufruf(String prozedur, List<Parameter> parameter) {
        var sb = new StringBuilder("EXEC ").append(prozedur).append(' ');
        for (int i = 0; i < parameter.size(); i++) {
            var n = name(parameter.get(i), i);
            sb.append(i > 0 ? ", " : "").append(n).append('=').append(n)
                    .append(parameter.get(i).aus ? " OUTPUT" : "");
        }
        return sb.toString();
    }

    /** Ob der Text ein höchstens vierteiliger Prozedurname ist, der keine System- oder erweiterte Prozedur nennt. */
    static boolean istProzedur(String sql) {
        if (sql == null || !sql.matches("(?U)(\\[([^\\]]|\\]\\])+\\]|[\\p{L}_#@][\\p{L}\\p{N}_@#$]*)"
                + "(\\.(\\[([^\\]]|\\]\\])+\\]|[\\p{L}_#@][\\p{L}\\p{N}_@#$]*)){0,3}")) {
            return false;
        }
        var name = sql.toLowerCase(Locale.ROOT);
        var teil = name.substring(name.lastIndexOf('.') + 1).replace("[", "");
        return !teil.startsWith("sp_") && !teil.startsWith("xp_")
                && !name.startsWith("sys.") && !name.startsWith("[sys].");
    }

    /** Ob einer der verketteten Fehler (206 oder 33514) auf eine veraltete Beschreibung deutet. */
    static boolean veraltet(SQLException ex) {
        for (var sx = ex; sx != null; sx = sx.getNextException()) {
            if (sx.getErrorCode() == 206 || sx.getErrorCode() == 33514) {
                return true;
            }
        }
        return false;
    }

    /** Lässt die gemerkte Beschreibung eines Aufrufs fallen. */
    synchronized void vergiss(SQLServerConnection verbindung, String prozedur, List<Parameter> parameter) {
        beschreibungen.remove(schluessel(verbindung, prozedur, parameter));
    }

    /**
     * Setzt die Chiffren der Aufrufparameter: aus den gemerkten Beschreibungen oder per
     * {@code sp_describe_parameter_encryption} auf der Verbindung, deren Ergebnis dann gemerkt wird.
     *
     * @return ob die Beschreibung aus den gemerkten stammt.
     */
    boolean beschreibe(SQLServerConnection verbindung, String prozedur, List<Parameter> parameter)
            throws SQLException {
        if (parameter.isEmpty()) {
            return false;
        }
        var k = schluessel(verbindung, prozedur, parameter);
        Spalte.Chiffre[] vorgemerkt;
        synchronized (this) {
            vorgemerkt = beschreibungen.get(k);
        }
        if (vorgemerkt != null) {
            for (int i = 0; i < vorgemerkt.length; i++) {
                parameter.get(i).chiffre = vorgemerkt[i];
            }
            return true;
        }
        for (var p : parameter) {
            p.chiffre = null;
        }
        // RPC-Aufruf mit dem Prozedurtext und der Parameterdeklaration als nvarchar(max)
        var puffer = new Puffer()
                .usText("sp_describe_parameter_encryption").u16(0);
        var sitzung = verbindung.kern().sitzung;
        for (var wert : new String[] { prozedur, deklaration(parameter) }) {
            var p = new Parameter("");
            p.art = Wertschreiber.Art.von("nvarchar", -1, 0, 0);
            p.wert = wert;
            p.schreibe(puffer, sitzung.sortierung, sitzung.zeichensatz);
        }
        var ziele = new HashMap<Integer, Spalte.Schluessel>();
        try (var statement = new SQLServerStatement(verbindung)) {
            var hatMenge = statement.rpc(puffer);
            int nr = 0;
            while (hatMenge || statement.getUpdateCount() >= 0) {
                if (hatMenge) {
                    try (var rs = statement.getResultSet()) {
                        if (nr == 0) { // erste Ergebnismenge: die Spaltenschlüssel
                            while (rs.next()) {
                                var schluessel = ziele.computeIfAbsent(rs.getInt(1), k0 -> new Spalte.Schluessel());
                                schluessel.datenbank = rs.getInt(2);
                                schluessel.kennung = rs.getInt(3);
                                schluessel.fassung = rs.getInt(4);
                                schluessel.metadatenfassung = rs.getBytes(5);
                                schluessel.werte.add(new Spalte.Schluessel.Wert(rs.getBytes(6),
                                        rs.getString(7), rs.getString(8), rs.getString(9)));
                            }
                        } else if (nr == 1) { // zweite Ergebnismenge: die Beschreibung je Parameter
                            while (rs.next()) {
                                var pname = rs.getString(2);
                                int alg = rs.getInt(3), art = rs.getInt(4);
                                Parameter p = null;
                                for (int i = 0; i < parameter.size(); i++) {
                                    if (name(parameter.get(i), i).equalsIgnoreCase(pname)) {
                                        p = parameter.get(i);
                                        break;
                                    }
                                }
                                if (art == 0 || p == null) {
                                    continue; // unverschlüsselt
                                }
                                var chiffre = new Spalte.Chiffre();
                                chiffre.algorithmus = alg;
                                chiffre.art = art;
                                chiffre.normform = rs.getInt(6);
                                chiffre.schluessel = ziele.get(rs.getInt(5));
                                if (chiffre.schluessel == null) {
                                    throw new SQLServerException("sp_describe_parameter_encryption"
                                            + " nennt einen unbekannten Spaltenschlüssel", null, 0, null);
                                }
                                p.chiffre = chiffre;
                            }
                        }
                    }
                    nr++;
                }
                hatMenge = statement.getMoreResults();
            }
        }
        var merke = new Spalte.Chiffre[parameter.size()];
        for (int i = 0; i < merke.length; i++) {
            merke[i] = parameter.get(i).chiffre;
        }
        synchronized (this) {
            beschreibungen.put(k, merke);
        }
        return false;
    }

    // ------------------------------- verschlüsseln und aufladen -------------------------------

    /** Der Wert eines Parameters als Chiffrat, oder {@code null} für einen {@code null}-Wert. */
    byte[] verschluessle(Parameter parameter, Charset zeichenkodierung) throws SQLException {
        if (parameter.wert == null) {
            return null;
        }
        if (parameter.chiffre.algorithmus != 2) {
            throw new SQLServerException("Der Algorithmus des Parameters " + parameter.name
                    + " ist unbekannt", null, 0, null);
        }
        try {
            var klar = Wertschreiber.klartext(parameter.art, parameter.wert, zeichenkodierung);
            return aead(parameter.chiffre.schluessel).verschluessle(klar, parameter.chiffre.art);
        } catch (GeneralSecurityException | IllegalArgumentException | ClassCastException ex) {
            throw new SQLServerException("Der Parameter " + parameter.name
                    + " lässt sich nicht verschlüsseln: " + ex.getMessage(), null, 0, ex);
        }
    }

    /** Verschlüsselt jeden Parameter, der eine Chiffre hat; die übrigen bekommen kein Chiffrat. */
    void verschluessleAlle(List<Parameter> parameter, Charset zeichenkodierung) throws SQLException {
        for (var p : parameter) {
            p.chiffrat = p.chiffre == null ? null : verschluessle(p, zeichenkodierung);
        }
    }

    /** Die Namen der global angemeldeten Speicher. */
    static List<String> namen() {
        return new ArrayList<>(GLOBAL.keySet());
    }
}
