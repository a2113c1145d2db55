package com.wm.net.socket.pool;

import com.wm.net.socket.ISocketFactory;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;
import com.wm.util.sync.WmMutex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Provide a pool of sockets per port supporting communication with different servers
 * sharing the same port. 
 */
public class SocketPoolManager implements Runnable {

	private final static int NETSVC0027 = 27;

    private Hashtable cache = new Hashtable();
    private int maxDefaultCacheSize = 5;
    
    private static SocketPoolManager poolManager = null;
    private static Object sync = new Object();
    private static SocketPoolMonitor poolMonitor = null;
    
    /**
     * Constructor specifying default pool size used when minumum pool size not specified.
     * @param size default maximum pool size.
     */
    public SocketPoolManager(int size) {
        maxDefaultCacheSize = size;
    }
    
    /**
     * Static factory method to ensure single shared pool manager.
     */
    public static SocketPoolManager getCurrent() {
        synchronized(sync) {
            if(poolManager == null) {
                    // The shared manager is built with a default size of -1, which makes pools
                    // added through the default-size addPool unbounded in put().
                    poolManager = new SocketPoolManager(-1);
                int cronInt = SocketPoolManager.getCronInterval();
                // Any earlier monitor is interrupted before a new one starts, so only one monitor
                // thread drives run() for the shared manager.
                if(poolMonitor != null) {
                    poolMonitor.interrupt();
                }
                poolMonitor = new SocketPoolMonitor("SocketPool Monitor", cronInt, poolManager);
                poolMonitor.start();
            }
        }
        return poolManager;
    }
    private static int getCronInterval() {
        String tmp = System.getProperty("watt.server.rg.gateway.pinginterval","60");
        int retval = 60 * 1000;
        try {
            retval = Integer.parseInt(tmp);
            // The property is given in seconds. "60" becomes 60000 ms, and a value that does not
            // parse leaves the default of 60 seconds.
            retval = retval * 1000; // convert to milliseconds
        } catch(Throwable t) {};
        return retval;
    }
    /**
     * Return a connection to the port if one is available, without waiting for one.
     * @param port key for requested socket.
     * @returns Socket connected to specified port, or null if none is available.
     * @throws java.io.IOException thrown if problem getting socket.
     */
    public Socket getNoWait(int port) throws IOException {
        return get(port,-1);
    }
    public Socket get(int port) throws IOException {
        return get(port,0);
    }
    
    private Socket get(int port, int wait) throws IOException {
        Socket s = null;
        PortToHostCache v = null;
        
        v = (PortToHostCache)cache.get(Integer.toString(port));
        if(v != null) {
            // Only the keys of the port-level entry are consulted, so for a known port this may
            // return a socket from any host's pool. A wait of -1 returns null at once when no host
            // has an idle socket; 0 blocks on the port latch until some socket is added.
            s = v.getSocket(wait);
        }
        return s;

    }
    
    /**
     * Return a connection to the host port pair if one is available, without waiting
     * for one to be returned to the pool.
     * @param host key for requested socket.
     * @param port key for requested socket.
     * @returns Socket connected to specified port and host.
     * @throws java.io.IOException thrown if problem getting socket.
     */     
    public Socket getNoWait(String host, int port) throws IOException {
        return get(host,port,-1);
    }
    
    public Socket get(String host, int port) throws IOException {
        return get(host,port,0);
    }
    
    private Socket get(String host, int port, int wait) throws IOException {
        Socket s = null;
        PortToHostCache ports = null;
         
        ports = (PortToHostCache)cache.get(Integer.toString(port));
        if(ports != null) {
            s = ports.getSocket(host,wait);
        }
        return s;
    }
    
    /**
     * Return a socket to the socket pool.
     * @param socket returned to connection pool.
     */
    public void put(String host, int port, Socket socket) {
        PortToHostCache ports = null;        
        ports = (PortToHostCache)cache.get(Integer.toString(port));
        if(ports == null) { // add a new node.
            // The first put for a port creates its entry with the default size, through addPool,
            // whose lock guards the check and insert, so a concurrent first put adds to that entry.
            addPool(host,port,socket);
        } else { // add to existing node
            ports.add(host,port,socket);
        }
    }
    
    /**
     * Return true if a pool already exists for the specified port, false otherwise.
     * @param port key specifying requested pool.
     * @returns true if the pool exists, false otherwise.
     */
    public boolean poolExists(int port) {
        PortToHostCache ports = null;
        ports = (PortToHostCache)cache.get(Integer.toString(port));
        return(ports != null);
    }
    
