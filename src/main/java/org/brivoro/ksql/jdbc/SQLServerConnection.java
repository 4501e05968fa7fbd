/*
 * A JDBC connection that logs in once from the settings and then serialises every request (batch,
 * RPC, bulk copy, raw data, transaction command) through one lock and the vorbereiten step.
 * vorbereiten frees the line before each request. With MARS, an unfinished result is moved aside
 * and a free channel is selected. Without MARS, the pending result is buffered. After that, a
 * broken session may be re-established and, in manual-commit mode, a transaction is begun lazily.
 * Transaction state is read from kern.sitzung.transaktion, while autoCommit, isolation and
 * read-only are local records applied when the next transaction starts. A lost line closes the
 * whole connection through zerbrochen.
 */
package org.brivoro.ksql.jdbc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

import org.brivoro.ksql.jdbc.tds.Antwort;
import org.brivoro.ksql.jdbc.tds.Kanal;
import org.brivoro.ksql.jdbc.tds.Kern;
import org.brivoro.ksql.jdbc.tds.Puffer;
import org.brivoro.ksql.jdbc.tds.Sitzung;
import org.brivoro.ksql.jdbc.tds.Smp;
import org.brivoro.ksql.jdbc.tds.Spalte;
import org.brivoro.ksql.jdbc.tds.Wiederherstellung;

/**
 * Eine Verbindung zum Server. Sie meldet sich mit den Einstellungen an,
 * führt Transaktionen und Sicherungspunkte, verteilt Läufe mit MARS auf
 * Kanäle und stellt eine abgebrochene Sitzung wieder her, wenn das geht.
 */
public final class SQLServerConnection implements Connection {

	/** Die Isolationsstufe SNAPSHOT, die java.sql.Connection nicht kennt. */
	public static final int TRANSACTION_SNAPSHOT = 0x1000;

	/**
	 * Raw settings, kept so that recovery can re-read socketTimeout and metadata can see the same
	 * values.
	 */
	private final Einstellungen einstellungen;
	/**
	 * Not final: stelleWiederHer swaps in a freshly logged-in Kern, so callers must always go
	 * through this field and never cache the old one.
	 */
	private Kern kern;
	private final Kern.Anmeldung anmeldung;
	/** Wie oft eine abgebrochene Sitzung wiederhergestellt werden darf, und wie viele Sekunden zwischen den Versuchen liegen. */
	private final int versuche, pause;
	/**
	 * Reentrant, so a locked method can call helpers such as tm or einfach on the same thread
	 * without deadlocking.
	 */
	private final ReentrantLock sperre = new ReentrantLock();
	private final Properties clientInfo = new Properties();
	/**
	 * Volatile so that close() on one thread is seen by pruefeOffen on another.
	 */
	private volatile boolean geschlossen;
	/**
	 * Local defaults; setAutoCommit(false) starts nothing on the server, and the first later
	 * request begins the transaction in vorbereiten.
	 */
	private boolean autoCommit = true;
	private int isolation = TRANSACTION_READ_COMMITTED;
	private boolean nurLesen;
	/**
	 * Counter for generated savepoint names; it is incremented before use, so the first unnamed
	 * savepoint is jdbc_sp_1.
	 */
	private int sicherungspunkte;
	/** Der zuletzt gestartete Lauf. */
	private Lauf aktiv;
	/** Läufe, die noch nicht zu Ende gelesen sind und nebenher weiterlaufen (MARS). */
	private final java.util.List<Lauf> nebenher = new java.util.ArrayList<>();
	/** Die Kanäle der Leitung (MARS). */
	private final java.util.List<Kanal> kanaele = new java.util.ArrayList<>();
	/**
	 * Head of the chain; later warnings are appended behind it by setNextWarning.
	 */
	private SQLWarning warnungen;
	/**
	 * Cache for getKsqlVersion; null until the first query.
	 */
	private String ksqlFassung;
	/** Ob Text unicodiert hinausgeht (sendStringParametersAsUnicode). */
	private final boolean unicode;
	/** Die Spaltenverschlüsselung, oder null, wenn sie aus ist. */
	private Spaltenverschluesselung ae;
	/** Frist für Befehle (queryTimeout). */
	private final int befehlsfrist;

