/*
 * Converts values between their text form and Java objects, guided by a Typangabe, and back again.
 * On the reading side, wert dispatches on the kind: rows go through zeilenteile and felder into a
 * KsqlStruct, arrays and multisets through feldteile and elemente into a KsqlArray, and scalars
 * through element, which calls wert again for nested composites. On the writing side, elementtext
 * renders single values, while feld and zeile join them with the quoting their readers expect.
 * typVon and elementtyp derive a Typangabe from Java values alone. The three formatters are shared
 * static state.
 */
package org.brivoro.ksql.jdbc;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.brivoro.ksql.sql.DateTimeOffset;

/**
 * Liest Werte aus ihrer Textform nach ihrem Typ ein und schreibt Werte in
 * die Textform zurück.
 */
final class Textform
{
   /**
    * Tag mit wahlfreier Uhrzeit und wahlfreien Sekundenbruchteilen; ohne
    * Uhrzeit gilt Mitternacht.
    */
   private static final DateTimeFormatter ZEIT = new DateTimeFormatterBuilder()
      .appendPattern("yyyy-MM-dd[ HH:mm:ss]")
      .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
      .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
      .toFormatter(Locale.ROOT);

   /**
    * Needs a full time with seconds, then a space and an offset; XXX reads and writes forms like
    * +02:00, and Z for a zero offset.
    */
   private static final DateTimeFormatter MIT_VERSATZ = new DateTimeFormatterBuilder()
      .appendPattern("yyyy-MM-dd HH:mm:ss")
      .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
      .appendPattern(" XXX")
      .toFormatter(Locale.ROOT);

   /**
    * The fraction has minimum width 0, so formatting a whole second prints no decimal point, and
    * 500 ms prints ".5".
    */
   private static final DateTimeFormatter UHR = new DateTimeFormatterBuilder()
      .appendPattern("HH:mm:ss")
      .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
      .toFormatter(Locale.ROOT);

   private Textform()
   {
   }


   /**
    * The depth passed in is handed on unchanged; felder and elemente add one for each child.
    */
   static Object wert(String text, Typangabe typangabe, int verschachtelung)
   {
      return switch (typangabe.art)
      {
         case ZEILE -> new KsqlStruct(typangabe, felder(text, typangabe, verschachtelung));
         case FELD, MULTIMENGE -> new KsqlArray(typangabe, elemente(text, typangabe, verschachtelung));
         default -> element(text, typangabe, verschachtelung);
      };
   }


   private static Object[] felder(String text, Typangabe typangabe, int verschachtelung)
   {
      List<String> teile = zeilenteile(text);
      if (teile.size() != typangabe.feldtypen.size())
         throw new IllegalArgumentException("Die Zeile hat " + teile.size() + " Felder, ihr Typ "
            + typangabe.feldtypen.size());

      Object[] felder = new Object[teile.size()];
      for (int i = 0; i < felder.length; i++)
         felder[i] = (teile.get(i) == null)
            ? null
            : element(teile.get(i), typangabe.feldtypen.get(i), verschachtelung + 1);
      return felder;
   }


   /**
    * Unlike felder, the element count is not checked, and every element is read with the single
    * element type.
    */
   private static Object[] elemente(String text, Typangabe typangabe, int verschachtelung)
   {
      List<String> teile = feldteile(text);
      Object[] elemente = new Object[teile.size()];
      for (int i = 0; i < elemente.length; i++)
         elemente[i] = (teile.get(i) == null)
            ? null
            : element(teile.get(i), typangabe.element, verschachtelung + 1);
      return elemente;
   }


