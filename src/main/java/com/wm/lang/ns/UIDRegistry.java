package com.wm.lang.ns;

import com.wm.util.QName;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide table of universal names: it maps the universal
 * (XML) name of a node to the node's namespace name. A Namespace
 * registers a node's universal name when it stores the node and removes
 * it when the node is deleted.
 */
public class UIDRegistry {

	/**
	 * A map shared by all threads. ConcurrentHashMap takes no null keys or values, which is why
	 * register and unregister skip a null argument.
	 */
	private static final ConcurrentHashMap<QName, NSName> names = new ConcurrentHashMap<QName, NSName>();

	/**
	 * @param uname a universal name
	 * @return the name of the node known under it, or null
	 */
	public static NSName find(QName uname) {
		return uname == null ? null : names.get(uname);
	}

	/**
	 * The same as find.
	 */
	public static NSName resolve(QName uname) {
		return find(uname);
	}

	/**
	 * Makes the universal name stand for the node name, replacing any
	 * earlier entry.
	 */
	public static void register(QName uname, NSName nsName) {
		if (uname != null && nsName != null)
			names.put(uname, nsName);
	}

	/**
	 * Removes the universal name if it still stands for the node name.
	 */
	public static void unregister(QName uname, NSName nsName) {
		// This is a two-argument remove, so it deletes only while the entry still maps to this
		// node name. An entry that another node registered later under the same universal name
		// stays.
		if (uname != null && nsName != null)
			names.remove(uname, nsName);
	}
}
