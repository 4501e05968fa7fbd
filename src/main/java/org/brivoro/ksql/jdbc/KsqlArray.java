package org.brivoro.ksql.jdbc;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Map;

/**
 * {@code java.sql.Array} über KSQLs Sammlungstypen: die <b>Liste</b>
 * ({@code ARRAY}) oder die <b>Multimenge</b> ({@code MULTISET}).
 */
public final class KsqlArray implements Array {

    /** Der vereinbarte Typ — {@code ARRAY}&lt;…&gt; oder {@code MULTISET}&lt;…&gt;. */
    private final Typangabe typ;

    /** Die Elemente — Werte oder {@code null}. */
    private final Object[] elemente;

    /**
     * The array is used without copying, so the caller must not change it afterwards.
     */
    KsqlArray(Typangabe typ, Object[] elemente) {
        this.typ = typ;
        this.elemente = elemente;
    }

    /**
     * Baut einen Wert aus einer Kopie der Elemente.
     *
     * @param typeName der Elementtyp (z.&nbsp;B. {@code "INT"}) oder
     *                 {@code null}, wenn er aus den Elementen folgt
     * @param multiset Multimenge statt Liste
     */
    public static KsqlArray of(String typeName, boolean multiset, Object... elements) {
        // The copy keeps later changes to the caller's array out of this value.
        var e = elements.clone();
        var element = typeName == null ? Textform.elementtyp(e) : Typangabe.lies(typeName);
        // Reached when the given name is not read as a type, or when no element type follows from
        // the elements.
        if (element == null) {
            throw new IllegalArgumentException("\u201e" + typeName + "\u201c ist kein Typ");
        }
        return new KsqlArray(Typangabe.sammlung(element, multiset, null), e);
    }

    /** Der vereinbarte Typ. */
    Typangabe typ() {
        return typ;
    }

    /** Der Literal-Text der Elemente. */
    String text() {
        return Textform.feld(elemente);
    }

    /** Wahr, wenn es eine Multimenge statt einer geordneten Liste ist. */
    public boolean isMultiset() {
        return typ.art == Typangabe.Art.MULTIMENGE;
    }

    /** Der vereinbarte Typ ({@code ARRAY}&lt;…&gt; oder {@code MULTISET}&lt;…&gt;). */
    public String getTypeName() {
        return typ.text;
    }

    /** Der Elementtyp. */
    @Override
    public String getBaseTypeName() {
        return typ.element.text;
    }

    /** Der {@code java.sql.Types}-Wert des Elementtyps. */
    @Override
    public int getBaseType() {
        return Sqltypen.jdbcTyp(typ.element);
    }

    /** Eine Kopie der Elemente. */
    @Override
    public Object getArray() {
        // The copy is shallow: the element objects themselves are shared.
        return elemente.clone();
    }

    /**
     * The type map is ignored, and the elements are returned as stored.
     */
    @Override
    public Object getArray(Map<String, Class<?>> typeMap) {
        return getArray();
    }

    @Override
    public Object getArray(long from, int count) throws SQLException {
        // "from" counts from 1. With 3 elements, from=2 and count=2 gives indexes 1 and 2, and
        // from=4 with count=0 gives an empty result.
        if (from < 1 || count < 0 || from - 1 + count > elemente.length) {
            throw new SQLException("Ausschnitt ausserhalb des Arrays", "2202E");
        }
        // The casts cannot overflow, because the check bounds "from" by length + 1.
        return Arrays.copyOfRange(elemente, (int) from - 1, (int) from - 1 + count);
    }

    @Override
    public Object getArray(long from, int count, Map<String, Class<?>> typeMap) throws SQLException {
        return getArray(from, count);
    }

    /** Nicht unterstützt — die Elemente sind mit {@code UNNEST} in SQL zu lesen. */
    @Override
    public ResultSet getResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "KsqlArray.getResultSet: mit UNNEST in SQL lesen");
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> typeMap) throws SQLException {
        return getResultSet();
    }

    @Override
    public ResultSet getResultSet(long from, int count) throws SQLException {
        return getResultSet();
    }

    @Override
    public ResultSet getResultSet(long from, int count, Map<String, Class<?>> typeMap)
            throws SQLException {
        return getResultSet();
    }

    @Override
    public void free() {
        // nichts freizugeben
    }

    @Override
    public String toString() {
        return text();
    }

    @Override
    public boolean equals(Object other) {
        // Equal values need the same declared type text and deeply equal elements. hashCode uses
        // only the elements, which stays consistent with this.
        return other instanceof KsqlArray a
                && a.typ.text.equals(typ.text)
                && Arrays.deepEquals(a.elemente, elemente);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(elemente);
    }
}
