/*
 * Signals that the server refused the user or the session; each constructor hands its arguments
 * unchanged to ServiceException.
 */
package com.wm.app.b2b.client;

/**
 * The server refused the user or the session.
 */
public class AccessException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public AccessException(String msg) {
        super(msg);
    }

    public AccessException(Throwable t) {
        super(t);
    }

    public AccessException(Class bundle, String key, String sourceId) {
        super(bundle, key, sourceId);
    }
}
