package org.brivoro.ksql.jdbc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Locale;

/**
 * Wert vom ksql-Typ <code>INTERVAL</code>: ein Monatsanteil ({@link #getMonths() months}) und ein
 * Zeitanteil ({@link #getTime() time}).
 */
public final class KsqlInterval implements Serializable, Comparable<KsqlInterval> {

  /**
   * Only the months and time fields are serialized; time is never null after construction.
   */
  private static final long serialVersionUID = 1L;

  private final int months;
  private final Duration time;

  public KsqlInterval(int months, Duration time) {
    this.months = months;
    // A null time becomes zero, so equals, hashCode and compareTo never see null.
    this.time = time == null ? Duration.ZERO : time;
  }

  /**
   * Reines Monatsintervall
   *
   * @param months die Monate (der Zeitanteil ist dann Null)
   * @return das Intervall
   */
  public static KsqlInterval ofMonths(int months) {
    return new KsqlInterval(months, Duration.ZERO);
  }

  /**
   * Reines Zeitintervall
   *
   * @param time die Zeitlänge (der Monatsanteil ist dann Null)
   * @return das Intervall
   */
  public static KsqlInterval of(Duration time) {
    return new KsqlInterval(0, time);
  }

  /**
   * Monatsanteil in ganzen Monaten
   *
   * @return die Monate
   */
  public int getMonths() {
    return months;
  }

  /**
   * Zeitanteil
   *
   * @return die Zeitlänge
   */
  public Duration getTime() {
    return time;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof KsqlInterval interval
        && interval.months == months && interval.time.equals(time);
  }

  @Override
  public int hashCode() {
    return 31 * months + time.hashCode();
  }

  /**
   * Vergleicht die Gesamtlänge, ein Monat zu 30 Tagen gerechnet.
   *
   * @param other das andere Intervall
   * @return negativ, 0 oder positiv
   */
  @Override
  public int compareTo(KsqlInterval other) {
    // One month counts as 30 days here, so "1 mon" and "30 days" compare as 0 while equals returns
    // false.
    return Duration.ofDays(30L * months).plus(time)
        .compareTo(Duration.ofDays(30L * other.months).plus(other.time));
  }

  /**
   * Wortform mit Jahren, Monaten und Tagen, dahinter die Uhrzeit.
   *
   * @return z. B. "1 year 2 mons 3 days 04:05:06"
   */
  @Override
  public String toString() {
    final var build = new StringBuilder();
    final var first = new boolean[] { false };
    final var zuLetzt = new boolean[] { false };
    // Java division truncates toward zero, so -14 months prints as "-1 years -2 mons".
    teil(build, months / 12, "year", first, zuLetzt);
    teil(build, months % 12, "mon", first, zuLetzt);
    // toDays also truncates toward zero, so the remainder keeps the sign of time.
    final var tage = time.toDays();
    teil(build, tage, "day", first, zuLetzt);
    final var rest = time.minusDays(tage);
    // With no year, month or day part written, the clock is always printed, so a zero interval
    // gives "00:00:00".
    if (!first[0] || !rest.isZero()) {
      build.append(first[0] ? " " : "")
          // nach einem negativen Teil bekommt ein positiver Rest ein "+"
          .append(rest.isNegative() ? "-" : first[0] && zuLetzt[0] ? "+" : "");
      uhr(build, rest.abs());
    }
    return build.toString();
  }

  /**
   * Normabbild: "J-M" für reine Monatsintervalle, "T hh:mm:ss" für reine Zeitintervalle, sonst
   * wie {@link #toString()}.
   *
   * @return z. B. "1-2"
   */
  public String toNormString() {
    // A month part and a time part together cannot be written as "J-M" or "T hh:mm:ss".
    if (months != 0 && !time.isZero()) {
      return toString();
    }
    final var z = new StringBuilder();
    // At most one part is non-zero here, so a single leading sign covers it. For example, -14
    // months gives "-1-2".
    if (months < 0 || time.isNegative()) {
      z.append('-');
    }
    if (months != 0) {
      final var m = Math.abs(months);
      return z.append(m / 12).append('-').append(m % 12).toString();
    }
    // A zero interval lands here and gives "0 00:00:00".
    final var t = time.abs();
    z.append(t.toDays()).append(' ');
    uhr(z, t.minusDays(t.toDays()));
    return z.toString();
  }

