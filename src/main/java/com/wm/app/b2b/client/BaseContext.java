package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.net.NetURLConnection;
import com.wm.util.Base64;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The server and session state of a client context and the parts of a service call that do not
 * depend on the kind of context: the credentials, the coder for the payload type, the HTTP
 * connection for a service, errors sent back in a reply, and the cluster invoke that fails over
 * to another member or follows a redirect through the cluster hooks of the subclass.
 * <p>
 * Services are reached at http(s)://server/invoke/interface/service, or under the fixed URI in
 * place of /invoke/ when one is set. The payload type 3 is coded with IDataBinCoder in the
 * binary-coder version; other types with the RPC Coder in the RPC2 version.
 */
public abstract class BaseContext {

    /** cluster invoke mode bits: fail over to another member, follow a redirect */
    public static final int CLUSTER_FAILOVER = 2;
    /**
     * The bits combine: mode 6 tries a redirect first and falls back to failover when the redirect
     * does not connect.
     */
    public static final int CLUSTER_REDIRECT = 4;

    protected boolean handlerSet;
    protected boolean connected;
    /** "host:port" of the server */
    protected String server;
    /** 0 forbids redirects in a cluster, 1 allows one per call, any other value one per member */
    protected int gAllowRedir = 1;
    protected String gRetryServer;
    /** Base64 of "user:password", sent as Basic authorization */
    protected String basicAuth;
    protected String fixedUri;
    protected boolean enableHttp1_1;
    protected Object gSSLCredentials;
    /** the cluster members the server reported: "hosts" is a Values[] of {host: "host:port"} */
    protected Values gServers;
    /** the user data placed in the connect parameters */
    protected Values gContext;
    protected String locale;
    protected int rpc_type;
    private boolean secure;
    /**
     * Defaults for the coder versions that getCoder passes on.
     */
    private int rpc2Ver = 4;
    private int binVer = 2;

    public BaseContext(int rpcType) {
        this(rpcType, null);
    }

    public BaseContext(int rpcType, Values context) {
        rpc_type = rpcType;
        gContext = context;
    }

    /**
     * Runs a service on the server; the subclass provides it.
     */
    public abstract Values invoke(String ifc, String svc, Values in) throws ServiceException;

    /* the cluster hooks, called by clusterInvoke */
    protected abstract IData clusterSvcInvoke(String ifc, String svc, IData in) throws Exception;

    protected abstract int clusterConnect(String svr, byte[] cert, String ba, String sessionID);

    protected abstract void clusterDisconnect();

    protected abstract void clusterCleanupConnection();

    protected abstract void clusterAbort() throws Exception;

