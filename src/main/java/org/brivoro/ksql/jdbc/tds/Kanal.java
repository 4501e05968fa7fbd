/*
 * Sends typed packets and attention signals, and hands out received response messages one at a
 * time.
 */
package org.brivoro.ksql.jdbc.tds;

import java.io.IOException;

/** Sendet Nachrichten und liest Nachrichten einer Antwort. */
public interface Kanal {
    void sende(byte paketTyp, byte[] daten, int laenge) throws IOException;
    void sendeAttention() throws IOException;
    Leitung.Nachricht lies();
}
