package com.wm.app.b2b.client;

import com.wm.driver.comm.b2b.WmSecurityContext;
import com.wm.g11n.util.iContext;
import com.wm.g11n.util.rfc3066bis;
import com.wm.security.TrustManager;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.Properties;

/**
 * Contains the connection parameters and objects for an HTTP- or 
 * HTTPS-based client to interact with a webMethods Server.
 *
 */
public class HttpClientParms
{
    /**
     * Backup server address; it goes into mainArgs as "SecondaryServer" only when non-null at the
     * first getConnectionParameters call.
     */
    String                  secondaryURL;
    /**
     * Not read by any method here. getPort takes its own default, and the proxy setters pass "80".
     */
    int                     defPort = 5555;
    protected String        url;
    protected Properties    mainArgs;
    /**
     * Starts as the default context's locale string; setLocale(String) keeps this value when given
     * an invalid tag.
     */
    String                  locale = iContext.getDefault().toString();
    protected Properties    linkParms;
    protected boolean       isSecure    = false;
    protected boolean       useSession  = false;
    protected WmSecurityContext secCtx;
    /**
     * Always TRANSPORT_HTTP here; nothing in this class changes it.
     */
    protected int	    transportType = TRANSPORT_HTTP;

    static public final int TRANSPORT_HTTP = 1;
    static public final boolean log = false;
    
    /**
     * Construct client parameter block
     * @param url URL of the server
     * @param connectionProperties other runtime settings
     *        for this HTTP-based link
     */
    public HttpClientParms(String url, Properties connectionProperties)
    {
        this.url      = url;
        this.mainArgs = connectionProperties;
    }

    /**
     * Set the client-side proxy information that should be used to access
     * HTTP URLs.
     *
     * @param host   <host>[:<port>]
     * @param user   proxy user name
     * @param pass   proxy password
     */
    public void setProxy(String host, String user, String pass)
    {
	// An empty or null host clears the HTTP proxy by setting all four properties to "" rather than
	// removing them. setSecureProxy removes its keys instead, so the two cleared states differ for
	// readers that check for presence.
	if (host == null || host.length() == 0)
	{
	    System.getProperties().put("watt.net.proxyHost", "");
	    System.getProperties().put("watt.net.proxyPort", "");
	    System.getProperties().put("watt.net.proxyUser", "");
	    System.getProperties().put("watt.net.proxyPass", "");

	}
	else
	{
	    // These are JVM-wide system properties, so every client in the process sees the change,
	    // not just this parameter block.
	    System.getProperties().put("watt.net.proxyHost",
		getHost(host));
	    // "proxy:8080" gives host "proxy" and port "8080". "proxy" or "proxy:" falls back to port
	    // "80".
	    System.getProperties().put("watt.net.proxyPort",
		getPort(host, "80"));
	    // A null user or password leaves any value set by an earlier call in place. Pass "" to
	    // overwrite it.
	    if (user != null)
		System.getProperties().put("watt.net.proxyUser", user);
	    if (pass != null)
		System.getProperties().put("watt.net.proxyPass", pass);
	}
    }

    /**
     * Set the client-side proxy information that should be used to access
     * HTTPS URLs.
     *
     * @param host   <host>[:<port>]
     * @param user   proxy user name
     * @param pass   proxy password
     */
    public void setSecureProxy(String host, String user, String pass)
    {
	// Clearing removes the secure-proxy keys entirely instead of blanking them.
	if (host == null || host.length() == 0)
	{
	    System.getProperties().remove("watt.net.secureProxyHost");
	    System.getProperties().remove("watt.net.secureProxyPort");
	    System.getProperties().remove("watt.net.secureProxyUser");
	    System.getProperties().remove("watt.net.secureProxyPass");
	}
	else
	{
	    System.getProperties().put("watt.net.secureProxyHost",
		getHost(host));
	    // The default port is also "80" here, the same fallback as the plain HTTP proxy.
	    System.getProperties().put("watt.net.secureProxyPort",
		getPort(host, "80"));
	    if (user != null)
		System.getProperties().put("watt.net.secureProxyUser",
		    user);
	    if (pass != null)
		System.getProperties().put("watt.net.secureProxyPass",
		    pass);
	}
    }

    /**
     * Return the properties that can be used to establish a HTTP-based
     * connection with a webMethods Server.
     */
    public Properties getConnectionParameters()
    {
	// The property block is built once and then cached. Calls to setEndPoint, setSecure,
	// setLocale, setSecondaryEndPoint or setUserCredentials that create a new context after this
	// point do not change the returned properties.
	if (linkParms == null)
	{
	    // mainArgs is the caller's Properties object from the constructor, so the keys added below
	    // are written into that same object.
	    if (mainArgs == null)
		mainArgs = new Properties();
	    if (secondaryURL != null)
		mainArgs.put("SecondaryServer", secondaryURL);
	    // Always written as the string "true" or "false", never as a Boolean.
	    mainArgs.put("secure", isSecure ? "true" : "false");
	    mainArgs.put("locale", locale);

	    /*
	     * Initialize the connection properties
	     */
	    linkParms = new Properties();
	    linkParms.put("url", url);
	    // Without credentials there is no security context (Properties takes no null value).
	    if (secCtx != null)
		linkParms.put("securityContext", secCtx);
	    linkParms.put("mainArgs", mainArgs);
	}
	return linkParms;
    }

