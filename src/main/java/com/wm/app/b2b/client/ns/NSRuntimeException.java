package com.wm.app.b2b.client.ns;

import com.wm.app.b2b.client.ServiceException;

/**
 * The failure of a remote namespace call. NSQuery overrides the methods of Namespace, which
 * declare no ServiceException, so it throws this unchecked carrier; Query rethrows se.
 */
public class NSRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** the server's error */
    public ServiceException se;

    public NSRuntimeException(ServiceException se) {
        // Takes se's message, so a log shows the server's text; se is also the cause.
        super(se.getMessage(), se);
        this.se = se;
    }
}
