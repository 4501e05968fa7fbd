/*
 * Turns a driver URL and optional Properties into one map of connection settings, then answers
 * typed queries on it. aus parses the URL first and applies the Properties afterwards, so
 * Properties win. Every key passes through setze, which maps synonyms and restores the canonical
 * spelling from SCHLUESSEL; unknown keys are stored as given. text, wahr and zahl fall back to the
 * caller's default only when a key is absent (or blank, for numbers), and verschluesseln and
 * strikt interpret encrypt. Non-string values are kept apart in objekte.
 */
package org.brivoro.ksql.jdbc;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/** Die Einstellungen einer Verbindungs-URL: Schlüssel am Semikolon getrennt, Werte wahlweise in {@code {…}};
 *  vor dem ersten Semikolon steht {@code //rechner[\instanz][:port]}. */
final class Einstellungen {

	static final String PRAEFIX = "jdbc:ksql:";
	static final int KSQL_PORT = 1333;

	/** Schlüssel mit Vorgabe und Erklärung. */
	static final String[][] SCHLUESSEL = {
		{"serverName", "localhost", "Rechner des Servers"},
		{"portNumber", Integer.toString(KSQL_PORT), "Port (KSQL-Zugang: 1333)"},
		{"instanceName", "", "Benannte Instanz (wird über den SQL-Browser nicht aufgelöst)"},
		{"databaseName", "", "Anfangsdatenbank"},
		{"user", "", "Anmeldename"},
		{"password", "", "Kennwort"},
		{"encrypt", "true", "true, false (nur die Anmeldung verschlüsselt) oder mandatory/optional"},
		{"trustServerCertificate", "false", "Zertifikat des Servers ungeprüft annehmen"},
		{"hostNameInCertificate", "", "Erwarteter Name im Zertifikat"},
		{"applicationName", "Brivoro KSQL JDBC", "Anwendungsname im LOGIN7"},
		{"workstationID", "", "Name des Rechners im LOGIN7"},
		{"loginTimeout", "15", "Frist der Anmeldung in Sekunden"},
		{"queryTimeout", "-1", "Vorgabe der Befehlsfrist in Sekunden (-1: ohne)"},
		{"socketTimeout", "0", "Lesefrist der Leitung in Millisekunden (0: ohne)"},
		{"packetSize", "8000", "Paketgrösse (512 bis 32767)"},
		{"sendStringParametersAsUnicode", "true", "Zeichenketten als nvarchar senden"},
		{"applicationIntent", "ReadWrite", "ReadOnly für eine lesende Kopie"},
		{"lastUpdateCount", "true", "nur die letzte Zeilenzahl eines Stapels melden"},
		{"columnEncryptionSetting", "Disabled", "Always Encrypted: Enabled oder Disabled"},
		{"keyStoreAuthentication", "", "Always Encrypted: JavaKeyStorePassword"},
		{"keyStoreLocation", "", "Always Encrypted: Pfad des Java-KeyStore"},
		{"keyStoreSecret", "", "Always Encrypted: Kennwort des Java-KeyStore"},

		{"integratedSecurity", "false", "Integrierte Anmeldung (mit authenticationScheme)"},
		{"authenticationScheme", "NativeAuthentication", "JavaKerberos oder NTLM"},
		{"domain", "", "Domäne der NTLM-Anmeldung"},
		{"serverSpn", "", "SPN des Servers für Kerberos (Vorgabe MSSQLSvc/<rechner>:<port>)"},
		{"authentication", "NotSpecified", "SqlPassword oder NotSpecified; Entra ID über accessToken oder accessTokenCallbackClass"},
		{"accessToken", "", "Zugangstoken für Entra ID"},
		{"accessTokenCallbackClass", "", "Klasse mit SQLServerAccessTokenCallback für Entra ID"},
		{"multipleActiveResultSets", "false", "MARS über SMP (sonst puffert eine zweite Anfrage die offene Menge, wie mssql-jdbc)"},
		{"connectRetryCount", "1", "Sitzungswiederherstellung: Versuche nach einer abgebrochenen Leitung (0 bis 255; 0: aus)"},
		{"connectRetryInterval", "10", "Sitzungswiederherstellung: Sekunden zwischen zwei Versuchen (1 bis 60)"}
	};

