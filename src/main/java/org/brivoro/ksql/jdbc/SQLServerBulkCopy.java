/*
 * Copies rows from a ResultSet or an ISQLServerBulkData source into a server table using a bulk
 * insert. Callers first set the destination table and, if they like, options and column mappings;
 * writeToServer then turns the source into a Zeilen supplier and hands it to kopiere. kopiere
 * reads the target schema, pairs source and target columns, and builds the INSERT BULK column
 * list, encrypting columns where the target requires it. It then packs a column header and rows
 * into a Puffer for each batch, sending the statement and then the buffer. close shuts only a
 * connection that this object opened itself.
 */
package org.brivoro.ksql.jdbc;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.brivoro.ksql.jdbc.tds.Puffer;
import org.brivoro.ksql.jdbc.tds.Spalte;
import org.brivoro.ksql.jdbc.tds.Typen;
import org.brivoro.ksql.jdbc.tds.Wertschreiber;

/**
 * Schreibt Zeilen aus einem {@link ResultSet} oder einem {@link ISQLServerBulkData} per Massenkopie
 * in eine Tabelle.
 */
public final class SQLServerBulkCopy implements AutoCloseable {

  /**
   * All statements and the bulk payload go through this connection; kopiere also reads the
   * session's collation, charset and column encryption setting from it.
   */
  private final SQLServerConnection verbindung;
  /**
   * True only when the URL constructor opened the connection, which decides whether close shuts
   * it.
   */
  private final boolean eigene;
  private String ziel;
  private SQLServerBulkCopyOptions optionen = new SQLServerBulkCopyOptions();

  /** Die Zuordnung - fasst Quelle und Ziel, jede als Name oder Nummer. */
  private final List<Object[]> zuordnung = new ArrayList<>();

  /** Schreibt über eine schon offene Verbindung; sie wird vom Aufraeumen nicht geschlossen. */
  public SQLServerBulkCopy(final Connection connection) throws SQLException {
    // Fails unless the given connection can be unwrapped to this driver's SQLServerConnection.
    verbindung = connection.unwrap(SQLServerConnection.class);
    eigene = false;
  }

  /** Oder schreibt über eine eigene Verbindung aus der Verbindungszeichenfolge. */
  public SQLServerBulkCopy(final String url) throws SQLException {
    verbindung = new SQLServerConnection(Einstellungen.aus(url, null));
    eigene = true;
  }

  /** Setzt den Namen der Zieltabelle. */
  public void setDestinationTableName(final String ziel) {
    this.ziel = ziel;
  }

  /** Liefert den Namen der Zieltabelle. */
  public String getDestinationTableName() {
    return ziel;
  }

  /** Setzt die Optionen der Kopie. */
  public void setBulkCopyOptions(final SQLServerBulkCopyOptions optionen) {
    this.optionen = optionen;
  }

  /** Zeigt die Optionen der Kopie. */
  public SQLServerBulkCopyOptions getBulkCopyOptions() {
    return optionen;
  }

  /** Bildet eine Spalte der Quelle auf eine Spalte des Ziels ab (je über die Position ab 1). */
  public void addColumnMapping(final int quelle, final int ziel) {
    // Positions are stored 1-based as given; kopiere subtracts one when it resolves the pair.
    zuordnung.add(new Object[] {quelle, ziel});
  }

  /** Spalte der Quelle nach Position → des Ziels nach Name. */
  public void addColumnMapping(final int quelle, final String name) {
    zuordnung.add(new Object[] {quelle, name});
  }

  /** Spalte der Quelle nach Name → des Ziels nach Name. */
  public void addColumnMapping(final String quelle, final String ziel) {
    zuordnung.add(new Object[] {quelle, ziel});
  }

  /** Spalte der Quelle nach Name → des Ziels nach Position. */
  public void addColumnMapping(final String quelle, final int ziel) {
    zuordnung.add(new Object[] {quelle, ziel});
  }

  /** Löscht die Zuordnungen - dann gilt die Reihenfolge der Spalten. */
  public void clearColumnMappings() {
    // With no mappings, kopiere pairs source and target columns by position.
    zuordnung.clear();
  }

