package org.brivoro.ksql.jdbc;

import java.time.Duration;

/**
 * Ein Schlüsselinhaber für Always Encrypted: er deckt die verschlüsselten Spaltenschlüssel mit seinem
 * Spaltenhauptschlüssel auf und verschlüsselt sie. Eigene Inhaber werden über
 * {@link SQLServerConnection#registerColumnEncryptionKeyStoreProviders} angemeldet.
 */
public abstract class SQLServerColumnEncryptionKeyStoreProvider {

    /** Wie lange ein aufgedeckter Spaltenschlüssel zwischengespeichert wird; null oder höchstens 0: gar nicht. */
    private Duration lebensdauer = Duration.ofHours(2);

    public abstract void setName(String name);

    public abstract String getName();

    /** Deckt den verschlüsselten Spaltenschlüssel mit dem Hauptschlüssel unter dem Pfad auf. */
    public abstract byte[] decryptColumnEncryptionKey(String keyStorePfad, String algorithmus, byte[] verschluesselt)
            throws SQLServerException;

    /** Verschlüsselt einen Spaltenschlüssel mit dem Hauptschlüssel unter dem Pfad. */
    public abstract byte[] encryptColumnEncryptionKey(String keyStorePfad, String algorithmus,
            byte[] spaltenschluessel) throws SQLServerException;

    /** Prüft die Signatur der Metadaten eines Hauptschlüssels. */
    public abstract boolean verifyColumnMasterKeyMetadata(String keyStorePfad, boolean erlaubeBerechnung,
            byte[] signatur) throws SQLServerException;

    public Duration getColumnEncryptionKeyCacheTtl() {
        return lebensdauer;
    }

    public void setColumnEncryptionKeyCacheTtl(Duration lebensdauer) {
        this.lebensdauer = lebensdauer;
    }
}
