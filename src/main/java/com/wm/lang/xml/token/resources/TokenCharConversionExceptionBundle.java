package com.wm.lang.xml.token.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Character conversion error messages of the XML input buffers.
 */
public class TokenCharConversionExceptionBundle extends B2BListResourceBundle {

	/**
	 * The input's bytes are not valid in its character encoding; {0} is the reader's message.
	 */
	public static final String INCORRECT_CHAR_ENCODING = String.valueOf(9401);

	/**
	 * Each row pairs a key with its message pattern. {0} is filled from the reader's message.
	 */
	static final Object[][] contents = {
		{ INCORRECT_CHAR_ENCODING, "Incorrect character encoding in the input: {0}" }
	};

	public TokenCharConversionExceptionBundle() {
	}

	/**
	 * The facility that the input buffers log under.
	 */
	public int getFacility() {
		// The same facility for every message of this bundle.
		return 42;
	}

	public Object[][] getContents() {
		return contents;
	}
}