    /**
     * Return true if a pool already exists for the specified port host pair, false otherwise.
     * @param host key specifying requested pool.
     * @param port key specifying requested pool.
     * @returns true if the pool exists, false otherwise.
     */
    public boolean poolExists(String host, int port) {
        boolean rc = false;
        PortToHostCache ports = null;
        
        ports = (PortToHostCache)cache.get(Integer.toString(port));
        if(ports != null) {
            rc = ports.poolExists(host);
        }
        return rc;
    }
    
    /**
     * Define a keep alive socket timeout for the specified host, port pool.
     * @param host hostname key for the host, port pool.
     * @param port port number key for the host, port pool.
     * @param timeout keep alive timeout for all sockets for the specified host, port pool.
     */    
    public void setKeepAliveTimeout(String host, int port, int timeout) {
        PortToHostCache ports = null;
        ports = (PortToHostCache)cache.get(Integer.toString(port));
        if(ports != null) {
            ports.setKeepAliveTimeout(host,timeout);
        }
    }
    
    /**
     * Add a new pool for the specified port using the default pool size.
     * @param port key for requested pool.
     */
    public void addPool(String host, int port) {
        // These overloads pass -1 for the size, or the manager default. A value below 1 is
        // replaced by the default only when a new port entry is created; the default may itself be
        // -1.
        addPool(host,port,maxDefaultCacheSize,null,null);
    }
    /**
     * Add a new pool for the specified port using the specified pool size.
     * @param port key for requested pool.
     * @param initialPoolSize size of the pool.
     */
     
    public void addPool(String host, int port, int initialPoolSize) {
        addPool(host,port,initialPoolSize,null,null);
    }
    /**
     * Add a new pool for the specified port using the specified socket as
     * the initial pool entry.
     * @param port key for requested pool.
     * @param socket returned to connection pool as initial pool entry.
     */
     
    public void addPool(String host, int port, Socket socket) {
        addPool(host,port,-1,socket,null);
    }
    
    /**
     * Add a new pool for the specified port using the specified socket factory
     * for all socket connections.
     * @param port key for requested pool.
     * @param factory socket factory to used for all socket conections.
     * @see com.wm.net.socket.ISocketFactory
     */ 
    
    public void addPool(String host, int port, ISocketFactory factory) {
        addPool(host,port,-1,null,factory);
    }
    
    /**
     * Add a new pool for the specified port using the specified socket factory
     * for all socket connections specifying an initial pool size. If a
     * socket is specified it will be added to the pool as the initial pool entry.
     */
    public synchronized void addPool(String host, int port, int initialPoolSize, Socket socket, ISocketFactory factory) {
        PortToHostCache portHostCache = (PortToHostCache)cache.get(Integer.toString(port));
        // For an existing port with a new host, the host pool gets the default size rather than
        // initialPoolSize. The factory is then set only if the pool has none yet.
        if(portHostCache == null) {
            cache.put(Integer.toString(port), new PortToHostCache(host, port, initialPoolSize,socket,factory));
        } else if(!portHostCache.poolExists(host)) {
                portHostCache.add(host,port,socket);
                portHostCache.setPoolSocketFactory(host,port,factory);
        } else if (null != socket) {
            // add socket only if not null
                portHostCache.add(host,port,socket);
        }

    }
    /**
     * Flush a pool of sockets for the specified host.
     * @param host host key for pool to be flushed.
     * @param port port key for pool to be flushed.
     */
    public void flush(String host, int port) {
         PortToHostCache ports = null;
         
         ports = (PortToHostCache)cache.get(Integer.toString(port));
         if(ports != null) {
             ports.flush(host);
         }
    }
    /**
     * Remove a pool of sockets for the specified host, port pair.
     * @param host host key for pool to be flushed.
     * @param port port key for pool to be flushed.
     */
    public void removePool(String host, int port) {
         PortToHostCache ports = null;
         
         ports = (PortToHostCache)cache.get(Integer.toString(port));
         if(ports != null) {
             // The whole port entry is dropped once its last host pool is removed.
             if(ports.removePool(host) == 0) {
                 cache.remove(Integer.toString(port));
             }
         }
    }
    /**
     * Flush a pool of sockets for the specified port.
     * @param port key for pool to be flushed.
     */
    public void flush(int port) {
        PortToHostCache ports = null;
        
        ports = (PortToHostCache)cache.get(Integer.toString(port));
        if(ports != null) {
            ports.flush();
        }
    }
    
