package org.brivoro.ksql.jdbc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Die Zeilen eines Tabellenwertparameters im Speicher, für {@code setStructured} und {@code setObject}: der Name
 * seines Tabellentyps, seine Spalten in der Reihenfolge ihres Anlegens und seine Zeilen.
 */
public final class SQLServerDataTable {

    private String tvpName;
    private final Map<Integer, SQLServerDataColumn> spalten = new LinkedHashMap<>();
    private final List<Object[]> zeilen = new ArrayList<>();

    /** Der Name des Tabellentyps ({@code db.schema.typ}), oder null. */
    public String getTvpName() {
        return tvpName;
    }

    /** Setzt den Namen des Tabellentyps. */
    public void setTvpName(String tvpName) {
        this.tvpName = tvpName;
    }

    /** Hängt eine Spalte an; ihr Typ ist ein {@link java.sql.Types}-Code. */
    public void addColumnMetadata(String name, int jdbcTyp) throws SQLServerException {
        // Columns can only be added while the table still has no rows, so every row keeps its width.
        if (!zeilen.isEmpty()) {
            throw new SQLServerException("Spalten lassen sich nur vor der ersten Zeile anlegen", null, 0, null);
        }
        spalten.put(spalten.size(), new SQLServerDataColumn(name, jdbcTyp));
    }

    /** Die Spalten nach ihrer Position ab 0, in der Reihenfolge ihres Anlegens. */
    public Map<Integer, SQLServerDataColumn> getColumnMetadata() {
        return spalten;
    }

    /** Hängt eine Zeile an; sie hat einen Wert je Spalte. */
    public void addRow(Object... werte) throws SQLServerException {
        if (werte == null || werte.length != spalten.size()) {
            throw new SQLServerException("Die Zeile hat " + (werte == null ? 0 : werte.length) + " Werte, die Tabelle "
                    + spalten.size() + " Spalten", null, 0, null);
        }
        zeilen.add(werte.clone());
    }

    /** Die Zeilen in der Reihenfolge ihres Anlegens. */
    List<Object[]> zeilen() {
        return zeilen;
    }
}
