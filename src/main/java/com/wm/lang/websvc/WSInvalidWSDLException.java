package com.wm.lang.websvc;

import com.wm.lang.websvc.resources.NSWebsvcExceptionBundle;
import com.wm.util.LocalizedException;

/**
 * Thrown when a WSDL does not meet the requirements
 * of the web service support.
 */
public class WSInvalidWSDLException extends LocalizedException {

    /**
     * Fixed version id keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Message bundles are looked up through this loader instead of the caller's, so the resources
     * are found wherever the exception is thrown.
     */
    public static final ClassLoader _classLoader = NSWebsvcExceptionBundle.class.getClassLoader();
    /**
     * Constructs an exception using a single value to substitute in the
     * message
     */
    public WSInvalidWSDLException(String bundleBaseName, String bundleKey, String substitution) {
        super(bundleBaseName, bundleKey, substitution, _classLoader);
    }

    /**
     * Constructs an exception using  an array of values to substitute in the
     * message
     */

    public WSInvalidWSDLException(String bundleBaseName, String bundleKey, Object[] substitutions) {
        super(bundleBaseName, bundleKey, substitutions, _classLoader);
    }

    /**
     * Constructs an exception using  an array of values to substitute in the
     * message
     */
    public WSInvalidWSDLException(String bundleBaseName, String bundleKey, Throwable t, Object[] substitutions) {
        super(bundleBaseName, bundleKey, t, substitutions, _classLoader);
    }
}
