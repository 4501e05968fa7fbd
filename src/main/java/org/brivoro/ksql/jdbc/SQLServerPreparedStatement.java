/*
 * Implements a JDBC prepared statement on a SQL Server connection. The constructor rewrites the
 * SQL text so that its placeholders become numbered parameters @P1 to @Pn, and every setter stores
 * a value and a type code in one of these Parameter entries. Executing first checks that each
 * input parameter has a value. It then encrypts the values when the connection uses column
 * encryption, and finally either opens a cursor or sends the text through an executesql remote
 * call. A batch keeps copied parameter lists and replays each one through executeLargeUpdate, and
 * the live list is restored afterwards.
 */
package org.brivoro.ksql.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.brivoro.ksql.sql.DateTimeOffset;

/**
 * Vorbereitete Anfrage mit Parametern.
 */
public class SQLServerPreparedStatement extends SQLServerStatement implements PreparedStatement
{
    /**
     * The SQL after native conversion and placeholder rewriting, which is the text that is sent to
     * the server.
     */
    final String text;
    /**
     * Holds one entry per placeholder, and placeholder n sits at index n-1. executeLargeBatch
     * swaps its contents for each queued row, so the list object stays but its entries change.
     */
    final List<Parameter> parameter = new ArrayList<>();
    /**
     * Holds one snapshot list per addBatch call. executeLargeBatch always clears it afterwards,
     * whether it succeeds or fails.
     */
    private final List<List<Parameter>> stapelwerte = new ArrayList<>();
    /**
     * When true, every send appends a SCOPE_IDENTITY query, and executeLargeUpdate walks all
     * results to collect the keys.
     */
    private final boolean schluesselGewuenscht;

    /**
     * Baut eine vorbereitete Anfrage aus Text mit Platzhaltern.
     * @param verbindung     Verbindung
     * @param sql            Text mit Fragezeichen
     * @param schluesselGewuenscht
     */
    SQLServerPreparedStatement(SQLServerConnection verbindung, String sql, boolean schluesselGewuenscht)
    {
        super(verbindung);
        this.schluesselGewuenscht = schluesselGewuenscht;
        // platzhalter returns a pair: the rewritten text, and the placeholder count as a decimal
        // string. For a count of "3", the loop below creates @P1, @P2 and @P3.
        var teile = Sqltext.platzhalter(Sqltext.nativ(sql));
        text = teile[0];
        var anzahl = Integer.parseInt(teile[1]);
        for (int i = 1; i <= anzahl; i++)
            parameter.add(new Parameter("@P" + i));
    }

    /** Nummerierter Parameter. */
    Parameter p(int nummer)
            throws SQLException
    {
        // The open check comes before the range check, so any setter on a closed statement fails
        // there first. Valid numbers run from 1 to size. For two parameters, 0 and 3 raise
        // SQLState 07009, and p(2) returns index 1.
        pruefeOffen();
        if (nummer<1 || nummer>parameter.size())
            throw new SQLServerException("Den Parameter " + nummer + " gibt es nicht; " +
                                         "der Befehl hat " + parameter.size(),"07009", 0, null);
        return parameter.get(nummer-1);
    }

    /** Parameter setzen.
     * @param wert Wert
     * @param art SQL-Datentyp
     * @param maximum Größe
     * @param genauigkeit Dezimalen
     */
    void setze(int nummer, Object wert, int art, Integer maximum, Integer genauigkeit)
            throws SQLException
    {
        // The connection's unicode flag goes into every set call, so the same value may be typed
        // differently depending on that connection setting.
        p(nummer).setze(wert, art, maximum, genauigkeit, verbindung.unicode());
    }

    /** Parameter setzen.
     * @param wert Wert
     */
    void setze(int nummer, Object wert)
            throws SQLException
    {
        // Integer.MIN_VALUE stands in the type slot with no size or scale, so every setter that
        // gives no type goes through this one path.
        setze(nummer, wert, Integer.MIN_VALUE, null, null);
    }

