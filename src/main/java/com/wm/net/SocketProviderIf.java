package com.wm.net;

import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A provider of the sockets of one protocol for the server's listeners and outbound calls; the
 * settings of a listener come in a Values.
 */
public interface SocketProviderIf {

  ServerSocket createServerSocket(int port, int backlog, Values context) throws IOException;

  ServerSocket createServerSocket(int port, int backlog, InetAddress address, Values context) throws IOException;

  Socket createSocket(String host, int port, Values context) throws IOException;

  /**
   * Puts the provider's settings into props and returns it.
   */
  Values getProperties(Values props);

  String getProtocol();
}
