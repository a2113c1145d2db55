package com.wm.lang.ns;

import com.wm.util.LocalizedException;

/**
 * A failed namespace operation; its text comes from a bundle and a key.
 */
public class NSException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param bundle the bundle class that holds the message
	 * @param key the message key
	 * @param src the source of the error, may be ""
	 * @param subs the message arguments
	 */
	public NSException(Class bundle, String key, String src, Object[] subs) {
		// Nothing is kept here; LocalizedException holds the bundle, key, source and arguments.
		super(bundle, key, src, subs);
	}
}
