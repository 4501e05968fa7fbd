/*
 * Maps a server error number to a SQLSTATE string, using one table when sqlServer is true and a
 * smaller one otherwise; numbers in neither table get HY000 or a state built from the zustand
 * argument.
 */
package org.brivoro.ksql.jdbc;

import java.util.Locale;

/**
 * Rechnet Server-Fehlernummern auf SQL-Zustände um.
 */
final class Zustaende {

    private Zustaende() {}

    static String ausNummer(int nummer, int zustand, boolean sqlServer) {
        if (sqlServer) {
            return switch (nummer) {
                case 2601, 2627, 515, 547 -> "23000";
                case 8134 -> "22012";
                case 8115, 220, 232 -> "22003";
                case 8114, 241, 245 -> "22018";
                case 1205 -> "40001";
                case 2628, 8152 -> "22001";
                case 4060 -> "08004";
                case 18456 -> "28000";
                case 102, 156, 207, 208, 2812 -> "42000";
                case 50000 -> "45000";
                default -> "HY000";
            };
        }
        return switch (nummer) {
            case 2601, 2627, 515, 547 -> "23000";
            case 1205 -> "40001";
            case 208 -> "S0002";
            case 2714 -> "S0001";
            // Example: zustand 42 gives S0042; values above 9999 give longer strings such as
            // S12345.
            default -> String.format(Locale.ROOT, "S%04d", zustand);
        };
    }
}
