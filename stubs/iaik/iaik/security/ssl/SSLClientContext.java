package iaik.security.ssl;

/**
 * Stand-in for the IAIK library's client-side SSL context (see the README, Stand-ins and
 * {@link SSLContext} for what it maps onto JSSE).
 */
public class SSLClientContext extends SSLContext {

  public SSLClientContext() {
  }
}
