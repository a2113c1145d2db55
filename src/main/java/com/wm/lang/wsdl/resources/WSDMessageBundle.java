/*
 * Maps message IDs, held as decimal strings, to message templates whose {n} placeholders callers
 * fill in, and returns the table from getContents alongside a fixed facility code from
 * getFacility.
 */
package com.wm.lang.wsdl.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * WSD error messages.
 */
public class WSDMessageBundle extends B2BListResourceBundle {

	/**
	 * Define the set of message IDs. A message ID is a String object
	 * which uniquely identify a particular message.
	 */
	public static final String ELEMENT_AND_TYPE_CANNOT_COEXIST = String.valueOf(9101);
	/**
	 * Keys are built with String.valueOf, so a lookup must use the string "9102", not the int
	 * 9102.
	 */
	public static final String NOT_A_VALID_WSD = String.valueOf(9102);
	public static final String UNABLE_TO_PARSE = String.valueOf(9103);
	public static final String NOT_SUPPORT_REDEFINE = String.valueOf(9104);
	public static final String NODE_IS_NULL  = String.valueOf(9105);
	
	/**
	 * The template's single {0} receives the field's name.
	 */
	public static final String CANNOT_CONVERT_TABLE_TO_XSD = String.valueOf(9106);
	
	public static final String PORT_NULL_EXTENTED_ELEMENT = String.valueOf(9107);
	public static final String BASE_TYPE_IS_NULL = String.valueOf(9108);
	
	public static final String FILE_NOT_FOUND = String.valueOf(9109);
	public static final String INVALID_GENERATEXSD_PARAM = String.valueOf(9111);
	
	public static final String INVALID_SERVICE_SIGNATURE = String.valueOf(9112);
	
	public static final String WS_UNSUPPORTED_EXTENSION = String.valueOf(9113);
	
	/**
	 * Its template takes four arguments, {0} through {3}: attribute, element, base and URI.
	 */
	public static final String INVALID_URI_SYNTAX = String.valueOf(9114);
	
	/**
	 * Its ID falls outside the 9101 to 9114 range of the other keys, but its row sits in contents
	 * like the rest.
	 */
	public static final String WSI_ERROR_NAMESPACE = String.valueOf(9045);
	
	/**
	 * Each row pairs one ID constant above with its template text.
	 */
	static final Object[][] contents = {

		{
			ELEMENT_AND_TYPE_CANNOT_COEXIST, "Cannot specify both 'element' and 'type'."
		},
		{
			NOT_A_VALID_WSD, "{0}: not a valid web service description document"
		},
		{
			UNABLE_TO_PARSE, "{0}: invalid file, unable to parse root element"
		},
		{
			NOT_SUPPORT_REDEFINE, "Detected use of 'redefine' - webMethods Integration Server does not support it."
		},
		{
			NODE_IS_NULL, "Cannot find the specified Document Type or input/output parameter."
		},	
			
		{ 
			CANNOT_CONVERT_TABLE_TO_XSD, "Field {0} is multi-dimensional which cannot be converted to xsd without using SOAP_ARRAY"
		},
		{
			PORT_NULL_EXTENTED_ELEMENT, "Port {0} is missing required extended element. "
		},		
		{
			BASE_TYPE_IS_NULL, "SimpleType {0} does not have base type. "
		},	
		{
			FILE_NOT_FOUND, "The system cannot find {0}"
		},	
		{
			INVALID_GENERATEXSD_PARAM, "Element must be a document type, service, or specification"
		},
		{
			INVALID_SERVICE_SIGNATURE, "The service does not have a valid signature"
		},
		
		{
			WSI_ERROR_NAMESPACE, "A WS-I compliant Web Service Descriptor cannot contain a header or fault with a different namespace. Source: {0}"
		},
		{
			WS_UNSUPPORTED_EXTENSION, "Unknown ExtensibleElement ''{0}''"
		},
		{
			INVALID_URI_SYNTAX, "Invalid WSDL; URISyntaxException - Invalid URI found in the {0} attribute of the {1} element - BASE={2} URI={3}"
		}
	};

	 /**
	  * Has no setup to do, because contents is static and shared by every instance.
	  */
	 public WSDMessageBundle() {
	 }

	/**
	 * Get the subsystem to which this message bundle applies.
	 */
	public int getFacility() {
		// Returns the same code for every message in this bundle.
		return 92;
	}

	/**
	 * Returns an array of the contents of this ResourceBundle.
	 */
	public Object[][] getContents() {
		// Hands back the shared static array itself, so any change made to it is seen by every
		// instance.
		return contents;
	}
}