    /**
     * Set the user credentials to be used over this link.
     * @param userName name of the user
     * @param password password for the user
     */
    public void setUserCredentials(String userName, String password)
    {
        // The first call creates the security context; later calls update the existing object.
        // Because of this, a context already placed in linkParms picks up the new credentials.
        if (secCtx == null)
	    secCtx = new WmSecurityContext(userName, password);
	else
	    secCtx.setBasicCredentials(userName, password);
    }

    /**
     * Set the user credentials to be used over this link.
     *
     * @param privKey private key of the user
     * @param certChain user certificate chain
     * @exception CertificateException
     *	  when a failure occurred while converting a
     *    certificate in the certChain.
     * @exception IOException
     *	  when a failure occurred while trying to work with a
     *    certificate in the certChain.
     * @exception InvalidKeyException
     *    when the key and chain could not be loaded.
     */
    public void setUserCredentials(String privKey, String[] certChain)
        throws CertificateException, IOException, InvalidKeyException
    {
	Object keyAndChain;

	// Accepts a key and chain in whatever form TrustManager.loadKeyAndChain understands. A null
	// result is reported as InvalidKeyException.
	keyAndChain = TrustManager.loadKeyAndChain(privKey, certChain);
	if (keyAndChain == null)
	    throw new InvalidKeyException("Invalid key chain specified");
	// Registers the key and chain with TrustManager before attaching them to this link's security
	// context.
	TrustManager.setKeyAndChain(keyAndChain);
        if (secCtx == null)
	    secCtx = new WmSecurityContext(keyAndChain);
	else
	    secCtx.setSSLCredentials(keyAndChain);
    }

    /**
     * Tell the client to remember the new end-point server
     * address.
     * @param url HTTP-based URL pointing to the end-point Server
     */
    public void setEndPoint(String url)
    {
	this.url = url;
    }

    /**
     * Tell the client for redundancy purposes to remember the
     * new secondary server address.
     * @param url HTTP-based URL pointing to the secondary Server
     */
    public void setSecondaryEndPoint(String url)
    {
	this.secondaryURL = url;
    }

    /**
     * Set the locale that all communication should be based in.
     * @param locale the requested locale.
     */
    public void setLocale(Locale locale)
    {
        if (locale == null) this.locale = "";
        // Stored as the iContext string form, the same format as the default value.
        else this.locale = new iContext(locale).toString();
    }

    /**
     * Set the locale that all communication should be based in.
     * @param locale the requested locale.
     *      It is only taken if it is a valid RFC 3066 locale string.
     */
    public void setLocale(String locale)
    {
	// A null or non-RFC 3066 string is ignored silently, and the previous locale stays in effect.
	if (locale == null) return;
	if (rfc3066bis.isValid(locale))
	    this.locale = locale;
    }

    /**
     * Return the URL (endpoint) associated with this 
     * client link parameters.
     */
    public String getURL()
    {
	return url;
    }

    protected String getHost(String hostport)
    {
	// Returns null for a null or empty input. "host:port" gives the text before the first colon.
	if (hostport == null || hostport.length() == 0)
	    return null;
	int pos;
	if ((pos = hostport.indexOf(':')) < 0)
	    return hostport;
	return hostport.substring(0, pos);
    }

    protected String getPort(String hostport, String defPort)
    {
	// A null input gives "", not the default port.
	if (hostport == null) return "";
	int pos;
	// A missing colon, or a colon as the last character, gives defPort.
	if ((pos = hostport.indexOf(':')) < 0 || 
		pos == hostport.length()-1) 
	    return defPort;
	try {
	    // Returns the text after the first colon without checking that it is numeric, so "h:abc"
	    // returns "abc".
	    return hostport.substring(pos+1);
	}
	catch (NumberFormatException nfe) {
	    return defPort;
	}
    }
    
    /**
     * Set whether session-based processing should be used
     * or not.
     * @param useSession support sessions?
     */
    public void setUseSession(boolean useSession)
    {
	this.useSession = useSession;
    }
    
    /**
     * Return whether session-based processing is currently
     * enabled over this client-based dialog. 
     */
    public boolean getUseSession()
    {
	return useSession;
    }

    /**
     * Select whether a secure HTTPS link should be used to
     * communicate with the server endpoint.
     * 
     * @param isSecure use HTTPS calls to communicate with
     *                 the endpoint?
     */
    public void setSecure(boolean isSecure)
    {
        this.isSecure = isSecure;
    }

    /**
     * Return whether this is a secure link to a webMethods
     * server over the HTTPS protocol.
     */
    public boolean isSecure()
    {
        return isSecure;
    }

    /**
     * Return the transport type of this link.
     */
    public int getTransportType()
    {
	return transportType;
    }
}
