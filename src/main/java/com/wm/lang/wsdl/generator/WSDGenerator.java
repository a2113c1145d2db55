package com.wm.lang.wsdl.generator;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.schema.datatypev2.WmString;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.WSD;
import com.wm.util.NCName;
import com.wm.util.QName;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Writes the types of a WSD's record messages as an XML schema, in the
 * types section of a WSDL. Each record becomes a complex type named after
 * its message; nested records and record references become complex types
 * named after the field or the referenced document type, and arrays
 * become SOAP-encoded array types (ArrayOf..., TableOf... for two
 * dimensions). A type name taken by a different type is renamed with a
 * number; the renamed names are reported under DUPLICATES_RESOLVED.
 */
public class WSDGenerator {

	public static final String KEY_SOURCE = "source";
	public static final String KEY_DUPLICATES_RESOLVED = "DUPLICATES_RESOLVED";

	static final String SOAP_ENC_NAMESPACE = "http://schemas.xmlsoap.org/soap/encoding/";

	private static final String[] objecttypes = {"anyType", "boolean", "byte", "string", "double", "float", "int", "long", "short", "dateTime", "byte", "decimal", "integer"};

	private String _ns;
	private String _pfx;
	private LinkedHashMap<String, String> _types;
	private HashMap<String, String> _inProgress;
	private HashMap<QName, QName> _renamed;
	private boolean _arrays;

	public WSDGenerator() {
	}

	/**
	 * @param wsd the messages, all of one namespace (their type name URI)
	 * @param nswsd the descriptor, whose namespace declarations give the schema's prefix
	 * @param typesOnly true: the WSDL holds the types section only, the descriptor writes the rest
	 * @return "source", the WSDL text, and "DUPLICATES_RESOLVED", renamed type name to original
	 */
	public IData generate(WSD wsd, NSWSDescriptor nswsd, boolean typesOnly) {
		Message[] msgs = wsd.getMessages();
		_ns = msgs.length > 0 && msgs[0].getTypeNameURI() != null ? msgs[0].getTypeNameURI() : wsd.getTargetNamespace();
		_pfx = prefixOf(nswsd, _ns);
		_types = new LinkedHashMap<String, String>();
		_inProgress = new HashMap<String, String>();
		_renamed = new HashMap<QName, QName>();
		_arrays = false;

		for (int i = 0; i < msgs.length; i++) {
			if (msgs[i].getNSRecord() != null)
				_types.put(msgs[i].getName().getNCName(), null);
		}
		for (int i = 0; i < msgs.length; i++) {
			NSRecord rec = msgs[i].getNSRecord();
			if (rec == null)
				continue;
			String name = msgs[i].getName().getNCName();
			_inProgress.put(name, name);
			_types.put(name, complexType(name, rec, msgs[i]));
			_inProgress.remove(name);
		}

		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<wsdl:definitions name=\"").append(wsd.getName()).append("\" targetNamespace=\"").append(wsd.getTargetNamespace())
			.append("\" xmlns:wsdl=\"").append(NSWSDescriptor.WSDL_NAMESPACE).append("\">\n<wsdl:types>\n");
		sb.append("<xsd:schema targetNamespace=\"").append(_ns).append("\" xmlns:xsd=\"").append(NSWSDescriptor.XSD_NAMESPACE)
			.append("\" xmlns:").append(_pfx).append("=\"").append(_ns).append("\"");
		if (_arrays)
			sb.append(" xmlns:SOAP_ENC=\"").append(SOAP_ENC_NAMESPACE).append("\" xmlns:wsdl=\"").append(NSWSDescriptor.WSDL_NAMESPACE).append("\">\n")
				.append("\t\t\t<xsd:import namespace=\"").append(SOAP_ENC_NAMESPACE).append("\"/>\n");
		else
			sb.append(">\n");
		for (String type : _types.values()) {
			if (type != null)
				sb.append(type);
		}
		sb.append("\t\t</xsd:schema>\n</wsdl:types>\n</wsdl:definitions>\n");

