package com.wm.net;

import com.wm.util.Base64;
import com.wm.util.Strings;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * The auth handlers for HTTP challenges. Basic is handled: the user and password come from the
 * java.net.Authenticator the application set, asked with the challenge's realm as prompt.
 */
public class HttpAuthManager {

	public static boolean hasAuthHandler(String challenge) {
		return getAuthHandler(challenge) != null;
	}

	/**
	 * A new handler, for one connection, for the challenge's scheme, or null.
	 */
	public static HttpAuthHandler getAuthHandler(String challenge) {
		// A new handler per call, so the answered challenge of one connection never affects
		// another.
		HttpAuthHandler h = new BasicAuthHandler();
		return challenge != null && h.canProcess(challenge) ? h : null;
	}

	static class BasicAuthHandler implements HttpAuthHandler {

		/** the challenge answered last: asked it again, the credentials given were refused */
		private String answered;

		public boolean canProcess(String challenge) {
			// Case is ignored, and leading space is trimmed first. For example, " basic realm=x"
			// is accepted.
			return challenge.trim().regionMatches(true, 0, "Basic", 0, 5);
		}

		public String getHttpAuth(String challenge) {
			// A second identical challenge means the credentials sent were refused. Giving null
			// stops the retry loop.
			if (challenge.equals(answered))
				return null;
			answered = challenge;
			String realm = null;
			int i = challenge.toLowerCase().indexOf("realm=");
			if (i >= 0) {
				realm = challenge.substring(i + 6).trim();
				// For example, realm="a b", charset=UTF-8 gives a b; realm=abc, x=1 gives abc. A
				// quote or comma that is never closed runs to the end.
				int end = realm.startsWith("\"") ? realm.indexOf('"', 1) : realm.indexOf(',');
				realm = realm.startsWith("\"") ? realm.substring(1, end < 0 ? realm.length() : end) : (end < 0 ? realm : realm.substring(0, end));
			}
			// No host, address or port is given, only the realm and scheme. A null answer means
			// the Authenticator gave no credentials.
			PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(null, null, -1, "http", realm, "Basic");
			if (pa == null)
				return null;
			// For example, user "u" and password "p" give "Basic " followed by the Base64 of the
			// UTF-8 bytes of "u:p".
			return Strings.cat("Basic ", Base64.encodeUTF8(Strings.cat(pa.getUserName(), ":", new String(pa.getPassword()))));
		}

		public boolean needKeepAlive() {
			return false;
		}

		public void tearDown() {
		}
	}
}
