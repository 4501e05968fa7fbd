/*
 * Implements java.sql.ResultSet over one of three row sources, chosen by which field is set: a
 * streaming run (lauf) read event by event, a fixed list of rows (festeZeilen), or an already
 * opened Servercursor. Every getter goes through wert. It picks the current row or the cursor's
 * insert values, checks the 1-based column number, throws stored Fehlwert entries and records
 * wasNull, and the typed getters then hand the raw value to Wandler. next advances the source and
 * honours the statement's max rows, while close drains an unread run or closes the cursor and may
 * then close the statement. Scrolling and positioning need the cursor, and updates also need
 * CONCUR_UPDATABLE, or they fail with the forward-only or read-only error.
 */
package org.brivoro.ksql.jdbc;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.brivoro.ksql.jdbc.tds.Antwort;
import org.brivoro.ksql.jdbc.tds.Fehlwert;
import org.brivoro.ksql.jdbc.tds.Spalte;
import org.brivoro.ksql.sql.DateTimeOffset;

/**
 * Die Zeilen von {@code next}: aus einem Lauf, aus einer festen Liste ({@link #fest}) oder aus einem
 * Servercursor ({@link #mitCursor}). Ohne Cursor liest die Menge nur vorwärts.
 */
public final class SQLServerResultSet implements ResultSet {

  public static final int TYPE_SS_DIRECT_FORWARD_ONLY = 2003;

  /** Vorwärts-Servercursor als Ergebnismenge. */
  public static final int TYPE_SS_SERVER_CURSOR_FORWARD_ONLY = 2004;

  public static final int TYPE_SS_SCROLL_STATIC = 1004;

  public static final int TYPE_SS_SCROLL_KEYSET = 1005;

  public static final int TYPE_SS_SCROLL_DYNAMIC = 1006;

  /**
   * Statement that produced the set; it supplies max rows to next, is returned by getStatement and
   * is closed together with the set under closeOnCompletion.
   */
  private final SQLServerStatement befehl;
  /**
   * Non-null only for sets made by mitCursor; its presence switches next, positioning, fetch
   * settings and updates to the cursor paths.
   */
  private Servercursor cursor;
  /**
   * Event stream for a plain set; null for sets from fest and mitCursor, so close drains nothing
   * for them.
   */
  private final Lauf lauf;
  private final Spalte[] spalten;
  /**
   * Current row, indexed by column number minus one; null before the first row, after the end and
   * whenever the cursor stands on no row, which makes wert reject reads with 24000.
   */
  private Object[] zeile;
  /**
   * Set once the forward source is exhausted or max rows was reached; next then returns false
   * without touching the source again.
   */
  private boolean zuEnde;
  private boolean geschlossen;
  /**
   * Only assigned after wert has found a readable value, so wasNull reflects the last successful
   * read; a read that fails inside wert leaves it unchanged.
   */
  private boolean warNull;
  /**
   * Rows delivered by next in forward mode; the cursor path uses cursor.getRow instead. It is
   * compared with max rows and returned by getRow.
   */
  private int nummer;
  /**
   * Built on the first getMetaData call and reused afterwards.
   */
  private SQLServerResultSetMetaData metadaten;
  /**
   * Remaining rows of a fixed set; when non-null, liesZeile takes rows from here and never touches
   * lauf.
   */
  private Iterator<Object[]> festeZeilen;

  /**
   * Plain set over a run; fest and mitCursor reuse this constructor with a null run and then set
   * their own source field.
   */
  SQLServerResultSet(SQLServerStatement befehl, Lauf lauf, Spalte[] spalten) {
    this.befehl = befehl;
    this.lauf = lauf;
    this.spalten = spalten;
  }

  /**
   * Set over rows already in memory: with two rows, next returns true twice and then false. The
   * iterator is taken once, here, at creation.
   */
  static SQLServerResultSet fest(SQLServerStatement befehl, Spalte[] spalten, List<Object[]> zeilen) {
    var rs = new SQLServerResultSet(befehl, null, spalten);
    rs.festeZeilen = zeilen.iterator();
    return rs;
  }

  /** Eine Ergebnismenge, die einen bereits geöffneten {@link Servercursor} liest. */
  static SQLServerResultSet mitCursor(SQLServerStatement befehl, Servercursor cursor) {
    // Column descriptions come from the cursor, so spalten and the cursor's rows share one layout.
    var rs = new SQLServerResultSet(befehl, null, cursor.spalten());
    rs.cursor = cursor;
    return rs;
  }

  /** Schließt den Cursor, falls die Menge einen hält. */
  void schliesseCursor() {
    // A set without a cursor is not marked closed here; only the cursor path changes geschlossen.
    if (cursor != null) {
      cursor.schliesse();
      geschlossen = true;
    }
  }

  /** Der Cursor, falls es einen gibt; sonst ein Fehler, dass die Menge nur vorwärts liest. */
  private Servercursor cursor() throws SQLException {
    // Openness is checked before the cursor, so a closed set reports HY010 rather than the
    // forward-only error.
    pruefeOffen();
    if (cursor == null) {
      throw nurVorwaerts();
    }
    return cursor;
  }

  /** Setzt {@link #zeile} zur Cursor-Position und meldet, ob sie eine Position trägt. */
  private boolean steht(boolean gefunden) {
    // When the move fails the current row is cleared, so later getters throw 24000 instead of
    // returning values of the previous row.
    zeile = gefunden ? cursor.zeile() : null;
    return gefunden;
  }

  /**
   * Reads and discards the remaining forward rows so the run stands past this set; next calls it
   * at max rows and close calls it for runs. Cursor sets have nothing to drain here and return at
   * once.
   */
  void liesRestDerMenge() throws SQLException {
    if (cursor != null) {
      return;
    }
    // The loop ends when liesZeile sets zuEnde, which also makes every later next return false.
    while (!zuEnde && !geschlossen) {
      liesZeile();
    }
  }

