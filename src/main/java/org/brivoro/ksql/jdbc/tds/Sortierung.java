/*
 * Maps a column's five collation bytes to a Java Charset. The first four bytes are read
 * little-endian into an info word. Bit 26 of that word selects UTF-8; otherwise the sort ID in the
 * fifth byte picks a code page, or the language bits do when that byte is 0. The page number is
 * then turned into a charset name.
 */
package org.brivoro.ksql.jdbc.tds;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Ermittelt aus den fünf Sortierbytes einer Spalte die Zeichenkodierung: die ersten vier Bytes
 * bilden Sprachkennung und Merkmale, das fünfte die Sortier-ID. UTF-8-Sortierfolgen werden am
 * Merkmalsbit erkannt, sonst entscheidet die Sortier-ID oder, wenn sie 0 ist, die Sprache. */
public final class Sortierung {

  /** Vorgegebene Sortierbytes. */
  public static final byte[] VORGABE = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

  private Sortierung() {}

  /**
   * Null or fewer than five bytes yields windows-1252, and bytes past the fifth are ignored.
   */
  public static Charset zeichensatz(final byte[] sortierung) {
    if (sortierung == null || sortierung.length < 5) {
      return Charset.forName("windows-1252");
    }
    // For VORGABE this gives info 0x00D00409 with bit 26 clear and sort ID 0x34 = 52, which
    // matches no range, so the result is windows-1252.
    final int info = (sortierung[0] & 0xFF) | ((sortierung[1] & 0xFF) << 8)
        | ((sortierung[2] & 0xFF) << 16) | ((sortierung[3] & 0xFF) << 24);
    if ((info & (1 << 26)) != 0) {
      return StandardCharsets.UTF_8;
    }
    final int byteKey = sortierung[4] & 0xFF;
    final int seite = byteKey != 0 ? seitenAusByteKey(byteKey)
        : seitenAusSprache(info & 0xFFFFF);
    return seite(seite);
  }

  /** Codepage nach der Sortier-ID im fünften Byte. */
  private static int seitenAusByteKey(final int byteKey) {
    // Sort IDs outside every listed range, including the gaps between them, fall through to 1252.
    if (byteKey >= 30 && byteKey <= 34) {
      return 437;
    }
    if (byteKey >= 40 && byteKey <= 49) {
      return 850;
    }
    if (byteKey >= 80 && byteKey <= 96) {
      return 1250;
    }
    if (byteKey >= 104 && byteKey <= 108) {
      return 1251;
    }
    if (byteKey >= 112 && byteKey <= 124) {
      return 1253;
    }
    if (byteKey >= 128 && byteKey <= 130) {
      return 1254;
    }
    if (byteKey >= 136 && byteKey <= 138) {
      return 1255;
    }
    if (byteKey >= 144 && byteKey <= 146) {
      return 1256;
    }
    if (byteKey >= 152 && byteKey <= 160) {
      return 1257;
    }
    return 1252;
  }

  private static int seitenAusSprache(final int lcidRest) {
    // The low 10 bits select the case, but 0x04 compares the full value, so 0x804 gives 936 while
    // 0x404 gives 950.
    switch (lcidRest & 0x3FF) {
      case 0x04:
        return (lcidRest == 0x804 || lcidRest == 0x1004) ? 936 : 950;
      case 0x11: return 932;
      case 0x12: return 949;
      case 0x19: case 0x02: case 0x22: case 0x23: case 0x2F: return 1251;
      case 0x08: return 1253;
      case 0x0D: return 1255;
      case 0x01: case 0x29: case 0x20: return 1256;
      case 0x1E: return 874;
      case 0x1F: return 1254;
      case 0x27: case 0x26: case 0x25: return 1257;
      case 0x05: case 0x24: case 0x1C: case 0x18: case 0x1B: case 0x1A: case 0x15:
      case 0x0E: return 1250;
      case 0x2A: return 1258;
      default: return 1252;
    }
  }

  private static Charset seite(final int nummer) {
    final String name;
    switch (nummer) {
      case 932: name = "windows-31j"; break;
      case 936: name = "GBK"; break;
      case 949: name = "x-windows-949"; break;
      case 950: name = "x-windows-950"; break;
      case 850: name = "IBM850"; break;
      case 437: name = "IBM437"; break;
      case 874: name = "x-windows-874"; break;
      // Other numbers become names such as windows-1250.
      default: name = "windows-" + nummer; break;
    }
    // If the runtime rejects the name, the result is windows-1252 instead of an exception.
    try {
      return Charset.forName(name);
    } catch (final RuntimeException e) {
      return Charset.forName("windows-1252");
    }
  }
}
