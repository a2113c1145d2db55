package com.wm.lang.wsdl.generator;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.WSD;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.xsd.coder.XSDWriter;
import com.wm.xsd.component.Namespaces;
import com.wm.xsd.component.XSComponentFactory;

import java.util.HashMap;

/**
 * Writes the types of a WSD's record messages as XML schemas, in the types
 * section of a WSDL, through the XSD writer. Each record becomes a complex
 * type named after its message, with its array fields SOAP-encoded
 * (ArrayOf...) so that RPC parts can refer to them; a record field of a
 * message also gets a complex type of its own, named after the field, for
 * the part that RPC bindings make of it. A name taken by a different type
 * is numbered; the renamed names are reported under DUPLICATES_RESOLVED.
 */
public class WSDGenerator {

	public static final String KEY_SOURCE = "source";
	public static final String KEY_DUPLICATES_RESOLVED = "DUPLICATES_RESOLVED";

	private String _ns;
	private XSDWriter _writer;
	private HashMap<String, Values> _types;
	private HashMap<QName, QName> _renamed;

	public WSDGenerator() {
	}

	/**
	 * @param wsd the messages, all of one namespace (their type name URI)
	 * @param nswsd the descriptor, whose namespace declarations give the schemas' prefixes
	 * @param typesOnly true: the WSDL holds the types section only, the descriptor writes the rest
	 * @return "source", the WSDL text, and "DUPLICATES_RESOLVED", renamed type name to original
	 */
	public IData generate(WSD wsd, NSWSDescriptor nswsd, boolean typesOnly) {
		Message[] msgs = wsd.getMessages();
		// With no messages, or a first message without a type name URI, the types go in the WSD's
		// target namespace. The other messages are taken to share the first one's URI.
		_ns = msgs.length > 0 && msgs[0].getTypeNameURI() != null ? msgs[0].getTypeNameURI() : wsd.getTargetNamespace();
		Namespaces prefixes = XSComponentFactory.createNamespaces();
		String[] decls = nswsd.getNamespaces();
		for (int i = 0; i < decls.length; i++) {
			int indx = decls[i].indexOf(':');
			if (indx > 0 && !prefixes.contains(Name.create(decls[i].substring(indx + 1))))
				prefixes.put(Name.create(decls[i].substring(indx + 1)), Name.create(decls[i].substring(0, indx)));
		}
		// The messages' namespace gets "tns" when it is the descriptor's target namespace, unless
		// a declaration above already gave it a prefix.
		if (!prefixes.contains(Name.create(_ns)))
			prefixes.put(Name.create(_ns), Name.create(_ns.equals(nswsd.getTargetNamespace()) ? "tns" : NSWSDescriptor.WSDNS1_NAMESPACE_PREFIX));
		// These two are put even when declared above, so their prefixes always take over.
		prefixes.put(Name.create(NSWSDescriptor.WSDL_NAMESPACE), Name.create(NSWSDescriptor.WSDL_NAMESPACE_PREFIX));
		prefixes.put(Name.create("http://schemas.xmlsoap.org/soap/encoding/"), Name.create("SOAP_ENC"));
		_writer = new XSDWriter(prefixes);
		_types = new HashMap<String, Values>();
		_renamed = new HashMap<QName, QName>();

		// Message names are reserved before any field type is defined, so a field type named like
		// a later message is numbered instead of taking its name. They hold null, which no content
		// equals, so define never reuses them.
		for (int i = 0; i < msgs.length; i++) {
			if (msgs[i].getNSRecord() != null)
				_types.put(msgs[i].getName().getNCName(), null);
		}
		for (int i = 0; i < msgs.length; i++) {
			NSRecord rec = msgs[i].getNSRecord();
			if (rec == null)
				continue;
			rec = soapArrays(rec);
			_writer.addType(QName.create(_ns, msgs[i].getName().getNCName()), rec);
			NSField[] fields = rec.getFields();
			for (int f = 0; f < fields.length; f++) {
				String fieldname = fields[f].getName();
				// Attributes ("@" names) and nameless fields make no part.
				if (fieldname == null || fieldname.startsWith("@"))
					continue;
				// Drops a prefix; with no colon, indexOf gives -1 and the whole name stays.
				fieldname = fieldname.substring(fieldname.indexOf(':') + 1);
				if (!NCName.validate(fieldname))
					fieldname = NCName.encode(fieldname);
				// For a record field this also adds the field's complex type to the writer, before
				// the schemas are written below.
				QName type = partType(fields[f], fieldname);
				if (type != null)
					msgs[i].getPartInfoFromRecord().add(new QName[] {QName.create(_ns, fieldname), type});
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<wsdl:definitions name=\"").append(wsd.getName()).append("\" targetNamespace=\"").append(wsd.getTargetNamespace())
			.append("\" xmlns:wsdl=\"").append(NSWSDescriptor.WSDL_NAMESPACE).append("\">\n<wsdl:types>\n");
		// The messages' namespace is written first; the writer's other namespaces follow, skipping
		// it and null.
		sb.append(_writer.write(Name.create(_ns)));
		Name[] others = _writer.getTargetNamespaces();
		for (int i = 0; i < others.length; i++) {
			if (others[i] != null && !others[i].toString().equals(_ns))
				sb.append(_writer.write(others[i]));
		}
		sb.append("</wsdl:types>\n</wsdl:definitions>\n");
		return IDataFactory.create(new Object[][] {{KEY_SOURCE, sb.toString()}, {KEY_DUPLICATES_RESOLVED, _renamed}});
	}

	/**
	 * A copy of the record whose array fields, at every depth, are SOAP-encoded arrays.
	 */
	private static NSRecord soapArrays(NSRecord rec) {
		NSRecord copy = (NSRecord)NSField.create(rec.getNamespace(), rec.getValues());
		markArrays(copy);
		return copy;
	}

	private static void markArrays(NSRecord rec) {
		NSField[] fields = rec.getFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getDimensions() > 0)
				fields[i].setSoapArrayEncodingUsed(true);
			if (fields[i] instanceof NSRecord && !(fields[i] instanceof NSRecordRef))
				markArrays((NSRecord)fields[i]);
		}
	}

	/**
	 * The type an RPC part of the field refers to, where the descriptor takes it from the
	 * generated message: a record's own complex type (or its array), a typed string's simple type.
	 */
	private QName partType(NSField field, String fieldname) {
		QName item = null;
		if (field instanceof NSRecord && !(field instanceof NSRecordRef)) {
			item = QName.create(_ns, define(fieldname, (NSRecord)field));
		} else if (field.getType() == NSField.FIELD_STRING && field.getContentType() instanceof SimpleType) {
			item = ((SimpleType)field.getContentType()).getQName();
			if (item == null)
				return null;
		} else {
			return null;
		}
		if (field.getDimensions() == 0)
			return item;
		// One dimension gives ArrayOf, two or more TableOf, always in the messages' namespace. A
		// one-dimensional field of type "Order" refers to ArrayOfOrder there, and the item's own
		// namespace is not kept.
		return QName.create(_ns, (field.getDimensions() == 1 ? "ArrayOf" : "TableOf") + item.getNCName());
	}

	/**
	 * Adds the record's complex type under the name, or a numbered name when the name holds
	 * another type.
	 * @return the name given
	 */
	private String define(String name, NSRecord rec) {
		Values content = rec.getValues();
		// Without the field name, two fields of the same structure but different names compare
		// equal and share one type.
		content.remove(NSField.KEY_FIELD_NAME);
		String free = name;
		// Tries name, then name1, name2 and so on. With "item" held by another structure and
		// "item1" free, the type is "item1", and "item1" maps to "item" in the renamed names. A
		// name already holding the same content is reused as is.
		for (int i = 1; _types.containsKey(free); i++) {
			if (content.equals(_types.get(free)))
				return free;
			free = name + i;
		}
		_types.put(free, content);
		_writer.addType(QName.create(_ns, free), rec);
		if (!free.equals(name))
			_renamed.put(QName.create(_ns, free), QName.create(_ns, name));
		return free;
	}
}
