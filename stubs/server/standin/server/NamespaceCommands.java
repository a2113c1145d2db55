package standin.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSException;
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
import com.wm.lang.ns.UIDRegistry;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server's namespace services (interface wm.server.ns), the calls that the
 * client's NSQuery sends: it keeps the server's nodes in a plain com.wm.lang.ns.Namespace and
 * answers from it. Nodes travel as their IData form (under "node", lists under "nodes"); an
 * export is the IDataBinCoder coding of {nodes: the nodes' data}. Node listeners are counted per
 * node. Errors are thrown and go back to the client as the reply's error.
 */
class NamespaceCommands {

    static final String INTERFACE = "wm.server.ns";

    final Namespace ns = new Namespace();
    private final Map<NSName, Integer> listeners = new HashMap<NSName, Integer>();

    synchronized IData run(String svc, IData in) throws Exception {
        Values v = Values.use(in);
        Values out = new Values();
        if (svc.equals("getNode")) {
            out.put("node", find(v.getString("name")).getAsData());
        } else if (svc.equals("nodeExists")) {
            String[] names = v.getStringArray("names");
            if (names == null) {
                out.put("exists", Boolean.valueOf(ns.nodeExists(NSName.create(v.getString("name")))));
            } else {
                Values exists = new Values();
                for (String n : names)
                    exists.put(n, Boolean.valueOf(ns.nodeExists(NSName.create(n))));
                out.put("exists", exists);
            }
        } else if (svc.equals("getNodes")) {
            NSNode ifc = find(v.getString("interface"));
            if (!(ifc instanceof NSInterface))
                throw new IllegalArgumentException(ifc + " is not an interface");
            String p = v.getString("package");
            String[] typeNames = v.getStringArray("types");
            NSType[] types = null;
            if (typeNames != null) {
                types = new NSType[typeNames.length];
                for (int i = 0; i < types.length; i++)
                    types[i] = NSType.create(typeNames[i]);
            }
            NSNode[] nodes = ns.getNodes((NSInterface) ifc, p == null ? null : new NSPackage(ns, p), types);
            IData[] list = new IData[nodes.length];
            for (int i = 0; i < nodes.length; i++)
                list[i] = v.getBoolean("stubs") ? stub(nodes[i]) : nodes[i].getAsData();
            out.put("nodes", list);
        } else if (svc.equals("putNode")) {
            NSNode node = NSNode.create(ns, v.getValues("node"));
            ns.putNode(node, v.getBoolean("unlock"));
        } else if (svc.equals("makeNode")) {
            out.put("node", ns.makeNode(NSNode.create(ns, v.getValues("node"))));
        } else if (svc.equals("makeNodes")) {
            List<IData> made = new ArrayList<IData>();
            StringBuilder failed = new StringBuilder();
            for (IData d : list(v.get("nodes"))) {
                try {
                    made.add(ns.makeNode(NSNode.create(ns, d)));
                } catch (Exception e) {
                    failed.append("; ").append(e.getMessage());
                }
            }
            out.put("nodes", made.toArray(new IData[made.size()]));
            check(failed, "created");
        } else if (svc.equals("deleteNode")) {
            delete(v.getString("name"), v.getBoolean("cascade"));
        } else if (svc.equals("deleteNodes")) {
            List<String> deleted = new ArrayList<String>();
            StringBuilder failed = new StringBuilder();
            String[] names = v.getStringArray("names");
            for (int i = 0; names != null && i < names.length; i++) {
                try {
                    delete(names[i], true);
                    deleted.add(names[i]);
                } catch (Exception e) {
                    failed.append("; ").append(e.getMessage());
                }
            }
            out.put("names", deleted.toArray(new String[deleted.size()]));
            check(failed, "deleted");
        } else if (svc.equals("copyNode") || svc.equals("moveNode")) {
            boolean move = svc.equals("moveNode");
            out.put("nodes", copy(v, move ? true : v.getBoolean("cascade"), move));
        } else if (svc.equals("copyNodes") || svc.equals("moveNodes")) {
            List<IData> made = new ArrayList<IData>();
            StringBuilder failed = new StringBuilder();
            for (IData d : list(v.get("nodes"))) {
                try {
                    for (IData c : copy(Values.use(d), true, svc.equals("moveNodes")))
                        made.add(c);
                } catch (Exception e) {
                    failed.append("; ").append(e.getMessage());
                }
            }
            out.put("nodes", made.toArray(new IData[made.size()]));
            check(failed, svc.equals("moveNodes") ? "moved" : "copied");
        } else if (svc.equals("exportNode")) {
            out.put("bytes", export(tree(find(v.getString("name")))));
        } else if (svc.equals("exportPackage")) {
            String p = v.getString("package");
            if (ns.getPackage(p) == null)
                throw new IllegalArgumentException("Package " + p + " does not exist");
            List<NSNode> nodes = new ArrayList<NSNode>();
            for (NSNode n : tree(ns.getRootNode()))
                if (n.getPackage() != null && p.equals(n.getPackage().getName()))
                    nodes.add(n);
            out.put("bytes", export(nodes));
        } else if (svc.equals("createService")) {
            out.put("node", ns.makeNode(new NSService(ns, pkg(v), name(v), NSServiceType.create(v.getString("type")))));
        } else if (svc.equals("createTrigger")) {
            out.put("node", ns.makeNode(new NSTrigger(ns, pkg(v), name(v), NSTriggerType.create(v.getString("type")))));
        } else if (svc.equals("createInterface")) {
            out.put("node", ns.makeNode(new NSInterface(ns, pkg(v), name(v))));
        } else if (svc.equals("createWSD")) {
            NSPackage pkg = pkg(v);
            out.put("node", ns.makeNode(NSWSDescriptor.create(ns, new Values(new Object[][] {
                {NSNode.KEY_NSNAME, v.getString("name")}, {NSNode.KEY_NSTYPE, NSWSDescriptor.TYPE_KEY},
                {NSNode.KEY_PACKAGE, pkg == null ? null : pkg.getName()}}))));
        } else if (svc.equals("createPackage")) {
            out.put("package", ns.createPackage(v.getString("package")).getAsData());
        } else if (svc.equals("getPackage")) {
            NSPackage pkg = ns.getPackage(v.getString("package"));
            out.put("package", pkg == null ? null : pkg.getAsData());
        } else if (svc.equals("getAllPackages")) {
            NSPackage[] pkgs = ns.getAllPackages();
            IData[] list = new IData[pkgs.length];
            for (int i = 0; i < pkgs.length; i++)
                list[i] = pkgs[i].getAsData();
            out.put("packages", list);
        } else if (svc.equals("registerListener") || svc.equals("unregisterListener")) {
            for (String n : v.getStringArray("names")) {
                NSName name = find(n).getNSName();
                Integer count = listeners.get(name);
                int now = (count == null ? 0 : count.intValue()) + (svc.equals("registerListener") ? 1 : -1);
                if (now < 0)
                    throw new IllegalStateException("No listener is registered for " + n);
                listeners.put(name, Integer.valueOf(now));
            }
        } else if (svc.equals("refreshSchemaRegistry")) {
            int count = 0;
            for (NSNode n : tree(ns.getRootNode())) {
                if (n.getUniversalName() != null) {
                    UIDRegistry.register(n.getUniversalName(), n.getNSName());
                    count++;
                }
            }
            out.put("count", String.valueOf(count));
        } else {
            throw new IllegalArgumentException("Service " + INTERFACE + ":" + svc + " does not exist");
        }
        return out;
    }

    private NSNode find(String name) throws NSException {
        NSNode node = ns.getNode(NSName.create(name == null ? "" : name));
        if (node == null)
            throw new NSException(NSExceptionBundle.class, NSExceptionBundle.NODE_NOT_FOUND, "", new Object[] {name});
        return node;
    }

    private void delete(String name, boolean cascade) throws NSException {
        NSNode node = find(name);
        if (!cascade && node instanceof NSInterface && ns.getNodes((NSInterface) node, null, null).length > 0)
            throw new IllegalStateException("Interface " + name + " is not empty");
        ns.deleteNode(node);
        for (NSName n : new ArrayList<NSName>(listeners.keySet()))
            if (!ns.nodeExists(n))
                listeners.remove(n);
    }

    /**
     * Copies, or moves, the node named "name" to "newName" in "package" (its own package when
     * none is named); cascade takes the nodes inside an interface along. A copy gets no universal
     * name, a moved node keeps its own.
     * @return the new nodes' data
     */
    private IData[] copy(Values v, boolean cascade, boolean move) throws NSException {
        NSNode node = find(v.getString("name"));
        NSName newName = NSName.create(v.getString("newName"));
        if (ns.nodeExists(newName))
            throw new NSException(NSExceptionBundle.class, NSExceptionBundle.NODE_EXISTS, "", new Object[] {newName});
        String p = v.getString("package");
        NSPackage pkg = p == null ? node.getPackage() : ns.createPackage(p);
        List<NSNode> nodes = cascade ? tree(node) : java.util.Collections.singletonList(node);
        String from = node.getNSName().getFullName();
        IData[] made = new IData[nodes.size()];
        for (int i = 0; i < made.length; i++) {
            Values d = nodes.get(i).getValues();
            d.put(NSNode.KEY_NSNAME, newName.getFullName() + d.getString(NSNode.KEY_NSNAME).substring(from.length()));
            d.put(NSNode.KEY_PACKAGE, pkg == null ? null : pkg.getName());
            if (!move) {
                d.remove(NSNode.KEY_UNIVERSAL_NS);
                d.remove(NSNode.KEY_UNIVERSAL_LOCAL);
            }
            made[i] = ns.makeNode(NSNode.create(ns, d));
        }
        if (move)
            delete(from, true);
        return made;
    }

    /**
     * @return the node and everything inside it, an interface before its contents
     */
    private List<NSNode> tree(NSNode node) {
        List<NSNode> nodes = new ArrayList<NSNode>();
        nodes.add(node);
        if (node instanceof NSInterface)
            for (NSNode n : ns.getNodes((NSInterface) node, null, null))
                nodes.addAll(tree(n));
        return nodes;
    }

    private static byte[] export(List<NSNode> nodes) throws IOException {
        IData[] list = new IData[nodes.size()];
        for (int i = 0; i < list.length; i++)
            list[i] = nodes.get(i).getAsData();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new IDataBinCoder().encode(bytes, new Values(new Object[][] {{"nodes", list}}));
        return bytes.toByteArray();
    }

    private static IData stub(NSNode node) {
        return new Values(new Object[][] {
            {NSNode.KEY_NSNAME, node.getNSName().getFullName()},
            {NSNode.KEY_NSTYPE, node.getNodeTypeObj() == null ? null : node.getNodeTypeObj().getType()},
            {NSNode.KEY_PACKAGE, node.getPackage() == null ? null : node.getPackage().getName()}});
    }


    private NSPackage pkg(Values v) {
        String p = v.getString("package");
        return p == null ? null : ns.createPackage(p);
    }

    private static NSName name(Values v) {
        return NSName.create(v.getString("name"));
    }

    private static IData[] list(Object o) {
        return o instanceof IData[] ? (IData[]) o : new IData[0];
    }

    private static void check(StringBuilder failed, String what) {
        if (failed.length() > 0)
            throw new IllegalStateException("Not all nodes were " + what + failed);
    }
}
