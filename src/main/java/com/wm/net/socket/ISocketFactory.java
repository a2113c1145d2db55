package com.wm.net.socket;

import java.io.IOException;
import java.net.Socket;

/**
 * Makes client sockets of one protocol.
 */
public interface ISocketFactory {

  void setAutoHandshake(boolean autoHandshake);

  Socket createSocket(String host, int port) throws IOException;
}