	/**
	 * Reads all settings, validates the retry range, builds the login data and connects. zusatz()
	 * runs while the Anmeldung is being built and assigns ae as a side effect, which is why the
	 * later ae check inside the try already sees the column encryption setting.
	 */
	SQLServerConnection(Einstellungen einstellungen) throws SQLException {
		this.einstellungen = einstellungen;
		unicode = einstellungen.wahr("sendStringParametersAsUnicode", true);
		befehlsfrist = einstellungen.zahl("queryTimeout", -1);
		versuche = einstellungen.zahl("connectRetryCount", 1);
		pause = einstellungen.zahl("connectRetryInterval", 10);
		// Rejected before any network traffic; connectRetryCount 0 is allowed and leads zusatz to
		// pass no recovery marker.
		if (versuche < 0 || versuche > 255 || pause < 1 || pause > 60) {
			throw new SQLServerException(
					"connectRetryCount liegt zwischen 0 und 255,"
							+ " connectRetryInterval zwischen 1 und 60",
					"08001", 0, null);
		}
		String server = einstellungen.text("serverName", "localhost");
		// An explicitly empty serverName falls back to localhost just like a missing one.
		if (server.isEmpty()) {
			server = "localhost";
		}
		int port = einstellungen.zahl("portNumber", Einstellungen.KSQL_PORT);
		String arbeitsplatz = einstellungen.text("workstationID", "");
		// Without workstationID the local host name is used; if resolving it fails, an empty name
		// is sent instead of failing the login.
		if (arbeitsplatz.isEmpty()) {
			try {
				arbeitsplatz = InetAddress.getLocalHost().getHostName();
			} catch (IOException e) {
				arbeitsplatz = "";
			}
		}
		// Derived values: loginTimeout is clamped at 0 and turned into milliseconds (15 gives
		// 15000, -5 gives 0). packetSize is clamped to 512..32767 (40000 gives 32767, 100 gives
		// 512). The workstation name is cut to 128 characters. Only applicationIntent ReadOnly, in
		// any case, sets the read-only flag.
		anmeldung = new Kern.Anmeldung(
				server,
				port,
				einstellungen.text("user", ""),
				einstellungen.text("password", ""),
				einstellungen.text("databaseName", ""),
				einstellungen.text("applicationName", "Brivoro KSQL JDBC"),
				arbeitsplatz.length() > 128
						? arbeitsplatz.substring(0, 128) : arbeitsplatz,
				einstellungen.verschluesseln(),
				einstellungen.strikt(),
				einstellungen.wahr("trustServerCertificate", false),
				einstellungen.text("hostNameInCertificate", null),
				Math.max(0, einstellungen.zahl("loginTimeout", 15)) * 1000,
				Math.max(512,
						Math.min(32767,
								einstellungen.zahl("packetSize", 8000))),
				einstellungen.text("applicationIntent", "ReadWrite")
						.equalsIgnoreCase("ReadOnly"),
				zusatz(einstellungen, server, port, arbeitsplatz));
		try {
			kern = Kern.verbinde(anmeldung);
			// With MARS the login's own channel is registered as the first entry of kanaele, so
			// freierKanal can reuse it before opening new sessions.
			if (kern.mars()) {
				kanaele.add(kern.kanal());
			}
			if (ae != null) {
				// Encryption was requested but the server's session reports it as 0, so the fresh
				// connection is closed again before failing with 08001.
				if (kern.sitzung.spaltenverschluesselung == 0) {
					kern.close();
					throw new SQLServerException(
							"Der Server bestätigt Always Encrypted nicht"
									+ " (columnEncryptionSetting=Enabled)",
							"08001", 0, null);
				}
				// Decryption of result columns is delegated to ae via this hook; stelleWiederHer
				// copies it onto a recovered session.
				kern.sitzung.entschluesseler = ae::entschluessle;
			}
			// Lesefrist der Leitung (socketTimeout).
			int lesefrist = einstellungen.zahl("socketTimeout", 0);
			// The read timeout is set only after login, so the login itself is bounded by
			// loginTimeout alone; values of 0 or below leave the line's default.
			if (lesefrist > 0) {
				kern.lesefrist(lesefrist);
			}
		} catch (Kern.Anmeldefehler anmeldefehler) {
			throw SQLServerException.aus(anmeldefehler.meldungen, false);
		} catch (SocketTimeoutException e) {
			// This catch must stay before the IOException catch because SocketTimeoutException is
			// a subclass; both map to SQLState 08S01, while argument errors from the login data
			// map to 08001.
			throw new SQLServerException(
					"Die Anmeldung an " + server + ":" + port
							+ " überschritt die Frist",
					"08S01", 0, e);
		} catch (IOException e) {
			throw new SQLServerException("Die Verbindung zu " + server + ":"
					+ port + " ist gescheitert: " + e.getMessage(), "08S01", 0,
					e);
		} catch (IllegalArgumentException e) {
			throw new SQLServerException(e.getMessage(), "08001", 0, e);
		}
	}

	/** Der Kern der Verbindung. */
	Kern kern() {
		return kern;
	}

	/** Server, Port und Instanz, wohin die Verbindung zeigt. */
	String zielname() {
		// Built from the raw settings, so unset values appear empty: with nothing configured the
		// result is localhost:/.
		return einstellungen.text("serverName", "localhost") + ":"
				+ einstellungen.text("portNumber", "") + "/"
				+ einstellungen.text("instanceName", "");
	}

	/** Die Spaltenverschlüsselung, oder null, wenn sie aus ist. */
	Spaltenverschluesselung spaltenverschluesselung() {
		return ae;
	}

	/** Entschlüsselt einen Ausgabewert, wenn Spaltenverschlüsselung und Chiffre da sind. */
	Object entschluessleAusgabe(Spalte spalte, Spalte.Chiffre chiffre,
			byte[] bytes) throws SQLException {
		// Without encryption or without cipher data the raw bytes are returned unchanged.
		if (ae == null || chiffre == null) {
			return bytes;
		}
		// The cipher is written into the passed column before decrypting, so the column object is
		// modified for the caller too.
		spalte.chiffre = chiffre;
		try {
			return ae.entschluessle(spalte, bytes);
		} catch (IOException e) {
			throw new SQLServerException(e.getMessage(), null, 0, e);
		}
	}

	/** Meldet eigene Schlüsselspeicher für alle Verbindungen an. */
	public static void registerColumnEncryptionKeyStoreProviders(
			Map<String, SQLServerColumnEncryptionKeyStoreProvider> map)
			throws SQLException {
		// Every entry is checked before anything is stored, so one bad entry leaves the global
		// registry untouched.
		if (map == null) {
			throw new SQLServerException("Die Liste der Schlüsselspeicher fehlt",
					null, 0, null);
		}
		for (Map.Entry<String, SQLServerColumnEncryptionKeyStoreProvider> e : map
				.entrySet()) {
			if (e.getKey() == null || e.getKey().isBlank()
					|| e.getValue() == null) {
				throw new SQLServerException(
						"Ein Schlüsselspeicher braucht Namen und Anbieter",
						null, 0, null);
			}
			// The prefix test ignores case, so mssql_custom is rejected as well as MSSQL_custom.
			if (e.getKey().regionMatches(true, 0, "MSSQL_", 0, 6)) {
				throw new SQLServerException("Der Name " + e.getKey()
						+ " ist dem Treiber vorbehalten (MSSQL_…)", null, 0,
						null);
			}
		}
		// The registry is static and shared by every connection in the JVM; unregister clears it
		// for all of them.
		Spaltenverschluesselung.GLOBAL.putAll(map);
	}