  /**
   * Advances the forward source by one row and reports whether a row was read; on false, zeile is
   * null and zuEnde is true.
   */
  private boolean liesZeile() throws SQLException {
    if (festeZeilen != null) {
      // A null element in the list is treated the same as the end of the list.
      zeile = festeZeilen.hasNext() ? festeZeilen.next() : null;
      zuEnde = zeile == null;
      return !zuEnde;
    }
    // pruefeAbbruch runs once per call, before any event of this row is taken.
    lauf.pruefeAbbruch();
    // Events not handled below are skipped, so one call may consume several events before a row or
    // an end arrives.
    while (true) {
      Antwort.Ereignis e = lauf.naechstes();
      switch (e) {
        case ZEILE -> {
          zeile = lauf.zeile();
          return true;
        }
        case FERTIG -> {
          zuEnde = true;
          zeile = null;
          // pruefeFertig(false) runs after the state is cleared, so if it throws, the set is
          // already marked as finished.
          lauf.pruefeFertig(false);
          return false;
        }
        case SPALTEN, ENDE -> {
          // The event belongs to whatever follows this set, so it is put back for the next reader
          // instead of being consumed; this set still counts as finished.
          lauf.legeZurueck(e);
          zuEnde = true;
          zeile = null;
          return false;
        }
        default -> {
          // übrige Ereignisse überspringen
        }
      }
    }
  }

  /**
   * In cursor mode max rows is checked against the cursor's position: with max 2 and the cursor on
   * row 2, next returns false without moving the cursor and clears zeile.
   */
  @Override
  public boolean next() throws SQLException {
    pruefeOffen();
    if (cursor != null) {
      int max = befehl.getMaxRows();
      if (max > 0 && cursor.getRow() >= max && cursor.getRow() > 0) {
        zeile = null;
        return false;
      }
      return steht(cursor.next());
    }
    if (zuEnde) {
      return false;
    }
    // With max 3 the fourth call finds nummer at 3, drains the rest of the source so it stands
    // past this set, and returns false; drained rows are never counted.
    int max = befehl.getMaxRows();
    if (max > 0 && nummer >= max) {
      liesRestDerMenge();
      zeile = null;
      return false;
    }
    if (liesZeile()) {
      // nummer only grows on a delivered row, so it equals the 1-based number of the current row.
      nummer++;
      return true;
    }
    return false;
  }

  /**
   * Every reading path calls this first; any use after close throws HY010.
   */
  private void pruefeOffen() throws SQLException {
    if (geschlossen) {
      throw new SQLServerException("Die Ergebnismenge ist geschlossen", "HY010", 0, null);
    }
  }

  /**
   * Central read for all getters, so range checks, the missing-row error and wasNull tracking live
   * only here. The order matters: the insert row is checked first because zeile may be null there,
   * then the current row, then deletion, then the column range.
   */
  private Object wert(int spaltenNr) throws SQLException {
    pruefeOffen();
    if (cursor != null && cursor.einfuegezeile()) {
      var einfuegewerte = cursor.einfuegewerte();
      // Insert values are checked against their own array length, not against spalten.
      if (spaltenNr < 1 || spaltenNr > einfuegewerte.length) {
        throw new SQLServerException("Spalte " + spaltenNr + " gibt es nicht; die Menge hat " + einfuegewerte.length,
            "07009", 0, null);
      }
      warNull = einfuegewerte[spaltenNr - 1] == null;
      return einfuegewerte[spaltenNr - 1];
    }
    if (zeile == null) {
      throw new SQLServerException("Keine aktuelle Zeile: zuerst next() aufrufen", "24000", 0, null);
    }
    if (cursor != null && cursor.zeileGeloescht()) {
      throw new SQLServerException("Die Zeile ist gelöscht, sie hat keine Werte", null, 0, null);
    }
    // Column numbers are 1-based: with 3 columns, 0 and 4 raise 07009, and 1 to 3 read zeile[0] to
    // zeile[2].
    if (spaltenNr < 1 || spaltenNr > spalten.length) {
      throw new SQLServerException("Spalte " + spaltenNr + " gibt es nicht; die Menge hat " + spalten.length, "07009",
          0, null);
    }
    var wert = zeile[spaltenNr - 1];
    // A row can hold a Fehlwert in place of a value; reading that column throws its text and
    // cause, while the other columns of the row stay readable.
    if (wert instanceof Fehlwert f) {
      throw new SQLServerException(f.text(), null, 0, f.ursache());
    }
    warNull = wert == null;
    return wert;
  }

  /**
   * No range check here; the getters evaluate wert(i) first in their argument list, and Java
   * evaluates arguments left to right, so a bad number already fails there with 07009.
   */
  Spalte spalte(int spaltenNr) {
    return spalten[spaltenNr - 1];
  }

  /** Der Wert der Spalte ohne Wandlung. */
  Object roh(int spaltenNr) throws SQLException {
    return wert(spaltenNr);
  }

  /**
   * Returns the field itself, not a copy.
   */
  Spalte[] spalten() {
    return spalten;
  }

  /**
   * A second close is a no-op. geschlossen is set in finally, so a failure while draining or
   * closing the cursor still leaves the set closed, but that exception then skips the
   * closeOnCompletion step.
   */
  @Override
  public void close() throws SQLException {
    if (!geschlossen) {
      try {
        if (cursor != null) {
          cursor.schliesse();
        } else if (lauf != null) {
          // A fixed set has no run and needs no draining.
          liesRestDerMenge();
        }
      } finally {
        geschlossen = true;
      }
      // Mit closeOnCompletion schließt das Schließen der Menge die Anweisung mit.
      if (befehl != null && befehl.isCloseOnCompletion()) {
        befehl.close();
      }
    }
  }

  /**
   * Refers to the value that last passed through wert, whether it was read by index or by name.
   */
  @Override
  public boolean wasNull() {
    return warNull;
  }

  @Override
  public String getString(int i) throws SQLException {
    return Wandler.text(wert(i), spalte(i));
  }

  @Override
  public boolean getBoolean(int i) throws SQLException {
    return Wandler.wahr(wert(i));
  }

  /**
   * The bounds -128 and 255 go to Wandler.ganz, and the result is then narrowed by cast, so an
   * unsigned 200 comes back as -56.
   */
  @Override
  public byte getByte(int i) throws SQLException {
    return (byte) Wandler.ganz(wert(i), Byte.MIN_VALUE, 255, "byte");
  }

  @Override
  public short getShort(int i) throws SQLException {
    return (short) Wandler.ganz(wert(i), Short.MIN_VALUE, Short.MAX_VALUE, "short");
  }

  @Override
  public int getInt(int i) throws SQLException {
    return (int) Wandler.ganz(wert(i), Integer.MIN_VALUE, Integer.MAX_VALUE, "int");
  }

  @Override
  public long getLong(int i) throws SQLException {
    return Wandler.ganz(wert(i), Long.MIN_VALUE, Long.MAX_VALUE, "long");
  }

  /**
   * The value is read as a double and then narrowed, so precision beyond float is rounded away.
   */
  @Override
  public float getFloat(int i) throws SQLException {
    return (float) Wandler.doppelt(wert(i));
  }

