/*
 * Runs JDBC callable statements over the TDS session. Text in the {call …} form is parsed into a
 * procedure name and a list of ? slots and sent as an RPC; any other text goes through the
 * prepared-statement path of the base class. Setters and registerOutParameter fill the shared
 * parameter list, by index or by name through benannt, and schicke sends the current values.
 * Output values reach the parameters only in beendet, which ausgabe triggers after closing and
 * skipping any pending result sets, so reading an output ends result-set reading. Getters convert
 * the stored value and column through Wandler and record wasNull.
 */
package org.brivoro.ksql.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.brivoro.ksql.jdbc.tds.Antwort;
import org.brivoro.ksql.jdbc.tds.Sitzung;
import org.brivoro.ksql.jdbc.tds.Spalte;
import org.brivoro.ksql.jdbc.tds.Typen;
import org.brivoro.ksql.jdbc.tds.Wertschreiber;

/**
 * <b>CallableStatement</b> führt in SQL Server eine <i>gespeicherte
 * Prozedur</i> aus oder eine <i>Anweisungsfolge</i> mit ? Parametern.
 *
 * <p>
 *
 * Der Aufruf geht so:
 *
 * <pre>
 * CallableStatement k = con.prepareCall("{call meineProzedur(?, ?, ?)}");
 * k.setString(1, "SQL Server");
 * k.setInt(2, 202411);
 * k.registerOutParameter(3, Types.INTEGER);
 * k.execute();
 * int x = k.getInt(3);
 * </pre>
 *
 * Die Parameter der Prozedur heißen
 * <nobr><span style="font-family:monospace">?, ?, ?, …</span></nobr>
 * und werden von links nach rechts numeriert. In der Parameterliste dürfen
 * keine Konstanten stehen, sondern immer nur <nobr><span
 * style="font-family:monospace">?</span></nobr>.
 *
 * <p>
 *
 * Hat der Aufruf einen Rückgabewert, so ist er der erste Parameter:
 *
 * <pre>
 * {? = call füllezuliste(?, ?)}
 * </pre>
 *
 * <p>
 *
 * Die Parameter, die bei <b>registerOutParameter</b> gemeldet werden,
 * liefern nach dem Ende der Ausführung ihre Werte über die Methoden für den
 * Rückgabetyp wie <b>getInt</b> zurück. Benannte Parameter dürfen mit oder
 * ohne führendes @ angegeben werden.
 *
 * <p>
 *
 * Die Ausgabewerte kommen erst nach den ResultSets des Aufrufs. Wer einen
 * Ausgabewert abfragt, schließt die noch offenen ResultSets.
 */
