package com.wm.app.b2b.client;

import com.wm.app.b2b.client.resources.AccessExceptionBundle;
import com.wm.app.b2b.client.resources.ServiceExceptionBundle;
import com.wm.app.b2b.util.KeyInfo;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.util.DailyFileMsgHandler;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;
import com.wm.net.NetURLConnection;
import com.wm.security.TrustManager;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataCoder;

import java.applet.Applet;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * A <code>Context</code> object defines the entry point for Java language
 * clients to access the services running in the webMethods
 * Integration Server.
 * <p>
 * In order to access services on the server, a client must have a
 * <code>Context</code> that is connected to the server. A <code>Context</code>
 * may be shared across multiple threads.
 * <p>
 * When a <code>Context</code> connects to the server using the connect()
 * method, the server responds with a session identifier (a "cookie"), which
 * the <code>Context</code> stores. Whenever a <code>Context</code> invokes a
 * service, it sends the cookie with the request. When a <code>Context</code>
 * disconnects, it sends a disconnect command to the server.
 * <p>
 * A background pinger thread keeps the session alive between invocations.
 * <p>
 * A default context (created using an empty constructor) does not connect to
 * any server. To connect to IS the user should call the
 * <code>connect()</code> method before invoking services.
 * <p>
 * For applets, the simplest way to create a <code>Context</code> is the
 * single-parameter constructor with the applet as an argument. It reads the
 * FIXEDURI, SECURE, SERVER, SERVERUSER and SERVERPASS applet parameters and
 * connects if SERVER is given.
 */
public class Context extends BaseContext {
    private static final boolean debug = false;

    public static final int PING_FAILED_MSG = 9; 
    public static final int PING_SERVER_MSG = 10; 
    public static final int UNKNOWN_HOST_MSG = 11;
    public static final int UNNOWN_PARTNER_MSG = 12;
    public static final int DISCONNECT_MSG = 13;
    public static final int TIME_OUT_MSG = 14;
    public static final int TRY_PING_MSG = 15;
    public static final int CHK_PARTNER_LICENSE_TYPE_MSG = 16;
    public static final int CHK_PARTNER_SERVER_PARTNER = 17;
    public static final int CHK_PARTNER_FOUND_IN_CLUSTER = 18;
    public static final int CONTXT0003 = 9;
    public static final int CONTXT0004 = 10;
    public static final int CONTXT0005 = 11;
    public static final int CONTXT0006 = 12;
    public static final int CONTXT0007 = 13;
    public static final int CONTXT0008 = 14;
    public static final int CONTXT0009 = 15;

    static final int MAX_BIND_FAILURES = 3;

    /*
     * the pinger thread keeps the session alive. It is set to daemon so it
     * does not keep the application running.
     */
    protected Pinger           pinger;
    protected boolean          isApplet;
    protected boolean          needPing;
    protected String           sessionId;
    protected Query            query;
    private String             partner;
    private double             serverVersion;

    /**
     * Constructs a <code>Context</code> object and sets the data payload
     * sent with the connect.
     * @param context      The user data to place in the connect parameters.
     * 
     */
    public Context(Values context) {
        this(1,context);
    }

    /**
     * Constructs a <code>Context</code> object and sets the data payload
     * sent with the connect.
     * @param rpcType      The payload type to use for the Context.
     * @param context      The user data to place in the connect parameters.
     * 
     */
    public Context(int rpcType, Values context) {
        super(rpcType, context);
	initVars();
    }

 
    /**
     * Constructs a <code>Context</code> object. May be used from java
     * applications which handle network connections and security framework
     * themselves.
     * 
     */
    public Context() {
	this(1);
    }

    /**
     * Constructs a <code>Context</code> object. May be used from java
     * applications which handle network connections and security framework
     * themselves.
     *
     * @param rpcType   which type of payload to use for this Context.
     * 
     */
    public Context(int rpcType) {
        super(rpcType);
	initVars();
    }

