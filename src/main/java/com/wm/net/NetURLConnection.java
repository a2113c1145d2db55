package com.wm.net;

import com.wm.net.resources.NetExceptionBundle;
import com.wm.net.socket.ISocketFactory;
import com.wm.net.socket.SocketFactories;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import iaik.security.ssl.SSLSocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

public class NetURLConnection extends HttpURLConnection {

	public static final int NETSVC0012 = 12;
	public static final int NETSVC0013 = 13;
	public static final int NETSVC0014 = 14;
	public static final int NETSVC0015 = 15;
	public static final int NETSVC0016 = 16;
	public static final int NETSVC0017 = 17;
	public static final int NETSVC0018 = 18;
	public static final int NETSVC0020 = 20;

	String gProxyId = "";

	public NetURLConnection(URL u, Values context) {
		super(u, context);
		initialize(u);
	}

	public NetURLConnection(URL u) {
		super(u);
		initialize(u);
	}

	private void initialize(URL u) {
		setPersonality(u.getProtocol());
	}

	public static void init() {

		//Handler added for com.wm.net.URLStreamHandlerFactory
		if (Config.getProperty("false", "watt.net.useURLFactory").equalsIgnoreCase("true")) {

			try {
				// The JVM allows this factory to be set only once and throws an Error after that.
				// The Throwable is swallowed so a repeated init() does not fail.
				java.net.URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
			} catch (Throwable throwable) {

			}

		} else {
			Config.setProtocolPath();
		}
	}

	/**
	 * Set personality-related values (proxy info, etc.)
	 * 
	 * @param protocol The protocol to use (https, or anything else treated as http)
	 */
	public void setPersonality(String protocol) {
		usingProxy = false; // assume no proxy
		if (protocol.equalsIgnoreCase("https")) {
			defaultPort = 443;
			if (gSecureProxyHost != null && gSecureProxyHost.length() > 0)
				usingProxy = isProxyAllowed(url.getHost());
			if (gSecureProxyUser != null && gSecureProxyUser.length() > 0) {
				// Basic scheme credentials: "user:pass" encoded as UTF-8 Base64.
				requestHeader.setField("Proxy-Authorization", Strings.cat("Basic ", Base64.encodeUTF8(Strings.cat(gSecureProxyUser, ":", gSecureProxyPass))));
			}
		} else { // everything else looks http-like
			defaultPort = 80;
			if (proxyHost != null && proxyHost.length() > 0)
				usingProxy = isProxyAllowed(url.getHost());
			if (proxyUser != null && proxyUser.length() > 0) {
				requestHeader.setField("Proxy-Authorization", Strings.cat("Basic ", Base64.encodeUTF8(Strings.cat(proxyUser, ":", proxyPass))));
			}
		}
	}

	/**
	 * Open the connection to the remote server.
	 */
	public synchronized void connect() throws IOException {
		// The port set by setPersonality picks the transport: 80 means plain HTTP, and any other
		// value, in practice 443, means HTTPS.
		if (80 == defaultPort)
			httpConnect();
		else
			httpsConnect();
	}