	/** Meldet alle eigenen Schlüsselspeicher wieder ab. */
	public static void unregisterColumnEncryptionKeyStoreProviders() {
		Spaltenverschluesselung.GLOBAL.clear();
	}

	/**
	 * Liest den Anmeldezusatz aus den Einstellungen: Spaltenverschlüsselung,
	 * integrierte Anmeldung (NTLM, Kerberos), Zugangstoken, MARS und
	 * Wiederherstellung. Was der Treiber nicht kann, wirft eine Ausnahme.
	 */
	private Kern.Zusatz zusatz(Einstellungen einstellungen, String server, int port, String arbeitsplatz) throws SQLException {
		// Die Spaltenverschlüsselung.
		String verschluesselung = einstellungen.text("columnEncryptionSetting", "Disabled");
		boolean verschluesselt;
		// Only Enabled or Disabled, in any case, are accepted; anything else fails the connection
		// with 08001.
		if (verschluesselung.equalsIgnoreCase("Enabled")) {
			verschluesselt = true;
		} else if (verschluesselung.equalsIgnoreCase("Disabled")) {
			verschluesselt = false;
		} else {
			throw new SQLServerException("columnEncryptionSetting=" + verschluesselung + " ist kein gültiger Wert (Enabled, Disabled)", "08001", 0, null);
		}
		// Sets the connection's field, not just a local value; the constructor depends on this to
		// check the server's acknowledgement.
		ae = verschluesselt ? new Spaltenverschluesselung(einstellungen) : null;
		// Die Anmeldung gegen das Betriebssystem.
		Kern.Sicherheit sicherheit = null;
		// With integratedSecurity the scheme must be NTLM or JavaKerberos; the default
		// NativeAuthentication ends in the exception below.
		if (einstellungen.wahr("integratedSecurity", false)) {
			String schema = einstellungen.text("authenticationScheme", "NativeAuthentication");
			if (schema.equalsIgnoreCase("NTLM")) {
				sicherheit = new Ntlm(
						einstellungen.text("user", ""),
						einstellungen.text("domain", ""),
						einstellungen.text("password", ""),
						arbeitsplatz);
			} else if (schema.equalsIgnoreCase("JavaKerberos")) {
				// An empty serverSpn makes Kerberos.spn derive the name from server and port.
				String spn = einstellungen.text("serverSpn", "");
				sicherheit = new Kerberos(
						spn.isEmpty() ? Kerberos.spn(server, port) : spn,
						einstellungen.text("user", ""),
						einstellungen.text("password", ""));
			} else {
				throw new SQLServerException("authenticationScheme=" + schema + " gibt es in diesem Treiber nicht; JavaKerberos oder NTLM nehmen", "08001", 0, null);
			}
		}
		// Das Zugangstoken für Entra ID.
		String token = einstellungen.text("accessToken", "");
		Kern.Tokenquelle tokenquelle = tokenquelle(einstellungen);
		// A token given directly or through a callback cannot be combined with user, password or
		// integrated login.
		if (!token.isEmpty() || tokenquelle != null) {
			if (!einstellungen.text("user", "").isEmpty()
					|| !einstellungen.text("password", "").isEmpty()) {
				throw new SQLServerException("Ein Zugangstoken für Entra ID schliesst Benutzer und Kennwort aus", "08001", 0, null);
			}
			if (sicherheit != null) {
				throw new SQLServerException("Ein Zugangstoken für Entra ID schliesst die integrierte Anmeldung aus", "08001", 0, null);
			}
		}
		// Ein anderes Entra-ID-Vorgehen gibt es in diesem Treiber nicht.
		String authentication = einstellungen.text("authentication", "NotSpecified");
		// Only NotSpecified and SqlPassword pass; every other authentication value fails the
		// connection with 08001.
		if (!authentication.equalsIgnoreCase("NotSpecified")
				&& !authentication.equalsIgnoreCase("SqlPassword")) {
			throw new SQLServerException("authentication=" + authentication + " gibt es in diesem Treiber nicht; Entra ID über accessToken oder accessTokenCallback", "08001", 0, null);
		}
		// The recovery marker is sent only when at least one retry is allowed (versuche greater
		// than 0).
		return new Kern.Zusatz(verschluesselt, sicherheit,
				token.isEmpty() ? null : token, tokenquelle,
				3,
				einstellungen.wahr("multipleActiveResultSets", false),
				versuche > 0 ? Wiederherstellung.ERSTE_ANMELDUNG : null);
	}

