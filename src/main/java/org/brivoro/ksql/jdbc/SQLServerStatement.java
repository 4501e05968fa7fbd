/*
 * Runs SQL text on its connection, either as a plain batch or through a server cursor, and steps
 * through the resulting sequence of result sets and update counts. Every execute path first calls
 * neuerLauf to close the previous result set and run and to reset state. The connection then
 * supplies a Lauf, starteUhr arms a timeout on the shared scheduler, and weiter advances the run
 * so that at most one of menge or zaehlung is current. executeQuery, executeUpdate and the batch
 * methods are built on execute plus loops over weiter. Generated keys come from an appended
 * SCOPE_IDENTITY select whose rows are copied into an in-memory result set.
 */
package org.brivoro.ksql.jdbc;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.brivoro.ksql.jdbc.tds.Puffer;
import org.brivoro.ksql.jdbc.tds.Spalte;
import org.brivoro.ksql.jdbc.tds.Typen;

/**
 * Ein Befehl. Er schickt den Text (nach {@link Sqltext#nativ}, wenn die
 * Escape-Verarbeitung an ist) als Stapel oder über einen Servercursor und
 * liest die Ergebnisse über {@link Lauf} aus.
 */
public class SQLServerStatement implements Statement {

	/** Ein einziger Daemon-Faden für alle Befehlsfristen. */
	private static final ScheduledExecutorService UHR =
			Executors.newSingleThreadScheduledExecutor(aufgabe -> {
				// The thread is a daemon, so pending timeouts never keep the JVM alive; one thread
				// serves every statement, so expired timeouts run one after another.
				Thread faden = new Thread(aufgabe, "brivoro-ksql-befehlsfrist");
				faden.setDaemon(true);
				return faden;
			});

	/**
	 * The owning connection, which starts the runs and is returned by getConnection.
	 */
	final SQLServerConnection verbindung;

	/**
	 * The current run; it is null before the first execute, on the cursor path, and between
	 * neuerLauf and the next assignment.
	 */
	Lauf lauf;
	private SQLServerResultSet menge;
	/**
	 * A value of -1 means no update count is current; weiter and oeffneCursor never leave both
	 * this and menge set.
	 */
	private long zaehlung = -1;
	private boolean geschlossen;

	private int hoechstzeilen;
	/**
	 * The timeout in seconds; 0 disables the timer, because starteUhr only arms it when the value
	 * is above 0.
	 */
	private int frist;
	/**
	 * The head of the warning chain; later warnings are appended behind it, and neuerLauf and
	 * clearWarnings drop the whole chain.
	 */
	private SQLWarning warnungen;
	/**
	 * Holds commands in addBatch order; executeLargeBatch empties it whether it succeeds or fails.
	 */
	private final List<String> stapel = new ArrayList<>();
	private boolean schliessenNachMenge;
	/**
	 * When true, command text passes through Sqltext.nativ before it is sent; addBatch stores raw
	 * text and the conversion happens at execution.
	 */
	private boolean escape = true;
	/**
	 * The pending timeout task, or null when none is armed.
	 */
	private ScheduledFuture<?> wecker;

	/** Die erzeugten Schlüssel nach {@code executeUpdate(sql, Statement.RETURN_GENERATED_KEYS)}. */
	SQLServerResultSet schluessel;

	/** Art und Nebenläufigkeit der Ergebnismengen. */
	private int art = ResultSet.TYPE_FORWARD_ONLY;
	private int nebenlaeufigkeit = ResultSet.CONCUR_READ_ONLY;
	/**
	 * The fetch size, which is passed to Servercursor.oeffne; 0 is the default.
	 */
	private int blockgroesse;

	SQLServerStatement(SQLServerConnection verbindung) {
		this.verbindung = verbindung;
		// A negative connection default is clamped to 0, so a new statement starts with no
		// timeout.
		frist = Math.max(0, verbindung.befehlsfrist());
	}

	void pruefeOffen() throws SQLException {
		if (geschlossen) {
			throw new SQLServerException("Der Befehl ist geschlossen", "HY010", 0, null);
		}
	}