   /**
    * The depth check also guards composites: a nested composite calls wert with depth+1 and its
    * children get +1 again. So a top-level row at 0 has fields at 1, and an array field reaches
    * wert at 2 with its elements at 3.
    */
   static Object element(String text, Typangabe typangabe, int verschachtelung)
   {
      if (verschachtelung > Typangabe.TIEFE)
         throw new IllegalArgumentException("Die Werte sind zu tief geschachtelt");

      return switch (typangabe.art)
      {
         case ZEILE, FELD, MULTIMENGE -> wert(text, typangabe, verschachtelung + 1);
         // Only these exact spellings are accepted; "True" or "yes" throws.
         case WAHR -> switch (text)
         {
            case "t", "true", "1", "TRUE" -> Boolean.TRUE;
            case "f", "false", "0", "FALSE" -> Boolean.FALSE;
            default -> throw new IllegalArgumentException("„" + text + "“ ist kein Wahrheitswert");
         };
         // BYTE shares KURZ's Short, so the byte kind is read as a Short.
         case BYTE, KURZ -> Short.valueOf(text);
         case GANZ -> Integer.valueOf(text);
         case LANG -> Long.valueOf(text);
         case EINFACH -> Float.valueOf(text);
         case DOPPELT -> Double.valueOf(text);
         case DEZIMAL, DEZIMALGLEITKOMMA -> dezimal(text);
         // A ten-character text is a bare date and becomes a java.sql.Date, unless the type text
         // names datetime or timestamp. Everything else becomes a Timestamp through ZEIT, which
         // also accepts a bare date at midnight.
         case ZEITPUNKT -> (text.length() == 10
                  && !typangabe.text.toLowerCase(Locale.ROOT).startsWith("datetime")
                  && !typangabe.text.toLowerCase(Locale.ROOT).startsWith("timestamp"))
               ? Date.valueOf(LocalDate.parse(text))
               : Timestamp.valueOf(LocalDateTime.parse(text, ZEIT));
         case MIT_VERSATZ -> DateTimeOffset.valueOf(
            OffsetDateTime.parse(text, MIT_VERSATZ));
         case UHRZEIT -> zeit(LocalTime.parse(text, UHR));
         case KENNUNG -> text.toUpperCase(Locale.ROOT);
         // A "\x" prefix marks hex, the same form elementtext writes; any other text is taken as
         // its UTF-8 bytes.
         case BYTES -> text.startsWith("\\x")
            ? HexFormat.of().parseHex(text.substring(2))
            : text.getBytes(StandardCharsets.UTF_8);
         case INTERVALL -> KsqlInterval.parse(text);
         default -> text;
      };
   }


   /**
    * Unendlich und NaN werden zu Gleitkommawerten, alles andere zu einem
    * Dezimalwert.
    */
   static Object dezimal(String text)
   {
      // The sign is stripped only for the word comparisons, so "-Inf" gives negative infinity and
      // "+NaN" gives NaN. BigDecimal itself receives the signed text.
      String ohneZeichen = (text.startsWith("-") || text.startsWith("+"))
         ? text.substring(1)
         : text;
      if (ohneZeichen.equalsIgnoreCase("Infinity") || ohneZeichen.equalsIgnoreCase("Inf"))
         return text.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
      if (ohneZeichen.equalsIgnoreCase("NaN") || ohneZeichen.equalsIgnoreCase("sNaN"))
         return Double.NaN;
      // Texts over 80 characters are rejected before BigDecimal parses them.
      if (text.length() > 80) throw new IllegalArgumentException("Zahl zu lang");
      return new BigDecimal(text);
   }


   /**
    * Eine Uhrzeit als SQL-Zeit, einschließlich der Millisekunden, die
    * {@link Time#valueOf(LocalTime)} verwirft.
    */
   private static Time zeit(LocalTime uhr)
   {
      // Time.valueOf keeps only hours, minutes and seconds; the whole milliseconds are added back.
      // For 12:30:05.123456789 this adds 123 ms, and the digits below a millisecond are lost.
      Time zeit = Time.valueOf(uhr);
      zeit.setTime(zeit.getTime() + uhr.getNano() / 1_000_000);
      return zeit;
   }