	/**
	 * Die Quelle des Zugangstokens: der Rückruf, als Objekt oder über seinen
	 * Klassennamen; null, wenn es keinen gibt.
	 */
	private static Kern.Tokenquelle tokenquelle(Einstellungen einstellungen) throws SQLException {
		// An object placed in the settings takes precedence; the class name is instantiated only
		// when no object is present.
		Object objekt = einstellungen.objekte.get("accessTokenCallback");
		String klasse = einstellungen.text("accessTokenCallbackClass", "");
		// The class needs a no-argument constructor; reflection and linkage errors are reported as
		// 08001 with the cause attached.
		if (objekt == null && !klasse.isEmpty()) {
			try {
				objekt = Class.forName(klasse).getDeclaredConstructor()
						.newInstance();
			} catch (ReflectiveOperationException | LinkageError e) {
				throw new SQLServerException("accessTokenCallbackClass "
						+ klasse + " lässt sich nicht anlegen: " + e, "08001", 0,
						e);
			}
		}
		if (objekt == null) {
			return null;
		}
		// Adapts the public callback to the internal source; a callback that returns null yields a
		// null token string.
		if (objekt instanceof SQLServerAccessTokenCallback callback) {
			return (ziel, bereich) -> {
				SqlAuthenticationToken accessToken = callback
						.getAccessToken(ziel, bereich);
				return accessToken == null
						? null
						: accessToken.getAccessToken();
			};
		}
		throw new SQLServerException(
				"Der Rückruf für Entra ID ist kein SQLServerAccessTokenCallback",
				"08001", 0, null);
	}

	/** Ob Text unicodiert hinausgeht (sendStringParametersAsUnicode). */
	boolean unicode() {
		return unicode;
	}

	/** Die Frist für Befehle (queryTimeout). */
	int befehlsfrist() {
		return befehlsfrist;
	}

	public boolean isKsql() {
		return kern.sitzung.istKsql();
	}

	boolean istKsql() {
		return kern.sitzung.istKsql();
	}

	/** Die Fassung des Servers aus der Anmeldung. */
	public String getServerVersion() {
		return kern.sitzung.fassung;
	}

	/**
	 * Die Fassung, wie sie der Server auf SERVERPROPERTY('ProductVersion')
	 * nennt; sie wird einmal abgefragt und gemerkt.
	 */
	public String getKsqlVersion() throws SQLException {
		// Queried once over an ordinary statement; if no row comes back, the version reported at
		// login is cached instead.
		if (ksqlFassung == null) {
			try (Statement statement = createStatement();
					ResultSet ergebnis = statement.executeQuery(
							"SELECT CAST(SERVERPROPERTY('ProductVersion')"
									+ " AS nvarchar(128))")) {
				ksqlFassung = ergebnis.next()
						? ergebnis.getString(1)
						: kern.sitzung.fassung;
			}
		}
		return ksqlFassung;
	}

	/**
	 * Stellt die Sitzung wieder her, wenn die Leitung abgebrochen ist und
	 * weder eine Transaktion noch nebenher laufende Läufe offen sind.
	 */
	private void stelleWiederHer() throws SQLException {
		Sitzung sitzung = kern.sitzung;
		Wiederherstellung wiederherstellung = sitzung.wiederherstellung;
		// Recovery is skipped when the server offered none, when it is not possible, when a
		// transaction is open, when side runs are still unread, or when the line is not broken.
		if (wiederherstellung == null || !wiederherstellung.wiederherstellbar()
				|| sitzung.transaktion != 0 || !nebenher.isEmpty()
				|| !kern.abgebrochen()) {
			return;
		}
		// The new login carries the current database, language and collation so that the recovered
		// session starts in the same state.
		Kern.Anmeldung anmeldung = this.anmeldung.mitWiederherstellung(
				wiederherstellung.wiederanmeldung(sitzung.datenbank,
						sitzung.sprache, sitzung.sortierung));
		IOException letzter = null;
		// The first attempt runs immediately and each later one waits pause seconds: with 3
		// attempts and 10 s the waits total 20 s.
		for (int versuch = 0; versuch < versuche; versuch++) {
			if (versuch > 0) {
				try {
					Thread.sleep(pause * 1000L);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and retrying stops; the connection is then
					// closed and the failure thrown below.
					Thread.currentThread().interrupt();
					break;
				}
			}
			try {
				// The old Kern is closed only after the new one is fully set up (decryptor, read
				// timeout), so a failed attempt leaves the old state in place for the next try.
				Kern neu = Kern.verbinde(anmeldung);
				neu.sitzung.entschluesseler = sitzung.entschluesseler;
				int lesefrist = einstellungen.zahl("socketTimeout", 0);
				if (lesefrist > 0) {
					neu.lesefrist(lesefrist);
				}
				this.kern.close();
				this.kern = neu;
				kanaele.clear();
				if (neu.mars()) {
					kanaele.add(neu.kanal());
				}
				return;
			} catch (IOException e) {
				letzter = e;
			}
		}
		// After all attempts fail the connection is closed for good; letzter is null only if an
		// interrupt stopped the loop before the first attempt.
		zerbrochen(letzter);
		throw new SQLServerException(
				"Die Sitzung liess sich nach dem Abbruch der Leitung nicht"
						+ " wiederherstellen"
						+ (letzter == null ? "" : ": " + letzter.getMessage()),
				"08S01", 0, letzter);
	}

	/** Die Verbindung hat die Leitung verloren; sie schliesst sich. */
	void zerbrochen(Throwable e) {
		// Marks the connection closed before closing the Kern, so concurrent pruefeOffen calls
		// fail at once.
		geschlossen = true;
		kern.close();
	}

	/** Der Lauf ist zu Ende; sein Kanal ist wieder frei. */
	void laufBeendet(Lauf lauf) {
		// Clears aktiv only when it is this run, since a newer request may already have replaced
		// it.
		if (aktiv == lauf) {
			aktiv = null;
		}
		nebenher.remove(lauf);
	}