    /**
     * Flush all outstanding sockets for all pools.
     */
    
    public void flush() {
        PortToHostCache p = null;
        Set set = cache.entrySet();
        Iterator s = new Vector(set).iterator(); 

        
        while(s.hasNext()) {
            p = (PortToHostCache)((Map.Entry)s.next()).getValue();
            p.flush();
        }
    }
    
    /**
     * Shutdown the calling socket pool manager. The Socket Pool manager should not
     * be used once this method is called.
     */
    public synchronized void shutdown() {
        flush();
        cache.clear();
        synchronized(sync) {
            // the shared manager's monitor stops with it, and getCurrent() makes a new manager
            if(poolManager == this) {
                poolMonitor.interrupt();
                poolManager = null;
            }
        }
    }
    
    /**
     * @return The maxDefaultCacheSize
     */
    public int getDefaultMaxCacheSize() {
        return maxDefaultCacheSize;
    }

    /**
     * @param maxDefaultCacheSize The max cache sized to set
     */
    public void setDefaultMaxCacheSize(int maxDefaultCacheSize) {
        this.maxDefaultCacheSize = maxDefaultCacheSize;
    }
    
    /**
     * @param size defines maximum size for the cached connections to the specified host, port pool.
     * @param host host specifying pool to be set.
     * @param port port specifying pool to be set.
     */
    
    public void setPoolCacheSize(String host, int port, int size) {
         PortToHostCache ports = null;
        
         ports = (PortToHostCache)cache.get(Integer.toString(port));
         if(ports != null) {
            ports.setPoolCacheSize(host,size);
         } else {
            addPool(host,port,size);
         }
    }
    
    /**
     * Define the socket factory used to create a new socket connection for the specified pool.
     * @param host host specifying pool to set.
     * @param port port specifying pool to set.
     * @param factory reference to the socket factory to set for the specified pool.
     * @see com.wm.net.socket.ISocketFactory
     */ 
    
    public void setPoolSocketFactory(String host, int port, ISocketFactory factory) {
        PortToHostCache ports = null;
        
        ports = (PortToHostCache)cache.get(Integer.toString(port));
        if(ports != null) {
            ports.setPoolSocketFactory(host,port,factory);
        } else {
            addPool(host,port,factory);
        }
    }
    
    /**
     * Implement interface/target for SocketPoolMonitor.
     * Logs any ports with threads waiting on connections and removes stale sockets.
     */
    public void run() {
        PortToHostCache ports = null;
        Set set = cache.entrySet();
        // A copy is walked, so a pool added or removed meanwhile cannot end the monitor thread.
        Iterator s = new Vector(set).iterator(); 
        
        while(s.hasNext()) {
            ports = (PortToHostCache)((Map.Entry)s.next()).getValue();
            int waiters = ports.getWaiters();
            // Waiting threads are reported critically because a non-zero count means callers are
            // blocked with no idle socket on the port.
            if(waiters > 0) {
            	Object args[] = {Integer.toString(waiters)};
            	JournalLogger.logCritical(NETSVC0027, 64, args);
            }
            ports.removeStaleSockets();
        }
    }
    
        
    // =============================================================
    // public interface providing socket utility functionality,
    // some of which is only necessary for debug/trouble shooting.
    // =============================================================
    
    /**
     * Provide static method used to close sockets.
     * NOTE: call this method directly in your code and find that it is inefficient
     * and you really want to close sockets while allowing other threads to use the
     * socket, this method is NOT for you.
     */
    public static void closeSocket(Socket socket) {
        if (socket == null)
            return;

        // Linger is set to 0 so that close() resets the connection immediately instead of
        // lingering. Each step swallows its own exception so that close always runs.
        try { socket.setSoLinger(true, 0); } catch (SocketException se) { }
        try { socket.shutdownInput(); } catch (IOException ioe) { }
        try { socket.shutdownOutput(); } catch (IOException ioe) { }
        try { socket.close(); } catch (IOException ioe) { }
    }
    
    
    /**
     * Method to determine if an exception is a results of a problem in
     * the underlying Socket being used for communications. The default
     * implementation looks for key words in the exception message and
     * optionanlly in the exception class name.
     * @param e Exception to be tested to see if it is socket related
     * @param checkExceptionClass indcator if to check the exception class name for socket problems
     * @returns boolean indicate if Exception is socket related.
     */
    public static boolean isSocketFailure(Exception e, boolean checkExceptionClass) {
    	
        // The lowercased class name is matched by substring, so subclasses whose names contain
        // these strings also match, but other subclasses of SocketException do not.
        if (checkExceptionClass && isSocketExceptionClass(e.getClass().getName().toLowerCase())) {
            return true;
        }
        String message = e.getMessage();
        // The message is lowercased and matched by substring. A null message never matches.
        if (message != null && isSocketExceptionMessage(message.toLowerCase())) {
            return true;
        }
        return false;
    }
	
