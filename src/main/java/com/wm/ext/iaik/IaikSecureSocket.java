/*
 * Creates SSL client and server sockets for the server's listeners and outbound connections, using
 * the IAIK SSL library. A static initializer reads the handshake timeout, the allowed protocol
 * versions and the strong-cipher-only switch once per class load. Each instance holds a client
 * context built by setup, and a server context that setupServer and setupClientCert build on
 * demand. initProperties copies a listener's Values into the key, certificate chain, CA directory
 * and keystore fields, and setupServer reads them, borrowing server-wide config defaults only for
 * the duration of the call. Each socket-creating method first installs a fresh trust decider from
 * TrustManager when one exists.
 */
package com.wm.ext.iaik;

import com.wm.cert.CertManager;
import com.wm.cert.X509CertIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.net.SocketProviderIf;
import com.wm.net.resources.ServerListenerExceptionBundle;
import com.wm.net.resources.ServerListenerExceptionBundle_en;
import com.wm.net.socket.ISocketFactory;
import com.wm.security.TrustDeciderManager;
import com.wm.security.TrustManager;
import com.wm.security.WmSecurityProvider;
import com.wm.security.ssl.wmChainVerifier;
import com.wm.security.wmTrustDecider;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Values;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.random.SecRandom;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLServerSocket;
import iaik.security.ssl.SSLSocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;
import java.util.Iterator;

public class IaikSecureSocket implements SocketProviderIf, ISocketFactory {

  /**
   * Name of the system property that holds the handshake timeout in milliseconds; it is read once,
   * in the static block below.
   */
  static final String CLIENT_TIMEOUT_PROPERTY= "watt.net.ssl.server.clientHandshakeTimeout";
  /**
   * Both startHandshake methods apply this as the socket timeout during a handshake; the static
   * block replaces it with the property's value.
   */
  static int clientTimeout= 20000;             // 20 seconds

  static final String MIN_VERSION_PROP= "watt.net.ssl.client.handshake.minVersion";
  static final String MAX_VERSION_PROP= "watt.net.ssl.client.handshake.maxVersion";

  /**
   * The static block maps the setting "sslv3" to 768 and "tls" to 769; any other value, or no
   * setting, falls back to these defaults.
   */
  static final int MIN_VERSION_DEFAULT= 768;
  static final int MAX_VERSION_DEFAULT= 769;

  /**
   * Filled once by the static block and applied to every client context in setup, whereas the
   * server contexts built here always get the fixed range 768 to 769.
   */
  static int MinVersion;
  static int MaxVersion;

  /**
   * Read from the system property watt.ssl.iaik.debug; when true, client contexts write debug
   * output to System.out, the server context to System.err, and initProperties prints through
   * debug().
   */
  static boolean sslDebug= false;

  /**
   * Set only by the static block when the outbound strong-cipher-only setting is "true"; setup
   * then enables reallyStrongCiphers instead of the instance's strongCiphers list.
   */
  private static boolean useReallyStrongCiphers= false;
  private static CipherSuite[] reallyStrongCiphers= null;