	/**
	 * Ein Kanal, auf dem kein nebenher laufender Lauf sitzt; gibt es keinen,
	 * wird eine neue MARS-Sitzung geöffnet.
	 */
	private Kanal freierKanal() throws SQLException {
		// A channel counts as busy only while a side run still sits on it; the aktiv run has
		// already been moved into nebenher or cleared by vorbereiten.
		for (Kanal kanal : kanaele) {
			boolean belegt = false;
			for (Lauf lauf : nebenher) {
				if (lauf.kanal == kanal) {
					belegt = true;
					break;
				}
			}
			if (!belegt) {
				return kanal;
			}
		}
		// When every channel is busy a new MARS session is opened; failure to do so closes the
		// whole connection with 08S01.
		try {
			Smp.Sitzung neu = kern.neueSitzung();
			kanaele.add(neu);
			return neu;
		} catch (IOException e) {
			zerbrochen(e);
			throw new SQLServerException(
					"Die Verbindung zum Server ist unterbrochen: "
							+ e.getMessage(),
					"08S01", 0, e);
		}
	}

	public boolean isMars() {
		return kern.mars();
	}

	private void pruefeOffen() throws SQLException {
		// Also fails when the Kern reports the line closed, even though close() was never called.
		if (geschlossen || !kern.offen()) {
			throw new SQLServerException("Die Verbindung ist geschlossen",
					"08003", 0, null);
		}
	}

	/**
	 * Macht die Leitung für den nächsten Befehl frei: mit MARS wird ein freier
	 * Kanal gewählt, ohne MARS wird ein noch offener Lauf gepuffert. Ohne
	 * Autocommit beginnt davor, wenn verlangt, eine Transaktion.
	 */
	private void vorbereiten(boolean mitTransaktion) throws SQLException {
		pruefeOffen();
		// With MARS an unfinished run keeps its channel and continues alongside. Finished side
		// runs are pruned first, so they neither block channels nor prevent recovery.
		if (kern.mars()) {
			// Ein noch offener Lauf läuft nebenher weiter.
			if (aktiv != null && !aktiv.amEnde()) {
				nebenher.add(aktiv);
			}
			aktiv = null;
			nebenher.removeIf(Lauf::amEnde);
			kern.waehle(freierKanal());
		} else {
			// Without MARS there is only one line, so the remaining rows of the previous run are
			// read into memory before the next request can be written.
			if (aktiv != null) {
				Lauf alt = aktiv;
				aktiv = null;
				alt.puffere();
				// Checked again after buffering, so that no request is written to a connection
				// that closed while the old run was being drained.
				pruefeOffen();
			}
		}
		// Eine abgebrochene Sitzung wiederherstellen, wenn das geht.
		stelleWiederHer();
		// A transaction is begun lazily, only for requests that want one, only in manual-commit
		// mode, and only when the server reports none open.
		if (mitTransaktion && !autoCommit
				&& kern.sitzung.transaktion == 0) {
			// Maps the JDBC level to the code sent with the begin command: READ_UNCOMMITTED 1,
			// REPEATABLE_READ 3, SERIALIZABLE 4, SNAPSHOT 5; READ_COMMITTED and anything else give
			// 2.
			int code = switch (isolation) {
			case TRANSACTION_READ_UNCOMMITTED -> 1;
			case TRANSACTION_REPEATABLE_READ -> 3;
			case TRANSACTION_SERIALIZABLE -> 4;
			case TRANSACTION_SNAPSHOT -> 5;
			default -> 2;
			};
			tm(Kern.TM_BEGIN, null, code);
			// Read-only mode is applied per transaction, right after it begins, and only on
			// servers for which istKsql holds.
			if (nurLesen && istKsql()) {
				einfach("SET TRANSACTION READ ONLY");
			}
		}
	}

	/** Stapel schicken, Lauf zurückgeben. */
	Lauf stapel(SQLServerStatement statement, String sql) throws SQLException {
		// The returned run is left unread; the next request through vorbereiten either buffers it
		// or moves it aside.
		sperre.lock();
		try {
			vorbereiten(true);
			aktiv = new Lauf(this, statement, kern.stapel(sql));
			return aktiv;
		} catch (IOException e) {
			zerbrochen(e);
			throw new SQLServerException(
					"Die Verbindung zum Server ist unterbrochen: "
							+ e.getMessage(),
					"08S01", 0, e);
		} finally {
			sperre.unlock();
		}
	}

	/** Entfernten Prozeduraufruf schreiben, Lauf zurückgeben. */
	Lauf rpc(SQLServerStatement statement, Puffer puffer) throws SQLException {
		sperre.lock();
		try {
			vorbereiten(true);
			aktiv = new Lauf(this, statement, kern.rpc(puffer));
			return aktiv;
		} catch (IOException e) {
			zerbrochen(e);
			throw new SQLServerException(
					"Die Verbindung zum Server ist unterbrochen: "
							+ e.getMessage(),
					"08S01", 0, e);
		} finally {
			sperre.unlock();
		}
	}

	/**
	 * Massenkopie schicken, ohne eine Transaktion zu beginnen; zurück kommt
	 * die Zahl der geladenen Zeilen.
	 */
	long massenkopie(Puffer puffer) throws SQLException {
		sperre.lock();
		try {
			try {
				// Bulk copy never opens a transaction itself and reads its whole answer before
				// returning, so it cannot leave a run for the next request.
				vorbereiten(false);
				Lauf lauf = new Lauf(this, null, kern.massenkopie(puffer));
				aktiv = lauf;
				long gesamt = 0;
				while (lauf.weiter() != Lauf.Stand.ENDE) {
					// Negative step counts add nothing: counts 5, -1 and 3 give 8.
					gesamt += Math.max(0, lauf.zaehlung);
				}
				return gesamt;
			} catch (IOException e) {
				zerbrochen(e);
				throw new SQLServerException(
						"Die Verbindung zum Server ist unterbrochen: "
								+ e.getMessage(),
						"08S01", 0, e);
			}
		} finally {
			sperre.unlock();
		}
	}