    /** Prüft, ob alle Parameter einen Wert bekommen haben. */
    void pruefeGesetzt()
            throws SQLException
    {
        // Skips entries that already have a value or are not inputs. An unset input that is also
        // an output becomes output-only. If it has no type yet, it gets a null value typed from
        // ausTyp (OTHER becomes NVARCHAR) and uses ausSkala only when it is non-negative. An unset
        // input that is only an input raises SQLState 07002.
        for (Parameter p : parameter)
            if (!p.gesetzt && p.ein)
                if (p.aus)
                {
                    // With ein cleared, later calls skip this entry, because the first condition
                    // no longer holds.
                    p.ein = false;
                    if (p.art == null)
                    {
                        p.setze(null, p.ausTyp == Types.OTHER ? Types.NVARCHAR : p.ausTyp,
                                null, p.ausSkala >= 0 ? p.ausSkala : null, verbindung.unicode());
                        // gesetzt is forced back to false after the null placeholder is stored, so
                        // that value does not count as one the caller supplied.
                        p.gesetzt = false;
                    }
                }
                else
                    throw new SQLServerException("Der Parameter " + p.name + " ist nicht gesetzt", "07002", 0, null);
    }

    /**
     * This is a first send, so a single resend after a stale-encryption error is still allowed.
     */
    boolean schicke() throws SQLException
    {
        return schicke(false);
    }
    /** Schickt den Befehl ab: führt ihn aus oder öffnet einen Cursor
     * @return true bei Ergebnismenge; false, wenn nur die Zahl der geänderten Zeilen kam
     * @throws SQLException
     */
    private boolean schicke(boolean wiederholt) throws SQLException
    {
        neuerLauf();
        pruefeGesetzt();
        var verschluesselung = verbindung.spaltenverschluesselung();
        // The appended SELECT makes the server return the new identity value as a result set after
        // the statement's own results.
        var befehl = schluesselGewuenscht ? text + "\nSELECT SCOPE_IDENTITY() AS GENERATED_KEYS" : text;
        var uebermittelt = false;
        // Encryption happens only when the connection has it and there is at least one parameter.
        // The exact lengths are fixed first, then the command is described, and beschreibe reports
        // whether that description was sent. After that, all values are encrypted with the session
        // character set.
        if (verschluesselung != null && !parameter.isEmpty())
        {
            for (var p : parameter)
                p.genaueLaenge();
            uebermittelt = verschluesselung.beschreibe(verbindung, befehl, parameter);
            verschluesselung.verschluessleAlle(parameter, verbindung.kern().sitzung.zeichensatz);
        }

        if (mitCursor())
            return oeffneCursor(text, parameter);
        else
        {
            lauf = verbindung.rpc(this, Parameter.executesql(befehl, parameter,
                    verbindung.kern().sitzung.sortierung, verbindung.kern().sitzung.zeichensatz));
            // A resend is allowed only if the description was sent during this call and this call
            // is not itself a resend. The lambda calls schicke(true), so there is at most one
            // retry.
            return laufe(verschluesselung, befehl, parameter, uebermittelt && !wiederholt, () -> schicke(true));
        }
    }

    /** Setzt das Lesen an der Verbindung fort.
     * Erkennt Verschlüsselungsveränderungen.
     * @return true bei Ergebnismenge; false bei Zählung */
    boolean laufe(Spaltenverschluesselung verschluesselung, String befehl, List<Parameter> parameter,
                  boolean wiederholbar, Wiederholung schicke)
            throws SQLException
    {
        // Reads the next result through weiter. If the server reports an error that
        // Spaltenverschluesselung.veraltet recognises, the cached encryption data for this command
        // and these parameters is dropped, and, when wiederholbar is set, the command is sent
        // again and that result is returned. In every other case the original exception is thrown
        // again, and without encryption or command text an error always passes straight through.
        starteUhr();
        try
        {
            return weiter();
        }
        catch (SQLException e)
        {
            if (verschluesselung != null && befehl != null && Spaltenverschluesselung.veraltet(e))
            {
                verschluesselung.vergiss(verbindung, befehl, parameter);
                if (wiederholbar)
                    return schicke.lauf();
            }
            throw e;
        }
    }

    /** Schickt den Befehl erneut ab. */
    interface Wiederholung {
        /**
         * Returns the same result as schicke: true for a result set, false for an update count.
         */
        boolean lauf() throws SQLException;
    }

