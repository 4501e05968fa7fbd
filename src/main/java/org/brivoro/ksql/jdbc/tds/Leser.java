package org.brivoro.ksql.jdbc.tds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Liest Werte aus einer TDS-Antwort; Zahlen kommen in Little-Endian-Ordnung.
 */
public final class Leser {

    /** Obergrenze für die Länge eines einzelnen Werts. */
    public static final int WERTDECKEL = 1 << 30;

    private final Leitung.Nachricht nachricht;
    private final byte[] klein = new byte[8];

    public Leser(Leitung.Nachricht nachricht) { this.nachricht = nachricht; }

    /** Ein Leser über eine Antwort, die ganz im Arbeitsspeicher liegt. */
    public static Leser aus(byte[] bytes) {
        return new Leser(Leitung.Nachricht.ausSpeicher(bytes));
    }

    public boolean amEnde() throws IOException { return nachricht.amEnde(); }

    public void verwirf() throws IOException { nachricht.verwirf(); }

    /** Nimmt den Rest der Antwort in den Arbeitsspeicher auf. */
    public void puffere() throws IOException { nachricht.puffere(); }

    public int u8() throws IOException { nachricht.lies(klein, 0, 1); return klein[0] & 0xFF; }

    public int u16() throws IOException {
        nachricht.lies(klein, 0, 2);
        return (klein[0] & 0xFF) | ((klein[1] & 0xFF) << 8);
    }

    public int i32() throws IOException {
        nachricht.lies(klein, 0, 4);
        return (klein[0] & 0xFF) | ((klein[1] & 0xFF) << 8)
            | ((klein[2] & 0xFF) << 16) | ((klein[3] & 0xFF) << 24);
    }

    public long u32() throws IOException { return i32() & 0xFFFFFFFFL; }

    public long i64() throws IOException {
        nachricht.lies(klein, 0, 8);
        long v = 0;
        for (int j = 7; j >= 0; j--) v = (v << 8) | (klein[j] & 0xFF);
        return v;
    }

    /** Liest n Bytes ab der aktuellen Position; n ausserhalb 0..WERTDECKEL ist ein Fehler. */
    public byte[] bytes(int n) throws IOException {
        if (n < 0 || n > WERTDECKEL) throw new TdsFehler("Länge " + n);
        byte[] b = new byte[n];
        nachricht.lies(b, 0, n);
        return b;
    }

    /** Überspringt n Bytes auf dem Strom. */
    public void ueberspringe(long n) throws IOException {
        byte[] abfall = new byte[(int)Math.min(n, 8192)];
        while (n > 0) {
            int d = (int)Math.min(n, abfall.length);
            nachricht.lies(abfall, 0, d);
            n -= d;
        }
    }

    public String utf16(int zeichen) throws IOException {
        return new String(bytes(zeichen * 2), StandardCharsets.UTF_16LE);
    }

    /** Text mit einem Byte als Zeichenanzahl davor. */
    public String bText() throws IOException { return utf16(u8()); }

    /** Text mit zwei Byte als Zeichenanzahl davor. */
    public String usText() throws IOException { return utf16(u16()); }

    /** PLP: Gesamtlänge -1 heisst NULL; danach Stücke mit vier Byte Länge, beendet von einem
        Stück der Länge Null. */
    public byte[] plp() throws IOException {
        long laenge = i64();
        if (laenge == 0xFFFFFFFFFFFFFFFFL) return null;
        ByteArrayOutputStream ausgang = new ByteArrayOutputStream(
            laenge > 0 && laenge < (1 << 20) ? (int)laenge : 65536);
        long gesamt = 0;
        while (true) {
            long stueck = u32();
            if (stueck == 0) return ausgang.toByteArray();
            gesamt += stueck;
            if (gesamt > WERTDECKEL) throw new TdsFehler("PLP-Wert über " + WERTDECKEL + " Byte");
            byte[] c = bytes((int)stueck);
            ausgang.write(c, 0, c.length);
        }
    }

    /** Dekodiert UTF-16LE-Bytes. */
    public static String utf16(byte[] b) {
        return new String(b, StandardCharsets.UTF_16LE);
    }
}