	/** Befehl schicken und die Antwort zu Ende lesen. */
	void einfach(String sql) throws SQLException {
		// Takes no lock itself; inside this class it runs from vorbereiten, which is already under
		// the caller's lock.
		try {
			Lauf lauf = new Lauf(this, null, kern.stapel(sql));
			aktiv = lauf;
			while (lauf.weiter() != Lauf.Stand.ENDE) {
				// Bis das Ende der Antwort da ist.
			}
		} catch (IOException e) {
			zerbrochen(e);
			throw new SQLServerException(
					"Die Verbindung zum Server ist unterbrochen: "
							+ e.getMessage(),
					"08S01", 0, e);
		}
	}

	/** Transaktionsbefehl schreiben und die Antwort abwarten. */
	private void tm(int vorgang, String name, int option) throws SQLException {
		// Reads the full answer before returning, so the server's new transaction state is known
		// before the next request is sent.
		try {
			Antwort antwort = kern.transaktion(vorgang, name, option);
			Lauf lauf = new Lauf(this, null, antwort);
			aktiv = lauf;
			while (lauf.weiter() != Lauf.Stand.ENDE) {
				// Bis das Ende der Antwort da ist.
			}
		} catch (IOException e) {
			zerbrochen(e);
			throw new SQLServerException(
					"Die Verbindung zum Server ist unterbrochen: "
							+ e.getMessage(),
					"08S01", 0, e);
		}
	}

	/** Daten an den Server schicken und die Antwort zu Ende lesen. */
	void eintragen(byte[] daten) throws SQLException {
		sperre.lock();
		try {
			// Like bulk copy, raw data never begins a transaction and leaves no unread run behind.
			vorbereiten(false);
			Lauf lauf = new Lauf(this, null, kern.eintragen(daten));
			aktiv = lauf;
			while (lauf.weiter() != Lauf.Stand.ENDE) {
				// Bis das Ende der Antwort da ist.
			}
		} catch (IOException e) {
			zerbrochen(e);
			throw new SQLServerException(
					"Die Verbindung zum Server ist unterbrochen: "
							+ e.getMessage(),
					"08S01", 0, e);
		} finally {
			sperre.unlock();
		}
	}

	/** Transaktionsbefehl unter der Sperre schreiben. */
	private void tmGesperrt(int vorgang, String name) throws SQLException {
		sperre.lock();
		try {
			// vorbereiten(false) frees the line without beginning a transaction, so commit and
			// rollback never open one just to end it.
			vorbereiten(false);
			tm(vorgang, name, 0);
		} finally {
			sperre.unlock();
		}
	}

	@Override
	public Statement createStatement() throws SQLException {
		pruefeOffen();
		return new SQLServerStatement(this);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		pruefeOffen();
		return new SQLServerPreparedStatement(this, sql, false);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		pruefeOffen();
		return new SQLServerCallableStatement(this, sql);
	}