    public final void setStructured(int nummer, String name, SQLServerDataTable tabelle)
            throws SQLException
    {
        // When name is null, the table's own getTvpName supplies the type name.
        p(nummer).setzeTabelle(Tabellenwert.aus(name != null ? name : tabelle.getTvpName(),
                                                    tabelle, verbindung.unicode()));
    }

    public final void setStructured(int nummer, String name, ResultSet r)
            throws SQLException
    {
        // Unlike the table variant, this one uses the name exactly as given, with no fallback.
        p(nummer).setzeTabelle(Tabellenwert.aus(name, r, verbindung.unicode()));
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        return ersteMenge(schicke());
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        return (int)executeLargeUpdate();
    }

    @Override
    public long executeLargeUpdate() throws SQLException
    {
        // Without key retrieval, this returns the last update count. With it, the loop walks every
        // result: result sets go to merkeSchluessel, and non-negative counts are stored in max,
        // which holds the most recent count rather than the largest. For example, a count of 1,
        // then the identity result set, then -1, returns 1. If no count arrived, it returns 0.
        var hatMenge = schicke();
        if (!schluesselGewuenscht)
            return letzteZahl(hatMenge);
        else
        {
            var letzte = -1L;
            for (;;)
            {
                if (hatMenge)
                    merkeSchluessel((SQLServerResultSet)getResultSet());
                else
                {
                    // A negative count that is not a result set means the results are exhausted.
                    if (getLargeUpdateCount()<0)
                        return Math.max(0L, letzte);
                    else
                        letzte = getLargeUpdateCount();
                }
                hatMenge = weiter();
            }
        }
    }

    @Override
    public boolean execute()
            throws SQLException
    {
        return schicke();
    }

    @Override
    public void addBatch()
            throws SQLException
    {
        // Checking here makes a missing value fail at addBatch, not later when the batch runs.
        // Each entry is copied into a new Parameter with its name, art, wert, gesetzt, aus and
        // ein, so later setter calls on the live list do not change the queued row. Other fields
        // keep their constructor values.
        pruefeGesetzt();
        var liste = new ArrayList<Parameter>();
        for (var p : parameter)
        {
            var q = new Parameter(p.name);
            q.art = p.art;
            q.wert = p.wert;
            q.gesetzt = p.gesetzt;
            q.aus = p.aus;
            q.ein = p.ein;
            liste.add(q);
        }
        stapelwerte.add(liste);
    }

    @Override
    public void clearBatch()
    {
        // Clears both the base class batch and the parameter snapshots kept here.
        super.clearBatch();
        stapelwerte.clear();
    }

