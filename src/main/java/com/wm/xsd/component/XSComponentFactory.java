package com.wm.xsd.component;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.SimpleType;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.xsd.coder.CoderConstants;
import com.wm.xsd.graph.XSNode;
import com.wm.xsd.util.SimpleTypeHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Builds the schema components of document types, and keeps the global components of each
 * target namespace.
 * <p>
 * A record gives a complex type: a field named "@name" an attribute, a field "*body" simple
 * content (mixed content when the record has elements too), every other field an element
 * particle, optional when the field is (minOccurs 0) and unbounded when it has dimensions. A
 * field in no namespace gives an unqualified local element, one in the target namespace a
 * qualified one, one in another namespace a reference to a global element (an attribute field:
 * attribute) of that namespace.
 * A reference to a document type gives a named complex type, a SOAP-encoded array field the
 * named restriction of soapenc:Array that its items give. A simple field is typed by its content
 * type: by name for a built-in type, else by an anonymous restriction of its built-in base; a
 * field without one is an xsd:string, an object field the type of its Java wrapper type or
 * xsd:anyType. The prefix of a field name
 * ("prefix:local") is taken as the prefix of the field's namespace unless it has one already.
 */
public class XSComponentFactory implements CoderConstants {
  static final String ATTRIBUTE_PREFIX = "@";
  static final String BODY             = "*body";

  /** The built-in type of each Java wrapper type of an object field (NSField.OBJECT_...). */
  static final String[] OBJECT_TYPES = {"anyType", "boolean", "byte", "string", "double", "float", "int", "long",
                                        "short", "dateTime", "base64Binary", "decimal", "integer"};

  private Namespaces    _prefixes;
  private LinkedHashMap _globals = new LinkedHashMap(); // Name namespace -> LinkedHashMap key -> XSNode
  private LinkedHashMap _imports = new LinkedHashMap(); // Name namespace -> LinkedHashSet of Name

  /**
   * @param prefixes where the prefixes that field names give are put.
   */
  public XSComponentFactory(Namespaces prefixes) {
    _prefixes = prefixes;
  }

  public static Namespaces createNamespaces() {
    return new Namespaces();
  }

  /**
   * Declares a global element of the field's type, e.g. a document type.
   */
  public XSElement createElement(QName name, NSField field) {
    LinkedHashMap globals = getGlobalMap(name.getNamespaceName());
    // type() runs before the put, so any types it registers stand before this element in the
    // schema.
    XSElement e = new XSElement(name, type(field, name.getNamespaceName()), XSElement.SCOPE_GLOBAL, false, field.isNillable());
    // A second element of the same name replaces the first but keeps the first's position.
    globals.put("element " + name, e);
    return e;
  }

  /**
   * Defines a global complex type with the content of the record.
   */
  public XSComplexType createComplexType(QName name, NSRecord record) {
    XSComplexType t = new XSComplexType(name, null, null, false);
    // Registered before its content is built, so a record that refers back to itself finds the key
    // and does not recurse.
    getGlobalMap(name.getNamespaceName()).put("type " + name, t);
    t.setContentType(content(record, name.getNamespaceName()));
    return t;
  }

  /**
   * @return the target namespaces that have global components; null stands for no namespace.
   */
  public Name[] getTargetNamespaces() {
    // Listed in the order the namespaces were first seen, including those of referenced global
    // elements and attributes.
    Name[] uris = new Name[_globals.size()];
    _globals.keySet().toArray(uris);
    return uris;
  }

  public XSNode[] getGlobals(Name targetNamespace) {
    // Asking for an unknown namespace registers an empty map for it, and getTargetNamespaces then
    // lists that namespace.
    LinkedHashMap globals = getGlobalMap(targetNamespace);
    XSNode[] nodes = new XSNode[globals.size()];
    globals.values().toArray(nodes);
    return nodes;
  }

  /**
   * @return the namespaces whose components the target namespace's components use.
   */
  public Name[] getImports(Name targetNamespace) {
    LinkedHashSet uris = (LinkedHashSet) _imports.get(targetNamespace);
    // An empty array, never null, when nothing is imported.
    Name[] result = new Name[uris == null ? 0 : uris.size()];
    if (uris != null) {
      uris.toArray(result);
    }
    return result;
  }

  private LinkedHashMap getGlobalMap(Name targetNamespace) {
    LinkedHashMap globals = (LinkedHashMap) _globals.get(targetNamespace);
    if (globals == null) {
      globals = new LinkedHashMap();
      _globals.put(targetNamespace, globals);
    }
    return globals;
  }