	void warnung(SQLWarning warnung) {
		if (warnungen == null) {
			warnungen = warnung;
		} else {
			// setNextWarning appends at the end of the chain, so warnings keep their arrival
			// order.
			warnungen.setNextWarning(warnung);
		}
	}

	/** Ein neuer Lauf: alte Menge und alter Lauf werden geschlossen, der Zustand zurückgesetzt. */
	void neuerLauf() throws SQLException {
		// Checking here makes every execute path fail on a closed statement before anything is
		// sent.
		pruefeOffen();
		if (menge != null) {
			// The old cursor is closed before the old run.
			menge.schliesseCursor();
		}
		if (lauf != null) {
			lauf.schliesse();
			lauf = null;
		}
		// The old timer is stopped before starteUhr can overwrite wecker, so no earlier future is
		// left running unreferenced.
		halteUhr();
		menge = null;
		schluessel = null;
		zaehlung = -1;
		warnungen = null;
	}

	/** Stellt den Wecker, der den laufenden Lauf nach Ablauf der Befehlsfrist abbricht. */
	void starteUhr() {
		if (frist > 0 && lauf != null) {
			// Copying the run into a local makes the timer abort the run that was current when it
			// was armed, even if lauf changes later. For example, with frist 30 brecheAb(true)
			// fires after 30 s.
			Lauf aktuell = lauf;
			wecker = UHR.schedule(() -> aktuell.brecheAb(true), frist, TimeUnit.SECONDS);
		}
	}

	/** Hält den Wecker an, falls er gestellt ist. */
	private void halteUhr() {
		if (wecker != null) {
			// cancel(false) does not interrupt an abort that has already started on the timer
			// thread.
			wecker.cancel(false);
			wecker = null;
		}
	}

	/**
	 * Advances to the next result and returns true only when it is a result set; with no run it
	 * clears the state and reports the end.
	 */
	boolean weiter() throws SQLException {
		if (lauf == null) {
			menge = null;
			zaehlung = -1;
			return false;
		}
		try {
			Lauf.Stand stand = lauf.weiter();
			menge = stand == Lauf.Stand.MENGE ? lauf.menge : null;
			zaehlung = stand == Lauf.Stand.ZAEHLUNG ? lauf.zaehlung : -1;
			// Only at the real end are the timer stopped and the beendet hook run; between results
			// the timeout stays armed.
			if (stand == Lauf.Stand.ENDE) {
				halteUhr();
				beendet();
			}
			return menge != null;
		} catch (SQLException fehler) {
			// On failure the timer is stopped only if the run has already ended, so a run that
			// continues can still time out.
			if (lauf.amEnde()) {
				halteUhr();
			}
			menge = null;
			zaehlung = -1;
			throw fehler;
		}
	}

	/** Wird aufgerufen, wenn der Lauf am Ende ist; Unterklassen können hier nacharbeiten. */
	void beendet() throws SQLException {}

	@Override
	public boolean execute(String befehl) throws SQLException {
		neuerLauf();
		// The cursor path sets menge or zaehlung directly and creates no Lauf, so no timer is
		// armed.
		if (mitCursor()) {
			return oeffneCursor(escape ? Sqltext.nativ(befehl) : befehl, null);
		}
		lauf = verbindung.stapel(this,
				escape ? Sqltext.nativ(befehl) : befehl);
		starteUhr();
		// Returns whether the first result is a result set.
		return weiter();
	}

	@Override
	public ResultSet executeQuery(String befehl) throws SQLException {
		return ersteMenge(execute(befehl));
	}

	SQLServerResultSet ersteMenge(boolean hatMenge) throws SQLException {
		// Skips leading update counts until a result set appears, and stops once zaehlung is -1
		// (no more results). For "UPDATE…; SELECT…" the first step gives count 3 and the next
		// gives the set.
		while (!hatMenge && zaehlung >= 0) {
			hatMenge = weiter();
		}
		if (!hatMenge) {
			// SQLState 07005 is used when the run holds no result set at all.
			throw new SQLServerException("Die Anweisung lieferte keine Ergebnismenge", "07005", 0, null);
		}
		return menge;
	}

