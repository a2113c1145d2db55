package com.wm.app.b2b.client;

import com.wm.util.LocalizedException;
import com.wm.util.Values;

/**
 * A service call failed: the server sent an error back, or the call could not be made. An error
 * sent back by the server is a document with the keys $error (the text), $localizedError,
 * $errorType (the class name of the server's exception), $errorDump (its stack trace) and, when
 * a cluster member sends the call elsewhere, $redir (the "host:port" of that member).
 */
public class ServiceException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    /** when set, the text of this exception */
    String message;
    private String localizedMessage;
    private String errorType;
    private String errorDump;
    private String redir;
    private Throwable original;

    public ServiceException(Class bundle, String key, String sourceId) {
        super(bundle, key, sourceId);
    }

    public ServiceException(Throwable t) {
        // Keeps the local cause. errorType is then the local class name, not a server one.
        super(t);
        original = t;
        errorType = t.getClass().getName();
    }

    public ServiceException(String msg) {
        super(msg);
    }

    /**
     * From an error document sent back by the server.
     */
    public ServiceException(Values error) {
        // Missing keys give null. A null $error falls back to the superclass message.
        this(error.getString("$error"), error.getString("$localizedError"), error.getString("$errorType"),
             error.getString("$errorDump"), error);
    }

    public ServiceException(String msg, String localizedMsg, String errorType, String errorDump, Values error) {
        super(msg);
        // Only this constructor sets message. The other constructors leave it null, so getMessage
        // uses the superclass text.
        message = msg;
        localizedMessage = localizedMsg;
        this.errorType = errorType;
        this.errorDump = errorDump;
        // $redir is read only from a server error document. It stays null for every other
        // constructor.
        if (error != null)
            redir = error.getString("$redir");
    }

    public String getMessage() {
        return message != null ? message : super.getMessage();
    }

    public String getLocalizedMessage() {
        // Without a localized text, the plain message is used.
        return localizedMessage != null ? localizedMessage : getMessage();
    }

    /** The class name of the exception behind this one, on the server or here. */
    public String getErrorType() {
        return errorType;
    }

    /** The server's stack trace, when it sent one. */
    public String getErrorDump() {
        return errorDump;
    }

    /** The "host:port" the server redirected the call to, or null. */
    public String getRedir() {
        return redir;
    }

    public Throwable getOriginalException() {
        return original;
    }
}
