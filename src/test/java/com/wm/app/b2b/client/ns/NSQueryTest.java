/*
 * Tests how NSQuery behaves over a Context: node caching and its sweeps, how errors are unwrapped,
 * and the rules of the bulk copy and delete calls. Each test connects to a fresh StandInServer
 * without credentials and starts with package A. A second Context is used to change the server
 * behind the first query's back, which shows that the first query's cache keeps serving nodes
 * until it is refreshed or uncached.
 */
package com.wm.app.b2b.client.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.Query;
import com.wm.app.b2b.client.ServiceException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.server.StandInServer;

/** The cache, error unwrapping and bulk rules of NSQuery, over a Context. */
public class NSQueryTest {

    private StandInServer server;
    private Context context;
    private Query query;
    private NSPackage a;

    @Before
    public void start() throws Exception {
        // Null user and password: the server is started without credentials, and the Context
        // connects with none.
        server = new StandInServer(0, null, null);
        context = new Context();
        context.connect("127.0.0.1:" + server.start(), null, null);
        query = context.getQuery();
        a = query.createPackage("A");
    }

    @After
    public void stop() throws Exception {
        context.disconnect();
        server.stop();
    }

    /**
     * Every service created here is a java service, and the returned node is what the cache tests
     * compare instances against.
     */
    private NSNode service(NSPackage pkg, String name) throws ServiceException {
        return query.createService(pkg, NSName.create(name), NSServiceType.create("java"));
    }

    @Test
    public void cacheHitsUntilRefreshOrUncache() throws Exception {
        NSNode svc = service(a, "f:s");
        // The created node is cached, so getNode returns that same instance rather than a copy.
        assertSame(svc, query.getNode(svc.getNSName()));
        Context other = new Context();
        other.connect("127.0.0.1:" + server.getPort(), null, null);
        // The delete goes through another connection, so this query's cache still holds svc and
        // the next getNode returns it.
        other.getQuery().deleteNode(svc);
        assertSame(svc, query.getNode(svc.getNSName()));
        try {
            // refreshNode goes to the server and fails; the ServiceException arrives wrapped in
            // NSRuntimeException, in its se field.
            query.refreshNode(svc);
            fail();
        } catch (NSRuntimeException e) {
            assertTrue(e.se.getMessage().contains("f:s does not exist"));
        }
        // Once the entry is uncached, getNode must ask the server, which no longer has the node.
        query.uncacheNode(svc.getNSName());
        try {
            query.getNode(svc.getNSName());
            fail();
        } catch (ServiceException e) {
        }
        other.disconnect();
    }

    @Test
    public void sweeps() throws Exception {
        NSPackage b = query.createPackage("B");
        NSNode s1 = service(a, "f:s1"), s2 = service(b, "f:s2"), s3 = service(a, "f:s3");
        // Touching s1 leaves s2 as the least recently used of the three, so sweeping down to size
        // 2 keeps s1 and s3.
        query.touchNode(s1);
        query.setCacheSize(2);
        query.sweepCache();
        assertSame(s1, query.getNode(s1.getNSName()));
        assertSame(s3, query.getNode(s3.getNSName()));
        query.setCacheSize(10);
        // s2 was evicted by the sweep, so the lookup brings back a new instance.
        NSNode s2b = query.getNode(s2.getNSName());
        assertNotSame(s2, s2b);
        // After sweeping with package name B, B's node s2b is still the cached instance, while A's
        // s3 is fetched anew.
        query.sweepCache("B");
        assertSame(s2b, query.getNode(s2.getNSName()));
        assertNotSame(s3, query.getNode(s3.getNSName()));
        // Interface f holds s1, s2 and s3, across packages A and B; deleting it must also drop s2
        // from the cache.
        query.deleteNode(query.getNode(NSName.create("f")));
        try {
            query.getNode(s2.getNSName());
            fail("an interface delete uncaches what is inside");
        } catch (ServiceException e) {
        }
    }

    @Test
    public void errorsAndBulkCalls() throws Exception {
        NSNode s1 = service(a, "f:s1");
        service(a, "f:s2");
        try {
            // Interface f already exists because creating service f:s1 made it, so creating it
            // again is refused with a wrapped error.
            query.createInterface(a, NSName.create("f"));
            fail();
        } catch (NSRuntimeException e) {
            assertTrue(e.se.getMessage().contains("f already exists"));
        }
        try {
            // With false as the second argument, deleting an interface that still holds s1 and s2
            // is refused.
            query.deleteNode(query.getNode(NSName.create("f")), false);
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage().contains("not empty"));
        }
        // copyNodes takes a "nodes" list of name and newName pairs; the result has one entry per
        // copy under "nodes".
        Values copies = Values.use(query.copyNodes(new Values(new Object[][] {{"nodes", new Values[] {
            new Values(new Object[][] {{"name", "f:s1"}, {"newName", "g:s1"}}),
            new Values(new Object[][] {{"name", "f:s2"}, {"newName", "g:s2"}})}}})));
        assertEquals(2, ((Object[]) copies.get("nodes")).length);
        try {
            // The missing name in the middle makes the call throw, yet g:s1 before it and f:s1
            // after it are still deleted, while f:s2, which was not listed, stays.
            query.deleteNodes(new Values(new Object[][] {{"names", new String[] {"g:s1", "f:none", "f:s1"}}}));
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage().contains("f:none does not exist"));
        }
        assertFalse(query.nodeExists(NSName.create("g:s1")));
        assertFalse(query.nodeExists(s1.getNSName()));
        assertTrue(query.nodeExists(NSName.create("f:s2")));
    }
}