    /**
     * Initializes internal variables.
     *
     */
    private void initVars() {
        // set the defaults
        needPing = true;
	
        /*
         * Read the partner server name, dropping any port number.
         * By default the partner is set to an empty string.
         */
        partner = System.getProperty("watt.server.partner","");
        // Only the host part of watt.server.partner is kept. For example, "host:5555" becomes
        // "host".
        int colon = partner.indexOf(":");
        if(colon != -1)
            partner = partner.substring(0,colon);

	// only set up client logging when enabled and not yet initialized
	boolean enabled = Boolean.getBoolean("watt.client.logging.enabled");
	// Logging is set up once per JVM and only when enabled. Later contexts see JournalLogger
	// already initialized and skip this block.
	if (!JournalLogger.isInitialized() && enabled) {
	    String sLogLevel = System.getProperty("watt.client.loglevel", "4");
	    String sLogDir = System.getProperty("watt.client.logdir", "logs");
	    System.getProperties().setProperty("watt.debug2.facList", new Integer(36).toString());

	    // set the logging level
	    int logLevel = 4;
	    try {
		// A non-numeric watt.client.loglevel keeps level 4.
		logLevel = Integer.parseInt(sLogLevel);
	    } catch (NumberFormatException nfExc) {
		// keep the default level
	    }
	    File logDir = new File(sLogDir);
	    JournalLogManager manager = null;
	    JournalLogHandler handler = null;
	    try {
		if (!logDir.isDirectory()) {
		    logDir.mkdirs();
		}
		manager = com.wm.app.log.JournalLogFactory.createManager(new Properties());
		handler = new DailyFileMsgHandler(manager, sLogDir + "/client-.log", true);
		handler.setFilterLevel(logLevel);
		JournalLogger.init(manager.createProducer(), handler, null);
	    } catch (Exception exc) {
		// A failure to set up logging is reported and otherwise ignored, so construction still
		// succeeds.
		System.err.println("Though client side logging is enabled, it is turned off because: " + exc.getMessage());
	    }
	}

    }

    /**
     * Applet specific constructor.
     * 
     * @param applet   applet that creates the context
     */
    public Context(Applet applet) throws ServiceException {
	this();

	appletSetup(applet);
    }

    /**
     * Configures this context from the applet's parameters and connects
     * if the SERVER parameter is given.
     * 
     * @param applet   applet that constructs this context
     */
    public void appletSetup(Applet applet) throws ServiceException {
	isApplet = true;

	// these things are done to avoid loading handler for this class
	handlerSet = true;

	// set fixeduri if applet is given (it should be)
	setFixedUri(applet.getParameter("FIXEDURI"));

	String secure = applet.getParameter("SECURE");
	// SECURE is left unchanged when the parameter is absent. When present, it accepts "true" in
	// any case, or "1".
	if (secure != null)
	    setSecure(secure.equalsIgnoreCase("true") || secure.equals("1"));

	String server = applet.getParameter("SERVER");
	String suser = applet.getParameter("SERVERUSER");
	String spass = applet.getParameter("SERVERPASS");

	// if SERVER parameter is specified, try to connect
	if (server != null) {
	    // SERVERUSER and SERVERPASS may be null. They are passed to connect as they are.
	    connect(server, suser, spass);
	}
    }

    /**
     * Gets the <CODE>Namespace</CODE> object for the server to which this
     * context is connected.
     * <p>
     * Forces creation of a query object if one does not already exist.
     */
    public Namespace getNamespace() {
        return getQuery().getNamespace();
    }

    /**
     * Gets an IS Query object for this context.
     *
     */
    public Query getQuery() {
	if (query == null) {
	    query = new Query(this);
	}
	return query;
    }

    /**
     * Marks this context as connected without contacting the server.
     */
    public void fakeConnect () {
        connected = true;
    }

    private synchronized void setNeedPing(boolean ping) {
        needPing = ping;
    }

    /**
     * The method returns early when a request already reset needPing since the last tick. That
     * avoids an extra round trip.
     */
    private synchronized void pingServer() {
	if (!needPing)
	    return;
        
	// stop pinging once disconnected
	if (!connected) {
	    setNeedPing(false);
	    pinger.interrupt();
	    return;
	}
	
	try {
	    JournalLogger.logDebugPlus(3, TRY_PING_MSG, 36, new Date().toString());	    

	    // With redirection allowed in a cluster, the ping fetches the member list instead of plain
	    // "ping". The known servers stay current this way.
	    if (isClusteredEnv() && gAllowRedir != 0){
		Values data = invoke("wm.server", "getServerNodes", null);
		if (data != null)
		    setServers((Values)data.get("$members"));
	    } else
		invoke("wm.server", "ping", null);
	} catch (Exception exc) {
	    // A failed ping is only logged. It never ends the pinger.
	    JournalLogger.logError(PING_FAILED_MSG, 36, server);
        } 
	
	setNeedPing(true);
    }