		return IDataFactory.create(new Object[][] {{KEY_SOURCE, sb.toString()}, {KEY_DUPLICATES_RESOLVED, _renamed}});
	}

	/**
	 * The first prefix the descriptor declares for the namespace; "tns" for its target namespace
	 * and "wsdns1" for others when it declares none.
	 */
	private static String prefixOf(NSWSDescriptor nswsd, String ns) {
		String[] decls = nswsd.getNamespaces();
		for (int i = 0; i < decls.length; i++) {
			int indx = decls[i].indexOf(':');
			if (indx > 0 && decls[i].substring(indx + 1).equals(ns))
				return decls[i].substring(0, indx);
		}
		return ns.equals(nswsd.getTargetNamespace()) ? "tns" : NSWSDescriptor.WSDNS1_NAMESPACE_PREFIX;
	}

	/**
	 * The complex type of a record: its fields as a sequence of elements, "@" fields as attributes.
	 * When msg is given, the element and type of each field are recorded on it.
	 */
	private String complexType(String name, NSRecord rec, Message msg) {
		StringBuffer seq = new StringBuffer();
		StringBuffer attrs = new StringBuffer();
		NSField[] fields = rec.getFields();
		for (int i = 0; i < fields.length; i++) {
			String fieldname = fields[i].getName();
			if (fieldname == null || fieldname.startsWith("@xmlns"))
				continue;
			boolean attribute = fieldname.startsWith("@");
			fieldname = fieldname.substring(Math.max(fieldname.indexOf(':'), attribute ? 0 : -1) + 1);
			if (!NCName.validate(fieldname))
				fieldname = NCName.encode(fieldname);
			QName type = typeOf(fields[i], fieldname);
			if (msg != null)
				msg.getPartInfoFromRecord().add(new QName[] {QName.create(_ns, fieldname), type});
			String ref = qualify(type);
			if (attribute) {
				attrs.append("\t\t\t\t<xsd:attribute name=\"").append(fieldname).append("\" type=\"").append(ref).append("\"/>\n");
				continue;
			}
			seq.append("\t\t\t\t\t<xsd:element name=\"").append(fieldname).append("\" type=\"").append(ref).append("\"");
			if (fields[i].isOptional())
				seq.append(" minOccurs=\"0\"");
			if (fields[i].isNillable())
				seq.append(" nillable=\"true\"");
			seq.append("/>\n");
		}
		return "\t\t\t<xsd:complexType name=\"" + name + "\">\n\t\t\t\t<xsd:sequence>\n" + seq + "\t\t\t\t</xsd:sequence>\n" + attrs
			+ "\t\t\t</xsd:complexType>\n";
	}

	/**
	 * The type of a field, defining in the schema the types it needs.
	 */
	private QName typeOf(NSField field, String fieldname) {
		QName base;
		String baseName;
		switch (field.getType()) {
		case NSField.FIELD_STRING:
			if (field.getContentType() instanceof WmString && field.getDimensions() == 0)
				return define(fieldname, "\t\t\t<xsd:simpleType name=\"" + fieldname
					+ "\">\n\t\t\t\t<xsd:restriction base=\"xsd:string\"/>\n\t\t\t</xsd:simpleType>\n");
			base = xsd(baseName = "string");
			break;
		case NSField.FIELD_OBJECT:
			int w = field.getJavaWrapperType();
			if (w == NSField.OBJECT_BYTE_ARRAY && field.getDimensions() == 0)
				return array("ArrayOfbyte", xsd("byte"), 1);
			if (w == NSField.OBJECT_CHARACTER)
				base = define(baseName = fieldname, "\t\t\t<xsd:simpleType name=\"" + fieldname
					+ "\">\n\t\t\t\t<xsd:restriction base=\"xsd:string\">\n\t\t\t\t\t<xsd:length value=\"1\"/>\n"
					+ "\t\t\t\t</xsd:restriction>\n\t\t\t</xsd:simpleType>\n");
			else
				base = xsd(baseName = objecttypes[w < 0 || w >= objecttypes.length ? 0 : w]);
			break;
		case NSField.FIELD_RECORD:
		case NSField.FIELD_RECORDREF:
			NSRecord rec = (NSRecord)field;
			baseName = fieldname;
			if (field instanceof NSRecordRef) {
				NSName ref = ((NSRecordRef)field).getTargetName();
				rec = ((NSRecordRef)field).getNSRecord();
				if (ref != null && ref.getNodeName() != null)
					baseName = ref.getNodeName().toString();
			}
			base = recordType(baseName, rec == null ? new NSRecord(null) : rec);
			baseName = base.getNCName();
			break;
		default:
			base = xsd(baseName = "anyType");
		}
		if (field.getDimensions() == 0)
			return base;
		return array((field.getDimensions() == 1 ? "ArrayOf" : "TableOf") + baseName, base, field.getDimensions());
	}

	private static QName xsd(String local) {
		return QName.create(NSWSDescriptor.XSD_NAMESPACE, local);
	}

	private String qualify(QName type) {
		return (NSWSDescriptor.XSD_NAMESPACE.equals(type.getNamespace()) ? "xsd" : _pfx) + ":" + type.getNCName();
	}

	/**
	 * A SOAP-encoded array type of the item type; two dimensions give a table ("[,]").
	 */
	private QName array(String name, QName item, int dims) {
		_arrays = true;
		return define(name, "\t\t\t<xsd:complexType name=\"" + name + "\">\n\t\t\t\t<xsd:complexContent>\n"
			+ "\t\t\t\t\t<xsd:restriction base=\"SOAP_ENC:Array\">\n"
			+ "\t\t\t\t\t\t<xsd:attribute ref=\"SOAP_ENC:arrayType\" wsdl:arrayType=\"" + qualify(item) + (dims > 1 ? "[,]" : "[]") + "\"/>\n"
			+ "\t\t\t\t\t</xsd:restriction>\n\t\t\t\t</xsd:complexContent>\n\t\t\t</xsd:complexType>\n");
	}

	/**
	 * The complex type of a nested record. A record under a name being defined (a recursion)
	 * refers to that type.
	 */
	private QName recordType(String name, NSRecord rec) {
		if (_inProgress.containsKey(name))
			return QName.create(_ns, _inProgress.get(name));
		String free = freeName(name);
		_inProgress.put(name, free);
		_types.put(free, null);
		String text = complexType(free, rec, null);
		_inProgress.remove(name);
		String same = sameType(name, text, free);
		if (same != null) {
			_types.remove(free);
			return QName.create(_ns, same);
		}
		_types.put(free, text);
		if (!free.equals(name))
			_renamed.put(QName.create(_ns, free), QName.create(_ns, name));
		return QName.create(_ns, free);
	}

	/**
	 * Defines a type under its name, or under a numbered name when the name holds another type.
	 */
	private QName define(String name, String text) {
		String same = sameType(name, text, name);
		if (same != null)
			return QName.create(_ns, same);
		String free = freeName(name);
		_types.put(free, text.replace("name=\"" + name + "\"", "name=\"" + free + "\""));
		if (!free.equals(name))
			_renamed.put(QName.create(_ns, free), QName.create(_ns, name));
		return QName.create(_ns, free);
	}

	/**
	 * @return the name (or a numbered form of it) already defined with this text, or null
	 */
	private String sameType(String name, String text, String as) {
		for (int i = 0; ; i++) {
			String n = i == 0 ? name : name + i;
			if (!_types.containsKey(n))
				return null;
			String t = _types.get(n);
			if (t != null && !n.equals(as) && t.equals(text.replace("name=\"" + as + "\"", "name=\"" + n + "\"")))
				return n;
		}
	}

	private String freeName(String name) {
		String free = name;
		for (int i = 1; _types.containsKey(free); i++)
			free = name + i;
		return free;
	}
}
