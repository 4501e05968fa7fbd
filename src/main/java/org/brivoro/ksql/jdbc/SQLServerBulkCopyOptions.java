package org.brivoro.ksql.jdbc;

/**
 * Die Optionen einer {@link SQLServerBulkCopy}: die Stapelgröße und die Hinweise, die {@code INSERT BULK} mitgibt.
 */
public final class SQLServerBulkCopyOptions {

    /** Zeilen je Stapel; 0 schickt alle Zeilen in einem Stapel. */
    private int stapel;
    private boolean pruefeEinschraenkungen, loeseTriggerAus, behalteNull, sperreTabelle;

    public SQLServerBulkCopyOptions() {
    }

    public int getBatchSize() {
        return stapel;
    }

    /** Setzt die Stapelgröße; 0 heißt alle Zeilen in einem Stapel, eine negative Größe wird abgewiesen. */
    public void setBatchSize(int stapel) throws SQLServerException {
        if (stapel < 0) {
            throw new SQLServerException("Die Stapelgröße ist negativ: " + stapel, null, 0, null);
        }
        this.stapel = stapel;
    }

    public boolean isCheckConstraints() {
        return pruefeEinschraenkungen;
    }

    public void setCheckConstraints(boolean wert) {
        pruefeEinschraenkungen = wert;
    }

    public boolean isFireTriggers() {
        return loeseTriggerAus;
    }

    public void setFireTriggers(boolean wert) {
        loeseTriggerAus = wert;
    }

    public boolean isKeepNulls() {
        return behalteNull;
    }

    public void setKeepNulls(boolean wert) {
        behalteNull = wert;
    }

    public boolean isTableLock() {
        return sperreTabelle;
    }

    public void setTableLock(boolean wert) {
        sperreTabelle = wert;
    }

    /** Der Zusatz hinter der Spaltenliste von {@code INSERT BULK}: leer oder {@code  WITH (…)}. */
    String mit() {
        var hinweise = new StringBuilder();
        if (pruefeEinschraenkungen) {
            hinweise.append(", CHECK_CONSTRAINTS");
        }
        if (loeseTriggerAus) {
            hinweise.append(", FIRE_TRIGGERS");
        }
        if (behalteNull) {
            hinweise.append(", KEEP_NULLS");
        }
        if (sperreTabelle) {
            hinweise.append(", TABLOCK");
        }
        return hinweise.isEmpty() ? "" : " WITH (" + hinweise.substring(2) + ")";
    }
}
