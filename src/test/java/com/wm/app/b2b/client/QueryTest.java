/*
 * Runs one fixed scenario of namespace calls, job, against a StandInServer, once for each of three
 * ways of building a Query: from a Context, over an HttpClient, and over a WmConnection. Each test
 * gets a fresh server on a free port with user alice, which is stopped afterwards. The job steps
 * depend on their order: it builds a package whose interface holds a service, a trigger and a web
 * service descriptor, then checks lookups, copy, move, export, delete, cache calls and the
 * not-found error. Two helpers turn node arrays and exported byte arrays into bracketed name lists
 * for comparison.
 */
package com.wm.app.b2b.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmConnection;
import com.wm.driver.comm.b2b.WmConnectionParms;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.server.StandInServer;

/** Job 35 over each transport. */
public class QueryTest {

    private StandInServer server;
    private String address;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server choose a free port; start returns the bound port, which then
        // forms the address every client uses.
        server = new StandInServer(0, "alice", "secret");
        address = "127.0.0.1:" + server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void overContext() throws Exception {
        Context c = new Context();
        // The Context must be connected before getQuery is called.
        c.connect(address, "alice", "secret");
        job(c.getQuery());
        c.disconnect();
    }

    @Test
    public void overHttpClient() throws Exception {
        HttpClient client = new HttpClient(parms());
        Query q = new Query(client);
        // The Query built over the client must report server version 6.0 exactly, as the delta is
        // 0.
        assertEquals(6.0, q.serverVersion, 0);
        job(q);
        client.disconnect();
    }

    @Test
    public void overWmConnection() throws Exception {
        // The connection parameters come from the same Properties that HttpClientParms produced,
        // so both transports use the same address and credentials.
        WmConnection conn = new WmConnection(new WmConnectionParms(parms()));
        Query q = new Query(conn);
        assertEquals(6.0, q.serverVersion, 0);
        job(q);
        conn.disconnect();
    }

    private Properties parms() {
        HttpClientParms p = new HttpClientParms(address, new Properties());
        p.setUserCredentials("alice", "secret");
        return p.getConnectionParameters();
    }

    /**
     * Shared by all three transports and run in one sequence, because later steps depend on
     * earlier ones. For example, the export of qa.ifc expects the copy to be present and the
     * trigger to be gone after the move.
     */
    static void job(Query q) throws Exception {
        NSPackage pkg = q.createPackage("QaPkg");
        NSInterface ifc = q.createInterface(pkg, NSName.create("qa.ifc"));
        NSService svc = q.createService(pkg, NSName.create("qa.ifc:svc"), NSServiceType.create("flow"));
        NSTrigger trg = q.createTrigger(pkg, NSName.create("qa.ifc:trg"));
        NSWSDescriptor wsd = q.createWSD(pkg, NSName.create("qa.ifc:wsd"));
        assertEquals("broker-trigger", trg.getTriggerType().getType());
        // With null as the third argument no type filter applies, so all three children of qa.ifc
        // in QaPkg come back in the order they were created.
        assertEquals("[qa.ifc:svc, qa.ifc:trg, qa.ifc:wsd]", names(q.getNodes(ifc, pkg, null)));
        // Stubs filtered to the service type come back without a service type (null); getNode on
        // the service returns the full node, which carries "flow".
        NSNode[] stubs = q.getNodeStubs(ifc, null, new NSType[] {NSService.TYPE});
        assertEquals("[qa.ifc:svc]", names(stubs));
        assertNull(((NSService) stubs[0]).getServiceType());
        assertEquals("flow", ((NSService) q.getNode(svc.getNSName())).getServiceType().getType());
        assertTrue(q.getNode(wsd.getNSName()) instanceof NSWSDescriptor);
        assertTrue(q.nodeExists(svc.getNSName()));
        // The array form of nodeExists returns a document keyed by full name with a boolean per
        // name, including false for names that do not exist.
        Values exist = Values.use(q.nodeExists(new NSName[] {svc.getNSName(), NSName.create("qa.ifc:none")}));
        assertTrue(exist.getBoolean("qa.ifc:svc"));
        assertFalse(exist.getBoolean("qa.ifc:none"));

        q.copyNode(svc, pkg, NSName.create("qa.ifc:copy"));
        // The trigger moves to a new package and a new interface, so its old name must no longer
        // resolve.
        q.moveNode(trg, q.createPackage("QbPkg"), NSName.create("qa.moved:trg"), false);
        assertFalse(q.nodeExists(trg.getNSName()));
        assertEquals("QbPkg", q.getNode(NSName.create("qa.moved:trg")).getPackage().getName());
        // An export lists the interface first, then its remaining children; qa.ifc:copy comes last
        // and the moved trigger is absent.
        assertEquals("[qa.ifc, qa.ifc:svc, qa.ifc:wsd, qa.ifc:copy]", exported(q.exportNode(ifc)));
        assertEquals("[qa.moved, qa.moved:trg]", exported(q.exportPackage(q.getPackage("QbPkg"))));
        q.deleteNode(q.getNode(NSName.create("qa.ifc:copy")));
        // deleteNodes reads a "names" array; deleting the interface qa.moved also removes the
        // trigger inside it.
        q.deleteNodes(new Values(new Object[][] {{"names", new String[] {"qa.moved"}}}));
        assertEquals("[qa.ifc:svc, qa.ifc:wsd]", names(q.getNodes(ifc, null, null)));
        // Given only a package, getNodes returns the package's top-level node, here the interface
        // name qa.
        assertEquals("[qa]", names(q.getNodes(pkg)));
        // Both QaPkg and QbPkg are expected to remain, even though QbPkg no longer holds any node.
        assertEquals(2, q.getAllPackages().length);

        // A plain Object serves as the listener; the test only requires that registering and
        // unregistering it do not throw.
        Object listener = new Object();
        q.registerNSNodeListener(listener, svc);
        q.unregisterNSNodesListeners(new Object[] {listener}, new NSNode[] {svc});
        q.touchNode(svc);
        assertEquals("flow", ((NSService) q.refreshNode(svc)).getServiceType().getType());
        q.uncacheNode(svc.getNSName());
        // The cache size set here must survive the sweeps and clears below, since getCacheSize is
        // then expected to return 1.
        q.setCacheSize(1);
        q.sweepCache();
        q.sweepCache("QaPkg");
        q.clearCache();
        q.clearPackageCache();
        assertEquals(1, q.getCacheSize());
        // Asking for a missing name must throw a ServiceException whose message names the node and
        // says it does not exist.
        try {
            q.getNode(NSName.create("qa.ifc:none"));
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("qa.ifc:none does not exist"));
        }
    }

    /**
     * Full names are taken in array order; List.toString gives the "[a, b]" form the assertions
     * compare against.
     */
    private static String names(NSNode[] nodes) {
        List<String> list = new ArrayList<String>();
        for (NSNode n : nodes)
            list.add(n.getNSName().getFullName());
        return list.toString();
    }

    /**
     * Decodes the export bytes with IDataBinCoder, reads the "nodes" array and collects each
     * node's KEY_NSNAME value in order.
     */
    private static String exported(byte[] bytes) throws Exception {
        IData[] nodes = (IData[]) Values.use(new IDataBinCoder().decode(new ByteArrayInputStream(bytes))).get("nodes");
        List<String> list = new ArrayList<String>();
        for (IData n : nodes)
            list.add(Values.use(n).getString(NSNode.KEY_NSNAME));
        return list.toString();
    }
}
