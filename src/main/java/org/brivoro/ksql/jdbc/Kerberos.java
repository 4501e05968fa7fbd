/*
 * Performs a Kerberos login through JAAS and GSS-API and produces the tokens sent in a login
 * exchange. erstes must run first. It obtains a Subject from the KDC, from the ticket cache when
 * no user is given or else with the stored user and password, then runs the first GSS round with
 * an empty token. Each weiter feeds a server token into the same lazily created GSSContext until
 * that context is established. All GSS calls run as the stored Subject through mit, so the context
 * finds the login's credentials.
 */
package org.brivoro.ksql.jdbc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.brivoro.ksql.jdbc.tds.Kern;

/** Die Kerberos-Anmeldung über GSS-API: ohne Benutzer aus dem Ticket-Zwischenspeicher,
 *  sonst mit {@code user}/{@code password}. */
final class Kerberos implements Kern.Sicherheit {

	/**
	 * OID strings given to new Oid in runde, one for the mechanism and one for the type of the
	 * service name.
	 */
	private static final String KRB5 = "1.2.840.113554.1.2.2";
	private static final String KRB5_PRINZIPAL = "1.2.840.113554.1.2.2.1";

	private final String spn;
	private final String benutzer;
	private final char[] kennwort;
	private Subject subjekt;
	private GSSContext kontext;

	Kerberos(String spn, String benutzername, String kennwortText) {
		this.spn = spn;
		// An empty user name counts as none and selects the ticket-cache login; a null password
		// stays null.
		this.benutzer = benutzername == null || benutzername.isEmpty() ? null : benutzername;
		this.kennwort = kennwortText == null ? null : kennwortText.toCharArray();
	}

	/** den Dienstnamen {@code MSSQLSvc/<rechner>:<port>} mit dem kanonischen Rechnernamen. */
	static String spn(String host, int port) {
		String name = host;
		try {
			// Uses the canonical name from a DNS lookup, so a short alias may become a fully
			// qualified name; if the lookup fails the host as given is kept. Example: port 1433
			// gives "MSSQLSvc/<name>:1433".
			name = InetAddress.getByName(host).getCanonicalHostName();
		} catch (UnknownHostException ignoriert) {
			// dann der angegebene Rechnername
		}
		return "MSSQLSvc/" + name + ":" + port;
	}

	private Subject anmelden() throws IOException {
		Map<String, String> optionen = new HashMap<>();
		optionen.put("refreshKrb5Config", "true");
		if (benutzer == null) {
			// doNotPrompt makes the login fail when no cached ticket exists, instead of asking the
			// callback handler.
			optionen.put("useTicketCache", "true");
			optionen.put("doNotPrompt", "true");
		} else {
			optionen.put("principal", benutzer);
		}
		var eintrag = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, optionen);
		// Ignores the requested name and always returns the one entry, so "BrivoroKsqlJdbc" need
		// not exist in any system JAAS configuration.
		Configuration konfiguration = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] {eintrag};
			}
		};
		try {
			LoginContext anmeldung = new LoginContext("BrivoroKsqlJdbc", new Subject(), callbacks -> {
				for (Callback callback : callbacks) {
					if (callback instanceof NameCallback nameCallback) {
						nameCallback.setName(benutzer);
					} else if (callback instanceof PasswordCallback passwordCallback) {
						passwordCallback.setPassword(kennwort);
					}
				}
			}, konfiguration);
			anmeldung.login();
			return anmeldung.getSubject();
		} catch (LoginException e) {
			throw new IOException("Kerberos: die Anmeldung beim KDC ist gescheitert: " + e.getMessage(), e);
		}
	}

	private byte[] runde(byte[] token) throws IOException {
		try {
			return mit(subjekt, () -> {
				// Created once on the first round and reused, so later tokens continue the same
				// exchange; mutual authentication is requested and credential delegation is turned
				// off.
				if (kontext == null) {
					GSSManager manager = GSSManager.getInstance();
					kontext = manager.createContext(
							manager.createName(spn, new Oid(KRB5_PRINZIPAL)), new Oid(KRB5), null, GSSContext.DEFAULT_LIFETIME);
					kontext.requestMutualAuth(true);
					kontext.requestCredDeleg(false);
				}
				// initSecContext may return null when there is no token to send.
				return kontext.initSecContext(token, 0, token.length);
			});
		} catch (GSSException e) {
			throw new IOException("Kerberos: " + e.getMessage(), e);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Kerberos: " + e.getMessage(), e);
		}
	}

	/** Führt die Aktion als {@code subject} aus: über {@code Subject.callAs}, wenn die Methode per
	 *  Reflexion gefunden wird, sonst über {@link Subject#doAs}. */
	private static <T> T mit(Subject subject, PrivilegedExceptionAction<T> action) throws Exception {
		try {
			// Subject.callAs is looked up by reflection, so the code also runs where only doAs
			// exists.
			Method callAsMethod = Subject.class.getMethod("callAs", Subject.class, Callable.class);
			Callable<T> callable = action::run;
			return (T) callAsMethod.invoke(null, subject, callable);
		} catch (NoSuchMethodException e) {
			return Subject.doAs(subject, action);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// eine CompletionException auspacken, um die eigentliche Ursache weiterzugeben
			if (cause instanceof CompletionException && cause.getCause() != null) {
				cause = cause.getCause();
			}
			if (cause instanceof Exception ausnahme) {
				throw ausnahme;
			}
			throw new IOException(cause);
		}
	}

	@Override
	public byte[] erstes() throws IOException {
		// Every login, the re-login of connection recovery included, needs a fresh context; GSS
		// refuses to reuse an established one.
		kontext = null;
		subjekt = anmelden();
		return runde(new byte[0]);
	}

	@Override
	public byte[] weiter(byte[] token) throws IOException {
		// Once established, null tells the caller no further token follows; the received token is
		// then not passed to the context.
		if (kontext != null && kontext.isEstablished()) {
			return null;
		}
		byte[] antwort = runde(token);
		// A null token from a round is turned into an empty one.
		return antwort == null ? new byte[0] : antwort;
	}
}
