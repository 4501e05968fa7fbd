/*
 * Builds the two client messages of an NTLMv2 login for the Kern.Sicherheit exchange: erstes
 * returns a fixed NEGOTIATE, then weiter parses the server CHALLENGE and answers with
 * AUTHENTICATE. The answer comes from ntowfV2, which keys HMAC-MD5 with the MD4 hash of the
 * UTF-16LE password over the upper-cased user plus the domain. ntAntwort then hashes the server
 * challenge together with a client blob holding a timestamp, 8 random bytes and the server's
 * target info. The fertig flag makes weiter one-shot within an exchange; erstes starts a new one.
 */
package org.brivoro.ksql.jdbc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.brivoro.ksql.jdbc.tds.Kern;
import org.brivoro.ksql.jdbc.tds.Puffer;

/**
 * <b>Windows-Anmeldung</b>: NTLM Version 2 in zwei Stufen (NEGOTIATE, dann
 * AUTHENTICATE auf die CHALLENGE des Servers).
 */
final class Ntlm implements Kern.Sicherheit {
  /**
   * 8-byte signature that opens every message and is compared against the first 8 bytes of the
   * challenge.
   */
  private static final byte[] KENNUNG = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};

  /** Merkmale fuer NEGOTIATE und AUTHENTICATE. */
  static final int MERKMALE = 0xa0888205;

  private final String benutzer;
  private final String domaene;
  private final String kennwort;
  private final String arbeitsplatz;
  private final SecureRandom zufall = new SecureRandom();
  /**
   * Set before any checks in weiter, so even a call that throws ends the exchange and every later
   * call returns null.
   */
  private boolean fertig;

  Ntlm(String benutzer, String domaene, String kennwort, String arbeitsplatz) {
    String b = benutzer == null ? "" : benutzer;
    String d = domaene == null ? "" : domaene;
    int schraegStrich = b.indexOf('\\');
    // Splits only when no domain was given and the backslash is not the first character: "AB\x"
    // gives domain "AB" and user "x", while "\x" stays the user name.
    if (d.isEmpty() && schraegStrich > 0) { // DOMAENE\benutzer
      d = b.substring(0, schraegStrich);
      b = b.substring(schraegStrich + 1);
    }
    this.benutzer = b;
    this.domaene = d;
    this.kennwort = kennwort == null ? "" : kennwort;
    this.arbeitsplatz = arbeitsplatz == null ? "" : arbeitsplatz;
  }

  /** Stufe 1: NEGOTIATE an den Server, ohne Domaenenname/Arbeitsplatz-Felder. */
  @Override
  public byte[] erstes() {
    // Every login, the re-login of connection recovery included, starts a fresh exchange.
    fertig = false;
    Puffer p = new Puffer().bytes(KENNUNG).i32(1).i32(MERKMALE);
    // Each empty field is length, maximum length and offset, with offset 32 pointing just past the
    // 32-byte header (8 signature + 4 type + 4 flags + two 8-byte fields).
    p.u16(0).u16(0).i32(32); // Domaenen-Angabe leer
    p.u16(0).u16(0).i32(32); // Arbeitsplatz leer
    return Arrays.copyOf(p.daten(), p.laenge());
  }

  /** Stufe 2: CHALLENGE auswerten -> AUTHENTICATE mit NTLMv2-Antwort. */
  @Override
  public byte[] weiter(byte[] challenge) throws IOException {
    if (fertig) return null;
    fertig = true;
    // 48 bytes is where the target-info descriptor read below ends, and message type 2 marks a
    // CHALLENGE.
    if (challenge.length < 48 || !Arrays.equals(Arrays.copyOf(challenge, 8), KENNUNG)
        || le32(challenge, 8) != 2) {
      throw new IOException("NTLM: die Antwort des Servers ist keine CHALLENGE");
    }
    byte[] serverForderung = Arrays.copyOfRange(challenge, 24, 32);
    int zielLaenge = le16(challenge, 40);
    int zielOffset = le32(challenge, 44);
    // le32 can yield a negative value when the top bit is set, hence the explicit sign check.
    if (zielOffset < 0 || zielLaenge < 0 || zielOffset + zielLaenge > challenge.length) {
      throw new IOException("NTLM: die Zielangaben liegen ausserhalb der CHALLENGE");
    }
    byte[] zielInfo = Arrays.copyOfRange(challenge, zielOffset, zielOffset + zielLaenge);
    byte[] zeitstempel = zeitstempel(zielInfo);
    byte[] clientForderung = new byte[8];
    zufall.nextBytes(clientForderung);
    try {
      byte[] antwort = ntAntwort(
          benutzer, domaene, kennwort, serverForderung, clientForderung, zeitstempel, zielInfo);
      // The LM side is sent as 24 zero bytes, so only the NT response carries proof.
      return authenticate(antwort, new byte[24]); // LM-Antwort nur aus Nullen
    } catch (GeneralSecurityException e) {
      throw new IOException("NTLM: " + e.getMessage(), e);
    }
  }

  /** Zeitstempel aus den Zielangaben (AvId 7), sonst die aktuelle Zeit als FILETIME. */
  private static byte[] zeitstempel(byte[] zielInfo) {
    // Walks entries of 2-byte id, 2-byte length and value; id 0 ends the list, and an entry
    // running past the end stops the walk instead of throwing.
    for (int i = 0; i + 4 <= zielInfo.length; ) {
      int avId = le16(zielInfo, i);
      int avLen = le16(zielInfo, i + 2);
      if (avId == 0 || i + 4 + avLen > zielInfo.length) break;
      if (avId == 7 && avLen == 8) return Arrays.copyOfRange(zielInfo, i + 4, i + 12);
      i += 4 + avLen;
    }
    // Adds the milliseconds from 1601 to 1970 and multiplies by 10000 to get 100-nanosecond ticks
    // since 1601.
    long filetime = (System.currentTimeMillis() + 11644473600000L) * 10000L;
    return Arrays.copyOf(new Puffer().i64(filetime).daten(), 8);
  }

  /** NTOWFv2: HMAC-MD5(MD4(kennwort), UPPER(benutzer) + domaene). */
  static byte[] ntowfV2(String benutzer, String domaene, String kennwort)
      throws GeneralSecurityException {
    byte[] ntHash = md4(kennwort.getBytes(StandardCharsets.UTF_16LE));
    return hmacMd5(ntHash,
        (benutzer.toUpperCase(Locale.ROOT) + domaene).getBytes(StandardCharsets.UTF_16LE));
  }

  /**
   * Die NTLMv2-Antwort (NtChallengeResponse) -- ohne die LM-Seite.
   */
  static byte[] ntAntwort(
      String benutzer, String domaene, String kennwort, byte[] forderung, byte[] clientForderung,
      byte[] zeitstempel, byte[] zielInfo) throws GeneralSecurityException {
    byte[] ntowf = ntowfV2(benutzer, domaene, kennwort);
    Puffer modell = new Puffer()            // NTLMv2_CLIENT_CHALLENGE
        .u8(1).u8(1).u16(0).i32(0)          // Stufen, reserviert
        .bytes(zeitstempel)
        .bytes(clientForderung)
        .i32(0)                             // reserviert
        .bytes(zielInfo)
        .i32(0);                            // reserviert
    byte[] modellDaten = Arrays.copyOf(modell.daten(), modell.laenge());
    // Hashes forderung followed by the blob into 16 bytes, then widens the array so arraycopy can
    // place the blob behind them, giving proof plus blob.
    byte[] nt = Arrays.copyOf(hmacMd5(ntowf, forderung, modellDaten), 16 + modellDaten.length);
    System.arraycopy(modellDaten, 0, nt, 16, modellDaten.length);
    return nt;
  }

  private byte[] authenticate(byte[] antwortNt, byte[] antwortLm) {
    byte[] d = domaene.getBytes(StandardCharsets.UTF_16LE);
    byte[] b = benutzer.getBytes(StandardCharsets.UTF_16LE);
    byte[] a = arbeitsplatz.getBytes(StandardCharsets.UTF_16LE);
    // 8 + 4 + 6 * 8 + 4 = 64, so the first payload byte starts at offset 64.
    int kopf = 64; // 8 Kennung + 4 Typ + 6 Feldpaare (je 8) + 4 Merkmale
    Puffer p = new Puffer().bytes(KENNUNG).i32(3);
    int vorne = kopf;
    // Offsets are a running sum in the order LM, NT, domain, user, workstation and one empty
    // field: for example, LM sits at 64 with 24 bytes and NT at 88.
    for (int laenge : new int[] {
        antwortLm.length, antwortNt.length, d.length, b.length, a.length, 0}) {
      p.u16(laenge).u16(laenge).i32(vorne);
      vorne += laenge;
    }
    p.i32(MERKMALE);
    // The payload order must match the descriptor order above, or the offsets point at the wrong
    // data.
    p.bytes(antwortLm).bytes(antwortNt).bytes(d).bytes(b).bytes(a);
    return Arrays.copyOf(p.daten(), p.laenge());
  }

  static byte[] hmacMd5(byte[] schluessel, byte[]... teile) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacMD5");
    mac.init(new SecretKeySpec(schluessel, "HmacMD5"));
    // Feeding the parts one after another gives the same MAC as one call over their concatenation.
    for (byte[] t : teile) mac.update(t);
    return mac.doFinal();
  }

  private static int le16(byte[] d, int pos) {
    return (d[pos] & 0xff) | ((d[pos + 1] & 0xff) << 8);
  }

  private static int le32(byte[] d, int pos) {
    // The high half is shifted into the sign bit, so results above 0x7fffffff come back negative.
    return le16(d, pos) | (le16(d, pos + 2) << 16);
  }

  /**
   * MD4, fuer den NT-Hash.
   */
  static byte[] md4(byte[] eingabe) {
    int n = eingabe.length;
    // Leaves room for the 0x80 byte and the 8-byte length: n = 55 fits one block, n = 56 needs
    // two.
    int blockZahl = (n + 8) / 64 + 1;
    byte[] p = Arrays.copyOf(eingabe, blockZahl * 64);
    p[n] = (byte) 0x80;
    long bitLaenge = (long) n * 8;
    // Message length in bits, stored little-endian in the last 8 bytes.
    for (int k = 0; k < 8; k++) p[p.length - 8 + k] = (byte) (bitLaenge >>> (8 * k));
    int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
    int[] M = new int[16];
    for (int blk = 0; blk < blockZahl; blk++) {
      for (int i = 0; i < 16; i++) M[i] = le32(p, blk * 64 + i * 4);
      int aa = a, bb = b, cc = c, dd = d;
      // Runde 1: F = (b & c) | (~b & d)
      int[] s1 = {3, 7, 11, 19};
      for (int i = 0; i < 16; i++) {
        int f = (b & c) | (~b & d);
        int t = Integer.rotateLeft(a + f + M[i], s1[i % 4]);
        // Rotating the registers lets the same statement serve every step of the round.
        a = d; d = c; c = b; b = t;
      }
      // Runde 2: G = (b & c) | (b & d) | (c & d), Konstante 0x5A827999
      int[] s2 = {3, 5, 9, 13};
      // Round 2 reads the message words column by column.
      int[] idx2 = {0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15};
      for (int i = 0; i < 16; i++) {
        int g = (b & c) | (b & d) | (c & d);
        int t = Integer.rotateLeft(a + g + M[idx2[i]] + 0x5a827999, s2[i % 4]);
        a = d; d = c; c = b; b = t;
      }
      // Runde 3: H = b ^ c ^ d, Konstante 0x6ED9EBA1
      int[] s3 = {3, 9, 11, 15};
      int[] idx3 = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
      for (int i = 0; i < 16; i++) {
        int h = b ^ c ^ d;
        int t = Integer.rotateLeft(a + h + M[idx3[i]] + 0x6ed9eba1, s3[i % 4]);
        a = d; d = c; c = b; b = t;
      }
      // Adds the block's starting values back, chaining each block onto the previous state.
      a += aa; b += bb; c += cc; d += dd;
    }
    byte[] ergebnis = new byte[16];
    int[] regs = {a, b, c, d};
    for (int i = 0; i < 4; i++) {
      // The digest is a, b, c, d, each written low byte first.
      for (int k = 0; k < 4; k++) ergebnis[i * 4 + k] = (byte) (regs[i] >>> (8 * k));
    }
    return ergebnis;
  }
}
