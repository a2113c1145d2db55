package com.wm.net.socket.pool;

import static org.junit.Assert.*;

import com.wm.net.socket.ISocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SocketPoolManagerTest {

  static final String HOST = "127.0.0.1";

  ServerSocket server;
  int port;
  final AtomicInteger opened = new AtomicInteger();

  /** Plain sockets, as a caller of the pool hands them in; counts the sockets it opens. */
  final ISocketFactory factory = new ISocketFactory() {
    public void setAutoHandshake(boolean auto) {
    }

    public Socket createSocket(String host, int port) throws IOException {
      opened.incrementAndGet();
      return new Socket(host, port);
    }
  };

  @Before
  public void startServer() throws IOException {
    server = new ServerSocket(0, 50, InetAddress.getByName(HOST));
    port = server.getLocalPort();
    daemon(() -> {
      while (true) {
        Socket s = server.accept();
        daemon(() -> { // reads the pool's pings until the pool closes the socket
          InputStream in = s.getInputStream();
          while (in.read() >= 0) {
          }
          return null;
        });
      }
    });
  }

  @After
  public void stopServer() throws IOException {
    server.close();
  }

  static <T> FutureTask<T> daemon(Callable<T> c) {
    FutureTask<T> task = new FutureTask<T>(c);
    Thread t = new Thread(task);
    t.setDaemon(true);
    t.start();
    return task;
  }

  static Thread monitor() {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("SocketPool Monitor") && t.isAlive()) {
        return t;
      }
    }
    return null;
  }

  @Test
  public void sharedPoolOpensReusesWaitsEvictsFlushesAndShutsDown() throws Exception {
    System.setProperty("watt.server.rg.gateway.pinginterval", "1");
    SocketPoolManager m = SocketPoolManager.getCurrent();
    m.addPool(HOST, port, factory);
    m.setKeepAliveTimeout(HOST, port, 1500);

    Socket s = m.get(HOST, port);
    assertTrue(s.isConnected());
    m.put(HOST, port, s);
    assertSame(s, m.get(HOST, port));
    assertEquals(1, opened.get());

    FutureTask<Socket> waiter = daemon(() -> m.get(port));
    Thread.sleep(200);
    assertFalse(waiter.isDone());
    m.put(HOST, port, s);
    assertSame(s, waiter.get(2, TimeUnit.SECONDS));

    m.put(HOST, port, s); // idle past the keep-alive timeout: the monitor closes it
    for (int i = 0; i < 50 && !s.isClosed(); i++) {
      Thread.sleep(100);
    }
    assertTrue(s.isClosed());

    Socket a = m.get(HOST, port);
    Socket b = m.get(HOST, port);
    m.put(HOST, port, a);
    m.put(HOST, port, b);
    m.flush(HOST, port);
    assertTrue(a.isClosed() && b.isClosed());

    Socket c = m.get(HOST, port);
    m.put(HOST, port, c);
    m.removePool(HOST, port);
    assertTrue(c.isClosed());
    assertFalse(m.poolExists(HOST, port));

    Thread mon = monitor();
    m.shutdown();
    mon.join(2000);
    assertFalse(mon.isAlive());
    assertNotSame(m, SocketPoolManager.getCurrent());
    SocketPoolManager.getCurrent().shutdown();
  }

  @Test
  public void getOnPoolWithoutFactoryWaitsForPutAndNoWaitGivesNull() throws Exception {
    SocketPoolManager m = new SocketPoolManager(2);
    Socket own = new Socket(HOST, port);
    m.addPool(HOST, port, own);
    assertSame(own, m.get(HOST, port));
    assertNull(m.getNoWait(HOST, port));

    FutureTask<Socket> waiter = daemon(() -> m.get(HOST, port));
    Thread.sleep(200);
    assertFalse(waiter.isDone());
    daemon(() -> { // a waiting get that held the pool's lock would block this put
      m.put(HOST, port, own);
      return null;
    });
    assertSame(own, waiter.get(2, TimeUnit.SECONDS));
    m.shutdown();
  }

  @Test
  public void putPastCacheSizeClosesOldest() throws Exception {
    SocketPoolManager m = new SocketPoolManager(-1);
    m.addPool(HOST, port, 1, null, factory);
    Socket a = m.get(HOST, port);
    Socket b = m.get(HOST, port);
    m.put(HOST, port, a);
    m.put(HOST, port, b);
    assertTrue(a.isClosed());
    assertSame(b, m.get(HOST, port));
    m.shutdown();
  }
}
