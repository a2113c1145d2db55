/*
 * Talks to a remote server over HTTP by encoding IData messages with IDataBinCoder, posting them
 * to host:port/wm-message and turning each reply or transport failure into a WmMessage result. The
 * constructor reads credentials, the secure flag and the locale from the supplied Properties,
 * sends a connect command, then starts a Pinger thread and the pool's Sweeper thread. sendReceive
 * borrows from a pool that allows five connections out at once, while connect, ping and sendOnly
 * open a single-use connection that is closed after the exchange. The server's session id, taken
 * from the ssnid cookie, lives in a shared field that every new connection sends back. disconnect
 * notifies the server, stops the pinger and closes the pool.
 */
package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.driver.comm.b2b.InvokeMessage;
import com.wm.driver.comm.b2b.WmCommException;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.driver.comm.b2b.WmSecurityContext;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.net.HttpInputStream;
import com.wm.net.HttpPostBufferStream;
import com.wm.net.HttpURLConnection;
import com.wm.net.Net504Exception;
import com.wm.util.Base64;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.text.UUID;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

public class HttpClient {

    /**
     * Sent once by connect(); the reply's $version and $rpc2ver entries are copied into mainArgs
     * by setEndPointInfo.
     */
    protected static final String INIT_CMD = "wm.server:connect";
    protected static final String SERVER_VERSION_KEY = "$version";
    protected static final String RPC_VERSION_KEY = "$rpc2ver";

    /**
     * Built during field initialisation, so its Sweeper thread exists before the constructor body
     * runs; the constructor starts it last.
     */
    protected HttpClientConnectionPool pool = new HttpClientConnectionPool();
    protected Properties linkParms;
    /**
     * Filled by HttpClientConnection.setSessionId from a Set-Cookie header, and read by each new
     * HttpClientConnection to add a Cookie header of the form ssnid=<id>.
     */
    private String sessionId;
    private boolean needPing; // used to handle ping messages during idle
                              // timeouts.
    private Pinger pinger;
    /**
     * Keyed by command name; sendOnly looks up the handler for its command after the reply
     * arrives, and registerMessageHandler adds or removes entries under the client's monitor.
     */
    private Hashtable messageHandlers;
    protected String host;
    protected int port;

    /**
     * Base64 of "user:password" (or "user:" when the password is null); null when there is no
     * user, in which case no Authorization header is sent.
     */
    protected String basicAuth;
    protected Object sslCredentials;
    protected boolean isSecure = false;
    protected String locale;
    /**
     * Set only after connect() succeeds, so failures during the first exchange never call
     * linkDown; cleared by disconnect, and it also gates the single retry in the pooled path.
     */
    protected boolean isConnected;
    /**
     * Cleared when a link failure is detected; the next successful exchange sees it false and
     * calls linkReconnect before setting it back to true.
     */
    protected boolean isValid = true;
    protected ILinkListener linkListener;

    /**
     * Milliseconds an idle pooled connection may sit unused before the sweeper closes it.
     */
    protected int keepAliveTimeout = 60000;

    /**
     * init must come before connect, because connect builds its connection from the host, port,
     * auth string and locale that init sets.
     */
    public HttpClient(Properties connectionInfo) throws CommException {
        init(connectionInfo);
        connect();
        isConnected = true;
        // 2 * 60 * 1000 = 120000 ms between pinger wake-ups.
        pinger = new Pinger(2 * 60 * 1000);
        pinger.start();
        pool.sweep.start();

    }

