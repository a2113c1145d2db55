/*
 * Holds the message texts that ServiceException constructors look up by bundle class and key. The
 * constants name the keys, and getContents gives the table that pairs each key with its English
 * text.
 */
package com.wm.app.b2b.client.resources;

import com.wm.util.B2BListResourceBundle;

public class ServiceExceptionBundle extends B2BListResourceBundle
{
	/**
	 * Keys are decimal strings of message numbers under facility 36, the client. The
	 * SVC_SVR_UNREACHABLE text holds "Server unreachable", which the cluster failover matches on.
	 */
	public static final String SVC_FAILED_CLUSTER_INVOKE = Integer.toString(101);
	/**
	 * Integer.toString(102) yields the key "102".
	 */
	public static final String SVC_SVR_UNREACHABLE = Integer.toString(102);
	public static final String SVC_SESSION_EXPIRED = Integer.toString(103);
	/**
	 * BaseContext.checkConnection throws a ServiceException with this key and an empty source id
	 * while the context is not connected.
	 */
	public static final String SVC_CON_FIRST = Integer.toString(104);
	public static final String SVC_ALREADY_CONED = Integer.toString(105);
	public static final String SVC_INVALID_SVR_SETTING = Integer.toString(106);
	public static final String SVC_TRANSPORT_ERROR = Integer.toString(107);
	public static final String SVC_SVR_NOT_PARTNER = Integer.toString(108);
	public static final String SVC_NOT_IMPL = Integer.toString(109);

	/**
	 * AccessExceptionBundle reports the same facility, so both bundles number their messages under
	 * 36.
	 */
	public int getFacility(){ return 36; }

	public Object[][] getContents() { return contents; }

	/**
	 * A new key constant needs its own row here to have a text.
	 */
	static final Object[][] contents =
	{
		{SVC_FAILED_CLUSTER_INVOKE	, "Cluster invoke failed: no member of the cluster could run the service"},
		{SVC_SVR_UNREACHABLE		, "Server unreachable"},
		{SVC_SESSION_EXPIRED		, "Session expired: the server no longer knows this session"},
		{SVC_CON_FIRST			, "Not connected: connect to a server first"},
		{SVC_ALREADY_CONED		, "Already connected: disconnect first"},
		{SVC_INVALID_SVR_SETTING	, "Invalid server setting: no server given"},
		{SVC_TRANSPORT_ERROR		, "Transport error: the server sent no reply"},
		{SVC_SVR_NOT_PARTNER		, "The server is not the partner server of the installed licence"},
		{SVC_NOT_IMPL			, "Not implemented"}
	};
}