	/**
	 * Get a stream so that we can read what is returned by the server when we fetch the resource identified by 'url'.
	 * 
	 * @return Stream of resource's bytes
	 */
	public synchronized InputStream getInputStream() throws IOException {

		int code, retry = 0;
		String redir = null;
		boolean handshakeInProgress = false;

		try {
			while (true) {
				if (!connected)
					connect();
				if (!outputOpen) {
					int method = HttpHeader.getMethodValue(getRequestMethod());
					if (method == HttpHeader.POST) {
						genQuery(HttpHeader.GET);
					} else {
						genQuery(method);
					}
					outputStream.setHeader(requestHeader);
					requestHeader.write(outputStream);
				} else {
					outputStream.setHeader(requestHeader);
					postOutput.writeToStream(outputStream);
				}
				outputStream.flush();

				// A fresh response header is read on every pass, so fields from an earlier
				// redirect or challenge never carry over.
				responseHeader = new HttpHeader(HttpHeader.RESPONSE, url);
				inputStream.setHeader(responseHeader);
				responseHeader.read(inputStream);
				code = getResponseCode();
				// Only one 100 Continue is skipped. A second interim response would reach the
				// checks below as its own code.
				if (code == 100) {
					responseHeader = new HttpHeader(HttpHeader.RESPONSE, url);
					inputStream.setHeader(responseHeader);
					responseHeader.read(inputStream);
					code = getResponseCode();
				}
				if (code == 401) {
					if (getAuthListener() == null) {
						String responseChallenge = null;
						String s = null;

						// Takes the first WWW-Authenticate challenge that the current handler or a
						// registered handler can process. If none qualifies, responseChallenge
						// stays null.
						for (int i = 0; ((responseChallenge == null) && (i < responseHeader.getNumFields())); i++) {
							if (responseHeader.getFieldAttribute(i).equals("WWW-Authenticate")) {
								s = responseHeader.getFieldValue(i);
								if ((authHandler != null) && (authHandler.canProcess(s))) {
									responseChallenge = s;
								} else if (HttpAuthManager.hasAuthHandler(s)) {
									responseChallenge = s;
								}
							}
						}

						if (authHandler == null)
							authHandler = HttpAuthManager.getAuthHandler(responseChallenge);

						String newAuth = null;
						if (authHandler != null) {
							newAuth = authHandler.getHttpAuth(responseChallenge);
						}

						// Retries only when there is new credential data or a cookie to drop.
						// Dropping the cookie lets the next attempt go out without possibly stale
						// session state.
						if ((requestHeader.getFieldValue("Cookie") != null) || (newAuth != null)) {
							if (newAuth != null)
								requestHeader.setField("Authorization", newAuth);
							else {
								requestHeader.clearField("Cookie");
								removeCookie(getURL());
							}

							if ((authHandler != null) && (authHandler.needKeepAlive()))
								requestHeader.setField("Connection", "Keep-Alive");

							// Reads and discards the rest of the response body so the connection
							// is positioned after it. Reading stops at end of stream or at a zero
							// byte. It is skipped when the request type is 3.
							while (requestHeader.getRequestType() != 3) {
								if (inputStream.read() <= 0) {
									break;
								}
							}

							// Only the first challenge disconnects. Later rounds keep the
							// connection open, which handlers that need keep-alive depend on.
							if (handshakeInProgress == false) {
								handshakeInProgress = true;
								disconnect();
							}

							continue;
						}
						// A 401 with no usable handler and no cookie to drop ends the loop here.
						throw new NetException(NetExceptionBundle.class, NetExceptionBundle.AUTH_REQUIRED, "", getResponseMessage());
					} else {
						// When a listener is set, only the first WWW-Authenticate field is offered
						// to it. Execution then falls through: a 401 neither returns nor
						// redirects, so the loop repeats with the new header.
						String newAuth = getAuthListener().getHttpAuth(responseHeader.getFieldValue("WWW-Authenticate"));
						if (newAuth != null) {
							requestHeader.setField("Authorization", newAuth);
						} else {
							throw new NetException(NetExceptionBundle.class, NetExceptionBundle.AUTH_REQUIRED, "", getResponseMessage());
						}
					}
				} else if (code == 407) {
					if (getAuthListener() == null) {
						String responseChallenge = null;
						String s = null;

						// Same selection as for 401, but over Proxy-Authenticate challenges.
						for (int i = 0; ((responseChallenge == null) && (i < responseHeader.getNumFields())); i++) {
							if (responseHeader.getFieldAttribute(i).equals("Proxy-Authenticate")) {
								s = responseHeader.getFieldValue(i);
								if ((authHandler != null) && (authHandler.canProcess(s))) {
									responseChallenge = s;
								} else if (HttpAuthManager.getAuthHandler(s) != null) {
									responseChallenge = s;
								}
							}
						}

						if (authHandler == null)
							authHandler = HttpAuthManager.getAuthHandler(responseChallenge);

						String newAuth = null;
						if (authHandler != null) {
							newAuth = authHandler.getHttpAuth(responseChallenge);
						}

						if (newAuth != null) {
							// authHandler cannot be null here, because newAuth is set only when a
							// handler exists.
							if (authHandler.needKeepAlive())
								requestHeader.setField("Proxy-Connection", "Keep-Alive");

							requestHeader.setField("Proxy-Authorization", newAuth);

							while (requestHeader.getRequestType() != 3) {
								if (inputStream.read() <= 0) {
									break;
								}
							}

							if (handshakeInProgress == false) {
								handshakeInProgress = true;
								disconnect();
							}

							continue;
						}
						IOException ioe = new IOException("Proxy Authorization Required: " + getResponseMessage());
						JournalLogger.log(9998, 64, ioe);
						throw ioe;
					} else {
						String newAuth = getAuthListener().getHttpAuth(responseHeader.getFieldValue("Proxy-Authenticate"));
						if (newAuth != null) {
							requestHeader.setField("Proxy-Authorization", newAuth);

							while (requestHeader.getRequestType() != 3) {
								if (inputStream.read() <= 0) {
									break;
								}
							}

							if (handshakeInProgress == false) {
								handshakeInProgress = true;
								disconnect();
							}

							continue;
						} else {
							IOException ioe = new IOException("Proxy Authorization Required: " + getResponseMessage());
							JournalLogger.logCritical(9998, 64, ioe);
							throw ioe;
						}
					}
				} else if (code == 504) {
					// Timeout...
					throw new Net504Exception(NetExceptionBundle.class, NetExceptionBundle.SERVER_ERROR, "", getResponseMessage());
				} else if (code >= 501 && code < 600) {
					// Any other server error
					throw new NetException(NetExceptionBundle.class, NetExceptionBundle.SERVER_ERROR, "", getResponseMessage());
				}

				// Cookies are stored before a redirect or 204 is handled, so they reach the next
				// request as well.
				updateCookieList(cookies, responseHeader.getCookies(), getURL().getHost());
				baseUrl = responseHeader.getBaseURL();

				// An empty stream is returned in place of the socket stream, so callers can read
				// without a null check.
				if (code == 204) {
					// If 204(no content) is returned by server
					disconnect(); // do an explicit disconnect
					@SuppressWarnings("resource")
					ByteArrayInputStream emptyByte = new ByteArrayInputStream(new byte[0]);
					return emptyByte; // return empty byte array so no NPE is thrown
				}

				if (code >= 300 && code < 400) {
					redir = responseHeader.getFieldValue("location");
				} else {
					redir = null;
				}
				if (null != redir) {
					// We'll follow this redirect...
					JournalLogger.logDebugPlus(1, NETSVC0013, 64, redir);
					// retry counts only redirects. Authentication retries are not bounded by
					// maxRedirects.
					++retry;
					if (retry > maxRedirects) {
						throw new NetException(NetExceptionBundle.class, NetExceptionBundle.MAX_REDIRECTS, "", String.valueOf(maxRedirects));
					}
					// Resolving against the current URL accepts both relative and absolute
					// Location values.
					url = new URL(url, redir);
				} else if (code != 401) {
					return inputStream;
				}
				// No return here, but try again to read input, this time
				// with the user's authorization info or the redirected url.
				outputOpen = false;
				// The redirect may switch protocol, so the port, proxy choice and
				// Proxy-Authorization are worked out again.
				setPersonality(url.getProtocol());
				requestHeader.setRequestUrl(url);

				String h = url.getHost();
				int p = url.getPort();

				if (p > 0) {
					h = h + ":" + p;
				}

				requestHeader.setField("Host", h);
				// Cookie and Content-Length belong to the previous target or body, so they are
				// dropped before resending.
				requestHeader.clearField("Cookie");
				requestHeader.clearField("Content-Length");

				while (requestHeader.getRequestType() != 3) {
					if (inputStream.read() <= 0) {
						break;
					}
				}
				// Every redirect or retry opens a new connection on the next pass through
				// connect().
				disconnect();
			}
		}
		catch (IOException ioe) {
			throw ioe;
		} finally {
			// The handler is torn down on every exit, including thrown exceptions.
			if (authHandler != null)
				authHandler.tearDown();
		}
	}