	@Override
	public int executeUpdate(String befehl) throws SQLException {
		// The narrowing cast wraps counts that are above Integer.MAX_VALUE.
		return (int) executeLargeUpdate(befehl);
	}

	@Override
	public long executeLargeUpdate(String befehl) throws SQLException {
		return letzteZahl(execute(befehl));
	}

	/** Die letzte Zählung einer Ergebnisfolge; Mengen dazwischen werden geschlossen. */
	long letzteZahl(boolean hatMenge) throws SQLException {
		// Closes each result set and keeps the last update count; it stops when neither is
		// present. For counts 2 and then 5 it returns 5, and with no count at all it returns 0.
		long letzte = -1;
		for (;;) {
			if (hatMenge) {
				menge.close();
			} else if (zaehlung >= 0) {
				letzte = zaehlung;
			} else {
				break;
			}
			hatMenge = weiter();
		}
		return Math.max(letzte, 0);
	}

	@Override
	public ResultSet getResultSet() {
		return menge;
	}

	@Override
	public int getUpdateCount() {
		// Counts above Integer.MAX_VALUE are capped, while -1 (no count) passes through unchanged.
		return (int) Math.min(Integer.MAX_VALUE, zaehlung);
	}

	@Override
	public long getLargeUpdateCount() {
		return zaehlung;
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		pruefeOffen();
		// The current set is closed before advancing, whatever flag the caller passed.
		if (menge != null) {
			menge.close();
		}
		return weiter();
	}

	@Override
	public boolean getMoreResults(int etikett) throws SQLException {
		// das Etikett wird nicht beachtet, die aktuelle Menge immer geschlossen
		return getMoreResults();
	}

	@Override
	public void close() throws SQLException {
		// A second close does nothing; the finally block marks the statement closed and stops the
		// timer even if closing the cursor or run throws.
		if (!geschlossen) {
			try {
				if (menge != null) {
					menge.schliesseCursor();
				}
				if (lauf != null) {
					lauf.schliesse();
				}
			} finally {
				halteUhr();
				geschlossen = true;
			}
		}
	}

	@Override
	public int getMaxFieldSize() {
		return 0;
	}

	@Override
	public void setMaxFieldSize(int groesse) {
	}

	@Override
	public int getMaxRows() {
		return hoechstzeilen;
	}

	@Override
	public void setMaxRows(int anzahl) throws SQLException {
		// SQLState HY024 is used for an invalid argument value.
		if (anzahl < 0) {
			throw new SQLServerException("maxRows ist negativ", "HY024", 0, null);
		}
		hoechstzeilen = anzahl;
	}

	@Override
	public void setEscapeProcessing(boolean an) {
		escape = an;
	}

	@Override
	public int getQueryTimeout() {
		return frist;
	}

	@Override
	public void setQueryTimeout(int sekunden) throws SQLException {
		if (sekunden < 0) {
			throw new SQLServerException("Die Befehlsfrist ist negativ", "HY024", 0, null);
		}
		frist = sekunden;
	}

	@Override
	public void cancel() {
		// A local copy is taken because lauf may be reset by the executing thread meanwhile; this
		// passes false where the timer passes true.
		Lauf laufend = lauf;
		if (laufend != null) {
			laufend.brecheAb(false);
		}
	}

	@Override
	public SQLWarning getWarnings() {
		return warnungen;
	}

	@Override
	public void clearWarnings() {
		warnungen = null;
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException("Benannte Cursor gibt es nicht");
	}

	@Override
	public void setFetchDirection(int richtung) throws SQLException {
		if (richtung != ResultSet.FETCH_FORWARD) {
			throw new SQLFeatureNotSupportedException("Nur FETCH_FORWARD");
		}
	}

	@Override
	public int getFetchDirection() {
		return ResultSet.FETCH_FORWARD;
	}