   /**
    * Der Text eines Wertes in der Textform.
    *
    * @param wert der Wert; {@code null} ist der Nullwert
    * @return der Text; {@code null}, wenn kein Wert da ist
    */
   static String elementtext(Object wert)
   {
      if (wert == null) return null;
      // Each output matches what element reads back: booleans as "t"/"f", bytes as "\x" plus hex,
      // and BigDecimal via toPlainString, so 1E+3 becomes "1000". For Time, floorMod keeps the
      // milliseconds between 0 and 999 even for negative epoch values.
      return switch (wert)
      {
         case String text -> text;
         case Boolean wahrheit -> wahrheit ? "t" : "f";
         case byte[] bytes -> "\\x" + HexFormat.of().formatHex(bytes);
         case Timestamp zeitpunkt -> zeitpunkt(zeitpunkt.toLocalDateTime());
         case Date tag -> tag.toLocalDate().toString();
         // Time.toLocalTime drops the milliseconds, so they are taken from getTime.
         case Time zeit -> zeit.toLocalTime().withNano((int) Math.floorMod(zeit.getTime(), 1000L) * 1_000_000)
            .format(UHR);
         case LocalDateTime zeitpunkt -> zeitpunkt(zeitpunkt);
         case LocalDate tag -> tag.toString();
         case LocalTime uhr -> uhr.format(UHR);
         case OffsetDateTime zeitpunkt -> zeitpunkt.format(MIT_VERSATZ);
         case DateTimeOffset dto -> dto.getOffsetDateTime().format(MIT_VERSATZ);
         case BigDecimal zahl -> zahl.toPlainString();
         case KsqlArray feld -> feld.text();
         case KsqlStruct zeile -> zeile.text();
         default -> wert.toString();
      };
   }