	/**
	 * Open an HTTP connection to the server.
	 */
	public synchronized void httpConnect() throws IOException {
		int port;
		if (!connected) {
			String host;
			if ((proxyHost != null) && (proxyHost.length() > 0) && usingProxy) {
				if (JournalLogger.isLogEnabledDebugPlus(2, NETSVC0014, 64))
					JournalLogger.logDebugPlus(2, NETSVC0014, 64, url.toString(), proxyHost + ":" + proxyPort);
				if (proxyPort != null) {
					try {
						// A non-numeric proxy port falls back to the protocol default instead of
						// failing the connection.
						port = Integer.valueOf(proxyPort);
					} catch (NumberFormatException nfe) {
						port = defaultPort;
					}
				} else port = defaultPort;
				host = proxyHost;
				socket = new Socket(host, port);
				socket.setTcpNoDelay(true); // give immediate delivery to request
											// header
				socket.setSoTimeout(gTimeout); // Specify the socket timeout so
												// the server thread will not be
												// hogged
			} else {
				if (JournalLogger.isLogEnabledDebugPlus(2, NETSVC0015, 64))
					JournalLogger.logDebugPlus(2, NETSVC0015, 64, url.toString());
				host = url.getHost();
				port = url.getPort();
				if (port < 0) {
					port = defaultPort;
				}
				socket = new Socket(host, port);
				socket.setTcpNoDelay(true); // give immediate delivery to request
											// header
				socket.setSoTimeout(gTimeout); // Specify the socket timeout so
												// the server thread will not be
												// hogged
			}

			// The streams are bound to the headers current at connect time. getInputStream rebinds
			// them to each new header.
			inputStream = new HttpInputStream(socket.getInputStream(), responseHeader);
			outputStream = new HttpOutputStream(socket.getOutputStream(), requestHeader);
			connected = true;
		}
	}

