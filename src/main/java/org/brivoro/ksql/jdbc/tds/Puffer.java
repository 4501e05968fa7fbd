package org.brivoro.ksql.jdbc.tds;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Schreibpuffer für genau eine Nachricht — gestückelt wird er erst in
 * {@link Leitung#sende}, weil die Paketgrösse ein Aushandlungsergebnis ist.
 *
 * <p>Mehrbyte-Zahlen werden little-endian geschrieben; nur {@link #u16be(int)}
 * schreibt big-endian.
 */
public final class Puffer {

    private byte[] daten = new byte[256];
    private int laenge;

    public int laenge() {
        return laenge;
    }

    public byte[] daten() {
        return daten;
    }

    private void platz(int zusatz) {
        if (laenge + zusatz > daten.length) {
            daten = Arrays.copyOf(daten, Math.max(daten.length * 2, laenge + zusatz));
        }
    }

    public Puffer u8(int wert) {
        platz(1);
        daten[laenge++] = (byte) wert;
        return this;
    }

    public Puffer u16(int wert) {
        platz(2);
        daten[laenge++] = (byte) wert;
        daten[laenge++] = (byte) (wert >>> 8);
        return this;
    }

    public Puffer u16be(int wert) {
        platz(2);
        daten[laenge++] = (byte) (wert >>> 8);
        daten[laenge++] = (byte) wert;
        return this;
    }

    public Puffer i32(int wert) {
        platz(4);
        for (int n = 0; n < 4; n++) {
            daten[laenge++] = (byte) (wert >>> (8 * n));
        }
        return this;
    }

    public Puffer i64(long wert) {
        platz(8);
        for (int n = 0; n < 8; n++) {
            daten[laenge++] = (byte) (wert >>> (8 * n));
        }
        return this;
    }

    public Puffer bytes(byte[] quelle) {
        return bytes(quelle, 0, quelle.length);
    }

    public Puffer bytes(byte[] quelle, int ab, int anzahl) {
        platz(anzahl);
        System.arraycopy(quelle, ab, daten, laenge, anzahl);
        laenge += anzahl;
        return this;
    }

    public Puffer utf16(String text) {
        return bytes(text.getBytes(StandardCharsets.UTF_16LE));
    }

    /** Mit der Zeichenzahl als einem Byte vor dem Text ({@code B_VARCHAR}). */
    public Puffer bText(String text) {
        if (text.length() > 255) {
            throw new IllegalArgumentException("Bezeichner über 255 Zeichen: "
                    + text.substring(0, 20) + "…");
        }
        return u8(text.length()).utf16(text);
    }

    public Puffer usText(String text) {
        return u16(text.length()).utf16(text);
    }

    /** Rücktrag einer Länge, die erst mit den Folgebytes feststand. */
    public void setzeI32(int ort, int wert) {
        for (int n = 0; n < 4; n++) {
            daten[ort + n] = (byte) (wert >>> (8 * n));
        }
    }

    public void setzeU16(int ort, int wert) {
        daten[ort] = (byte) wert;
        daten[ort + 1] = (byte) (wert >>> 8);
    }

    /** {@code ALL_HEADERS} mit dem Transaktionskopf. */
    public Puffer alleKoepfe(long transaktion) {
        return i32(22)      // Gesamtlänge
                .i32(18)    // Kopflänge
                .u16(2)     // Transaktionskopf
                .i64(transaktion)
                .i32(1);    // eine offene Anfrage
    }
}