    protected void finalize() throws Throwable {
	// disconnect explicit IS connection (if it exists)
	try {
	    // Exceptions from the disconnect are swallowed so that finalization always completes.
	    disconnect();
	} catch (Exception exc) {
            // everything goes
        }
    }

    public InvokeThread invokeThreaded(NSName svc, Values in) {
	InvokeThread it = new InvokeThread(this,
	    svc.getInterfaceName().toString(), svc.getNodeName().toString(),
	    in);
	it.start();
	return it;
    }

    public InvokeThread invokeThreaded(String ifc, String svc, Values in) {
	InvokeThread it = new InvokeThread(this, ifc, svc, in);
	it.start();
	return it;
    }

    /**
     * Invokes a service on the server.
     * <p>
     * After the service executes successfully, the returned Values object is
     * populated with the outputs from the service.
     *   
     * @param svc      qualified name for the service to run
     * @param in       <CODE>Values</CODE> object that contains any data
     *                 the service needs.
     *
     * @return A <CODE>Values </CODE>object that contains the result of the
     *         service invocation.
     * @throws <CODE>ServiceException</CODE>  When the service fails for any
     *         reason. Supplementary information may be provided in the message.
     *	
     */
    public Values invoke(NSName svc, Values in) throws ServiceException {
	return invoke(svc.getInterfaceName().toString(),
	    svc.getNodeName().toString(), in);
    }

    /**
     * Invokes a service on the server.
     * More info: see invoke(String, String, Values)
     */
    public IData invoke(NSName svc, IData in) throws ServiceException {
	return invoke(svc.getInterfaceName().toString(),
	    svc.getNodeName().toString(), in);
    }

    /**
     * Invokes a service on the server.
     *  
     * @param ifc      qualified name for the interface of the service to run
     * @param svc      name of the service to run
     * @param in       <CODE>Values</CODE> object that contains any data
     *                 the service needs.
     *
     * @return A <CODE>Values </CODE>object that contains the result of the
     *         service invocation.
     * @throws <CODE>ServiceException</CODE>  When the service fails for any
     *         reason. Supplementary information may be provided in the message.
     */
    public Values invoke(String ifc, String svc, Values in)
            throws ServiceException {
	IData id = null;
	if (in != null)
	    id = in.getIData();
	IData res = invoke(ifc, svc, id);
	Values v = null;
	// Results that are already Values, or null, are returned as they are. Other IData results are
	// wrapped.
	if (res == null || res instanceof Values)
	    v = (Values)res;
	else
	    v = Values.use(res);
	return v;
    }

    /**
     * Invokes a service on the server.
     * More info: see invoke(String, String, Values)
     */
    public IData invoke(String ifc, String svc, IData in)
            throws ServiceException {
	if (isClusteredEnv() && gAllowRedir != 0){
	    try{
		return clusterInvoke(getServers(), sessionId, server, 6, ifc, svc, in );
	    } catch (ServiceException se){
		throw se;
	    } catch(Exception exc){
		throw new ServiceException(exc);
	    }		
	} 
	// redirection not allowed
	else
	    return invoke(ifc, svc, in, false /* not connect */);
	
    }

    protected Values clusterSvcInvoke( String ifc, String svc, Values in) throws Exception {
	IData id = null;
	if (in != null)
	    id = in.getIData();
	IData res = clusterSvcInvoke(ifc, svc, id);
	Values v = null;
	if (res == null || res instanceof Values)
	    v = (Values)res;
	else
	    v = Values.use(res);
	return v;
    }

