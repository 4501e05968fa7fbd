package org.brivoro.ksql.jdbc.tds;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Zustand einer Verbindung, wie ihn der Server im Laufe der Sitzung meldet.
 */
public final class Sitzung {

    /** Der Programmname, mit dem sich ein BrivoroSQL-Server meldet. */
    public static final String KSQL_PROGRAMM = "BrivoroSQL";

    public String datenbank = "";
    public String sprache = "";
    public byte[] sortierung = Sortierung.VORGABE;
    public Charset zeichensatz = Sortierung.zeichensatz(Sortierung.VORGABE);
    public int paketgroesse = 4096;
    public long transaktion;
    public String programm = "";
    public String fassung = "";
    public int tdsFassung;
    public int unterbau;
    public int spaltenverschluesselung;

    public boolean istKsql() { return KSQL_PROGRAMM.equals(programm); }

    /** Entschlüsselt den Wert einer verschlüsselten Spalte. */
    public interface Entschluesseler {
        Object entschluessle(Spalte spalte, byte[] verschluesselt) throws IOException;
    }

    public Entschluesseler entschluesseler;

    /** Erweiterungsdaten des Servers, nach Kennung. */
    public final Map<Integer, byte[]> erweiterungen = new HashMap<>();

    public Wiederherstellung wiederherstellung;
}