    /**
     * Any failure, including a missing mainArgs entry or a bad url, is wrapped in a CommException
     * so the constructor reports a single exception type.
     */
    private void init(Properties connectionInfo) throws CommException {
        try {
            this.linkParms = connectionInfo;
            messageHandlers = new Hashtable(11);

            WmSecurityContext ctx = (WmSecurityContext) (linkParms.get("securityContext"));

            if (ctx != null) {
                String user = ctx.getUser();
                String pass = ctx.getPassword();

                if (user != null && user.length() > 0) {
                    // For example, user "a" with password "b" encodes "a:b", and with a null
                    // password it encodes "a:".
                    basicAuth = (pass != null ? Base64.encode(Strings.cat(user, ":", pass), false)
                            : Base64.encode(Strings.cat(user, ":"), false));
                } else {
                    basicAuth = null;
                }

                sslCredentials = ctx.getSSLCredentials();

                // Credentials are also passed to TrustManager here, before any connection is
                // opened.
                if (sslCredentials != null)
                    com.wm.security.TrustManager.setKeyAndChain(sslCredentials);
            }

            Properties linkArgs = (Properties) linkParms.get("mainArgs");

            // Boolean(String) yields true only for "true" in any case; a missing entry gives false
            // and selects plain http.
            isSecure = new Boolean((String) linkArgs.get("secure")).booleanValue();

            this.locale = (String) linkArgs.get("locale");
            if (this.locale == null)
                this.locale = Locale.getDefault().toString();

            parseLink((String) linkParms.get("url"));
        } catch (Exception e) {
            throw new CommException(e);
        }
    }

    /**
     * Uses the single-use path, which also records the session cookie from the reply; an error
     * carried in the reply is thrown to the constructor.
     */
    private void connect() throws CommException {
        IMessage replyMsg = null;
        String uuid = UUID.generate();

        WmMessage requestMsg = InvokeMessage.createMessage(uuid, HttpClient.INIT_CMD, null, null, 3, null);

        replyMsg = transportMsg(requestMsg);
        CommException e = replyMsg.getError();
        if (e != null) {
            throw e;
        }

        setEndPointInfo(replyMsg.getData());
    }