    protected IData clusterSvcInvoke( String ifc, String svc, IData in) throws Exception {

	String exactError = null;
	String exactErrorType = null;
	String redirSrv = null;
	IData result;

	try{
	    result = invoke(ifc, svc, in, false);
	} catch (ServiceException e){
	    result = IDataFactory.create(2);

	    if(e.getMessage() == null) throw e;

	    exactError = e.getMessage().toLowerCase();

	    exactErrorType = e.getErrorType();

	    // The error text is lowercased, so these fragments are matched case-insensitively. Each
	    // one maps to cmresult "3" instead of an exception.
	    if( (exactError.indexOf("server unreachable") != -1) ||
		(exactError.indexOf("connection reset") != -1) ||
		(exactError.indexOf("connection closed") != -1) ||
		(exactError.indexOf("java.net.connectionexception") != -1) ||
		(exactError.indexOf("java.net.socketexception") != -1) ||
		(exactError.indexOf("bac.0006.0023") != -1) ||
		(exactError.indexOf("connection refused") != -1) 
		)
	    {
		ValuesEmulator.put(result, "cmresult", Integer.toString(3));
		return result;
	    }

	    // The error type is matched case-sensitively, unlike the message.
	    if ( exactErrorType != null ) {
		int connectIndex = exactErrorType.indexOf("java.net.ConnectException");
		int socketIndex = exactErrorType.indexOf("java.net.SocketException");

		if(connectIndex != -1 || socketIndex != -1) {
		    ValuesEmulator.put(result, "cmresult", Integer.toString(3));
		    return result;
		}
	    }

	    // A redirect with a target returns cmresult "4" and the target in cmresultStr. A redirect
	    // without a target is treated like an unreachable server, with cmresult "3".
	    int index = exactError.indexOf("redirected");
	    if( index != -1) {

		// handle redirected case
		redirSrv = e.getRedir();

		if(redirSrv == null) {
		    ValuesEmulator.put(result, "cmresult", Integer.toString(3));
		    return result;
		}

		ValuesEmulator.put(result, "cmresult", Integer.toString(4));
		ValuesEmulator.put(result, "cmresultStr", redirSrv);
		return result;
	    }
	    // Errors that match none of the patterns propagate unchanged.
	    throw e;
	}
	return result;
    }

