package com.wm.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads HTTP messages from a socket stream: the head through HttpHeader.read, then the body as
 * its header describes it, by Content-Length, in chunks, or up to the end of the stream. At the
 * end of a body read() answers -1. Setting the header of the next message first skips what is
 * left of the current body, so one stream serves several responses on a kept-alive connection.
 */
public class HttpInputStream extends InputStream {

	private final InputStream in;
	private HttpHeader header;
	private boolean inBody;
	private boolean chunked;
	// bytes left of the body or of the current chunk; -1 reads to the end of the stream
	private long remaining;

	public HttpInputStream(InputStream in, HttpHeader header) {
		this.in = new BufferedInputStream(in);
		this.header = header;
	}

	public void setHeader(HttpHeader header) throws IOException {
		if (inBody) {
			byte[] skip = new byte[4096];
			while (read(skip, 0, skip.length) >= 0) {
			}
		}
		this.header = header;
		inBody = false;
	}

	/**
	 * Called by HttpHeader.read once the head is in: works out where the body ends.
	 */
	void startBody(int code) throws IOException {
		inBody = true;
		chunked = false;
		String te = header == null ? null : header.getFieldValue("Transfer-Encoding");
		String cl = header == null ? null : header.getFieldValue("Content-Length");
		if ((code >= 100 && code < 200) || code == 204 || code == 304) {
			remaining = 0;
		} else if (te != null && te.toLowerCase().indexOf("chunked") >= 0) {
			chunked = true;
			remaining = 0;
			nextChunk();
		} else if (cl != null) {
			try {
				remaining = Long.parseLong(cl.trim());
			} catch (NumberFormatException e) {
				throw new IOException("Bad Content-Length: " + cl);
			}
		} else {
			remaining = code < 0 ? 0 : -1;
		}
	}

	/**
	 * Reads the size line of the next chunk; the last chunk (size 0) and its trailer end the body.
	 */
	private void nextChunk() throws IOException {
		String line = readLine();
		if (line != null && line.length() == 0)
			line = readLine(); // the CRLF after the data of the previous chunk
		if (line == null)
			throw new IOException("Connection closed in a chunked body");
		int semi = line.indexOf(';');
		try {
			remaining = Long.parseLong((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
		} catch (NumberFormatException e) {
			throw new IOException("Bad chunk size: " + line);
		}
		if (remaining == 0) {
			chunked = false;
			while ((line = readLine()) != null && line.length() > 0) {
			}
		}
	}

	/**
	 * A line of the head, without its CR LF; null at the end of the stream.
	 */
	String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r')
				sb.append((char) c);
		}
		return (c < 0 && sb.length() == 0) ? null : sb.toString();
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) <= 0 ? -1 : (b[0] & 0xff);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (!inBody)
			return -1;
		if (remaining == 0 && chunked)
			nextChunk();
		if (remaining == 0) {
			inBody = false;
			return -1;
		}
		if (remaining > 0 && len > remaining)
			len = (int) remaining;
		int n = in.read(b, off, len);
		if (n < 0) {
			inBody = false;
			if (remaining > 0)
				throw new IOException("Connection closed before the end of the body");
			return -1;
		}
		if (remaining > 0)
			remaining -= n;
		return n;
	}
}