public final class SQLServerCallableStatement extends SQLServerPreparedStatement
        implements CallableStatement {

    /** Name der Prozedur oder null, falls der Befehl keine call-Anweisung ist. */
    private final String prozedur;

    /** Ob die Prozedur einen „Rückgabewert“ wie von einer Funktion hat. */
    private final boolean rueckgabe;

    /** Ob die Ausgabewerte des letzten Laufs schon übernommen sind. */
    private boolean ausgabenGelesen;

    /** Ob der zuletzt geholte Ausgabewert <b>null</b> war. */
    private boolean warNull;

    /**
     * Wird von der Verbindung aus erzeugt. Ist der Text ein Aufruf
     * {call …}, so werden seine Parameter hier angelegt.
     */
    SQLServerCallableStatement(final SQLServerConnection con, final String s)
                               throws SQLException {
        // For a call, the base receives an empty text, and the parameter list is cleared and
        // rebuilt below from the parsed call; istAufruf parses the text here and Sqltext.aufruf
        // parses it again on the next line.
        super(con, istAufruf(s) ? "" : s, false);

        // Ist der Text ein Aufruf {call …}?
        Sqltext.Aufruf a = Sqltext.aufruf(s);

        // A text that is not a call leaves prozedur null, which makes schicke defer entirely to
        // the base, so the object then acts as a prepared statement with output getters.
        if (a == null) {
            prozedur = null;
            rueckgabe = false;
        } else {
            prozedur = a.name();
            rueckgabe = a.rueckgabe();

            // Die Parameter aus dem Aufruf übernehmen.

            parameter.clear();

            // The return slot is output only, typed INTEGER and named @RETURN_VALUE; pruefeGesetzt
            // and beendet use that name to tell it apart, and because it is marked as output,
            // benannt never hands it to a caller's name.
            if (rueckgabe) {
                Parameter r = new Parameter("@RETURN_VALUE");

                r.aus = true;
                r.ein = false;
                r.ausTyp = Types.INTEGER;

                parameter.add(r);
            }

            // A call without an argument list yields a null list, treated here as empty, so {call
            // p} gets no slots beyond the optional return slot. Example: {? = call f(?, ?)} ends
            // with three slots: the return slot at 1 and inputs at 2 and 3.
            for (String p : a.argumente() == null
                            ? List.<String>of()
                            : a.argumente()) {

                // Als Argument ist nur ? erlaubt.

                if (!p.equals("?"))
                    throw new SQLServerException("Ein Aufruf {call …} nimmt nur ? als Argument ("
                                                 + p + ")", "HY000", 0, null);

                // Each ? becomes an unnamed slot; the empty name marks it as free for the first
                // named setter or registration whose name is not yet known.
                parameter.add(new Parameter("")); // ein, aber nicht aus
            }
        }
    }

    /**
     * Ob der Text ein Aufruf {call …} ist.
     */
    private static boolean istAufruf(final String s) {
        // Parses the whole text just to test its form; the parse result is discarded.
        return Sqltext.aufruf(s) != null;
    }

    /**
     * Liefert die Nummer eines benannten Parameters. Ein noch unbekannter Name
     * geht an den ersten unbenannten, noch nicht gesetzten Eingabeparameter
     * oder wird als neuer Parameter angehängt.
     */
    int benannt(final String name) throws SQLException {
        // Names are compared case-insensitively after a leading @ is added when absent, so
        // "total", "@total" and "@TOTAL" resolve to the same slot; the returned number is 1-based
        // like JDBC indices.
        pruefeOffen();

        String n = name.startsWith("@")
                   ? name
                   : "@" + name;

        // Schon bekannt?

        for (int i = 0; i < parameter.size(); i++)
            if (parameter.get(i).name.equalsIgnoreCase(n))
                return i + 1;

        // Sonst der erste unbenannte, freie Eingabeparameter.

        for (int i = 0; i < parameter.size(); i++) {
            // Only a slot with no name, no value and no output registration can take the name.
            // Example: {call p(?, ?)} with setInt("a", 1) then setInt("b", 2) names slot 1 @a and
            // returns 1, then skips the named slot 1 and names slot 2 @b, returning 2; a third
            // name @c finds no free slot and is appended as 3.
            Parameter p = parameter.get(i);

            if (p.name.isEmpty() && !p.gesetzt && !p.aus) {
                p.name = n;

                return i + 1;
            }
        }

        // An appended slot extends the list past what the call text declared; schicke passes it
        // along with the others, since it sends every slot but the return slot.
        parameter.add(new Parameter(n));

        return parameter.size();
    }

    /**
     * Findet einen benannten Parameter, der schon bekannt sein muß.
     */
    private int gefunden(final String name) throws SQLException {
        // Unlike benannt, this lookup never creates or claims a slot, so every named getter fails
        // with SQLState 07009 for a name that no setter or registration has introduced.
        String n = name.startsWith("@")
                   ? name
                   : "@" + name;

        for (int i = 0; i < parameter.size(); i++)
            if (parameter.get(i).name.equalsIgnoreCase(n))
                return i + 1;

        throw new SQLServerException("Den Parameter " + n + " gibt es nicht", "07009", 0, null);
    }

    /**
     * Schickt den Befehl. Ein Aufruf {call …} geht als RPC an die Prozedur,
     * sonst geht es wie bei einem PreparedStatement.
     */
    @Override
    boolean schicke() throws SQLException {
        // Clearing the read flag and every previous output value first means a getter after this
        // run can never return a value left over from an earlier run, on the non-call path too.
        ausgabenGelesen = false;

        for (Parameter p : parameter)
            p.ausWert = null;

        if (prozedur == null) {
            return super.schicke();
        }

        // neuerLauf comes before pruefeGesetzt, and the check runs in its overridden form, which
        // first gives unset output slots a typed NULL.
        neuerLauf();
        pruefeGesetzt();

        // Der erste Parameter ist für den Rückgabewert, falls es ihn gibt.
        // Übergeben wird er aber nicht.

        List<Parameter> a = rueckgabe
                            ? parameter.subList(1, parameter.size())
                            : parameter;

        // a is a view over parameter that skips the return slot, so the encryption steps and the
        // RPC below work on the same Parameter objects that the getters later read.
        Sitzung s = verbindung.kern().sitzung;

        // Always Encrypted: the call is described as EXEC of the procedure, and the parameters
        // that the description names are encrypted, as for a prepared statement.
        Spaltenverschluesselung verschluesselung = verbindung.spaltenverschluesselung();
        String aufruf = null;
        // Encryption applies only when the connection has column encryption, at least one
        // parameter is passed, and Spaltenverschluesselung.istProzedur accepts the procedure name;
        // otherwise aufruf stays null and laufe receives null for it.
        if (verschluesselung != null && !a.isEmpty() && Spaltenverschluesselung.istProzedur(prozedur)) {
            // Exact lengths are fixed on every parameter before the EXEC text is built, described
            // and encrypted, in that order; the ciphers that beendet later uses to decrypt outputs
            // come from this description.
            for (Parameter p : a)
                p.genaueLaenge();
            aufruf = Spaltenverschluesselung.aufruf(prozedur, a);
            verschluesselung.beschreibe(verbindung, aufruf, a);
            verschluesselung.verschluessleAlle(a, s.zeichensatz);
        }

        // The RPC request is built from the procedure name, the passed parameters without the
        // return slot, and the session's collation and character set; the resulting run is kept in
        // lauf, which ausgabe and beendet read.
        lauf = verbindung.rpc(this, Parameter.prozedur(prozedur, a,
                                                       s.sortierung,
                                                       s.zeichensatz));

        return laufe(verschluesselung, aufruf, a, false, null);
    }

    /**
     * Übernimmt die Ausgabewerte und den Rückgabestatus des Laufs in die
     * Parameter, einmal je Lauf.
     */
    @Override
    void beendet() throws SQLException {
        // Runs at most once per run: the flag, reset in schicke, stops a second call from
        // overwriting values, and with no run yet nothing happens.
        if (lauf == null || ausgabenGelesen) return;

        ausgabenGelesen = true;

        // i counts only the values that found no parameter by name, so named matches do not use up
        // positions among the output slots.
        int i = 0;

        for (Antwort.Rueckgabewert w : lauf.rueckgabewerte) {

            // Zuerst nach dem Namen suchen.

            Parameter p = null;

            // A name match needs a slot registered as output with a non-empty name, compared
            // case-insensitively to the name the server sends back.
            for (Parameter q : parameter)
                if (q.aus && !q.name.isEmpty()
                    && q.name.equalsIgnoreCase(w.name())) {
                    p = q;

                    break;
                }

            // Sonst nach der Stelle unter den Ausgabeparametern ohne den
            // Rückgabewert.

            if (p == null) {
                // Positional fallback: the i-th unmatched value goes to the i-th output slot in
                // list order, skipping @RETURN_VALUE. Example: slots @RETURN_VALUE, out 2 and out
                // 3 with two values whose names no slot carries: the first takes j=0 at slot 2,
                // the second j=1 at slot 3; a third would find no slot and be dropped.
                int j = 0;

                for (Parameter q : parameter)
                    if (q.aus && !q.name.equals("@RETURN_VALUE"))
                        if (j++ == i) {
                            p = q;

                            break;
                        }
                i++;
            }

            if (p != null) { // ohne passenden Parameter wird der Wert verworfen
                Object wert = w.wert();
                // An encrypted output value arrives as its ciphertext; the parameter's cipher from
                // the description holds its key.
                if (w.spalte().leitung != null && wert instanceof byte[] chiffrat)
                    wert = verbindung.entschluessleAusgabe(w.spalte(), p.chiffre, chiffrat);
                // Each output is stored as a pair of value and column description; ausgabe returns
                // this pair, and wert and spalte each take one entry of it.
                p.ausWert = new Object[] { wert, w.spalte() };
            }
        }

        // Der Rückgabestatus der Prozedur geht in den ersten Parameter.

        if (rueckgabe && lauf.rueckgabestatus != null) {
            // The return status arrives without a column, so a bare column typed INT4 is made for
            // it and the getters can convert it like any integer output; with no return slot or no
            // status, the first slot keeps the null entry set in schicke.
            Spalte s = new Spalte();

            s.typ = Typen.INT4;
            parameter.get(0).ausWert = new Object[] {
                                                    lauf.rueckgabestatus,
                                                    s };
        }
    }

    /**
     * Holt für einen Ausgabeparameter Wert und Spaltenbeschreibung. Noch
     * offene ResultSets werden dazu geschlossen und übersprungen.
     */
    private Object[] ausgabe(final int i) throws SQLException {
        // Preconditions are checked in order: the slot must be registered as output (07009), then
        // the statement must have run (HY010).
        Parameter p = p(i);

        if (!p.aus)
            throw new SQLServerException("Der Parameter " + i
                                         + " ist kein Ausgabeparameter (registerOutParameter)", "07009",
                                         0, null);

        if (null == lauf)
            throw new SQLServerException("Der Befehl ist noch nicht ausgeführt", "HY010", 0, null);

        // Output values follow all result sets, so each pending result set is closed and skipped
        // until the run is at its end; rows not yet read can no longer be read afterwards.
        while (!lauf.amEnde()) {
            if (null != getResultSet()) getResultSet().close();
            weiter();
        }

        // beendet is called here explicitly, so outputs are taken over even when the caller never
        // stepped through the results; later calls find the flag set and return the pair already
        // stored.
        beendet();

        return (Object[]) p.ausWert;
    }

    /**
     * Nimmt den Wert eines Ausgabeparameters und merkt sich, ob er null war.
     */
    private Object wert(final int i) throws SQLException {
        // An output slot that got no value from the run has a null pair and reads as SQL NULL,
        // which sets warNull.
        Object[] eintrag = ausgabe(i);
        Object v = eintrag == null ? null : eintrag[0];

        warNull = v == null;

        return v;
    }

    /**
     * Nimmt die Beschreibung einer Spalte.
     */
    private Spalte spalte(final int i) throws SQLException {
        // Getters that also need the column call ausgabe twice, once through wert and once here;
        // the second call finds the run at its end and beendet returns at once, so it only fetches
        // the stored pair. A missing pair yields an empty column description.
        Object[] eintrag = ausgabe(i);

        return eintrag == null
               ? new Spalte()
               : (Spalte) eintrag[1];
    }

    @Override
    public void registerOutParameter(final int nr, final int typ) throws SQLException {
        // Registering makes the slot an output; if no value was set beforehand, the slot also
        // stops being sent as input, while a slot set earlier keeps its input flag as it was.
        Parameter p = p(nr);

        p.aus = true;
        p.ausTyp = typ;

        // Ein nicht gesetzter Ausgabeparameter geht nicht als Eingabe mit.

        if (!p.gesetzt) p.ein = false;
    }

    @Override
    public void registerOutParameter(final int nr, final int typ, final int ndec)
                                     throws SQLException {
        // The scale is stored after the type; pruefeGesetzt passes it on only when it is zero or
        // more.
        registerOutParameter(nr, typ);

        Parameter p = p(nr);

        p.ausSkala = ndec;
    }

    @Override
    public void registerOutParameter(final int nr,
                                     final int typ,
                                     final String name) throws SQLException {
        registerOutParameter(nr, typ);

        // Ist noch kein Wert gesetzt, wird der Parameter mit dem angegebenen
        // Typ deklariert.

        Parameter p = p(nr);

        // The type name takes effect only on a slot with no value yet and is parsed by
        // Typangabe.lies, with unparseable text failing as HY004. The slot then gets an art built
        // from that declaration text and a null value, and because art is no longer null,
        // pruefeGesetzt skips it.
        if (!p.gesetzt && name != null) {
            Typangabe a = Typangabe.lies(name);

            if (a == null)
                throw new SQLServerException("„" + name + "“ ist kein Typ", "HY004", 0, null);

            p.art = Wertschreiber.Art.von("nvarchar", -1, 0, 0).als(a.text);
            p.wert = null;
        }
    }

    /**
     * Setzt alle nicht gesetzten Ausgabeparameter ohne Deklaration auf NULL
     * ihres Ausgabetyps, bevor die Prüfung des PreparedStatement läuft.
     */
    @Override
    void pruefeGesetzt() throws SQLException {
        // Only output slots with no value, no art and other than the return slot are typed here.
        // The type is the registered output type, but Types.OTHER, which typnummer yields for an
        // SQLType without a vendor number, is sent as NVARCHAR; the scale goes along only when it
        // is zero or more.
        for (Parameter p : parameter) {

            if (!p.aus || p.gesetzt || p.art != null || p.name.equals("@RETURN_VALUE"))
                continue;

            p.setze(null, p.ausTyp == Types.OTHER
                          ? Types.NVARCHAR
                          : p.ausTyp, null, p.ausSkala >= 0
                                            ? p.ausSkala
                                            : null, verbindung.unicode());

            // Both flags are reset after setze so the slot keeps counting as a pure output whose
            // value the caller never supplied, and the next run types it again in the same way.
            p.gesetzt = false;
            p.ein = false;
        }

        // The base check runs last, after every unset output slot has its typed NULL.
        super.pruefeGesetzt();
    }

    @Override
    public boolean wasNull() {
        // Reflects only the last value read through wert, whichever parameter it came from.
        return warNull;
    }

    @Override
    public String getString(final int i) throws SQLException {
        return Wandler.text(wert(i), spalte(i));
    }

    @Override
    public boolean getBoolean(final int i) throws SQLException {
        return Wandler.wahr(wert(i));
    }

    @Override
    public byte getByte(final int i) throws SQLException {
        // The accepted range is -128 to 255, and the cast wraps the upper half: an output of 200
        // passes the check and returns (byte) -56.
        return (byte) Wandler.ganz(wert(i), Byte.MIN_VALUE, 0xFF, "byte");
    }

    @Override
    public short getShort(final int i) throws SQLException {
        return (short) Wandler.ganz(wert(i), Short.MIN_VALUE, Short.MAX_VALUE, "short");
    }

    @Override
    public int getInt(final int i) throws SQLException {
        return (int) Wandler.ganz(wert(i), Integer.MIN_VALUE, Integer.MAX_VALUE, "int");
    }

    @Override
    public long getLong(final int i) throws SQLException {
        return Wandler.ganz(wert(i), Long.MIN_VALUE, Long.MAX_VALUE, "long");
    }

    @Override
    public float getFloat(final int i) throws SQLException {
        // The value is converted as a double and then narrowed, so a double beyond the float range
        // becomes infinity.
        return (float) Wandler.doppelt(wert(i));
    }

    @Override
    public double getDouble(final int i) throws SQLException {
        return Wandler.doppelt(wert(i));
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(final int i, final int nk) throws SQLException {
        // Rounds half up to the requested scale: 2.345 with nk 2 gives 2.35, and 2.344 gives 2.34;
        // a null output stays null.
        BigDecimal b = getBigDecimal(i);

        return b == null
               ? null
               : b.setScale(nk, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(final int i) throws SQLException {
        return Wandler.bytes(wert(i));
    }

    @Override
    public Date getDate(final int i) throws SQLException {
        // The date and time getters without a calendar go through Wandler.lokal and keep only the
        // date or the time of day; a null output returns null before any conversion.
        Object w = wert(i);

        return w == null
               ? null
               : Date.valueOf(Wandler.lokal(w).toLocalDate());
    }

    @Override
    public Time getTime(final int i) throws SQLException {
        Object w = wert(i);

        return w == null
               ? null
               : Wandler.zeit(Wandler.lokal(w).toLocalTime());
    }

    @Override
    public Timestamp getTimestamp(final int i) throws SQLException {
        // A null calendar is passed on; the calendar variants below use the same conversion and
        // wrap the timestamp's milliseconds in a Date or Time.
        return Wandler.zeitstempel(wert(i), null);
    }

    @Override
    public Object getObject(final int i) throws SQLException {
        Object w = wert(i);
        Spalte s = spalte(i);

        // Ein als Text gelieferter Wert eines deklarierten Typs wird nach
        // diesem Typ gelesen.

        Parameter p = p(i);

        // A text value is parsed by the declared type only when the slot has a declaration, for
        // example from registerOutParameter with a type name, and Typangabe can read it; a text
        // that does not fit the type fails as SQLState 22018.
        if (w instanceof String && p.art != null && p.art.deklaration() != null) {
            Typangabe t = Typangabe.lies(p.art.deklaration());

            if (t != null) {
                try {
                    return Textform.wert((String) w, t, 0);
                } catch (RuntimeException e) {
                    throw new SQLServerException("Der Ausgabewert hat nicht die Form seines Typs: "
                                                 + e.getMessage(), "22018", 0, e);
                }
            }
        }

        // Other values, and text whose declaration is not readable, go to Wandler.objekt together
        // with the column description.
        return Wandler.objekt(w, s);
    }

    @Override
    public BigDecimal getBigDecimal(final int i) throws SQLException {
        return Wandler.dezimal(wert(i));
    }

    @Override
    public Object getObject(final int i, final Map<String, Class<?>> vs) throws SQLException {
        // The type map is ignored.
        return getObject(i);
    }

    @Override
    public Ref getRef(final int i) throws SQLException {
        throw new SQLFeatureNotSupportedException("REF gibt es nicht");
    }

    @Override
    public Blob getBlob(final int i) throws SQLException {
        // Goes through getBytes, so a null output gives null; otherwise the bytes are wrapped in a
        // KsqlBlob.
        byte[] b = getBytes(i);

        return b == null
               ? null
               : new KsqlBlob(b);
    }

    @Override
    public Clob getClob(final int i) throws SQLException {
        // CLOB and NCLOB both come from the text form through getString, so both return a
        // KsqlClob, or null for a null output.
        return getNClob(i);
    }

    @Override
    public Array getArray(final int i) throws SQLException {
        Object z = getObject(i);

        // Only null, or a value that getObject already produced as an Array, is accepted; anything
        // else raises the error that Wandler.falsch builds.
        if (!(z == null || z instanceof Array))
            throw Wandler.falsch(z, "Array");

        return (Array) z;
    }

    @Override
    public Date getDate(final int i, final Calendar kal) throws SQLException {
        Timestamp z = Wandler.zeitstempel(wert(i), kal);

        return z == null
               ? null
               : new Date(z.getTime());
    }

    @Override
    public Time getTime(final int i, final Calendar kal) throws SQLException {
        Timestamp z = Wandler.zeitstempel(wert(i), kal);

        return z == null
               ? null
               : new Time(z.getTime());
    }

    @Override
    public Timestamp getTimestamp(final int i, final Calendar kal) throws SQLException {
        return Wandler.zeitstempel(wert(i), kal);
    }

    @Override
    public URL getURL(final int i) throws SQLException {
        throw new SQLFeatureNotSupportedException("DATALINK gibt es nicht");
    }

    @Override
    public RowId getRowId(final int i) throws SQLException {
        throw new SQLFeatureNotSupportedException("ROWID gibt es nicht");
    }

    @Override
    public NClob getNClob(final int i) throws SQLException {
        String z = getString(i);

        return z == null
               ? null
               : new KsqlClob(z);
    }

    @Override
    public SQLXML getSQLXML(final int i) throws SQLException {
        throw new SQLFeatureNotSupportedException("SQLXML: getString nehmen");
    }

    @Override
    public String getNString(final int i) throws SQLException {
        return getString(i);
    }

    @Override
    public Reader getNCharacterStream(final int i) throws SQLException {
        return getCharacterStream(i);
    }

    @Override
    public Reader getCharacterStream(final int i) throws SQLException {
        final String s = getString(i);

        return s == null
               ? null
               : new StringReader(s);
    }

    @Override
    public <T> T getObject(final int i, final Class<T> c) throws SQLException {
        // getObject runs first; null or an instance of the requested class is cast directly,
        // otherwise the value and column are read again and converted by Wandler.alsKlasse. The
        // second read sets warNull again from the same stored value.
        Object o = getObject(i);

        return o == null || c.isInstance(o)
               ? c.cast(o)
               : Wandler.alsKlasse(wert(i), spalte(i), c);
    }

    private static int typnummer(final SQLType t) {
        // An SQLType without a vendor number maps to Types.OTHER; for JDBCType the vendor number
        // is the java.sql.Types constant, so JDBCType.INTEGER yields 4, which is Types.INTEGER.
        Integer n = t.getVendorTypeNumber();

        return n == null
               ? Types.OTHER
               : n;
    }

    /**
     * Liefert den Namen der aufgerufenen Prozedur oder null, falls der Befehl
     * kein Aufruf ist.
     */
    public String getProcedureName() {
        return prozedur;
    }

    public void setObject(final String n,
                          final Object w,
                          final int typ,
                          final Integer nsk,
                          final int nk)
                          throws SQLException {
        // Named form of the five-argument setObject; like every named setter, it first resolves or
        // claims a slot through benannt.
        setObject(benannt(n), w, typ, nsk, nk);
    }

    /**
     * Setzt den benannten Parameter auf NULL mit der angegebenen Deklaration.
     */
    public void setNull(final String n, final String deklaration) throws SQLException {
        // Sets the slot to NULL with Types.OTHER and the given declaration text.
        setNull(benannt(n), Types.OTHER, deklaration);
    }

    @Override
    public void setAsciiStream(final String spalte, final InputStream in, final int laenge)
                               throws SQLException {
        // All named setters from here on pass the name to benannt and then call the indexed form,
        // so a name can claim a free unnamed ? slot or append a new one, and each first checks
        // that the statement is open.
        setAsciiStream(benannt(spalte), in, laenge);
    }

    @Override
    public void setBinaryStream(final String spalte, final InputStream in, final int laenge)
                                throws SQLException {
        setBinaryStream(benannt(spalte), in, laenge);
    }

    @Override
    public void setCharacterStream(final String spalte,
                                   final Reader r,
                                   final int laenge)
                                   throws SQLException {
        setCharacterStream(benannt(spalte), r, laenge);
    }

    @Override
    public void setAsciiStream(final String spalte, final InputStream in, final long laenge)
                               throws SQLException {
        setAsciiStream(benannt(spalte), in, laenge);
    }

    @Override
    public void setBinaryStream(final String spalte, final InputStream in, final long laenge)
                                throws SQLException {
        setBinaryStream(benannt(spalte), in, laenge);
    }

    @Override
    public void setCharacterStream(final String spalte,
                                   final Reader r,
                                   final long laenge)
                                   throws SQLException {
        setCharacterStream(benannt(spalte), r, laenge);
    }

    @Override
    public void setAsciiStream(final String spalte, final InputStream in)
                               throws SQLException {
        setAsciiStream(benannt(spalte), in);
    }

    @Override
    public void setBinaryStream(final String spalte, final InputStream in)
                                throws SQLException {
        setBinaryStream(benannt(spalte), in);
    }

    @Override
    public void setCharacterStream(final String spalte, final Reader r)
                                   throws SQLException {
        setCharacterStream(benannt(spalte), r);
    }

    @Override
    public void setNCharacterStream(final String spalte, final Reader r, final long laenge)
                                    throws SQLException {
        setNCharacterStream(benannt(spalte), r, laenge);
    }

    @Override
    public void setNCharacterStream(final String spalte, final Reader r) throws SQLException {
        setNCharacterStream(benannt(spalte), r);
    }

    @Override
    public void setNClob(final String spalte, final Reader r, final long laenge)
                         throws SQLException {
        setNClob(benannt(spalte), r, laenge);
    }

    @Override
    public void setNClob(final String spalte, final Reader r) throws SQLException {
        setNClob(benannt(spalte), r);
    }

    @Override
    public void setClob(final String spalte, final Reader r, final long laenge) throws SQLException {
        setClob(benannt(spalte), r, laenge);
    }

    @Override
    public void setClob(final String spalte, final Reader r) throws SQLException {
        setClob(benannt(spalte), r);
    }

    @Override
    public void setBlob(final String n, final InputStream in, final long laenge)
                        throws SQLException {
        setBlob(benannt(n), in, laenge);
    }

    @Override
    public void setBlob(final String n, final InputStream in) throws SQLException {
        setBlob(benannt(n), in);
    }

    @Override
    public void setObject(final String n, final Object wert, final int typ)
                          throws SQLException {
        setObject(benannt(n), wert, typ);
    }

    @Override
    public void setObject(final String n, final Object wert, final int typ, final int nk)
                          throws SQLException {
        setObject(benannt(n), wert, typ, nk);
    }

    @Override
    public void setObject(final String n, final Object wert, final SQLType typ)
                          throws SQLException {
        setObject(benannt(n), wert, typ);
    }

    @Override
    public void setObject(final String n, final Object wert, final SQLType typ, final int nk)
                          throws SQLException {
        setObject(benannt(n), wert, typ, nk);
    }

    @Override
    public void setDate(final String n, final Date wert, final Calendar kal)
                        throws SQLException {
        setDate(benannt(n), wert, kal);
    }

    @Override
    public void setTime(final String n, final Time wert, final Calendar kal)
                        throws SQLException {
        setTime(benannt(n), wert, kal);
    }

    @Override
    public void setTimestamp(final String n, final Timestamp wert, final Calendar kal)
                             throws SQLException {
        setTimestamp(benannt(n), wert, kal);
    }

    @Override
    public void setNull(final String n, final int typ) throws SQLException {
        setNull(benannt(n), typ);
    }

    @Override
    public void setNull(final String n, final int typ, final String deklaration)
                        throws SQLException {
        setNull(benannt(n), typ, deklaration);
    }

    @Override
    public void setURL(final String n, final URL wert) throws SQLException {
        setURL(benannt(n), wert);
    }

    @Override
    public void setBoolean(final String n, final boolean wert) throws SQLException {
        setBoolean(benannt(n), wert);
    }

    @Override
    public void setByte(final String n, final byte wert) throws SQLException {
        setByte(benannt(n), wert);
    }

    @Override
    public void setShort(final String n, final short wert) throws SQLException {
        setShort(benannt(n), wert);
    }

    @Override
    public void setInt(final String n, final int wert) throws SQLException {
        setInt(benannt(n), wert);
    }

    @Override
    public void setLong(final String n, final long wert) throws SQLException {
        setLong(benannt(n), wert);
    }

    @Override
    public void setFloat(final String n, final float wert) throws SQLException {
        setFloat(benannt(n), wert);
    }

    @Override
    public void setDouble(final String n, final double wert) throws SQLException {
        setDouble(benannt(n), wert);
    }

    @Override
    public void setBigDecimal(final String n, final BigDecimal wert) throws SQLException {
        setBigDecimal(benannt(n), wert);
    }

    @Override
    public void setString(final String n, final String wert) throws SQLException {
        setString(benannt(n), wert);
    }

    @Override
    public void setBytes(final String n, final byte[] wert) throws SQLException {
        setBytes(benannt(n), wert);
    }

    @Override
    public void setDate(final String n, final Date wert) throws SQLException {
        setDate(benannt(n), wert);
    }

    @Override
    public void setTime(final String n, final Time wert) throws SQLException {
        setTime(benannt(n), wert);
    }

    @Override
    public void setTimestamp(final String n, final Timestamp wert) throws SQLException {
        setTimestamp(benannt(n), wert);
    }

    @Override
    public void setRowId(final String n, final RowId wert) throws SQLException {
        setRowId(benannt(n), wert);
    }

    @Override
    public void setNString(final String n, final String wert) throws SQLException {
        setNString(benannt(n), wert);
    }

    @Override
    public void setNClob(final String n, final NClob wert) throws SQLException {
        setNClob(benannt(n), wert);
    }

    @Override
    public void setClob(final String n, final Clob wert) throws SQLException {
        setClob(benannt(n), wert);
    }

    @Override
    public void setBlob(final String n, final Blob wert) throws SQLException {
        setBlob(benannt(n), wert);
    }

    @Override
    public void setSQLXML(final String n, final SQLXML wert) throws SQLException {
        setSQLXML(benannt(n), wert);
    }

    @Override
    public void setObject(final String n, final Object wert) throws SQLException {
        setObject(benannt(n), wert);
    }

    @Override
    public String getString(final String n) throws SQLException {
        // The named getters use gefunden, never benannt, so reading by name cannot add or rename a
        // slot; the indexed getter then performs the output and run checks.
        return getString(gefunden(n));
    }

    @Override
    public boolean getBoolean(final String n) throws SQLException {
        return getBoolean(gefunden(n));
    }

    @Override
    public byte getByte(final String n) throws SQLException {
        return getByte(gefunden(n));
    }

    @Override
    public short getShort(final String n) throws SQLException {
        return getShort(gefunden(n));
    }

    @Override
    public int getInt(final String n) throws SQLException {
        return getInt(gefunden(n));
    }

    @Override
    public long getLong(final String n) throws SQLException {
        return getLong(gefunden(n));
    }

    @Override
    public float getFloat(final String n) throws SQLException {
        return getFloat(gefunden(n));
    }

    @Override
    public double getDouble(final String n) throws SQLException {
        return getDouble(gefunden(n));
    }

    @Override
    public byte[] getBytes(final String n) throws SQLException {
        return getBytes(gefunden(n));
    }

    @Override
    public Date getDate(final String n) throws SQLException {
        return getDate(gefunden(n));
    }

    @Override
    public Time getTime(final String n) throws SQLException {
        return getTime(gefunden(n));
    }

    @Override
    public Timestamp getTimestamp(final String n) throws SQLException {
        return getTimestamp(gefunden(n));
    }

    @Override
    public Object getObject(final String n) throws SQLException {
        return getObject(gefunden(n));
    }

    @Override
    public BigDecimal getBigDecimal(final String n) throws SQLException {
        return getBigDecimal(gefunden(n));
    }

    @Override
    public Ref getRef(final String n) throws SQLException {
        // An unknown name fails with 07009 in gefunden before the unsupported-feature error is
        // reached; the same holds for getURL, getRowId and getSQLXML by name.
        return getRef(gefunden(n));
    }

    @Override
    public Blob getBlob(final String n) throws SQLException {
        return getBlob(gefunden(n));
    }

    @Override
    public Clob getClob(final String n) throws SQLException {
        return getClob(gefunden(n));
    }

    @Override
    public Array getArray(final String n) throws SQLException {
        return getArray(gefunden(n));
    }

    @Override
    public URL getURL(final String n) throws SQLException {
        return getURL(gefunden(n));
    }

    @Override
    public RowId getRowId(final String n) throws SQLException {
        return getRowId(gefunden(n));
    }

    @Override
    public NClob getNClob(final String n) throws SQLException {
        return getNClob(gefunden(n));
    }

    @Override
    public SQLXML getSQLXML(final String n) throws SQLException {
        return getSQLXML(gefunden(n));
    }

    @Override
    public String getNString(final String n) throws SQLException {
        return getNString(gefunden(n));
    }

    @Override
    public Reader getNCharacterStream(final String n) throws SQLException {
        return getNCharacterStream(gefunden(n));
    }

    @Override
    public Reader getCharacterStream(final String n) throws SQLException {
        return getCharacterStream(gefunden(n));
    }

    @Override
    public Date getDate(final String n, final Calendar kal) throws SQLException {
        return getDate(gefunden(n), kal);
    }

    @Override
    public Time getTime(final String n, final Calendar kal) throws SQLException {
        return getTime(gefunden(n), kal);
    }

    @Override
    public Timestamp getTimestamp(final String n, final Calendar kal) throws SQLException {
        return getTimestamp(gefunden(n), kal);
    }

    @Override
    public Object getObject(final String n, final Map<String, Class<?>> vs)
                            throws SQLException {
        return getObject(gefunden(n), vs);
    }

    @Override
    public <T> T getObject(final String n, final Class<T> c) throws SQLException {
        return getObject(gefunden(n), c);
    }

    @Override
    public void registerOutParameter(final String n, final int typ) throws SQLException {
        // Registering by name uses benannt, so like the named setters it can name a free slot or
        // append one. Example: {call p(?)} with registerOutParameter("out", Types.INTEGER) names
        // slot 1 @out and makes it an output.
        registerOutParameter(benannt(n), typ);
    }

    @Override
    public void registerOutParameter(final String n, final int typ, final int nsk)
                                     throws SQLException {
        registerOutParameter(benannt(n), typ, nsk);
    }

    @Override
    public void registerOutParameter(final String n, final int typ, final String tn)
                                     throws SQLException {
        registerOutParameter(benannt(n), typ, tn);
    }

    @Override
    public void registerOutParameter(final int nr, final SQLType typ) throws SQLException {
        // The SQLType forms reduce the type to its vendor number through typnummer and otherwise
        // behave exactly like the int forms.
        registerOutParameter(nr, typnummer(typ));
    }

    @Override
    public void registerOutParameter(final String n, final SQLType typ) throws SQLException {
        registerOutParameter(benannt(n), typnummer(typ));
    }

    @Override
    public void registerOutParameter(final int nr, final SQLType typ, final int nsk)
                                     throws SQLException {
        registerOutParameter(nr, typnummer(typ), nsk);
    }

    @Override
    public void registerOutParameter(final String n, final SQLType typ, final int nsk)
                                     throws SQLException {
        registerOutParameter(benannt(n), typnummer(typ), nsk);
    }

    @Override
    public void registerOutParameter(final int nr, final SQLType typ,
                                     final String name) throws SQLException {
        // The type name is applied as in the int form, so it only declares a slot that has no
        // value yet.
        registerOutParameter(nr, typnummer(typ), name);
    }

    @Override
    public void registerOutParameter(final String n, final SQLType typ,
                                     final String name) throws SQLException {
        registerOutParameter(benannt(n), typnummer(typ), name);
    }
}
