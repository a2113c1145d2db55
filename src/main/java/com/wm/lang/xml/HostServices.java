package com.wm.lang.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Gives documents the streams of the URLs they name.
 */
public class HostServices {

	/**
	 * Returns a stream on the document at url: a file path, or a URL such as file: or http:. The
	 * document is opened on the first read, so that a missing document is reported where it is
	 * read (as a FileNotFoundException).
	 */
	public InputStream getInputStream(final String url) throws IOException {
		return new InputStream() {
			private InputStream in;

			// Opening waits until the first read, so creating the stream never fails on a missing
			// document.
			private InputStream in() throws IOException {
				if (in == null)
					in = open(url);
				return in;
			}

			public int read() throws IOException {
				return in().read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return in().read(b, off, len);
			}

			// A stream that was never read was never opened, so there is nothing to close.
			public void close() throws IOException {
				if (in != null)
					in.close();
			}
		};
	}

	/**
	 * A name with no colon, or with one at index 0 or 1, is opened as a file. For example,
	 * "C:/doc.xml" has its colon at 1. An existing file whose name has a later colon is also
	 * opened as a file, before a URL is tried.
	 */
	private static InputStream open(String url) throws IOException {
		// A name without a scheme, or with a drive letter, is a file path.
		if (url.indexOf(':') < 2 || new File(url).exists())
			return new FileInputStream(url);
		return new URL(url).openStream();
	}
}
