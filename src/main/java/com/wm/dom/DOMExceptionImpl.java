package com.wm.dom;

import org.w3c.dom.DOMException;

/**
 * A DOMException whose message names its code, for the program's own DOM.
 */
public class DOMExceptionImpl extends DOMException {
	private static final long serialVersionUID = 1L;

	/** The code names, indexed by the DOMException code. */
	private static final String[] NAMES = {null, "INDEX_SIZE_ERR", "DOMSTRING_SIZE_ERR",
		"HIERARCHY_REQUEST_ERR", "WRONG_DOCUMENT_ERR", "INVALID_CHARACTER_ERR",
		"NO_DATA_ALLOWED_ERR", "NO_MODIFICATION_ALLOWED_ERR", "NOT_FOUND_ERR", "NOT_SUPPORTED_ERR",
		"INUSE_ATTRIBUTE_ERR", "INVALID_STATE_ERR", "SYNTAX_ERR", "INVALID_MODIFICATION_ERR",
		"NAMESPACE_ERR", "INVALID_ACCESS_ERR", "VALIDATION_ERR", "TYPE_MISMATCH_ERR"};

	public DOMExceptionImpl(short code) {
		// Only codes 1 to 17 have names; others print as the number. Example: 8 gives "DOM error
		// NOT_FOUND_ERR".
		super(code, "DOM error " + (code > 0 && code < NAMES.length ? NAMES[code] : String.valueOf(code)));
	}
}
