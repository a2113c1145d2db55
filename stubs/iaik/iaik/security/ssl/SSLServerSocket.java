package iaik.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the IAIK library's SSL server socket (see the README, Stand-ins): a listening
 * socket whose accepted connections are server-side {@link SSLSocket}s of one server context.
 */
public class SSLServerSocket extends ServerSocket {

  private final SSLServerContext context;

  public SSLServerSocket(int port, SSLServerContext context) throws IOException {
    this(port, 50, null, context);
  }

  public SSLServerSocket(int port, int backlog, SSLServerContext context) throws IOException {
    this(port, backlog, null, context);
  }

  public SSLServerSocket(int port, int backlog, InetAddress address, SSLServerContext context) throws IOException {
    super(port, backlog, address);
    this.context = context;
  }

  public Socket accept() throws IOException {
    Socket socket = new Socket();
    implAccept(socket);
    return new SSLSocket(socket, context);
  }
}