  /**
   * Liest einen {@link java.sql.ResultSet} ein und schreibt den Inhalt in die Zieltabelle.
   */
  public void writeToServer(final ResultSet daten) throws SQLException {
    // The source column names are collected only so that name-based mappings can be resolved
    // against them.
    final ResultSetMetaData meta = daten.getMetaData();
    final List<String> namen = new ArrayList<>();
    for (int n = 1; n <= meta.getColumnCount(); n++) {
      namen.add(meta.getColumnName(n));
    }
    // Every row reads all source columns in order, whatever the mappings, so the pair indices can
    // address the array directly.
    kopiere(namen, () -> {
      if (!daten.next()) {
        return null;
      }
      final Object[] zeile = new Object[namen.size()];
      for (int n = 0; n < zeile.length; n++) {
        // A time column is read as LocalTime, since java.sql.Time keeps only milliseconds.
        zeile[n] = meta.getColumnType(n + 1) == Types.TIME
            ? daten.getObject(n + 1, LocalTime.class) : daten.getObject(n + 1);
      }
      return zeile;
    });
  }

  /** Oder liest einen selbst gelieferten Datenbestand ein. */
  public void writeToServer(final ISQLServerBulkData daten) throws SQLException {
    // The ordinals are copied before sorting, so the source's own collection is left unchanged,
    // and names are taken in ascending ordinal order.
    final List<Integer> spalten = new ArrayList<>(daten.getColumnOrdinals());
    spalten.sort(null);
    final List<String> namen = new ArrayList<>();
    for (final int spalte : spalten) {
      namen.add(daten.getColumnName(spalte));
    }
    // The row arrays from getRowData are read by position in this sorted list, through the pair
    // indices.
    kopiere(namen, () -> daten.next() ? daten.getRowData() : null);
  }

