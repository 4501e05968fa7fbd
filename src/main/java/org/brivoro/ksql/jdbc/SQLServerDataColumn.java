package org.brivoro.ksql.jdbc;

/**
 * Eine Spalte eines {@link SQLServerDataTable}: ihr Name und ihr Typ als {@link java.sql.Types}-Code oder als
 * Typcode des Treibers.
 */
public final class SQLServerDataColumn {

    private final String name;
    private final int typ;

    /** Legt die Spalte mit Namen und Typcode an. */
    public SQLServerDataColumn(String name, int typ) {
        this.name = name;
        this.typ = typ;
    }

    /** Der Name der Spalte. */
    public String getColumnName() {
        return name;
    }

    /** Der Typcode der Spalte. */
    public int getColumnType() {
        return typ;
    }
}
