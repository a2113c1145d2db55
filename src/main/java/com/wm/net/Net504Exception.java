package com.wm.net;

/**
 * A 504 Gateway Timeout answer.
 */
public class Net504Exception extends NetException {

	private static final long serialVersionUID = 1L;

	public Net504Exception(Class bundle, String key, String sourceId, String arg) {
		super(bundle, key, sourceId, arg);
	}
}
