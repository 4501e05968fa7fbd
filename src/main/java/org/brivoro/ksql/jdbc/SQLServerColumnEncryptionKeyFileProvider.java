/*
 * The built-in key store provider for the store name BRIVORO_SCHLUESSELDATEI. The key path names a
 * file on the client that holds the column master key as an unencrypted PKCS#8 RSA private key,
 * PEM or DER. Its public key is derived from the private key, so the envelope is the same as the
 * Java key store provider's: version byte, lengths, lowercased path, RSA-OAEP ciphertext and a
 * SHA256withRSA signature over all of it.
 */
package org.brivoro.ksql.jdbc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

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

    private static void pruefeAlgorithmus(String algorithmus) throws SQLServerException {
        if (algorithmus == null || !algorithmus.equalsIgnoreCase("RSA_OAEP")) {
            throw new SQLServerException("Der Algorithmus " + algorithmus + " gilt nicht; erwartet RSA_OAEP",
                    null, 0, null);
        }
    }

    @Override
    public byte[] decryptColumnEncryptionKey(String keyStorePfad, String algorithmus, byte[] verschluesselt)
            throws SQLServerException {
        pruefeAlgorithmus(algorithmus);
        if (verschluesselt == null || verschluesselt.length < 5 || verschluesselt[0] != 0x01) {
            throw new SQLServerException("Der verschlüsselte Spaltenschlüssel hat eine unbekannte Form", null, 0, null);
        }
        int pfadLaenge = (verschluesselt[1] & 0xFF) | (verschluesselt[2] & 0xFF) << 8;
        // The end offset of the ciphertext; the signature covers everything before it.
        int ende = 5 + pfadLaenge + ((verschluesselt[3] & 0xFF) | (verschluesselt[4] & 0xFF) << 8);
        if (ende > verschluesselt.length) {
            throw new SQLServerException("Der verschlüsselte Spaltenschlüssel ist zu kurz", null, 0, null);
        }
        var privat = schluessel(keyStorePfad);
        try {
            var pruefer = Signature.getInstance("SHA256withRSA");
            pruefer.initVerify(oeffentlich(privat));
            pruefer.update(verschluesselt, 0, ende);
            if (!pruefer.verify(Arrays.copyOfRange(verschluesselt, ende, verschluesselt.length))) {
                throw new SQLServerException("Die Signatur des Spaltenschlüssels unter " + keyStorePfad
                        + " stimmt nicht", null, 0, null);
            }
            var chiffre = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            chiffre.init(Cipher.DECRYPT_MODE, privat);
            return chiffre.doFinal(verschluesselt, 5 + pfadLaenge, ende - 5 - pfadLaenge);
        } catch (GeneralSecurityException e) {
            throw new SQLServerException("Der Spaltenschlüssel lässt sich nicht entschlüsseln: " + e.getMessage(),
                    null, 0, e);
        }
    }

    @Override
    public byte[] encryptColumnEncryptionKey(String keyStorePfad, String algorithmus, byte[] spaltenschluessel)
            throws SQLServerException {
        pruefeAlgorithmus(algorithmus);
        if (spaltenschluessel == null || spaltenschluessel.length == 0) {
            throw new SQLServerException("Der Spaltenschlüssel ist leer", null, 0, null);
        }
        var privat = schluessel(keyStorePfad);
        try {
            var chiffre = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            chiffre.init(Cipher.ENCRYPT_MODE, oeffentlich(privat));
            var siegel = chiffre.doFinal(spaltenschluessel);
            var pfad = keyStorePfad.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_16LE);
            var kopf = new byte[5 + pfad.length + siegel.length];
            kopf[0] = 0x01;
            kopf[1] = (byte) pfad.length;
            kopf[2] = (byte) (pfad.length >>> 8);
            kopf[3] = (byte) siegel.length;
            kopf[4] = (byte) (siegel.length >>> 8);
            System.arraycopy(pfad, 0, kopf, 5, pfad.length);
            System.arraycopy(siegel, 0, kopf, 5 + pfad.length, siegel.length);
            var signierer = Signature.getInstance("SHA256withRSA");
            signierer.initSign(privat);
            signierer.update(kopf);
            var signatur = signierer.sign();
            var ergebnis = Arrays.copyOf(kopf, kopf.length + signatur.length);
            System.arraycopy(signatur, 0, ergebnis, kopf.length, signatur.length);
            return ergebnis;
        } catch (GeneralSecurityException e) {
            throw new SQLServerException("Der Spaltenschlüssel lässt sich nicht verschlüsseln: " + e.getMessage(),
                    null, 0, e);
        }
    }

    /** Prüft die Signatur über Inhabername, Pfad und Enklavenkennzeichen; ohne Signatur gilt sie als bestanden. */
    @Override
    public boolean verifyColumnMasterKeyMetadata(String keyStorePfad, boolean erlaubeBerechnung, byte[] signatur)
            throws SQLServerException {
        if (signatur == null || signatur.length == 0) {
            return true;
        }
        var privat = schluessel(keyStorePfad);
        try {
            var summe = MessageDigest.getInstance("SHA-256");
            summe.update(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_16LE));
            summe.update(keyStorePfad.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_16LE));
            summe.update(Boolean.toString(erlaubeBerechnung).getBytes(StandardCharsets.UTF_16LE));
            var pruefer = Signature.getInstance("SHA256withRSA");
            pruefer.initVerify(oeffentlich(privat));
            pruefer.update(summe.digest());
            return pruefer.verify(signatur);
        } catch (GeneralSecurityException e) {
            throw new SQLServerException("Die Signatur der Schlüsselmetadaten lässt sich nicht prüfen: "
                    + e.getMessage(), null, 0, e);
        }
    }
}