  /**
   * A String value in a column whose spalte reports brivoroTyp is first turned into its object form
   * by Wandler.objekt and then converted; every other value goes straight to Wandler.doppelt.
   */
  @Override
  public double getDouble(int i) throws SQLException {
    var w = wert(i);
    return Wandler.doppelt(w instanceof String && spalte(i).brivoroTyp() ? Wandler.objekt(w, spalte(i)) : w);
  }

  /**
   * Rescales with HALF_UP, e.g. 2.345 at skala 2 gives 2.35; a NULL stays null.
   */
  @Override
  @Deprecated
  public java.math.BigDecimal getBigDecimal(int i, int skala) throws SQLException {
    var d = getBigDecimal(i);
    return d == null ? null : d.setScale(skala, java.math.RoundingMode.HALF_UP);
  }

  @Override
  public java.math.BigDecimal getBigDecimal(int i) throws SQLException {
    var w = wert(i);
    return Wandler.dezimal(w instanceof String && spalte(i).brivoroTyp() ? Wandler.objekt(w, spalte(i)) : w);
  }

  @Override
  public byte[] getBytes(int i) throws SQLException {
    return Wandler.bytes(wert(i));
  }

  /**
   * NULL returns null before any conversion; otherwise Wandler.lokal supplies a local date-time
   * and only its date part is kept.
   */
  @Override
  public java.sql.Date getDate(int i) throws SQLException {
    Object wert = wert(i);
    return wert == null ? null : java.sql.Date.valueOf(Wandler.lokal(wert).toLocalDate());
  }

  /**
   * Same path as getDate, keeping only the time part, which Wandler.zeit turns into the result.
   */
  @Override
  public java.sql.Time getTime(int i) throws SQLException {
    Object wert = wert(i);
    return wert == null ? null : Wandler.zeit(Wandler.lokal(wert).toLocalTime());
  }

  /**
   * No calendar is passed, unlike the overload that takes one.
   */
  @Override
  public java.sql.Timestamp getTimestamp(int i) throws SQLException {
    return Wandler.zeitstempel(wert(i), null);
  }

  /**
   * Encodes the string as US-ASCII, where characters outside that set become '?', so "é" turns
   * into a single '?' byte.
   */
  @Override
  public java.io.InputStream getAsciiStream(int i) throws SQLException {
    String text = getString(i);
    return text == null ? null : new java.io.ByteArrayInputStream(text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
  }

  /**
   * UTF-16BE gives two bytes per char, so "ab" yields 4 bytes.
   */
  @Override
  @Deprecated
  public java.io.InputStream getUnicodeStream(int i) throws SQLException {
    String text = getString(i);
    return text == null ? null : new java.io.ByteArrayInputStream(text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE));
  }

  /**
   * The whole value is already in memory; the stream only wraps the byte array from getBytes.
   */
  @Override
  public java.io.InputStream getBinaryStream(int i) throws SQLException {
    byte[] daten = getBytes(i);
    return daten == null ? null : new java.io.ByteArrayInputStream(daten);
  }

  /**
   * Every name-based getter resolves the name with findColumn and delegates to the index form, so
   * lookup rules and errors are the same everywhere.
   */
  @Override
  public String getString(String spaltenname) throws SQLException {
    return getString(findColumn(spaltenname));
  }

  @Override
  public boolean getBoolean(String spaltenname) throws SQLException {
    return getBoolean(findColumn(spaltenname));
  }

  @Override
  public byte getByte(String spaltenname) throws SQLException {
    return getByte(findColumn(spaltenname));
  }

  @Override
  public short getShort(String spaltenname) throws SQLException {
    return getShort(findColumn(spaltenname));
  }

  @Override
  public int getInt(String spaltenname) throws SQLException {
    return getInt(findColumn(spaltenname));
  }

  @Override
  public long getLong(String spaltenname) throws SQLException {
    return getLong(findColumn(spaltenname));
  }

  @Override
  public float getFloat(String spaltenname) throws SQLException {
    return getFloat(findColumn(spaltenname));
  }

  @Override
  public double getDouble(String spaltenname) throws SQLException {
    return getDouble(findColumn(spaltenname));
  }

  @Override
  @Deprecated
  public java.math.BigDecimal getBigDecimal(String spaltenname, int skala) throws SQLException {
    return getBigDecimal(findColumn(spaltenname), skala);
  }

  @Override
  public byte[] getBytes(String spaltenname) throws SQLException {
    return getBytes(findColumn(spaltenname));
  }

  @Override
  public java.sql.Date getDate(String spaltenname) throws SQLException {
    return getDate(findColumn(spaltenname));
  }

  @Override
  public java.sql.Time getTime(String spaltenname) throws SQLException {
    return getTime(findColumn(spaltenname));
  }

  @Override
  public java.sql.Timestamp getTimestamp(String spaltenname) throws SQLException {
    return getTimestamp(findColumn(spaltenname));
  }

  @Override
  public java.io.InputStream getAsciiStream(String spaltenname) throws SQLException {
    return getAsciiStream(findColumn(spaltenname));
  }

  @Override
  @Deprecated
  public java.io.InputStream getUnicodeStream(String spaltenname) throws SQLException {
    return getUnicodeStream(findColumn(spaltenname));
  }

  @Override
  public java.io.InputStream getBinaryStream(String spaltenname) throws SQLException {
    return getBinaryStream(findColumn(spaltenname));
  }

  /**
   * Warnings are never collected, so this always returns null.
   */
  @Override
  public SQLWarning getWarnings() {
    return null;
  }

  @Override
  public void clearWarnings() {
    // sammelt keine Warnungen
  }

  @Override
  public String getCursorName() throws SQLException {
    throw new SQLFeatureNotSupportedException("Benannte Cursor gibt es nicht");
  }

  /**
   * Built lazily from spalten and cached, so every call returns the same object; the set's open
   * state is not checked.
   */
  @Override
  public ResultSetMetaData getMetaData() {
    if (metadaten == null) {
      metadaten = new SQLServerResultSetMetaData(spalten);
    }
    return metadaten;
  }

  /**
   * Wandler.objekt receives the column description along with the raw value, so the returned Java
   * type can depend on the column.
   */
  @Override
  public Object getObject(int i) throws SQLException {
    return Wandler.objekt(wert(i), spalte(i));
  }

  @Override
  public Object getObject(String spaltenname) throws SQLException {
    return getObject(findColumn(spaltenname));
  }

