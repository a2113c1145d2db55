package com.wm.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Makes java.net.URL open http and https URLs with NetURLConnection.
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {

	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https"))
			return null;
		return new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws IOException {
				return new NetURLConnection(u);
			}

			protected int getDefaultPort() {
				return protocol.equalsIgnoreCase("https") ? 443 : 80;
			}
		};
	}
}
