package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmElement;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A schema node: a compiled XML schema stored in the namespace.
 */
public class NSSchema extends NSNode implements Schema {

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

	// The compiled schema: the global components of its target namespace.

	protected String targetNamespace;
	/**
	 * NSSchema does not override getValues or getAsData, so the compiled schema is not part of its
	 * Values form. A schema rebuilt by NSNode.create starts with these empty collections.
	 */
	protected IData uriPrefixPairs = IDataFactory.create();
	protected Vector<WmElement> elements = new Vector<WmElement>();
	protected Vector<ContentType> types = new Vector<ContentType>();

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(String tns) {
		targetNamespace = tns;
	}

	/**
	 * @return the namespace declarations of the schema documents, each
	 * namespace URI with its prefix
	 */
	public IData getURIReferencePrefixPairs() {
		return uriPrefixPairs;
	}

	public void addURIReferencePrefixPair(String uri, String prefix) {
		IDataUtil.put(uriPrefixPairs.getCursor(), uri, prefix);
	}

	public void addElement(WmElement element) {
		elements.add(element);
	}

	/**
	 * This is a linear search in insertion order; when names repeat, the first element added wins.
	 */
	public WmElement getElement(String ncname) {
		for (WmElement e : elements)
			if (e.getName().equals(ncname))
				return e;
		return null;
	}

	public WmElement[] getElements() {
		// The returned array is a copy; the vector itself stays private to the schema.
		return elements.toArray(new WmElement[elements.size()]);
	}

	public void addType(ContentType type) {
		types.add(type);
	}

	/**
	 * The enumeration runs over the live vector, not a snapshot.
	 */
	public Enumeration types() {
		return types.elements();
	}

	public WmComplexType getComplexType(String ncname) {
		// ncname must not be null, since equals is called on it. A complex and a simple type may
		// share a name, because each lookup filters by class.
		for (ContentType t : types)
			if (t instanceof WmComplexType && ncname.equals(t.getName()))
				return (WmComplexType)t;
		return null;
	}

	public SimpleType getSimpleType(String ncname) {
		for (ContentType t : types)
			if (t instanceof SimpleType && ncname.equals(t.getName()))
				return (SimpleType)t;
		return null;
	}
}
