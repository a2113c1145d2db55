package com.wm.net.socket;

import java.io.IOException;
import java.net.Socket;

/**
 * Makes the client sockets of one protocol.
 */
public interface ISocketFactory {

	/** Whether a new socket starts its handshake (for SSL) on its own. */
	void setAutoHandshake(boolean auto);

	Socket createSocket(String host, int port) throws IOException;
}
