/*
 * Stand-in, not the product: Always Encrypted in the stand-in BrivoroSQL server (see
 * Ersatzserver). The server never decrypts: it keeps a catalog of column master keys, column
 * encryption keys and encrypted columns (stored as VARBINARY in H2), sends the CEK table and the
 * encrypted column metadata with result sets, and answers sp_describe_parameter_encryption from
 * the catalog for the parameters that a statement (or a procedure's body) compares with, assigns
 * from or inserts into encrypted columns.
 */
package ersatz;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** Der Schlüsselkatalog und die verschlüsselten Spalten. */
final class Ae {

    /** Ein Spaltenschlüssel: seine Nummer, sein verschlüsselter Wert und der Hauptschlüssel (Speicher, Pfad). */
    record Schluessel(int nummer, byte[] wert, String speicher, String pfad, String algorithmus) {
    }

    /** Eine verschlüsselte Spalte: ihr Klartexttyp, ihr Schlüssel und die Art (1 deterministisch, 2 zufällig). */
    record Spalte(String typ, String schluessel, int art) {
    }

    private static final Map<String, String[]> HAUPTSCHLUESSEL = new ConcurrentHashMap<>();
    private static final Map<String, Schluessel> SCHLUESSEL = new ConcurrentHashMap<>();
    /** Nach {@code tabelle.spalte}, klein geschrieben. */
    private static final Map<String, Spalte> SPALTEN = new ConcurrentHashMap<>();
    /** Die Spaltennamen der Tabellen mit verschlüsselten Spalten, in ihrer Reihenfolge, für INSERT ohne Spaltenliste. */
    private static final Map<String, List<String>> REIHEN = new ConcurrentHashMap<>();
    private static final byte[] METADATENFASSUNG = {0, 0, 0, 0, 0, 0, 0, 1};
    static final Tds.Art BYTES = new Tds.Art(0xA5, 8000, 0, 0);
    private static final Tds.Art INT = new Tds.Art(0x26, 4, 0, 0), TEXT = new Tds.Art(0xE7, 8000, 0, 0);

    private static final Pattern CMK = Pattern.compile("(?is)\\s*CREATE\\s+COLUMN\\s+MASTER\\s+KEY\\s+(\\S+)\\s+WITH\\s*\\("
            + "\\s*KEY_STORE_PROVIDER_NAME\\s*=\\s*N?'([^']*)'\\s*,\\s*KEY_PATH\\s*=\\s*N?'([^']*)'\\s*\\)\\s*");
    private static final Pattern CEK = Pattern.compile("(?is)\\s*CREATE\\s+COLUMN\\s+ENCRYPTION\\s+KEY\\s+(\\S+)\\s+WITH\\s+"
            + "VALUES\\s*\\(\\s*COLUMN_MASTER_KEY\\s*=\\s*(\\S+?)\\s*,\\s*ALGORITHM\\s*=\\s*'([^']*)'\\s*,\\s*"
            + "ENCRYPTED_VALUE\\s*=\\s*0x([0-9A-Fa-f]+)\\s*\\)\\s*");
    private static final Pattern TABELLE = Pattern.compile("(?is)(\\s*CREATE\\s+TABLE\\s+)([\\w.\\[\\]]+)\\s*\\((.*)\\)\\s*");
    private static final Pattern VERSCHLUESSELT = Pattern.compile("(?is)\\s*(\\S+)\\s+(.+?)\\s+ENCRYPTED\\s+WITH\\s*\\((.*?)\\)(.*)");

    private Ae() {
    }

    private static String name(String name) {
        var teile = name.replace("[", "").replace("]", "").split("\\.");
        return teile[teile.length - 1].toLowerCase();
    }

