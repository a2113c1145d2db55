package com.wm.app.b2b.client.resources;

import com.wm.util.B2BListResourceBundle;

public class AccessExceptionBundle extends B2BListResourceBundle
{
	/** Keys are decimal strings of message numbers under facility 36, the client. */
	public static final String NOT_AUTH_USE_SERVER = Integer.toString(201);

	/**
	 * The same facility as ServiceExceptionBundle.
	 */
	public int getFacility(){ return 36; }

	public Object[][] getContents() { return contents; }

	/**
	 * Each row pairs a key with its text. A new constant needs its row here.
	 */
	static final Object[][] contents =
	{
		{NOT_AUTH_USE_SERVER		, "Not authorized to use the server"}
	};
}
