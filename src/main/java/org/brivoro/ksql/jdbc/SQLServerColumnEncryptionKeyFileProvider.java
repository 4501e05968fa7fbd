/*
 * The built-in key store provider for the store name BRIVORO_SCHLUESSELDATEI. The key path names a
 * file on the client that holds the column master key as an unencrypted PKCS#8 RSA private key,
 * PEM or DER. Its public key is derived from the private key, so the envelope is the same as the
 * Java key store provider's (whose envelope helpers it uses): version byte, lengths, lowercased
 * path, RSA-OAEP ciphertext and a SHA256withRSA signature over all of it.
 */
package org.brivoro.ksql.jdbc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Schlüsselinhaber für Spaltenhauptschlüssel in Dateien: der Pfad nennt eine Datei mit dem privaten RSA-Schlüssel
 * (PKCS#8, unverschlüsselt).
 */
public final class SQLServerColumnEncryptionKeyFileProvider extends SQLServerColumnEncryptionKeyStoreProvider {

    private String name = "BRIVORO_SCHLUESSELDATEI";

    public SQLServerColumnEncryptionKeyFileProvider() {
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Der private Schlüssel aus der Datei unter dem Pfad. */
    private static RSAPrivateCrtKey schluessel(String pfad) throws SQLServerException {
        if (pfad == null || pfad.isEmpty()) {
            throw new SQLServerException("Der Pfad des Hauptschlüssels fehlt", null, 0, null);
        }
        try {
            var inhalt = Files.readAllBytes(Path.of(pfad));
            var text = new String(inhalt, StandardCharsets.US_ASCII);
            // PEM text is cut down to its base64 body; anything else is taken as DER.
            if (text.contains("-----BEGIN")) {
                inhalt = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
            }
            if (KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(inhalt))
                    instanceof RSAPrivateCrtKey rsa) {
                return rsa;
            }
            throw new SQLServerException("Die Schlüsseldatei " + pfad + " hält keinen vollständigen RSA-Schlüssel",
                    null, 0, null);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new SQLServerException("Die Schlüsseldatei " + pfad + " lässt sich nicht lesen: " + e.getMessage(),
                    null, 0, e);
        }
    }

    private static PublicKey oeffentlich(RSAPrivateCrtKey privat) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(privat.getModulus(), privat.getPublicExponent()));
    }

    @Override
    public byte[] decryptColumnEncryptionKey(String keyStorePfad, String algorithmus, byte[] verschluesselt)
            throws SQLServerException {
        SQLServerColumnEncryptionJavaKeyStoreProvider.pruefeAlgorithmus(algorithmus);
        int ende = SQLServerColumnEncryptionJavaKeyStoreProvider.siegelende(verschluesselt);
        var privat = schluessel(keyStorePfad);
        try {
            var siegel = SQLServerColumnEncryptionJavaKeyStoreProvider.siegel(keyStorePfad, verschluesselt, ende,
                    oeffentlich(privat));
            var chiffre = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            chiffre.init(Cipher.DECRYPT_MODE, privat);
            return chiffre.doFinal(siegel);
        } catch (GeneralSecurityException e) {
            throw new SQLServerException("Der Spaltenschlüssel lässt sich nicht entschlüsseln: " + e.getMessage(),
                    null, 0, e);
        }
    }

    @Override
    public byte[] encryptColumnEncryptionKey(String keyStorePfad, String algorithmus, byte[] spaltenschluessel)
            throws SQLServerException {
        SQLServerColumnEncryptionJavaKeyStoreProvider.pruefeAlgorithmus(algorithmus);
        if (spaltenschluessel == null || spaltenschluessel.length == 0) {
            throw new SQLServerException("Der Spaltenschlüssel ist leer", null, 0, null);
        }
        var privat = schluessel(keyStorePfad);
        try {
            var chiffre = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            chiffre.init(Cipher.ENCRYPT_MODE, oeffentlich(privat));
            return SQLServerColumnEncryptionJavaKeyStoreProvider.umschlag(keyStorePfad,
                    chiffre.doFinal(spaltenschluessel), privat);
        } catch (GeneralSecurityException e) {
            throw new SQLServerException("Der Spaltenschlüssel lässt sich nicht verschlüsseln: " + e.getMessage(),
                    null, 0, e);
        }
    }

    /** Prüft die Signatur über Inhabername, Pfad und Enklavenkennzeichen; ohne Signatur gilt sie als nicht bestanden. */
    @Override
    public boolean verifyColumnMasterKeyMetadata(String keyStorePfad, boolean erlaubeBerechnung, byte[] signatur)
            throws SQLServerException {
        if (signatur == null || signatur.length == 0) {
            return false;
        }
        try {
            return SQLServerColumnEncryptionJavaKeyStoreProvider.pruefeMetadaten(name, keyStorePfad,
                    erlaubeBerechnung, signatur, oeffentlich(schluessel(keyStorePfad)));
        } catch (GeneralSecurityException e) {
            throw new SQLServerException("Die Signatur der Schlüsselmetadaten lässt sich nicht prüfen: "
                    + e.getMessage(), null, 0, e);
        }
    }
}