    /**
     * Connects to the server.
     * <p>
     * If you use the default constructor, you must explicitly connect to
     * the server using this method. If connecting fails and a retry server
     * is set, the retry server is tried instead.
     *
     * @param svr      connectstring for IS server to connect to
     * @param user     username for logging into server
     * @param pass     password for the user
     * @throws <code>ServiceException</code>  When the service fails for any
     *         reason. Supplementary information may be provided in the message.
     */
    public void connect(String svr, String user, String pass)
	    throws ServiceException {

	setAuthentication(user, pass);

	try {
	  connect(svr);
	} catch (ServiceException se) {
	  if (gRetryServer == null)
	    throw se;
	  else {
	    // The retry server and svr swap places. A later failing connect therefore tries the
	    // original server as the retry. If the retry connect fails, its exception propagates.
	    String connectServer = gRetryServer;
	    gRetryServer = svr;
	    connect(connectServer);
	  }
	}
    }

    
    /**
     * Connects to the server.
     * @see #connect(String,String,String)
     * @throws <code>ServiceException</code>  When the service fails for any
     *         reason. Supplementary information may be provided in the message.
     */
    public void connect(String svr) throws ServiceException {

	// The version is reset before each connect. If the server sends no parsable "$version", it
	// stays at 2.0.
	serverVersion = 2.0;

	// Connecting twice without disconnecting is rejected.
	if (connected) {
	    throw new ServiceException(ServiceExceptionBundle.class, 
                            ServiceExceptionBundle.SVC_ALREADY_CONED, "");
	}

	if (svr == null) {
	    throw new ServiceException(ServiceExceptionBundle.class, 
                            ServiceExceptionBundle.SVC_INVALID_SVR_SETTING, "");
	}

	server = svr;

	Values in;

	// send redirection info.
	in = new Values().copyFrom(gContext);
	// gAllowRedir 0 sends "noRedir" and 1 sends "oneRedir". Any other value sends neither key.
	if (gAllowRedir == 0)
	    in.put("noRedir","noRedir");
	else if(gAllowRedir == 1)
	    in.put("oneRedir","oneRedir");

	// A provisional RPC2 version is set for the connect call itself. It is replaced below if the
	// server reports one.
	setRpc2Ver(4);
	  
	Values data = invoke("wm.server", "connect", in, true /* connect */);
	if (data == null) {
	    throw new ServiceException(ServiceExceptionBundle.class, 
                               ServiceExceptionBundle.SVC_TRANSPORT_ERROR, "");
	}
	
	checkError(data);
	
	String auth = data.getString("$result");
	if (auth != null) {
	    if (auth.equals("ok")) {
		// Core server
		String s = data.getString("$version");
		if (s != null) {
		  try {
		    serverVersion = Double.valueOf(s).doubleValue();
		  } catch (NumberFormatException nfe) {
		  }
		}

		// get string version of RPC2 version
		s = data.getString("$rpc2ver");
		int i;
		if (s != null) {
		    try {
			i = Integer.parseInt(s);
		    } catch (NumberFormatException e) {
			// An unparsable "$rpc2ver" still calls setRpc2Ver, with -1.
			i = -1;
		    }
		    setRpc2Ver(i);
		}
		// a 3.0 server that does not report its RPC2 version uses version 6
		else if (serverVersion == 3.0)
		    setRpc2Ver(6);
		
		// rpc_type 1 is switched to 3 for servers at 3.5 or later, and 3 is switched back to 1 for
		// older servers. Other types are left unchanged.
		if (serverVersion >= 3.5) {
		    if (rpc_type == 1) {
			rpc_type = 3;
		    }
		} else {
		    if (rpc_type == 3) {
			rpc_type = 1;
		    }
		}
		
		// binary coder version depends on the server version
		if (serverVersion >= 4.0) {
			setBinVer(2);
		} else {
			setBinVer(1);
		}

		// keep track of cluster members
		setServers((Values)data.get("$members"));

		/* 
		 * Determine if the server is a partner server. If the partner
		 * server match the connection string then accept it. If not,
		 * check to see if the connection string is a cluster node of the
		 * partner and then accept it. If neither is true then reject it.
		 * Otherwise allow the connection.
		 */
		if (!checkPartnerConnection(svr))
		    throw new ServiceException(ServiceExceptionBundle.class, 
                               ServiceExceptionBundle.SVC_SVR_NOT_PARTNER, "");
		
		// setup ping thread
		if (pinger != null)
		    pinger.interrupt();

		try {
		    // The ping interval is one third of the server's "$timeout". For example, a timeout of
		    // 1800000 gives 600000 ms. A missing or non-numeric value falls back to the default
		    // Pinger interval of 120000 ms.
		    pinger = new Pinger(Long.parseLong(data.getString("$timeout"))/3L);
		} catch (Exception exc) {
		    // default
		    pinger = new Pinger();
		}
		// The pinger is a daemon thread, so it does not keep the JVM alive.
		pinger.setDaemon(true); 

		pinger.start();

		// connected becomes true only after every check and the pinger start have succeeded. A
		// failure anywhere before this leaves the context disconnected, so connect can be retried.
		connected = true;
	    } else {
	    	throw new AccessException(AccessExceptionBundle.class, 
                             AccessExceptionBundle.NOT_AUTH_USE_SERVER, "");
	    }
	} else {
    	    throw new AccessException(AccessExceptionBundle.class, 
                             AccessExceptionBundle.NOT_AUTH_USE_SERVER, "");
        }
    }
    /**
     * Determine if the server is a partner server. This only checks for a 
     * potential match. Therefore the match may not result eventhough the
     * preliminary check says it might work.
     *
     */
    private boolean checkPartnerConnection(String server) {

	Values[] hosts;
	InetAddress serverI;
	InetAddress partnerI;
	boolean found;

	// Any port is stripped so the host can be compared with the partner name, which was also
	// stripped of its port in initVars.
	int colon = server.indexOf(":");
	if(colon != -1)
	    server = server.substring(0,colon);

	found = false;
	// Without a partner license, every server is accepted.
	if(!KeyInfo.isPartner()) {
	    JournalLogger.logDebugPlus(3, 
			CHK_PARTNER_LICENSE_TYPE_MSG, 36);			
	    found = true;
	}

	// if the names match just exit
	else if(server.equals(partner)) {
	    JournalLogger.logDebugPlus(3, 
			CHK_PARTNER_SERVER_PARTNER, 36);
	    found = true;
	}

	else {
	    try {
		// If the partner name cannot be resolved, the connection is refused. found stays false and
		// the error is logged.
		partnerI = InetAddress.getByName(partner);

		try {
		    serverI = InetAddress.getByName(server);

		    if(serverI.equals(partnerI)) {
			JournalLogger.logDebugPlus(3, 
				CHK_PARTNER_SERVER_PARTNER, 36);
			found = true;
		    }
		}
		catch(UnknownHostException e) {
		    JournalLogger.logError(UNKNOWN_HOST_MSG, 36, server);
		}

		// When the direct match fails, the connection is accepted if the partner is any host in
		// the known cluster member list. Cluster hosts that cannot be resolved are skipped.
		if(!found && (gServers != null)) {
		    hosts = (Values[])gServers.get("hosts");

		    for(int i=0; !found && i<hosts.length; i++) {
			try {
			    String h = (String)hosts[i].get("host");

			    if(partnerI.equals(InetAddress.getByName(h))) {
				JournalLogger.logDebugPlus(3, 
					CHK_PARTNER_FOUND_IN_CLUSTER, 36);
				found = true;
			    }
			}
			catch(UnknownHostException e) {
			    // Ignore this errors.
			}
		    }
		}
	    }
	    catch(UnknownHostException e) {
		JournalLogger.logError(UNNOWN_PARTNER_MSG, 36, partner);
	    }
	}
	return found;
    }

