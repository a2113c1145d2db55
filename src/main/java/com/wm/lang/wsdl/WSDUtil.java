package com.wm.lang.wsdl;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.conv.Converter;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.Locale;
import java.util.Vector;

/**
 * Generates the document types of WSDL messages from the schemas of the
 * WSDL's types section, one field per message part.
 */
public class WSDUtil {

	private NSSchema[] _schemas;
	private Vector<NSNode> _nodesPersisted;

	/**
	 * @param schemas the compiled schemas of the WSDL's types
	 * @param nodesPersisted receives the records that generation stores in the namespace
	 */
	public WSDUtil(NSSchema[] schemas, Vector<NSNode> nodesPersisted) {
		_schemas = schemas;
		_nodesPersisted = nodesPersisted;
	}

	/**
	 * Generates the document type folder:name with a field for each part: the element of an
	 * element part, or a field of the type of a type part, named after the part. Parts of an
	 * RPC/encoded message carry NCName-encoded names, which are decoded.
	 * @return true when the document type exists afterwards
	 */
	public boolean genRecords(String name, String[] partNames, QName[] types, QName[] elements, Namespace ns, NSPackage pkg,
			String folder, String attrPrefix, boolean verbose, Locale locale, boolean rpcEnc) throws Exception {
		// partNames drives the loop. types and elements are read at the same index, so when given
		// they must be at least as long.
		for (int i = 0; partNames != null && i < partNames.length; i++) {
			Values result = null;
			// An element takes precedence over a type for the same part. A part with neither adds
			// no field.
			if (elements != null && elements[i] != null)
				result = Converter.wsdlConvert(ns, pkg, folder, name, null, attrPrefix, _schemas, elements[i], verbose, locale, rpcEnc, null);
			else if (types != null && types[i] != null)
				result = Converter.wsdlConvertFromType(ns, pkg, folder, name, partNames[i], attrPrefix, _schemas, types[i], verbose, locale, rpcEnc, null);
			Object recs = result == null ? null : result.get(Converter.NS_RECORDS);
			// Records are collected only when the caller gave a list to collect them into.
			if (recs instanceof NSRecord[] && _nodesPersisted != null) {
				// a record merged into one of the same name is kept as the namespace's node
				NSRecord[] list = (NSRecord[])recs;
				for (int r = 0; r < list.length; r++) {
					NSNode node = ns.getNode(list[r].getNSName());
					// Duplicates are skipped, so a record shared by several parts is listed once.
					if (node != null && !_nodesPersisted.contains(node))
						_nodesPersisted.add(node);
				}
			}
		}
		// Also true when the document type existed before, including when there were no parts at
		// all.
		return ns.getNode(NSName.create(folder, name)) != null;
	}
}
