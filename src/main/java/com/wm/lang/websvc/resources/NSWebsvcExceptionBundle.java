/*
 * Maps message keys to the text of web service descriptor errors, filling the {0}-style
 * placeholders in argument order.
 */
package com.wm.lang.websvc.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the web service descriptors (com.wm.lang.websvc and NSWSDescriptor).
 */
public class NSWebsvcExceptionBundle extends B2BListResourceBundle
{
	/**
	 * The keys are the message numbers turned into strings.
	 */
	public static final String WSDL_GENERATION_EXCEPTION = Integer.toString(9301);
	public static final String WSDL_ATTRIBUTE_NOT_FOUND_EXCEPTION = Integer.toString(9302);

	public int getFacility(){ return 93; }

	public Object[][] getContents() { return contents; }

	static final Object[][] contents =
	{
		{WSDL_GENERATION_EXCEPTION		, "Cannot generate the WSDL of web service descriptor {0}: {1}"},
		{WSDL_ATTRIBUTE_NOT_FOUND_EXCEPTION	, "Attribute {0} of {1} is missing in operation {2} of binding {3}"},
	};
}
