package com.wm.net.resources;

import com.wm.util.B2BListResourceBundle;

public class NetExceptionBundle extends B2BListResourceBundle
{
	/**
	 * Keys are decimal strings of message numbers under facility 64. The AUTH_REQUIRED text
	 * holds "Authorization Required", which the client context matches on.
	 */
	public static final String AUTH_REQUIRED = Integer.toString(101);
	public static final String SERVER_ERROR = Integer.toString(102);
	public static final String MAX_REDIRECTS = Integer.toString(103);

	public int getFacility(){ return 64; }

	public Object[][] getContents() { return contents; }

	static final Object[][] contents =
	{
		{AUTH_REQUIRED		, "Authorization Required: {0}"},
		{SERVER_ERROR		, "HTTP server error: {0}"},
		{MAX_REDIRECTS		, "Too many redirects: more than {0}"}
	};
}
