/*
 * Stand-in, not the product: the XA procedures master..xp_sqljdbc_xa_* of the stand-in BrivoroSQL
 * server (see Ersatzserver), on H2's own XA support. A branch is an H2 XA connection whose
 * resource start, end, prepare, commit, rollback, forget and recover act on; the token that start
 * returns lets a work connection's requests run inside the branch (transaction-manager PROPAGATE).
 */
package ersatz;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.h2.jdbcx.JdbcDataSource;

/** Die XA-Prozeduren und die Zweige des Servers. */
final class Xa {

    private static final Tds.Art INT = new Tds.Art(0x26, 4, 0, 0), BYTES = new Tds.Art(0xA5, 8000, 0, 0),
            TEXT = new Tds.Art(0xE7, 8000, 0, 0);

    /** Eine Xid aus Format, globaler Kennung und Zweigkennung. */
    record Kennung(int format, byte[] gtrid, byte[] bqual) implements javax.transaction.xa.Xid {
        @Override
        public int getFormatId() {
            return format;
        }

        @Override
        public byte[] getGlobalTransactionId() {
            return gtrid;
        }

        @Override
        public byte[] getBranchQualifier() {
            return bqual;
        }

        String schluessel() {
            return format + ":" + HexFormat.of().formatHex(gtrid) + ":" + HexFormat.of().formatHex(bqual);
        }

        @Override
        public boolean equals(Object anderes) {
            return anderes instanceof Kennung k && k.schluessel().equals(schluessel());
        }

        @Override
        public int hashCode() {
            return schluessel().hashCode();
        }
    }

    /** Ein Zweig: die H2-XA-Verbindung, ihre Ressource und die Verbindung, in der seine Arbeit läuft. */
    record Zweig(XAConnection xa, XAResource ressource, Connection verbindung) {
    }

    /** Die Zweige nach ihrem Token (dem Schlüssel ihrer Xid). */
    static final Map<String, Zweig> ZWEIGE = new ConcurrentHashMap<>();

    private Xa() {
    }

    /** Die Verbindung des Zweigs mit diesem Token, oder null. */
    static Connection verbindung(byte[] token) {
        var zweig = ZWEIGE.get(new String(token, java.nio.charset.StandardCharsets.UTF_8));
        return zweig == null ? null : zweig.verbindung();
    }

    private static byte[] bytes(List<Ersatzserver.Sitzung.Parameter> p, int stelle) {
        return (byte[]) p.get(stelle - 1).wert();
    }

    private static int zahl(List<Ersatzserver.Sitzung.Parameter> p, int stelle) {
        return Cursor.zahl(p.get(stelle - 1).wert());
    }

    /**
     * Ruft xp_sqljdbc_xa_&lt;verb&gt; für die Datenbank: Stelle 1 ist der Rückgabecode (0 oder der XAException-Code),
     * Stelle 2 dessen Text. Liefert je Parameter null oder {Art, Wert} seiner Ausgabe.
     */
    static List<Object[]> rufe(String datenbank, String verb, List<Ersatzserver.Sitzung.Parameter> p) {
        var ausgaben = new ArrayList<Object[]>();
        for (var parameter : p) {
            ausgaben.add((parameter.status() & 0x01) == 0 ? null : new Object[] {TEXT, null});
        }
        int code = 0;
        String text = null;
        try {
            var xid = p.size() >= 4 && p.get(2).wert() instanceof byte[] g
                    ? new Kennung(zahl(p, verb.equals("start") ? 8 : verb.equals("end") || verb.equals("commit") ? 6 : 5),
                            g, bytes(p, 4)) : null;
            switch (verb) {
                case "init_ex" -> { }
                case "start" -> {
                    if ((zahl(p, 5) & (XAResource.TMJOIN | XAResource.TMRESUME)) != 0) {
                        // join and resume go on in the branch that is there
                        zweig(xid).ressource().start(xid, zahl(p, 5));
                    } else if (ZWEIGE.containsKey(xid.schluessel())) {
                        throw new XAException(XAException.XAER_DUPID);
                    } else {
                        var quelle = new JdbcDataSource();
                        quelle.setURL(Ersatzserver.url(datenbank));
                        var xa = quelle.getXAConnection("sa", "");
                        var verbindung = xa.getConnection();
                        try (var st = verbindung.createStatement()) {
                            st.execute("SET SCHEMA dbo");
                        }
                        xa.getXAResource().start(xid, zahl(p, 5));
                        ZWEIGE.put(xid.schluessel(), new Zweig(xa, xa.getXAResource(), verbindung));
                    }
                    ausgaben.set(5, new Object[] {BYTES, xid.schluessel().getBytes(java.nio.charset.StandardCharsets.UTF_8)});
                    ausgaben.set(15, new Object[] {BYTES, new byte[0]});
                }
                case "end" -> zweig(xid).ressource().end(xid, zahl(p, 5));
                case "prepare" -> code = zweig(xid).ressource().prepare(xid);
                case "commit" -> beende(xid, true, (zahl(p, 5) & 0x40000000) != 0);
                case "rollback" -> beende(xid, false, false);
                case "forget" -> {
                    zweig(xid).ressource().forget(xid);
                    schliesse(xid);
                }
                case "recover" -> {
                    var liste = new java.io.ByteArrayOutputStream();
                    var gesehen = new java.util.HashSet<String>();
                    // a scan lists the branches in its first call (TMSTARTRSCAN); its later calls find none
                    var zweige = (zahl(p, 3) & XAResource.TMSTARTRSCAN) != 0 ? ZWEIGE.values() : List.<Zweig>of();
                    for (var zweig : zweige) {
                        for (var offen : zweig.ressource().recover(zahl(p, 3))) {
                            if (!gesehen.add(new Kennung(offen.getFormatId(), offen.getGlobalTransactionId(),
                                    offen.getBranchQualifier()).schluessel())) {
                                continue;
                            }
                            liste.writeBytes(new Tds().i32(offen.getFormatId()).u8(offen.getGlobalTransactionId().length)
                                    .u8(offen.getBranchQualifier().length).bytes(offen.getGlobalTransactionId())
                                    .bytes(offen.getBranchQualifier()).fertig());
                        }
                    }
                    ausgaben.set(3, new Object[] {BYTES, liste.toByteArray()});
                }
                default -> throw new XAException(XAException.XAER_PROTO);
            }
        } catch (XAException e) {
            code = e.errorCode == 0 ? XAException.XAER_RMERR : e.errorCode;
            text = String.valueOf(e.getMessage());
        } catch (SQLException e) {
            code = XAException.XAER_RMERR;
            text = e.getMessage();
        }
        ausgaben.set(0, new Object[] {INT, (long) code});
        ausgaben.set(1, new Object[] {TEXT, text});
        return ausgaben;
    }

    private static Zweig zweig(Kennung xid) throws XAException {
        var zweig = ZWEIGE.get(xid.schluessel());
        if (zweig == null) {
            throw new XAException(XAException.XAER_NOTA);
        }
        return zweig;
    }

    private static void beende(Kennung xid, boolean bestaetigen, boolean einphasig) throws XAException, SQLException {
        var zweig = zweig(xid);
        if (bestaetigen) {
            zweig.ressource().commit(xid, einphasig);
        } else {
            zweig.ressource().rollback(xid);
        }
        schliesse(xid);
    }

    private static void schliesse(Kennung xid) throws SQLException {
        var zweig = ZWEIGE.remove(xid.schluessel());
        if (zweig != null) {
            zweig.xa().close();
        }
    }
}