	/**
	 * Gets a socket using socket factory properties registered for the given host and port.
	 * 
	 * @param host destination host name
	 * @param port destination port
	 * @param protocol protocol
	 * @param context context object to pass parameters to ISocketFactory.
	 * @param handshake whether does handshaking or not.
	 * @exception IOException if there is an error creating socket.
	 */
	private void getSocket(String host, int port, String protocol, Values context, boolean handshake) throws IOException {
		this.host = host;
		this.port = port;

		// Pools are keyed on host and protocol together with the port. For example, "h:https" on
		// port 443 is a separate pool from "h:http" on port 443.
		String key = host + ':' + protocol;

		// The factory and its handshake setting are fixed when the pool is first created. Later
		// calls with a different handshake value reuse the existing pool.
		if (!socketPoolMgr.poolExists(key, port)) {
			ISocketFactory socketFactory = SocketFactories.getFactory(protocol, context);
			socketFactory.setAutoHandshake(handshake);
			socketPoolMgr.addPool(key, port, socketFactory);
			socketPoolMgr.setPoolCacheSize(key, port, maxKeepAliveConns); // cache
																			// sockets
																			// for
																			// keep-alive
		}
		// A negative timeout is clamped to 0 before being used as the keep-alive timeout.
		gTimeout = (gTimeout < 0) ? 0 : gTimeout;
		socketPoolMgr.setKeepAliveTimeout(key, port, gTimeout); // set keep-alive
																// timeout
		socket = socketPoolMgr.get(key, port);
	}

	/**
	 * Open an HTTPS connection to the server.
	 */
	public synchronized void httpsConnect() throws IOException {
		if (!connected) {
			gProxyId = "<none>";

			if (gSecureProxyHost != null && gSecureProxyHost.length() > 0 & usingProxy) // secure proxy exist
			{
				if (null != gSecureProxyPort && gSecureProxyPort.length() > 0) // use port if one was provided
					gProxyId = Strings.cat(gSecureProxyHost, ":", gSecureProxyPort);
				else
					// cons up one from the default
					gProxyId = Strings.cat(gSecureProxyHost, ":", Integer.toString(defaultPort));

			}
			trySSLConnect();
		}
	}

