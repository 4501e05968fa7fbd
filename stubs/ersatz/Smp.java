/*
 * Stand-in, not the product: the SMP (MARS) framing of the stand-in BrivoroSQL server (see
 * Ersatzserver), as ../shared/WIRE.md §8 describes it: SYN opens a session, DATA carries its TDS
 * packets, ACK raises the window, FIN ends it. Each session is its own request stream; the server
 * sends only while the client's window allows and raises its own window as requests arrive.
 */
package ersatz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** SMP über den (verschlüsselten) Strom einer Verbindung. */
final class Smp {

    private static final int SYN = 0x01, ACK = 0x02, FIN = 0x04, DATA = 0x08;

    /** Eine SMP-Sitzung: Folgenummern, das Fenster des Clients und die angefangene TDS-Nachricht. */
    private static final class Strom {
        long gesendet, empfangen, fenster = 4;
        final ByteArrayOutputStream puffer = new ByteArrayOutputStream();
    }

    private final InputStream ein;
    private final OutputStream aus;
    private final Map<Integer, Strom> stroeme = new ConcurrentHashMap<>();

    Smp(InputStream ein, OutputStream aus) {
        this.ein = ein;
        this.aus = aus;
    }

    private static long u32(byte[] b, int i) {
        return (b[i] & 0xFFL) | (b[i + 1] & 0xFFL) << 8 | (b[i + 2] & 0xFFL) << 16 | (b[i + 3] & 0xFFL) << 24;
    }

    /** Liest Rahmen, bis eine TDS-Nachricht einer Sitzung vollständig ist; null am Ende des Stroms. */
    Ersatzserver.Sitzung.Nachricht lies() throws IOException {
        for (;;) {
            var kopf = ein.readNBytes(16);
            if (kopf.length < 16) {
                return null;
            }
            int art = kopf[1] & 0xFF, sid = (kopf[2] & 0xFF) | (kopf[3] & 0xFF) << 8;
            var nutz = ein.readNBytes((int) u32(kopf, 4) - 16);
            Strom strom = (art & SYN) != 0 ? stroeme.computeIfAbsent(sid, s -> new Strom()) : stroeme.get(sid);
            if (strom == null) {
                throw new IOException("SMP-Sitzung " + sid + " ist unbekannt");
            }
            synchronized (strom) {
                strom.fenster = Math.max(strom.fenster, u32(kopf, 12));
                strom.notifyAll();
            }
            if ((art & FIN) != 0) {
                stroeme.remove(sid);
            }
            if ((art & DATA) == 0) {
                continue;
            }
            strom.empfangen = u32(kopf, 8);
            strom.puffer.writeBytes(nutz);
            var nachricht = nachricht(strom.puffer.toByteArray(), sid);
            if (nachricht == null) {
                // the request goes on: raise the window so that the client may send the rest
                rahmen(sid, strom, ACK, new byte[0], 0, 0);
                continue;
            }
            strom.puffer.reset();
            return nachricht;
        }
    }

    /** Die TDS-Nachricht aus den gepufferten Paketen, wenn ihr EOM-Paket da ist. */
    private static Ersatzserver.Sitzung.Nachricht nachricht(byte[] pakete, int sid) {
        var daten = new ByteArrayOutputStream();
        for (int pos = 0; pos + 8 <= pakete.length; ) {
            int laenge = (pakete[pos + 2] & 0xFF) << 8 | pakete[pos + 3] & 0xFF;
            if (pos + laenge > pakete.length) {
                return null;
            }
            daten.write(pakete, pos + 8, laenge - 8);
            if ((pakete[pos + 1] & 0x01) != 0) {
                return new Ersatzserver.Sitzung.Nachricht(pakete[pos] & 0xFF, daten.toByteArray(), sid);
            }
            pos += laenge;
        }
        return null;
    }

    /** Sendet TDS-Pakete als DATA-Rahmen der Sitzung, jeweils erst, wenn das Fenster des Clients es erlaubt. */
    void sende(int sid, byte[] pakete) throws IOException {
        var strom = stroeme.get(sid);
        if (strom == null) {
            return;
        }
        for (int pos = 0; pos < pakete.length; pos += 32768) {
            int n = Math.min(32768, pakete.length - pos);
            synchronized (strom) {
                while (strom.gesendet + 1 > strom.fenster) {
                    try {
                        strom.wait(10_000);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                rahmen(sid, strom, DATA, pakete, pos, n);
            }
        }
    }

    private void rahmen(int sid, Strom strom, int art, byte[] nutz, int ab, int n) throws IOException {
        long folge = art == DATA ? ++strom.gesendet : strom.gesendet;
        long fenster = strom.empfangen + 4;
        // header and payload in one write, so that they go out as one TCP segment (or TLS record)
        var rahmen = new Tds().u8(0x53).u8(art).u16(sid).i32(16 + n).i32((int) folge).i32((int) fenster);
        rahmen.daten.write(nutz, ab, n);
        synchronized (aus) {
            aus.write(rahmen.fertig());
            aus.flush();
        }
    }
}
