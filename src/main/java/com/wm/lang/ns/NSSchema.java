package com.wm.lang.ns;

/**
 * A schema node: a compiled XML schema stored in the namespace.
 */
public class NSSchema extends NSNode {

	/** Node type of schemas */
	public static final NSType TYPE = NSType.create("schema");

	/**
	 * @param ns namespace of the schema
	 * @param pkg package of the schema
	 * @param name schema name
	 */
	public NSSchema(Namespace ns, NSPackage pkg, NSName name) {
		super(ns, pkg, name, TYPE);
	}
}