  /**
   * An exact match wins over a case-insensitive one, and among duplicates the first column wins:
   * with columns Id and ID, "ID" gives 2 and "id" gives 1.
   */
  @Override
  public int findColumn(String spaltenname) throws SQLException {
    for (int i = 0; i < spalten.length; i++) {
      if (spalten[i].name.equals(spaltenname)) {
        return i + 1;
      }
    }
    for (int i = 0; i < spalten.length; i++) {
      if (spalten[i].name.equalsIgnoreCase(spaltenname)) {
        return i + 1;
      }
    }
    throw new SQLServerException("Die Spalte „" + spaltenname + "“ gibt es nicht", "42S22", 0, null);
  }

  /**
   * Reader over the already loaded string; nothing is streamed from the source.
   */
  @Override
  public java.io.Reader getCharacterStream(int i) throws SQLException {
    String text = getString(i);
    return text == null ? null : new java.io.StringReader(text);
  }

  @Override
  public java.io.Reader getCharacterStream(String spaltenname) throws SQLException {
    return getCharacterStream(findColumn(spaltenname));
  }

  @Override
  public java.math.BigDecimal getBigDecimal(String spaltenname) throws SQLException {
    return getBigDecimal(findColumn(spaltenname));
  }

  /**
   * In forward mode this is true only before any row was delivered and before the end was seen, so
   * an empty set stops being before-first once next has returned false.
   */
  @Override
  public boolean isBeforeFirst() throws SQLException {
    if (cursor != null) {
      return cursor().isBeforeFirst();
    }
    return nummer == 0 && !zuEnde;
  }

  /**
   * In forward mode at least one delivered row is required, so an empty set is never reported as
   * after last.
   */
  @Override
  public boolean isAfterLast() throws SQLException {
    if (cursor != null) {
      return cursor().isAfterLast();
    }
    return zuEnde && nummer > 0;
  }

  /**
   * Only answered in cursor mode; forward sets throw the forward-only error.
   */
  @Override
  public boolean isFirst() throws SQLException {
    if (cursor != null) {
      return cursor().isFirst();
    }
    throw nurVorwaerts();
  }

  @Override
  public boolean isLast() throws SQLException {
    if (cursor != null) {
      return cursor().isLast();
    }
    throw nurVorwaerts();
  }

  /**
   * Both error builders delegate to Servercursor, so the cursor and the set raise the same
   * exceptions.
   */
  private static SQLException nurVorwaerts() {
    return Servercursor.nurVorwaerts();
  }

  private static SQLException nurLesen() {
    return Servercursor.nurLesen();
  }

  /**
   * Positioning off the rows clears zeile, so getters fail with 24000 until the next move onto a
   * row.
   */
  @Override
  public void beforeFirst() throws SQLException {
    cursor().beforeFirst();
    zeile = null;
  }

  @Override
  public void afterLast() throws SQLException {
    cursor().afterLast();
    zeile = null;
  }

  /**
   * steht copies the cursor's row into zeile only when the move succeeded.
   */
  @Override
  public boolean first() throws SQLException {
    return steht(cursor().first());
  }

  @Override
  public boolean last() throws SQLException {
    return steht(cursor().last());
  }

  /**
   * In forward mode this returns 0 once no row is current, e.g. after next returned false, even
   * though nummer still counts delivered rows.
   */
  @Override
  public int getRow() throws SQLException {
    if (cursor != null) {
      return cursor().getRow();
    }
    return zeile == null ? 0 : nummer;
  }

  /**
   * The number is passed unchanged; how the cursor reads it, including negative values, is up to
   * the cursor.
   */
  @Override
  public boolean absolute(int zeilennr) throws SQLException {
    return steht(cursor().absolute(zeilennr));
  }

  @Override
  public boolean relative(int zeilen) throws SQLException {
    return steht(cursor().relative(zeilen));
  }

  @Override
  public boolean previous() throws SQLException {
    return steht(cursor().previous());
  }

  /**
   * Only validates: FETCH_FORWARD is always accepted, and other directions need a cursor whose
   * type is not TYPE_FORWARD_ONLY. The direction is not stored, and getFetchDirection always
   * reports forward.
   */
  @Override
  public void setFetchDirection(int richtung) throws SQLException {
    if (richtung != FETCH_FORWARD && (cursor == null || getType() == TYPE_FORWARD_ONLY)) {
      throw nurVorwaerts();
    }
  }

  @Override
  public int getFetchDirection() {
    return FETCH_FORWARD;
  }

  /**
   * Negative sizes raise HY024; zero and positive sizes go to the cursor, and without a cursor
   * they are accepted and dropped.
   */
  @Override
  public void setFetchSize(int groesse) throws SQLException {
    if (groesse < 0) {
      throw new SQLServerException("Die Blockgrösse ist negativ", "HY024", 0, null);
    }
    if (cursor != null) {
      cursor.setzeBlockgroesse(groesse);
    }
  }

  @Override
  public int getFetchSize() {
    // Without a cursor, 0 is reported.
    return cursor != null ? cursor.blockgroesse() : 0;
  }

  /**
   * Cursor sets report the cursor's own type code; all others report TYPE_FORWARD_ONLY.
   */
  @Override
  public int getType() {
    return cursor != null ? cursor.art : TYPE_FORWARD_ONLY;
  }

  /**
   * Cursor sets report the cursor's concurrency; all others are read-only.
   */
  @Override
  public int getConcurrency() {
    return cursor != null ? cursor.nebenlaeufigkeit : CONCUR_READ_ONLY;
  }

  // ===== schreibende Cursor =====

  @Override
  public boolean rowUpdated() throws SQLException {
    // Only the updatability check runs; updated or inserted rows are never reported, so rowUpdated
    // and rowInserted always return false.
    aenderbar();
    return false;
  }

  @Override
  public boolean rowInserted() throws SQLException {
    aenderbar();
    return false;
  }

  /**
   * The deletion state comes from the cursor, after the same updatability check.
   */
  @Override
  public boolean rowDeleted() throws SQLException {
    return aenderbar().zeileGeloescht();
  }

  /** Der Cursor, falls die Menge {@code CONCUR_UPDATABLE} ist — sonst der Fehler {@link #nurLesen}. */
  private Servercursor aenderbar() throws SQLException {
    // The open check runs first, so a closed set reports HY010; a forward set and a read-only
    // cursor both get the read-only error.
    pruefeOffen();
    if (cursor != null && cursor.nebenlaeufigkeit == CONCUR_UPDATABLE) {
      return cursor;
    }
    throw nurLesen();
  }