  /** Die Kopie selbst: Schema der Zieltabelle holen, Kopf und Zeilen packen, senden. */
  private void kopiere(final List<String> namen, final Zeilen zeilen) throws SQLException {
    // Checked before any server round trip, because the table name is used in both the schema
    // query and the INSERT BULK text.
    if (ziel == null || ziel.isBlank()) {
      throw new SQLServerException("Die Zieltabelle fehlt (setDestinationTableName)", "HY000", 0, null);
    }
    final Spalte[] ziele;
    // TOP 0 returns no rows but still yields the target's column metadata, which drives the types,
    // collations and encryption used below.
    try (Statement anweisung = verbindung.createStatement();
        SQLServerResultSet schema = (SQLServerResultSet) anweisung.executeQuery(
            "SELECT TOP 0 * FROM " + ziel)) {
      ziele = schema.spalten();
    }
    // Welche Quellspalte landet in welcher Zielspalte; Zuordnungen, die keine Spalte treffen,
    // werden schon hier abgewiesen, nicht erst vom Dienst.
    final List<int[]> paare = new ArrayList<>();
    // Without mappings, only the first min(source, target) columns are paired. For example, five
    // source columns and three target columns give the pairs (0,0), (1,1) and (2,2).
    if (zuordnung.isEmpty()) {
      for (int n = 0; n < Math.min(namen.size(), ziele.length); n++) {
        paare.add(new int[] {n, n});
      }
    } else {
      for (final Object[] eintrag : zuordnung) {
        // An Integer is turned from 1-based to 0-based; a String is looked up case-insensitively
        // and gives -1 when not found, which the range check below rejects.
        final int q = eintrag[0] instanceof Integer i ? i - 1 : indexIn(namen, (String) eintrag[0]);
        final int z =
            eintrag[1] instanceof Integer i ? i - 1 : indexIn(ziele, (String) eintrag[1]);
        // For example, a mapping (7, "Name") against a 3-column source gives q = 6, which fails
        // here with both sides of the mapping in the message.
        if (q < 0 || z < 0 || q >= namen.size() || z >= ziele.length) {
          throw new SQLServerException("Die Zuordnung " + eintrag[0] + " -> " + eintrag[1]
              + " trifft keine Spalte", "HY000", 0, null);
        }
        paare.add(new int[] {q, z});
      }
    }

    final Spaltenverschluesselung chiffre = verbindung.spaltenverschluesselung();
    // Values are encrypted only when the connection has a column encryption handler and the
    // session has encryption switched on.
    final boolean verschluesseln = chiffre != null && verbindung.kern().sitzung.spaltenverschluesselung > 0;
    // Welche Schlüssel die Zielspalten nutzen - im Kopf verweist jede Spalte auf ihren Eintrag.
    final List<Spalte.Schluessel> schluessel = new ArrayList<>();
    final Wertschreiber.Art[] arten = new Wertschreiber.Art[paare.size()];
    // Nur wo verschluesselt wird: die Spalte geht als varbinary, ihre echte Art in der Verschlüsselungszeile.
    final Wertschreiber.Art[] artenImKopf = new Wertschreiber.Art[paare.size()];
    final Aead[] rezepte = new Aead[paare.size()];
    final StringBuilder aufzaehlung = new StringBuilder("INSERT BULK ").append(ziel).append(" (");
    for (int n = 0; n < paare.size(); n++) {
      final Spalte zs = ziele[paare.get(n)[1]];
      arten[n] = art(zs);
      Wertschreiber.Art art = arten[n];
      // A target column counts as encrypted when it has both leitung and chiffre metadata; without
      // the session setting the copy is refused instead of sending plaintext.
      if (zs.leitung != null && zs.chiffre != null) {
        if (!verschluesseln) {
          throw new SQLServerException("Die Spalte " + zs.name
              + " ist verschlüsselt; die Massenkopie braucht columnEncryptionSetting=Enabled", "HY000", 0, null);
        }
        // In the header and the column list the column is declared as varbinary of its wire
        // length, with a length of 65535 passed as -1.
        artenImKopf[n] = Wertschreiber.Art.von("varbinary",
            zs.leitung.laenge == 65535 ? -1 : zs.leitung.laenge, 0, 0);
        rezepte[n] = chiffre.aead(zs.chiffre.schluessel);
        // Each distinct key is listed once; columns refer to it by its index in this list.
        if (!schluessel.contains(zs.chiffre.schluessel)) {
          schluessel.add(zs.chiffre.schluessel);
        }
        art = artenImKopf[n];
      }
      aufzaehlung.append(n > 0 ? ", " : "").append(Sqltext.klammer(zs.name)).append(' ')
          .append(art.typtext());
    }
    // The options add their own clause after the closing parenthesis of the column list.
    aufzaehlung.append(')').append(optionen.mit());

    // Je Stapel Kopf und Zeilen packen und senden, bis keine Zeile mehr kommt. Ein leerer
    // Rest-Stapel wird bei fester Stapelgroesse nicht mehr gesendet.
    final int stapel = optionen.getBatchSize();
    // A new Puffer is made for each pass, so every batch carries a complete header of its own.
    boolean weiter = true;
    while (weiter) {
      final Puffer kopf = new Puffer();
      kopf.u8(0x81).u16(paare.size()); // Spaltenkopf, Spaltenzahl
      // The key table is written only when encryption is active, and it comes before any column
      // entries.
      if (verschluesseln) {
        kopf.u16(schluessel.size());
        for (final Spalte.Schluessel s : schluessel) {
          kopf.i32(s.datenbank).i32(s.kennung).i32(s.fassung)
              .bytes(s.metadatenfassung == null ? new byte[8] : s.metadatenfassung).u8(0);
        }
      }
      for (int n = 0; n < paare.size(); n++) {
        final Spalte zs = ziele[paare.get(n)[1]];
        // The column's own collation is used if it has one, and the session's collation otherwise.
        final byte[] sortierung = zs.sortierung != null ? zs.sortierung : verbindung.kern().sitzung.sortierung;
        if (artenImKopf[n] != null) {
          // Verschluesselte Spalte: Benutzertyp 0, Kennzeichen verschluesselt, Art varbinary,
          // dann Schluesselindex und die echte Art in der Verschlüsselungszeile.
          kopf.i32(0).u16(zs.merkmale | 0x0800);
          // For an encrypted column the outer type info is the varbinary form, followed by the key
          // index, the real plaintext type and the encryption parameters.
          Wertschreiber.typinfo(kopf, artenImKopf[n], null);
          kopf.u16(schluessel.indexOf(zs.chiffre.schluessel)).i32(0);
          festeTypinfo(kopf, arten[n], sortierung);
          kopf.u8(zs.chiffre.algorithmus).u8(zs.chiffre.art).u8(zs.chiffre.normform).bText(zs.name);
        } else {
          // A plain column writes its user type, flags, its real type info with collation, and its
          // name.
          kopf.i32(zs.benutzertyp).u16(zs.merkmale); // Benutzertyp – bei der Massenkopie 4 Byte
          Wertschreiber.typinfo(kopf, arten[n], sortierung);
          kopf.bText(zs.name);
        }
      }
      int gelesen = 0;
      // A batch size of 0 means there is no limit, so every row goes into a single batch.
      while (stapel == 0 || gelesen < stapel) {
        final Object[] zeile = zeilen.naechste();
        if (zeile == null) { // der Bestand ist aus
          weiter = false;
          break;
        }
        kopf.u8(0xD1); // Zeilenmarke
        for (int n = 0; n < paare.size(); n++) {
          // The value is taken by source index and written under the target column; null is
          // written as null without any conversion.
          final Object wert = zeile[paare.get(n)[0]];
          final Spalte zs = ziele[paare.get(n)[1]];
          final Charset zeichen =
              zs.zeichensatz != null ? zs.zeichensatz : verbindung.kern().sitzung.zeichensatz;
          try {
            if (artenImKopf[n] != null) {
              // The value is first converted to the plaintext type, then encrypted, then written
              // as varbinary bytes.
              Wertschreiber.wert(kopf, artenImKopf[n],
                  wert == null ? null : chiffrat(rezepte[n], zs, arten[n], artenImKopf[n],
                      Parameter.wandle(wert, arten[n]), zeichen), null);
            } else {
              Wertschreiber.wert(kopf, arten[n], wert == null ? null : Parameter.wandle(wert, arten[n]), zeichen);
            }
          } catch (final GeneralSecurityException e) {
            throw new SQLServerException("Der Wert für " + zs.name + " lässt sich nicht verschlüsseln: "
                + e.getMessage(), "22018", 0, e);
          } catch (final RuntimeException e) {
            throw new SQLServerException("Der Wert für " + zs.name + " passt nicht: " + e.getMessage(), "22018", 0, e);
          }
        }
        gelesen++;
      }
      // With a fixed batch size, a final pass that reads no rows stops without sending. For
      // example, batch size 100 and 200 rows give two full batches, then an empty third pass that
      // ends here. With size 0, an empty source still sends one batch containing only the header.
      if (gelesen == 0 && !weiter && stapel != 0) {
        return; // nichts mehr zu senden
      }
      kopf.u8(0xFD).u16(0).u16(0).i64(0L); // Abschluss
      // The INSERT BULK statement is executed before each batch's payload, so the server expects
      // the buffer that follows.
      try (Statement anweis = verbindung.createStatement()) {
        anweis.execute(aufzaehlung.toString());
      }
      verbindung.massenkopie(kopf);
    }
  }