    @Override
    public long[] executeLargeBatch()
            throws SQLException
    {
        var anzahl = new long[stapelwerte.size()];
        // A shallow copy: it holds the same Parameter objects, so values set before the batch are
        // available again once it ends.
        var gemerkt = new ArrayList<Parameter>(parameter);
        try
        {
            // If the third row (i = 2) fails, the BatchUpdateException carries the two earlier
            // counts, narrowed to int, and keeps the original SQLState and error code. An empty
            // batch returns an empty array.
            for (var i = 0; i<stapelwerte.size(); i++)
            {
                parameter.clear();
                parameter.addAll(stapelwerte.get(i));
                try
                {
                    anzahl[i] = executeLargeUpdate();
                }
                catch (SQLException e)
                {
                    var kurz = new int[i];
                    for (var k = 0; k<i; k++)
                        kurz[k] = (int)anzahl[k];
                    throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), kurz, e);
                }
            }
            return anzahl;
        }
        finally
        {
            // Runs even on failure: the live parameters come back and the snapshots are discarded,
            // so a batch that failed cannot be run again.
            parameter.clear();
            parameter.addAll(gemerkt);
            stapelwerte.clear();
        }
    }

    @Override
    public int[] executeBatch()
            throws SQLException
    {
        // Each long count is narrowed to int, one entry for each queued row.
        var zahl = executeLargeBatch();
        var kurz = new int[zahl.length];
        for (var i = 0; i<zahl.length; i++)
            kurz[i] = (int)zahl[i];
        return kurz;
    }

    @Override
    public void clearParameters()
            throws SQLException
    {
        // Only the value, type and set flag are reset. The ein and aus flags stay as they are.
        pruefeOffen();
        for (Parameter p : parameter)
        {
            p.gesetzt = false;
            p.wert = null;
            p.art = null;
        }
    }

    @Override
    public void setNull(int nummer, int art)
            throws SQLException
    {
        // A Types.NULL request is stored as an NVARCHAR null.
        setze(nummer, null, art == Types.NULL ? Types.NVARCHAR : art, null, null);
    }

    @Override
    public void setNull(int nummer, int art, String typname)
            throws SQLException
    {
        // For ARRAY, STRUCT or OTHER with a type name, the name is parsed with Typangabe.lies, and
        // an unknown name raises HY004. The null is then stored as NVARCHAR with a maximum of -1,
        // and its type is replaced by als(t.text). Any other combination ignores typname.
        if ((art == Types.ARRAY || art == Types.STRUCT || art == Types.OTHER) && typname != null)
        {
            var t = Typangabe.lies(typname);
            if (t == null) throw new SQLServerException("„" + typname + "“ ist kein Typ","HY004",0,null);
            setze(nummer, null, Types.NVARCHAR, -1, null);
            p(nummer).art = p(nummer).art.als(t.text);
        }
        else
            setNull(nummer, art);
    }

    @Override
    public void setBoolean(int nummer, boolean wert)
            throws SQLException
    {
        // Apart from setByte, which forces TINYINT, the primitive setters pass the boxed value
        // without a type.
        setze(nummer, wert);
    }

    @Override
    public void setByte(int nummer, byte wert)
            throws SQLException
    {
        setze(nummer, wert, Types.TINYINT, null, null);
    }

    @Override
    public void setShort(int nummer, short wert)
            throws SQLException
    {
        setze(nummer, wert);
    }

    @Override
    public void setInt(int nummer, int wert)
            throws SQLException
    {
        setze(nummer, wert);
    }

    @Override
    public void setLong(int nummer, long wert)
            throws SQLException
    {
        setze(nummer, wert);
    }

    @Override
    public void setFloat(int nummer, float wert)
            throws SQLException
    {
        setze(nummer, wert);
    }

    @Override
    public void setDouble(int nummer, double wert)
            throws SQLException
    {
        setze(nummer, wert);
    }

    @Override
    public void setBigDecimal(int nummer, BigDecimal wert)
            throws SQLException
    {
        setze(nummer, wert, Types.DECIMAL, null, null);
    }

    public void setBigDecimal(int nummer, BigDecimal wert, int gesamt, int nachKomma)
            throws SQLException
    {
        // gesamt goes into the size slot and nachKomma into the scale slot.
        setze(nummer, wert, Types.DECIMAL, gesamt, nachKomma);
    }

    @Override
    public void setString(int nummer, String text)
            throws SQLException
    {
        // With column encryption, a non-null string is given an explicit type: 8000 characters
        // gives VARCHAR, and 8001 gives LONGVARCHAR. Without encryption, or for null, no type is
        // passed.
        if (verbindung.spaltenverschluesselung() != null && text!=null)
            setze(nummer, text, text.length()>8000 ? Types.LONGVARCHAR : Types.VARCHAR, null, null);
        else
            setze(nummer, text);
    }

    @Override
    public void setBytes(int nummer, byte[] x)
            throws SQLException
    {
        setze(nummer, x, Types.VARBINARY, null, null);
    }

    @Override
    public void setDate(int nummer, Date x)
            throws SQLException
    {
        setze(nummer, x, Types.DATE, null, null);
    }

    @Override
    public void setTime(int nummer, Time x)
            throws SQLException
    {
        setze(nummer, x, Types.TIME, null, null);
    }

    public void setTime(int nummer, Time x, int genauigkeit)
            throws SQLException
    {
        // The precision goes into the scale slot, and the size stays null.
        setze(nummer, x, Types.TIME, null, genauigkeit);
    }

    @Override
    public void setTimestamp(int nummer, Timestamp x)
            throws SQLException
    {
        setze(nummer, x, Types.TIMESTAMP, null, null);
    }

    public void setTimestamp(int nummer, Timestamp x, int genauigkeit)
            throws SQLException
    {
        setze(nummer, x, Types.TIMESTAMP, null, genauigkeit);
    }

    public void setDateTimeOffset(int nummer, DateTimeOffset x)
            throws SQLException
    {
        // The negative codes here and in the setters below are not java.sql.Types constants.
        // Parameter.setze receives them exactly as given.
        setze(nummer, x, -155, null, null);
    }

    public void setDateTimeOffset(int nummer, DateTimeOffset x, int genauigkeit)
            throws SQLException
    {
        setze(nummer, x, -155, null, genauigkeit);
    }

    public void setDateTime(int nummer, Timestamp x)
            throws SQLException
    {
        setze(nummer, x, -151, null, null);
    }

    public void setSmallDateTime(int nummer, Timestamp x)
            throws SQLException
    {
        setze(nummer, x, -150, null, null);
    }

    public void setMoney(int nummer, BigDecimal x)
            throws SQLException
    {
        setze(nummer, x, -148, null, null);
    }

    public void setSmallMoney(int nummer, BigDecimal x)
            throws SQLException
    {
        setze(nummer, x, -146, null, null);
    }

    public void setUniqueIdentifier(int nummer, String x)
            throws SQLException
    {
        setze(nummer, x, -145, null, null);
    }

    public void setInterval(int nummer, KsqlInterval wert)
            throws SQLException
    {
        setze(nummer, wert);
    }

    // Streams
    @Override
    public void setAsciiStream(int nummer, InputStream x, int länge)
            throws SQLException
    {
        // The stream is read fully into memory, decoded as US-ASCII and passed through setString,
        // so the encryption typing rules apply here as well.
        setString(nummer, x == null ? null : lies(x, länge, StandardCharsets.US_ASCII));
    }

    @Deprecated
    @Override
    public void setUnicodeStream(int nummer, InputStream x, int länge)
            throws SQLException
    {
        // Decodes the bytes as UTF-16BE before they are handed to setString.
        setString(nummer, x == null ? null : lies(x, länge, StandardCharsets.UTF_16BE));
    }

    @Override
    public void setBinaryStream(int nummer, InputStream x, int länge)
            throws SQLException
    {
        setBytes( nummer, x == null ? null : bytes(x, länge));
    }

    private static byte[] bytes(InputStream x, long länge)
            throws SQLException
    {
        try
        {
            // A negative length reads to the end of the stream. Otherwise at most länge bytes are
            // read, capped at Integer.MAX_VALUE-16, and fewer come back if the stream ends first:
            // a length of 10 on a 4-byte stream yields 4 bytes. An IOException becomes HY000.
            return länge < 0 ? x.readAllBytes() : x.readNBytes((int)Math.min(länge, Integer.MAX_VALUE-16));
        }
        catch (IOException e)
        {
            throw new SQLServerException("Der Strom liess sich nicht lesen: " + e.getMessage(), "HY000", 0, e);
        }
    }

    private static String lies(InputStream x, long länge, Charset z) throws SQLException
    {
        return new String(bytes(x, länge), z);
    }

    private static String lies(Reader x, long länge) throws SQLException
    {
        try
        {
            var text = new StringBuilder();
            var puffer = new char[8192];
            // A negative length means Long.MAX_VALUE, which reads to the end. Text is taken in
            // chunks of 8192 characters, so a length of 10000 reads 8192 and then 1808.
            for (var rest = länge<0 ? Long.MAX_VALUE : länge; rest>0; )
            {
                var zahl = x.read(puffer, 0, (int)Math.min(puffer.length, rest));
                // read returns -1 at the end of the stream. Stopping on 0 as well keeps the loop
                // from spinning.
                if (zahl <= 0) break;
                text.append(puffer, 0, zahl);
                rest -= zahl;
            }
            return text.toString();
        }
        catch (IOException e)
        {
            throw new SQLServerException("Der Strom liess sich nicht lesen: " + e.getMessage(), "HY000", 0, e);
        }
    }

    @Override
    public void setObject(int nummer, Object wert, int art)
            throws SQLException
    {
        setze(nummer, wert, art, null, null);
    }

    @Override
    public void setObject(int nummer, Object wert) throws SQLException
    {
        // A null object is stored as an NVARCHAR null, the same as setNull with NVARCHAR.
        if (wert == null)
            setNull(nummer, Types.NVARCHAR);
        else setze(nummer, wert);
    }

    public void setObject(int nummer, Object wert, int art, Integer maximum, int nachKomma) throws SQLException
    {
        setze(nummer, wert, art, maximum, nachKomma);
    }

    @Override
    public void setObject(int nummer, Object wert, int art, int grösse) throws SQLException
    {
        // For character and binary types, grösse is a length and goes into the size slot;
        // otherwise it goes into the scale slot. VARCHAR with 50 gives a size of 50, and DECIMAL
        // with 2 gives a scale of 2.
        var länge = switch (art) {case Types.CHAR, Types.VARCHAR,
                                       Types.NCHAR, Types.NVARCHAR,
                                       Types.BINARY, Types.VARBINARY -> true;
                                  default -> false;};
        setze(nummer, wert, art, länge ? grösse : null, länge ? null : grösse);
    }

    @Override
    public void setObject(int nummer, Object wert, SQLType art) throws SQLException
    {
        setObject(nummer, wert, typnummer(art));
    }

    @Override
    public void setObject(int nummer, Object wert, SQLType art, int länge) throws SQLException
    {
        setObject(nummer, wert, typnummer(art), länge);
    }

    private static int typnummer(SQLType art)
    {
        // An SQLType with no vendor number is treated as Types.OTHER.
        var nummer = art.getVendorTypeNumber();
        return nummer == null ? Types.OTHER : nummer;
    }

    @Override
    public void setCharacterStream(int nummer, Reader x, int länge)
            throws SQLException
    {
        setString(nummer, x == null ? null : lies(x, länge));
    }

    @Override
    public void setRef(int nummer, Ref x) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("REF gibt es nicht");
    }

    @Override
    public void setBlob(int nummer, Blob x) throws SQLException
    {
        // The whole Blob is read into a byte array, with its length narrowed to int.
        setBytes(nummer, x == null ? null : x.getBytes(1, (int)x.length()));
    }

    @Override
    public void setClob(int nummer, Clob x) throws SQLException
    {
        setString(nummer, x == null ? null : x.getSubString(1, (int)x.length()));
    }

    @Override
    public void setArray(int nummer, Array x) throws SQLException
    {
        // Null is allowed through and stored as an ARRAY-typed null, while any non-null Array must
        // be a KsqlArray.
        if (x!=null && !(x instanceof KsqlArray))
            throw new SQLServerException("Nur Arrays aus Connection.createArrayOf", "HY004", 0, null);
        setze(nummer, x, Types.ARRAY, null, null);
    }

    @Override
    public ResultSetMetaData getMetaData() { return null; }

    @Override
    public void setDate(int nummer, Date x, Calendar z) throws SQLException
    {
        setDate(nummer, x);
    }

    @Override
    public void setTime(int nummer, Time x, Calendar z) throws SQLException
    {
        setTime(nummer, x);
    }

    @Override
    public void setTimestamp(int nummer, Timestamp x, Calendar z) throws SQLException
    {
        // The instant is shifted into the calendar's zone as a local date and time. An instant at
        // 12:00 UTC with a UTC+2 calendar is stored as 14:00. If either argument is null, the
        // plain setter is used.
        if (x!=null && z!=null)
        {
            var zeitzone = z.getTimeZone().toZoneId();
            setze(nummer, LocalDateTime.ofInstant(x.toInstant(), zeitzone), Types.TIMESTAMP, null, null);
        }
        else setTimestamp(nummer, x);
    }

    @Override
    public void setURL(int nummer, URL x) throws SQLException
    {
        setString(nummer, x == null ? null : x.toString());
    }

    @Override
    public ParameterMetaData getParameterMetaData()
    {
        // Built over the live parameter list, so it shows whatever that list holds when it is
        // created.
        return new SQLServerParameterMetaData(parameter);
    }

    @Override
    public void setRowId(int nummer, RowId x) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("ROWID gibt es nicht");
    }

    @Override
    public void setNString(int nummer, String wert) throws SQLException
    {
        // Up to 4000 characters, or null, gives NVARCHAR, and 4001 characters gives LONGNVARCHAR.
        setze(nummer, wert, wert != null && wert.length()>4000 ? Types.LONGNVARCHAR : Types.NVARCHAR, null, null);
    }

    @Override
    public void setNCharacterStream(int nummer, Reader wert, long länge) throws SQLException
    {
        setNString(nummer, wert == null ? null : lies(wert, länge));
    }

    @Override
    public void setNClob(int nummer, NClob wert) throws SQLException
    {
        setNString(nummer, wert == null ? null : wert.getSubString(1, (int)wert.length()));
    }

    @Override
    public void setClob(int nummer, Reader wert, long länge) throws SQLException
    {
        setString(nummer, wert == null ? null : lies(wert, länge));
    }

    @Override
    public void setBlob(int nummer, InputStream wert, long länge) throws SQLException
    {
        setBytes(nummer, wert==null ? null : bytes(wert, länge));
    }

    @Override
    public void setNClob(int nummer, Reader wert, long länge) throws SQLException
    {
        setNString(nummer, wert == null ? null : lies(wert, länge));
    }

    @Override
    public void setSQLXML(int nummer, SQLXML wert) throws SQLException
    {
        // A KsqlSQLXML supplies its textZumSenden, while any other SQLXML supplies getString, and
        // both are typed SQLXML.
        var text = wert == null ? null :
                wert instanceof KsqlSQLXML ksqlXml ? ksqlXml.textZumSenden() : wert.getString();
        setze(nummer, text, Types.SQLXML, null, null);
    }

    @Override
    public void setAsciiStream(int nummer, InputStream x, long länge)
            throws SQLException
    {
        setString(nummer, x == null ? null : lies(x, länge, StandardCharsets.US_ASCII));
    }

    @Override
    public void setBinaryStream(int nummer, InputStream x, long länge)
            throws SQLException
    {
        setBytes(nummer, x == null ? null : bytes(x, länge));
    }

    @Override
    public void setCharacterStream(int nummer, Reader x, long länge)
            throws SQLException
    {
        setString(nummer, x == null ? null : lies(x, länge));
    }

    @Override
    public void setAsciiStream(int nummer, InputStream x) throws SQLException
    {
        // The forms without a length pass -1, which reads the whole source.
        setAsciiStream(nummer, x, -1L);
    }

    @Override
    public void setBinaryStream(int nummer, InputStream x) throws SQLException
    {
        setBinaryStream(nummer, x, -1L);
    }

    @Override
    public void setCharacterStream(int nummer, Reader x) throws SQLException
    {
        setCharacterStream(nummer, x, -1L);
    }

    @Override
    public void setNCharacterStream(int nummer, Reader x) throws SQLException
    {
        setNCharacterStream(nummer, x, -1L);
    }

    @Override
    public void setClob(int nummer, Reader x) throws SQLException
    {
        setClob(nummer, x, -1L);
    }

    @Override
    public void setBlob(int nummer, InputStream x) throws SQLException
    {
        setBlob(nummer, x, -1L);
    }

    @Override
    public void setNClob(int nummer, Reader x) throws SQLException
    {
        setNClob(nummer, x, -1L);
    }

    private static SQLException keinText()
    {
        // Every execute, update and batch variant that takes SQL text throws this error, because
        // the statement only runs the text it was built with.
        return new SQLServerException("Ein PreparedStatement führt nur seinen eigenen Text aus","HY000",0,null);
    }

    @Override
    public boolean execute(String s) throws SQLException {throw keinText();}

    @Override
    public ResultSet executeQuery(String s) throws SQLException {throw keinText();}

    @Override
    public int executeUpdate(String s) throws SQLException {throw keinText();}

    @Override
    public long executeLargeUpdate(String s) throws SQLException {throw keinText();}

    @Override
    public void addBatch(String s) throws SQLException {throw keinText();}
}
