/*
 * Implements XAResource by turning each XA call into a stored-procedure call on a separate control
 * connection, while the work connection is only enlisted or released using the token that start
 * returns. Every call goes through rufe, which opens and initialises the control connection on
 * demand via steuerung, binds inputs and output markers by position, and returns code, message and
 * chosen byte outputs; pruefe then turns rejected codes into XAException. State persists between
 * calls: start sets eingetragen and end clears it, and a timeout set beforehand is sent with
 * start. recover decodes the server's packed list into Kennung records.
 */
package org.brivoro.ksql.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Die XA-Stütze zum Server: jede XA-Stellung wird über eine eigene
 * Steuerverbindung als Aufruf der serverseitigen Prozedur
 * {@code master..xp_sqljdbc_xa_*} ausgeführt. Die Arbeitsverbindung wird
 * mit dem Token, das {@code start} liefert, in die Stellung eingetragen
 * und bei {@code end} wieder ausgetragen.
 *
 * <p>Die Rückgabecodes der Prozeduren werden als
 * {@link XAException#errorCode} gemeldet.</p>
 */
public final class SQLServerXAResource implements XAResource {

    /** Ergebnis von {@code prepare} für eine nur lesende Stellung. */
    private static final int XA_RDONLY = 3;

    /**
     * The caller's work connection; it is only enlisted or released here, never used to run the XA
     * procedures.
     */
    private final SQLServerConnection arbeit;
    private final Quelle quelle;
    /**
     * Created lazily by steuerung() and reset to null by schliesse(), so a closed or failed
     * control connection is replaced on the next call.
     */
    private SQLServerConnection steuerung;
    /**
     * Timeout in seconds, 0 by default; it is only read when start is called, so a change affects
     * transactions started afterwards.
     */
    private int frist;
    /** Die Arbeitsverbindung trägt eine XA-Stellung in sich. */
    private boolean eingetragen;

    /**
     * No connection is opened here; the control connection is first fetched on the first XA call.
     */
    SQLServerXAResource(SQLServerConnection arbeit, Quelle quelle) {
        this.arbeit = arbeit;
        this.quelle = quelle;
    }

    /** Besorgt die Steuerverbindung, richtet sie XA her. */
    private SQLServerConnection steuerung() throws XAException {
        // An open connection has already passed init_ex, so it is reused without repeating the
        // initialisation.
        if (steuerung != null && !steuerung.isClosed()) {
            return steuerung;
        }
        try {
            steuerung = quelle.hole();
            try (CallableStatement st =
                         steuerung.prepareCall("{call master..xp_sqljdbc_xa_init_ex(?, ?, ?)}")) {
                st.registerOutParameter(1, java.sql.Types.INTEGER);
                st.registerOutParameter(2, java.sql.Types.CHAR);
                st.registerOutParameter(3, java.sql.Types.CHAR);
                st.execute();
                // Any nonzero result from init_ex is passed on unchanged as the XAException error
                // code.
                int code = st.getInt(1);
                if (code != 0) {
                    XAException e = fehler(code, "XA: init_ex meldet " + code + " " + st.getString(2), null);
                    // Closed like a failed setup, so the next call initialises a fresh connection.
                    schliesse();
                    throw e;
                }
            }
            return steuerung;
        } catch (SQLException e) {
            // Closing on failure makes the next call fetch and initialise a fresh connection
            // instead of reusing a half-set-up one.
            schliesse();
            throw fehler(XAException.XAER_RMFAIL,
                    "XA: die Steuerverbindung lässt sich nicht einrichten: " + e.getMessage(), e);
        }
    }

    /**
     * Ruft {@code master..xp_sqljdbc_xa_<name>} mit Rückgabecode und
     * Fehlertext an den Stellen 1 und 2. {@code Integer} und {@code byte[]}
     * gehen hinein, {@link #AUS_BYTES} und {@link #AUS_TEXT} markieren
     * Ausgabestellen. Liefert den Code in {@code [0]}, den Text in
     * {@code [1]} und ab {@code [2]} die Bytes der in {@code ausgaben}
     * genannten Stellen.
     */
    private Object[] rufe(String name, Object[] eingaben, int... ausgaben) throws XAException {
        SQLServerConnection c = steuerung();
        // One placeholder is added per entry in eingaben after the two fixed ones; for example,
        // three inputs give {call master..xp_sqljdbc_xa_prepare(?, ?, ?, ?, ?)}.
        StringBuilder sql = new StringBuilder("{call master..xp_sqljdbc_xa_").append(name)
                .append("(?, ?");
        for (int i = 0; i < eingaben.length; i++) {
            sql.append(", ?");
        }
        sql.append(")}");
        try (CallableStatement st = c.prepareCall(sql.toString())) {
            st.registerOutParameter(1, java.sql.Types.INTEGER);
            st.registerOutParameter(2, java.sql.Types.CHAR);
            for (int i = 0; i < eingaben.length; i++) {
                // Inputs start at position 3 because positions 1 and 2 are always the return code
                // and the message.
                int stelle = i + 3;
                Object v = eingaben[i];
                if (v instanceof Integer w) {
                    st.setInt(stelle, w);
                } else if (v instanceof byte[] b) {
                    st.setBytes(stelle, b);
                } else if (v == AUS_BYTES) {
                    st.registerOutParameter(stelle, java.sql.Types.VARBINARY);
                } else if (v == AUS_TEXT) {
                    st.registerOutParameter(stelle, java.sql.Types.CHAR);
                }
            }
            st.execute();
            Object[] fang = new Object[2 + ausgaben.length];
            fang[0] = st.getInt(1);
            fang[1] = st.getString(2);
            // The ausgaben numbers are absolute parameter positions, not indexes into eingaben;
            // position 6 corresponds to eingaben[3].
            for (int i = 0; i < ausgaben.length; i++) {
                fang[2 + i] = st.getBytes(ausgaben[i]);
            }
            return fang;
        } catch (SQLException e) {
            // Driver failures during the call are reported as XAER_RMERR, unlike setup failures in
            // steuerung(), which are reported as XAER_RMFAIL.
            throw fehler(XAException.XAER_RMERR,
                    "XA: " + name + " ist gescheitert: " + e.getMessage(), e);
        }
    }

    /** Kennzeichnet im {@link #rufe}-Aufruf eine hinausgehende Block-Stelle. */
    private static final Object AUS_BYTES = new Object();
    /** Kennzeichnet im {@link #rufe}-Aufruf eine hinausgehende Text-Stelle. */
    private static final Object AUS_TEXT = new Object();

    /** Prüft einen Fang; bei {@code prepare} ist auch {@code XA_RDONLY} zulässig. */
    private static int pruefe(String verb, Object[] fang) throws XAException {
        int v = (int) fang[0];
        // Because && binds tighter than ||, code 0 is always accepted and XA_RDONLY is accepted
        // only for verbs that begin with prepare.
        if (v == 0 || verb.startsWith("prepare") && v == XA_RDONLY) {
            return v;
        }
        throw fehler(v, "XA: " + verb + " meldet " + v
                + (fang[1] == null ? "" : " " + fang[1]), null);
    }

    /** Verlangt eine Xid mit globaler Kennung und Zweigkennung. */
    private static void pruefe(Xid xid) throws XAException {
        if (xid == null || xid.getGlobalTransactionId() == null
                || xid.getBranchQualifier() == null) {
            throw fehler(XAException.XAER_INVAL, "XA: die Xid fehlt", null);
        }
    }

    /** Die Hauptfassung des Servers für den {@code start}-Aufruf; 0, wenn sie sich nicht lesen lässt. */
    private int hauptfassung() {
        String v = arbeit.getServerVersion();
        try {
            // For example, "15.0.2000" gives 15; a version without a dot makes indexOf return -1
            // so substring throws, and a null version throws too, and both cases give 0.
            return Integer.parseInt(v.substring(0, v.indexOf('.')));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public void start(Xid xid, int flags) throws XAException {
        pruefe(xid);
        // Positions traced through rufe: gtrid 3, bqual 4, flags 5, token output 6, timeout 7,
        // format 8, text output 9, main version 10, and the second byte output 16; the trailing 6
        // and 16 put those two outputs into fang[2] and fang[3].
        Object[] fang = rufe("start", new Object[]{
                xid.getGlobalTransactionId(),
                xid.getBranchQualifier(),
                flags,
                AUS_BYTES,
                frist,
                xid.getFormatId(),
                AUS_TEXT,
                hauptfassung(),
                0,
                new byte[0],
                64, 64,
                frist > 0 ? 1 : 0,
                AUS_BYTES
        }, 6, 16);
        pruefe("start", fang);
        // fang[2] holds the output from position 6, the token that enlists the work connection.
        byte[] t = (byte[]) fang[2];
        if (t == null || t.length == 0) {
            throw fehler(XAException.XAER_RMERR, "XA: start liefert kein Token", null);
        }
        try {
            arbeit.eintragen(t);
            // Set only after eintragen succeeds, so a failed enlistment leaves end with nothing to
            // release.
            eingetragen = true;
        } catch (SQLException e) {
            throw fehler(XAException.XAER_RMERR,
                    "XA: die Verbindung lässt sich nicht eintragen: " + e.getMessage(), e);
        }
    }

    @Override
    public void end(Xid xid, int flags) throws XAException {
        pruefe(xid);
        try {
            // A suspended branch keeps the work connection enlisted; any other end releases it
            // before the server is told that the branch has ended.
            if (eingetragen && (flags & TMSUSPEND) == 0) {
                arbeit.eintragen(null);
                eingetragen = false;
            }
        } catch (SQLException e) {
            throw fehler(XAException.XAER_RMERR,
                    "XA: die Verbindung lässt sich nicht austragen: " + e.getMessage(), e);
        }
        Object[] fang = rufe("end", new Object[]{
                xid.getGlobalTransactionId(),
                xid.getBranchQualifier(),
                flags,
                xid.getFormatId(),
                AUS_BYTES
        }, 7);
        pruefe("end", fang);
    }

    @Override
    public int prepare(Xid xid) throws XAException {
        pruefe(xid);
        // prepare uses no output positions, so fang contains only the code and the message.
        int fang = pruefe("prepare", rufe("prepare", new Object[]{
                xid.getGlobalTransactionId(),
                xid.getBranchQualifier(),
                xid.getFormatId()
        }));
        // The server result is reduced to the two values the interface allows; code 0 becomes
        // XA_OK.
        return fang == XA_RDONLY ? XA_RDONLY : XAResource.XA_OK;
    }

    @Override
    public void commit(Xid xid, boolean einphasig) throws XAException {
        pruefe(xid);
        pruefe("commit", rufe("commit", new Object[]{
                xid.getGlobalTransactionId(),
                xid.getBranchQualifier(),
                einphasig ? TMONEPHASE : 0,
                xid.getFormatId()
        }));
    }

    @Override
    public void rollback(Xid xid) throws XAException {
        pruefe(xid);
        pruefe("rollback", rufe("rollback", new Object[]{
                xid.getGlobalTransactionId(),
                xid.getBranchQualifier(),
                xid.getFormatId()
        }));
    }

    @Override
    public void forget(Xid xid) throws XAException {
        pruefe(xid);
        pruefe("forget", rufe("forget", new Object[]{
                xid.getGlobalTransactionId(),
                xid.getBranchQualifier(),
                xid.getFormatId()
        }));
    }

    @Override
    public Xid[] recover(int flags) throws XAException {
        // flags goes in at position 3, and the packed Xid list is read from position 4 into
        // fang[2].
        Object[] fang = rufe("recover", new Object[]{ flags, AUS_BYTES }, 4);
        pruefe("recover", fang);
        return liesXids((byte[]) fang[2]);
    }

    /**
     * Zerlegt die von {@code recover} gelieferte Liste in Xids: je Eintrag
     * das Format (4 Bytes, little-endian), die Längen von gtrid und bqual
     * (je 1 Byte) und danach beide Kennungen.
     */
    static Xid[] liesXids(byte[] daten) throws XAException {
        // A null output means nothing is pending and yields an empty array; an empty byte array
        // does the same because the loop never runs.
        if (daten == null) {
            return new Xid[0];
        }
        List<Xid> xids = new ArrayList<>();
        int stelle = 0;
        while (stelle < daten.length) {
            // Each entry needs a 6-byte header before its lengths can be read; for example, 4
            // bytes left after the last entry cause this error.
            if (stelle + 6 > daten.length) {
                throw fehler(XAException.XAER_RMERR, "XA: die Liste aus recover ist abgeschnitten", null);
            }
            // Example entry 01 00 00 00 02 01 AA BB CC: format 1, gtrid AA BB, bqual CC; stelle
            // moves 6 and then 3, 9 bytes in total.
            int format = (daten[stelle] & 0xff) | (daten[stelle + 1] & 0xff) << 8
                    | (daten[stelle + 2] & 0xff) << 16 | (daten[stelle + 3] & 0xff) << 24;
            int gtridLaenge = daten[stelle + 4] & 0xff;
            int bqualLaenge = daten[stelle + 5] & 0xff;
            stelle += 6;
            // Lengths are unsigned bytes (0 to 255), so both the Xid size limits and the remaining
            // buffer are checked before copying.
            if (gtridLaenge > Xid.MAXGTRIDSIZE || bqualLaenge > Xid.MAXBQUALSIZE
                    || stelle + gtridLaenge + bqualLaenge > daten.length) {
                throw fehler(XAException.XAER_RMERR, "XA: die Liste aus recover ist ungültig", null);
            }
            xids.add(new Kennung(format,
                    Arrays.copyOfRange(daten, stelle, stelle + gtridLaenge),
                    Arrays.copyOfRange(daten, stelle + gtridLaenge, stelle + gtridLaenge + bqualLaenge)));
            stelle += gtridLaenge + bqualLaenge;
        }
        return xids.toArray(new Xid[0]);
    }

    /** Eine aus der {@code recover}-Liste gelesene Xid. */
    record Kennung(int format, byte[] gtrid, byte[] bqual) implements Xid {
        @Override
        public int getFormatId() {
            return format;
        }

        @Override
        public byte[] getGlobalTransactionId() {
            // The getters return copies so callers cannot change the stored identifiers; the
            // record accessors gtrid() and bqual() still return the arrays themselves.
            return gtrid.clone();
        }

        @Override
        public byte[] getBranchQualifier() {
            return bqual.clone();
        }

        @Override
        public boolean equals(Object o) {
            // Array contents are compared, not array identity as the record default would, and any
            // Xid with the same values is treated as equal.
            return o instanceof Xid xid && xid.getFormatId() == format
                    && Arrays.equals(xid.getGlobalTransactionId(), gtrid)
                    && Arrays.equals(xid.getBranchQualifier(), bqual);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * format + Arrays.hashCode(gtrid)) + Arrays.hashCode(bqual);
        }

        @Override
        public String toString() {
            return format + ":" + HexFormat.of().formatHex(gtrid) + ":"
                    + HexFormat.of().formatHex(bqual);
        }
    }

    @Override
    public boolean isSameRM(XAResource resource) {
        // Two resources count as the same resource manager when their work connections report the
        // same server version and the same zielname.
        return resource instanceof SQLServerXAResource x
                && x.arbeit.getServerVersion().equals(arbeit.getServerVersion())
                && x.ziel().equals(ziel());
    }

    private String ziel() {
        return arbeit.zielname();
    }

    @Override
    public boolean setTransactionTimeout(int sekunden) throws XAException {
        // Zero is accepted and means no timeout; start then sends 0 at position 15 instead of 1.
        if (sekunden < 0) {
            throw fehler(XAException.XAER_INVAL, "XA: negative Frist", null);
        }
        frist = sekunden;
        return true;
    }

    @Override
    public int getTransactionTimeout() {
        return frist;
    }

    /** Schließt die Steuerverbindung. */
    void schliesse() {
        if (steuerung != null) {
            // Package-private so the owning code can release the control connection; steuerung()
            // also calls this after a failed setup.
            steuerung.close();
            steuerung = null;
        }
    }

    private static XAException fehler(int code, String meldung, Throwable ursache) {
        XAException e = new XAException(meldung);
        // errorCode is a public field of XAException, so it is set after construction, and the
        // cause is attached only when one exists.
        e.errorCode = code;
        if (ursache != null) {
            e.initCause(ursache);
        }
        return e;
    }

    /** Wie die Quelle an eine Steuerverbindung kommt. */
    interface Quelle {
        /**
         * Called each time a fresh control connection is needed, that is on first use and again
         * after the previous one was closed.
         */
        SQLServerConnection hole() throws SQLException;
    }
}
