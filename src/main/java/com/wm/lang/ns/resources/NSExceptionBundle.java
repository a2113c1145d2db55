/*
 * Gives the namespace store's error messages as a resource bundle whose keys are numbers in text
 * form; a {0} slot takes the node name where one is needed.
 */
package com.wm.lang.ns.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the namespace store (com.wm.lang.ns.Namespace).
 */
public class NSExceptionBundle extends B2BListResourceBundle
{
	public static final String NODE_EXISTS = Integer.toString(7101);
	public static final String NODE_NOT_FOUND = Integer.toString(7102);
	public static final String NODE_NO_NAME = Integer.toString(7103);

	public int getFacility(){ return 71; }

	public Object[][] getContents() { return contents; }

	/**
	 * Each row pairs one of the keys above with its message; getContents returns this array
	 * itself.
	 */
	static final Object[][] contents =
	{
		{NODE_EXISTS		, "Namespace node {0} already exists"},
		{NODE_NOT_FOUND		, "Namespace node {0} does not exist"},
		{NODE_NO_NAME		, "Namespace node has no name"},
	};
}
