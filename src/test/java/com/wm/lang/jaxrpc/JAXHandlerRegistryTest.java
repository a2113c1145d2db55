/*
 * Tests JAXHandlerRegistry: registering handlers by name and direction, finding them by name, by
 * handler or by header QName, listing them as IData, and unregistering them with destroy, along
 * with the exact error texts and the main exerciser. Every test uses the shared registry from
 * current() and clears it afterwards, so registrations do not carry over between tests.
 * TestHandler supplies fixed headers and can be made to fail in init or destroy.
 */
package com.wm.lang.jaxrpc;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

import org.junit.After;
import org.junit.Test;

public class JAXHandlerRegistryTest {

  static final QName H1 = new QName("urn:t", "h1");

  /** A handler with fixed headers; init or destroy throw when asked to. */
  static class TestHandler extends GenericHandler {
    /**
     * These headers are what findHandlers matches a QName against.
     */
    final QName[] headers;
    /**
     * The fail flags make init or destroy throw; destroyed records that destroy was called.
     */
    boolean failInit, failDestroy, destroyed;

    TestHandler(QName... headers) {
      this.headers = headers;
    }

    public void init(HandlerInfo info) {
      if (failInit) {
        throw new IllegalStateException("no config");
      }
    }

    public void destroy() {
      destroyed = true;
      if (failDestroy) {
        throw new IllegalStateException("stuck");
      }
    }

    public QName[] getHeaders() {
      return headers;
    }
  }

  JAXHandlerRegistry reg = JAXHandlerRegistry.current();

  @After
  public void clear() {
    reg.clear();
  }

  @Test
  public void registerFindListUnregister() throws Exception {
    TestHandler a = new TestHandler(H1), b = new TestHandler(H1, new QName("urn:t", "h2"));
    HashMap<String, String> config = new HashMap<String, String>();
    config.put("policyType", "sign");
    assertTrue(reg.register("a", a, JAXHandlerRegistry.INBOUND));
    assertTrue(reg.register("b", b, new HandlerInfo(TestHandler.class, config, null), JAXHandlerRegistry.INBOUND));
    assertSame(a, reg.find("a", true));
    assertEquals("b", reg.find(b, true));
    // Lookups are per direction: a is found with true, the side that INBOUND registrations land
    // on, and not with false.
    assertNull(reg.find("a", false));
    // Both handlers declare H1 and come back in registration order; a header no handler declares
    // gives null, not an empty array.
    assertArrayEquals(new Handler[] {a, b}, reg.findHandlers(H1, true));
    assertNull(reg.findHandlers(new QName("urn:t", "none"), true));

    // The list order is not fixed, so the test picks b's entry by its descriptiveName.
    IData[] list = reg.list(true);
    assertEquals(2, list.length);
    IDataCursor c = list[0].getCursor();
    if (!"b".equals(IDataUtil.getString(c, "descriptiveName"))) {
      c = list[1].getCursor();
    }
    assertEquals(TestHandler.class.getName(), IDataUtil.getString(c, "className"));
    // Entries from the HandlerInfo config appear in the listing, and Headers holds each QName in
    // the handler's order, so index 1 is h2.
    assertEquals("sign", IDataUtil.getString(c, "policyType"));
    IData[] headers = (IData[]) IDataUtil.get(c, "Headers");
    assertEquals("h2", IDataUtil.getString(headers[1].getCursor(), "localName"));

    assertTrue(reg.unregister("a", true));
    // Unregistering calls the handler's destroy.
    assertTrue(a.destroyed);
    assertArrayEquals(new Handler[] {b}, reg.findHandlers(H1, true));
    assertEquals(1, reg.list(true).length);
  }

  @Test
  public void exerciserEndsInDuplicateName() {
    // Captures stderr and discards stdout while main runs, then restores both in finally.
    PrintStream err = System.err, out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buf, true));
    System.setOut(new PrintStream(new ByteArrayOutputStream()));
    try {
      JAXHandlerRegistry.main(new String[0]);
    } finally {
      System.setErr(err);
      System.setOut(out);
    }
    // The exerciser ends by registering DuplicateIn a second time; the first DuplicateIn stays,
    // and InOne is no longer registered.
    assertTrue(buf.toString(), buf.toString().contains("JAXRPCException: JAX-RPC handler DuplicateIn is already registered"));
    assertNotNull(reg.find("DuplicateIn", true));
    assertNull(reg.find("InOne", true));
  }

  @Test
  public void failedInitLeavesRegistryUnchanged() {
    TestHandler h = new TestHandler(H1);
    h.failInit = true;
    try {
      reg.register("x", h, false);
      fail();
    } catch (JAXRPCException e) {
      assertEquals("JAX-RPC handler x could not be initialized: no config", e.getMessage());
    }
    // A failed init must leave no trace, whether looked up by name or by header.
    assertNull(reg.find("x", false));
    assertNull(reg.findHandlers(H1, false));
  }

  @Test
  public void unregisterErrors() throws Exception {
    try {
      reg.unregister("nobody", true);
      fail();
    } catch (JAXRPCException e) {
      assertEquals("JAX-RPC handler nobody is not registered", e.getMessage());
    }
    TestHandler h = new TestHandler(H1);
    h.failDestroy = true;
    // Even when destroy fails, unregister removes the handler before reporting the error, as the
    // lookups afterwards show.
    reg.register("x", h, true);
    try {
      reg.unregister("x", true);
      fail();
    } catch (JAXRPCException e) {
      assertEquals("JAX-RPC handler x could not be destroyed: stuck", e.getMessage());
    }
    assertNull(reg.find("x", true));
    assertNull(reg.findHandlers(H1, true));
  }
}