    private static boolean isSocketExceptionMessage(String exceptionMsg) {
    	if (   (exceptionMsg.indexOf("broken pipe") != -1)
    			|| (exceptionMsg.indexOf("software caused connection abort") != -1)
    			|| (exceptionMsg.indexOf("socket is closed") != -1)
    			|| (exceptionMsg.indexOf("connection reset") != -1)
    			|| (exceptionMsg.indexOf("connection closed") != -1)
    			|| (exceptionMsg.indexOf("server unreachable") != -1)
    			|| (exceptionMsg.indexOf("bac.0006.0023") != -1)
    			|| (exceptionMsg.indexOf("connection refused") != -1)
    			) 
    	{
    		return true;
    	}
    	return false;
    }
    
    private static boolean isSocketExceptionClass(String className) {
    	if (   (className.indexOf("java.net.connectexception") != -1)
    			|| (className.indexOf("java.net.socketexception") != -1)
    			) 
    	{
    		return true;
    	}    	
    	return false;
    }
    // =============================================================
    // SocketPoolMonitor
    // Provide a mechanism for monitoring socket pool usage.
    // =============================================================
    
    static class SocketPoolMonitor extends Thread {
        long timeout;
        Runnable target = null;
        
        public SocketPoolMonitor(String name, long timeout, Runnable target) {
            setName(name);
            this.timeout = timeout;
            this.target = target;
            this.setDaemon(true);
        }
        
        public void run() {
            // The monitor sleeps before its first pass. An interrupt during the sleep ends the
            // loop, and being a daemon thread it does not keep the JVM alive.
            while(!isInterrupted()) {
                try {
                    sleep(timeout);
                    target.run();
                } catch(InterruptedException ie) {
                    break;
                }
            }
        }
    }
    
    // =============================================================
    // Socket pools classes.
    //
    // The SocketPool manager spec allows for multiple conections
    // per port across multiple hosts on the same port. Requirement
    // is via a host argument and a port argument.
    //
    //
    // class PortToHostCache {
    //      |
    //      |-- Hashtable hosts - a list of host specific SocketPool objects
    //
    // class SocketPool {
    //      |
    //      |-- Vector socketCache -- List of connections to a host.
    //
    // class SocketWrapper {
    //      |
    //      |-- Socket
    //      |-- long
    
    class PortToHostCache { 
        private Hashtable hosts = new Hashtable();
        private LatchedSemaphore portLatch = new LatchedSemaphore();
        private WmMutex mutex = new WmMutex();
        private int portWaiters = 0;
    
        public PortToHostCache(String host, int port, Socket socket) {
            hosts.put(host, new SocketPool(host,port,maxDefaultCacheSize,socket));
            portLatch.semReset();
        }
        public PortToHostCache(String host, int port, int size, Socket socket, ISocketFactory factory) {
            // A size below 1 falls back to the manager default. The other constructor always uses
            // that default and additionally resets the latch.
            if(size < 1){
                size = maxDefaultCacheSize;
            }
            hosts.put(host,new SocketPool(host,port,size,socket,factory));
        }
        public void setPoolSocketFactory(String host, int port, ISocketFactory factory) {
            SocketPool pool = (SocketPool)hosts.get(host);
            if(pool != null) {
                pool.setPoolSocketFactory(factory);
            }
        }
        public boolean poolExists(String host) {
            return (hosts.get(host) != null);
        }
        public void setKeepAliveTimeout(String host, int timeout) {
            SocketPool pool = (SocketPool)hosts.get(host);
            if(pool != null) {
                pool.setKeepAliveTimeout(timeout);
            }
        }
        public void setPoolCacheSize(String host, int size) {
            SocketPool pool = (SocketPool)hosts.get(host);
            if(pool != null) {
                pool.setMaxCacheSize(size);
            }
        }
        public int size() {
            return hosts.size();
        }
        public int removePool(String host) {
            SocketPool pool = (SocketPool)hosts.get(host);
            if(pool != null) {
                pool.flush();
                hosts.remove(host);
            }
            return hosts.size();
        }
        