  private void addImport(Name targetNamespace, Name uri) {
    LinkedHashSet uris = (LinkedHashSet) _imports.get(targetNamespace);
    if (uris == null) {
      uris = new LinkedHashSet();
      _imports.put(targetNamespace, uris);
    }
    uris.add(uri);
  }

  private XSTypeDefinition type(NSField field, Name tns) {
    // SOAP array encoding applies only to fields with dimensions. Any other field is typed by its
    // item type.
    if (field.isSoapArrayEncodingUsed() && field.getDimensions() > 0) {
      return soapArrayType(field, tns);
    }
    return itemType(field, tns);
  }

  private XSTypeDefinition itemType(NSField field, Name tns) {
    if (field instanceof NSRecordRef) {
      NSName target = ((NSRecordRef) field).getTargetName();
      NSRecord doc  = ((NSRecordRef) field).getNSRecord();
      // A missing target name or record gives xsd:anyType.
      if (target == null || doc == null) {
        return new XSComplexType(TYPE_ANYTYPE, null, null, false);
      }
      // A referenced record becomes a global type in the current namespace, named by the target's
      // node name, and is created only once.
      QName name = QName.create(tns, target.getNodeName());
      if (!getGlobalMap(tns).containsKey("type " + name)) {
        createComplexType(name, doc);
      }
      return new XSComplexType(name, null, null, false);
    }
    if (field instanceof NSRecord) {
      // An inline record gives an anonymous type, coded inside its element.
      return new XSComplexType(null, content((NSRecord) field, tns), null, false);
    }
    Object contentType = field.getContentType();
    // An object field keeps its own simple type if it has one; only the others are mapped by
    // wrapper type.
    if (field.getType() == NSField.FIELD_OBJECT && !(contentType instanceof SimpleType)) {
      int wrapper = field.getJavaWrapperType();
      if (wrapper <= NSField.OBJECT_UNKNOWN || wrapper >= OBJECT_TYPES.length) {
        return new XSComplexType(TYPE_ANYTYPE, null, null, false);
      }
      contentType = DatatypeFactory.getBuiltin(QName.create(XSD_NAMESPACE, Name.create(OBJECT_TYPES[wrapper])));
    }
    return simpleType(contentType);
  }

  private XSSimpleType simpleType(Object contentType) {
    // A content type that is not a SimpleType gives xsd:string.
    SimpleType st = contentType instanceof SimpleType ? (SimpleType) contentType : DatatypeFactory.getBuiltin(TYPE_STRING);
    QName name = st.getQName();
    // A built-in type is referred to by name. Any other gets a null name, which means an anonymous
    // restriction of its base.
    if (name != null && DatatypeFactory.isSchemaNamespace(name.getNamespace())) {
      return new XSSimpleType(st);
    }
    return new XSSimpleType(null, st);
  }

  /**
   * The named restriction of soapenc:Array for the field's items: ArrayOf (TableOf for two
   * dimensions) and the item type's name. Items of an anonymous record get a complex type named after the field.
   */
  private XSTypeDefinition soapArrayType(NSField field, Name tns) {
    XSTypeDefinition item = itemType(field, tns);
    QName itemName = item.getQName();
    // An anonymous simple item is named by its built-in base, so a restricted string gives
    // ArrayOfstring.
    if (item instanceof XSSimpleType && itemName == null) {
      itemName = SimpleTypeHelper.getBaseTypeQName(((XSSimpleType) item).getSimpleType());
    } else if (itemName == null) {
      // An anonymous record item gets a global type named by the field's local name. For example,
      // field "item" gives type item and array ArrayOfitem.
      itemName = QName.create(tns, Name.create(localName(field)));
      if (!getGlobalMap(tns).containsKey("type " + itemName)) {
        getGlobalMap(tns).put("type " + itemName,
                              new XSComplexType(itemName, ((XSComplexType) item).getContentType(), null, false));
      }
    }
    // For example, item xsd:int gives ArrayOfint with 1 dimension and TableOfint with 2 or more;
    // the brackets tell the dimension counts apart.
    QName name = QName.create(tns, Name.create((field.getDimensions() > 1 ? "TableOf" : "ArrayOf") + itemName.getNCName()));
    // Created once per name; later fields with the same array type share it.
    if (!getGlobalMap(tns).containsKey("type " + name)) {
      XSComplexContent content = new XSComplexContent(false);
      content.addAttribute(new XSAttribute(SOAP_ARRAY_TYPE, itemName, field.getDimensions()));
      getGlobalMap(tns).put("type " + name, new XSComplexType(name, content, SOAP_ARRAY, true));
      // Imported because the type restricts soapenc:Array and references soapenc:arrayType.
      addImport(tns, SOAP_ENCODING_NAMESPACE);
    }
    return new XSComplexType(name, null, null, false);
  }