  /**
   * zeile is left as it was here, unlike after updateRow or deleteRow.
   */
  @Override
  public void insertRow() throws SQLException {
    aenderbar().insertRow();
  }

  /**
   * After the cursor writes the row, zeile is reloaded from it, so getters show the cursor's
   * current values rather than the ones read before.
   */
  @Override
  public void updateRow() throws SQLException {
    aenderbar().updateRow();
    zeile = cursor.zeile();
  }

  /**
   * zeile is reloaded as well; when the cursor then reports the row as deleted, wert refuses reads
   * from it.
   */
  @Override
  public void deleteRow() throws SQLException {
    aenderbar().deleteRow();
    zeile = cursor.zeile();
  }

  /**
   * Needs a cursor but not updatability, since it goes through cursor() rather than aenderbar().
   */
  @Override
  public void refreshRow() throws SQLException {
    cursor().refreshRow();
    zeile = cursor.zeile();
  }

  @Override
  public void cancelRowUpdates() throws SQLException {
    aenderbar().cancelRowUpdates();
  }

  /**
   * While the cursor is on its insert row, wert reads the pending insert values instead of zeile.
   */
  @Override
  public void moveToInsertRow() throws SQLException {
    aenderbar().moveToInsertRow();
  }

  /**
   * Back from the insert row, zeile is reloaded so reads see the cursor's current row again.
   */
  @Override
  public void moveToCurrentRow() throws SQLException {
    aenderbar().moveToCurrentRow();
    zeile = cursor.zeile();
  }

  /** Reicht den Wert ohne eigenen JDBC-Typ an den Cursor weiter. */
  private void aendere(int spaltenNr, Object wert) throws SQLException {
    aenderbar().aendere(spaltenNr, wert, Integer.MIN_VALUE);
  }

  /**
   * Passes an explicit JDBC type; the ASCII stream, NString and SQLXML updates use this form.
   */
  private void aendere(int spaltenNr, Object wert, int jdbcTyp) throws SQLException {
    aenderbar().aendere(spaltenNr, wert, jdbcTyp);
  }

  /** Liest einen Strom ganz oder, bei nicht negativer Länge, höchstens so viele Bytes. */
  private static byte[] alleBytes(java.io.InputStream strom, long laenge) throws SQLException {
    // A null stream becomes a NULL update value.
    if (strom == null) {
      return null;
    }
    try {
      // The length is capped at Integer.MAX_VALUE - 8 before the int cast, so 3000000000L asks for
      // 2147483639 bytes instead of overflowing; readNBytes returns fewer bytes if the stream ends
      // first.
      return laenge < 0 ? strom.readAllBytes() : strom.readNBytes((int) Math.min(laenge, Integer.MAX_VALUE - 8));
    } catch (java.io.IOException e) {
      // Read failures become HY000, with the IOException as cause.
      throw new SQLServerException("Der Strom lässt sich nicht lesen: " + e.getMessage(), "HY000", 0, e);
    }
  }

  /**
   * Reads the whole reader when laenge is negative, otherwise at most laenge chars, in chunks of
   * 8192: laenge 10000 reads 8192 and then 1808. laenge 0 yields an empty string, and a null
   * reader yields null.
   */
  private static String allesText(java.io.Reader leser, long laenge) throws SQLException {
    if (leser == null) {
      return null;
    }
    try {
      var sb = new StringBuilder();
      char[] puffer = new char[8192];
      long rest = laenge < 0 ? Long.MAX_VALUE : laenge;
      while (rest > 0) {
        int n = leser.read(puffer, 0, (int) Math.min(puffer.length, rest));
        // End of input stops the loop early, so a short reader gives a shorter string without an
        // error.
        if (n <= 0) {
          break;
        }
        sb.append(puffer, 0, n);
        rest -= n;
      }
      return sb.toString();
    } catch (java.io.IOException e) {
      throw new SQLServerException("Der Strom lässt sich nicht lesen: " + e.getMessage(), "HY000", 0, e);
    }
  }

  @Override
  public Statement getStatement() {
    return befehl;
  }

  /**
   * The type map is ignored; the value is the same as getObject(i).
   */
  @Override
  public Object getObject(int i, java.util.Map<String, Class<?>> tabelle) throws SQLException {
    return getObject(i);
  }

  @Override
  public java.sql.Ref getRef(int i) throws SQLException {
    throw new SQLFeatureNotSupportedException("REF gibt es nicht");
  }

  /**
   * Built from the full byte value that getBytes has already loaded; NULL stays null.
   */
  @Override
  public Blob getBlob(int i) throws SQLException {
    byte[] daten = getBytes(i);
    return daten == null ? null : new KsqlBlob(daten);
  }

  /**
   * Clob and NClob share one text-based implementation.
   */
  @Override
  public Clob getClob(int i) throws SQLException {
    return getNClob(i);
  }

  /**
   * Takes getObject's result and only checks its type; a value that is not an Array raises the
   * error from Wandler.falsch and is not converted.
   */
  @Override
  public java.sql.Array getArray(int i) throws SQLException {
    Object objekt = getObject(i);
    if (objekt != null && !(objekt instanceof java.sql.Array)) {
      throw Wandler.falsch(objekt, "Array");
    }
    return (java.sql.Array) objekt;
  }

  @Override
  public Object getObject(String spaltenname, java.util.Map<String, Class<?>> tabelle) throws SQLException {
    return getObject(findColumn(spaltenname));
  }

  @Override
  public java.sql.Ref getRef(String spaltenname) throws SQLException {
    return getRef(findColumn(spaltenname));
  }

  @Override
  public Blob getBlob(String spaltenname) throws SQLException {
    return getBlob(findColumn(spaltenname));
  }

  @Override
  public Clob getClob(String spaltenname) throws SQLException {
    return getClob(findColumn(spaltenname));
  }

  @Override
  public java.sql.Array getArray(String spaltenname) throws SQLException {
    return getArray(findColumn(spaltenname));
  }

  /**
   * Goes through Wandler.zeitstempel with the calendar and keeps the millisecond instant, unlike
   * getDate(int), which takes the local date part.
   */
  @Override
  public java.sql.Date getDate(int i, java.util.Calendar kalender) throws SQLException {
    java.sql.Timestamp zeit = Wandler.zeitstempel(wert(i), kalender);
    return zeit == null ? null : new java.sql.Date(zeit.getTime());
  }

