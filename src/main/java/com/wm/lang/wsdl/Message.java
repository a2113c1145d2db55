package com.wm.lang.wsdl;

import com.wm.lang.ns.NSRecord;
import com.wm.util.QName;

import java.util.ArrayList;

/**
 * A message of a WSD: either parts read from a schema, or a record whose
 * fields become the parts. For a record, the generator records the
 * element and type name it gave each field (getPartInfoFromRecord).
 */
public class Message {

	private QName _name;
	private Part[] _parts;
	private NSRecord _record;
	private String _typeNameURI;
	/**
	 * One {element name, type name} pair per record field. It starts empty, never null, until the
	 * generator fills it.
	 */
	private ArrayList<QName[]> _partInfo = new ArrayList<QName[]>();

	private Message(QName name, Part[] parts) {
		_name = name;
		_parts = parts;
	}

	/**
	 * @param name the message name
	 * @param parts the parts read from a schema, or null for a message made of a record
	 */
	public static Message create(QName name, Part[] parts) {
		return new Message(name, parts);
	}

	public QName getName() {
		return _name;
	}

	/**
	 * @return the parts read from a schema, or null
	 */
	public Part[] getParts() {
		return _parts;
	}

	public Part getPart(String name) {
		// A record message has no parts, so it never finds one; the first part of that name wins.
		for (int i = 0; _parts != null && i < _parts.length; i++) {
			if (_parts[i].getName().equals(name))
				return _parts[i];
		}
		return null;
	}

	public NSRecord getNSRecord() {
		return _record;
	}

	public void setNSRecord(NSRecord record) {
		_record = record;
	}

	/**
	 * @return the namespace of the types generated for the record
	 */
	public String getTypeNameURI() {
		return _typeNameURI;
	}

	public void setTypeNameURI(String uri) {
		_typeNameURI = uri;
	}

	/**
	 * The generator writes the same types for RPC and document, encoded and literal messages
	 * (arrays SOAP-encoded); the descriptor turns them literal where its binders need it.
	 */
	public void setUseSoapRpc(boolean rpc) {
	}

	/**
	 * See setUseSoapRpc.
	 */
	public void setUseSoapLiteral(boolean literal) {
	}

	/**
	 * @return for each field of the record, {element name, type name}, as generated
	 */
	public ArrayList<QName[]> getPartInfoFromRecord() {
		// The list itself is returned, so the generator adds its pairs to it in place.
		return _partInfo;
	}
}
