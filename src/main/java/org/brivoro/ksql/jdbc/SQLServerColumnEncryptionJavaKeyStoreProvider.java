/*
 * Encrypts, decrypts and checks column encryption keys with RSA key pairs held in a Java KeyStore
 * file given by path and password. Each operation loads the store afresh through speicher, looks
 * up the entry named by the key path, and uses its certificate's public key or its private key.
 * encryptColumnEncryptionKey builds a signed envelope of version byte, lengths, lowercased path
 * and RSA-OAEP ciphertext; decryptColumnEncryptionKey parses the same layout, verifies the
 * signature first, and only then decrypts. verifyColumnMasterKeyMetadata checks a signature over a
 * hash of the provider name, the path and a flag.
 */
package org.brivoro.ksql.jdbc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * Schlüsselinhaber auf Grundlage eines Java-KeyStore (JKS oder PKCS#12), der die
 * Spaltenhauptschlüssel als RSA-Schlüsselpaare hält.
 */
public final class SQLServerColumnEncryptionJavaKeyStoreProvider extends SQLServerColumnEncryptionKeyStoreProvider {

  /**
   * Can be changed by setName, and it enters the hash checked by verifyColumnMasterKeyMetadata, so
   * renaming changes what a metadata signature must cover.
   */
  private String name = "MSSQL_JAVA_KEYSTORE";
  private final String pfad;
  /**
   * One password opens both the store and its key entries.
   */
  private final char[] kennwort;

  /**
   * @param pfad    der Ort des KeyStore (Eigenschaft `keyStoreLocation`)
   * @param kennwort das Kennwort des KeyStore samt seiner Einträge
   */
  public SQLServerColumnEncryptionJavaKeyStoreProvider(final String pfad, final char[] kennwort)
      throws SQLServerException {
    if (pfad == null || pfad.isEmpty()) {
      throw new SQLServerException("Der Ort des Java-KeyStore fehlt (keyStoreLocation)", null, 0, null);
    }
    this.pfad = pfad;
    // The array is cloned, so later changes by the caller do not reach this object; null becomes
    // an empty password.
    this.kennwort = kennwort == null ? new char[0] : kennwort.clone();
  }

  @Override
  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  /** Lädt den KeyStore – versucht erst JKS, dann PKCS#12. */
  private KeyStore speicher() throws SQLServerException {
    // The file is reopened for each type, so the PKCS12 attempt reads from the start of the file.
    GeneralSecurityException zuletzt = null;
    for (final String typ : new String[] {"JKS", "PKCS12"}) {
      try (InputStream in = Files.newInputStream(Path.of(pfad))) {
        final KeyStore speicher = KeyStore.getInstance(typ);
        speicher.load(in, kennwort);
        return speicher;
      } catch (final GeneralSecurityException e) {
        zuletzt = e;
      } catch (final IOException e) {
        // An IOException caused by a GeneralSecurityException counts as a format or password
        // failure and the next type is tried; a missing file aborts at once, and other I/O errors
        // are kept as the last error.
        if (e.getCause() instanceof GeneralSecurityException ursache) {
          zuletzt = ursache;
        } else if (e instanceof FileNotFoundException || e instanceof NoSuchFileException) {
          throw new SQLServerException("Der Java-KeyStore " + pfad + " lässt sich nicht öffnen: "
              + e.getMessage(), null, 0, e);
        } else {
          zuletzt = new GeneralSecurityException(e.getMessage(), e);
        }
      }
    }
    // Reached only when both types failed, and it reports the last failure recorded.
    throw new SQLServerException("Der Java-KeyStore " + pfad + " lässt sich nicht lesen: "
        + (zuletzt == null ? "" : zuletzt.getMessage()), null, 0, zuletzt);
  }

  /** Der private Schlüssel, auf den der Eintrag zeigt. */
  private PrivateKey schluessel(final KeyStore speicher, final String eintrag) throws SQLServerException {
    try {
      final Key schluessel = speicher.getKey(eintrag, kennwort);
      // A null result or a key that is not private falls through to the no-private-key error
      // below.
      if (schluessel instanceof PrivateKey p) {
        return p;
      }
    } catch (final GeneralSecurityException e) {
      throw new SQLServerException("Der Schlüssel " + eintrag + " lässt sich nicht lesen: "
          + e.getMessage(), null, 0, e);
    }
    throw new SQLServerException("Im Java-KeyStore gibt es keinen privaten Schlüssel " + eintrag,
        null, 0, null);
  }

  /** Das Zertifikat des Eintrags - Inhaber des öffentlichen Schlüssels. */
  private static Certificate zertifikat(final KeyStore speicher, final String eintrag) throws SQLServerException {
    try {
      final Certificate z = speicher.getCertificate(eintrag);
      if (z != null) {
        return z;
      }
    } catch (final GeneralSecurityException e) {
      throw new SQLServerException("Das Zertifikat " + eintrag + " lässt sich nicht lesen: "
          + e.getMessage(), null, 0, e);
    }
    throw new SQLServerException("Im Java-KeyStore gibt es kein Zertifikat " + eintrag, null, 0, null);
  }

  static void pruefeAlgorithmus(final String algorithmus) throws SQLServerException {
    // Only RSA_OAEP is accepted, in any letter case; null is rejected as well.
    if (algorithmus == null || !algorithmus.equalsIgnoreCase("RSA_OAEP")) {
      throw new SQLServerException("Der Algorithmus " + algorithmus + " gilt nicht; erwartet RSA_OAEP",
          null, 0, null);
    }
  }

  @Override
  public byte[] decryptColumnEncryptionKey(final String keyStorePfad, final String algorithmus,
      final byte[] verschluesselt) throws SQLServerException {
    if (keyStorePfad == null || keyStorePfad.isEmpty()) {
      throw new SQLServerException("Der Pfad des Hauptschlüssels fehlt", null, 0, null);
    }
    pruefeAlgorithmus(algorithmus);
    final int siegelLaenge = siegelende(verschluesselt);
    final KeyStore speicher = speicher();
    // The key path serves as the alias of the entry in the store.
    final Certificate zert = zertifikat(speicher, keyStorePfad);
    try {
      final byte[] siegel = siegel(keyStorePfad, verschluesselt, siegelLaenge, zert.getPublicKey());
      // OAEP with SHA-1 and MGF1, the same transformation that encryptColumnEncryptionKey uses.
      final Cipher chiffre = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
      chiffre.init(Cipher.DECRYPT_MODE, schluessel(speicher, keyStorePfad));
      return chiffre.doFinal(siegel);
    } catch (final GeneralSecurityException e) {
      throw new SQLServerException("Der Spaltenschlüssel lässt sich nicht entschlüsseln: "
          + e.getMessage(), null, 0, e);
    }
  }

  /** Prüft die Form des Umschlags und liefert das Ende seines Siegels; dort beginnt die Signatur. */
  static int siegelende(final byte[] verschluesselt) throws SQLServerException {
    // Envelope layout: byte 0 is version 1, bytes 1-2 hold the path length and bytes 3-4 the
    // ciphertext length, both little-endian, followed by path, ciphertext and signature.
    if (verschluesselt == null || verschluesselt.length < 5 || verschluesselt[0] != 0x01) {
      // Umschlag: Fassung, Länge Pfad (2), Länge Siegel (2), Pfad, Siegel, Signatur
      throw new SQLServerException("Der verschlüsselte Spaltenschlüssel hat eine unbekannte Form", null, 0, null);
    }
    final int pfadLaenge = (verschluesselt[1] & 0xFF) | (verschluesselt[2] & 0xFF) << 8;
    // This value is the end offset of the ciphertext, not its length. For example, a path of 10
    // bytes and a ciphertext of 256 bytes give 5 + 10 + 256 = 271, and the signature is everything
    // from 271 to the end.
    final int siegelLaenge = 5 + pfadLaenge + ((verschluesselt[3] & 0xFF) | (verschluesselt[4] & 0xFF) << 8);
    if (siegelLaenge > verschluesselt.length) {
      throw new SQLServerException("Der verschlüsselte Spaltenschlüssel ist zu kurz", null, 0, null);
    }
    return siegelLaenge;
  }

  /** Prüft die Signatur des Umschlags mit dem öffentlichen Schlüssel und liefert sein Siegel. */
  static byte[] siegel(final String keyStorePfad, final byte[] verschluesselt, final int siegelLaenge,
      final PublicKey oeffentlich) throws GeneralSecurityException, SQLServerException {
    final int pfadLaenge = (verschluesselt[1] & 0xFF) | (verschluesselt[2] & 0xFF) << 8;
    final byte[] siegel = Arrays.copyOfRange(verschluesselt, 5 + pfadLaenge, siegelLaenge);
    final byte[] signatur = Arrays.copyOfRange(verschluesselt, siegelLaenge, verschluesselt.length);
    final Signature pruefer = Signature.getInstance("SHA256withRSA");
    pruefer.initVerify(oeffentlich);
    // The signature is checked before decryption, so a tampered envelope is rejected without the
    // private key ever being used.
    pruefer.update(verschluesselt, 0, siegelLaenge); // die Signatur deckt alles vor ihr
    if (!pruefer.verify(signatur)) {
      throw new SQLServerException("Die Signatur des Spaltenschlüssels unter " + keyStorePfad
          + " stimmt nicht", null, 0, null);
    }
    return siegel;
  }

  @Override
  public byte[] encryptColumnEncryptionKey(final String keyStorePfad, final String algorithmus,
      final byte[] spaltenschluessel) throws SQLServerException {
    if (keyStorePfad == null || keyStorePfad.isEmpty()) {
      throw new SQLServerException("Der Pfad des Hauptschlüssels fehlt", null, 0, null);
    }
    pruefeAlgorithmus(algorithmus);
    if (spaltenschluessel == null || spaltenschluessel.length == 0) {
      throw new SQLServerException("Der Spaltenschlüssel ist leer", null, 0, null);
    }
    final KeyStore speicher = speicher();
    try {
      final Cipher chiffre = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
      chiffre.init(Cipher.ENCRYPT_MODE, zertifikat(speicher, keyStorePfad).getPublicKey());
      return umschlag(keyStorePfad, chiffre.doFinal(spaltenschluessel), schluessel(speicher, keyStorePfad));
    } catch (final GeneralSecurityException e) {
      throw new SQLServerException("Der Spaltenschlüssel lässt sich nicht verschlüsseln: "
          + e.getMessage(), null, 0, e);
    }
  }

  /** Der Umschlag um ein Siegel: Fassung, Längen, Pfad, Siegel und die Signatur mit dem privaten Schlüssel. */
  static byte[] umschlag(final String keyStorePfad, final byte[] siegel, final PrivateKey privat)
      throws GeneralSecurityException {
    // The path is stored lowercased in UTF-16LE, the same encoding the metadata hash uses.
    final byte[] pfad = keyStorePfad.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_16LE);
    final byte[] kopf = new byte[5 + pfad.length + siegel.length];
    kopf[0] = 0x01;
    // Lengths are written as two little-endian bytes, matching the parsing in
    // decryptColumnEncryptionKey.
    kopf[1] = (byte) pfad.length;
    kopf[2] = (byte) (pfad.length >>> 8);
    kopf[3] = (byte) siegel.length;
    kopf[4] = (byte) (siegel.length >>> 8);
    System.arraycopy(pfad, 0, kopf, 5, pfad.length);
    System.arraycopy(siegel, 0, kopf, 5 + pfad.length, siegel.length);
    final Signature signierer = Signature.getInstance("SHA256withRSA");
    signierer.initSign(privat);
    signierer.update(kopf); // die Signatur deckt Fassung, Längen, Pfad und Siegel
    final byte[] signatur = signierer.sign();
    // The signature is appended after the header, path and ciphertext, giving the layout that
    // decryptColumnEncryptionKey expects.
    final byte[] ergebnis = Arrays.copyOf(kopf, kopf.length + signatur.length);
    System.arraycopy(signatur, 0, ergebnis, kopf.length, signatur.length);
    return ergebnis;
  }

  /**
   * Prüft die Signatur über Inhabername, Pfad und Enklavenkennzeichen; ohne Signatur gilt
   * die Prüfung als nicht bestanden.
   */
  @Override
  public boolean verifyColumnMasterKeyMetadata(final String keyStorePfad,
      final boolean erlaubeBerechnung, final byte[] signatur) throws SQLServerException {
    // A missing or empty signature fails without the store being opened.
    if (signatur == null || signatur.length == 0) {
      return false;
    }
    final KeyStore speicher = speicher();
    try {
      return pruefeMetadaten(name, keyStorePfad, erlaubeBerechnung, signatur,
          zertifikat(speicher, keyStorePfad).getPublicKey());
    } catch (final GeneralSecurityException e) {
      throw new SQLServerException("Die Signatur der Schlüsselmetadaten lässt sich nicht prüfen: "
          + e.getMessage(), null, 0, e);
    }
  }

  /** Prüft die Signatur über Inhabername, Pfad und Kennzeichen mit dem öffentlichen Schlüssel. */
  static boolean pruefeMetadaten(final String name, final String keyStorePfad, final boolean erlaubeBerechnung,
      final byte[] signatur, final PublicKey oeffentlich) throws GeneralSecurityException {
    final MessageDigest summe = MessageDigest.getInstance("SHA-256");
    // The hash covers the lowercased provider name, the lowercased path and the text form of the
    // flag, all in UTF-16LE, in that order.
    summe.update(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_16LE));
    summe.update(keyStorePfad.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_16LE));
    summe.update(Boolean.toString(erlaubeBerechnung).getBytes(StandardCharsets.UTF_16LE));
    final Signature pruefer = Signature.getInstance("SHA256withRSA");
    pruefer.initVerify(oeffentlich);
    // The SHA-256 digest itself is the message for SHA256withRSA, so the signature covers the
    // digest, which is hashed again.
    pruefer.update(summe.digest());
    return pruefer.verify(signatur);
  }
}