  @Override
  public java.sql.Date getDate(String spaltenname, java.util.Calendar kalender) throws SQLException {
    return getDate(findColumn(spaltenname), kalender);
  }

  /**
   * Same calendar path as getDate, keeping the millisecond instant as a Time.
   */
  @Override
  public java.sql.Time getTime(int i, java.util.Calendar kalender) throws SQLException {
    java.sql.Timestamp zeit = Wandler.zeitstempel(wert(i), kalender);
    return zeit == null ? null : new java.sql.Time(zeit.getTime());
  }

  @Override
  public java.sql.Time getTime(String spaltenname, java.util.Calendar kalender) throws SQLException {
    return getTime(findColumn(spaltenname), kalender);
  }

  @Override
  public java.sql.Timestamp getTimestamp(int i, java.util.Calendar kalender) throws SQLException {
    return Wandler.zeitstempel(wert(i), kalender);
  }

  @Override
  public java.sql.Timestamp getTimestamp(String spaltenname, java.util.Calendar kalender) throws SQLException {
    return getTimestamp(findColumn(spaltenname), kalender);
  }

  @Override
  public java.net.URL getURL(int i) throws SQLException {
    throw new SQLFeatureNotSupportedException("DATALINK gibt es nicht");
  }

  @Override
  public java.net.URL getURL(String spaltenname) throws SQLException {
    return getURL(findColumn(spaltenname));
  }

  @Override
  public java.sql.RowId getRowId(int i) throws SQLException {
    throw new SQLFeatureNotSupportedException("ROWID gibt es nicht");
  }

  @Override
  public java.sql.RowId getRowId(String spaltenname) throws SQLException {
    return getRowId(findColumn(spaltenname));
  }

  /**
   * The same constant for every set.
   */
  @Override
  public int getHoldability() {
    return HOLD_CURSORS_OVER_COMMIT;
  }

  /**
   * Also true after schliesseCursor has closed a cursor set.
   */
  @Override
  public boolean isClosed() {
    return geschlossen;
  }

  @Override
  public java.sql.NClob getNClob(int i) throws SQLException {
    String text = getString(i);
    return text == null ? null : new KsqlClob(text);
  }

  @Override
  public java.sql.NClob getNClob(String spaltenname) throws SQLException {
    return getNClob(findColumn(spaltenname));
  }

  /**
   * Built from the string value with KsqlSQLXML.lesbar; NULL stays null.
   */
  @Override
  public java.sql.SQLXML getSQLXML(int i) throws SQLException {
    String text = getString(i);
    return text == null ? null : KsqlSQLXML.lesbar(text);
  }

  @Override
  public java.sql.SQLXML getSQLXML(String spaltenname) throws SQLException {
    return getSQLXML(findColumn(spaltenname));
  }

  /**
   * The N variants share the plain string and reader paths.
   */
  @Override
  public String getNString(int i) throws SQLException {
    return getString(i);
  }

  @Override
  public String getNString(String spaltenname) throws SQLException {
    return getString(spaltenname);
  }

  @Override
  public java.io.Reader getNCharacterStream(int i) throws SQLException {
    return getCharacterStream(i);
  }

  @Override
  public java.io.Reader getNCharacterStream(String spaltenname) throws SQLException {
    return getCharacterStream(spaltenname);
  }

  /**
   * Conversion to the target class is left to Wandler.alsKlasse, which also receives the column
   * description.
   */
  @Override
  public <T> T getObject(int i, Class<T> klasse) throws SQLException {
    return Wandler.alsKlasse(wert(i), spalte(i), klasse);
  }

  @Override
  public <T> T getObject(String spaltenname, Class<T> klasse) throws SQLException {
    return getObject(findColumn(spaltenname), klasse);
  }

  /** Der Wert der Spalte als {@link java.sql.Struct} oder {@code null}. */
  public java.sql.Struct getStruct(int i) throws SQLException {
    // Same pattern as getArray: no conversion, only a type check on getObject's result.
    Object objekt = getObject(i);
    if (objekt != null && !(objekt instanceof java.sql.Struct)) {
      throw Wandler.falsch(objekt, "Struct");
    }
    return (java.sql.Struct) objekt;
  }

  /** Der Wert der Spalte als {@link KsqlInterval} oder {@code null}. */
  public KsqlInterval getInterval(int i) throws SQLException {
    Object objekt = getObject(i);
    if (objekt != null && !(objekt instanceof KsqlInterval)) {
      throw Wandler.falsch(objekt, "KsqlInterval");
    }
    return (KsqlInterval) objekt;
  }

  /** Der Wert der Spalte {@code i} als {@link DateTimeOffset}. */
  public DateTimeOffset getDateTimeOffset(int i) throws SQLException {
    // Delegates to getObject with a class, so the conversion rules are those of Wandler.alsKlasse.
    return getObject(i, DateTimeOffset.class);
  }

  /**
   * Only unwraps to types this class itself implements; there is no inner object to reach.
   */
  @Override
  public <T> T unwrap(Class<T> klasse) throws SQLException {
    if (klasse.isInstance(this)) {
      return klasse.cast(this);
    }
    throw new SQLException("Keine Umhüllung von " + klasse.getName());
  }

  @Override
  public boolean isWrapperFor(Class<?> klasse) {
    return klasse.isInstance(this);
  }

  /**
   * null is passed without a JDBC type, like the other plain updates.
   */
  @Override
  public void updateNull(int i) throws SQLException {
    aendere(i, null);
  }

  @Override
  public void updateNull(String spaltenname) throws SQLException {
    updateNull(findColumn(spaltenname));
  }

  /**
   * Primitive values are boxed on their way to the cursor.
   */
  @Override
  public void updateBoolean(int i, boolean v) throws SQLException {
    aendere(i, v);
  }

  @Override
  public void updateBoolean(String spaltenname, boolean v) throws SQLException {
    updateBoolean(findColumn(spaltenname), v);
  }

  @Override
  public void updateByte(int i, byte v) throws SQLException {
    aendere(i, v);
  }

  @Override
  public void updateByte(String spaltenname, byte v) throws SQLException {
    updateByte(findColumn(spaltenname), v);
  }

  @Override
  public void updateShort(int i, short v) throws SQLException {
    aendere(i, v);
  }

  @Override
  public void updateShort(String spaltenname, short v) throws SQLException {
    updateShort(findColumn(spaltenname), v);
  }

  @Override
  public void updateInt(int i, int v) throws SQLException {
    aendere(i, v);
  }