        public void add(String host, int port, Socket socket) {
            SocketPool pool;
            try {
                lock();
                pool = (SocketPool)hosts.get(host);
                if(pool != null) {
                    pool.put(socket);
                } else {
                    hosts.put(host, new SocketPool(host,port,maxDefaultCacheSize,socket));
                }
                // The latch is posted on every add, including when a new host pool is created.
                // This wakes getSocket(int) callers blocked on the port.
                portLatch.semPost();
            } finally {
                unlock();
            }
        }
        public void flush(String host) {
            SocketPool pool = (SocketPool)hosts.get(host);
            if(pool != null) {
                pool.flush();
            }
        }
        public void flush() {
            SocketPool p;
            Set set = hosts.entrySet();
            Iterator s = new Vector(set).iterator(); 

            // Go through and close out the existing Sockets for this Pool
            while(s.hasNext()) {
                 p = (SocketPool)((Map.Entry)s.next()).getValue();
                 p.flush();
            }
        }
        
        public void removeStaleSockets() {
            SocketPool p;
            Set set = hosts.entrySet();
            Iterator s = new Vector(set).iterator(); 

            while(s.hasNext()) {
                 p = (SocketPool)((Map.Entry)s.next()).getValue();
                 p.removeStaleSockets();
            }
        }
        /**
         * Picks the host pool holding the most idle sockets. A wait of 0 blocks on the port latch
         * until an add posts it; any other value returns null when every pool is empty.
         */
        public Socket getSocket(int wait) throws IOException {
         
           Socket s = null;
           SocketPool sp = null;
           SocketPool selectedPool = null;
           Set set = null;
           Iterator ps = null;
           int leastused = -1;
    
           try {
                lock();
                while(true) {
                    set = hosts.entrySet();
                    ps = new Vector(set).iterator();
                    while(ps.hasNext()) {
                        sp = (SocketPool)((Map.Entry)ps.next()).getValue(); 
                        sp.lock();
                        int size = sp.size();
                        // Only pools with at least one idle socket qualify, and a strictly larger
                        // count replaces the current choice, so on a tie the first pool the
                        // iteration reaches is kept.
                        if(size > 0 && size > leastused) {
                            if(selectedPool != null) {
                                selectedPool.unlock();
                            }
                            leastused = size;
                            selectedPool = sp;
                            // The chosen pool is locked a second time here because the sp.unlock()
                            // below releases the lock taken for inspection. The selection keeps
                            // one lock of its own until the finally block.
                            selectedPool.lock(); // lock in use pool, other is unlocked above
                        } 
                        sp.unlock();
                    }
                    if(selectedPool != null) {
                        // get(-1) revalidates sockets and may call the socket factory. When every
                        // socket fails the check and there is no factory, the port is waited on
                        // again as if it were empty, without the locks that put() needs.
                        s = selectedPool.get(-1);
                        if(s != null) {
                            // posts of sockets put together wake one waiter: pass it on to the others
                            if(portWaiters > 0) {
                                portLatch.semPost();
                            }
                            break;
                        }
                        selectedPool.unlock();
                        selectedPool = null;
                        leastused = -1;
                    }
                    if(wait != 0) {
                        return s; // null return in this case;
                    }
                    try {
                        // The port mutex is released before waiting so that add() can take it and
                        // post the latch. portWaiters is read without the lock by the monitor
                        // thread, so its value there is only approximate.
                        portWaiters++;
                        unlock();
                        portLatch.semWaitReset();
                        lock();
                        portWaiters--;
                    }catch(Exception e) {
                        // An exception from the latch wait restarts the scan with the port mutex
                        // taken again and the waiter counted off.
                        lock();
                        portWaiters--;
                        continue;
                    }
                }
                return s;
           } finally {
            	// The port mutex may already be released when the loop exits during the wait or by
            	// returning, so it is released only if it is still held.
            	if(locked()) {
            		unlock();
            	}
            	if(selectedPool != null) {
            		selectedPool.unlock();
            	}
           }
        }
        
