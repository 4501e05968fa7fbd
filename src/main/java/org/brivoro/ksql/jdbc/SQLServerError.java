package org.brivoro.ksql.jdbc;

import java.io.Serializable;

import org.brivoro.ksql.jdbc.tds.Meldung;

/**
 * Eine Serverfehlermeldung wie programmatisch von einer JDBC-Ausnahme
 * erreichbar. Hält Nummer, Zustand, Klasse, Text, Servername, Prozedur,
 * Zeile sowie den SQL-Zustand bereit.
 */
public final class SQLServerError implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Meldung meldung;

    /**
     * Only this package creates these objects, always around one Meldung. Every getter reads that
     * Meldung directly.
     */
    SQLServerError(Meldung meldung) {
        this.meldung = meldung;
    }

    /** Fehlernummer. */
    public int getErrorNumber() {
        return meldung.nummer();
    }

    /** Fehlerzustand. */
    public int getErrorState() {
        return meldung.zustand();
    }

    /** Schwere bzw. Klasse. */
    public int getErrorSeverity() {
        return meldung.klasse();
    }

    /** Fehlermeldungstext. */
    public String getErrorMessage() {
        return meldung.text();
    }

    /** Name des Servers. */
    public String getServerName() {
        return meldung.server();
    }

    /** Name der gespeicherten Prozedur, in der der Fehler auftrat. */
    public String getProcedureName() {
        return meldung.prozedur();
    }

    /** Zeilennummer in der Prozedur. */
    public long getLineNumber() {
        return meldung.zeile();
    }

    /** SQL-Standardzustand. */
    public String getSQLState() {
        return meldung.sqlstate();
    }

    @Override
    public String toString() {
        // With number 50000, class 16 and state 1 the result is "Msg 50000, Level 16, State 1: "
        // followed by the text.
        return "Msg " + meldung.nummer() + ", Level " + meldung.klasse()
            + ", State " + meldung.zustand() + ": " + meldung.text();
    }
}