    /**
     * @throws <code>ServiceException</code>  When the service fails for any
     *         reason. Supplementary information may be provided in the message.
     */
    private void connect(String svr, String certificate)
            throws ServiceException {
        throw new ServiceException(ServiceExceptionBundle.class, 
                         ServiceExceptionBundle.SVC_NOT_IMPL, "");
    }

    /**
     * Used for reestablishing disconnected clients on a cluster
     * in case of failover
     */
    protected int clusterConnect(String svr, byte[] cert, 
				  String ba, String sessionID){
	// Returns 1 on success and 2 on any failure. The session id and auth are set first so that
	// connect reuses them.
	int result = 1;
	sessionId = sessionID;
	basicAuth = ba;

	try{
	    connect(svr);
	} catch (ServiceException e){
	    result = 2;
	} catch (Exception exc){
	    result = 2;
	}

	return result;
    }

    /**
     * @throws <code>ServiceException</code>  When the service fails for any
     *         reason. Supplementary information may be provided in the message.
     */
    public void connect(String svr, byte[] certificate)
            throws ServiceException {
        throw new ServiceException(ServiceExceptionBundle.class, 
                          ServiceExceptionBundle.SVC_NOT_IMPL, "");
    }

    /**
     * Disconnects from the server.
     * Explicitly disconnects the session to the server and shuts down
     * the ping thread.
     *
     * @param in <code>Values</code> object sent with the disconnect call
     */
    public void disconnect(Values in) {

	// Disconnecting an unconnected context does nothing. A ConnectException during the disconnect
	// call is not logged, and local cleanup still happens.
	if (connected) {
	    try {
		invoke("wm.server", "disconnect", in, false);
	    } catch (ServiceException e) {
		if (!(e.getOriginalException()
		      instanceof ConnectException))
		    JournalLogger.logError(DISCONNECT_MSG, 36, e);
	    }
	    cleanUpConnection();
            disableHttp1_1();
	}

    }

    /**
     * @see Context#disconnect(Values)
     */
    public synchronized void disconnect() {
	disconnect(null);
    }

    protected void clusterDisconnect(){
	Values in = new Values();
	// "persist" is sent with the disconnect during cluster failover.
	in.put("persist", "persist");
	disconnect(in);
    }


    /**
     * Does no server calls. Releases all local session objects.
     */
    public synchronized void cleanUpConnection(){
	// Only local state is released here, and only while connected. The connected flag itself is
	// not cleared in this method.
	if (connected) {	
	    cleanupSession();

	    sessionId = null;

	    if (pinger != null) {
	        pinger.interrupt();
	    }
	    pinger = null;
        }
    }

    protected void clusterCleanupConnection(){
	cleanUpConnection();
    }

    protected void clusterAbort() throws Exception{
        throw new ServiceException(ServiceExceptionBundle.class, 
                  ServiceExceptionBundle.SVC_FAILED_CLUSTER_INVOKE, "");
    }


    private String getCookieId (String val) {
    	if(val == null) return null;
	    
	    String cookieID = "ssnid=";
	    int start = val.indexOf(cookieID);
	    if (start >= 0) {
	    	// The search for ';' starts one character past the match. It cannot match inside
	    	// "ssnid=" because that text holds no ';'.
	    	int end = val.indexOf (";", start + 1);
	    	if (end < 0)
	    		end = val.length();
	    	// The offset 6 is the length of "ssnid=". For "ssnid=AB12; Path=/" the value is
	    	// "AB12". Without a ';' the value runs to the end of the header.
	    	return val.substring (start + 6, end);
	    }
	    else
	    	return null;
    }

    
    /**
     * Invokes a service on the server. When <code>isConnect</code> is true
     * the connection check is skipped, as used by <code>connect()</code>.
     */
    public Values invoke(String ifc, String svc, Values in, boolean isConnect)
            throws ServiceException {
	IData id = null;
	if (in != null)
	    id = in.getIData();
	IData res = invoke(ifc, svc, id, isConnect);
	Values v = null;
	if (res == null || res instanceof Values)
	    v = (Values)res;
	else
	    v = Values.use(res);
	return v;
    }

