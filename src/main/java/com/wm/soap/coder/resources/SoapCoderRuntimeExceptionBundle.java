/*
 * Holds the SOAP coder's error messages as one static table. Each key is the decimal string of a
 * numeric error code, and each value is the English template for that code. getContents hands this
 * single table to the parent bundle, and getFacility reports the fixed facility 76 next to these
 * keys.
 */
package com.wm.soap.coder.resources;

import com.wm.util.B2BListResourceBundle;

public class SoapCoderRuntimeExceptionBundle extends B2BListResourceBundle
{
	/**
	 * Keys are strings made from integers, so 9201 becomes "9201". A lookup finds a template only
	 * if the same constant is the first element of a row in contents.
	 */
	public static final String NO_ENCODING_STYLE = Integer.toString(9201);
	public static final String RUNTIME_EXCEPTION = Integer.toString(9202);
	public static final String NUMBER_FORMAT_EXCEPTION = Integer.toString(9203);
	public static final String TYPE_MISMATCH_DUPLICATES = Integer.toString(9204);
	public static final String NCNAME = Integer.toString(9205);
	public static final String NO_ENCODING_REGISTRY = Integer.toString(9206);
	public static final String NO_TYPE_CODER = Integer.toString(9208);
	public static final String CREATE_ARRAY = Integer.toString(9209);
	public static final String INVALID_ARRAY_TYPE = Integer.toString(9210);
	public static final String TYPE_MISMATCH_MISSING = Integer.toString(9211);
	public static final String TYPE_MISMATCH_EXTRAS = Integer.toString(9212);
	/**
	 * From this code on, {0} in the template holds the coder's name. With the argument
	 * "RPC/Literal", for example, the message begins "RPC/Literal Coder: decoding error".
	 */
	public static final String ILLEGAL_INPUT_PARAMETER_VALUE = Integer.toString(9220);
	public static final String NO_SOAP_BODY = Integer.toString(9221);
	public static final String NO_SOAPMSG_TO_ISDOC = Integer.toString(9222);
	public static final String CANT_CREATE_SOAP_MESSAGE = Integer.toString(9230);
	public static final String CANT_ADD_BODY_ELEMENT = Integer.toString(9231);
	public static final String NO_XMLSTR_TO_XMLDOC = Integer.toString(9232);
	public static final String NO_XMLDOC_FIRST_ELEMENT = Integer.toString(9233);
	public static final String NO_ISDOC_TO_XMLSTR = Integer.toString(9234);

	/** Return the facility code appropriate for this bundle.
	 * @return the facility code used by this bundle.
	 */
	public int getFacility(){ return 76; }
	
	/**
	 * Returns the static array itself, so every instance of the bundle serves the same rows.
	 */
	public Object[][] getContents() { return contents; }

	/**
	 * Each row is a pair of key and template, and {0} marks the one argument a template takes. The
	 * text can''t uses a doubled apostrophe, which java.text.MessageFormat renders as a single
	 * one. This field is declared after the key constants, so static initialization sets every key
	 * before the array is built. Moving it above them would fill the rows with null keys.
	 */
	static final Object[][] contents =
	{
		{NO_ENCODING_STYLE											, "SOAP Message Coder cannot decode message; no encoding style is specified"},
		{RUNTIME_EXCEPTION											, "SOAP Message Coder failure; a RuntimeException was thrown in the SOAP Coder"},
		{NUMBER_FORMAT_EXCEPTION								, "SOAP Message Coder cannot decode message; Invalid number {0}"},
		{TYPE_MISMATCH_DUPLICATES								, "SOAP Message Coder cannot encode output data; pipeline does not match output signature, duplicate variable {0} in pipeline"},
		{NCNAME															, "SOAP Message Coder cannot encode variable {0}; variable does not have a valid XML name"},
		{NO_ENCODING_REGISTRY												, "SOAP Message Coder error; no coder is registered for encoding style {0} "},
		{NO_TYPE_CODER											, "SOAP Message Coder cannot decode message; cannot determine type of element {0}"},
		{CREATE_ARRAY													, "SOAP Message Coder cannot decode message; unable to create array for arrayType attribute value {0}"},
		{INVALID_ARRAY_TYPE												, "SOAP Message Coder cannot decode message; arrayType attribute value {0} is malformed"},
		{TYPE_MISMATCH_MISSING							, "SOAP Message Coder cannot encode output data; pipeline does not match output signature, required variable {0} is missing"},
		{TYPE_MISMATCH_EXTRAS									, "SOAP Message Coder cannot encode output data; pipeline does not match output signature, extra variable {0} in pipeline"},
		{ILLEGAL_INPUT_PARAMETER_VALUE									, "{0} Coder: decoding error; illegal input parameter value(s)"},
		{NO_SOAP_BODY																 																									, "{0} Coder: decoding error; can''t get the SOAP Body from the SOAP Message"},
		{NO_SOAPMSG_TO_ISDOC												, "{0} Coder: decoding error; can''t convert SOAP Message to IS Document"},
		{CANT_CREATE_SOAP_MESSAGE												, "{0} Coder: encoding error; can''t create SOAP Message"},
		{CANT_ADD_BODY_ELEMENT													, "{0} Coder: encoding error; can''t add SOAP Body Element to SOAP Message"},
		{NO_XMLSTR_TO_XMLDOC											, "{0} Coder: encoding error; can''t convert XML String to XML Document"},
		{NO_XMLDOC_FIRST_ELEMENT											, "{0} Coder: encoding error; can''t get first element from XML Document"},
		{NO_ISDOC_TO_XMLSTR											, "{0} Coder: encoding error; can''t convert IS Document to XML String"}
	};
}
