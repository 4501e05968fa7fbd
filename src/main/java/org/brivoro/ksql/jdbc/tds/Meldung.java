package org.brivoro.ksql.jdbc.tds;

import java.io.Serializable;

/**
 * Eine Meldung des Servers.
 *
 * <p>Auf Wunsch wird ein an den Text angehängter SQLSTATE herausgelöst.
 */
public record Meldung(
        int nummer,
        int zustand,
        int klasse,
        String text,
        String server,
        String prozedur,
        int zeile,
        // null, wenn der Text keinen trug.
        String sqlstate
) implements Serializable {

    private static final String VORSATZ = " (SQLSTATE ";

    /** Löst auf Wunsch ein angehängtes " (SQLSTATE xxxxx)" aus dem Text. */
    public static Meldung von(int nummer, int zustand, int klasse, String text,
                                    String server, String prozedur, int zeile, boolean sqlstateImText) {
        if (sqlstateImText && text.length() >= VORSATZ.length() + 6
                && text.endsWith(")")
                && text.regionMatches(text.length() - VORSATZ.length() - 6, VORSATZ, 0, VORSATZ.length())) {
            String status = text.substring(text.length() - 6, text.length() - 1);
            if (status.chars().allMatch(c -> (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z'))) {
                text = text.substring(0, text.length() - VORSATZ.length() - 6);
                return new Meldung(nummer, zustand, klasse, text, server, prozedur, zeile, status);
            }
        }
        return new Meldung(nummer, zustand, klasse, text, server, prozedur, zeile, null);
    }
}
