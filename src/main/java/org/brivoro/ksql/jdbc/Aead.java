/*
 * Encrypts and decrypts column values with authenticated AES-CBC. The constructor derives three
 * 32-byte subkeys from one 32-byte column key. verschluessle pads, encrypts with AES-256-CBC and
 * adds a MAC, and entschluessle checks that MAC before decrypting. Both directions use the layout
 * version byte 0x01, 32-byte HMAC-SHA256 tag, 16-byte IV, then ciphertext. pruefsumme computes the
 * tag the same way for both, so one instance serves any number of values under its key.
 */
package org.brivoro.ksql.jdbc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Spaltenverschlüsselung nach {@code AEAD_AES_256_CBC_HMAC_SHA256}: drei abgeleitete Schlüssel,
 *  AES-256 in CBC, dann ein HMAC über Version, Initialisierungsvektor, Verschlüsselungstext und Version. */
final class Aead {

	/**
	 * Mode argument of verschluessle; any value other than DETERMINISTISCH takes the random-IV
	 * path.
	 */
	static final int DETERMINISTISCH = 1;
	static final int ZUFAELLIG = 2;

	private static final String ALGORITHMUS = "AEAD_AES_256_CBC_HMAC_SHA256";
	private static final SecureRandom ZUFALL = new SecureRandom();

	/**
	 * Subkeys, each the 32-byte HMAC-SHA256 of the column key over its own UTF-16LE label: AES
	 * key, MAC key and key for the deterministic IV.
	 */
	private final byte[] verschluesselung;
	private final byte[] mac;
	private final byte[] iv;

	Aead(byte[] schluessel) throws GeneralSecurityException {
		// Only 32-byte keys pass, so the bit length written into every label is always 256.
		if (schluessel.length != 32) {
			throw new GeneralSecurityException("Der Spaltenschlüssel hat " + schluessel.length + " statt 32 Byte");
		}
		verschluesselung = hmac(schluessel, text("Microsoft SQL Server cell encryption key with encryption algorithm:"
				+ ALGORITHMUS + " and key length:" + (8 * schluessel.length)));
		mac = hmac(schluessel, text("Microsoft SQL Server cell MAC key with encryption algorithm:"
				+ ALGORITHMUS + " and key length:" + (8 * schluessel.length)));
		iv = hmac(schluessel, text("Microsoft SQL Server cell IV key with encryption algorithm:"
				+ ALGORITHMUS + " and key length:" + (8 * schluessel.length)));
		// deterministisch: der IV sind die ersten 16 Byte des HMAC über den Klartext;
		// zufällig: 16 zufällige Byte; siehe verschluessle()
	}

	/** Die Ableitungstexte als UTF-16LE. */
	private static byte[] text(String wert) {
		return wert.getBytes(StandardCharsets.UTF_16LE);
	}

	private static byte[] hmac(byte[] schluessel, byte[]... daten) throws GeneralSecurityException {
		Mac macPruefer = Mac.getInstance("HmacSHA256");
		macPruefer.init(new SecretKeySpec(schluessel, "HmacSHA256"));
		for (byte[] teil : daten) {
			macPruefer.update(teil);
		}
		return macPruefer.doFinal();
	}

	byte[] verschluessle(byte[] klar, int modus) throws GeneralSecurityException {
		// With DETERMINISTISCH the IV is the first 16 bytes of HMAC(iv key, plaintext), so equal
		// plaintexts under one key give identical output; otherwise the zeroed array is filled
		// from SecureRandom.
		byte[] iv = modus == DETERMINISTISCH ? Arrays.copyOf(hmac(this.iv, klar), 16) : new byte[16];
		if (modus != DETERMINISTISCH) {
			ZUFALL.nextBytes(iv);
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(verschluesselung, "AES"), new IvParameterSpec(iv));
		byte[] chiffre = cipher.doFinal(klar);
		byte[] pruef = pruefsumme(iv, chiffre, 0, chiffre.length);
		// Example: 5 plaintext bytes pad to one 16-byte block, giving 1 + 32 + 16 + 16 = 65 output
		// bytes.
		byte[] ausgabe = new byte[1 + 32 + 16 + chiffre.length];
		ausgabe[0] = 0x01;
		System.arraycopy(pruef, 0, ausgabe, 1, 32);
		System.arraycopy(iv, 0, ausgabe, 33, 16);
		System.arraycopy(chiffre, 0, ausgabe, 49, chiffre.length);
		return ausgabe;
	}

	byte[] entschluessle(byte[] chiffre) throws GeneralSecurityException {
		// Before any MAC work, rejects input shorter than one ciphertext block (65 bytes), a
		// version other than 0x01, or a ciphertext part that is not whole 16-byte blocks.
		if (chiffre.length < 1 + 32 + 16 + 16 || chiffre[0] != 0x01 || (chiffre.length - 1 - 32 - 16) % 16 != 0) {
			throw new GeneralSecurityException("Die Chiffre hat eine unbekannte Form (" + chiffre.length + " Byte)");
		}
		byte[] iv = Arrays.copyOfRange(chiffre, 1 + 32, 1 + 32 + 16);
		byte[] pruef = pruefsumme(iv, chiffre, 1 + 32 + 16, chiffre.length - (1 + 32 + 16));
		// The tag is compared in constant time before decryption, so wrong-key or altered input
		// fails here rather than as a padding error.
		if (!MessageDigest.isEqual(pruef, Arrays.copyOfRange(chiffre, 1, 1 + 32))) {
			throw new GeneralSecurityException("Der MAC der Chiffre stimmt nicht (falscher Schlüssel oder verfälschter Wert)");
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(verschluesselung, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(chiffre, 1 + 32 + 16, chiffre.length - (1 + 32 + 16));
	}

	private byte[] pruefsumme(byte[] iv, byte[] daten, int offset, int laenge) throws GeneralSecurityException {
		Mac macPruefer = Mac.getInstance("HmacSHA256");
		macPruefer.init(new SecretKeySpec(mac, "HmacSHA256"));
		// The version byte is hashed before the IV and again after the ciphertext; both directions
		// must keep this order or every check fails.
		macPruefer.update((byte) 0x01);
		macPruefer.update(iv);
		macPruefer.update(daten, offset, laenge);
		macPruefer.update((byte) 0x01);
		return macPruefer.doFinal();
	}
}
