package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * A node of the namespace: a named, typed element that belongs to a
 * package. Every node converts to and from Values (getValues/setValues)
 * and IData (getAsData/setFromData), so that it can be stored or sent to
 * a server and rebuilt there with create.
 * <p>
 * The constructors that take Values or IData call the overridden
 * setValues or setFromData. A subclass field that one of those methods
 * sets must therefore have no initializer, or the initializer would undo
 * what the constructor restored.
 */
public class NSNode implements ValuesCodable, IDataPortable {

	/** Key of the full node name */
	public static final String KEY_NSNAME = "node_nsName";
	/** Key of the node type */
	public static final String KEY_NSTYPE = "node_type";
	/** Key of the package name */
	public static final String KEY_PACKAGE = "node_pkg";
	/** Keys of the universal name (namespace and local name) */
	public static final String KEY_UNIVERSAL_NS = "node_universalNs";
	public static final String KEY_UNIVERSAL_LOCAL = "node_universalLocal";

	protected Namespace ns;
	protected NSName nsName;
	protected NSPackage pkg;
	protected NSType type;
	protected QName universalName;

	/**
	 * @param ns the namespace that holds the node
	 * @param pkg the package of the node
	 * @param nsName the node name
	 * @param type the node type
	 */
	protected NSNode(Namespace ns, NSPackage pkg, NSName nsName, NSType type) {
		this.ns = ns;
		this.pkg = pkg;
		this.nsName = nsName;
		this.type = type;
	}

	/**
	 * Restores a node from its IData form through the (overridden) setFromData.
	 */
	protected NSNode(Namespace ns, IData data) {
		this.ns = ns;
		setFromData(data);
	}

	/**
	 * Restores a node from its Values form through the (overridden) setValues.
	 */
	protected NSNode(Namespace ns, Values values) {
		this.ns = ns;
		setValues(values);
	}

	/**
	 * Builds the node that a Values or IData form describes, of the class
	 * its type names: interface, record, service, schema or trigger.
	 * Other types give a plain NSNode with the common fields.
	 * @param ns namespace the node belongs to
	 * @param data the node's Values or IData
	 * @return the node, or null for null data
	 */
	public static NSNode create(Namespace ns, IData data) {
		if (data == null)
			return null;
		// Values and IData forms are read the same way, through one Values view.
		Values v = Values.use(data);
		NSType t = NSType.create(v.getString(KEY_NSTYPE));
		NSNode node;
		// == is correct here because NSType.create returns the one interned instance for each
		// text.
		if (t == NSRecord.TYPE)
			return NSField.create(ns, v);
		else if (t == NSWSDescriptor.TYPE)
			return NSWSDescriptor.create(ns, v);
		else if (t == NSInterface.TYPE)
			node = new NSInterface(ns, null, null);
		else if (t == NSService.TYPE)
			node = new NSService(ns, null, null, null);
		else if (t == NSSchema.TYPE)
			node = new NSSchema(ns, null, null);
		else if (t == NSTrigger.TYPE)
			node = new NSTrigger(ns, null, null, null);
		else
			node = new NSNode(ns, null, null, t);
		// The nodes above were built with null arguments. The overridden setValues fills in both
		// the common fields and the subclass fields, such as service type or signature.
		node.setValues(v);
		return node;
	}

	public Namespace getNamespace() {
		return ns;
	}

	public NSName getNSName() {
		return nsName;
	}

	public void setNSName(NSName nsName) {
		this.nsName = nsName;
	}

	public NSPackage getPackage() {
		return pkg;
	}

	public void setPackage(NSPackage pkg) {
		this.pkg = pkg;
	}

	public NSType getNodeTypeObj() {
		return type;
	}

	/**
	 * @return the universal (XML) name under which the node is known
	 * outside the namespace, or null
	 */
	public QName getUniversalName() {
		return universalName;
	}

	public void setUniversalName(QName universalName) {
		this.universalName = universalName;
	}

	/**
	 * @return the node's common fields: name, type, package and universal name
	 */
	public Values getValues() {
		return nodeValues();
	}

	public void setValues(Values values) {
		setNodeValues(values);
	}

	/**
	 * @return the node's common fields as IData
	 */
	public IData getAsData() {
		return nodeValues();
	}

	public void setFromData(IData data) {
		setNodeValues(Values.use(data));
	}

	public String toString() {
		return nsName == null ? "" : nsName.toString();
	}

	private Values nodeValues() {
		// Absent fields are written as null values, so every key is always present.
		return new Values(new Object[][] {
			{KEY_NSNAME, nsName == null ? null : nsName.getFullName()},
			{KEY_NSTYPE, type == null ? null : type.getType()},
			{KEY_PACKAGE, pkg == null ? null : pkg.getName()},
			{KEY_UNIVERSAL_NS, universalName == null ? null : universalName.getNamespace()},
			{KEY_UNIVERSAL_LOCAL, universalName == null ? null : universalName.getNCName()}
		});
	}

	private void setNodeValues(Values values) {
		if (values == null)
			return;
		// A missing name key leaves the node with no name, not with its old one.
		nsName = NSName.create(values.getString(KEY_NSNAME));
		NSType t = NSType.create(values.getString(KEY_NSTYPE));
		// A missing type keeps the type the constructor set, so a subclass keeps its own TYPE.
		if (t != null)
			type = t;
		String p = values.getString(KEY_PACKAGE);
		// The package is looked up in the namespace so that nodes share its instance. An unknown
		// name gets a new package, which the namespace registers only when the node is stored.
		pkg = null;
		if (p != null) {
			pkg = ns == null ? null : ns.getPackage(p);
			if (pkg == null)
				pkg = new NSPackage(ns, p);
		}
		String local = values.getString(KEY_UNIVERSAL_LOCAL);
		// A universal name is restored only when its local part is present. The namespace part may
		// be null.
		universalName = local == null ? null : QName.create(values.getString(KEY_UNIVERSAL_NS), local);
	}

	/**
	 * Turns a list read back from Values or IData (an array of IData,
	 * which includes Values[]) into Values.
	 */
	static Values[] toValuesArray(Object o) {
		// Anything other than an IData array, including null, reads as an empty list. Null entries
		// stay null.
		if (!(o instanceof IData[]))
			return new Values[0];
		IData[] in = (IData[])o;
		Values[] out = new Values[in.length];
		for (int i = 0; i < in.length; i++)
			out[i] = in[i] == null ? null : Values.use(in[i]);
		return out;
	}
}
