package com.wm.net;

import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The state of an HTTP client connection that NetURLConnection drives: the proxy settings, the
 * request and response heads, the socket streams, the buffered POST body, the auth handler and
 * listener, and the cookies the responses set. One object can carry several request/response
 * cycles: each getInputStream() sends the buffered body again on the open connection.
 * <p>
 * The proxy comes from the settings watt.net.proxyHost/Port/User/Pass and
 * watt.net.secureProxyHost/Port/User/Pass, read from the Java system properties (which
 * HttpClientParms.setProxy and setSecureProxy write) and else from Config; hosts in watt.net.proxySkipList (comma separated, "*" matches any prefix) are
 * reached directly.
 */
public abstract class HttpURLConnection extends java.net.HttpURLConnection {

	protected boolean usingProxy;
	protected int defaultPort = 80;
	protected String proxyHost, proxyPort, proxyUser, proxyPass;
	protected String gSecureProxyHost, gSecureProxyPort, gSecureProxyUser, gSecureProxyPass;
	protected HttpHeader requestHeader;
	protected HttpHeader responseHeader;
	protected boolean outputOpen;
	protected HttpOutputStream outputStream;
	protected HttpInputStream inputStream;
	protected HttpPostBufferStream postOutput;
	protected HttpAuthHandler authHandler;
	/** the cookies kept from responses, each {host, name, value} */
	protected List<String[]> cookies = new ArrayList<String[]>();
	protected URL baseUrl;
	protected int maxRedirects;
	protected Socket socket;
	protected int gTimeout;
	protected String host;
	protected int port;
	protected SocketPoolManager socketPoolMgr;
	protected int maxKeepAliveConns = 5;
	private HttpAuthListener authListener;

	/**
	 * @param context may give "timeout", the socket read timeout in ms (0 waits for ever)
	 */
	public HttpURLConnection(URL u, Values context) {
		super(u);
		requestHeader = new HttpHeader(HttpHeader.REQUEST, u);
		responseHeader = new HttpHeader(HttpHeader.RESPONSE, u);
		Object t = context == null ? null : context.get("timeout");
		gTimeout = t == null ? 0 : Integer.parseInt(t.toString());
		maxRedirects = Integer.parseInt(setting("watt.net.maxRedirects", "5"));
		proxyHost = setting("watt.net.proxyHost", null);
		proxyPort = setting("watt.net.proxyPort", null);
		proxyUser = setting("watt.net.proxyUser", null);
		proxyPass = setting("watt.net.proxyPass", null);
		gSecureProxyHost = setting("watt.net.secureProxyHost", null);
		gSecureProxyPort = setting("watt.net.secureProxyPort", null);
		gSecureProxyUser = setting("watt.net.secureProxyUser", null);
		gSecureProxyPass = setting("watt.net.secureProxyPass", null);
	}

	public HttpURLConnection(URL u) {
		this(u, null);
	}

	/**
	 * The connection class for the URL.
	 */
	public static HttpURLConnection getHttpURLConnection(URL u, Values context) {
		return new NetURLConnection(u, context);
	}

	private static String setting(String key, String dflt) {
		String s = System.getProperty(key);
		if (s == null)
			s = Config.getProperty(key);
		return s == null ? dflt : s;
	}

	/**
	 * False when the host is on the proxy skip list.
	 */
	public boolean isProxyAllowed(String host) {
		String skip = setting("watt.net.proxySkipList", "");
		for (String s : skip.split(",")) {
			s = s.trim().toLowerCase();
			if (s.length() > 0 && (s.startsWith("*") ? host.toLowerCase().endsWith(s.substring(1)) : host.equalsIgnoreCase(s)))
				return false;
		}
		return true;
	}

	/**
	 * Prepares the head for a request with the method code: the target, the proxy form, and the
	 * kept cookies for the host unless a Cookie field is set.
	 */
	protected void genQuery(int method) {
		requestHeader.setRequestType(method);
		requestHeader.setRequestUrl(url);
		requestHeader.setUsingProxy(usingProxy);
		if (requestHeader.getFieldValue("Cookie") == null) {
			StringBuilder sb = new StringBuilder();
			for (String[] c : cookies) {
				if (c[0].equalsIgnoreCase(url.getHost()))
					sb.append(sb.length() == 0 ? "" : "; ").append(c[1]).append('=').append(c[2]);
			}
			if (sb.length() > 0)
				requestHeader.setField("Cookie", sb.toString());
		}
	}

	/**
	 * Keeps the cookies of Set-Cookie values ("name=value; attributes") for the host; a cookie of
	 * the same host and name is replaced.
	 */
	protected void updateCookieList(List<String[]> list, List<String> setCookies, String host) {
		for (String sc : setCookies) {
			int semi = sc.indexOf(';');
			String pair = semi < 0 ? sc : sc.substring(0, semi);
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			String name = pair.substring(0, eq).trim();
			for (Iterator<String[]> it = list.iterator(); it.hasNext();) {
				String[] c = it.next();
				if (c[0].equalsIgnoreCase(host) && c[1].equals(name))
					it.remove();
			}
			list.add(new String[] { host, name, pair.substring(eq + 1).trim() });
		}
	}

	/**
	 * Forgets the kept cookies of the URL's host.
	 */
	protected void removeCookie(URL u) {
		for (Iterator<String[]> it = cookies.iterator(); it.hasNext();) {
			if (it.next()[0].equalsIgnoreCase(u.getHost()))
				it.remove();
		}
	}

	public HttpAuthListener getAuthListener() {
		return authListener;
	}

	/**
	 * Sets the listener asked for the Authorization of 401 and 407 challenges; with one set, the
	 * registered auth handlers are not used.
	 */
	public void setAuthListener(HttpAuthListener listener) {
		authListener = listener;
	}

	public void setRequestProperty(String key, String value) {
		requestHeader.setField(key, value);
	}

	public void addRequestProperty(String key, String value) {
		requestHeader.addField(key, value);
	}

	public String getRequestProperty(String key) {
		return requestHeader.getFieldValue(key);
	}

	/**
	 * The buffer for the request body; the request becomes a POST. The body is sent with the head
	 * by getInputStream().
	 */
	public OutputStream getOutputStream() throws IOException {
		if (postOutput == null)
			postOutput = new HttpPostBufferStream(this);
		if (!outputOpen) {
			method = "POST";
			outputOpen = true;
		}
		return postOutput;
	}

	public int getResponseCode() {
		return responseHeader == null ? -1 : responseHeader.getResponseCode();
	}

	public String getResponseMessage() {
		return responseHeader == null ? null : responseHeader.getResponseMessage();
	}

	public String getHeaderField(String name) {
		return responseHeader == null ? null : responseHeader.getFieldValue(name);
	}

	/**
	 * Closes the socket; the next request opens a new one.
	 */
	public void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// already closed
		}
		socket = null;
		connected = false;
	}
}
