package com.wm.lang.xml;

/**
 * Thrown when an XML document cannot be loaded or walked.
 */
public class WMDocumentException extends Exception {
	private static final long serialVersionUID = 1L;

	public WMDocumentException(String message) {
		super(message);
	}

	/**
	 * Keeps the failure that led to this one as its cause.
	 */
	public WMDocumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