    public IData invoke(String ifc, String svc, IData in, boolean isConnect)
            throws ServiceException {
      
	if (!isConnect) {
	    checkConnection();
	}

	IData result = null;
	URLConnection uc = null;
	Coder valCoder = null;
	IDataCoder idataCoder = null;

	// make sure invoke handler is set to load invoke:// URI-s
	if (!handlerSet)
	    loadWmHandler();

	// save TrustManager client credentials
        Object savedCredentials = TrustManager.getKeyAndChain();
                
	InputStream ipStream = null;
	OutputStream opStream = null;
        int bindFailures = 0;
        boolean retry = false;
        // At most MAX_BIND_FAILURES (3) passes run. A BindException sets retry and goes round
        // again. The third failure throws instead of looping, so the loop condition and the throw
        // agree.
        do {
        	retry = false;
	        
	        // The coder is fetched again on every pass. Only one of valCoder or idataCoder is
	        // assigned here. On a retry the other keeps whatever the previous pass left in it, and
	        // valCoder is checked first.
	        Object coder = getCoder();
	        if (coder instanceof Coder) {
	        	valCoder = (Coder)coder;
	        } else {
	        	idataCoder = (IDataCoder)coder;
	        }
	
	        try {
	            // use this context's SSL credentials on this thread
	            TrustManager.setKeyAndChain(gSSLCredentials);
	                        
	            uc = getURLConnection(ifc, svc);
	            
	            // send user name as MIME header
                if (basicAuth != null && fixedUri == null) {
                    uc.setRequestProperty("Authorization", 
            				Strings.cat("Basic", " ", basicAuth));
                }
                
	            // send session id as MIME header
	            if (sessionId != null) {
                    uc.setRequestProperty("Cookie", Strings.cat("ssnid", "=", sessionId));
                }

                // Chunked transfer encoding is requested only while HTTP/1.1 is enabled.
                // disconnect() turns it off again.
                if (enableHttp1_1) {
                    uc.setRequestProperty("Transfer-Encoding", "chunked");
                }


	            // send request header
	            opStream = uc.getOutputStream();
	       
	            if (valCoder != null) {
	            	// set content type
	            	uc.setRequestProperty("Content-Type", valCoder.getContentType());

	                valCoder.encode(opStream, Values.use(in));
	            } else {
	            	// set content type
	            	uc.setRequestProperty("Content-Type", idataCoder.getContentType());
	            	
	            	idataCoder.encode(opStream, in);
	            }
	

	            // Set Accept-Language according to locale if not null
	            if (locale != null) {
	                uc.setRequestProperty("Accept-Language", locale);
	            } else {
	                uc.setRequestProperty("Accept-Language", Locale.getDefault().toString());
	            }

	            ipStream = uc.getInputStream();
			
	            // remember the host and port actually used
	            String sPort = new Integer(uc.getURL().getPort()).toString();

		    // The server string is replaced by host:port only when the port digits do not already
		    // appear in it. Those digits can match anywhere in the string, including inside the
		    // host name.
		    if(server.indexOf(sPort) == -1)
	    		server = uc.getURL().getHost() + ":" + uc.getURL().getPort();

	            String respMessage = ((NetURLConnection)uc).getResponseMessage();
	            
	            // a response message containing "Unsupported RPC" means access was refused
	            if (respMessage.indexOf("Unsupported RPC") >= 0) {
	                throw new AccessException(((NetURLConnection)uc).getResponseMessage());
	            }
	            
	            if (valCoder != null) {
	            	result = valCoder.decode(ipStream);
	            } else {
	            	result = idataCoder.decode(ipStream);
	            }

		        // in a cluster a null result means the server is unreachable
		        if (result == null && isClusteredEnv())
		            throw new ServiceException(ServiceExceptionBundle.class, 
                        ServiceExceptionBundle.SVC_SVR_UNREACHABLE, "");
	        } catch (FileNotFoundException exc) {
    	    	throw new ServiceException(ServiceExceptionBundle.class, 
                           ServiceExceptionBundle.SVC_SESSION_EXPIRED, "");
    	    
    	    } catch (BindException be) {
    	        // catch BindException and perform retries
    	        retry = true;
    	        if (++bindFailures >= MAX_BIND_FAILURES) {
    	            throw new ServiceException(be);
    	        }
            } catch (ConnectException ce) {
	    	        // intercept the connect exc here
	    		throw new ServiceException(ce);
    	    } catch (IOException exc) {
	    	    // need to check for 'Invalid Session'
	    	    // or 'Authorization Required'. Need to cleanup session
	    	    String msg = exc.getMessage();
	    	    if (msg != null) {
	                // An "Invalid Session" message drops the local session and stops the pinger
	                // before the AccessException is thrown. Later invokes therefore go out without
	                // a stale cookie.
	                if (msg.indexOf("Invalid Session") >= 0) {
	                    cleanupSession();
		                
                            if (pinger != null) {
		                setNeedPing(false);
                                pinger.interrupt();
                                pinger = null;
                            }

		            throw new AccessException(exc);
		        } else if(msg.indexOf("Authorization Required") >= 0) {
		            throw new AccessException(exc);
		        } else if (exc instanceof UnknownHostException) {
					ServiceException ex = new ServiceException (exc);
					ex.message = exc.toString();
					throw ex;
		        }
	        }
	        throw new ServiceException(exc); 
            } catch (RuntimeException rte) {
                // In a cluster, a runtime failure that isPipeBroken recognises is turned into an
                // unreachable-server error. Any other runtime failure is rethrown unchanged.
                if(isClusteredEnv() && isPipeBroken(ifc, svc)){
                    throw new ServiceException(ServiceExceptionBundle.class, 
                      ServiceExceptionBundle.SVC_SVR_UNREACHABLE, "");
                } else {
                    throw rte;
		}
            } finally {
	            // restore TrustManager credential
                TrustManager.setKeyAndChain(savedCredentials);

    	        try {
    	            if (ipStream != null) ipStream.close();
    	        } catch(IOException ioe) {
    	        } try {
                    if (opStream != null) opStream.close();
                } catch(IOException ioe) {
                }
    	    } // end -- try
        } while (retry && (bindFailures < MAX_BIND_FAILURES));

        // uc is the connection from the last loop pass. A BindException that leaves the loop after
        // MAX_BIND_FAILURES throws first, so this line is reached only after a pass that ended
        // without an exception.
        String newSessionId = getCookieId(uc.getHeaderField("Set-Cookie"));
	    // The stored session id changes only when the server sends a different ssnid cookie. A
	    // response with no cookie keeps the current id.
	    if (newSessionId != null && !newSessionId.equals(sessionId)) {
	    	sessionId = newSessionId;
	    }
	            
	    // reset ping flag
	    setNeedPing(false);
	    
	    // Checks for result.
	    checkError(result);

	    // Only HTTP connections are closed explicitly here. Other URLConnection types are left as
	    // they are.
	    if(uc instanceof HttpURLConnection){
		HttpURLConnection huc = (HttpURLConnection)uc;
		huc.disconnect();	
	    }

	    return result;
    }

 
    synchronized private void checkError(Values result) throws ServiceException {
	if (result == null) {
	    return;
	}

	throwIfError(result);
    }

