package com.wm.lang.ns;

/**
 * An interface (folder) node: it holds the nodes whose names start with
 * its own name.
 */
public class NSInterface extends NSNode {

	/** Node type of interfaces */
	public static final NSType TYPE = NSType.create("interface");

	/**
	 * @param ns namespace of the interface
	 * @param pkg package of the interface
	 * @param name interface name, "folder.sub"
	 */
	public NSInterface(Namespace ns, NSPackage pkg, NSName name) {
		// Interfaces are created with a null package when NSNode.create rebuilds one, and
		// Namespace.store creates them with the package of the node that needed them.
		super(ns, pkg, name, TYPE);
	}

	/**
	 * Lists the nodes directly inside this interface.
	 * @param pkg only nodes of this package; null for all
	 * @param types only nodes of these types; null for all
	 * @return the nodes, in the order they were stored
	 */
	public NSNode[] getNodes(NSPackage pkg, NSType[] types) {
		// Only direct children count: a node is listed when its parent name equals this
		// interface's name.
		return ns.getNodes(this, pkg, types);
	}
}
