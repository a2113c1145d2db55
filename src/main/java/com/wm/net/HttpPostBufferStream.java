package com.wm.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Holds the body of a POST until the response is asked for; then writeToStream sends the head and
 * the body together, with a Content-Length, or in one chunk when the request asks for
 * Transfer-Encoding: chunked. reset() empties it for the next request on the same connection.
 */
public class HttpPostBufferStream extends ByteArrayOutputStream {

	private final HttpURLConnection conn;

	HttpPostBufferStream(HttpURLConnection conn) {
		this.conn = conn;
	}

	public synchronized void writeToStream(HttpOutputStream out) throws IOException {
		conn.genQuery(HttpHeader.POST);
		HttpHeader header = out.getHeader();
		String te = header.getFieldValue("Transfer-Encoding");
		boolean chunked = te != null && te.equalsIgnoreCase("chunked");
		if (chunked)
			header.clearField("Content-Length");
		else
			header.setField("Content-Length", String.valueOf(count));
		header.write(out);
		if (chunked) {
			if (count > 0) {
				out.write((Integer.toHexString(count) + "\r\n").getBytes("ISO-8859-1"));
				out.write(buf, 0, count);
				out.write(new byte[] { '\r', '\n' });
			}
			out.write(new byte[] { '0', '\r', '\n', '\r', '\n' });
		} else {
			out.write(buf, 0, count);
		}
	}
}