  @Override
  public void updateInt(String spaltenname, int v) throws SQLException {
    updateInt(findColumn(spaltenname), v);
  }

  @Override
  public void updateLong(int i, long v) throws SQLException {
    aendere(i, v);
  }

  @Override
  public void updateLong(String spaltenname, long v) throws SQLException {
    updateLong(findColumn(spaltenname), v);
  }

  @Override
  public void updateFloat(int i, float v) throws SQLException {
    aendere(i, v);
  }

  @Override
  public void updateFloat(String spaltenname, float v) throws SQLException {
    updateFloat(findColumn(spaltenname), v);
  }

  @Override
  public void updateDouble(int i, double v) throws SQLException {
    aendere(i, v);
  }

  @Override
  public void updateDouble(String spaltenname, double v) throws SQLException {
    updateDouble(findColumn(spaltenname), v);
  }

  @Override
  public void updateBigDecimal(int i, java.math.BigDecimal v) throws SQLException {
    aendere(i, v);
  }

  @Override
  public void updateBigDecimal(String spaltenname, java.math.BigDecimal v) throws SQLException {
    updateBigDecimal(findColumn(spaltenname), v);
  }

  @Override
  public void updateString(int i, String v) throws SQLException {
    aendere(i, v);
  }

  @Override
  public void updateString(String spaltenname, String v) throws SQLException {
    updateString(findColumn(spaltenname), v);
  }

  @Override
  public void updateBytes(int i, byte[] v) throws SQLException {
    aendere(i, v);
  }

  @Override
  public void updateBytes(String spaltenname, byte[] v) throws SQLException {
    updateBytes(findColumn(spaltenname), v);
  }

  @Override
  public void updateDate(int i, java.sql.Date v) throws SQLException {
    aendere(i, v);
  }

  @Override
  public void updateDate(String spaltenname, java.sql.Date v) throws SQLException {
    updateDate(findColumn(spaltenname), v);
  }

  @Override
  public void updateTime(int i, java.sql.Time v) throws SQLException {
    aendere(i, v);
  }

  @Override
  public void updateTime(String spaltenname, java.sql.Time v) throws SQLException {
    updateTime(findColumn(spaltenname), v);
  }

  @Override
  public void updateTimestamp(int i, java.sql.Timestamp v) throws SQLException {
    aendere(i, v);
  }

  @Override
  public void updateTimestamp(String spaltenname, java.sql.Timestamp v) throws SQLException {
    updateTimestamp(findColumn(spaltenname), v);
  }