	@Override
	public void setFetchSize(int zeilen) throws SQLException {
		if (zeilen < 0) {
			throw new SQLServerException("Die Blockgrösse ist negativ", "HY024", 0, null);
		}
		blockgroesse = zeilen;
	}

	@Override
	public int getFetchSize() {
		return blockgroesse;
	}

	@Override
	public int getResultSetConcurrency() {
		return nebenlaeufigkeit;
	}

	@Override
	public int getResultSetType() {
		return art;
	}

	boolean rpc(Puffer rpcPuffer) throws SQLException {
		// Like execute, but it sends a prepared RPC buffer without escape processing.
		neuerLauf();
		lauf = verbindung.rpc(this, rpcPuffer);
		starteUhr();
		return weiter();
	}

	void setzeArt(int art, int nebenlaeufigkeit) {
		this.art = art;
		this.nebenlaeufigkeit = nebenlaeufigkeit;
	}

	boolean mitCursor() {
		return Servercursor.noetig(art, nebenlaeufigkeit);
	}

	/**
	 * Öffnet eine Menge mit Servercursor. Liefert der Server die Zeilen gleich
	 * mit, liegt die Menge vollständig im Speicher; ohne Menge bleibt die Zählung.
	 */
	boolean oeffneCursor(String befehl, List<Parameter> parameter) throws SQLException {
		// Opening the cursor gives one of three outcomes, checked in order: a live server cursor,
		// rows delivered at once, or only an update count.
		Servercursor cursor = Servercursor.oeffne(
				verbindung, this, befehl, parameter, art, nebenlaeufigkeit, blockgroesse);
		if (cursor.istCursor()) {
			// The result set fetches further rows from the server through the cursor.
			menge = SQLServerResultSet.mitCursor(this, cursor);
			zaehlung = -1;
			return true;
		}
		if (cursor.direkt != null) {
			// All rows are already present, so they are held in a fixed in-memory set.
			menge = SQLServerResultSet.fest(this, cursor.alleSpalten(), cursor.direkt);
			zaehlung = -1;
			return true;
		}
		menge = null;
		zaehlung = cursor.direktZaehlung;
		return false;
	}

	@Override
	public void addBatch(String befehl) throws SQLException {
		pruefeOffen();
		stapel.add(befehl);
	}

	@Override
	public void clearBatch() {
		stapel.clear();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		long[] zaehlungen = executeLargeBatch();
		int[] ints = new int[zaehlungen.length];
		for (int i = 0; i < zaehlungen.length; i++) {
			ints[i] = (int) zaehlungen[i];
		}
		return ints;
	}

	@Override
	public long[] executeLargeBatch() throws SQLException {
		// Each command runs as its own execution through executeLargeUpdate, so any result sets it
		// yields are closed and only its last count is kept.
		long[] zaehlungen = new long[stapel.size()];
		try {
			for (int i = 0; i < stapel.size(); i++) {
				try {
					zaehlungen[i] = executeLargeUpdate(stapel.get(i));
				} catch (SQLException fehler) {
					// Only the counts of commands before the failing one are reported. A failure
					// at i = 2 gives an array of length 2.
					int[] bisher = new int[i];
					for (int j = 0; j < i; j++) {
						bisher[j] = (int) zaehlungen[j];
					}
					throw new BatchUpdateException(fehler.getMessage(),
							fehler.getSQLState(), fehler.getErrorCode(), bisher, fehler);
				}
			}
			return zaehlungen;
		} finally {
			stapel.clear();
		}
	}

	@Override
	public Connection getConnection() {
		return verbindung;
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		// This is null unless executeUpdate with RETURN_GENERATED_KEYS produced a result set since
		// the last neuerLauf.
		if (schluessel == null) {
			throw new SQLServerException("Der Befehl verlangte keine erzeugten Schlüssel (RETURN_GENERATED_KEYS)",
					"HY000", 0, null);
		}
		return schluessel;
	}