  // Hängt einen Teil mit Einheit an; umfasst[0] sagt, ob schon ein Teil steht, negativ[0], ob der
  // letzte Teil negativ war.
  private static void teil(StringBuilder z, long zahl, String einheit, boolean[] umfasst,
                           boolean[] negativ) {
    if (zahl == 0) {
      return;
    }
    // Any value other than 1 gets the plural "s", so -1 prints as "-1 days".
    z.append(umfasst[0] ? " " : "")
        .append(umfasst[0] && negativ[0] && zahl > 0 ? "+" : "")
        .append(zahl).append(' ').append(einheit).append(zahl != 1 ? "s" : "");
    umfasst[0] = true;
    negativ[0] = zahl < 0;
  }

  // Schreibt hh:mm:ss und gegebenenfalls die Nachkommastellen ohne Endnullen.
  private static void uhr(StringBuilder z, Duration zeit) {
    final var sekunden = zeit.getSeconds();
    // Hours are not wrapped at 24. Callers pass less than one day.
    z.append(String.format(Locale.ROOT, "%02d:%02d:%02d", sekunden / 3600, sekunden / 60 % 60,
        sekunden % 60));
    if (zeit.getNano() != 0) {
      // For example, 500000000 nanoseconds print as ".5".
      z.append(String.format(Locale.ROOT, ".%09d", zeit.getNano()).replaceAll("0+$", ""));
    }
  }