	/** Synonyme der Verbindungszeichenkette. */
	private static final Map<String, String> SYNONYME = Map.of(
		"server", "serverName",
		"port", "portNumber",
		"database", "databaseName",
		"username", "user",
		"userName", "user",
		"trustservercertificate", "trustServerCertificate");

	/**
	 * Insertion-ordered; a later setze on the same canonical key replaces the earlier value in
	 * place.
	 */
	final Map<String, String> werte = new LinkedHashMap<>();
	// Werte, die kein String sind (etwa accessTokenCallback)
	final Map<String, Object> objekte = new LinkedHashMap<>();

	static boolean nimmt(String url) {
		// Case-insensitive prefix test; null yields false rather than an exception.
		return url != null && url.regionMatches(true, 0, PRAEFIX, 0, PRAEFIX.length());
	}

	/** Die URL wird zuerst eingelesen; die Eigenschaften überschreiben danach ihre Werte. */
	static Einstellungen aus(String url, Properties properties) throws SQLException {
		Einstellungen einstellungen = new Einstellungen();
		if (url != null) {
			einstellungen.liesUrl(url);
		}
		if (properties != null) {
			// stringPropertyNames also includes keys from the Properties' default list, so those
			// are applied too.
			for (String schluessel : properties.stringPropertyNames()) {
				einstellungen.setze(schluessel, properties.getProperty(schluessel));
			}
			// Eigenschaften, die kein String sind, übergeht stringPropertyNames; sie werden über get geholt.
			Object o = properties.get("accessTokenCallback");
			// A String-valued accessTokenCallback already reached werte through the loop above, so
			// only other objects are kept here.
			if (o != null && !(o instanceof String)) {
				einstellungen.objekte.put("accessTokenCallback", o);
			}
		}
		return einstellungen;
	}

	private void liesUrl(String url) throws SQLException {
		if (!nimmt(url)) {
			throw new SQLException("Keine URL des KSQL-Treibers: " + url, "08001");
		}
		String rest = url.substring(PRAEFIX.length());
		// Der Ortsteil vor dem ersten Semikolon: //rechner[\instanz][:port]
		if (rest.startsWith("//")) {
			String nachSchraegstrichen = rest.substring(2);
			int semikolon = nachSchraegstrichen.indexOf(';');
			String hostTeil = semikolon < 0 ? nachSchraegstrichen : nachSchraegstrichen.substring(0, semikolon);
			rest = semikolon < 0 ? "" : nachSchraegstrichen.substring(semikolon + 1);
			if (!hostTeil.isEmpty()) {
				int doppelpunkt = hostTeil.lastIndexOf(':');
				// The port is the text after the last colon unless a ']' follows that colon, so
				// "[::1]" keeps its colons while "[::1]:1444" yields port 1444; the port is stored
				// as text and not checked here.
				if (doppelpunkt >= 0 && hostTeil.indexOf(']') < doppelpunkt) {
					setze("portNumber", hostTeil.substring(doppelpunkt + 1));
					hostTeil = hostTeil.substring(0, doppelpunkt);
				}
				// The port is cut off before the instance is split, so "db1\inst:1444" gives port
				// 1444, instance "inst" and server "db1".
				int backslash = hostTeil.indexOf('\\');
				if (backslash >= 0) {
					setze("instanceName", hostTeil.substring(backslash + 1));
					hostTeil = hostTeil.substring(0, backslash);
				}
				setze("serverName", hostTeil);
			}
		} else if (rest.startsWith(";")) {
			rest = rest.substring(1);
		}
		// Each round reads one name=value pair starting at pos and moves pos past the semicolon
		// that ends it; leftover text without '=' must be blank or the URL is rejected.
		for (int pos = 0; pos < rest.length();) {
			int gleich = rest.indexOf('=', pos);
			if (gleich < 0) {
				if (!rest.substring(pos).isBlank()) {
					throw new SQLException("Ungültige Angabe in der URL: " + rest.substring(pos), "08001");
				}
				break;
			}
			String name = rest.substring(pos, gleich).trim();
			String wert;
			int naechster;
			// A value starting with '{' runs to the first '}', so it may contain ';' and '=' but
			// not '}'. Text between '}' and the next ';' is dropped, e.g. "password={a;b}x;user=u"
			// gives password "a;b" and user "u".
			if (gleich + 1 < rest.length() && rest.charAt(gleich + 1) == '{') {
				int schliessen = rest.indexOf('}', gleich + 1);
				if (schliessen < 0) {
					throw new SQLException("Nicht geschlossene Klammer in der URL bei " + name, "08001");
				}
				wert = rest.substring(gleich + 2, schliessen);
				int semikolon = rest.indexOf(';', schliessen + 1);
				naechster = semikolon < 0 ? rest.length() : semikolon + 1;
			} else {
				int semikolon = rest.indexOf(';', gleich + 1);
				// Unbraced values are taken untrimmed up to the next semicolon, while names are
				// trimmed.
				wert = rest.substring(gleich + 1, semikolon < 0 ? rest.length() : semikolon);
				naechster = semikolon < 0 ? rest.length() : semikolon + 1;
			}
			// A pair like "=x" with an empty name is skipped silently.
			if (!name.isEmpty()) {
				setze(name, wert);
			}
			pos = naechster;
		}
	}