  /**
   * Verschlüsselt den Klartext eines Werts und prüft, ob das Chiffrat in die Spalte passt.
   */
  private static byte[] chiffrat(final Aead rezept, final Spalte ziel, final Wertschreiber.Art klar,
      final Wertschreiber.Art verschluesselt, final Object wert, final Charset zeichen)
      throws GeneralSecurityException {
    // The plaintext bytes come from the plaintext type and charset, and the column's encryption
    // art is passed to the Aead.
    final byte[] siegel = rezept.verschluessle(Wertschreiber.klartext(klar, wert, zeichen), ziel.chiffre.art);
    // A negative length skips the size check; otherwise a ciphertext longer than the declared
    // varbinary length is rejected before sending.
    if (verschluesselt.laenge() >= 0 && siegel.length > verschluesselt.laenge()) {
      throw new IllegalArgumentException(
          "verschlüsselt " + siegel.length + " Byte, die Spalte fasst " + verschluesselt.laenge());
    }
    return siegel;
  }

  /** Schreibt die Typinfo der Klartextart, bei festen Breiten in ihrer nicht nullbaren Form. */
  private static void festeTypinfo(final Puffer p, final Wertschreiber.Art art, final byte[] sortierung) {
    // Fixed-width types get a single type byte each. decimal and numeric write 17 followed by
    // precision and scale. Every other type falls back to the normal type info with collation.
    switch (art.grund()) {
      case "tinyint" -> p.u8(Typen.INT1);
      case "smallint" -> p.u8(Typen.INT2);
      case "int" -> p.u8(Typen.INT4);
      case "bigint" -> p.u8(Typen.INT8);
      case "bit" -> p.u8(Typen.BIT);
      case "real" -> p.u8(Typen.FLT4);
      case "float" -> p.u8(Typen.FLT8);
      case "money" -> p.u8(Typen.MONEY);
      case "smallmoney" -> p.u8(Typen.MONEY4);
      case "datetime" -> p.u8(Typen.DATETIME);
      case "smalldatetime" -> p.u8(Typen.DATETIM4);
      case "decimal", "numeric" -> p.u8(Typen.NUMERICN).u8(17).u8(art.praezision()).u8(art.skala());
      default -> Wertschreiber.typinfo(p, art, sortierung);
    }
  }

