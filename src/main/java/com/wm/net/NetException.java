package com.wm.net;

import com.wm.util.LocalizedMessage;

import java.io.IOException;

/**
 * An HTTP failure whose text comes from a bundle key, with one argument (for example the reason
 * phrase of the response).
 */
public class NetException extends IOException {

	private static final long serialVersionUID = 1L;

	public NetException(Class bundle, String key, String sourceId, String arg) {
		super(new LocalizedMessage(bundle, key, sourceId, arg).getLocalizedMessage());
	}
}
