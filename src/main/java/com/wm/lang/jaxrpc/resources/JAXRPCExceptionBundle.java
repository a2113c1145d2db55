package com.wm.lang.jaxrpc.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * JAX-RPC handler registry error messages.
 */
public class JAXRPCExceptionBundle extends B2BListResourceBundle {

	/**
	 * Message IDs. {0} is the handler's logical name; the init and destroy errors also get the
	 * cause as {1} and its message as {2}.
	 */
	public static final String JAX_HANDLER_ALREADY_REGISTERED = String.valueOf(9301);
	/**
	 * Numbers kept as strings because bundle keys are strings; 9302 becomes "9302".
	 */
	public static final String JAX_HANDLER_INIT_ERROR = String.valueOf(9302);
	public static final String JAX_HANDLER_NOT_REGISTERED = String.valueOf(9303);
	public static final String JAX_HANDLER_DESTROY_ERROR = String.valueOf(9304);

	/**
	 * The texts use only {0} and {2}; the cause passed as {1} does not appear in them.
	 */
	static final Object[][] contents = {
		{ JAX_HANDLER_ALREADY_REGISTERED, "JAX-RPC handler {0} is already registered" },
		{ JAX_HANDLER_INIT_ERROR, "JAX-RPC handler {0} could not be initialized: {2}" },
		{ JAX_HANDLER_NOT_REGISTERED, "JAX-RPC handler {0} is not registered" },
		{ JAX_HANDLER_DESTROY_ERROR, "JAX-RPC handler {0} could not be destroyed: {2}" }
	};

	public JAXRPCExceptionBundle() {
	}

	/**
	 * The facility that JAXHandlerRegistry logs these errors under.
	 */
	public int getFacility() {
		return 88;
	}

	public Object[][] getContents() {
		return contents;
	}
}