  /**
   * Bytes are decoded as ISO-8859-1, one char per byte, and sent as VARCHAR; a negative int length
   * reads the whole stream.
   */
  @Override
  public void updateAsciiStream(int i, java.io.InputStream strom, int laenge) throws SQLException {
    byte[] bytes = alleBytes(strom, laenge);
    aendere(i, bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1), Types.VARCHAR);
  }

  @Override
  public void updateAsciiStream(String spaltenname, java.io.InputStream strom, int laenge) throws SQLException {
    updateAsciiStream(findColumn(spaltenname), strom, laenge);
  }

  /**
   * The int length widens to long, so a negative value reads the whole stream.
   */
  @Override
  public void updateBinaryStream(int i, java.io.InputStream strom, int laenge) throws SQLException {
    aendere(i, alleBytes(strom, laenge));
  }

  @Override
  public void updateBinaryStream(String spaltenname, java.io.InputStream strom, int laenge) throws SQLException {
    updateBinaryStream(findColumn(spaltenname), strom, laenge);
  }

  /**
   * A negative length reads the whole reader; the text is sent without a JDBC type.
   */
  @Override
  public void updateCharacterStream(int i, java.io.Reader leser, int laenge) throws SQLException {
    aendere(i, allesText(leser, laenge));
  }

  @Override
  public void updateCharacterStream(String spaltenname, java.io.Reader leser, int laenge) throws SQLException {
    updateCharacterStream(findColumn(spaltenname), leser, laenge);
  }

  @Override
  public void updateAsciiStream(int i, java.io.InputStream strom, long laenge) throws SQLException {
    byte[] bytes = alleBytes(strom, laenge);
    aendere(i, bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1), Types.VARCHAR);
  }

  @Override
  public void updateAsciiStream(String spaltenname, java.io.InputStream strom, long laenge) throws SQLException {
    updateAsciiStream(findColumn(spaltenname), strom, laenge);
  }

  @Override
  public void updateBinaryStream(int i, java.io.InputStream strom, long laenge) throws SQLException {
    aendere(i, alleBytes(strom, laenge));
  }

  @Override
  public void updateBinaryStream(String spaltenname, java.io.InputStream strom, long laenge) throws SQLException {
    updateBinaryStream(findColumn(spaltenname), strom, laenge);
  }

  @Override
  public void updateCharacterStream(int i, java.io.Reader leser, long laenge) throws SQLException {
    aendere(i, allesText(leser, laenge));
  }

  @Override
  public void updateCharacterStream(String spaltenname, java.io.Reader leser, long laenge) throws SQLException {
    updateCharacterStream(findColumn(spaltenname), leser, laenge);
  }

  /**
   * Without a length, -1 makes alleBytes read the whole stream.
   */
  @Override
  public void updateAsciiStream(int i, java.io.InputStream strom) throws SQLException {
    byte[] bytes = alleBytes(strom, -1);
    aendere(i, bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1), Types.VARCHAR);
  }

  @Override
  public void updateAsciiStream(String spaltenname, java.io.InputStream strom) throws SQLException {
    updateAsciiStream(findColumn(spaltenname), strom);
  }

  @Override
  public void updateBinaryStream(int i, java.io.InputStream strom) throws SQLException {
    aendere(i, alleBytes(strom, -1));
  }

  @Override
  public void updateBinaryStream(String spaltenname, java.io.InputStream strom) throws SQLException {
    updateBinaryStream(findColumn(spaltenname), strom);
  }

  @Override
  public void updateCharacterStream(int i, java.io.Reader leser) throws SQLException {
    aendere(i, allesText(leser, -1));
  }

  @Override
  public void updateCharacterStream(String spaltenname, java.io.Reader leser) throws SQLException {
    updateCharacterStream(findColumn(spaltenname), leser);
  }

  /**
   * Only BigDecimal values are rescaled, with HALF_UP, so 1.005 at skala 2 gives 1.01; other
   * values are passed unchanged and the scale is dropped.
   */
  @Override
  public void updateObject(int i, Object wert, int skala) throws SQLException {
    aendere(i, wert instanceof java.math.BigDecimal d ? d.setScale(skala, java.math.RoundingMode.HALF_UP) : wert);
  }

  @Override
  public void updateObject(String spaltenname, Object wert, int skala) throws SQLException {
    updateObject(findColumn(spaltenname), wert, skala);
  }

  @Override
  public void updateObject(int i, Object wert) throws SQLException {
    aendere(i, wert);
  }

  @Override
  public void updateObject(String spaltenname, Object wert) throws SQLException {
    updateObject(findColumn(spaltenname), wert);
  }

  /**
   * No Ref support; the name-based overload reaches this after resolving the column.
   */
  @Override
  public void updateRef(int i, java.sql.Ref ref) throws SQLException {
    throw new SQLFeatureNotSupportedException("updateRef gibt es nicht");
  }

  @Override
  public void updateRef(String spaltenname, java.sql.Ref ref) throws SQLException {
    updateRef(findColumn(spaltenname), ref);
  }

  /**
   * Blob positions are 1-based, so getBytes(1, length) takes the whole content; the length is
   * narrowed to int.
   */
  @Override
  public void updateBlob(int i, Blob blob) throws SQLException {
    aendere(i, blob == null ? null : blob.getBytes(1, (int) blob.length()));
  }

  @Override
  public void updateBlob(String spaltenname, Blob blob) throws SQLException {
    updateBlob(findColumn(spaltenname), blob);
  }

  /**
   * Clob positions are 1-based as well, so the whole text is read in one getSubString call.
   */
  @Override
  public void updateClob(int i, Clob clob) throws SQLException {
    aendere(i, clob == null ? null : clob.getSubString(1, (int) clob.length()));
  }

  @Override
  public void updateClob(String spaltenname, Clob clob) throws SQLException {
    updateClob(findColumn(spaltenname), clob);
  }

  /**
   * The Array object is passed as it is, without reading its elements here.
   */
  @Override
  public void updateArray(int i, java.sql.Array array) throws SQLException {
    aendere(i, array);
  }

  @Override
  public void updateArray(String spaltenname, java.sql.Array array) throws SQLException {
    updateArray(findColumn(spaltenname), array);
  }

  @Override
  public void updateRowId(int i, java.sql.RowId id) throws SQLException {
    throw new SQLFeatureNotSupportedException("updateRowId gibt es nicht");
  }

  @Override
  public void updateRowId(String spaltenname, java.sql.RowId id) throws SQLException {
    updateRowId(findColumn(spaltenname), id);
  }

  /**
   * Unlike updateString, the value is tagged NVARCHAR.
   */
  @Override
  public void updateNString(int i, String v) throws SQLException {
    aendere(i, v, Types.NVARCHAR);
  }

  @Override
  public void updateNString(String spaltenname, String v) throws SQLException {
    updateNString(findColumn(spaltenname), v);
  }

  @Override
  public void updateNClob(int i, java.sql.NClob clob) throws SQLException {
    aendere(i, clob == null ? null : clob.getSubString(1, (int) clob.length()));
  }

  @Override
  public void updateNClob(String spaltenname, java.sql.NClob clob) throws SQLException {
    updateNClob(findColumn(spaltenname), clob);
  }

  /**
   * The SQLXML object itself is passed, tagged Types.SQLXML, without reading its content here.
   */
  @Override
  public void updateSQLXML(int i, java.sql.SQLXML xml) throws SQLException {
    aendere(i, xml, Types.SQLXML);
  }

  @Override
  public void updateSQLXML(String spaltenname, java.sql.SQLXML xml) throws SQLException {
    updateSQLXML(findColumn(spaltenname), xml);
  }

  /**
   * The text is read fully here and sent without a JDBC type, like a plain string.
   */
  @Override
  public void updateNCharacterStream(int i, java.io.Reader leser, long laenge) throws SQLException {
    aendere(i, allesText(leser, laenge));
  }

  @Override
  public void updateNCharacterStream(String spaltenname, java.io.Reader leser, long laenge) throws SQLException {
    updateNCharacterStream(findColumn(spaltenname), leser, laenge);
  }

  @Override
  public void updateNCharacterStream(int i, java.io.Reader leser) throws SQLException {
    aendere(i, allesText(leser, -1));
  }

  @Override
  public void updateNCharacterStream(String spaltenname, java.io.Reader leser) throws SQLException {
    updateNCharacterStream(findColumn(spaltenname), leser);
  }

  /**
   * The stream is read into a byte array up front; the cursor only ever sees the bytes.
   */
  @Override
  public void updateBlob(int i, java.io.InputStream strom, long laenge) throws SQLException {
    aendere(i, alleBytes(strom, laenge));
  }

  @Override
  public void updateBlob(String spaltenname, java.io.InputStream strom, long laenge) throws SQLException {
    updateBlob(findColumn(spaltenname), strom, laenge);
  }

  @Override
  public void updateClob(int i, java.io.Reader leser, long laenge) throws SQLException {
    aendere(i, allesText(leser, laenge));
  }

  @Override
  public void updateClob(String spaltenname, java.io.Reader leser, long laenge) throws SQLException {
    updateClob(findColumn(spaltenname), leser, laenge);
  }

  @Override
  public void updateNClob(int i, java.io.Reader leser, long laenge) throws SQLException {
    aendere(i, allesText(leser, laenge));
  }

  @Override
  public void updateNClob(String spaltenname, java.io.Reader leser, long laenge) throws SQLException {
    updateNClob(findColumn(spaltenname), leser, laenge);
  }

  @Override
  public void updateBlob(int i, java.io.InputStream strom) throws SQLException {
    aendere(i, alleBytes(strom, -1));
  }

  @Override
  public void updateBlob(String spaltenname, java.io.InputStream strom) throws SQLException {
    updateBlob(findColumn(spaltenname), strom);
  }

  @Override
  public void updateClob(int i, java.io.Reader leser) throws SQLException {
    aendere(i, allesText(leser, -1));
  }

  @Override
  public void updateClob(String spaltenname, java.io.Reader leser) throws SQLException {
    updateClob(findColumn(spaltenname), leser);
  }

  /**
   * Reads the reader to its end; the result is sent like any plain string.
   */
  @Override
  public void updateNClob(int i, java.io.Reader leser) throws SQLException {
    aendere(i, allesText(leser, -1));
  }

  @Override
  public void updateNClob(String spaltenname, java.io.Reader leser) throws SQLException {
    updateNClob(findColumn(spaltenname), leser);
  }
}