        public Socket getSocket(String host, int wait) throws IOException {
                Socket s = null;
                SocketPool pool = (SocketPool)hosts.get(host);
                
                if(pool != null) {
                    s = pool.get(wait);
                }
                return s;
        }
        public int getWaiters() {
            return portWaiters;
        }
    
        private void lock() {
        	mutex.lock();
        }
        private void unlock() {
        	mutex.unlock();
        }
        private boolean locked() {
        	return mutex.isAcquired();
        }


    }
    class SocketPool {
        private Vector socketCache;
        private int maxCacheSize;
        private LatchedSemaphore poolLatch = new LatchedSemaphore();
        private WmMutex poolMutex = new WmMutex();
        private ISocketFactory socketFactory;
        private int keepAliveTimeout = 20000; // default to 20 seconds
        private String host;
        private int port;
        
        public SocketPool(String host, int port, int maxCacheSize, Socket socket){
            init(host,port,maxCacheSize,socket,null);
        }
        public SocketPool(String host, int port, int maxCacheSize, Socket socket, ISocketFactory factory) {
            init(host,port,maxCacheSize,socket,factory);
        }
        private void init(String host, int port, int maxCacheSize, Socket socket, ISocketFactory factory) {
            this.host = host;
            this.port = port;
            socketCache = new Vector();
            this.maxCacheSize = maxCacheSize;
            socketFactory = factory;
            if(socket != null) {
                socketCache.addElement(new SocketWrapper(socket));
            }
            poolLatch.semReset();
        }
        public void setKeepAliveTimeout(int timeout) {
            this.keepAliveTimeout = timeout;
        }
        public void setPoolSocketFactory(ISocketFactory factory) {
            // Only the first non-null factory takes effect. Later calls cannot replace it.
            if(socketFactory == null) { // don't set one that is laready set.
                    socketFactory = factory;
            }
        }
        public Socket get(int wait) throws IOException {
            Socket s = null;
            SocketWrapper sw = null;
    
            try {
                lock();
                do {
                    // Sockets are taken from the tail, the most recently returned, because put()
                    // evicts from the head. Any popped socket that fails the liveness check is closed
                    // and discarded, and the loop continues until the cache is empty or a socket
                    // passes.
                    while(socketCache.size() > 0) {
                        sw = (SocketWrapper)socketCache.lastElement();
                        remove((socketCache.size()-1));
                        s = sw.getSocket();
                        // The check sends a ping line on the socket, so every reuse writes to the
                        // server before the caller gets the socket.
                        if(sw.isValidRGSocket()) {
                            break;
                        } else {
                            SocketPoolManager.closeSocket(sw.getSocket());
                            s = null;
                        }
                    }
                    if(s == null) {
                        if(socketFactory != null) {
                            // The host key may carry a ":" suffix. Only the part before the first
                            // colon is passed to the factory, so "a:1" connects to host "a" on this
                            // pool's port.
                            String[] key = host.split(":");
                            s = socketFactory.createSocket(key[0], port);
                            s.setTcpNoDelay(true);
                            // A negative keep-alive timeout is mapped to 0, which means an infinite
                            // read timeout. 0 and positive values are applied as given, in
                            // milliseconds.
                            if(keepAliveTimeout >= 0) {
                                s.setSoTimeout(keepAliveTimeout);
                            } else {
                                s.setSoTimeout(0);
                            }
                        } else if(wait  >= 0) {
                            // we got nothing, so let's wait, without the lock that put() needs to post,
                            // then look at the cache again
                            poolLatch.semReset();
                            unlock();
                            try {
                                poolLatch.semWaitReset(wait);
                            }catch(Exception e) {
                                // did not get signal, return null;
                                break;
                            } finally {
                                lock();
                            }
                        }
                    }
                } while(s == null && wait >= 0);
                // posts of sockets put together wake one waiter: pass it on while sockets are left
                if(socketCache.size() > 0) {
                    poolLatch.semPost();
                }
            } finally {
                unlock();
            }
            return s;
        }
        public void remove(Socket socket) {
            int idx = -1;
        
            try {
                lock();
                idx = findSocket(socket);
                if(idx > -1) {
                    remove(idx);
                }
            } finally {
                unlock();
            }
        }
    