   /** Ein Zeitpunkt mit Sekundenbruchteilen ohne nachgestellte Nullen. */
   private static String zeitpunkt(LocalDateTime zeitpunkt)
   {
      // The fraction is padded to nine digits and its trailing zeros are stripped: 120000000 ns
      // gives ".120000000", then ".12".
      String text = zeitpunkt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT));
      if (zeitpunkt.getNano() == 0) return text;
      return text + String.format(Locale.ROOT, ".%09d", zeitpunkt.getNano()).replaceAll("0+$", "");
   }


   /** Ein Feld in der Textform. */
   static String feld(Object[] elemente)
   {
      // Null is written as bare NULL. A text is quoted with backslash escapes if it is empty,
      // spells NULL in any case, or contains a brace, quote, comma, backslash or whitespace.
      // Otherwise feldteile would read it back trimmed, split, or as null. So a,b is written as
      // "a,b".
      StringBuilder zeichen = new StringBuilder("{");
      for (int i = 0; i < elemente.length; i++)
      {
         if (i > 0) zeichen.append(',');
         String text = elementtext(elemente[i]);
         if (text == null)
            zeichen.append("NULL");
         // A nested array keeps its own braces, unquoted, as the reader takes it.
         else if (elemente[i] instanceof KsqlArray)
            zeichen.append(text);
         else if (text.isEmpty() || text.equalsIgnoreCase("NULL")
            || enthaelt(text, "{}\",\\ \t\r\n\f"))
            zeichen.append('"').append(text.replace("\\", "\\\\").replace("\"", "\\\""))
               .append('"');
         else
            zeichen.append(text);
      }
      return zeichen.append('}').toString();
   }


   /** Eine Zeile in der Textform. */
   static String zeile(Object[] felder)
   {
      // A null field leaves nothing between the commas, so an empty text must be quoted as "" to
      // stay distinct. Inside quotes a quote is doubled and a backslash is escaped, matching
      // zeilenteile. For example, null and "x y" give (,"x y").
      StringBuilder zeichen = new StringBuilder("(");
      for (int i = 0; i < felder.length; i++)
      {
         if (i > 0) zeichen.append(',');
         String text = elementtext(felder[i]);
         if (text == null)
            continue; // das leere Feld ist der Nullwert
         if (text.isEmpty() || enthaelt(text, "(),\"\\ \t\r\n\f"))
            zeichen.append('"').append(text.replace("\\", "\\\\").replace("\"", "\"\""))
               .append('"');
         else
            zeichen.append(text);
      }
      return zeichen.append(')').toString();
   }


   private static boolean enthaelt(String text, String zeichen)
   {
      for (int i = 0; i < text.length(); i++)
         if (zeichen.indexOf(text.charAt(i)) >= 0) return true;
      return false;
   }


   /**
    * Nimmt ein Feld in der Textform auseinander.
    *
    * @param text der Text
    * @return die Feldteile; ein ungequotetes {@code NULL} ist der Nullwert
    */
   static List<String> feldteile(String text)
   {
      // An optional "[...]=" dimension prefix is skipped up to the first '='; what follows must
      // open with '{'.
      int pos = 0;
      if (text.startsWith("["))
      {
         pos = text.indexOf('=') + 1;
         if (pos == 0) throw kaputt(text);
      }
      if (pos >= text.length() || text.charAt(pos) != '{') throw kaputt(text);

      var teile = new java.util.ArrayList<String>();
      pos++;
      // "{}" gives an empty list; any text after its closing brace is rejected.
      if (pos < text.length() && text.charAt(pos) == '}')
      {
         if (pos + 1 != text.length()) throw kaputt(text);
         return teile;
      }

      StringBuilder teil = new StringBuilder();
      while (pos < text.length())
      {
         teil.setLength(0);
         boolean gequotet = false;
         // Inside quotes a backslash takes the next character literally. A quote that never closes
         // makes the check after the loop throw, and pos++ there steps past the closing quote.
         if (text.charAt(pos) == '"')
         {
            gequotet = true;
            pos++;
            while (pos < text.length() && text.charAt(pos) != '"')
            {
               if (text.charAt(pos) == '\\' && ++pos >= text.length()) break;
               teil.append(text.charAt(pos++));
            }
            if (pos++ >= text.length()) throw kaputt(text);
         }
         else if (text.charAt(pos) == '{')
         {
            int start = pos;
            pos = klammerende(text, pos);
            teil.append(text, start, pos);
         }
         else
         {
            while (pos < text.length()
               && text.charAt(pos) != ',' && text.charAt(pos) != '}')
            {
               if (text.charAt(pos) == '\\' && ++pos >= text.length()) break;
               teil.append(text.charAt(pos++));
            }
         }
         // Only unquoted parts are trimmed, and only an unquoted NULL, in any case, becomes null;
         // "NULL" in quotes stays text.
         String wert = gequotet ? teil.toString() : teil.toString().trim();
         teile.add((!gequotet && wert.equalsIgnoreCase("NULL")) ? null : wert);

         // After each element only a comma or the final closing brace may follow. Anything else,
         // including a space after a closing quote, falls through to the exception.
         if (pos >= text.length()) break;
         if (text.charAt(pos) == '}')
         {
            if (pos + 1 != text.length()) throw kaputt(text);
            return teile;
         }
         if (text.charAt(pos++) != ',') break;
      }
      throw kaputt(text);
   }


   /**
    * Nimmt eine Zeile in der Textform auseinander. Das leere Feld ist der
    * Nullwert.
    */
   static List<String> zeilenteile(String text)
   {
      // The loop condition stops only at a comma outside quotes, because the quoted branch
      // consumes everything up to its closing quote. gequotet here marks that the field had any
      // character at all: an empty field yields null, while "" yields an empty string. So "()"
      // yields one null field, and (1,,"a""b") yields 1, null and a"b.
      if (text.length() < 2 || text.charAt(0) != '(' || text.charAt(text.length() - 1) != ')')
         throw kaputt(text);

      var teile = new java.util.ArrayList<String>();
      int pos = 1;
      int ende = text.length() - 1;
      StringBuilder teil = new StringBuilder();
      while (true)
      {
         teil.setLength(0);
         boolean gequotet = false;
         while (pos < ende && text.charAt(pos) != ',')
         {
            gequotet = true;
            char zeichen = text.charAt(pos);
            if (zeichen == '"')
            {
               pos++;
               while (pos < ende)
               {
                  if (text.charAt(pos) == '"')
                  {
                     // pos stays below ende, so pos + 1 is at most the closing parenthesis and
                     // always in range. A doubled quote stands for one literal quote.
                     if (text.charAt(pos + 1) == '"') pos++;
                     else break;
                  }
                  else if (text.charAt(pos) == '\\' && ++pos >= ende) throw kaputt(text);
                  teil.append(text.charAt(pos++));
               }
               if (pos >= ende) throw kaputt(text);
            }
            else if (zeichen == '\\')
            {
               if (++pos >= ende) throw kaputt(text);
               teil.append(text.charAt(pos));
            }
            else
            {
               teil.append(zeichen);
            }
            // Steps past the closing quote or the escaped or plain character just appended.
            pos++;
         }
         teile.add(gequotet ? teil.toString() : null);
         if (pos >= ende) return teile;
         pos++;
      }
   }


   /**
    * Returns the index just past the brace matching the one at pos, ignoring braces inside quoted
    * sections and escaped characters there. For "{1,{2}}" from 0 it returns 7; an unbalanced text
    * throws.
    */
   private static int klammerende(String text, int pos)
   {
      int tiefe = 0;
      boolean gequotet = false;
      for (int i = pos; i < text.length(); i++)
      {
         char zeichen = text.charAt(i);
         if (gequotet)
         {
            if (zeichen == '\\') i++;
            else if (zeichen == '"') gequotet = false;
         }
         else if (zeichen == '"') gequotet = true;
         else if (zeichen == '{') tiefe++;
         else if (zeichen == '}' && --tiefe == 0) return i + 1;
      }
      throw kaputt(text);
   }


   /**
    * Texts over 60 characters are cut and marked with an ellipsis, so the message stays short.
    */
   private static IllegalArgumentException kaputt(String text)
   {
      return new IllegalArgumentException("Der Wert „"
         + (text.length() > 60 ? text.substring(0, 60) + "…" : text)
         + "“ hat nicht die Textform seines Typs");
   }


   /** Der Typ eines Wertes, allein aus dem Wert selbst bestimmt. */
   static Typangabe typVon(Object wert)
   {
      // Intervals without months map to day-to-second, which includes the all-zero interval. Those
      // with a zero time part map to year-to-month, and mixed ones map to the plain interval type.
      if (wert == null) return null;
      if (wert instanceof KsqlStruct zeile) return zeile.typ();
      if (wert instanceof KsqlArray feld) return feld.typ();
      if (wert instanceof KsqlInterval intervall)
         return Typangabe.grund(intervall.getMonths() == 0
            ? "INTERVAL DAY(8) TO SECOND(6)"
            : (intervall.getTime().isZero() ? "INTERVAL YEAR(8) TO MONTH" : "interval"));

      String text = switch (wert)
      {
         case Boolean b -> "BOOLEAN";
         case Byte b -> "smallint";
         case Short s -> "smallint";
         case Integer i -> "int";
         case Long l -> "bigint";
         case Float f -> "real";
         case Double d -> "float";
         // Negative scales count as 0, and at least one integer digit is kept; both values are
         // capped at 38. For example, 123.45 gives decimal(5,2), 0.001 gives decimal(4,3), and
         // 1E+3 gives decimal(4,0).
         case BigDecimal zahl ->
         {
            int skala = Math.max(0, zahl.scale());
            int stellen = Math.max(1, zahl.precision() - zahl.scale());
            yield "decimal(" + Math.min(38, stellen + skala) + ","
               + Math.min(skala, 38) + ")";
         }
         case Timestamp zeitpunkt -> "datetime2(7)";
         case LocalDateTime zeitpunkt -> "datetime2(7)";
         case Date tag -> "date";
         case LocalDate tag -> "date";
         case Time zeit -> "time(7)";
         case LocalTime uhr -> "time(7)";
         case OffsetDateTime zeit -> "datetimeoffset(7)";
         case DateTimeOffset dto -> "datetimeoffset(7)";
         case byte[] bytes -> "varbinary(max)";
         default -> "nvarchar(max)";
      };
      return Typangabe.grund(text);
   }


   /**
    * Der Elementtyp eines Wertefeldes: bei Dezimalwerten einer, in den jeder
    * von ihnen passt, sonst der Typ des ersten Wertes, der einen hat.
    *
    * @param werte die Werte des Feldes
    */
   static Typangabe elementtyp(Object[] werte)
   {
      // skala stays -1 until a BigDecimal is seen. Once any decimal appears, the widest scale and
      // integer part over all decimals win, even over the first value's type: 1.5 and 123.25 give
      // decimal(5,2). Nulls give no type from typVon, so the loop falls through them. An empty or
      // all-null array ends with FREITEXT.
      int skala = -1;
      int vorkomma = 0;
      Typangabe typ = null;
      for (Object wert : werte)
      {
         if (wert instanceof BigDecimal zahl)
         {
            skala = Math.max(skala, Math.max(0, zahl.scale()));
            vorkomma = Math.max(vorkomma, Math.max(1, zahl.precision() - zahl.scale()));
         }
         if (typ == null) typ = typVon(wert);
      }
      if (skala >= 0)
         return Typangabe.grund("decimal(" + Math.min(38, vorkomma + skala) + ","
            + Math.min(skala, 38) + ")");
      return typ != null ? typ : Typangabe.FREITEXT;
   }
}