	@Override
	public String nativeSQL(String sql) {
		return Sqltext.nativ(sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		pruefeOffen();
		if (autoCommit == this.autoCommit) {
			return;
		}
		// Beim Wechsel in den Autocommit wird eine offene Transaktion bestätigt.
		if (autoCommit && kern.sitzung.transaktion != 0) {
			// Switching back to autocommit commits the open transaction; switching to false sends
			// nothing.
			tmGesperrt(Kern.TM_COMMIT, null);
		}
		// Set only after the commit succeeded, so a failed commit leaves manual-commit mode in
		// place.
		this.autoCommit = autoCommit;
	}

	@Override
	public boolean getAutoCommit() {
		return autoCommit;
	}

	@Override
	public void commit() throws SQLException {
		pruefeOffen();
		// Manual-commit mode is required; with no server transaction open the commit does nothing.
		if (autoCommit) {
			throw new SQLServerException(
					"commit() ohne Transaktion: die Verbindung ist im Autocommit",
					"25000", 0, null);
		}
		if (kern.sitzung.transaktion != 0) {
			tmGesperrt(Kern.TM_COMMIT, null);
		}
	}

	@Override
	public void rollback() throws SQLException {
		pruefeOffen();
		if (autoCommit) {
			throw new SQLServerException(
					"rollback() ohne Transaktion: die Verbindung ist im Autocommit",
					"25000", 0, null);
		}
		if (kern.sitzung.transaktion != 0) {
			tmGesperrt(Kern.TM_ROLLBACK, null);
		}
	}

	@Override
	public void close() {
		// Repeated calls do nothing; the flag also makes every later pruefeOffen fail with 08003.
		if (!geschlossen) {
			geschlossen = true;
			kern.close();
		}
	}

	@Override
	public boolean isClosed() {
		// Also reports closed when the line was lost without close() being called.
		return geschlossen || !kern.offen();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		pruefeOffen();
		return new SQLServerDatabaseMetaData(this, einstellungen);
	}

	@Override
	public void setReadOnly(boolean nurLesen) throws SQLException {
		pruefeOffen();
		// Only stored; it takes effect when the next transaction begins.
		this.nurLesen = nurLesen;
	}

	@Override
	public boolean isReadOnly() {
		return nurLesen;
	}

	@Override
	public void setCatalog(String katalog) throws SQLException {
		// The catalog name is bracketed by Sqltext.klammer before going into the USE command.
		try (Statement statement = createStatement()) {
			statement.execute("USE " + Sqltext.klammer(katalog));
		}
	}

	@Override
	public String getCatalog() {
		return kern.sitzung.datenbank;
	}

	@Override
	public void setTransactionIsolation(int isolation) throws SQLException {
		// Unknown levels fail with HY024 before anything is sent.
		String stufe = switch (isolation) {
		case TRANSACTION_READ_UNCOMMITTED -> "READ UNCOMMITTED";
		case TRANSACTION_READ_COMMITTED -> "READ COMMITTED";
		case TRANSACTION_REPEATABLE_READ -> "REPEATABLE READ";
		case TRANSACTION_SERIALIZABLE -> "SERIALIZABLE";
		case TRANSACTION_SNAPSHOT -> "SNAPSHOT";
		default -> throw new SQLServerException(
				"Unbekannte Isolationsstufe " + isolation, "HY024", 0, null);
		};
		Statement statement = createStatement();
		statement.execute("SET TRANSACTION ISOLATION LEVEL " + stufe);
		statement.close();
		// Stored only after the server accepted the SET, so a failed statement leaves the recorded
		// level unchanged for later transaction begins.
		this.isolation = isolation;
	}

	@Override
	public int getTransactionIsolation() {
		return isolation;
	}

	@Override
	public SQLWarning getWarnings() {
		return warnungen;
	}

	@Override
	public void clearWarnings() {
		warnungen = null;
	}

	/** Eine Warnung an die Warnungsliste anhängen. */
	private void warnung(String text) {
		SQLWarning warnung = new SQLWarning(text, "01000");
		if (warnungen == null) {
			warnungen = warnung;
		} else {
			// setNextWarning appends at the end of the chain, so the order of warnings is kept.
			warnungen.setNextWarning(warnung);
		}
	}

	private boolean pruefeArt(int typ, int parallelitaet) throws SQLException {
		// pruefe validates the combination and noetig decides whether a server cursor is needed;
		// the statement is altered only in that case.
		Servercursor.pruefe(typ, parallelitaet);
		return Servercursor.noetig(typ, parallelitaet);
	}

	@Override
	public Statement createStatement(int typ, int parallelitaet)
			throws SQLException {
		SQLServerStatement statement = (SQLServerStatement) createStatement();
		if (pruefeArt(typ, parallelitaet)) {
			statement.setzeArt(typ, parallelitaet);
		}
		return statement;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int typ, int parallelitaet)
			throws SQLException {
		SQLServerStatement statement = (SQLServerStatement) prepareStatement(
				sql);
		if (pruefeArt(typ, parallelitaet)) {
			statement.setzeArt(typ, parallelitaet);
		}
		return (PreparedStatement) statement;
	}

	@Override
	public CallableStatement prepareCall(String sql, int typ, int parallelitaet)
			throws SQLException {
		// Ein Aufruf liefert seine Mengen nur vorwärts und zum Lesen; andere
		// Arten ergeben eine Warnung.
		Servercursor.pruefe(typ, parallelitaet);
		// Calls ignore the requested result set type; a combination that would need a server
		// cursor only adds a warning to the connection.
		if (Servercursor.noetig(typ, parallelitaet)) {
			warnung("Ein Aufruf liefert seine Mengen vorwärts und nur zum Lesen");
		}
		return prepareCall(sql);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() {
		// A new empty map on every call, so edits by the caller have no effect.
		return new HashMap<>();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		// Null and empty maps are accepted; any mapping is refused.
		if (map != null && !map.isEmpty()) {
			throw new SQLFeatureNotSupportedException(
					"Eigene Typabbildungen kennt der Treiber nicht");
		}
	}

	@Override
	public void setHoldability(int haltbarkeit) throws SQLException {
		// Every other holdability is refused, which also makes the three-argument create and
		// prepare methods fail before creating anything.
		if (haltbarkeit != ResultSet.HOLD_CURSORS_OVER_COMMIT) {
			throw new SQLFeatureNotSupportedException(
					"Nur HOLD_CURSORS_OVER_COMMIT");
		}
	}

	@Override
	public int getHoldability() {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return setSavepoint(null);
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		pruefeOffen();
		if (autoCommit) {
			throw new SQLServerException(
					"Ein Sicherungspunkt braucht eine Transaktion"
							+ " (setAutoCommit(false))",
					"25000", 0, null);
		}
		// A caller-supplied name is used as given; an unnamed savepoint gets jdbc_sp_ and the next
		// counter value.
		String sicherungsname = name != null
				? name : "jdbc_sp_" + (++sicherungspunkte);
		// Names longer than 32 characters fail with HY024 before the lock is taken.
		if (sicherungsname.length() > 32) {
			throw new SQLServerException(
					"Der Name eines Sicherungspunkts hat höchstens 32 Zeichen",
					"HY024", 0, null);
		}
		sperre.lock();
		try {
			// vorbereiten(true) makes sure a transaction is open before the savepoint is written.
			vorbereiten(true);
			tm(Kern.TM_SAVE, sicherungsname, 0);
		} finally {
			sperre.unlock();
		}
		// Unnamed savepoints carry their counter value as ID; named ones carry 0.
		return new SQLServerSavepoint(sicherungsname,
				name == null ? sicherungspunkte : 0);
	}

	@Override
	public void rollback(Savepoint sicherungspunkt) throws SQLException {
		pruefeOffen();
		if (autoCommit) {
			throw new SQLServerException(
					"rollback(Savepoint) ohne Transaktion", "25000", 0, null);
		}
		// The savepoint must be one created by this driver, because its name is read through
		// SQLServerSavepoint.
		tmGesperrt(Kern.TM_ROLLBACK, ((SQLServerSavepoint) sicherungspunkt).name());
	}

	@Override
	public void releaseSavepoint(Savepoint sicherungspunkt) throws SQLException {
		pruefeOffen();
		// On servers for which istKsql does not hold, releasing sends nothing and the savepoint
		// stays until the transaction ends.
		if (istKsql()) {
			Statement statement = createStatement();
			statement.execute("RELEASE SAVEPOINT " + Typangabe.bezeichner(
					((SQLServerSavepoint) sicherungspunkt).name()));
			statement.close();
		}
	}

	@Override
	public Statement createStatement(int typ, int parallelitaet, int haltbarkeit)
			throws SQLException {
		setHoldability(haltbarkeit);
		return createStatement(typ, parallelitaet);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int typ,
			int parallelitaet, int haltbarkeit) throws SQLException {
		setHoldability(haltbarkeit);
		return prepareStatement(sql, typ, parallelitaet);
	}

	@Override
	public CallableStatement prepareCall(String sql, int typ, int parallelitaet,
			int haltbarkeit) throws SQLException {
		setHoldability(haltbarkeit);
		return prepareCall(sql, typ, parallelitaet);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int schluessel)
			throws SQLException {
		pruefeOffen();
		// Any value other than RETURN_GENERATED_KEYS prepares without returning keys.
		return new SQLServerPreparedStatement(this, sql,
				schluessel == Statement.RETURN_GENERATED_KEYS);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] spalten)
			throws SQLException {
		// Die Spaltennummern werden nicht ausgewertet.
		return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] spalten)
			throws SQLException {
		return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}

