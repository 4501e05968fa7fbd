package org.brivoro.ksql.jdbc;

import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Wert eines ksql-Zeilentyps.
 */
public final class KsqlStruct implements Struct {

  private final Typangabe typ;
  private final Object[] werte;

  KsqlStruct(Typangabe typ, Object[] werte) {
    this.typ = typ;
    // The array is kept as passed without a copy, so callers must not change it afterwards.
    this.werte = werte;
  }

  /**
   * Erzeugt einen Zeilenwert.
   *
   * @param typeName der ksql-Zeilentyp, oder leer/{@code ROW} für einen aus den Werten
   *                 abgeleiteten Zeilentyp
   * @param werte die Werte
   * @return der Zeilenwert
   */
  public static KsqlStruct of(String typeName, Object... werte) {
    // The copy keeps later changes to the caller's array out of the struct.
    final var w = werte.clone();
    final Typangabe typ;
    if (typeName != null && !typeName.isBlank() && !typeName.equalsIgnoreCase("ROW")) {
      typ = Typangabe.lies(typeName);
      // A named type must parse as a row type with exactly as many fields as values. The values
      // are not checked against the field types.
      if (typ == null || typ.art != Typangabe.Art.ZEILE) {
        throw new IllegalArgumentException("„" + typeName + "“ ist kein Zeilentyp");
      }
      if (typ.feldtypen.size() != w.length) {
        throw new IllegalArgumentException("Der Typ hat " + typ.feldtypen.size()
            + " Felder, gegeben sind " + w.length + " Werte");
      }
    } else {
      // Felder f1, f2 …, Typen aus den Werten
      final List<String> namen = new ArrayList<>();
      final List<Typangabe> typen = new ArrayList<>();
      for (var i = 0; i < w.length; i++) {
        namen.add("f" + (i + 1));
        final var t = Textform.typVon(w[i]);
        // A value with no derivable type falls back to Typangabe.FREITEXT.
        typen.add(t == null ? Typangabe.FREITEXT : t);
      }
      typ = Typangabe.zeile(namen, typen);
    }
    return new KsqlStruct(typ, w);
  }

  Typangabe typ() {
    return typ;
  }

  /**
   * Das Textabbild der Werte.
   *
   * @return das Zeilenabbild
   */
  String text() {
    return Textform.zeile(werte);
  }

  @Override
  public String getSQLTypeName() {
    return typ.text;
  }

  @Override
  public Object[] getAttributes() {
    // This is a shallow copy: the array is new, the elements are shared.
    return werte.clone();
  }

  /**
   * @param map ein Typabbild (ungenutzt)
   * @return die Werte
   */
  @Override
  public Object[] getAttributes(Map<String, Class<?>> map) {
    return getAttributes();
  }

  /**
   * Feldnamen des Zeilentyps – {@code f1}, {@code f2} … beim abgeleiteten Zeilentyp.
   *
   * @return die Feldnamen
   */
  public String[] getAttributeNames() {
    return typ.feldnamen.toArray(new String[0]);
  }

  /**
   * Der Wert eines Feldes
   *
   * @param feldname der Feldname (Vergleich ohne Groß-/Kleinschreibung)
   * @return der Wert
   */
  public Object getAttribute(String feldname) {
    // Search is linear, and the first case-insensitive match wins. An unknown name throws.
    for (var i = 0; i < typ.feldnamen.size(); i++) {
      if (typ.feldnamen.get(i).equalsIgnoreCase(feldname)) {
        return werte[i];
      }
    }
    throw new IllegalArgumentException("Die Zeile hat kein Feld „" + feldname + "“");
  }

  @Override
  public String toString() {
    return text();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof KsqlStruct o
        && o.typ.text.equals(typ.text) && Arrays.deepEquals(o.werte, werte);
  }

  @Override
  public int hashCode() {
    // Equal structs have deep-equal values, so hashing only the values stays consistent with
    // equals.
    return Arrays.deepHashCode(werte);
  }
}