    synchronized private void checkError(IData result) throws ServiceException {
	if (result == null) {
	    return;
	}

	throwIfError(result);
    }

    
    double getServerVersion() throws ServiceException {
	if (isConnected()) {
	    return serverVersion;
	}
		
	throw new ServiceException(ServiceExceptionBundle.class, 
                           ServiceExceptionBundle.SVC_CON_FIRST, "");
    }
     

    class Pinger extends Thread {
        long timeout;

        public Pinger() {
	        this(2*60*1000);
        }

        public Pinger(long timeout) {
                super();

	        this.timeout = timeout;
	        JournalLogger.logDebugPlus(1,  
                               TIME_OUT_MSG, 36, fixedUri, String.valueOf(timeout));			
        }

        public void run() {
	    // The loop ends on interrupt: either from the flag while running, or from an
	    // InterruptedException thrown during sleep.
	    while(!isInterrupted()) {
                try {
	            // ping server every timeout msec to keep the session alive
                    sleep(timeout);

		    pingServer();
		    // Re-arming after every tick means that the next tick pings unless a request happens
		    // in between.
		    setNeedPing(true);
                } catch (InterruptedException exc) {
                    // interrupted when the connection is cleaned up
                    break;
                }
            }  // end -- while for interruption
        } // end -- run()
    } // end -- inner class Pinger
}
