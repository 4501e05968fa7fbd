package org.brivoro.ksql.jdbc;

import java.sql.SQLException;
import java.util.List;

import org.brivoro.ksql.jdbc.tds.Meldung;

/**
 * Eine SQL-Ausnahme, die SQL-Server-Fehler melden kann. Jede Serverfehlermeldung
 * wird zu einer Ausnahme; mehrere bilden eine Kette. {@link #getSQLServerError()}
 * liefert die SQL-Server-Fehlermeldung zu dieser Stelle der Verkettung.
 */
public final class SQLServerException extends SQLException {

    private static final long serialVersionUID = 1L;

    private final SQLServerError fehler;

    /**
     * Used for errors the driver raises itself. getSQLServerError returns null for these.
     */
    SQLServerException(String nachricht, String sqlZustand, int fehlercode,
                       Throwable ursache) {
        super(nachricht, sqlZustand, fehlercode, ursache);
        this.fehler = null;
    }

    private SQLServerException(Meldung meldung, boolean sqlite) {
        // A SQL state sent by the server wins. Otherwise the state is derived from number, state
        // and the sqlite flag.
        super(meldung.text(),
            meldung.sqlstate() != null
                ? meldung.sqlstate()
                : Zustaende.ausNummer(meldung.nummer(), meldung.zustand(), sqlite),
            meldung.nummer());
        this.fehler = new SQLServerError(meldung);
    }

    /**
     * The list must not be empty, because get(0) fails on an empty list. The first message becomes
     * the head and the rest are chained after it in list order.
     */
    static SQLServerException aus(List<Meldung> meldungen, boolean sqlite) {
        SQLServerException erste = new SQLServerException(meldungen.get(0), sqlite);
        for (int i = 1; i < meldungen.size(); i++) {
            erste.setNextException(new SQLServerException(meldungen.get(i), sqlite));
        }
        return erste;
    }

    /** Die echte Serverfehlermeldung (Nummer, Zustand, Zeile …). */
    public SQLServerError getSQLServerError() {
        return fehler;
    }
}