	public void trySSLConnect() throws IOException {
		int port;
		Values context = new Values();
		JournalLogger.logDebugPlus(2, NETSVC0014, 64, url.toString(), gProxyId);

		if (gSecureProxyHost != null && gSecureProxyHost.length() > 0 && usingProxy) {
			if (gSecureProxyPort != null && gSecureProxyPort.length() > 0) {
				// Unlike httpConnect, a non-numeric secure proxy port throws NumberFormatException
				// here.
				port = Integer.valueOf(gSecureProxyPort);
			} else {
				port = defaultPort;
			}

			// get ISocketFactory from SocketFactories and set properties.
			ISocketFactory socketFactory = SocketFactories.getFactory("https", context);
			// Automatic handshake is turned off so the CONNECT exchange with the proxy travels in
			// clear text. TLS to the target starts only after the proxy answers 200.
			socketFactory.setAutoHandshake(false);

			// No handshaking - the 1st time is to connect to the proxy only.
			socket = socketFactory.createSocket(gSecureProxyHost, port);
			socket.setSoTimeout(gTimeout);

			responseHeader = new HttpHeader(HttpHeader.RESPONSE, url);

			inputStream = new HttpInputStream(socket.getInputStream(), responseHeader);
			outputStream = new HttpOutputStream(socket.getOutputStream(), requestHeader);

			// From here on, port is the target server's port that is sent in CONNECT, not the
			// proxy's port.
			port = url.getPort();

			if (port < 0)
				port = defaultPort;

			try {
				sendConnectRequest(port); // to proxy

				((SSLSocket) socket).setAutoHandshake(true);

				((SSLSocket) socket).startHandshake();
			} catch (IOException e) {
				socket.close();
				throw e;
			}
		} else {
			port = url.getPort();
			if (port < 0) {
				port = defaultPort;
			}

			// get ISocketFactory from SocketFactories and set properties.
			ISocketFactory socketFactory = SocketFactories.getFactory("https", context);
			socketFactory.setAutoHandshake(true);
			socket = socketFactory.createSocket(url.getHost(), port);
			socket.setSoTimeout(gTimeout); // Specify the socket timeout so the
											// server thread will not be hogged
		}

		// The streams are rebuilt so that, on the proxy path, reads and writes go through the
		// socket after the handshake.
		inputStream = new HttpInputStream(socket.getInputStream(), responseHeader);
		outputStream = new HttpOutputStream(socket.getOutputStream(), requestHeader);

		connected = true;
	}

	/*
	 * Sends a CONNECT request for the target port to the proxy and fails unless the proxy answers with 200.
	 */
	public int sendConnectRequest(int targetPort) throws IOException {
		// The CONNECT carries only selected fields, so cookies, body headers and the server's
		// Authorization are never sent to the proxy; they and a pending POST body follow inside
		// the tunnel.
		{
			HttpHeader orgHdr = requestHeader;

			// eliminate a few things that should NOT be included in the
			// connect to proxy
			HttpHeader hdr = new HttpHeader(HttpHeader.REQUEST, getURL());
			hdr.setField("User-Agent", requestHeader.getFieldValue("User-Agent"));
			hdr.setField("Accept", requestHeader.getFieldValue("Accept"));
			hdr.setField("Host", requestHeader.getFieldValue("Host"));
			if (requestHeader.getFieldValue("Proxy-Authorization") != null && requestHeader.getFieldValue("Proxy-Authorization").length() > 0) {
				hdr.setField("Proxy-Authorization", requestHeader.getFieldValue("Proxy-Authorization"));
			}
			// always set the content type
			hdr.setField("Content-type", requestHeader.getFieldValue("Content-type"));

			// requestHeader is swapped only for the write and restored after it, so the real
			// request keeps all its fields.
			requestHeader = hdr;
			requestHeader.setConnectPort(targetPort);
			requestHeader.setRequestType(HttpHeader.CONNECT);
			requestHeader.setUsingProxy(usingProxy);
			outputStream.setHeader(requestHeader);
			requestHeader.write(outputStream);

			// set back the orginal HttpHeader
			requestHeader = orgHdr;
		}
		outputStream.flush();

		HttpHeader rsphdr = new HttpHeader(HttpHeader.RESPONSE);
		rsphdr.read(inputStream);
		if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0017, 64))
			JournalLogger.logDebugPlus(5, NETSVC0017, 64, rsphdr.getResponseMessage());

		// Any response other than 200 becomes an IOException with the code and message, for
		// example "407 Proxy Authentication Required".
		if (rsphdr.getResponseCode() == 200) { // successful
												// connection
			rsphdr = null;
			return 0;
		}

		String error = rsphdr.getResponseCode() + " " + rsphdr.getResponseMessage();
		rsphdr = null;

		throw new IOException(error);
	}

	public boolean usingProxy() {
		return usingProxy;
	}
}
