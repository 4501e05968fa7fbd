/*
 * Answers JDBC column-metadata queries from an array of column descriptions held for the object's
 * lifetime. Every per-column method goes through spalteAn, which turns the 1-based JDBC index into
 * an array slot and rejects any out-of-range index with SQLState 07009. Sizes, precision, scale,
 * sign and Java class are chosen by switching on the column's type name string. Types not listed
 * fall back on the character length and the typ constant. Type codes come from Sqltypen.jdbcTyp,
 * Java classes come first from Wandler.normtyp, and catalog and schema names are always empty.
 */
package org.brivoro.ksql.jdbc;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;

import org.brivoro.ksql.jdbc.tds.Spalte;
import org.brivoro.ksql.jdbc.tds.Typen;
import org.brivoro.ksql.sql.DateTimeOffset;

/** {@code ResultSetMetaData} über die Spaltenbeschreibungen einer Menge. */
public final class SQLServerResultSetMetaData implements ResultSetMetaData {

  /**
   * Index 0 holds JDBC column 1; the constructor stores the array as passed, without copying it.
   */
  private final Spalte[] spalten;

  SQLServerResultSetMetaData(Spalte[] spalten) {
    this.spalten = spalten;
  }

  private Spalte spalteAn(int nummer) throws SQLException {
    // Valid numbers run from 1 to spalten.length; with an empty array every number, including 1,
    // fails.
    if (nummer < 1 || nummer > spalten.length) {
      throw new SQLServerException(
          "Spalte " + nummer + " gibt es nicht; die Menge hat " + spalten.length, "07009", 0,
          null);
    }
    return spalten[nummer - 1];
  }

  @Override
  public int getColumnCount() {
    return spalten.length;
  }

  // -- Eigenschaften ----------------------------------------------------------------------------

  @Override
  public boolean isAutoIncrement(int nummer) throws SQLException {
    return spalteAn(nummer).identitaet();
  }

  @Override
  public boolean isCaseSensitive(int nummer) throws SQLException {
    Spalte spalte = spalteAn(nummer);
    // True only when a collation is present, bit 0x10 of its third byte is clear and the character
    // length is nonzero; any column without a collation is reported as case-insensitive.
    return spalte.sortierung != null && (spalte.sortierung[2] & 0x10) == 0
        && spalte.zeichenlaenge() != 0;
  }

  @Override
  public boolean isSearchable(int nummer) throws SQLException {
    String typname = spalteAn(nummer).typname();
    // Only text, ntext, image and xml are excluded; every other type name, including unknown ones,
    // counts as searchable.
    return !typname.equals("text") && !typname.equals("ntext") && !typname.equals("image")
        && !typname.equals("xml");
  }

  @Override
  public boolean isCurrency(int nummer) throws SQLException {
    String typname = spalteAn(nummer).typname();
    return typname.equals("money") || typname.equals("smallmoney");
  }

  @Override
  public int isNullable(int nummer) throws SQLException {
    // Only these two outcomes are possible, so columnNullableUnknown is never returned.
    return spalteAn(nummer).nullbar() ? ResultSetMetaData.columnNullable
        : ResultSetMetaData.columnNoNulls;
  }

  @Override
  public boolean isSigned(int nummer) throws SQLException {
    // tinyint and bit are not in this list, so they report unsigned, as does every other type not
    // named here.
    switch (spalteAn(nummer).typname()) {
      case "smallint":
      case "int":
      case "bigint":
      case "real":
      case "float":
      case "decimal":
      case "numeric":
      case "money":
      case "smallmoney":
        return true;
      default:
        return false;
    }
  }