        private int findSocket(Socket socket) {
            int idx = -1;
            int size = 0;
        
    
            try {
                lock();
                size = socketCache.size();
                for(int i = 0; i < size; i++) {
                    SocketWrapper sw = (SocketWrapper)socketCache.elementAt(i);
                    if(sw.getSocket() == socket) {
                        idx = i;
                        break;
                    }
                }
            } finally {
                unlock();
            }
            return idx;
        }
    
    
        public void remove(int index) {
       
            try {
                lock();
                if(index >= 0 && index < socketCache.size()) {
                    socketCache.removeElementAt(index);
                }
            } finally {
                unlock();
            }
        }
    
        public boolean put(Socket socket) {
            boolean added = false;
            Socket s = null;
            int size = 0;
        
        
            try {
                lock();
                size = socketCache.size();
                // A max size of 0 or less means the pool is unbounded. When the pool is full, the
                // oldest socket at index 0 is closed to make room, so the size never grows past
                // maxCacheSize through put().
                if(maxCacheSize > 0 && size >= maxCacheSize) {
                    SocketWrapper sw = (SocketWrapper)socketCache.elementAt(0); 
                    s = sw.getSocket();
                    remove(0); // we remove from top and add to end
                    try {
                        SocketPoolManager.closeSocket(s);
                    } catch(Exception e) {
                    // ignore;
                    }
                }
                added = true;
                socketCache.addElement(new SocketWrapper(socket));
                // Posting the latch wakes a get() that is waiting on this host's pool.
                poolLatch.semPost();
            } finally {
                unlock();
            }
            return added;
        }
        public int size() {
            return socketCache.size();
        }
        public void setMaxCacheSize(int max) {
            maxCacheSize = max;
        }
        public int getMaxCacheSize() {
            return maxCacheSize;
        }
        
        public boolean hasSocketFactory() {
            return(socketFactory != null);
        }
        
        public void flush() {
            try {
                lock(); // as put() and get() do, so a socket put meanwhile is closed too
                int size = socketCache.size();
                for(int i = 0; i < size; i++) {
                    try {
                        SocketPoolManager.closeSocket(((SocketWrapper)socketCache.elementAt(i)).getSocket());
                    }catch(Exception e) {
                    }
                }
                socketCache.removeAllElements();
            } finally {
                unlock();
            }
        }
        
        public void removeStaleSockets() {
            int size = 0;
        
        
            try {
                lock(); // not locking is pool has currently allocated sockets is not good!
                size = socketCache.size();
                for(int i = 0; i < size; i++) {
                    try {
                        // Stale means idle past the keep-alive timeout or failing isValidRGSocket,
                        // which writes a ping to every idle socket on each monitor pass.
                        SocketWrapper sw = (SocketWrapper)socketCache.elementAt(i);
                        if(sw.isStale() || !sw.isValidRGSocket()) {
                            remove(i);
                            SocketPoolManager.closeSocket(sw.getSocket());
                            // Both the index and the bound are stepped back after each removal so
                            // the element shifted into slot i is examined next and the loop does
                            // not run past the shrunken vector.
                            --i; --size; // don't have to lock as we are locked when in use.
                        }
                    }catch(Exception e) {
                        // just continue on;
                    }
                }
            } finally {
                unlock();
            }
        }
        
        public boolean isAtCapacity() {
            return(size() >= maxCacheSize);
        }
        
        void lock() { poolMutex.lock(); }
        void unlock() { poolMutex.unlock(); }

        
    } // class SocketPool

    class SocketWrapper {
        private Socket socket;

        long lastUsed = 0;
        public SocketWrapper (Socket socket) {
            this.socket = socket;
            lastUsed = System.currentTimeMillis();
        }
        public Socket getSocket() {
            return socket;
        }
        
