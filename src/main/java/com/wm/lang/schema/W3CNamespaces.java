package com.wm.lang.schema;

import com.wm.util.Name;

/**
 * Namespace names shared by the schema and SOAP code.
 */
public class W3CNamespaces {

	/** Prefix bound to the default namespace */
	public static final String WEBM_DEFAULT_PREFIX_STRING = "wmns";
	/**
	 * Util and BuilderImpl compare WEBM_DEFAULT_NAMESPACE with ==, so code must pass this instance
	 * and not an equal Name. The prefix string is also the stem of the generated prefixes wmns1,
	 * wmns2, ...
	 */
	public static final Name WEBM_DEFAULT_PREFIX = Name.create(WEBM_DEFAULT_PREFIX_STRING);
	/**
	 * The namespace given to names that have none; the schema converter
	 * reads it as "no namespace".
	 */
	public static final Name WEBM_DEFAULT_NAMESPACE = Name.create("urn:wm:default-namespace");
}