    /**
     * Sends msg over a pooled connection and, on success, returns that connection to the pool.
     * Replies with status 401, 403 or 500, a 504, or any non-IO failure are not retried. For other
     * IOExceptions the client discards the connection, opens one fresh single-use connection and
     * tries once more, guarded by count. After any failure conn ends up null, so
     * putPooledConnection only frees the slot.
     */
    private WmMessage transportMsg(WmMessage msg, HttpClientConnection conn) {
        int count = 0;
        // TrustManager's key and chain are saved and restored in finally, so this client's SSL
        // credentials apply only while the exchange runs.
        Object savedCredentials = com.wm.security.TrustManager.getKeyAndChain();
        while (count < 2) {
            // Set again on each pass, because the finally block of a failed attempt restores the
            // saved credentials before a retry continues the loop.
            if (sslCredentials != null)
                com.wm.security.TrustManager.setKeyAndChain(sslCredentials);

            // With no connection to use, the exchange goes through the single-use variant, which
            // closes its own connection.
            if (conn == null) {
                return transportMsg(msg);
            }

            WmMessage result = null;

            // Locks the connection object so that two exchanges cannot interleave their writes and
            // reads on it.
            synchronized (conn) {
                OutputStream opStream = null;

                try {
                    opStream = conn.getOutputStream();
                    IDataBinCoder idataCoder = new IDataBinCoder();

                    HttpInputStream ipStream = null;
                    idataCoder.encode(opStream, msg.getIData());

                    ipStream = (HttpInputStream) conn.getInputStream();

                    IData returnData = idataCoder.decode(ipStream);

                    // A null decode means the peer did not answer in this binary format; the
                    // exception is caught by the Throwable handler below and turned into an error
                    // reply.
                    if (returnData == null) {
                        throw new Exception("Transport Error: " + "Unable to connect, incompatible remote endpoint");
                    }

                    result = WmMessage.createMessage(returnData);

                    if (!isValid) {
                        if (linkListener != null)
                            linkListener.linkReconnect();
                    }

                    isValid = true;

                    WmMessage.checkForError(result);

                    // success!
                } catch (Net504Exception n504e) {
                    CommException e = new CommException(n504e);
                    if (linkListener != null) {
                        linkListener.linkError(e);
                    }

                    result = WmMessage.createCorelatedMessage(msg, null);
                    result.setError(e);

                    if (conn != null) {
                        conn.disconnect();
                    }

                    conn = null;
                } catch (IOException ioe) {
                    // Stays 200 when no connection exists, which sends the code check to the
                    // message-based branch.
                    int code = 200;
                    String errMsg = "";
                    CommException e = null;

                    if (conn != null) {
                        code = conn.getResponseCode();
                        errMsg = conn.getResponseMessage();
                    }

                    // Authentication, authorization and server errors carry the server's response
                    // message and are never retried.
                    if ((code == 401) || (code == 403) || (code == 500)) {
                        e = new CommException(errMsg);
                    } else {
                        errMsg = ioe.getMessage();
                        if (errMsg != null) {
                            // Session or authorization failures, or a client with no listener or
                            // not yet connected, fall through with no retry and no linkDown; only
                            // the CommException below is built.
                            if ((errMsg.indexOf("Invalid Session") >= 0) || (errMsg.indexOf("Authorization Required") >= 0)
                                    || (linkListener == null) || (!isConnected)) {
                            } else if (count < 1) {
                                count++;
                                if (conn != null) {
                                    conn.disconnect();
                                }
                                // Nulling the stream keeps the finally block, which also runs on
                                // continue, from resetting the stream of the connection just
                                // dropped.
                                opStream = null;
                                try {
                                    conn = pool.getOnceUseConnection();
                                    conn.lastUsed = System.currentTimeMillis();
                                    continue;
                                } catch (IOException e1) {
                                    if (conn != null) {
                                        conn.disconnect();
                                    }

                                    conn = null;
                                    isValid = false;
                                    if ((linkListener != null) && (isConnected)) {
                                        linkListener.linkDown();
                                    }
                                }
                            } else {
                                if (conn != null) {
                                    conn.disconnect();
                                }
                                conn = null;
                                isValid = false;
                                if ((linkListener != null) && (isConnected)) {
                                    linkListener.linkDown();
                                }
                            }
                        } else {
                            // An IOException with no message is retried once in the same way, but
                            // without the listener and connection checks that guard the branch
                            // above.
                            if (count < 1) {
                                count++;
                                if (conn != null) {
                                    conn.disconnect();
                                }
                                opStream = null;
                                try {
                                    conn = pool.getOnceUseConnection();
                                    conn.lastUsed = System.currentTimeMillis();
                                    continue;
                                } catch (IOException e1) {
                                    if (conn != null) {
                                        conn.disconnect();
                                    }

                                    conn = null;
                                    isValid = false;
                                    if ((linkListener != null) && (isConnected)) {
                                        linkListener.linkDown();
                                    }
                                }
                            } else {
                                if (conn != null) {
                                    conn.disconnect();
                                }
                                conn = null;
                                isValid = false;
                                if ((linkListener != null) && (isConnected)) {
                                    linkListener.linkDown();
                                }
                            }
                        }
                        e = new CommException(ioe);
                    }

                    // The error reply is correlated with the request, so the caller receives a
                    // normal message whose error field is set.
                    result = WmMessage.createCorelatedMessage(msg, null);
                    result.setError(e);

                    if (conn != null) {
                        conn.disconnect();
                    }
                    conn = null;
                } catch (Throwable t) {
                    CommException e = null;

                    e = new CommException(t);

                    result = WmMessage.createCorelatedMessage(msg, null);
                    result.setError(e);

                    if (conn != null) {
                        conn.disconnect();
                    }
                    conn = null;
                } finally {
                    if (opStream != null) {
                        ((HttpPostBufferStream) opStream).reset();
                    }
                    com.wm.security.TrustManager.setKeyAndChain(savedCredentials);
                }
                // On failure conn is null, so only the slot is given back; on success, including a
                // retried fresh connection, it joins the idle list for reuse.
                pool.putPooledConnection(conn);
                return result;
            }
        }

        return null;
    }