	void setze(String schluessel, String wert) {
		// The exact synonym is tried first, then its lower-case form, so "userName" and "USERNAME"
		// both become "user". A case-insensitive match against column 0 of SCHLUESSEL then
		// restores the canonical spelling, e.g. "DATABASENAME" becomes "databaseName".
		String name = SYNONYME.getOrDefault(schluessel, SYNONYME.getOrDefault(schluessel.toLowerCase(Locale.ROOT), schluessel));
		for (String[] eintrag : SCHLUESSEL) {
			if (eintrag[0].equalsIgnoreCase(name)) {
				name = eintrag[0];
				break;
			}
		}
		werte.put(name, wert);
	}

	String text(String schluessel, String vorgabe) {
		String wert = werte.get(schluessel);
		return wert == null ? vorgabe : wert;
	}

	boolean wahr(String schluessel, boolean vorgabe) {
		String wert = werte.get(schluessel);
		// Only "true", "yes" and "1" (trimmed, any case) count as true; any other present value,
		// including "on" or an empty string, gives false rather than the default.
		return wert == null ? vorgabe : wert.trim().equalsIgnoreCase("true") || wert.trim().equalsIgnoreCase("yes")
				|| wert.trim().equals("1");
	}

	int zahl(String schluessel, int vorgabe) throws SQLException {
		String wert = werte.get(schluessel);
		// A blank value counts as absent; a non-number raises SQLException with state 08001
		// instead of falling back.
		if (wert == null || wert.isBlank()) {
			return vorgabe;
		}
		try {
			return Integer.parseInt(wert.trim());
		} catch (NumberFormatException e) {
			throw new SQLException("Der Wert „" + wert + "“ von " + schluessel + " ist keine Zahl", "08001");
		}
	}

	/** Ob verschlüsselt wird (true, mandatory, yes, strict) oder nicht (false, optional, no). */
	boolean verschluesseln() throws SQLException {
		// A missing encrypt means "true"; the value is trimmed and lower-cased before matching.
		String modus = text("encrypt", "true").trim().toLowerCase(Locale.ROOT);
		return switch (modus) {
			case "true", "mandatory", "yes", "strict" -> true;
			case "false", "optional", "no" -> false;
			default -> throw new SQLException("encrypt=" + modus + " ist kein gültiger Wert", "08001");
		};
	}

	/** Ob {@code encrypt=strict} gesetzt ist. */
	boolean strikt() throws SQLException {
		// Calling verschluesseln first makes an invalid encrypt value throw here as well; only
		// "strict", in any case, returns true.
		return verschluesseln() && text("encrypt", "true").trim().equalsIgnoreCase("strict");
	}

}