  @Override
  public int getColumnDisplaySize(int nummer) throws SQLException {
    Spalte spalte = spalteAn(nummer);
    // Widths count characters of the text form: decimal(10,2) gives 10 + 2 = 12, and time with
    // scale 3 gives 9 + 3 = 12, against 8 when the scale is 0.
    switch (spalte.typname()) {
      case "bit":
      case "BOOLEAN":
        return 1;
      case "tinyint":
        return 3;
      case "smallint":
        return 6;
      case "int":
        return 11;
      case "bigint":
        return 20;
      case "real":
        return 14;
      case "float":
        return 24;
      case "decimal":
      case "numeric":
        return spalte.praezision + 2; // Vorzeichen, Dezimalpunkt
      case "money":
        return 21;
      case "smallmoney":
        return 12;
      case "date":
        return 10;
      case "time":
        return (spalte.skala == 0) ? 8 : 9 + spalte.skala;
      case "datetime2":
        return (spalte.skala == 0) ? 19 : 20 + spalte.skala;
      case "datetimeoffset":
        return (spalte.skala == 0) ? 26 : 27 + spalte.skala;
      case "datetime":
        return 23;
      case "smalldatetime":
        return 16;
      case "uniqueidentifier":
        return 36;
      default:
        int zeichenlaenge = spalte.zeichenlaenge();
        // A negative length, udt or xml counts as unbounded and reports Integer.MAX_VALUE.
        if (zeichenlaenge < 0 || spalte.typ == Typen.UDT || spalte.typ == Typen.XML) {
          return Integer.MAX_VALUE;
        }
        // Type names containing "binary" double the length, so varbinary(16) reports 32; other
        // types report the character length unchanged.
        return spalte.typname().contains("binary") ? 2 * zeichenlaenge : zeichenlaenge;
    }
  }

  @Override
  public String getColumnLabel(int nummer) throws SQLException {
    return spalteAn(nummer).name;
  }

  @Override
  public String getColumnName(int nummer) throws SQLException {
    return spalteAn(nummer).name;
  }

  @Override
  public String getSchemaName(int nummer) {
    return "";
  }

  @Override
  public int getPrecision(int nummer) throws SQLException {
    Spalte spalte = spalteAn(nummer);
    // Date and time types give the same values as getColumnDisplaySize, but numeric types count
    // digits only, so smallint is 5 here against 6 there, and decimal(10,2) is 10 rather than 12.
    switch (spalte.typname()) {
      case "bit":
      case "BOOLEAN":
        return 1;
      case "tinyint":
        return 3;
      case "smallint":
        return 5;
      case "int":
        return 10;
      case "bigint":
        return 19;
      case "real":
        return 7;
      case "float":
        return 15;
      case "decimal":
      case "numeric":
        return spalte.praezision;
      case "money":
        return 19;
      case "smallmoney":
        return 10;
      case "date":
        return 10;
      case "time":
        return (spalte.skala == 0) ? 8 : 9 + spalte.skala;
      case "datetime2":
        return (spalte.skala == 0) ? 19 : 20 + spalte.skala;
      case "datetimeoffset":
        return (spalte.skala == 0) ? 26 : 27 + spalte.skala;
      case "datetime":
        return 23;
      case "smalldatetime":
        return 16;
      case "uniqueidentifier":
        return 36;
      default:
        int zeichenlaenge = spalte.zeichenlaenge();
        // text, ntext and image report Integer.MAX_VALUE here as well, unlike in
        // getColumnDisplaySize.
        if (zeichenlaenge < 0 || spalte.typ == Typen.UDT || spalte.typ == Typen.XML || spalte.typ == Typen.TEXT
            || spalte.typ == Typen.NTEXT || spalte.typ == Typen.IMAGE) {
          return Integer.MAX_VALUE; // nicht genau definierbar
        }
        // Binary types are not doubled here, so varbinary(16) reports 16.
        return zeichenlaenge;
    }
  }

  @Override
  public int getScale(int nummer) throws SQLException {
    Spalte spalte = spalteAn(nummer);
    // money and smallmoney always report four fraction digits and datetime three; any type not
    // listed, including float and real, reports 0.
    switch (spalte.typname()) {
      case "decimal":
      case "numeric":
      case "time":
      case "datetime2":
      case "datetimeoffset":
        return spalte.skala;
      case "money":
      case "smallmoney":
        return 4;
      case "datetime":
        return 3;
      default:
        return 0;
    }
  }

