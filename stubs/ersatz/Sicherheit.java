/*
 * Stand-in, not the product: the integrated and token logins of the stand-in BrivoroSQL server
 * (see Ersatzserver). NTLM: a CHALLENGE with a server challenge and target info (timestamp), then
 * the NTLMv2 AUTHENTICATE checked against the user, domain and password in the settings (MD4 from
 * BouncyCastle). Kerberos: the JDK's GSS-API accepts the AP-REQ with the service principal's keys
 * from a keytab (settings keytab, prinzipal) and answers with the AP-REP. Access tokens: the token
 * from the settings (token), fixed or fetched by the client after FEDAUTHINFO (sts, spn).
 */
package ersatz;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/** Prüft NTLM-, Kerberos- und Token-Anmeldungen. */
final class Sicherheit {

    private static final byte[] NTLMSSP = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};

    private Sicherheit() {
    }

    static boolean istNtlm(byte[] token) {
        return token.length >= 8 && Arrays.equals(Arrays.copyOf(token, 8), NTLMSSP);
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    /** Ein Feld einer NTLM-Nachricht (Länge, Höchstlänge, Versatz). */
    private static byte[] feld(byte[] nachricht, int stelle) {
        int laenge = u16(nachricht, stelle), versatz = u16(nachricht, stelle + 4) | u16(nachricht, stelle + 6) << 16;
        return Arrays.copyOfRange(nachricht, versatz, versatz + laenge);
    }

    /** Eine CHALLENGE: Forderung des Servers und Zielangaben mit Domäne und Zeitstempel. */
    static byte[] challenge(byte[] forderung, String domaene) {
        long filetime = (System.currentTimeMillis() + 11_644_473_600_000L) * 10_000;
        var name = domaene.getBytes(StandardCharsets.UTF_16LE);
        var ziel = new Tds().u16(2).u16(name.length).bytes(name).u16(7).u16(8).i64(filetime).u16(0).u16(0).fertig();
        return new Tds().bytes(NTLMSSP).i32(2).u16(0).u16(0).i32(56).i32(0xA2898205).bytes(forderung)
                .bytes(new byte[8]).u16(ziel.length).u16(ziel.length).i32(56).bytes(new byte[8]).bytes(ziel).fertig();
    }

    private static byte[] hmac(byte[] schluessel, byte[]... daten) throws GeneralSecurityException {
        var mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(schluessel, "HmacMD5"));
        for (var d : daten) {
            mac.update(d);
        }
        return mac.doFinal();
    }

    /** Prüft die NTLMv2-Antwort eines AUTHENTICATE gegen Benutzer, Domäne und Kennwort. */
    static boolean ntlm(byte[] authenticate, byte[] forderung, String benutzer, String domaene, String kennwort) {
        try {
            var nt = feld(authenticate, 20);
            var dom = new String(feld(authenticate, 28), StandardCharsets.UTF_16LE);
            var user = new String(feld(authenticate, 36), StandardCharsets.UTF_16LE);
            if (nt.length < 24 || !user.equalsIgnoreCase(benutzer) || !dom.equalsIgnoreCase(domaene)) {
                return false;
            }
            var md4 = new MD4Digest();
            var passwort = kennwort.getBytes(StandardCharsets.UTF_16LE);
            md4.update(passwort, 0, passwort.length);
            var hash = new byte[16];
            md4.doFinal(hash, 0);
            var ntowf = hmac(hash, (user.toUpperCase() + dom).getBytes(StandardCharsets.UTF_16LE));
            var blob = Arrays.copyOfRange(nt, 16, nt.length);
            return MessageDigest.isEqual(Arrays.copyOf(nt, 16), hmac(ntowf, forderung, blob));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** Eine neue Forderung des Servers. */
    static byte[] forderung() {
        var forderung = new byte[8];
        new SecureRandom().nextBytes(forderung);
        return forderung;
    }

    /** Der Annehmer einer Kerberos-Anmeldung: ein GSS-Kontext mit den Schlüsseln des Dienstes aus der keytab. */
    static final class Kerberos {

        private final Subject dienst;
        private final GSSContext kontext;

        Kerberos(String keytab, String prinzipal) throws Exception {
            var optionen = Map.of("useKeyTab", "true", "keyTab", keytab, "principal", prinzipal, "storeKey", "true",
                    "isInitiator", "false", "doNotPrompt", "true", "refreshKrb5Config", "true");
            var anmeldung = new LoginContext("ersatz", new Subject(), null, new Configuration() {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                    return new AppConfigurationEntry[] {new AppConfigurationEntry(
                            "com.sun.security.auth.module.Krb5LoginModule",
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, optionen)};
                }
            });
            anmeldung.login();
            dienst = anmeldung.getSubject();
            kontext = Subject.callAs(dienst, () -> {
                var manager = GSSManager.getInstance();
                return manager.createContext(manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                        new Oid("1.2.840.113554.1.2.2"), GSSCredential.ACCEPT_ONLY));
            });
        }

        /** Nimmt ein Token des Clients an; liefert das Antworttoken (AP-REP) oder null. */
        byte[] nimm(byte[] token) throws Exception {
            return Subject.callAs(dienst, () -> kontext.acceptSecContext(token, 0, token.length));
        }

        boolean fertig() {
            return kontext.isEstablished();
        }
    }
}
