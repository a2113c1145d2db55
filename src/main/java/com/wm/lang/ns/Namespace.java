package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.lang.ns.resources.NSExceptionBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-memory store of namespace nodes, keyed by their names. Storing a
 * node creates the interfaces (folders) its name passes through, records
 * its package and registers its universal name with UIDRegistry.
 * Deleting an interface deletes everything inside it.
 */
public class Namespace {

	private final Map<NSName, NSNode> nodes = new LinkedHashMap<NSName, NSNode>();
	private final Map<String, NSPackage> packages = new LinkedHashMap<String, NSPackage>();
	private final NSInterface root;

	public Namespace() {
		root = new NSInterface(this, null, NSName.create(""));
		// The root is stored under the empty name. Top-level nodes, whose parent is "", therefore
		// find it, and store never tries to create it.
		nodes.put(root.getNSName(), root);
	}

	/**
	 * @return the root interface, whose name is empty
	 */
	public NSInterface getRootNode() {
		return root;
	}

	/**
	 * @param name node name
	 * @return the node stored under the name, or null
	 */
	public synchronized NSNode getNode(NSName name) {
		return name == null ? null : nodes.get(name);
	}

	public synchronized boolean nodeExists(NSName name) {
		return name != null && nodes.containsKey(name);
	}

	/**
	 * Stores a new node.
	 * @param node the node
	 * @return the stored node's data
	 * @throws NSException when the node has no name or the name is taken
	 */
	public synchronized IData makeNode(NSNode node) throws NSException {
		NSName name = node.getNSName();
		if (name == null)
			throw new NSException(NSExceptionBundle.class, NSExceptionBundle.NODE_NO_NAME, "", null);
		if (nodes.containsKey(name))
			throw new NSException(NSExceptionBundle.class, NSExceptionBundle.NODE_EXISTS, "", new Object[] {name});
		store(node);
		return node.getAsData();
	}

	/**
	 * Stores a node, replacing any node of the same name.
	 * @param node the node
	 * @param doUnlock whether a lock held on the node is to be released;
	 * this store keeps no locks
	 */
	public synchronized void putNode(NSNode node, boolean doUnlock) {
		// The old node's universal name is unregistered before the replacement registers its own,
		// so a changed universal name leaves no stale entry.
		NSNode old = nodes.get(node.getNSName());
		if (old != null)
			UIDRegistry.unregister(old.getUniversalName(), old.getNSName());
		store(node);
	}

	/**
	 * Stores a record as a new document type.
	 * @param record the record
	 * @return false when its name is already taken
	 * @throws NSException when the record has no name
	 */
	public synchronized boolean registerRecord(NSRecord record) throws NSException {
		// A taken name returns false instead of raising NODE_EXISTS. A null name still reaches
		// makeNode, which throws NODE_NO_NAME.
		if (record.getNSName() != null && nodes.containsKey(record.getNSName()))
			return false;
		makeNode(record);
		return true;
	}

	/**
	 * Removes a node and, for an interface, every node inside it.
	 * @param node the node
	 * @throws NSException when no node of that name is stored
	 */
	public synchronized void deleteNode(NSNode node) throws NSException {
		NSName name = node.getNSName();
		if (name == null || !nodes.containsKey(name))
			throw new NSException(NSExceptionBundle.class, NSExceptionBundle.NODE_NOT_FOUND, "", new Object[] {name});
		String inside = name.getFullName();
		// Removing through the iterator is what allows deleting while walking the map.
		for (Iterator<NSNode> it = nodes.values().iterator(); it.hasNext(); ) {
			NSNode n = it.next();
			String full = n.getNSName().getFullName();
			// The separator after the prefix matters. Deleting "a.b" removes "a.b.c" and "a.b:x"
			// but not "a.bc".
			if (full.equals(inside) || (name.isInterface() && (full.startsWith(inside + ".") || full.startsWith(inside + ":")))) {
				UIDRegistry.unregister(n.getUniversalName(), n.getNSName());
				it.remove();
			}
		}
	}

	/**
	 * Lists the nodes directly inside an interface.
	 * @param ifc the interface; null for the root
	 * @param pkg only nodes of this package; null for all
	 * @param types only nodes of these types; null for all
	 * @return the nodes, in the order they were stored
	 */
	public synchronized NSNode[] getNodes(NSInterface ifc, NSPackage pkg, NSType[] types) {
		NSName parent = ifc == null ? root.getNSName() : ifc.getNSName();
		ArrayList<NSNode> list = new ArrayList<NSNode>();
		for (NSNode n : nodes.values()) {
			// Only direct children pass: "a.b:c" is listed under "a.b", not under "a". The root
			// has no parent and is never listed.
			if (!parent.equals(n.getNSName().getParent()))
				continue;
			if (pkg != null && !pkg.equals(n.getPackage()))
				continue;
			boolean typeOk = types == null;
			// A null types array accepts every type, and an empty one accepts none. == works
			// because types are interned.
			for (int i = 0; !typeOk && i < types.length; i++)
				typeOk = types[i] == n.getNodeTypeObj();
			if (typeOk)
				list.add(n);
		}
		return list.toArray(new NSNode[list.size()]);
	}

	/**
	 * @return the package of that name, or null
	 */
	public synchronized NSPackage getPackage(String name) {
		return packages.get(name);
	}

	/**
	 * @return the package of that name, created when it is new
	 */
	public synchronized NSPackage createPackage(String name) {
		NSPackage pkg = packages.get(name);
		if (pkg == null) {
			pkg = new NSPackage(this, name);
			packages.put(name, pkg);
		}
		return pkg;
	}

	public synchronized NSPackage[] getAllPackages() {
		return packages.values().toArray(new NSPackage[packages.size()]);
	}

	private void store(NSNode node) {
		NSName name = node.getNSName();
		NSName parent = name.getParent();
		// Missing interfaces are created up the chain. Storing "a.b:c" creates "a.b", which in
		// turn creates "a". Each gets the stored node's package.
		if (parent != null && !nodes.containsKey(parent))
			store(new NSInterface(this, node.getPackage(), parent));
		// The first package instance stored for a name is kept, and later ones with that name are
		// not stored.
		if (node.getPackage() != null && !packages.containsKey(node.getPackage().getName()))
			packages.put(node.getPackage().getName(), node.getPackage());
		// Parents are inserted before the node. Replacing an existing name keeps that entry's
		// original place in the map order.
		nodes.put(name, node);
		UIDRegistry.register(node.getUniversalName(), name);
	}
}