	@Override
	public Clob createClob() throws SQLException {
		// A Clob request returns the same empty NClob implementation.
		return createNClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		pruefeOffen();
		return new KsqlBlob(new byte[0]);
	}

	@Override
	public NClob createNClob() throws SQLException {
		pruefeOffen();
		return new KsqlClob("");
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		pruefeOffen();
		return KsqlSQLXML.schreibbar();
	}

	@Override
	public boolean isValid(int frist) throws SQLException {
		// Negative timeouts fail with HY024; 0 means no time limit under the JDBC setQueryTimeout
		// rules.
		if (frist < 0) {
			throw new SQLServerException("Die Frist ist negativ", "HY024", 0,
					null);
		}
		if (isClosed()) {
			return false;
		}
		// Any failure of the probe query, including a timeout, reports the connection as not valid
		// instead of throwing.
		try (Statement statement = createStatement()) {
			statement.setQueryTimeout(frist);
			statement.execute("SELECT 1");
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public void setClientInfo(String name, String wert) {
		clientInfo.setProperty(name, wert);
	}

	@Override
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		// Replaces the whole set rather than merging into it.
		clientInfo.clear();
		clientInfo.putAll(properties);
	}

	@Override
	public String getClientInfo(String name) {
		return clientInfo.getProperty(name);
	}

	@Override
	public Properties getClientInfo() {
		// Returns a copy, so changes by the caller do not reach the connection.
		return (Properties) clientInfo.clone();
	}

	@Override
	public Array createArrayOf(String typname, Object[] elemente)
			throws SQLException {
		try {
			String typ = typname == null ? null : typname.trim();
			// A trailing MULTISET in any case marks a multiset: "int multiset" gives type int with
			// multiset set.
			boolean multiset = typ != null
					&& typ.toUpperCase(java.util.Locale.ROOT)
							.endsWith(" MULTISET");
			if (multiset) {
				typ = typ.substring(0, typ.length() - " MULTISET".length())
						.trim();
			}
			// A blank or missing type name is passed on as null; argument errors are reported as
			// HY024.
			return KsqlArray.of(typ == null || typ.isEmpty() ? null : typ,
					multiset, elemente);
		} catch (IllegalArgumentException e) {
			throw new SQLServerException(e.getMessage(), "HY024", 0, e);
		}
	}

	@Override
	public Struct createStruct(String typname, Object[] werte)
			throws SQLException {
		try {
			return KsqlStruct.of(typname, werte);
		} catch (IllegalArgumentException e) {
			throw new SQLServerException(e.getMessage(), "HY024", 0, e);
		}
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		if (istKsql()) {
			Statement statement = createStatement();
			// Single quotes are doubled inside the literal: O'Brien becomes 'O''Brien'. On servers
			// for which istKsql does not hold, nothing is sent.
			statement.execute(
					"SET SCHEMA '" + schema.replace("'", "''") + "'");
			statement.close();
		}
	}

	@Override
	public String getSchema() throws SQLException {
		try (Statement statement = createStatement();
				ResultSet ergebnis = statement
						.executeQuery("SELECT SCHEMA_NAME()")) {
			// Null when the query returns no row.
			return ergebnis.next() ? ergebnis.getString(1) : null;
		}
	}

	@Override
	public void abort(Executor executor) {
		// Ends the connection the same way as close(), so calling it after close() does nothing.
		close();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int frist)
			throws SQLException {
		try {
			// Passed straight to the line's read timeout; failures are reported with 08S01.
			kern.lesefrist(frist);
		} catch (IOException e) {
			throw new SQLServerException(e.getMessage(), "08S01", 0, e);
		}
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		try {
			// The line's read timeout, as setNetworkTimeout or socketTimeout set it.
			return kern.lesefrist();
		} catch (IOException e) {
			throw new SQLServerException(e.getMessage(), "08S01", 0, e);
		}
	}

	@Override
	public <T> T unwrap(Class<T> klasse) throws SQLException {
		// Only the connection object itself can be unwrapped; any other class fails.
		if (klasse.isInstance(this)) {
			return klasse.cast(this);
		}
		throw new SQLException("Keine Umhüllung von " + klasse.getName());
	}

	@Override
	public boolean isWrapperFor(Class<?> klasse) {
		return klasse.isInstance(this);
	}
}