        /**
         * @param socket the socket to be tested
         * @param fallBackToWriteTest whether to use a write test when the input stream cannot be marked
         * @return true if the socket appears usable, false otherwise
         */
        public boolean passesQuickTest(Socket socket, boolean fallBackToWriteTest) {
            // Are we closed down already?
            if (socket.isClosed() || socket.isInputShutdown() || socket.isOutputShutdown()) {
                return false;
            }

            boolean isValid = true;
            try {
                InputStream inputStream = socket.getInputStream();
                // When the stream cannot be marked, a probing read would consume data. The socket
                // is then either assumed valid or, if requested, tested by writing to it.
                if (!inputStream.markSupported()) {
                    if (fallBackToWriteTest) {
                        return !isBrokenSocket(socket);
                    }

                    return true;
                }

                if (inputStream.available() > 0) {
                    // this stream will have something to be consumed sometime in the near future (everything waiting is presumed to be valid)
                } else {
                    // The original read timeout is saved and restored in the finally block because
                    // the probe temporarily replaces it with 5 ms.
                    int soTimeout = socket.getSoTimeout();
                    try {
                        // probe with a very short read timeout
                        socket.setSoTimeout(5);
                        // The mark allows a single byte read by the probe to be pushed back with
                        // reset(), so data already waiting for the next user is not consumed.
                        inputStream.mark(1);

                        // Connection (socket) no longer valid ...
                        int byteRead = inputStream.read();
                        // End of stream (-1) means the peer closed the connection. A
                        // SocketTimeoutException from the probe is caught below and counts as
                        // alive, because no data and no EOF were seen.
                        if (byteRead == -1) {
                            isValid = false;
                        } else {
                            inputStream.reset();
                        }

                    } finally {
                        socket.setSoTimeout(soTimeout);
                    }
                }
            } catch (SocketTimeoutException ste) {
                isValid = true;
            } catch (IOException e) {
                isValid = false;
            }

            return isValid;

        }
        
        /**
         * @param s the socket to be tested
         * @return true if writing to the socket failed
         */
        private boolean isBrokenSocket(Socket s) {
            // Sending two bytes to force a RST/broken pipe
            boolean isBroken = false;
            try {
                OutputStream out = s.getOutputStream();
                int bufsize = s.getSendBufferSize();
                // The send buffer is set to 1 so that the two bytes are pushed out at once and a
                // dead peer surfaces as an exception. The original size is not restored if the
                // write throws.
                s.setSendBufferSize(1); // force send no buffers ...
                out.write(13);
                out.write(10);
                out.flush();
                s.setSendBufferSize(bufsize);
            } catch (Exception e){
                isBroken = true;
            }
            
            return isBroken;
        }
        
        /**
         * Sends an rg (resource gateway) ping message to the connected server.
         * @param socket the socket to write the ping to
         * @return true if the ping was written, false otherwise
         */
        public boolean sendRGPing(Socket socket) {
            boolean pinged = false;
            try {
                OutputStream out = socket.getOutputStream();
                
                String ping = "SAG-RG-PING";
                out.write(ping.getBytes());
                out.write(10);
                out.flush();
                pinged = true;
            } catch (Exception e){
                pinged = false;
            }
            
            return pinged;
        }

        /**
         * Test if the cached socket to see it no longer valid already. WARNING: not always accurate for TCP connections.
         * Does not guarantee on most systems to tell if the server "really" went down,
         * but should be able to tell on Windows (and some other systems) if hte socket
         * has already been closed on the local side.
         * 
         * Tests if the input of the connection has been shutdown and then follows with a RG (resource gateway) ping
         * to the server.
         * @return true if socket is valid, false otherwise.
         */
        public boolean isValidRGSocket() {
            Socket socket = getSocket();
            if(socket == null) {
                return false; // socket is not valid;
            }
            boolean isValid = true;

            // The quick test runs without the write fallback, so the ping below is the only write
            // made for an unmarkable stream.
            if(!passesQuickTest(socket, false)) return false;

			try {
	            if (!sendRGPing(socket)){
	                isValid = false;
	            }				
			} catch (Exception e){
				isValid = false;
			}

            return isValid;
         }
        /**
         * Check if a connection is stale. will return true if the request is marked as BROKEN
         * or it was last active and time out limit unset or exceed.
         */
        public boolean isStale() {
            long current = System.currentTimeMillis();
            int keepalive = 0;
            boolean isBroken = false;
            
            try {
                // The socket's read timeout doubles as the keep-alive limit for the age check
                // below.
                keepalive = socket.getSoTimeout();
                OutputStream out = socket.getOutputStream();
                int bufsize = socket.getSendBufferSize();
                socket.setSendBufferSize(1); // force send no buffers ...
                out.write(13);
                out.write(10);
                out.flush();
                socket.setSendBufferSize(bufsize);
            } catch (Exception e){
                isBroken = true;
            }
            // This is the idle time since the wrapper was created, in milliseconds, narrowed to
            // int. For example, a socket wrapped 30000 ms ago with a 20000 ms SO_TIMEOUT is stale.
            int dur = (int)(current - lastUsed);
            
            // A keep-alive of 0, meaning infinite timeout, never expires by age. A socket with
            // that setting is stale only if the write fails.
            return  (isBroken || (keepalive > 0 && dur > (keepalive)));
        }
    }
}