    /**
     * Single-use exchange: it opens a new connection, records any new session cookie and
     * disconnects in finally whether the exchange succeeds or fails. There is no retry, and every
     * IOException or other failure marks the link invalid.
     */
    private WmMessage transportMsg(WmMessage msg) {
        Object savedCredentials = com.wm.security.TrustManager.getKeyAndChain();
        if (sslCredentials != null)
            com.wm.security.TrustManager.setKeyAndChain(sslCredentials);

        HttpClientConnection conn = null;
        WmMessage result = null;

        try {
            InputStream ipStream = null;

            conn = pool.getOnceUseConnection();

            synchronized (conn) {
                OutputStream opStream = null;

                IDataBinCoder idataCoder = new IDataBinCoder();
                opStream = conn.getOutputStream();
                idataCoder.encode(opStream, msg.getIData());

                ipStream = conn.getInputStream();

                IData returnData = idataCoder.decode(ipStream);

                if (returnData == null) {
                    throw new Exception("Transport Error: Unable to connect, incompatible remote endpoint");
                }

                result = WmMessage.createMessage(returnData);

                // Runs only after a reply has been decoded, so a failed exchange never changes the
                // stored session id.
                conn.setSessionId();

                if (!isValid) {
                    if (linkListener != null) {
                        linkListener.linkReconnect();
                    }
                }

                isValid = true;

                WmMessage.checkForError(result);
            }

        } catch (Net504Exception n504e) {
            CommException e = new CommException(n504e);
            if (linkListener != null) {
                linkListener.linkError(e);
            }

            result = WmMessage.createCorelatedMessage(msg, null);
            result.setError(e);
        } catch (IOException ioe) {
            int code = 200;
            String errMsg = "";
            isValid = false;
            CommException e = null;

            if (conn != null) {
                code = conn.getResponseCode();
                errMsg = conn.getResponseMessage();
            }

            if (code == 401 || code == 403 || code == 500) {
                e = new CommException(errMsg);
            } else {
                errMsg = ioe.getMessage();

                if (errMsg != null) {
                    if ((errMsg.indexOf("Invalid Session") >= 0) || (errMsg.indexOf("Authorization Required") >= 0)
                            || (linkListener == null) || (!isConnected)) {
                    } else {
                        // Sent only for messages without the session or authorization markers, and
                        // only when a listener is set and the client is connected.
                        linkListener.linkDown();
                    }
                } else {
                    if (linkListener == null || !isConnected) {
                    } else {
                        linkListener.linkDown();
                    }
                }
                e = new CommException(ioe);
            }

            result = WmMessage.createCorelatedMessage(msg, null);
            result.setError(e);

        } catch (Throwable t) {
            isValid = false;

            CommException e = null;

            e = new CommException(t);

            result = WmMessage.createCorelatedMessage(msg, null);
            result.setError(e);
        }

        finally {

            com.wm.security.TrustManager.setKeyAndChain(savedCredentials);

            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    public Properties getConnectionParms() {
        return this.linkParms;
    }

    public void setLinkListener(ILinkListener cl) {
        linkListener = cl;
    }

    public void registerMessageHandler(String cmd, IMessageHandler handler) {
        synchronized (this) {
            if (handler != null) {
                messageHandlers.put(cmd, handler);
            } else {
                messageHandlers.remove(cmd);
            }
        }
    }

    /**
     * Returns immediately. A daemon thread sends the command and hands the reply, with a null
     * first argument, to the handler registered for cmd. Any failure in that thread is swallowed,
     * so the caller learns of errors only through the handler's reply, if any.
     */
    public void sendOnly(final String cmd, final Properties prop, final IData data) throws ServiceException {
        Thread th = new Thread(new Runnable() {
            public void run() {

                try {
                    IMessage replyMsg = null;
                    String uuid = UUID.generate();
                    WmMessage requestMsg = WmMessage.createMessage(uuid, cmd, null, data, 3, prop);
                    replyMsg = transportMsg(requestMsg);
                    CommException e = replyMsg.getError();
                    IMessageHandler handler = (IMessageHandler) messageHandlers.get(cmd);
                    if (handler == null)
                        return;
                    handler.handleMessage(null, replyMsg);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        });
        th.setDaemon(true);
        th.start();
    }

    /**
     * Maps failures to ServiceException. A WmCommException carrying an encoded error is rebuilt
     * from that IData. A CommException wrapping another throwable becomes one holding that
     * throwable's message, class name and printed stack trace.
     */
    public IData sendReceive(String cmd, Properties p, IData data) throws ServiceException {

        ServiceException se = null;
        HttpClientConnection conn = null;

        try {

            IMessage replyMsg = null;
            String uuid = UUID.generate();

            WmMessage requestMsg = WmMessage.createMessage(uuid, cmd, null, data, 3, p);
            // May block inside the pool until one of the five slots is free; transportMsg returns
            // the slot.
            conn = pool.getPooledConnection();
            replyMsg = transportMsg(requestMsg, conn);
            CommException e = replyMsg.getError();
            if (e != null) {
                throw e;
            }
            return replyMsg.getData();
        } catch (WmCommException wmce) {
            IData encodedError = wmce.getEncodedError();
            if (encodedError != null) {
                se = new ServiceException(Values.use(encodedError));
            } else {
                se = new ServiceException(wmce);
            }

            throw se;
        } catch (CommException ce) {
            Throwable t = ce.getWrappedException();
            if (t != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                se = new ServiceException(t.getMessage(), t.getMessage(), t.getClass().getName(), sw.toString(), null);
            } else {
                se = new ServiceException(ce);
            }

            throw se;
        } catch (Exception e) {
            e.printStackTrace();
            se = new ServiceException(e);
            throw se;
        }
    }

    /**
     * Sends wm.server:disconnect on a single-use connection, stops the pinger and clears
     * credentials, session and handlers. Errors are ignored, and the pool is closed and set to
     * null in finally even when the client was not connected.
     */
    public void disconnect() {
        IMessage replyMsg = null;
        try {
            if (isConnected) {
                HttpClientConnection conn = pool.getOnceUseConnection();

                String uuid = UUID.generate();

                WmMessage requestMsg = InvokeMessage.createMessage(uuid, "wm.server:disconnect", null, null, 3, null);

                replyMsg = transportMsg(requestMsg, conn);
                conn.disconnect();
                isConnected = false;
                if (pinger != null) {
                    pinger.interrupt();
                }
                setNeedPing(false);
                pinger = null;
                basicAuth = null;
                sslCredentials = null;
                sessionId = null;
                host = null;
                messageHandlers.clear();

            }

        } catch (Exception e) {
        } finally {
            pool.close();
            pool = null;
        }
    }

    /**
     * Splits on ':' and needs at least two tokens: "localhost:5555" gives host localhost and port
     * 5555, extra tokens are ignored, and "localhost" alone has one token, so count is -1 and it
     * is rejected.
     */
    private void parseLink(String url) throws MalformedURLException {
        StringTokenizer st = new StringTokenizer(url, ":");

        int count = (st.countTokens() - 2);
        if (count < 0) {
            throw new MalformedURLException("not enough fields");
        }

        host = st.nextToken();

        try {
            port = Integer.parseInt(st.nextToken());
        } catch (NumberFormatException nfe) {
            throw new MalformedURLException("incorrect port number");
        }
    }

    private URL createURL() throws MalformedURLException {
        return new URL(Strings.cat(isSecure ? "https://" : "http://", host, ":", String.valueOf(port), "/wm-message"));
    }

    /**
     * Synchronized because the Pinger thread and disconnect both write the flag.
     */
    private synchronized void setNeedPing(boolean ping) {
        this.needPing = ping;
    }

    /**
     * Writes into the mainArgs Properties held by linkParms, so callers of getConnectionParms see
     * the server's version values; keys missing from the reply are left unset.
     */
    private void setEndPointInfo(IData endPointData) {
        if (endPointData == null)
            return;

        Properties linkProps = (Properties) linkParms.get("mainArgs");
        if (linkProps == null)
            return;
        IDataCursor cr = endPointData.getCursor();
        if (cr.first(SERVER_VERSION_KEY)) {
            linkProps.put(SERVER_VERSION_KEY, cr.getValue());
        }
        if (cr.first(RPC_VERSION_KEY)) {
            linkProps.put(RPC_VERSION_KEY, cr.getValue());
        }
    }

    /**
     * needPing starts false, so the Pinger's first wake only arms it and real pings begin at the
     * second 120000 ms interval. A reply error is ignored, and only thrown exceptions are logged
     * as a warning.
     */
    private void pingServer() {
        if (!this.needPing)
            return;
        try {
            IMessage replyMsg = null;
            String uuid = UUID.generate();
            WmMessage requestMsg = InvokeMessage.createMessage(uuid, "wm.server:ping", null, null, 3, null);
            replyMsg = transportMsg(requestMsg);
            CommException e = replyMsg.getError();
            if (e != null) {
            }
        } catch (Exception e) {
            JournalLogger.logWarning(Context.PING_FAILED_MSG, 36, e);
        }
        setNeedPing(true);
    }

    /**
     * Appends a line holding the thread's hash code, a timestamp and the message to
     * ./logs/client.log; write errors are ignored.
     */
    private void writeLog(String message) {
        try {
            FileWriter fw = null;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss.SSS ");
            fw = new FileWriter("./logs/client.log", true);
            fw.write("\n" + Thread.currentThread().hashCode() + formatter.format(new Date()) + "::" + message);
            fw.close();
        } catch (IOException e) {

        }
    }

    /**
     * Loops until interrupted; disconnect interrupts it, which ends run through the
     * InterruptedException catch.
     */
    class Pinger extends Thread {
        long timeout;

        public Pinger() {
            this(20000);
        }

        public Pinger(long timeout) {
            super("HttpClient:Pinger");
            this.timeout = timeout;
        }

        public void run() {
            try {
                while (true) {
                    sleep(timeout);
                    pingServer();
                    setNeedPing(true);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * connList holds idle connections and inUse counts those handed out and not yet returned. Both
     * are guarded by connList's monitor, which getPooledConnection also waits on.
     */
    class HttpClientConnectionPool {
        HttpClientConnection conn = null;

        Sweeper sweep = null;
        LinkedList connList = new LinkedList();
        Object obj = new Object();
        int inUse = 0;
        private static final int POOL_LIMIT = 5;

        HttpClientConnectionPool() {
            // Idle connections are checked every 60000 ms.
            sweep = new Sweeper(1 * 60000);
        }

        class Sweeper extends Thread {
            long timeout;

            Sweeper(long timeout) {
                super("HttpClient.HttpClientConnectionPool:Sweeper");
                this.timeout = timeout;
            }

            public void run() {
                try {
                    while (true) {
                        sleep(timeout);
                        sweepPooledConnection();
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        HttpClientConnection getOnceUseConnection() throws IOException {
            return new HttpClientConnection();
        }

        /**
         * Disconnects only idle connections and stops the sweeper; connections still on loan are
         * not touched.
         */
        void close() {
            HttpClientConnection con = null;
            synchronized (connList) {
                while (connList.size() != 0) {
                    con = (HttpClientConnection) connList.removeFirst();
                    con.disconnect();
                }
            }
            if (sweep != null) {
                sweep.interrupt();
            }
        }

        /**
         * When no idle connection exists and POOL_LIMIT (5) are already out, this waits for
         * putPooledConnection to notify until one is idle or a slot is free, and takes it, counted
         * in inUse, under the same lock. An idle connection is reused most-recent-first (removeLast); otherwise a new one is made
         * only while inUse is below the limit.
         */
        HttpClientConnection getPooledConnection() throws IOException {
            HttpClientConnection connection = null;
            boolean createNew = false;

            synchronized (connList) {
                while (connList.size() == 0 && inUse >= POOL_LIMIT) {
                    try {
                        connList.wait();
                    } catch (Exception e) {

                    }
                }

                if (connList.size() != 0) {
                    connection = (HttpClientConnection) connList.removeLast();
                } else if (inUse < POOL_LIMIT) {
                    // create new connection
                    createNew = true;
                }
                // The slot is reserved under the lock for both reuse and creation, so the new
                // connection can be built outside the lock without exceeding the limit.
                inUse++;
            }

            if (!createNew) {
                synchronized (connection) {
                    connection.lastUsed = System.currentTimeMillis();
                    return connection;
                }
            }

            try {
                connection = new HttpClientConnection();
            } finally {
                // a connection that could not be made gives its slot back
                if (connection == null)
                    putPooledConnection(null);
            }
            connection.lastUsed = System.currentTimeMillis();

            return connection;

        }

        /**
         * A null argument only frees a slot, while a non-null one becomes idle again. notify wakes
         * one waiter in getPooledConnection.
         */
        void putPooledConnection(HttpClientConnection conn) {

            synchronized (connList) {

                inUse--;

                if (conn != null) {
                    connList.add(conn);
                }

                connList.notify();
            }
        }

        /**
         * Walks indexes from the end down, so removing the current entry never shifts one still to
         * be visited. With a 60000 ms timeout and a 60000 ms sweep period, a connection last used
         * just after a sweep can stay open for almost two minutes.
         */
        private void sweepPooledConnection() {
            synchronized (connList) {
                HttpClientConnection conn = null;
                int size = connList.size();
                while (size != 0) {
                    conn = (HttpClientConnection) connList.get(size - 1);
                    size--;
                    if ((System.currentTimeMillis() - conn.lastUsed) > keepAliveTimeout) {
                        connList.remove(conn);
                        conn.disconnect();
                    }
                }
            }
        }
    }

    /**
     * Each instance opens one HTTP connection to createURL() with auth, cookie, content-type and
     * language headers. lastUsed drives both pool reuse and sweeping.
     */
    class HttpClientConnection {
        HttpURLConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        long lastUsed = 0;

        IDataBinCoder idataCoder = new IDataBinCoder();

        HttpClientConnection() throws IOException {
            int timeout = 0;
            Values context = new Values();
            // A timeout of 0 is passed in the context given to HttpURLConnection.
            context.put("timeout", new Integer(timeout));
            conn = HttpURLConnection.getHttpURLConnection(createURL(), context);

            conn.setDoOutput(true);

            if (basicAuth != null) {
                conn.setRequestProperty("Authorization", Strings.cat("Basic ", basicAuth));
            }

            // Sends back the session id most recently adopted by setSessionId, so later
            // connections stay in the same server session.
            if (sessionId != null) {
                conn.setRequestProperty("Cookie", Strings.cat("ssnid=", sessionId));
            }

            conn.setRequestProperty("Content-Type", idataCoder.getContentType());
            conn.setRequestProperty("Accept-Language", locale);

            // Opened eagerly, so getOutputStream later returns this cached stream.
            out = getOutputStream();
        }

        OutputStream getOutputStream() throws IOException {
            if (out != null)
                return out;
            return conn.getOutputStream();
        }

        InputStream getInputStream() throws IOException {
            in = conn.getInputStream();
            return in;
        }

        int getResponseCode() {
            return conn.getResponseCode();
        }

        String getResponseMessage() {
            return conn.getResponseMessage();
        }

        void disconnect() {
            conn.disconnect();
        }

        /**
         * Also updates this connection's own Cookie header, and leaves the shared id unchanged
         * when the header is missing or has no ssnid.
         */
        void setSessionId() {
            String newSessionId = getCookieId(conn.getHeaderField("Set-Cookie"));

            // adopt the session id sent by the server if it changed
            if (newSessionId != null && !newSessionId.equals(sessionId)) {
                sessionId = newSessionId;
                conn.setRequestProperty("Cookie", Strings.cat("ssnid=", sessionId));
            }
        }

        String getCookieId(String cookie) {
            if (cookie == null)
                return null; // no new cookie info returned

            // For "ssnid=abc; path=/", index is 0 and the ';' is at 9, so substring(6, 9) yields
            // "abc"; with no ';' the value runs to the end of the string.
            int index = cookie.indexOf("ssnid=");
            if (index >= 0) {
                final int LENGTH_SSNID_TAG = 6;
                int endIndex = cookie.indexOf(";", index + 1);
                if (endIndex < 0) {
                    endIndex = cookie.length();
                }
                return cookie.substring(index + LENGTH_SSNID_TAG, endIndex);
            }
            return null;
        }

    }

    static final boolean log = false;

    private boolean db = false;
}
