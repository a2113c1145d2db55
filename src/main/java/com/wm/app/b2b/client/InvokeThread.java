package com.wm.app.b2b.client;

import com.wm.util.Values;

/**
 * Runs one service call of a context on its own thread; getValues() waits for it and gives the
 * output or throws the call's exception.
 */
public class InvokeThread extends Thread {

    private final BaseContext context;
    private final String ifc;
    private final String svc;
    private final Values in;
    private Values out;
    private ServiceException error;

    public InvokeThread(BaseContext context, String ifc, String svc, Values in) {
        super("InvokeThread " + ifc + ":" + svc);
        this.context = context;
        this.ifc = ifc;
        this.svc = svc;
        this.in = in;
    }

    /**
     * RuntimeExceptions are wrapped so getValues can rethrow them. An Error is not caught, so it
     * leaves both out and error null, and getValues then returns null.
     */
    public void run() {
        try {
            out = context.invoke(ifc, svc, in);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e);
        }
    }

    public Values getValues() throws ServiceException, InterruptedException {
        // join() makes the writes to out and error made by run visible here.
        join();
        if (error != null)
            throw error;
        return out;
    }
}
