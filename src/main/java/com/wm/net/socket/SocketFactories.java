package com.wm.net.socket;

import com.wm.ext.iaik.IaikSecureSocket;
import com.wm.util.Values;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownServiceException;

/**
 * The socket factory for each protocol: plain sockets for "http", SSL sockets
 * (IaikSecureSocket) for "https".
 */
public class SocketFactories {

	/**
	 * @param context settings for the factory; "timeout" (ms) is the connect timeout of plain
	 *                sockets
	 */
	public static ISocketFactory getFactory(String protocol, Values context) throws IOException {
		if ("http".equalsIgnoreCase(protocol))
			return new PlainSocketFactory(context);
		if ("https".equalsIgnoreCase(protocol))
			return new IaikSecureSocket(context);
		throw new UnknownServiceException("No socket factory for " + protocol);
	}

	static class PlainSocketFactory implements ISocketFactory {
		private final int timeout;

		PlainSocketFactory(Values context) {
			Object t = context == null ? null : context.get("timeout");
			timeout = t == null ? 0 : Integer.parseInt(t.toString());
		}

		public void setAutoHandshake(boolean auto) {
		}

		public Socket createSocket(String host, int port) throws IOException {
			Socket s = new Socket();
			s.connect(new java.net.InetSocketAddress(host, port), timeout);
			return s;
		}
	}
}