  private XSContentType content(NSRecord record, Name tns) {
    NSField[] fields = record.getFields();
    NSField body = null;
    boolean hasElements = false;
    // The first pass only sorts the fields: the kind of content must be known before any attribute
    // or particle is added. With several *body fields, the last one is the body.
    for (int i = 0; i < fields.length; i++) {
      if (BODY.equals(fields[i].getName())) {
        body = fields[i];
      } else if (!isAttribute(fields[i])) {
        hasElements = true;
      }
    }

    XSContentType content;
    // A body with only attributes gives simple content. A body together with elements makes the
    // complex content mixed.
    if (body != null && !hasElements) {
      XSSimpleType st = simpleType(body.getContentType());
      st.setFromSimpleContent(true);
      content = new XSSimpleContent(st);
    } else {
      content = new XSComplexContent(body != null);
    }

    for (int i = 0; i < fields.length; i++) {
      NSField f = fields[i];
      if (isAttribute(f)) {
        Name uri = f.getXmlNamespace();
        QName name = QName.create(uri, Name.create(localName(f)));
        // An attribute in no namespace, or in the target namespace, is declared locally.
        if (uri == null || uri == tns) {
          content.addAttribute(new XSAttribute(name, simpleType(f.getContentType()), !f.isOptional()));
        } else {
          // like an element, an attribute of another namespace refers to a global one there
          getGlobalMap(uri).put("attribute " + name, new XSAttribute(name, simpleType(f.getContentType()), false));
          // Imported because the reference below names the global attribute in uri.
          addImport(tns, uri);
          content.addAttribute(new XSAttribute(name, !f.isOptional()));
        }
      } else if (f != body) {
        ((XSComplexContent) content).addParticle(particle(f, tns));
      }
    }
    // Simple content records whether it has attributes, once all of them have been added.
    if (content instanceof XSSimpleContent) {
      ((XSSimpleContent) content).setWillHaveAttributes(content.getAttributeDeclarations().length > 0);
    }
    return content;
  }

  private XSElementParticle particle(NSField field, Name tns) {
    Name uri  = field.getXmlNamespace();
    QName name = QName.create(uri, Name.create(localName(field)));
    XSElement e;
    // uri != null marks the local element as qualified.
    if (uri == null || uri == tns) {
      e = new XSElement(name, type(field, tns), XSElement.SCOPE_LOCAL, uri != null, field.isNillable());
    } else {
      // a local element can only be in the target namespace or in none: refer to a global one
      if (!getGlobalMap(uri).containsKey("element " + name)) {
        getGlobalMap(uri).put("element " + name,
                              new XSElement(name, type(field, uri), XSElement.SCOPE_GLOBAL, false, field.isNillable()));
      }
      addImport(tns, uri);
      // The reference has no type of its own; the global element declares it.
      e = new XSElement(name, null, XSElement.SCOPE_LOCAL, false, false);
    }
    // A SOAP-encoded array is a single element of array type, so it does not repeat.
    boolean repeats = field.getDimensions() > 0 && !field.isSoapArrayEncodingUsed();
    // For example, an optional field with dimensions gives minOccurs 0 and maxOccurs unbounded.
    return new XSElementParticle(e, field.isOptional() ? 0 : 1, repeats ? XSElementParticle.UNBOUNDED : 1);
  }

  private static boolean isAttribute(NSField field) {
    return field.getName() != null && field.getName().startsWith(ATTRIBUTE_PREFIX);
  }

  /**
   * @return the field's name without the attribute prefix and the namespace prefix; that prefix
   *         becomes the one of the field's namespace if it has none yet.
   */
  private String localName(NSField field) {
    String name = field.getName();
    if (isAttribute(field)) {
      name = name.substring(ATTRIBUTE_PREFIX.length());
    }
    int colon = name.indexOf(':');
    Name uri  = field.getXmlNamespace();
    // colon > 0, because a leading colon is not a prefix. Only the first prefix seen for a
    // namespace is taken. For example, "@a:id" gives "id" and binds prefix a.
    if (colon > 0 && uri != null && !_prefixes.contains(uri)) {
      _prefixes.put(uri, Name.create(name.substring(0, colon)));
    }
    // With no colon, indexOf is -1, so the whole name is kept.
    return name.substring(colon + 1);
  }
}
