package org.brivoro.ksql.jdbc;

import java.sql.SQLException;
import java.util.Set;

/**
 * Zeilenquelle für den Massenimport: beschreibt die Spalten und liefert die
 * Zeilen nacheinander.
 */
public interface ISQLServerBulkData {

    /**
     * Each ordinal identifies one column, and the other column methods take one of them.
     */
    Set<Integer> getColumnOrdinals();

    String getColumnName(int columnOrdinal);

    int getColumnType(int columnOrdinal);

    int getPrecision(int columnOrdinal);

    int getScale(int columnOrdinal);

    Object[] getRowData() throws SQLException;

    boolean next() throws SQLException;
}