  static
  {
    try
    {
      // Any parse failure, for example the value "20s", lands in the catch below and restores the
      // 20000 ms default.
      clientTimeout= Integer.parseInt(
        System.getProperty(CLIENT_TIMEOUT_PROPERTY, "20000"));
    }
    catch (Throwable t)
    {
      clientTimeout= 20000;
    }

    // Any exception from here on is printed and swallowed, so class loading still succeeds, and
    // fields not yet reached keep their Java defaults; for example, MinVersion and MaxVersion stay
    // 0 if the failure comes before they are set.
    try
    {
      //TODO: have to check if this is always ISO8859
      iaik.utils.Util.setEncoding("ISO8859_1");

      // The new AlgorithmID is not kept anywhere, so only what its constructor does as a side
      // effect matters here.
      new AlgorithmID("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA/RSA");

      // Initialize incoming session resumption
      wmSessionManager.init();

      // TrustManager must be initialized before any socket method calls TrustManager.getManager()
      // to build a trust decider.
      TrustManager.init();
      sslDebug= Boolean.getBoolean("watt.ssl.iaik.debug");

      //set supported encoding to iso8859-1
      iaik.utils.Util.setEncoding("ISO8859_1");

      // Get our SSL protocol version range from the configuration
      // before  setting up any of our SSL contexts.
      if (Config.getProperty(MIN_VERSION_PROP) == null)
        MinVersion= MIN_VERSION_DEFAULT;
      else
      {
        // The match is exact and case sensitive, so "TLS" or "SSLv3" falls through to the default.
        String ver= Config.getProperty(MIN_VERSION_PROP);
        if (ver.equals("sslv3"))
          MinVersion= 768;   // SSL 3.0
        else if (ver.equals("tls"))
          MinVersion= 769;   // TLS 1.0
        else
          MinVersion= MIN_VERSION_DEFAULT;
      }

      if (Config.getProperty(MAX_VERSION_PROP) == null)
        MaxVersion= MAX_VERSION_DEFAULT;
      else
      {
        // Example: a minimum of "tls" and a maximum of "sslv3" give 769 and 768, and the check
        // below then raises MaxVersion to 769, so only that one version is allowed.
        String ver= Config.getProperty(MAX_VERSION_PROP);
        if (ver.equals("sslv3"))
          MaxVersion= 768;   // SSL 3.0
        else if (ver.equals("tls"))
          MaxVersion= 769;   // TLS 1.0
        else
          MaxVersion= MAX_VERSION_DEFAULT;
      }

      // Make sure that MinVersion is not greater than MaxVersion
      if (MinVersion > MaxVersion)
        MaxVersion= MinVersion;

      // The first argument serves as the default, so a missing setting reads as "false" and leaves
      // the normal client cipher list in force.
      String useStrongCiphers= Config.getProperty("false","watt.net.ssl.client.strongcipheronly");
      if (useStrongCiphers.equals("true")) {
        CipherSuiteList allciphers= new CipherSuiteList(4);
        // keep only ciphers with keys of 128 bits or more;
        // if no strong ciphers are allowed then this list will be zero length
        CipherSuiteList ciphers= new CipherSuiteList();
        for (int ci=0; ci<allciphers.size(); ci++) {
          // getKeyLength is in bytes, as the log line below shows by multiplying it by 8; 16 bytes
          // is the 128-bit threshold, so a suite with a 5-byte (40-bit) key is dropped.
          if (allciphers.elementAt(ci).getKeyLength() >= 16)
            ciphers.add(allciphers.elementAt(ci));
        }
        // IDEA is removed even when it passes the key-length filter.
        ciphers.remove(CipherSuite.SSL_RSA_WITH_IDEA_CBC_SHA);
        allciphers= null;
        useReallyStrongCiphers= true;
        // This static array is shared by every instance's client context that setup builds after
        // this point.
        reallyStrongCiphers= ciphers.toArray();
        JournalLogger.logDebugPlus(1, 9999, 46, "Outbound SSL restricted to 128 bit or better encryption: ");
        for (int i=0; i<ciphers.size(); i++)
          JournalLogger.logDebugPlus(2, 9999, 46, " cipher " + i + " = " + ciphers.elementAt(i).toString() + " (" + 8 * ciphers.elementAt(i).getKeyLength() + " bit)");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Stays null until setupServer runs; newSecureSocket uses the null to decide whether to build
   * the server context on first use.
   */
  protected SSLServerContext gServerContext = null;

  // IaikClientSecurityInterface member variables
  protected SSLClientContext gClientContext = null;
  /**
   * The client socket most recently made by newSocket(host, port), newSocket(host, port,
   * keyAndCert) or createSocket(host, port, clientaddr, clientport, context); startHandshake() and
   * both stream getters act on it, while newSocket(Socket) does not set it.
   */
  protected SSLSocket gSocket = null;

  /**
   * Applied to every SSLSocket created here, and to gSocket when changed through setAutoHandshake.
   */
  protected boolean gAutoHandshake;

  /**
   * Leaves gClientContext null, so setup must be called before any client or server socket method
   * that reads it.
   */
  public IaikSecureSocket() {
    gAutoHandshake = true;
  }

  /**
   * Stores the listener properties, parses them into the fields, then builds the client context,
   * so an instance made this way is ready for outbound sockets.
   */
  public IaikSecureSocket(Values context) {
    this();
    this._context = context;
    initProperties(_context);
    setup();
  }

  public void setup() {
    // Each call replaces the client context, which discards any trust decider or random generator
    // installed on the earlier one.
    gClientContext = new SSLClientContext();
    if (useReallyStrongCiphers)
      gClientContext.setEnabledCipherSuites(reallyStrongCiphers);
    else
      gClientContext.setEnabledCipherSuites(strongCiphers);
    gClientContext.setAllowedProtocolVersions(MinVersion, MaxVersion);
    if (sslDebug) gClientContext.setDebugStream(System.out);
  }

  /**
   * Returns the library's default secure random source, which a caller can hand to
   * setRandomGenerator.
   */
  public Object newRandomGenerator() {
    return SecRandom.getDefault();
  }

  /**
   * Has no effect before setup has created the client context; any argument that is not a
   * SecureRandom causes a ClassCastException.
   */
  public void setRandomGenerator(Object randomgenerator) {
    if (gClientContext != null)
      gClientContext.setRandomGenerator((SecureRandom)randomgenerator);
  }

  /**
   * Covers both the current gSocket and every socket created afterwards.
   */
  public void setAutoHandshake(boolean flag) {
    gAutoHandshake = flag;
    if (gSocket != null) gSocket.setAutoHandshake(gAutoHandshake);
  }

  /**
   * Wraps an already connected socket as an SSL client over gClientContext; the result is not kept
   * in gSocket, so startHandshake() without an argument cannot reach it.
   */
  public Socket newSocket(Socket sock) throws IOException {
    // Set up trust decider
    TrustDeciderManager tdm = TrustManager.getManager();
    if (tdm != null)
    {
      // A new decider is made and initialized for each socket, but it is installed on the shared
      // client context, so it replaces the one that earlier sockets from this instance were given.
      wmTrustDecider wmtd = (wmTrustDecider) tdm.createTrustDecider();
      if (wmtd != null)
      {
        wmtd.init();
        // Set the trust decider in the context
        this.gClientContext.setTrustDecider(wmtd);
      }
    }

    SSLSocket sslsock = new SSLSocket(sock, gClientContext);
    sslsock.setAutoHandshake(gAutoHandshake);
    return sslsock;
  }
  
  /**
   * Builds a fresh server context on every call, copying the debug stream and cipher suites from
   * the client context; no server credentials are added to it here.
   */
  public ServerSocket newServerSocket(int port) throws IOException {
    // we need to provide our own SSLServerContext for the SSLServerSocket
    // we will try to create one from the gClientContext
    
    SSLServerContext context = new iaik.security.ssl.SSLServerContext();
    context.setDebugStream(gClientContext.getDebugStream());
    context.setEnabledCipherSuites(gClientContext.getEnabledCipherSuites());
    // The fixed range 768 to 769 is used here, not the configured MinVersion and MaxVersion.
    context.setAllowedProtocolVersions(768, 769);

    // set up trust decider
    TrustDeciderManager tdm= TrustManager.getManager();
    if (tdm != null)
    {
      wmTrustDecider wmtd= (wmTrustDecider)tdm.createTrustDecider();
      if (wmtd != null)
      {
        wmtd.init();
        context.setTrustDecider(wmtd);
      }
    }
    
    return new SSLServerSocket(port, context);
  }

  /**
   * Runs SSL over an accepted socket using the server context, which is built with credentials and
   * client-certificate rules on the first call only; clientMode lets that socket take the client
   * role while still using the server credentials.
   */
  public Socket newSecureSocket(Socket s, boolean clientMode, boolean autoAuth) throws IOException {
    if (gServerContext == null) {
      try {
        setupServer();
        setupClientCert();
      }
      catch (Exception e) {
        // Only the message of the setup failure is carried into the IOException; gServerContext
        // may stay null, so the next call tries setup again.
        throw new IOException(e.getMessage());
      }
    }
    // we need to create a server context for the socket
    gServerContext.setDebugStream(gClientContext.getDebugStream());
    // Each call sets the client context's cipher suites on the shared server context, replacing
    // the list that setupServer enabled.
    gServerContext.setEnabledCipherSuites(gClientContext.getEnabledCipherSuites());
    gServerContext.setAllowedProtocolVersions(768, 769);

    // set up trust decider and key and cert
    TrustDeciderManager tdm= TrustManager.getManager();
    if (tdm != null)
    {
      wmTrustDecider wmtd= (wmTrustDecider)tdm.createTrustDecider();
      if (wmtd != null)
      {
        wmtd.init();
        gServerContext.setTrustDecider(wmtd);
        // The decider also receives the server credentials from the context, so it can present
        // them when this socket acts as a client.
        wmtd.setKeyAndCert(gServerContext.getServerCredentials(1));
      }
    }
    SSLSocket sock = new SSLSocket(s, gServerContext);
    sock.setUseClientMode(clientMode);
    sock.setAutoHandshake(autoAuth);
    return sock;
  }

  /**
   * Opens a new client connection, keeps it in gSocket for startHandshake and the stream getters,
   * and returns it.
   */
  public Socket newSocket(String host, int port) throws IOException {
    // Set up trust decider
    TrustDeciderManager tdm= TrustManager.getManager();
    if (tdm != null)
    {
      wmTrustDecider wmtd= (wmTrustDecider)tdm.createTrustDecider();
      if (wmtd != null)
      {
        wmtd.init();
        // set the trust decider in the client context
        this.gClientContext.setTrustDecider(wmtd);
      }
    }

    gSocket= new SSLSocket(host, port, gClientContext);
    gSocket.setAutoHandshake(gAutoHandshake);
    return gSocket;
  }

  /**
   * Like newSocket(host, port), but the decider can also present keyAndCert as a client
   * certificate; a null keyAndCert means no client certificate.
   */
  public Socket newSocket(String host, int port, KeyAndCert keyAndCert) throws IOException {
    // Set up trust decider
    TrustDeciderManager tdm= TrustManager.getManager();
    if (tdm != null)
    {
      wmTrustDecider wmtd= (wmTrustDecider)tdm.createTrustDecider();
      if (wmtd != null)
      {
        // use the client cert if one is given
        try
        {
          if (keyAndCert != null)
          {
            // If this throws, the error is logged and the connection goes ahead without the client
            // certificate.
            wmtd.setKeyAndCert(keyAndCert);
          }
        }
        catch (Exception e)
        { 
          // we are getting an exception if our certificate used for handshake does not exist in the cert store
          // that's fine by us
          JournalLogger.logError(9998, 6, e);
        }
        // The decider is initialized only after any client key has been set on it.
        wmtd.init();
        // set the trust decider in the client context
        this.gClientContext.setTrustDecider(wmtd);
      }
    }

    gSocket= new SSLSocket(host, port, gClientContext);
    gSocket.setAutoHandshake(gAutoHandshake);
    return gSocket;
  }

  /**
   * Returns false without doing anything when no client socket exists yet; if the handshake
   * throws, the exception propagates and the socket keeps clientTimeout as its timeout.
   */
  public boolean startHandshake() throws IOException {
    if (gSocket == null)
      return false;

    int oldTimeout= gSocket.getSoTimeout();
    gSocket.setSoTimeout(clientTimeout);
    gSocket.startHandshake();
    gSocket.setSoTimeout(oldTimeout);
    return true;
  }

  /**
   * Start an SSL handshake over this socket.
   * The socket timeout is temporarily set to the value of the
   * "watt.net.ssl.server.clientHandshakeTimeout" system property
   * during the handshake, and then reset to the original timeout
   * value after the handshake completes.
   */
  public static void startHandshake(Socket conn) throws IOException
  {
    // Null or non-SSL sockets are left alone without error, so plain connections can go through
    // the same call.
    if (conn == null || !(conn instanceof SSLSocket)) return;

    SSLSocket ss= (SSLSocket)conn;
    int oldTimeout= ss.getSoTimeout();
    ss.setSoTimeout(clientTimeout);
    JournalLogger.logDebugPlus(5, START_SSL_HANDSHAKE, 6, "");
    try
    {
      ss.startHandshake();
    }
    catch (IOException ioe)
    {
      // Logs the cause, then a fixed handshake-failed message, and rethrows; on this path the
      // socket keeps clientTimeout as its timeout.
      JournalLogger.logError(9998, 6, ioe);
      JournalLogger.logError(SSL_HANDSHAKE_FAILED, 6, "");
      throw ioe;
    }
    JournalLogger.logDebugPlus(5, FINISHED_SSL_HANDSHAKE, 6, "");
    ss.setSoTimeout(oldTimeout);
  }
  
  /**
   * Always returns false, so the caller gets no recovery from here.
   */
  public boolean handleIOException(IOException e) {
    return false;
  }

  /**
   * gSocket is null until a client socket has been created, in which case this throws
   * NullPointerException; the same holds for getSocketOutputStream.
   */
  public InputStream getSocketInputStream() throws IOException {
    return gSocket.getInputStream();
  }

  public OutputStream getSocketOutputStream() throws IOException {
    return gSocket.getOutputStream();
  }




////////////////////////////////////////
// SocketProviderIF Implementation
////////////////////////////////////////
  protected Values _context;
  protected boolean _usingServerDefaults= false;


  // informed by properties
  protected boolean _requestCerts= false, _requireCerts= false;


  String[] _certChain; // 1st is SignCert, 2nd is CA
  /**
   * _key is a private key file path and _caDir a directory of trusted CA certificates for the
   * file-based setup; _keyStoreCADir is the CA directory used when credentials come from a
   * keystore.
   */
  String _key, _caDir, _keyStoreCADir;

  /**
   * Static caches shared by all instances and filled once by getProviderForKeyStores: keystore
   * type to provider name, and alias type to the type it stands for.
   */
  protected static HashMap keyStoreTypes = new HashMap();
  protected static HashMap keyStoreTypeAliases = new HashMap();
  /**
   * Used as the default value of watt.server.java.security.provider when getJavaSecurityProvider
   * falls back to a provider class.
   */
  public static final String DEFAULT_JAVA_SECURITY_PROVIDER = "sun.security.provider.Sun"; 
  protected String _keyStoreProvider;
  protected String _keyStoreProviderClass;
  protected String _keyStoreType;
  protected String _keyStorePassword;
  protected String _keyStoreLocation;
  protected String _alias;
  protected boolean _useHSM;
  /**
   * When non-null, setupServer loads the server key and chain from the keystore at
   * _keyStoreLocation through this provider instead of from files.
   */
  protected Provider _provider;

  /**
   * Builds outbound client credentials from the configured key file and two-entry chain, borrowing
   * server-wide defaults where the listener gave none, and returns null when there is no key path,
   * the chain is not exactly two entries with a first entry, or the key file does not exist.
   */
  private KeyAndCert getKeyAndCert() throws Exception
  {
    boolean usedKeyDef= false, usedChainDef= false;
    X509Certificate[] x509Chain= null;
    RSAPrivateKey rsaPrivateKey= null;
    try
    {
      // Only a null key, or one that is blank after trim, is replaced by the default; a non-blank
      // value is used as it stands.
      if (_key == null || _key.trim().length() == 0)
      {
        _key= Config.getProperty("watt.security.privateKey");
        usedKeyDef= true;
      }
      if (_key == null)
        return null;
      if (_certChain == null || _certChain.length == 0)
      {
        _certChain= new String[2];
        _certChain[0]= Config.getProperty("watt.security.signedCert");
        _certChain[1]= Config.getProperty("watt.security.caCert");
        usedChainDef= true;
      }
      else if (_certChain.length == 2 && (_certChain[0] == null || _certChain[0].trim().length() == 0))
      {
        _certChain[0]= Config.getProperty("watt.security.signedCert");
        _certChain[1]= Config.getProperty("watt.security.caCert");
        usedChainDef= true;
      }
      if (_certChain.length != 2 || _certChain[0] == null)
        return null;
      File keyFile= new File(_key);
      if (!keyFile.exists())
        return null;
      // A key that loads as null is reported with its path and the accepted formats PKCS#1 and
      // PKCS#8.
      rsaPrivateKey= com.wm.security.Util.loadRSAPrivateKey(keyFile);
      if (rsaPrivateKey == null)
        throw new Exception("Private key either not in the correct format (PKCS#1 or PKCS#8) or is protected: " + _key);
      try
      {
        x509Chain= com.wm.security.Util.loadX509Chain(_certChain);
      }
      catch (CertificateException ce)
      {
        // Certificate parse errors are reported as BAD_CERTIFICATE with the key path; any other
        // failure passes on only its message.
        throw new ServerException(ServerListenerExceptionBundle.class,
         ServerListenerExceptionBundle.BAD_CERTIFICATE, "", _key);
      }
      catch (Exception e)
      {
        throw new ServerException(e.getMessage());
      }
      return new KeyAndCert(x509Chain, rsaPrivateKey);
    }
    finally
    {
      // Defaults borrowed above are cleared again on every exit, so the fields keep only the
      // listener's own values and later calls look up the config anew.
      if (usedKeyDef)
        _key= null;
      if (usedChainDef)
        _certChain= null;
    }
  }

  /**
   * Returns the peer's certificate chain wrapped as X509CertIf objects in the same order, or null
   * for a non-SSL socket, a failed conversion or an empty chain.
   */
  public static Object[] getClientCredentials(Socket socket)
  {
    if (socket == null || !(socket instanceof SSLSocket))
      return null;
    iaik.x509.X509Certificate[] chain= null;
    try
    {
      // get the peer's certificate chain
      chain= iaik.utils.Util.convertCertificateChain(((SSLSocket)socket).getPeerCertificateChain());
    }
    catch (Exception e)
    {
      return null;
    }
    if (chain == null || chain.length == 0)
      return null;
    X509CertIf[] certList= CertManager.newInstanceArray(chain.length);
    for (int i= 0; i < certList.length; i++)
    {
      certList[i].setCertificate(chain[i]);
    }
    return certList;
  }
  

  /**
   * Message IDs passed to JournalLogger for the log entries made in this class.
   */
  static final int SSL_SETUP_ERROR= 4;
  static final int SSL_RESTRICTED= 6;
  static final int SSL_CIPHER_INFO= 7;
  static final int LOAD_CERT_FROM= 8;
  static final int LOAD_NOCERT_FROM= 9;
  static final int PORT_REQ_CERT= 10;
  static final int START_SSL_HANDSHAKE= 11;
  static final int FINISHED_SSL_HANDSHAKE= 12;
  static final int NULL_PEER_CERT_CHAIN= 13;
  static final int PEER_CERT_NOT_MAPPED= 14; // not used yet
  static final int PEER_CERT_CHAIN_NOT_TRUSTED= 15;
  static final int SSL_HANDSHAKE_FAILED= 16;

  /**
   * Only the first context seen initializes the properties; later calls ignore their context
   * argument, but setupServer and setupClientCert run again on each call and replace
   * gServerContext.
   */
  public ServerSocket createServerSocket(int port, int backlog, InetAddress address, Values context) throws IOException
  {
    SSLServerSocket socket= null;
    if (_context == null)
    {
      _context= context;
      initProperties(_context);
    }

    try
    {
      setupServer();
      setupClientCert();
    }
    catch (Exception e)
    {
      throw new IOException(e.getMessage());
    }

    // With no address, the socket is built through the constructor that takes no bind address.
    if (address != null)
      socket= new SSLServerSocket(port, backlog, address, gServerContext);
    else
      socket= new SSLServerSocket(port, backlog, gServerContext);

    return socket;
  }

  public ServerSocket createServerSocket(int port, int backlog, Values context) throws IOException
  {
    SSLServerSocket socket= null;
    if (_context == null)
    {
      _context= context;
      initProperties(context);
    }

    try
    {
      setupServer();
      setupClientCert();
    }
    catch (Exception e)
    {
      throw new IOException(e.getMessage());
    }

    socket= new SSLServerSocket(port, backlog, gServerContext);
    return socket;
  }

  /**
   * The remote address goes first in the call below, as a host string, and the local address and
   * port second.
   */
  public Socket createSocket(InetAddress localAddress, int localPort, InetAddress remoteAddress, int remotePort, Values context) throws IOException
  {
    return createSocket(remoteAddress.getHostAddress(), remotePort, localAddress, localPort, context);
  }
  
  /**
   * Binds the client end to clientaddr and clientport; the context argument is not read here.
   */
  public Socket createSocket(String host, int port, InetAddress clientaddr, int clientport, Values context) throws java.io.IOException
  {
    // Set up trust decider
    TrustDeciderManager tdm= TrustManager.getManager();
    if (tdm != null)
    {
      wmTrustDecider wmtd= (wmTrustDecider)tdm.createTrustDecider();
      if (wmtd != null)
      {
        wmtd.init();
        // set the trust decider in the client context
        this.gClientContext.setTrustDecider(wmtd);
      }
    }

    gSocket= new SSLSocket(host, port, clientaddr, clientport, gClientContext);
    gSocket.setAutoHandshake(gAutoHandshake);
    return gSocket;
   }

  public Socket createSocket(InetAddress hostAddress, int port, Values context) throws IOException
  {
    // For the listener type "regularinternal", the connection presents the credentials from
    // getKeyAndCert, and when that returns null it connects without a client certificate; other
    // listener types get a plain client socket.
    if ("regularinternal".equals(context.getString("listenerType")))
    {
      try
      {
        return newSocket(hostAddress.getHostAddress(), port, getKeyAndCert());
      }
      catch (Exception e)
      {
      // IOExceptions pass through unchanged; any other failure is rewrapped with its localized
      // message and original stack trace so the method keeps its IOException contract.
      if (e instanceof IOException)
        throw (IOException)e;
      IOException ioe= new IOException(e.getLocalizedMessage());
      ioe.setStackTrace(e.getStackTrace());
      throw ioe;
      }
    }
    else
      return newSocket(hostAddress.getHostAddress(), port);
  }

  /**
   * The properties are parsed on the first call only; later contexts are ignored.
   */
  public Socket createSocket(String host, int port, Values context) throws IOException
  {
    if (_context == null)
    {
      _context= context;
      initProperties(_context);
    }
    return newSocket(host, port);
  }

  public Socket createSocket(String host, int port) throws IOException
  {
    return newSocket(host, port);
  }

  /**
   * Writes the current settings back into props; "require" wins over "request", and the default is
   * "none". Since setupServer clears borrowed defaults, these are the listener's own values.
   */
  public Values getProperties(Values props)
  {
    String s= "none";
    if (_requireCerts)
      s= "require";
    else if (_requestCerts)
      s= "request";
    props.put("ssl", "true");
    props.put("clientAuth", s);
    props.put("certChain", _certChain);
    props.put("privKey", _key);
    props.put ("caDir", _caDir);
    props.put ("keyStoreProvider",_keyStoreProvider);
    props.put ("keyStoreProviderClass", _keyStoreProviderClass);
    props.put ("keyStoreType",_keyStoreType);
    props.put ("useHSM",_useHSM ? "true" :"false");
    props.put ("password",_keyStorePassword);
    props.put ("keyStoreLocation",_keyStoreLocation);
    props.put ("alias", _alias);
    props.put ("keyStoreCADir", _keyStoreCADir);
    return props;
  }

  public String getProtocol() {
    return "ssl";
  }

  /**
   * Both certificate flags can only be switched on here, never off, so a later call cannot relax
   * them; "require" sets both flags.
   */
  private void initProperties(Values properties)
  {
    String s;
    s= properties.getString("clientAuth");
    if (s != null && s.length() > 0)
    {
      if (s.equalsIgnoreCase("request"))
        _requestCerts= true;
      if (s.equalsIgnoreCase("require"))
      {
        _requestCerts= _requireCerts= true;
      }
    }
    String keyName= properties.getString("privKey");
    String caDir= properties.getString("caDir");
    String[] chainName= properties.getStringArray("certChain");

    // check the underlying IData for something like "signedCert".
    IData underlying = properties.getIData();
    IDataCursor dc = underlying.getCursor();
    // A "signedCert" entry in the underlying IData replaces any certChain array; without a
    // "caCert" entry the second slot stays null.
    if (dc.first("signedCert")) {
      chainName = new String[2];
      chainName[0] = (String)dc.getValue();
      if (dc.first("caCert"))
        chainName[1] = (String)dc.getValue();
    }
    _keyStoreProvider= properties.getString("keyStoreProvider");
    _keyStoreProviderClass= properties.getString("keyStoreProviderClass");
    _keyStoreType= properties.getString("keyStoreType");
    
    // A blank provider name is resolved from the keystore type through the static provider maps.
    if (_keyStoreProvider == null || _keyStoreProvider.trim().equals("")  )
      _keyStoreProvider= getProviderForKeyStores(_keyStoreType);
    
    _useHSM = properties.getBoolean("useHSM");
    _keyStoreLocation= properties.getString("keyStoreLocation");
    _keyStorePassword= properties.getString("password");
    _alias= properties.getString("alias");
    // The provider is resolved only when a keystore location is given; otherwise _provider keeps
    // its earlier value, null on a fresh instance, and setupServer uses the key and chain files.
    if ((_keyStoreLocation != null) && (_keyStoreLocation.length() > 0) ){
      // determine whether the provider is in the list of current java security provider
      
      _provider = getJavaSecurityProvider(_keyStoreProvider);
      
      if (_provider != null) {
        // reset _keyStoreProviderClass with the value from the class of the actual provider
        _keyStoreProviderClass = _provider.getClass().getName();
        if (sslDebug) debug("IaikHTTPSListener---> the Java provider`s class = " + _keyStoreProviderClass);
      }
        
    }
    _keyStoreCADir = properties.getString("keyStoreCADir");
    
    
    // cleanup
    dc.destroy();dc = null;underlying = null;
    
    // A null key becomes "", so setupServer and getKeyAndCert treat it as unset through their
    // length checks.
    keyName= keyName == null ? "" : keyName.trim();

	_certChain= chainName;
    _key= keyName;
    _caDir= caDir;
  }

  ///////////////////////


  //////////
  // constants for IaikClientSecurityInterface
  static final int ASYMMETRIC_EXPORT_GRADE= 512;
  //////////

  private void setupServer() throws ServerException {
    // Builds a new server context: the key and chain come from the provider keystore when
    // _provider is set, and otherwise from the key file and chain entries. It then sets the cipher
    // suites, credentials and an optional temporary RSA key pair. The flags record which borrowed
    // defaults the finally block must clear.
    boolean usedKeyDef= false, usedChainDef= false, usedCADirDef= false;
    try {
      RSAPrivateKey rsaPrivateKey= null;
      X509Certificate[] x509Chain= null;
      X509Certificate [] chain =null;
      //here we pickup the provider if defined
      if (_provider != null) {
        // Determine whether we need to load a keystore
        if (_keyStoreLocation == null) {
          // raise exception
          throw new IOException(
            new ServerException(
              ServerListenerExceptionBundle.class,
              ServerListenerExceptionBundle.KEYSTORE_LOC_NOT_SPECIFIED,
              ""
            ).getMessage()
          );
        }
        String keyStoreType=null;
        // check if the type of keystore is defined  
        if ((_keyStoreType != null) && (_keyStoreType.length() >= 1)) {
              // get from the config properties of the listener
              keyStoreType = _keyStoreType;  
        } else {
           // just use the default keystore type
           keyStoreType = KeyStore.getDefaultType();   
        }
        
        KeyStore keyStore = null;
        
        //get an instance of the named keystore type from the given provider
        try {
          // Looks up the keystore type through the resolved provider's registered name; any
          // failure is reported with that name and its cause.
          keyStore = KeyStore.getInstance(keyStoreType, _provider.getName());
        } catch (Exception e) {
          throw new IOException(
            new ServerException(
              ServerListenerExceptionBundle.class,
              ServerListenerExceptionBundle.KEYSTORE_NOT_INSTANTIATED,
              "",
              new Object[] {
                _provider.getName(),
                e.getLocalizedMessage()
              }
            ).getMessage()
          );
        }
        
        // check if the keystore file exists
        File keyStoreFile = new File(_keyStoreLocation);
        if (!keyStoreFile.exists()) {
          // raise exception
          throw new IOException(
            new ServerException(
              ServerListenerExceptionBundle.class,
              ServerListenerExceptionBundle.KEYSTORE_FILE_NOT_EXIST,
              "",
              _keyStoreLocation
            ).getMessage()
          );
        } 
        
        // A missing listener password falls back to server.listeners.keystorePassword, and if that
        // is also empty the setup stops with a critical log entry.
        if (_keyStorePassword == null || _keyStorePassword.length() < 1) {
          _keyStorePassword = Config.getProperty(null, "server.listeners.keystorePassword");
        }
        
        if (_keyStorePassword == null || _keyStorePassword.length() < 1) {
          JournalLogger.logCritical(
            HTTPSLSTN_KEYSTORE_PASSWD_NOT_SPECIFIED,
            47,
            _keyStoreLocation
          );
          throw new IOException(
            new ServerException(
              ServerListenerExceptionBundle.class,
              ServerListenerExceptionBundle.PASSWORD_NOT_SPECIFIED,
              "",
              _keyStoreLocation
            ).getMessage()
          );
        } 
        try {
          // The stream is closed as soon as the keystore is loaded, whether or not loading
          // succeeds.
          try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, _keyStorePassword.toCharArray());
          }
        
          boolean aliasPresent = keyStore.containsAlias(_alias);
          if (aliasPresent == false) {
             throw new IOException(
               new ServerException(
                 ServerListenerExceptionBundle.class,
                 ServerListenerExceptionBundle.ALIAS_NOT_EXIST,
                 "",
                 _alias
               ).getMessage()
             );
          }
          try {
            // KeyStore.getCertificateChain returns null when the alias has no certificate chain,
            // and the length read below then fails into the catch, which turns it into an
            // IOException.
            Certificate[] tempchain= keyStore.getCertificateChain(_alias);
            chain = new X509Certificate[tempchain.length];
            for (int i= 0;i<chain.length;i++) {
              chain[i] = (X509Certificate) tempchain[i];
            }
          }  catch (Exception e) {
            throw new IOException(e.getMessage());
          }
          
          Key key = keyStore.getKey(_alias, _keyStorePassword.toCharArray());
          if (key instanceof PrivateKey) {
            // A private key that is not RSA fails this cast, and the surrounding catch turns that
            // into an IOException.
            rsaPrivateKey= (RSAPrivateKey) key;
          }
          if (rsaPrivateKey == null) {
            // raise exception
            throw new IOException(
              new ServerException(
                ServerListenerExceptionBundle.class,
                ServerListenerExceptionBundle.PRIVATE_KEY_NOT_EXIST,
                "",
                _alias
              ).getMessage()
            );
          }
        } catch (Exception e) {
          // raise exception
          throw new IOException(e.getMessage());
        }
        // A non-null x509Chain later tells the code to skip loading files; an empty keystore chain
        // leaves it null, so the file-based key and chain are loaded instead.
        if (!(chain==null || chain.length <= 0)) {
          x509Chain = new X509Certificate[chain.length];
          for (int i= 0; i<chain.length; i++)
            x509Chain[i] = chain[i];
        }
        
        // With a hardware module, the key's class is registered against the provider name so that
        // WmSecurityProvider routes signing with this key to that provider.
        if (_useHSM) {
          // make sure that the provider name is registered 
          // register the provider with WmSecurityProvider
          String providerName =null;
          if (_provider != null){
            providerName = _provider.getName();
          } else {
            providerName = _keyStoreProvider;
          }
          // make sure to properly register and 
          // assign the key for signing to the provider
          WmSecurityProvider.getInstance(providerName);
          WmSecurityProvider.setDebug(sslDebug);
          WmSecurityProvider.registerProviderForKey(rsaPrivateKey.getClass().getName(), providerName);
        }
      }
      
      // Replaces any earlier server context; sockets created before keep the old one.
      gServerContext= new SSLServerContext();
      if (sslDebug)
        gServerContext.setDebugStream(System.err);
	
      gServerContext.setAllowedProtocolVersions(768, 769);

      // Starts from the CS_RSA set; the strong-only setting below replaces it with a filtered
      // list.
      CipherSuiteList ciphers = new CipherSuiteList();
      ciphers.add(CipherSuite.CS_RSA);

      // As on the client side, the first argument is the default, so a missing setting means no
      // filtering.
      String useStrongCiphers= Config.getProperty("false","watt.net.ssl.server.strongcipheronly");
      if (useStrongCiphers.equals("true")) {
        CipherSuiteList allciphers= new CipherSuiteList(CipherSuite.CS_RSA);
        // keep only ciphers with keys of 128 bits or more;
        // if no strong ciphers are allowed then this list will be zero length
        ciphers= new CipherSuiteList();
        for (int ci=0; ci<allciphers.size(); ci++) {
          // Example: a 3DES suite that reports 24 bytes (192 bits) is kept, while a 40-bit export
          // suite reporting 5 bytes is dropped.
          if (allciphers.elementAt(ci).getKeyLength() >= 16)
            ciphers.add(allciphers.elementAt(ci));
        }
        allciphers= null;
        JournalLogger.logCritical(SSL_RESTRICTED, 6);
        for (int i=0; i<ciphers.size(); i++) {
          Object[] o= {String.valueOf(i), ciphers.elementAt(i).toString(), String.valueOf(8 * ciphers.elementAt(i).getKeyLength())};
          JournalLogger.logCritical(SSL_CIPHER_INFO, 6, o);
        }
      }
     // IDEA is removed in both branches, before the list is set on the context.
     ciphers.remove(CipherSuite.SSL_RSA_WITH_IDEA_CBC_SHA);
     ciphers.ensureAvailable();
     gServerContext.setEnabledCipherSuiteList(ciphers);

      // Same default rules as in getKeyAndCert; borrowed values are cleared in the finally block.
      _key= _key == null ? "" : _key.trim();
      if (_key.length() == 0) {
        _key= Config.getProperty("watt.security.privateKey");
        usedKeyDef= true;
      }
      if (_certChain == null || _certChain.length == 0) {
        _certChain= new String[2];
        _certChain[0]= Config.getProperty("watt.security.signedCert");
        _certChain[1]= Config.getProperty("watt.security.caCert");
        usedChainDef= true;
      }
      else if (_certChain.length == 2 && (_certChain[0] == null || _certChain[0].trim().length() == 0)) {
        _certChain[0]= Config.getProperty("watt.security.signedCert");
        _certChain[1]= Config.getProperty("watt.security.caCert");
        usedChainDef= true;
      }
      // File-based path, taken when no keystore chain was loaded: the CA directory, key and chain
      // come from the fields or the config defaults.
      if (x509Chain == null) {
        _caDir = _caDir == null ? "" : _caDir.trim();
        if (_caDir.length() == 0) {
          _caDir= Config.getProperty("watt.security.CADir");
          usedCADirDef= true;
        }
        // A null key here means the config default was also unset.
        if (_key == null)
          throw new ServerException(ServerListenerExceptionBundle.class,
           ServerListenerExceptionBundle.PRIVKEY_NOT_SPECIFIED, "");

        File keyFile= new File(_key);
        if (!keyFile.exists()) {
          throw new ServerException(ServerListenerExceptionBundle.class,
           ServerListenerExceptionBundle.PRIVKEY_FILE_NOT_EXIST, "");
        }

        try {
          chain= com.wm.security.Util.loadX509Chain(_certChain);
        }
        catch (CertificateException ce) {
          throw new ServerException(ServerListenerExceptionBundle.class,
           ServerListenerExceptionBundle.BAD_CERTIFICATE, "", _key);
        }
        catch (Exception e) {
          throw new ServerException(e.getMessage());
        }
      
        // The key is loaded only after the chain, so a bad certificate is reported before a bad
        // key.
        rsaPrivateKey= com.wm.security.Util.loadRSAPrivateKey(keyFile);
        if (rsaPrivateKey == null)
          throw new Exception("Private key not either not in the correct format (PKCS#1 or PKCS#8) or is protected");
      } else {
        // Keystore path: the CA directory defaults to watt.security.CADir. The finally block then
        // clears _caDir, not _keyStoreCADir, so this borrowed directory stays in place.
        _keyStoreCADir = _keyStoreCADir == null ? "" : _keyStoreCADir.trim();
        if (_keyStoreCADir.length() == 0) {
          _keyStoreCADir= Config.getProperty("watt.security.CADir");
          usedCADirDef= true;
        }
      }
      // chain holds either the keystore certificates or those loaded from the files, paired with
      // the matching private key.
      gServerContext.addServerCredentials(chain, rsaPrivateKey);

      rsaPrivateKey.getModulus();
      // add a temporary export-grade RSA key pair when a provider keystore is used
      // or the server key is stronger than export grade
      if (_provider != null || rsaPrivateKey.getModulus().bitLength() > ASYMMETRIC_EXPORT_GRADE) {
        // Example: a 2048-bit server key gives bitLength 2048, above 512, so a 512-bit temporary
        // pair is added; a 512-bit file key without a provider gets none. A failure here is only
        // logged at debug level.
        try {
          KeyPairGenerator gen= KeyPairGenerator.getInstance("RSA", com.wm.util.SecurityUtil.getFipsProvider());
          gen.initialize(ASYMMETRIC_EXPORT_GRADE, SecRandom.getDefault());
          // Generate a key pair
          KeyPair keyPair= gen.generateKeyPair();
          gServerContext.addTemporaryParameter(keyPair);
        }
        catch (Exception e) {
          JournalLogger.logDebug(SSL_SETUP_ERROR, 6, e);
        }
      }
      // Runs after the credentials and temporary parameters are in place, so the enabled suites
      // can reflect them.
      gServerContext.updateCipherSuites();
    }
    catch (Exception e) {
      // Every failure, including errors, is logged as critical and rethrown as a ServerException
      // carrying only the message.
      JournalLogger.logCritical(9998, 6, e);
      throw new ServerException(e.getMessage());
    }
    catch (Throwable t) {
      JournalLogger.logCritical(9998, 6, t);
      throw new ServerException(t.getMessage());
    }
    finally {
      // Because this runs before setupClientCert, a CA directory borrowed from watt.security.CADir
      // is already null there, and setupClientCert then falls back to the default verifier.
      if (usedKeyDef)
        _key= null;
      if (usedChainDef)
        _certChain= null;
      if (usedCADirDef)
        _caDir= null;
    }
  }

  /**
   * Set by setupClientCert and read by checkClientCert; it stays null until setupClientCert has
   * run.
   */
  protected wmChainVerifier _verifier;

  /**
   * Must run after setupServer, since it configures gServerContext. The trust source is
   * _keyStoreCADir if set, else _caDir, else the default verifier with its default authorities.
   */
  public void setupClientCert() throws ServerException {
    try {
      String caDir = null;
      boolean useDefaultVerifier = false;
      if (_keyStoreCADir == null || _keyStoreCADir.length() == 0) {
        if (_caDir == null || _caDir.length() == 0) {
          useDefaultVerifier = true;
        } else {
          caDir =   _caDir.trim();
        }
      } else {
        caDir = _keyStoreCADir.trim();
      }
         
      if (useDefaultVerifier) {
        _verifier= wmChainVerifier.getDefaultVerifier();
        _verifier.loadDefaultAuthorities();
      } else {
        _verifier = new wmChainVerifier();
        // Trusted CAs are read from the chosen directory; when none are loaded, the verifier
        // starts with no CA from that directory.
        X509Certificate[] authorities =com.wm.security.Util.loadCertificatesFromDir(caDir);
        // authorities can be null if duplicate certificates exist in same  CA folder
        if(authorities!=null)
          JournalLogger.logDebug(LOAD_CERT_FROM, 6, caDir,"");
        else {
          JournalLogger.logDebug(LOAD_NOCERT_FROM, 6, caDir,"");
        }
        if (authorities != null && authorities.length > 0) {
          for (int i= 0; i < authorities.length; i++)
            _verifier.addTrustedCertificate(authorities[i]);
        }
      }
      // "request" and "require" both ask the client for a certificate; the difference comes from
      // the null entry added just below.
      if (_requestCerts || _requireCerts) {
        gServerContext.setRequestClientCertificate(true);
        JournalLogger.logDebugPlus(5, PORT_REQ_CERT, 6, "");
      } else {
        gServerContext.setRequestClientCertificate(false);
      }
      if (!_requireCerts) {
        // With "require", no null entry is added, so a handshake without a client certificate is
        // not accepted by the verifier.
        _verifier.addTrustedCertificate(null);  // for client not sending a cert
      }
      gServerContext.setChainVerifier(_verifier);
    }
    catch (Exception e) {
      JournalLogger.logCritical(9998, 6, e);
      throw new ServerException(e.getMessage());
    }
    catch (Throwable t) {
      JournalLogger.logCritical(9998, 6, t);
      throw new ServerException(t.getMessage());
    }
  }

  /**
   * The client's enabled suites whenever the strong-cipher-only setting is not "true"; setup hands
   * this per-instance array to the client context.
   */
  CipherSuite[] strongCiphers= {
    CipherSuite.SSL_RSA_WITH_RC4_MD5,
    CipherSuite.SSL_RSA_WITH_RC4_SHA,
    CipherSuite.SSL_RSA_WITH_IDEA_CBC_SHA,
    CipherSuite.SSL_RSA_WITH_DES_CBC_SHA,
    CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA,
    CipherSuite.SSL_DH_DSS_WITH_DES_CBC_SHA,
    CipherSuite.SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA,
    CipherSuite.SSL_DH_RSA_WITH_DES_CBC_SHA,
    CipherSuite.SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA,
    CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA,
    CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
    CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA,
    CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA
  };

  CipherSuite[] exportCiphers= {
    CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5,
    CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5,
    CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA,
    CipherSuite.SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA,
    CipherSuite.SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA,
    CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
    CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,
    CipherSuite.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5,
    CipherSuite.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5
  };

  /**
   * Examines the X.509 certificate chain from the client
   * during the SSL handshake, against a list of trusted CAs.
   * @throws ServerException an exception occurs during certificate verification
   * @return always null
   */
  public String checkClientCert(Socket socket) throws IOException, ServerException {
    // Expects an SSLSocket, and any other type causes a ClassCastException; _verifier must have
    // been set by setupClientCert before a non-null chain is checked. The socket is closed before
    // either exception is thrown.
    SSLSocket ss= (SSLSocket)socket;
    X509Certificate[] chain= ss.getPeerCertificateChain();
    if (_requireCerts && chain == null) {
      JournalLogger.logError(NULL_PEER_CERT_CHAIN, 6);
      ss.close();
      throw new ServerException(ServerListenerExceptionBundle_en.class, ServerListenerExceptionBundle.NO_PEER_CERT_CHAIN, "");
    }

    // The certificate chain can be null if its not required
    if (chain != null && !_verifier.isTrustedChain(chain)) {
      JournalLogger.logError(PEER_CERT_CHAIN_NOT_TRUSTED, 6);
      ss.close();
      //Raise an exception here
      throw new ServerException(ServerListenerExceptionBundle_en.class, ServerListenerExceptionBundle.PEER_CERT_CHAIN_NOT_TRUSTED, "");
    }
    return null;
  }

  /**
   * Returns a java.security.Provider
   * 
   * 
   * @param  providerName  The vendor`s name of the provider.
   * @return The Java security provider
   */
  Provider getJavaSecurityProvider(String providerName) {
    // Resolves the provider in three steps: an installed provider whose name matches, then an
    // instance of _keyStoreProviderClass, then the class named by
    // watt.server.java.security.provider. The result is also stored in _provider.
    boolean foundMatch = false;

    // make sure to search for the provider and assign that
    // if it has been specified
    if (providerName != null && providerName.length() > 0) {
      Provider providers[] = Security.getProviders();
      if (providers != null && providers.length > 0) {
        for (int i=0; i < providers.length; i++) {
          // The loop does not stop at a match, so if several installed providers share the name,
          // the last one wins.
          if (providers[i].getName().equals(providerName)) {
            _provider= providers[i];
            foundMatch = true;
          }
        }
      }
    }

    if (!foundMatch) {
      // search and assign provider to the class the named class specified
      try {
        if (_keyStoreProviderClass != null && _keyStoreProviderClass.length() > 0) {
          Class c= Class.forName(_keyStoreProviderClass);
          // The new instance is also added to the installed Security providers, so later name
          // lookups can find it.
          _provider= (Provider)c.newInstance();
          Security.addProvider(_provider);
        }
      } catch (Exception e) {
        JournalLogger.logError(
          HTTPSLSTN_PROVIDER_NOT_LOADED,
          47,
          _keyStoreProviderClass,
          e
        );
      }

      // if  we  didn`t find  provider try  the  default for Sun JCE
      if (_provider == null) {
        // Reached only when neither the name nor the configured class produced a provider;
        // _provider may still hold one from an earlier call, in which case that one is returned.
        String keyStoreProviderClass = Config.getProperty(DEFAULT_JAVA_SECURITY_PROVIDER,"watt.server.java.security.provider");
        try {
          if (keyStoreProviderClass != null && keyStoreProviderClass.length() > 0) {
            Class c= Class.forName(keyStoreProviderClass);
            _provider= (Provider)c.newInstance();
            Security.addProvider(_provider);
          }
        } catch (Exception e) {
          JournalLogger.logError(
            HTTPSLSTN_PROVIDER_NOT_LOADED,
            47,
            keyStoreProviderClass,
            e
          );
        }
      }
    }
    return _provider;
  }

  /**
   * Returns the name of the provider that supports the given keystore type.
   *
   *
   * @param  keyStore  The keystore type
   *@return The vendor`s name of the provider or null if no provider is found
   */
  // use the registered Java Security Provider that would  support keyStore(KS) type
  private String getProviderForKeyStores(String keyStore) {
    // The maps are filled once for the whole JVM, so providers installed later are not seen here.
    if (keyStoreTypes.size() == 0) {

      Provider[] providers = Security.getProviders();
      for (int i = 0; i < providers.length; i++)
      {
        // To determine whether the provider handles a keystore:
        // Provider.getProperty(Alias.KeyStore.<keyStoreType-alias>) first to see if there is an alias 
        // for the <keyStoreType-alias>, then go for Provider.getProperty(KeyStore.<keyStoreType>)
        for (Iterator iter = providers[i].keySet().iterator(); iter.hasNext();)
        {
          String prop = ((String)iter.next()).trim();
          // Aliases are checked first because an "Alias.KeyStore." key also contains "KeyStore.";
          // for a provider property "KeyStore.X", type X maps to that provider's name, and later
          // providers overwrite earlier ones for the same type.
          int kindx = prop.indexOf("Alias.KeyStore.");
          if (kindx > -1)
          {
            keyStoreTypeAliases.put(prop.substring(kindx + "Alias.KeyStore.".length()), providers[i].getProperty(prop));
          }
          else
          {
            kindx = prop.indexOf("KeyStore.");
            if (kindx > -1)
              keyStoreTypes.put(prop.substring(kindx + "KeyStore.".length()), providers[i].getName());
          }
        }
      }
    }
    String provider = null;
    // The lookup is exact and case sensitive; a type that no provider registered gives null.
    if (keyStoreTypes.containsKey(keyStore))
      provider = (String)keyStoreTypes.get(keyStore);

    // Aliases are used for maintaining compatibility and interoperability between different software systems. 
    if (provider == null && keyStoreTypeAliases.containsKey(keyStore))
      provider = (String)keyStoreTypes.get(keyStoreTypeAliases.get(keyStore));

    return provider;
  }

  /**
   * Debug lines go to standard error with a fixed prefix; callers guard them with sslDebug.
   */
  static void debug(String msg) {
    System.err.println("<HTTPSListener>: " + msg);
  }

  // define message ids
  public static final int HTTPSLSTN_SSLSETUP_MSG = 14;
  public static final int HTTPSLSTN_CERTNOTLOADED_MSG = 15;
  public static final int HTTPSLSTN_PROVIDER_NOT_LOADED = 18;
  public static final int HTTPSLSTN_PROVIDER_NOT_SPECIFIED = 19;
  public static final int HTTPSLSTN_KEYSTORE_PASSWD_NOT_SPECIFIED = 20;

}
