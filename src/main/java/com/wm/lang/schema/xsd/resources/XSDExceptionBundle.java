package com.wm.lang.schema.xsd.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Error messages of the schema source collector (XSDSourceBuilder). {0} is the URL of the schema
 * document.
 */
public class XSDExceptionBundle extends B2BListResourceBundle {

	/**
	 * Keys are the numbers as strings, such as "9001"; each must stay unique within contents.
	 */
	public static final String FILE_NOT_FOUND = String.valueOf(9001);
	public static final String UNABLE_TO_PARSE = String.valueOf(9002);
	public static final String NOT_A_VALID_SCHEMA = String.valueOf(9003);
	public static final String MISMATCHED_INCLUDE = String.valueOf(9004);
	public static final String IDENTICAL_IMPORT = String.valueOf(9005);
	public static final String MISMATCHED_IMPORT = String.valueOf(9006);

	/**
	 * Each row pairs a key with its message; every message takes the schema URL as its only
	 * argument, {0}.
	 */
	static final Object[][] contents = {
		{FILE_NOT_FOUND, "Schema file not found: {0}"},
		{UNABLE_TO_PARSE, "Unable to parse {0}: it holds no XML element"},
		{NOT_A_VALID_SCHEMA, "{0} is not a valid XML schema: its root element is not a schema element"},
		{MISMATCHED_INCLUDE, "The targetNamespace of {0} does not match the namespace of the schema that includes or redefines it"},
		{IDENTICAL_IMPORT, "The targetNamespace of imported schema {0} is the same as the namespace of the schema that imports it"},
		{MISMATCHED_IMPORT, "The targetNamespace of imported schema {0} does not match the namespace of its import"},
	};

	public XSDExceptionBundle() {
	}

	/**
	 * The schema tools report under the facility of the WSDL and schema messages.
	 */
	public int getFacility() {
		return 92;
	}

	public Object[][] getContents() {
		return contents;
	}
}
