package com.wm.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The buffered socket stream that HTTP requests are written to, with the header of the message
 * being sent. Nothing reaches the socket before flush().
 */
public class HttpOutputStream extends OutputStream {

	private final OutputStream out;
	private HttpHeader header;

	public HttpOutputStream(OutputStream out, HttpHeader header) {
		this.out = new BufferedOutputStream(out, 8192);
		this.header = header;
	}

	public void setHeader(HttpHeader header) {
		this.header = header;
	}

	HttpHeader getHeader() {
		return header;
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
