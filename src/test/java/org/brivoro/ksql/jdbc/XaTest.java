/*
 * Drives distributed transactions through the XAResource of an XA connection, while a second
 * ordinary connection counts rows in t to show what is visible outside a branch. Before each test,
 * verbinde opens fresh connections and recreates an empty t, and schliesse closes both connections
 * after the test. Work inside a branch goes through the XA connection's logical connection in
 * arbeite.
 */
package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 13: verteilte Transaktionen über SQLServerXADataSource. */
class XaTest {

    private XAConnection xa;
    private Connection andere;

    /**
     * Returns its arrays as given. Record equality compares arrays by reference, so tests compare
     * global ids with Arrays.equals.
     */
    private record Kennung(int format, byte[] gtrid, byte[] bqual) implements Xid {
        public int getFormatId() {
            return format;
        }

        public byte[] getGlobalTransactionId() {
            return gtrid;
        }

        public byte[] getBranchQualifier() {
            return bqual;
        }
    }

    /**
     * Each call builds a new object with format 4711, global id "global-n" and a one-byte
     * qualifier n. The tests therefore rely on the resource matching branches by content.
     */
    private static Xid xid(int nummer) {
        return new Kennung(4711, ("global-" + nummer).getBytes(), new byte[] {(byte) nummer});
    }

    @BeforeEach
    void verbinde() throws SQLException {
        var quelle = new SQLServerXADataSource();
        quelle.setURL(Ersatz.url("xa"));
        xa = quelle.getXAConnection();
        andere = Ersatz.verbinde("xa");
        try (var st = andere.createStatement()) {
            st.execute("DROP TABLE IF EXISTS t; CREATE TABLE t (i int)");
        }
    }

    @AfterEach
    void schliesse() throws SQLException {
        xa.close();
        andere.close();
    }

    private int zeilen() throws SQLException {
        try (var st = andere.createStatement(); var rs = st.executeQuery("SELECT count(*) FROM t")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private void arbeite(int wert) throws SQLException {
        try (var st = xa.getConnection().createStatement()) {
            st.executeUpdate("INSERT INTO t VALUES (" + wert + ")");
        }
    }

    @Test
    void zweiPhasenBestaetigenUndZuruecknehmen() throws Exception {
        var ressource = xa.getXAResource();
        ressource.start(xid(1), XAResource.TMNOFLAGS);
        arbeite(1);
        ressource.end(xid(1), XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, ressource.prepare(xid(1)));
        assertEquals(0, zeilen(), "vor dem Bestätigen unsichtbar");
        // TMSTARTRSCAN lists the prepared branch. A following TMENDRSCAN returns nothing more,
        // while both flags together perform a whole scan in one call.
        assertTrue(Arrays.stream(ressource.recover(XAResource.TMSTARTRSCAN))
                .anyMatch(x -> Arrays.equals(x.getGlobalTransactionId(), xid(1).getGlobalTransactionId())));
        assertEquals(0, ressource.recover(XAResource.TMENDRSCAN).length, "der Durchlauf ist zu Ende");
        assertEquals(1, ressource.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length);
        // This is a two-phase commit after prepare, whereas commit with true further down commits
        // without a prepare.
        ressource.commit(xid(1), false);
        assertEquals(1, zeilen());

        ressource.start(xid(2), XAResource.TMNOFLAGS);
        arbeite(2);
        ressource.end(xid(2), XAResource.TMSUCCESS);
        ressource.rollback(xid(2));
        assertEquals(1, zeilen());

        ressource.start(xid(3), XAResource.TMNOFLAGS);
        arbeite(3);
        ressource.end(xid(3), XAResource.TMSUCCESS);
        ressource.commit(xid(3), true);
        assertEquals(2, zeilen(), "einphasig bestätigt");

        // Outside any branch the insert autocommits, which raises the count to 3.
        arbeite(4);
        assertEquals(3, zeilen(), "ohne Zweig gilt der Autocommit der Verbindung");
    }

    @Test
    void unterbrechenFortsetzenUndBeitreten() throws Exception {
        var ressource = xa.getXAResource();
        ressource.start(xid(5), XAResource.TMNOFLAGS);
        arbeite(5);
        // A suspended branch still exists, so starting it anew fails with XAER_DUPID. TMRESUME and
        // TMJOIN continue it, and all three inserts commit together.
        ressource.end(xid(5), XAResource.TMSUSPEND);
        assertEquals(XAException.XAER_DUPID, assertThrows(XAException.class,
                () -> ressource.start(xid(5), XAResource.TMNOFLAGS)).errorCode);
        ressource.start(xid(5), XAResource.TMRESUME);
        arbeite(6);
        ressource.end(xid(5), XAResource.TMSUCCESS);
        ressource.start(xid(5), XAResource.TMJOIN);
        arbeite(7);
        ressource.end(xid(5), XAResource.TMSUCCESS);
        assertEquals(0, zeilen());
        ressource.commit(xid(5), true);
        assertEquals(3, zeilen(), "die Arbeit vor und nach der Unterbrechung");
    }

    @Test
    void fehlerUndRessourcen() throws Exception {
        var ressource = xa.getXAResource();
        // An unknown xid gives XAER_NOTA, and a null xid gives XAER_INVAL.
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class,
                () -> ressource.commit(xid(9), false)).errorCode);
        assertEquals(XAException.XAER_INVAL, assertThrows(XAException.class,
                () -> ressource.start(null, XAResource.TMNOFLAGS)).errorCode);
        assertTrue(ressource.isSameRM(ressource));
        var zweite = new SQLServerXADataSource();
        zweite.setURL(Ersatz.url("xa"));
        var andereXa = zweite.getXAConnection();
        try {
            // A resource from a separate data source with the same URL counts as the same resource
            // manager.
            assertTrue(ressource.isSameRM(andereXa.getXAResource()));
        } finally {
            andereXa.close();
        }
        // Setting the timeout returns true, and the getter then reports the same 30 seconds.
        assertTrue(ressource.setTransactionTimeout(30));
        assertEquals(30, ressource.getTransactionTimeout());
    }
}