  /**
   * Liest ein Intervall in der Form von {@link #toString()} oder {@link #toNormString()}, als
   * "J-M", als "[T ]h:mm[:ss[.f]]" oder als bloße Tageszahl.
   *
   * @param text der Text
   * @return der Wert
   * @throws IllegalArgumentException wenn der Text kein Intervall ist
   */
  public static KsqlInterval parse(String text) {
    // The length cap bounds the regex and split work before any parsing.
    if (text == null || text.length() > 200) {
      throw kaputt(text);
    }
    final var gesamt = text.trim();
    final boolean minus = gesamt.startsWith("-");
    // Only the compact forms use the unsigned text. The word form splits the signed text, so the
    // sign stays on the first number.
    final var wert = minus || gesamt.startsWith("+") ? gesamt.substring(1) : gesamt;
    try {
      // Jahre-Monate
      if (wert.matches("\\d+-\\d+")) {
        final var teil = wert.split("-");
        final long jahre = Long.parseLong(teil[0]);
        final int monate = Integer.parseInt(teil[1]);
        // die Monatszahl muss in ein int passen
        if (jahre > Integer.MAX_VALUE / 12 || monate > 11 || jahre * 12 + monate > Integer.MAX_VALUE) {
          throw kaputt(text);
        }
        return ofMonths((int) ((minus ? -1 : 1) * (jahre * 12 + monate)));
      }
      // [Tage ]Stunden:Minuten[:Sekunden] oder nur Tage
      if (wert.matches("(\\d+ )?\\d+:\\d{2}(:\\d{2}(\\.\\d+)?)?|\\d+")) {
        long tage = 0;
        String uhrzeit = wert;
        final var leerzeichen = wert.indexOf(' ');
        // A space separates a day count from the clock. Digits without a colon are a bare day
        // count.
        if (leerzeichen > 0) {
          tage = Long.parseLong(wert.substring(0, leerzeichen));
          uhrzeit = wert.substring(leerzeichen + 1);
        } else if (!wert.contains(":")) {
          tage = Long.parseLong(wert);
          uhrzeit = null;
        }
        // The day count is capped at 10,000,000.
        if (tage > 10_000_000) {
          throw kaputt(text);
        }
        final var zeit = Duration.ofDays(tage).plus(uhrzeit == null ? Duration.ZERO : liesUhr(uhrzeit, text));
        return of(minus ? zeit.negated() : zeit);
      }
      // Wortform: Zahl und Einheit, dazwischen auch Uhrzeiten mit eigenem Vorzeichen
      long jahre = 0, monate = 0;
      var zeit = Duration.ZERO;
      String schwebend = null;
      var segmente = 0;
      // The text is trimmed, so an empty segment occurs only for empty input. That input is then
      // rejected because segmente stays 0.
      for (final var segment : gesamt.split(" +")) {
        if (segment.isEmpty()) {
          continue;
        }
        // At most 16 segments are accepted.
        if (++segmente > 16) {
          throw kaputt(text);
        }
        if (segment.contains(":")) {
          if (schwebend != null) {
            // Uhrzeit nach einer Zahl ohne Einheit
            throw kaputt(text);
          }
          final boolean uhrMinus = segment.startsWith("-");
          final var uhr = liesUhr(uhrMinus || segment.startsWith("+")
              ? segment.substring(1) : segment, text);
          zeit = zeit.plus(uhrMinus ? uhr.negated() : uhr);
        } else if (schwebend == null) {
          schwebend = segment;
          // A unit word with no number before it fails parseLong here and is reported as not an
          // interval.
          if (Math.abs(Long.parseLong(schwebend)) > 100_000_000) {
            throw kaputt(text);
          }
        } else {
          final var anzahl = Long.parseLong(schwebend);
          // Einheit in Einzahl oder Mehrzahl
          final var wort = segment.endsWith("s")
              ? segment.substring(0, segment.length() - 1) : segment;
          switch (wort) {
            case "year" -> jahre += 12 * anzahl;
            case "mon" -> monate += anzahl;
            case "day" -> zeit = zeit.plusDays(anzahl);
            case "hour" -> zeit = zeit.plusHours(anzahl);
            case "min" -> zeit = zeit.plusMinutes(anzahl);
            case "sec" -> zeit = zeit.plusSeconds(anzahl);
            default -> throw kaputt(text);
          }
          schwebend = null;
        }
      }
      final var monateSumme = jahre + monate;
      // A trailing number without a unit is rejected.
      if (schwebend != null || segmente == 0
          || monateSumme > Integer.MAX_VALUE || monateSumme < Integer.MIN_VALUE) {
        throw kaputt(text);
      }
      // Parts may carry different signs, which allows toString output to be read back.
      return new KsqlInterval((int) monateSumme, zeit);
    } catch (NumberFormatException e) {
      throw kaputt(text);
    }
  }

  // Liest h:mm[:ss[.f]]; text dient nur der Fehlermeldung.
  private static Duration liesUhr(String uhrzeit, String text) {
    final var teil = uhrzeit.split(":");
    if (teil.length < 2 || teil.length > 3) {
      throw kaputt(text);
    }
    final long stunden = Long.parseLong(teil[0]);
    final int minuten = Integer.parseInt(teil[1]);
    // Minutes must be 0..59 and hours at most 240,000,000.
    if (minuten > 59 || stunden > 240_000_000) {
      throw kaputt(text);
    }
    var zeit = Duration.ofHours(stunden).plusMinutes(minuten);
    if (teil.length == 3) {
      // Sekunden mit Nachkommastellen
      final var sek = new BigDecimal(teil[2]);
      if (sek.compareTo(BigDecimal.valueOf(60)) >= 0 || sek.signum() < 0) {
        throw kaputt(text);
      }
      // Digits beyond nanoseconds are truncated. For example, "05.25" adds 5,250,000,000
      // nanoseconds.
      zeit = zeit.plusNanos(sek.movePointRight(9).longValue());
    }
    return zeit;
  }

  private static IllegalArgumentException kaputt(String text) {
    return new IllegalArgumentException("„" + text + "“ ist kein Intervall");
  }
}
