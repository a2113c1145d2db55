package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Stand-in for the IAIK library's SSL socket (see the README, Stand-ins): a connected socket
 * that TLS is put over by the JDK's JSSE, set up from an {@link SSLContext}. With automatic
 * handshake on, TLS starts with the first use of the streams; with it off, the streams are the
 * plain connection's (for a proxy's CONNECT exchange, say) until startHandshake is called.
 * Every other call goes to the TLS socket once there is one, else to the plain one.
 */
public class SSLSocket extends Socket {

  private final Socket raw;
  private final SSLContext context;
  private boolean clientMode;
  private boolean autoHandshake = true;
  private javax.net.ssl.SSLSocket tls;

  /**
   * Wraps a connected socket; it takes the client side for a client context, the server side
   * for a server context.
   */
  public SSLSocket(Socket socket, SSLContext context) {
    this.raw = socket;
    this.context = context;
    this.clientMode = !(context instanceof SSLServerContext);
  }

  public SSLSocket(String host, int port, SSLContext context) throws IOException {
    this(new Socket(host, port), context);
  }

  public SSLSocket(String host, int port, InetAddress localAddress, int localPort, SSLContext context) throws IOException {
    this(new Socket(host, port, localAddress, localPort), context);
  }

  public void setAutoHandshake(boolean auto) {
    autoHandshake = auto;
  }

  public void setUseClientMode(boolean client) {
    clientMode = client;
    if (tls != null)
      tls.setUseClientMode(client);
  }

  private synchronized javax.net.ssl.SSLSocket tls() throws IOException {
    if (tls == null)
      tls = context.layer(raw, clientMode);
    return tls;
  }

  private Socket current() {
    return tls != null ? tls : raw;
  }

  public void startHandshake() throws IOException {
    tls().startHandshake();
  }

  /**
   * Returns the peer's certificate chain, own certificate first, after the handshake, or null
   * when the peer showed none. A failed handshake throws.
   */
  public X509Certificate[] getPeerCertificateChain() throws IOException {
    SSLSession session = tls().getSession();
    if (!session.isValid())
      throw new SSLPeerUnverifiedException("SSL handshake failed");
    try {
      Certificate[] certs = session.getPeerCertificates();
      X509Certificate[] chain = new X509Certificate[certs.length];
      System.arraycopy(certs, 0, chain, 0, certs.length);
      return chain;
    } catch (SSLPeerUnverifiedException e) {
      return null;
    }
  }

  public InputStream getInputStream() throws IOException {
    return (autoHandshake ? tls() : current()).getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return (autoHandshake ? tls() : current()).getOutputStream();
  }

  public synchronized void close() throws IOException {
    current().close();
    raw.close();
  }

  public boolean isClosed() { return raw.isClosed() || current().isClosed(); }
  public boolean isConnected() { return raw.isConnected(); }
  public boolean isBound() { return raw.isBound(); }
  public boolean isInputShutdown() { return current().isInputShutdown(); }
  public boolean isOutputShutdown() { return current().isOutputShutdown(); }
  public void shutdownInput() throws IOException { current().shutdownInput(); }
  public void shutdownOutput() throws IOException { current().shutdownOutput(); }
  public int getSoTimeout() throws SocketException { return raw.getSoTimeout(); }
  public void setSoTimeout(int timeout) throws SocketException { raw.setSoTimeout(timeout); }
  public int getSoLinger() throws SocketException { return raw.getSoLinger(); }
  public void setSoLinger(boolean on, int linger) throws SocketException { raw.setSoLinger(on, linger); }
  public boolean getTcpNoDelay() throws SocketException { return raw.getTcpNoDelay(); }
  public void setTcpNoDelay(boolean on) throws SocketException { raw.setTcpNoDelay(on); }
  public boolean getKeepAlive() throws SocketException { return raw.getKeepAlive(); }
  public void setKeepAlive(boolean on) throws SocketException { raw.setKeepAlive(on); }
  public int getSendBufferSize() throws SocketException { return raw.getSendBufferSize(); }
  public void setSendBufferSize(int size) throws SocketException { raw.setSendBufferSize(size); }
  public int getReceiveBufferSize() throws SocketException { return raw.getReceiveBufferSize(); }
  public void setReceiveBufferSize(int size) throws SocketException { raw.setReceiveBufferSize(size); }
  public InetAddress getInetAddress() { return raw.getInetAddress(); }
  public InetAddress getLocalAddress() { return raw.getLocalAddress(); }
  public int getPort() { return raw.getPort(); }
  public int getLocalPort() { return raw.getLocalPort(); }
  public SocketAddress getRemoteSocketAddress() { return raw.getRemoteSocketAddress(); }
  public SocketAddress getLocalSocketAddress() { return raw.getLocalSocketAddress(); }

  public String toString() {
    return "SSLSocket[" + raw + "]";
  }
}
