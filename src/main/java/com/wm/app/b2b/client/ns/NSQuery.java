package com.wm.app.b2b.client.ns;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.HttpClient;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmConnection;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSTriggerType;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The namespace of a remote server. Each call goes to the server's namespace services (interface
 * {@link #INTERFACE}) through the Context, HttpClient or WmConnection this query was given; nodes
 * travel as their IData form and are rebuilt in this namespace. A failed call throws an
 * NSRuntimeException that carries the server's ServiceException.
 * <p>
 * Nodes fetched, created or put are kept in a cache of at most getCacheSize() nodes (the least
 * recently used go first), so that getNode answers them without a call; refreshNode fetches a
 * node again, uncacheNode and the sweep and clear calls drop nodes. Packages are cached apart.
 * <p>
 * The bulk calls take and give documents of these forms: nodeExists(NSName[]) gives each full
 * name with a Boolean; makeNodes takes and gives {nodes: IData[] of node data}; deleteNodes takes
 * {names: String[]} and gives the names deleted; copyNodes and moveNodes take {nodes: IData[] of
 * {name, package, newName}} and give {nodes: IData[] of the new nodes' data}. A bulk call does
 * what it can, and fails naming each node it could not handle.
 */
public class NSQuery extends Namespace {

    /** interface of the server's namespace services */
    public static final String INTERFACE = "wm.server.ns";
    /**
     * Upper bound used until setCacheSize changes it.
     */
    public static final int DEFAULT_CACHE_SIZE = 500;

    private Context context;
    private HttpClient client;
    private WmConnection connection;

    private int cacheSize = DEFAULT_CACHE_SIZE;
    /**
     * The third argument (true) orders entries by access, so get() moves a node to the young end
     * and eviction takes the least recently used one.
     */
    private final LinkedHashMap<NSName, NSNode> cache = new LinkedHashMap<NSName, NSNode>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        protected boolean removeEldestEntry(Map.Entry<NSName, NSNode> eldest) {
            // Runs inside put(), so it removes at most one eldest entry per put. After shrinking
            // cacheSize, the cache therefore only gets smaller through sweepCache().
            return size() > cacheSize;
        }
    };
    private final Map<String, NSPackage> packages = new HashMap<String, NSPackage>();
    /**
     * One list per node name. The same listener may be registered more than once and then appears
     * more than once.
     */
    private final Map<NSName, List<Object>> listeners = new HashMap<NSName, List<Object>>();

    public NSQuery(WmConnection connection) {
        setContext(connection);
    }

    public NSQuery(HttpClient client) {
        setContext(client);
    }

    /**
     * The other transports stay null, so call() uses the context.
     */
    public NSQuery(Context context) {
        this.context = context;
    }

    /**
     * Sends the following calls through the connection; the caches stay.
     */
    public void setContext(WmConnection connection) {
        // Exactly one transport is left set. call() checks the connection first, then the client,
        // then the context.
        this.connection = connection;
        this.client = null;
        this.context = null;
    }

    public void setContext(HttpClient client) {
        this.client = client;
        this.connection = null;
        this.context = null;
    }

    /**
     * Fetches a node, or answers it from the cache.
     * @throws NSRuntimeException when the server has no such node
     */
    public NSNode getNode(NSName name) {
        if (name == null)
            return null;
        // The lock is held only for the lookup. Two threads missing at once both fetch, and the
        // later put wins.
        synchronized (cache) {
            NSNode node = cache.get(name);
            if (node != null)
                return node;
        }
        return fetch(name);
    }

    public boolean nodeExists(NSName name) {
        // A null name answers false without a server call.
        return name != null && call("nodeExists", args("name", name.getFullName())).getBoolean("exists");
    }

    /**
     * @return each full name with a Boolean that tells whether the node exists
     */
    public IData nodeExists(NSName[] names) {
        return call("nodeExists", args("names", fullNames(names))).getValues("exists");
    }

    /**
     * Creates the node on the server.
     * @return the data of the node stored
     */
    public IData makeNode(NSNode node) {
        // Dropped before the call, so a stale cached copy is gone even when the call fails. The
        // stored node is not cached; the next getNode fetches it.
        uncache(node.getNSName());
        return call("makeNode", args("node", node.getAsData())).getValues("node");
    }

    public IData makeNodes(IData nodeInfo) {
        return call("makeNodes", nodeInfo);
    }

    /**
     * Creates the node that nodeValues describe in the package, and copies the reply into returns.
     */
    public NSNode createNSNode(Values nodeValues, NSPackage pkg, Values returns) {
        // The package is set on a copy, so nodeValues keeps the entries it was given.
        Values data = new Values().copyFrom(nodeValues);
        if (pkg != null)
            data.put(NSNode.KEY_PACKAGE, pkg.getName());
        Values reply = call("makeNode", args("node", data));
        // returns receives the whole reply, not only the node.
        if (returns != null)
            returns.copyFrom(reply);
        return cache(NSNode.create(this, reply.getValues("node")));
    }

    public void putNode(NSNode node, boolean doUnlock) {
        call("putNode", args("node", node.getAsData(), "unlock", Boolean.valueOf(doUnlock)));
        // Cached only after the call returns. If the call throws, the cache keeps the earlier
        // copy.
        cache(node);
    }

    /**
     * Deletes the node and, for an interface, everything inside it.
     */
    public void deleteNode(NSNode node) {
        deleteNode(node, true);
    }

    /**
     * @param cascade false refuses to delete an interface that is not empty
     */
    public void deleteNode(NSNode node, boolean cascade) {
        call("deleteNode", args("name", node.getNSName().getFullName(), "cascade", Boolean.valueOf(cascade)));
        // Runs only after the server deleted the node. For an interface, the cached nodes inside
        // it go too.
        uncache(node.getNSName());
    }

    public IData deleteNodes(IData nsInfo) {
        try {
            return call("deleteNodes", nsInfo);
        } finally {
            uncache(Values.use(nsInfo).getStringArray("names"));
        }
    }

    /**
     * Copies the node, and everything inside an interface, under the new name.
     */
    public void copyNode(NSNode node, NSPackage pkg, NSName newName) {
        copyNode(node, pkg, newName, true);
    }

    /**
     * @param cascade whether the nodes inside an interface are copied too
     * @return {nodes: the new nodes' data}
     */
    public IData copyNode(NSNode node, NSPackage pkg, NSName newName, boolean cascade) {
        // The copies are not cached; getNode fetches them when asked.
        return call("copyNode", args("name", node.getNSName().getFullName(), "package", pkg == null ? null : pkg.getName(),
                "newName", newName.getFullName(), "cascade", Boolean.valueOf(cascade)));
    }

    public IData copyNodes(IData nodes) {
        return call("copyNodes", nodes);
    }

    /**
     * Moves the node, and everything inside an interface, under the new name. The stand-in
     * server keeps no locks, so preserveLockState changes nothing there.
     */
    public void moveNode(NSNode node, NSPackage pkg, NSName newName, boolean preserveLockState) {
        call("moveNode", args("name", node.getNSName().getFullName(), "package", pkg == null ? null : pkg.getName(),
                "newName", newName.getFullName(), "preserveLock", Boolean.valueOf(preserveLockState)));
        // Only the old name is dropped. The node under its new name is fetched on the next
        // getNode.
        uncache(node.getNSName());
    }

    public IData moveNodes(IData nodes) {
        try {
            return call("moveNodes", nodes);
        } finally {
            // In finally for the same reason as deleteNodes: each entry's "name" is dropped even
            // when the call fails.
            Object[] list = (Object[]) Values.use(nodes).get("nodes");
            for (int i = 0; list != null && i < list.length; i++)
                uncache(Values.use((IData) list[i]).getString("name"));
        }
    }

    /**
     * @return the node and, for an interface, everything inside it, coded by the server
     */
    public byte[] exportNode(NSNode node) {
        return (byte[]) call("exportNode", args("name", node.getNSName().getFullName())).get("bytes");
    }

    /**
     * @return the nodes of the package, coded by the server
     */
    public byte[] exportPackage(NSPackage pkg) {
        return (byte[]) call("exportPackage", args("package", pkg.getName())).get("bytes");
    }

    public NSService createService(NSPackage pkg, NSName name, NSServiceType type) {
        return (NSService) create("createService", pkg, name, type == null ? null : type.getType());
    }

    public NSTrigger createTrigger(NSPackage pkg, NSName name, NSTriggerType type) {
        return (NSTrigger) create("createTrigger", pkg, name, type == null ? null : type.getType());
    }

    public NSWSDescriptor createWSD(NSPackage pkg, NSName name) {
        return (NSWSDescriptor) create("createWSD", pkg, name, null);
    }

    public NSInterface createInterface(NSPackage pkg, NSName name) {
        return (NSInterface) create("createInterface", pkg, name, null);
    }

    /**
     * @return the server's package of that name, created when it is new
     */
    public NSPackage createPackage(String name) {
        // Replaces any cached package of the same name.
        return cachePackage(call("createPackage", args("package", name)).getValues("package"));
    }

    /**
     * @return the package of that name, or null when the server has none
     */
    public NSPackage getPackage(String name) {
        synchronized (packages) {
            NSPackage pkg = packages.get(name);
            if (pkg != null)
                return pkg;
        }
        // A reply without a package gives null and caches nothing, so the next call asks the
        // server again.
        return cachePackage(call("getPackage", args("package", name)).getValues("package"));
    }

    public NSPackage[] getAllPackages() {
        // Always asks the server. A missing list gives an empty array, and each package returned
        // replaces the cached one of its name.
        Object[] list = (Object[]) call("getAllPackages", null).get("packages");
        NSPackage[] pkgs = new NSPackage[list == null ? 0 : list.length];
        for (int i = 0; i < pkgs.length; i++)
            pkgs[i] = cachePackage((IData) list[i]);
        return pkgs;
    }

    /**
     * Lists the nodes directly inside an interface of the server.
     * @param ifc the interface; null for the root
     * @param pkg only nodes of this package; null for all
     * @param types only nodes of these types; null for all
     */
    public NSNode[] getNodes(NSInterface ifc, NSPackage pkg, NSType[] types) {
        return list(ifc, pkg, types, false);
    }

    /**
     * As getNodes, but each node holds only its name, type and package; stubs are not cached.
     */
    public NSNode[] getNodeStubs(NSInterface ifc, NSPackage pkg, NSType[] types) {
        return list(ifc, pkg, types, true);
    }

    /**
     * Registers the listener for the node here, and the node's registration with the server.
     */
    public void registerNSNodeListener(Object listener, NSNode node) {
        // The server is called first, so a failed registration leaves nothing registered locally.
        call("registerListener", args("names", new String[] {node.getNSName().getFullName()}));
        synchronized (listeners) {
            List<Object> list = listeners.get(node.getNSName());
            if (list == null)
                listeners.put(node.getNSName(), list = new ArrayList<Object>());
            // List.remove in unregister takes out one occurrence per call, so a listener added
            // twice needs two unregistrations.
            list.add(listener);
        }
    }

    /**
     * Removes each listener from each node it was registered for, and those registrations from
     * the server.
     */
    public void unregisterNSNodesListeners(Object[] nodeListeners, NSNode[] nodes) {
        List<String> names = new ArrayList<String>();
        synchronized (listeners) {
            for (int i = 0; i < nodes.length; i++) {
                List<Object> list = listeners.get(nodes[i].getNSName());
                // A name is added once for each listener removed from it, so the server may get
                // the same name more than once.
                for (int j = 0; list != null && j < nodeListeners.length; j++)
                    if (list.remove(nodeListeners[j]))
                        names.add(nodes[i].getNSName().getFullName());
            }
        }
        // With nothing removed locally, the server is not called.
        if (!names.isEmpty())
            call("unregisterListener", args("names", names.toArray(new String[names.size()])));
    }

    public void unregisterNSNodeListener(Object listener, NSNode node) {
        unregisterNSNodesListeners(new Object[] {listener}, new NSNode[] {node});
    }

    /**
     * Sets the most nodes the cache holds; a smaller size takes effect at the next sweep.
     */
    public void setCacheSize(int size) {
        synchronized (cache) {
            cacheSize = size;
        }
    }

    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * Drops the cached nodes of every package but the given ones.
     * @param pkgs package names, separated by commas
     */
    public void sweepCache(String pkgs) {
        // Commas may have spaces around them: "a, b" keeps packages a and b. A null list keeps
        // none and empties the cache.
        List<String> keep = Arrays.asList(pkgs == null ? new String[0] : pkgs.split("\\s*,\\s*"));
        synchronized (cache) {
            for (Iterator<NSNode> it = cache.values().iterator(); it.hasNext(); ) {
                NSPackage pkg = it.next().getPackage();
                // Nodes without a package are always dropped.
                if (pkg == null || !keep.contains(pkg.getName()))
                    it.remove();
            }
        }
    }

    /**
     * Drops the least recently used nodes until the cache holds no more than its size.
     */
    public void sweepCache() {
        synchronized (cache) {
            // Iteration starts at the least recently used entry, and removal goes through the
            // iterator to keep it valid.
            for (Iterator<NSName> it = cache.keySet().iterator(); cache.size() > cacheSize; ) {
                it.next();
                it.remove();
            }
        }
    }

    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    public void clearPackageCache() {
        synchronized (packages) {
            packages.clear();
        }
    }

    /**
     * Has the server register the universal names of all its nodes again.
     */
    public void refreshSchemaRegistry() {
        call("refreshSchemaRegistry", null);
    }

    /**
     * Marks the node as recently used in the cache; the server is not asked.
     */
    public void touchNode(NSNode node) {
        synchronized (cache) {
            // With access order, get() moves the node to the young end. A node not in the cache is
            // left out; it is not fetched.
            cache.get(node.getNSName());
        }
    }

    /**
     * @return the node as the server holds it now; it replaces the cached one
     */
    public NSNode refreshNode(NSNode node) {
        return fetch(node.getNSName());
    }

    public void uncacheNode(NSName name) {
        synchronized (cache) {
            cache.remove(name);
        }
    }

    private NSNode fetch(NSName name) {
        // A null node from create is not cached; cache() skips it.
        return cache(NSNode.create(this, call("getNode", args("name", name.getFullName())).getValues("node")));
    }

    private NSNode create(String svc, NSPackage pkg, NSName name, String type) {
        return cache(NSNode.create(this, call(svc, args("package", pkg == null ? null : pkg.getName(), "name", name.getFullName(),
                "type", type)).getValues("node")));
    }

    private NSNode[] list(NSInterface ifc, NSPackage pkg, NSType[] types, boolean stubs) {
        String[] typeNames = null;
        if (types != null) {
            typeNames = new String[types.length];
            for (int i = 0; i < types.length; i++)
                typeNames[i] = types[i].getType();
        }
        // The root is sent as the empty name.
        Object[] list = (Object[]) call("getNodes", args("interface", ifc == null ? "" : ifc.getNSName().getFullName(),
                "package", pkg == null ? null : pkg.getName(), "types", typeNames, "stubs", Boolean.valueOf(stubs))).get("nodes");
        NSNode[] nodes = new NSNode[list == null ? 0 : list.length];
        for (int i = 0; i < nodes.length; i++)
            nodes[i] = stubs ? NSNode.create(this, (IData) list[i]) : cache(NSNode.create(this, (IData) list[i]));
        return nodes;
    }

    private NSNode cache(NSNode node) {
        if (node != null) {
            synchronized (cache) {
                cache.put(node.getNSName(), node);
            }
        }
        return node;
    }

    /**
     * Drops the named node and, for an interface, the cached nodes inside it.
     */
    private void uncache(NSName name) {
        String full = name.getFullName();
        synchronized (cache) {
            for (Iterator<NSName> it = cache.keySet().iterator(); it.hasNext(); ) {
                String n = it.next().getFullName();
                // The separator keeps siblings apart. Dropping interface "a.b" removes "a.b",
                // "a.b.c" and "a.b:svc", but not "a.bc".
                if (n.equals(full) || (name.isInterface() && (n.startsWith(full + ".") || n.startsWith(full + ":"))))
                    it.remove();
            }
        }
    }

    private void uncache(String... names) {
        for (int i = 0; names != null && i < names.length; i++)
            if (names[i] != null)
                uncache(NSName.create(names[i]));
    }

    private NSPackage cachePackage(IData data) {
        if (data == null)
            return null;
        NSPackage pkg = new NSPackage(this, Values.use(data).getString(NSPackage.KEY_NAME));
        synchronized (packages) {
            packages.put(pkg.getName(), pkg);
        }
        return pkg;
    }

    private static String[] fullNames(NSName[] names) {
        String[] full = new String[names.length];
        for (int i = 0; i < names.length; i++)
            full[i] = names[i].getFullName();
        return full;
    }

    private static Values args(Object... pairs) {
        Values v = new Values();
        // Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException, and
        // null values are put as they are.
        for (int i = 0; i < pairs.length; i += 2)
            v.put((String) pairs[i], pairs[i + 1]);
        return v;
    }

    /**
     * Runs a namespace service of the server through the transport this query was given.
     */
    private Values call(String svc, IData in) {
        try {
            IData out;
            // The full name joins interface and service with a colon, e.g. "wm.server.ns:getNode".
            if (connection != null)
                out = connection.sendReceive(INTERFACE + ":" + svc, in);
            else if (client != null)
                out = client.sendReceive(INTERFACE + ":" + svc, null, in);
            else
                out = context.invoke(INTERFACE, svc, in);
            return Values.use(out);
        } catch (ServiceException e) {
            // Only ServiceException is wrapped; RuntimeExceptions from the transports pass through
            // unchanged.
            throw new NSRuntimeException(e);
        }
    }
}