  /** Die Stelle des Namens ohne Rücksicht auf Gross- und Kleinschreibung, sonst -1. */
  private static int indexIn(final List<String> namen, final String name) {
    // With duplicate names, the first case-insensitive match wins.
    for (int n = 0; n < namen.size(); n++) {
      if (namen.get(n).equalsIgnoreCase(name)) {
        return n;
      }
    }
    return -1;
  }

  private static int indexIn(final Spalte[] spalten, final String name) {
    for (int n = 0; n < spalten.length; n++) {
      if (spalten[n].name.equalsIgnoreCase(name)) {
        return n;
      }
    }
    return -1;
  }

  /**
   * Macht aus dem Spaltentyp der Zieltabelle die Art, in der die Werte geschrieben werden;
   * unbekannte Typen werden abgewiesen.
   */
  private static Wertschreiber.Art art(final Spalte spalte) throws SQLException {
    // Type names are compared in lower case, so case does not matter. json is sent as nvarchar
    // with length -1 and boolean as bit; any type not listed fails with state HY004 before
    // anything is sent.
    final String typ = spalte.typname().toLowerCase(Locale.ROOT);
    return switch (typ) {
      case "tinyint", "smallint", "int", "bigint", "bit", "real", "float", "money", "smallmoney",
           "date", "datetime", "smalldatetime", "uniqueidentifier", "xml" ->
          Wertschreiber.Art.von(typ, 0, 0, 0);
      case "decimal", "numeric" ->
          Wertschreiber.Art.von("decimal", 0, spalte.praezision, spalte.skala);
      case "time", "datetime2", "datetimeoffset" ->
          Wertschreiber.Art.von(typ, 0, 0, spalte.skala);
      case "char", "varchar", "nchar", "nvarchar", "binary", "varbinary" ->
          Wertschreiber.Art.von(typ, spalte.zeichenlaenge(), 0, 0);
      case "json" -> Wertschreiber.Art.von("nvarchar", -1, 0, 0);
      case "boolean" -> Wertschreiber.Art.von("bit", 0, 0, 0);
      default -> throw new SQLServerException(
          "Die Massenkopie kennt den Spaltentyp " + typ + " (" + spalte.name + ") nicht",
          "HY004", 0, null);
    };
  }

  /** Eine selbst gebaute Verbindung wird geschlossen; eine geliehene lässt der Aufrufer offen. */
  @Override
  public void close() {
    // A borrowed connection stays open for its owner.
    if (eigene) {
      verbindung.close();
    }
  }

  /** Lieferant der Zeilen: die nächste, oder {@code null} am Ende des Bestands. */
  private interface Zeilen {
    /**
     * Returning null is the only end signal; kopiere calls this until it gets null or the batch is
     * full.
     */
    Object[] naechste() throws SQLException;
  }
}
