package org.brivoro.ksql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 22: Befehlsfrist und Abbruch; die Verbindung bleibt danach brauchbar. */
class AbbruchTest {

    private static void laeuftNoch(java.sql.Connection verbindung) throws SQLException {
        try (var st = verbindung.createStatement(); var rs = st.executeQuery("SELECT 42")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
    }

    @Test
    void befehlsfristBrichtAb() throws SQLException {
        try (var verbindung = Ersatz.verbinde("abbruch"); var st = verbindung.createStatement()) {
            st.setQueryTimeout(1);
            long start = System.nanoTime();
            var fehler = assertThrows(SQLTimeoutException.class, () -> st.execute("WAITFOR DELAY '00:00:10'"));
            assertEquals("HYT00", fehler.getSQLState());
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
            laeuftNoch(verbindung);
        }
        try (var verbindung = Ersatz.verbinde("abbruch", "queryTimeout=1"); var st = verbindung.createStatement()) {
            assertEquals("HYT00", assertThrows(SQLException.class, () -> st.execute("WAITFOR DELAY '00:00:10'"))
                    .getSQLState());
            laeuftNoch(verbindung);
        }
    }

    @Test
    void abbruchAusEinemAnderenFaden() throws Exception {
        try (var verbindung = Ersatz.verbinde("abbruch"); var st = verbindung.createStatement()) {
            var abbruch = CompletableFuture.runAsync(() -> {
                try {
                    Thread.sleep(300);
                    st.cancel();
                } catch (InterruptedException | SQLException e) {
                    throw new IllegalStateException(e);
                }
            });
            var fehler = assertThrows(SQLException.class,
                    () -> st.execute("SELECT SUM(X) FROM SYSTEM_RANGE(1, 2000000000) WHERE MOD(X, 7) = 3"));
            assertEquals("HY008", fehler.getSQLState());
            abbruch.get();
            laeuftNoch(verbindung);
        }
    }

    @Test
    void abbruchNachDerGanzenAntwortWirdEigensBestaetigt() throws SQLException {
        try (var verbindung = Ersatz.verbinde("abbruch"); var st = verbindung.createStatement()) {
            verbindung.setNetworkTimeout(null, 30_000);
            var rs = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 100000)");
            assertTrue(rs.next());
            // the server has sent everything: its DONE 0x20 comes as a message of its own
            st.cancel();
            assertEquals("HY008", assertThrows(SQLException.class, () -> {
                while (rs.next()) {
                    rs.getLong(1);
                }
            }).getSQLState());
            assertEquals(30_000, verbindung.getNetworkTimeout());
            laeuftNoch(verbindung);
        }
    }
}