  @Override
  public String getTableName(int nummer) throws SQLException {
    // A column without a table name yields an empty string, never null.
    return spalteAn(nummer).tabelle == null ? "" : spalteAn(nummer).tabelle;
  }

  @Override
  public String getCatalogName(int nummer) {
    return "";
  }

  @Override
  public int getColumnType(int nummer) throws SQLException {
    return Sqltypen.jdbcTyp(spalteAn(nummer).typname());
  }

  @Override
  public String getColumnTypeName(int nummer) throws SQLException {
    return spalteAn(nummer).typname();
  }

  @Override
  public boolean isReadOnly(int nummer) throws SQLException {
    // Read-only only when bits 0x4 and 0x8 of merkmale are both clear and a table name is known,
    // so a column with no table is reported writable.
    return (spalteAn(nummer).merkmale & 0xC) == 0 && spalteAn(nummer).tabelle != null;
  }

  @Override
  public boolean isWritable(int nummer) throws SQLException {
    // Always the opposite of isReadOnly, so the same index check and exception apply.
    return !isReadOnly(nummer);
  }

  @Override
  public boolean isDefinitelyWritable(int nummer) {
    return false;
  }

  // -- Java-Klasse ------------------------------------------------------------------------------

  @Override
  public String getColumnClassName(int nummer) throws SQLException {
    Spalte spalte = spalteAn(nummer);
    // A non-null result from Wandler.normtyp takes precedence over the type name: INTERVALL,
    // DEZIMALGLEITKOMMA and ZEILE map to their own classes, and any other art yields
    // java.sql.Array.
    Typangabe typangabe = Wandler.normtyp(spalte);
    if (typangabe != null) {
      switch (typangabe.art) {
        case INTERVALL:
          return KsqlInterval.class.getName();
        case DEZIMALGLEITKOMMA:
          return BigDecimal.class.getName();
        case ZEILE:
          return Struct.class.getName();
        default:
          return Array.class.getName();
      }
    }
    switch (spalte.typname()) {
      case "bit":
      case "BOOLEAN":
        return Boolean.class.getName();
      // tinyint is reported as Short, the same as smallint.
      case "tinyint":
      case "smallint":
        return Short.class.getName();
      case "int":
        return Integer.class.getName();
      case "bigint":
        return Long.class.getName();
      case "real":
        return Float.class.getName();
      case "float":
        return Double.class.getName();
      case "decimal":
      case "numeric":
      case "money":
      case "smallmoney":
        return BigDecimal.class.getName();
      case "date":
        return Date.class.getName();
      case "time":
        return Time.class.getName();
      case "datetime":
      case "datetime2":
      case "smalldatetime":
        return Timestamp.class.getName();
      case "datetimeoffset":
        return DateTimeOffset.class.getName();
      case "binary":
      case "varbinary":
      case "image":
      case "timestamp":
        return byte[].class.getName();
      case "sql_variant":
        return Object.class.getName();
      default:
        // A udt gives raw bytes unless brivoroTyp() holds; those columns fall through to String.
        if (spalte.typ == Typen.UDT && !spalte.brivoroTyp()) {
          return byte[].class.getName();
        }
        return String.class.getName(); // sowohl 'char' als auch 'xml'
    }
  }

  // -- Entpacken --------------------------------------------------------------------------------

  @Override
  public <T> T unwrap(Class<T> klasse) throws SQLException {
    // Only this object itself can be unwrapped; a class it does not implement or extend raises
    // SQLException.
    if (klasse.isInstance(this)) {
      return klasse.cast(this);
    }
    throw new SQLException("Keine Umhüllung von " + klasse.getName());
  }

  @Override
  public boolean isWrapperFor(Class<?> klasse) {
    return klasse.isInstance(this);
  }
}
