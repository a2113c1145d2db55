package com.wm.net;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The head of one HTTP message: the request or status line and the fields, kept in their order.
 * Field names are matched without regard to case. A header is built with the type 1 for a request
 * (sent as GET until a method is set) or 2 for a response. The request types are the method codes
 * of getMethodValue: 0 GET, 2 POST, 3 HEAD (a response without body), 4 CONNECT.
 */
public class HttpHeader {

	public static final int GET = 0;
	public static final int REQUEST = 1;
	public static final int POST = 2;
	/**
	 * RESPONSE has the same value as POST. The constructor treats type 2 as a response head.
	 */
	public static final int RESPONSE = 2;
	public static final int CONNECT = 4;

	/**
	 * The index of a name is its method code, so this order must not change. Index 1, REQUEST,
	 * also writes GET.
	 */
	static final String[] METHODS = { "GET", "GET", "POST", "HEAD", "CONNECT", "PUT", "DELETE", "OPTIONS", "TRACE" };
	/** the field names that NetURLConnection compares exactly with getFieldAttribute */
	static final String[] CHALLENGES = { "WWW-Authenticate", "Proxy-Authenticate" };

	private final boolean response;
	private int requestType;
	private URL url;
	private int connectPort;
	private boolean usingProxy;
	private int responseCode = -1;
	private String responseMessage;
	private final List<String[]> fields = new ArrayList<String[]>();

	public HttpHeader(int type, URL url) {
		// A response head reads a status line in read. A request head writes a request line in
		// write.
		this.response = (type == RESPONSE);
		this.requestType = type;
		this.url = url;
	}

	public HttpHeader(int type) {
		this(type, null);
	}

	/**
	 * The code of a method name (case ignored); an unknown name counts as GET.
	 */
	public static int getMethodValue(String method) {
		for (int i = 0; method != null && i < METHODS.length; i++) {
			if (METHODS[i].equalsIgnoreCase(method))
				return i;
		}
		return GET;
	}

	public void addField(String name, String value) {
		fields.add(new String[] { name, value });
	}

	/**
	 * Replaces every field of the name by one with the value; a null value only clears them.
	 */
	public void setField(String name, String value) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i)[0].equalsIgnoreCase(name)) {
				if (value == null) {
					// The loop steps back after a removal so the field that moved into slot i is
					// checked too.
					fields.remove(i--);
				} else {
					fields.get(i)[1] = value;
					// After the first match is replaced, value is null, so later fields of that
					// name are removed.
					value = null;
				}
			}
		}
		if (value != null)
			addField(name, value);
	}

	public void clearField(String name) {
		setField(name, null);
	}

	public String getFieldValue(String name) {
		for (String[] f : fields) {
			if (f[0].equalsIgnoreCase(name))
				return f[1];
		}
		return null;
	}

	public int getNumFields() {
		return fields.size();
	}

	/**
	 * The name of the field at the index as read, but a name of CHALLENGES in that spelling,
	 * whatever the case the host wrote it in.
	 */
	public String getFieldAttribute(int i) {
		for (String name : CHALLENGES) {
			// Gives the fixed spelling, so callers comparing exactly still find a challenge sent
			// as "www-authenticate".
			if (name.equalsIgnoreCase(fields.get(i)[0]))
				return name;
		}
		return fields.get(i)[0];
	}

	public String getFieldValue(int i) {
		return fields.get(i)[1];
	}

	public int getRequestType() {
		return requestType;
	}

	public void setRequestType(int type) {
		requestType = type;
	}

	public void setRequestUrl(URL url) {
		this.url = url;
	}

	public void setConnectPort(int port) {
		connectPort = port;
	}

	public void setUsingProxy(boolean proxy) {
		usingProxy = proxy;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * The values of the Set-Cookie fields, in order.
	 */
	public List<String> getCookies() {
		List<String> list = new ArrayList<String>();
		for (String[] f : fields) {
			if (f[0].equalsIgnoreCase("Set-Cookie"))
				list.add(f[1]);
		}
		return list;
	}

	/**
	 * The URL that relative references of the body resolve against: the Content-Location when the
	 * response names one, else the URL it answers.
	 */
	public URL getBaseURL() {
		String loc = getFieldValue("Content-Location");
		try {
			// A relative Content-Location resolves against the request URL. A malformed one is
			// ignored.
			if (loc != null)
				return new URL(url, loc);
		} catch (IOException e) {
			// keep the request URL
		}
		return url;
	}

	/**
	 * Writes the request line (the absolute URL through a proxy, host:port for CONNECT), the
	 * fields, and the empty line that ends the head. A Host field is added when none is set.
	 */
	public void write(HttpOutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		// getPort is -1 when the URL names no port, so the default port is left out of Host.
		String host = url.getPort() > 0 ? url.getHost() + ":" + url.getPort() : url.getHost();
		if (requestType == CONNECT) {
			// CONNECT always names host:connectPort, never the URL's path or port.
			sb.append("CONNECT ").append(url.getHost()).append(':').append(connectPort);
		} else {
			// An empty path is sent as "/". The query is part of getFile.
			String file = url.getFile().length() == 0 ? "/" : url.getFile();
			sb.append(METHODS[requestType]).append(' ');
			sb.append(usingProxy ? url.getProtocol() + "://" + host + file : file);
		}
		sb.append(" HTTP/1.1\r\n");
		// The check ignores case, so a Host field set by the caller is never doubled.
		if (getFieldValue("Host") == null)
			sb.append("Host: ").append(host).append("\r\n");
		for (String[] f : fields)
			sb.append(f[0]).append(": ").append(f[1]).append("\r\n");
		sb.append("\r\n");
		// The head is sent as ISO-8859-1, one byte per character.
		out.write(sb.toString().getBytes("ISO-8859-1"));
	}

	/**
	 * Reads a head from the stream: the status line of a response and the fields up to the empty
	 * line. Folded continuation lines are joined to their field.
	 */
	public void read(HttpInputStream in) throws IOException {
		String line = in.readLine();
		if (line == null)
			throw new IOException("Connection closed by the remote host");
		if (response) {
			int sp = line.indexOf(' ');
			// For example, "HTTP/1.1 200 OK" gives code 200 and message "OK". "HTTP/1.1 200" gives
			// 200 and an empty message.
			int sp2 = line.indexOf(' ', sp + 1);
			try {
				responseCode = Integer.parseInt(sp2 < 0 ? line.substring(sp + 1).trim() : line.substring(sp + 1, sp2));
			} catch (RuntimeException e) {
				// A missing or non-numeric code is reported as an IOException, like other failures
				// of the stream.
				throw new IOException("Bad HTTP status line: " + line);
			}
			responseMessage = sp2 < 0 ? "" : line.substring(sp2 + 1);
		}
		// Reading again replaces the fields of the earlier head.
		fields.clear();
		while ((line = in.readLine()) != null && line.length() > 0) {
			// A line starting with a space or tab continues the previous field's value, joined
			// with one space.
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !fields.isEmpty()) {
				String[] f = fields.get(fields.size() - 1);
				f[1] = f[1] + " " + line.trim();
				continue;
			}
			int colon = line.indexOf(':');
			// Lines without a name before a colon are dropped.
			if (colon > 0)
				addField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		// The body is set up from the status code; a request head passes -1.
		in.startBody(responseCode);
	}
}