    public void setFixedUri(String uri) {
        fixedUri = uri;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * The user and password for Basic authorization; a null user sends none.
     */
    public void setAuthentication(String user, String pass) {
        // Example: user "a" with a null password encodes "a:", so the password part is always
        // present.
        basicAuth = user == null ? null : Base64.encodeUTF8(Strings.cat(user, ":", pass == null ? "" : pass));
    }

    public void setRpc2Ver(int ver) {
        rpc2Ver = ver;
    }

    public void setBinVer(int ver) {
        binVer = ver;
    }

    public void setServers(Values servers) {
        gServers = servers;
    }

    public Values getServers() {
        return gServers;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * True when the server reported other cluster members besides itself.
     */
    public boolean isClusteredEnv() {
        // Both a null gServers and a lone reported member give false.
        return getHosts(gServers).size() > 1;
    }

    /**
     * Entries that are not IData or have no "host" are skipped; the list is never null and may be
     * empty.
     */
    private static List<String> getHosts(Values servers) {
        List<String> hosts = new ArrayList<String>();
        Object o = servers == null ? null : servers.get("hosts");
        if (o instanceof Object[]) {
            for (Object h : (Object[]) o) {
                if (h instanceof IData) {
                    String s = IDataUtil.getString(((IData) h).getCursor(), "host");
                    if (s != null)
                        hosts.add(s);
                }
            }
        }
        return hosts;
    }

    /**
     * Forgets the session locally: the context counts as disconnected.
     */
    protected void cleanupSession() {
        // Only the local flag changes; the server is not told.
        connected = false;
    }

    protected void disableHttp1_1() {
        enableHttp1_1 = false;
    }

    protected void checkConnection() throws ServiceException {
        if (!connected)
            throw new ServiceException(com.wm.app.b2b.client.resources.ServiceExceptionBundle.class,
                    com.wm.app.b2b.client.resources.ServiceExceptionBundle.SVC_CON_FIRST, "");
    }

    /**
     * Sets up the program's URL handlers once.
     */
    protected void loadWmHandler() {
        NetURLConnection.init();
        handlerSet = true;
    }

    /**
     * The coder for the current payload type and versions: an IDataBinCoder for type 3, else a
     * Coder.
     */
    protected Object getCoder() {
        // Only rpc_type 3 selects the binary coder; every other value gets the RPC Coder. Each
        // call builds a new coder.
        if (rpc_type == 3)
            return new IDataBinCoder(binVer);
        return new Coder(rpc2Ver);
    }

    /**
     * A new POST connection to the service on the current server.
     */
    protected URLConnection getURLConnection(String ifc, String svc) throws IOException {
        URL url = new URL(Strings.cat(secure ? "https://" : "http://", server,
                fixedUri != null ? fixedUri : "/invoke/", ifc, "/" + svc));
        NetURLConnection uc = new NetURLConnection(url);
        uc.setDoOutput(true);
        return uc;
    }

    /**
     * True when the current server no longer takes connections.
     */
    protected boolean isPipeBroken(String ifc, String svc) {
        // A null server, or one with no colon, counts as broken without a probe.
        int colon = server == null ? -1 : server.lastIndexOf(':');
        if (colon < 0)
            return true;
        // The probe socket is closed on every path. A port that does not parse throws a
        // RuntimeException, which also counts as broken.
        try (Socket s = new Socket()) {
            // Waits at most 2000 ms for the connect.
            s.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))), 2000);
            return false;
        } catch (IOException | RuntimeException e) {
            return true;
        }
    }

    /**
     * Throws the error the server sent back in the reply, if it holds one.
     */
    protected void throwIfError(IData result) throws ServiceException {
        IDataCursor c = result.getCursor();
        boolean error = c.first("$error");
        // The cursor is released before the throw, so it is freed on both paths.
        c.destroy();
        if (error)
            throw new ServiceException(Values.use(result));
    }

    /**
     * Runs the service on the current member and, by the mode bits, fails over to the next member
     * of servers that answers when the current one is unreachable, or moves the session to the
     * member a redirect names (gAllowRedir bounds the redirects). The session moves with its id and
     * credentials. When no member is left, clusterAbort() throws.
     */
    protected IData clusterInvoke(Values servers, String sessionId, String server, int mode,
                                  String ifc, String svc, IData in) throws Exception {
        // The current member is taken out, so failover never retries it.
        List<String> left = getHosts(servers);
        left.remove(server);
        int redirects = 0;
        // A gAllowRedir of 1 allows a single redirect per call. Any other value allows as many
        // redirects as there are other members.
        int maxRedirects = gAllowRedir == 1 ? 1 : left.size();
        // Read once, so every member the session moves to gets the same credentials, even if
        // setAuthentication runs meanwhile.
        String ba = basicAuth;
        // The loop ends only by returning a result or by an exception.
        while (true) {
            IData result = clusterSvcInvoke(ifc, svc, in);
            IDataCursor c = result == null ? null : result.getCursor();
            String cm = c == null ? null : IDataUtil.getString(c, "cmresult");
            String target = cm == null ? null : IDataUtil.getString(c, "cmresultStr");
            // A null result, or one without "cmresult", is handed back as is, errors included.
            if (cm == null)
                return result;
            boolean moved = false;
            // "4" marks a redirect. The post-increment lets exactly maxRedirects redirects
            // through; with a maximum of 1, the second is refused. The target is taken out of left
            // so failover does not try it again.
            if ("4".equals(cm) && (mode & CLUSTER_REDIRECT) != 0 && redirects++ < maxRedirects) {
                left.remove(target);
                clusterDisconnect();
                moved = clusterConnect(target, null, ba, sessionId) == 1;
            }
            // Also runs when a redirect did not connect. Each try removes its member, so every
            // member is tried at most once, in list order.
            while (!moved && (mode & CLUSTER_FAILOVER) != 0 && !left.isEmpty()) {
                clusterCleanupConnection();
                // Only a return value of 1 counts as connected.
                moved = clusterConnect(left.remove(0), null, ba, sessionId) == 1;
            }
            // If clusterAbort returns instead of throwing, the loop calls the service again on the
            // current connection.
            if (!moved)
                clusterAbort();
        }
    }
}