	/** Führt den Befehl mit angehängtem SCOPE_IDENTITY() aus und liefert die letzte Zählung. */
	long mitSchluessel(String befehl) throws SQLException {
		// The appended select's set is closed by letzteZahl, so this does not fill schluessel.
		return letzteZahl(execute(befehl + "\nSELECT SCOPE_IDENTITY() AS GENERATED_KEYS"));
	}

	void merkeSchluessel(SQLServerResultSet angehangen) throws SQLException {
		// Each row's first column is copied as a BigDecimal into memory, so the keys outlive the
		// live set once weiter moves on.
		List<Object[]> zeilen = new ArrayList<>();
		while (angehangen.next()) {
			zeilen.add(new Object[]{angehangen.getBigDecimal(1)});
		}
		// eine Spalte decimal(38, 0)
		Spalte schluesselspalte = new Spalte();
		schluesselspalte.name = "GENERATED_KEYS";
		schluesselspalte.typ = Typen.DECIMALN;
		schluesselspalte.laenge = 17;
		schluesselspalte.praezision = 38;
		schluesselspalte.skala = 0;
		schluesselspalte.merkmale = 1;
		// Each call replaces schluessel, so if several sets arrive only the last one's rows
		// remain.
		schluessel = SQLServerResultSet.fest(this, new Spalte[]{schluesselspalte}, zeilen);
	}

	// hängt SELECT SCOPE_IDENTITY() an und merkt sich dessen Menge als erzeugte Schlüssel
	@Override
	public int executeUpdate(String befehl, int erzeugteSchluessel) throws SQLException {
		// Any other flag takes the plain update path, and no keys are recorded.
		if (erzeugteSchluessel != Statement.RETURN_GENERATED_KEYS) {
			return executeUpdate(befehl);
		}
		boolean hatMenge = execute(befehl + "\nSELECT SCOPE_IDENTITY() AS GENERATED_KEYS");
		long letzte = -1;
		for (;;) {
			if (hatMenge) {
				// The set is read to its end here; weiter then moves on to the next result.
				merkeSchluessel(menge);
			} else if (zaehlung >= 0) {
				letzte = zaehlung;
			} else {
				break;
			}
			hatMenge = weiter();
		}
		// Returns 0 when there was no count; the cast wraps values above Integer.MAX_VALUE.
		return (int) Math.max(0, letzte);
	}

	@Override
	public int executeUpdate(String befehl, int[] indizes) throws SQLException {
		// jeglicher Schlüssel-Wunsch folgt RETURN_GENERATED_KEYS
		return executeUpdate(befehl, Statement.RETURN_GENERATED_KEYS);
	}

	@Override
	public int executeUpdate(String befehl, String[] namen) throws SQLException {
		return executeUpdate(befehl, Statement.RETURN_GENERATED_KEYS);
	}

	@Override
	public boolean execute(String befehl, int erzeugteSchluessel) throws SQLException {
		// The key flag is ignored, so execute never records generated keys.
		return execute(befehl);
	}

	@Override
	public boolean execute(String befehl, int[] indizes) throws SQLException {
		return execute(befehl);
	}

	@Override
	public boolean execute(String befehl, String[] namen) throws SQLException {
		return execute(befehl);
	}

	@Override
	public int getResultSetHoldability() {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public boolean isClosed() {
		return geschlossen;
	}

	@Override
	public void setPoolable(boolean poolbar) {
		// Pooling wird nicht unterstützt
	}

	@Override
	public boolean isPoolable() {
		return false;
	}

	@Override
	public void closeOnCompletion() {
		schliessenNachMenge = true;
	}

	@Override
	public boolean isCloseOnCompletion() {
		return schliessenNachMenge;
	}

	@Override
	public <T> T unwrap(Class<T> art) throws SQLException {
		// Only this object itself can be unwrapped; there is no inner delegate.
		if (art.isInstance(this)) {
			return art.cast(this);
		}
		throw new SQLException("Keine Umhüllung von " + art.getName());
	}

	@Override
	public boolean isWrapperFor(Class<?> art) {
		return art.isInstance(this);
	}
}