    private static String angabe(String text, String schluessel) {
        var m = Pattern.compile("(?is)" + schluessel + "\\s*=\\s*'?([\\w.\\[\\]]+)'?").matcher(text);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Verwaltet den Katalog: CREATE COLUMN MASTER KEY und CREATE COLUMN ENCRYPTION KEY nimmt er selbst, ein
     * CREATE TABLE mit verschlüsselten Spalten schreibt er auf VARBINARY um. Liefert null, wenn nichts mehr für H2
     * bleibt, sonst das SQL für H2.
     */
    static String verwalte(String sql) {
        var m = CMK.matcher(sql);
        if (m.matches()) {
            HAUPTSCHLUESSEL.put(name(m.group(1)), new String[] {m.group(2), m.group(3)});
            return null;
        }
        if ((m = CEK.matcher(sql)).matches()) {
            var cmk = HAUPTSCHLUESSEL.get(name(m.group(2)));
            SCHLUESSEL.put(name(m.group(1)), new Schluessel(SCHLUESSEL.size() + 1, HexFormat.of().parseHex(m.group(4)),
                    cmk == null ? "" : cmk[0], cmk == null ? "" : cmk[1], m.group(3)));
            return null;
        }
        if ((m = TABELLE.matcher(sql)).matches() && sql.toUpperCase().contains("ENCRYPTED")) {
            var spalten = new StringBuilder();
            var reihe = new ArrayList<String>();
            for (var definition : Ersatzserver.Sitzung.teile(m.group(3), ',')) {
                var erstes = definition.strip().split("\\s+", 2)[0];
                if (!erstes.matches("(?i)CONSTRAINT|PRIMARY|FOREIGN|UNIQUE|CHECK|INDEX")) {
                    reihe.add(erstes);
                }
                var v = VERSCHLUESSELT.matcher(definition);
                if (v.matches()) {
                    SPALTEN.put(name(m.group(2)) + "." + name(v.group(1)), new Spalte(v.group(2),
                            name(angabe(v.group(3), "COLUMN_ENCRYPTION_KEY")),
                            angabe(v.group(3), "ENCRYPTION_TYPE").equalsIgnoreCase("DETERMINISTIC") ? 1 : 2));
                    definition = v.group(1) + " VARBINARY(8000)" + v.group(4);
                }
                spalten.append(spalten.isEmpty() ? "" : ", ").append(definition);
            }
            REIHEN.put(name(m.group(2)), reihe);
            return m.group(1) + m.group(2) + " (" + spalten + ")";
        }
        return sql;
    }

    /** Die verschlüsselte Spalte, wenn es eine ist; ohne Tabelle eine beliebige dieses Namens. */
    private static Spalte spalte(String tabelle, String spalte) {
        if (tabelle != null) {
            return SPALTEN.get(name(tabelle) + "." + name(spalte));
        }
        return SPALTEN.entrySet().stream().filter(e -> e.getKey().endsWith("." + name(spalte)))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    /** Die TYPE_INFO eines Klartexttyps, über H2 bestimmt. */
    private static Tds.Art art(Connection h2, String typ) throws SQLException {
        // char and varchar keep their single-byte form, which the driver encrypts for them
        var text = Pattern.compile("(?i)(var)?char\\((\\d+)\\)").matcher(typ.strip());
        if (text.matches()) {
            return new Tds.Art(text.group(1) != null ? 0xA7 : 0xAF, Integer.parseInt(text.group(2)), 0, 0);
        }
        try (var st = h2.createStatement(); var rs = st.executeQuery("SELECT CAST(NULL AS " + typ + ")")) {
            return Tds.art(rs.getMetaData(), 1);
        }
    }

    /**
     * Ob der Klartexttyp eines verschlüsselten Parameters (seine TYPE_INFO vorn in {@code krypto}) der der Spalte
     * ist; decimal und numeric gelten gleich.
     */
    static boolean passt(Connection h2, Spalte spalte, byte[] krypto) throws SQLException {
        var art = art(h2, spalte.typ());
        int gesendet = krypto[0] & 0xFF;
        if (art.typ() == 0x6C && (gesendet == 0x6A || gesendet == 0x6C)) {
            // a decimal must also have the column's precision and scale
            return (krypto[2] & 0xFF) == art.praezision() && (krypto[3] & 0xFF) == art.skala();
        }
        return art.typ() == gesendet;
    }

    /** Die CEK-Tabelle: je Schlüssel Kennungen, Fassungen und sein einer Wert. */
    private static void tabelle(Tds antwort, List<String> schluessel) {
        antwort.u16(schluessel.size());
        for (var name : schluessel) {
            var s = SCHLUESSEL.get(name);
            antwort.i32(1).i32(s.nummer()).i32(1).bytes(METADATENFASSUNG).u8(1).u16(s.wert().length).bytes(s.wert())
                    .bText(s.speicher()).usText(s.pfad()).bText(s.algorithmus());
        }
    }

    /** COLMETADATA mit CEK-Tabelle; verschlüsselte Spalten gehen als varbinary mit ihren Kryptometadaten. */
    static Tds.Art[] spalten(Tds antwort, ResultSetMetaData meta, Connection h2) throws SQLException {
        int n = meta.getColumnCount();
        var verschluesselt = new Spalte[n];
        var schluessel = new ArrayList<String>();
        for (int i = 1; i <= n; i++) {
            verschluesselt[i - 1] = meta.getTableName(i).isEmpty() ? null : spalte(meta.getTableName(i), meta.getColumnName(i));
            if (verschluesselt[i - 1] != null && !schluessel.contains(verschluesselt[i - 1].schluessel())) {
                schluessel.add(verschluesselt[i - 1].schluessel());
            }
        }
        antwort.u8(0x81).u16(n);
        tabelle(antwort, schluessel);
        var arten = new Tds.Art[n];
        for (int i = 1; i <= n; i++) {
            var v = verschluesselt[i - 1];
            arten[i - 1] = v == null ? Tds.art(meta, i, h2) : BYTES;
            int merkmale = (meta.isNullable(i) != ResultSetMetaData.columnNoNulls ? 0x01 : 0)
                    | (meta.isAutoIncrement(i) ? 0x10 : 0) | (v == null ? 0 : 0x0800);
            antwort.i32(0).u16(merkmale).typinfo(arten[i - 1]);
            if (v != null) {
                antwort.u16(schluessel.indexOf(v.schluessel())).i32(0).typinfo(art(h2, v.typ())).u8(2).u8(v.art()).u8(1);
            }
            antwort.bText(meta.getColumnLabel(i));
        }
        return arten;
    }

    /** Welche Parameter des Texts auf welche verschlüsselte Spalte treffen. */
    static Map<String, Spalte> ziele(String sql) {
        var ziele = new LinkedHashMap<String, Spalte>();
        var m = Pattern.compile("(?is).*INSERT\\s+INTO\\s+([\\w.\\[\\]]+)\\s*(?:\\(([^)]*)\\))?\\s*VALUES\\s*\\((.*)\\).*")
                .matcher(sql);
        if (m.matches()) {
            // without a column list the values go to the table's columns in order
            var spalten = m.group(2) != null ? List.of(m.group(2).split(",")) : REIHEN.getOrDefault(name(m.group(1)), List.of());
            var werte = Ersatzserver.Sitzung.teile(m.group(3), ',');
            for (int i = 0; i < Math.min(spalten.size(), werte.size()); i++) {
                var ziel = spalte(m.group(1), spalten.get(i).strip());
                if (ziel != null && werte.get(i).strip().startsWith("@")) {
                    ziele.put(werte.get(i).strip().toLowerCase(), ziel);
                }
            }
        }
        // col IN (@p, @q, …)
        var liste = Pattern.compile("(?i)([\\w\\[\\]]+)\\s+IN\\s*\\(([^)]*)\\)").matcher(sql);
        while (liste.find()) {
            var ziel = spalte(null, liste.group(1));
            for (var wert : liste.group(2).split(",")) {
                if (ziel != null && wert.strip().startsWith("@")) {
                    ziele.putIfAbsent(wert.strip().toLowerCase(), ziel);
                }
            }
        }
        // col = @p, and @p = col or @p = (SELECT col …)
        for (var muster : new String[] {"([\\w\\[\\]]+)\\s*=\\s*(@\\w+)", "(@\\w+)\\s*=\\s*\\(?\\s*(?:SELECT\\s+)?([\\w\\[\\]]+)"}) {
            var p = Pattern.compile("(?i)" + muster).matcher(sql);
            while (p.find()) {
                boolean links = p.group(1).startsWith("@");
                var ziel = spalte(null, links ? p.group(2) : p.group(1));
                if (ziel != null) {
                    ziele.putIfAbsent((links ? p.group(1) : p.group(2)).toLowerCase(), ziel);
                }
            }
        }
        return ziele;
    }

    /**
     * sp_describe_parameter_encryption: die Schlüssel (eine Zeile je Wert) und je deklariertem Parameter seine
     * Verschlüsselung. Ein EXEC einer Prozedur des Servers wird über ihren Rumpf beschrieben.
     */
    static void beschreibe(Ersatzserver.Sitzung sitzung, Tds antwort, String sql, String deklaration) {
        var ziele = ziele(sql);
        var aufruf = Pattern.compile("(?is)\\s*EXEC(?:UTE)?\\s+([\\w.\\[\\]]+)\\s*(.*)").matcher(sql);
        var prozedur = aufruf.matches() ? sitzung.server.prozeduren.get(sitzung.schluessel(aufruf.group(1))) : null;
        if (prozedur != null) {
            var innen = ziele(prozedur.rumpf());
            var argumente = Ersatzserver.Sitzung.teile(aufruf.group(2), ',');
            for (int i = 0; i < argumente.size() && i < prozedur.parameter().size(); i++) {
                var teil = argumente.get(i).strip().split("\\s*=\\s*|\\s+");
                var formal = teil.length > 1 && prozedur.parameter().stream().anyMatch(d -> d.name().equalsIgnoreCase(teil[0]))
                        ? teil[0] : prozedur.parameter().get(i).name();
                var ziel = innen.get(formal.toLowerCase());
                if (ziel != null) {
                    ziele.put((teil.length > 1 ? teil[1] : teil[0]).toLowerCase(), ziel);
                }
            }
        }
        var schluessel = new ArrayList<String>();
        ziele.values().forEach(z -> {
            if (!schluessel.contains(z.schluessel())) {
                schluessel.add(z.schluessel());
            }
        });
        var zeilen = new ArrayList<Object[]>();
        for (int k = 0; k < schluessel.size(); k++) {
            var s = SCHLUESSEL.get(schluessel.get(k));
            zeilen.add(new Object[] {(long) k + 1, 1L, (long) s.nummer(), 1L, METADATENFASSUNG, s.wert(), s.speicher(),
                    s.pfad(), s.algorithmus()});
        }
        menge(antwort, new Tds.Art[] {INT, INT, INT, INT, BYTES, BYTES, TEXT, TEXT, TEXT}, zeilen);
        zeilen = new ArrayList<>();
        var deklarationen = Ersatzserver.Sitzung.deklarationen(deklaration);
        for (int i = 0; i < deklarationen.size(); i++) {
            var name = deklarationen.get(i).name();
            var ziel = ziele.get(name.toLowerCase());
            zeilen.add(new Object[] {(long) i + 1, name, ziel == null ? 0L : 2L, ziel == null ? 0L : (long) ziel.art(),
                    ziel == null ? 0L : (long) schluessel.indexOf(ziel.schluessel()) + 1, 1L});
        }
        menge(antwort, new Tds.Art[] {INT, TEXT, INT, INT, INT, INT}, zeilen);
    }

    /** Eine Ergebnismenge aus Arten und Zeilen, mit leerer CEK-Tabelle. */
    private static void menge(Tds antwort, Tds.Art[] arten, List<Object[]> zeilen) {
        antwort.u8(0x81).u16(arten.length).u16(0);
        for (int i = 0; i < arten.length; i++) {
            antwort.i32(0).u16(0x01).typinfo(arten[i]).bText("c" + (i + 1));
        }
        for (var zeile : zeilen) {
            antwort.u8(0xD1);
            for (int i = 0; i < arten.length; i++) {
                antwort.wert(arten[i], zeile[i]);
            }
        }
        antwort.done(0xFF, Tds.DONE_ZAHL | Tds.DONE_MEHR, 0xC1, zeilen.size());
    }
}
