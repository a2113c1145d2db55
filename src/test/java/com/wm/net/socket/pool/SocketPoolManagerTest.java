/*
 * Exercises the socket pool manager against a loopback server socket opened for each test
 * instance. It covers the shared manager's get and put reuse and blocking, the monitor's idle
 * eviction, flush, pool removal and shutdown. It then covers waits on pools seeded with fixed
 * sockets, with dead sockets, with several waiters, and a monitor pass racing a pool addition.
 * Blocking gets run on daemon threads, so a get that never returns cannot keep the JVM alive, and
 * the server socket is closed after each test.
 */
package com.wm.net.socket.pool;

import static org.junit.Assert.*;

import com.wm.net.socket.SocketFactories;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class SocketPoolManagerTest {

  static final String HOST = "127.0.0.1";
  ServerSocket server; // connections wait in its backlog; the pool's pings fit in their buffers
  int port;

  public SocketPoolManagerTest() throws Exception {
    // Port 0 lets the system pick a free port on the loopback address; the chosen port is read
    // back so every pool in the test targets this server.
    server = new ServerSocket(0, 50, InetAddress.getByName(HOST));
    port = server.getLocalPort();
  }

  @After
  public void close() throws Exception {
    server.close();
  }

  /**
   * Runs the callable on a daemon thread and hands back its FutureTask, so a test can wait for the
   * result with a timeout and a call still blocked at exit does not hold the JVM open.
   */
  static <T> FutureTask<T> daemon(Callable<T> c) {
    FutureTask<T> task = new FutureTask<T>(c);
    Thread t = new Thread(task);
    t.setDaemon(true);
    t.start();
    return task;
  }

  @Test
  public void sharedPoolOpensReusesWaitsEvictsFlushesAndShutsDown() throws Exception {
    System.setProperty("watt.server.rg.gateway.pinginterval", "1");
    SocketPoolManager.getCurrent().shutdown(); // the next one gets a monitor with this interval
    SocketPoolManager m = SocketPoolManager.getCurrent();
    m.addPool(HOST, port, SocketFactories.getFactory("http", null));
    // A socket left idle longer than this keep-alive timeout is closed by the monitor, as the
    // polling loop below checks.
    m.setKeepAliveTimeout(HOST, port, 1500);
    Socket s = m.get(HOST, port);
    m.put(HOST, port, s);
    // Getting back the very socket just put shows reuse rather than a new connection.
    assertSame(s, m.get(HOST, port));

    // The port-only get must find the pool added under HOST; s is checked out and the pool is
    // empty, so this call blocks until the put below.
    FutureTask<Socket> waiter = daemon(() -> m.get(port));
    // Gives the waiter time to block, so the put exercises the wake-up path rather than an
    // immediate hit.
    Thread.sleep(200);
    m.put(HOST, port, s);
    assertSame(s, waiter.get(2, TimeUnit.SECONDS));

    m.put(HOST, port, s); // idle past the keep-alive timeout: the monitor closes it
    // Polls up to 50 times at 100 ms, about five seconds in all, for the monitor to close the idle
    // socket.
    for (int i = 0; i < 50 && !s.isClosed(); i++) {
      Thread.sleep(100);
    }
    assertTrue(s.isClosed());

    Socket a = m.get(HOST, port);
    m.put(HOST, port, a);
    // Flush closes the idle socket but keeps the pool, since a get works again right after.
    m.flush(HOST, port);
    assertTrue(a.isClosed());
    a = m.get(HOST, port);
    m.put(HOST, port, a);
    // Removing the pool closes its idle socket as well as dropping the key.
    m.removePool(HOST, port);
    assertTrue(a.isClosed() && !m.poolExists(HOST, port));

    // The monitor thread is found by name before shutdown so its end can be awaited afterwards.
    Thread monitor = null;
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("SocketPool Monitor") && t.isAlive()) {
        monitor = t;
      }
    }
    m.shutdown();
    monitor.join(2000);
    assertFalse(monitor.isAlive());
  }

  @Test
  public void getOnPoolWithoutFactoryWaitsForPutAndNoWaitGivesNull() throws Exception {
    SocketPoolManager m = new SocketPoolManager(2);
    Socket own = new Socket(HOST, port);
    // The pool is seeded with one existing socket and given no factory, so once that socket is
    // out, only a put can supply another.
    m.addPool(HOST, port, own);
    assertSame(own, m.get(HOST, port));
    // getNoWait returns null instead of blocking when nothing is free.
    assertNull(m.getNoWait(HOST, port));
    FutureTask<Socket> waiter = daemon(() -> m.get(HOST, port));
    Thread.sleep(200);
    daemon(() -> { // blocks if the waiting get holds the pool's lock
      m.put(HOST, port, own);
      return null;
    });
    assertSame(own, waiter.get(2, TimeUnit.SECONDS));
  }

  @Test
  public void portGetWhosePoolHoldsOnlyDeadSocketsWaitsForPut() throws Exception {
    SocketPoolManager m = new SocketPoolManager(2);
    Socket dead = new Socket(HOST, port);
    server.accept().close(); // the peer closes it: it fails the check before reuse
    // Gives the peer's close time to reach this side before the socket is pooled.
    Thread.sleep(100);
    m.addPool(HOST, port, dead);
    // The only pooled socket fails its check, so this get waits for a put instead of returning it.
    FutureTask<Socket> waiter = daemon(() -> m.get(port));
    Thread.sleep(200);
    Socket fresh = new Socket(HOST, port);
    daemon(() -> {
      m.put(HOST, port, fresh);
      return null;
    });
    assertSame(fresh, waiter.get(2, TimeUnit.SECONDS));
  }

  @Test
  public void waitingGetsEachTakeOneOfTheSocketsPutTogether() throws Exception {
    SocketPoolManager m = new SocketPoolManager(3);
    m.addPool(HOST, port, 3);
    List<FutureTask<Socket>> gets = new ArrayList<>();
    Socket[] sockets = new Socket[3];
    for (int i = 0; i < 3; i++) {
      // Each get starts on its own daemon thread before any socket exists, so all three are
      // waiting when the puts arrive.
      gets.add(daemon(() -> m.get(HOST, port)));
      sockets[i] = new Socket(HOST, port);
    }
    Thread.sleep(200);
    for (Socket s : sockets) {
      m.put(HOST, port, s); // a post each: the posts meet before the waiters wake
    }
    for (FutureTask<Socket> get : gets) {
      // Every waiter gets a socket within two seconds, so no put's wake-up is lost to another
      // waiter.
      assertNotNull(get.get(2, TimeUnit.SECONDS));
    }
  }

  @Test
  public void monitorPassGoesOnWhenAPoolIsAddedMeanwhile() throws Exception {
    SocketPoolManager m = new SocketPoolManager(2);
    boolean[] added = {false};
    for (int p = 1; p <= 2; p++) {
      m.addPool(HOST, p, new Socket() { // unconnected: the pass checks it, then closes it
        @Override
        public OutputStream getOutputStream() throws IOException {
          if (!added[0]) { // while the pass checks the first socket, another thread adds a pool
            added[0] = true;
            // The pool is added from another thread while this thread is still inside the pass.
            Thread t = new Thread(() -> m.addPool(HOST, port));
            t.start();
            try {
              // Joining ensures the addition is complete before the pass moves on to the next
              // socket.
              t.join();
            } catch (InterruptedException e) {
              throw new IOException(e);
            }
          }
          return super.getOutputStream();
        }
      });
    }
    // Calls run on this thread and expects it to return, with the pool added mid-pass still
    // present.
    m.run();
    assertTrue(m.poolExists(HOST, port));
  }
}
