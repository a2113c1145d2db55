package com.wm.security;

/**
 * The SSL client credentials (key and certificate chain) in use on each thread. A client saves
 * the current ones, sets its own for a call, and restores them afterwards.
 */
public class TrustManager {

    private static final ThreadLocal<Object> keyAndChain = new ThreadLocal<Object>();

    public static Object getKeyAndChain() {
        return keyAndChain.get();
    }

    public static void setKeyAndChain(Object credentials) {
        keyAndChain.set(credentials);
    }
}
