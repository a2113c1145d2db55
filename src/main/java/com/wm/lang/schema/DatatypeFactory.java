package com.wm.lang.schema;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.WmString;
import com.wm.util.QName;

import java.util.Hashtable;

/**
 * Gives the built-in datatypes of XML Schema (under the 2001 namespace, also when asked for under
 * the 1999 and 2000 namespaces) and references to the simple types of compiled schemas.
 */
public class DatatypeFactory {

  public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

  /**
   * isSchemaNamespace compares with equals, so a null URI is not a schema namespace.
   */
  static final String[] DRAFT_NS = {"http://www.w3.org/1999/XMLSchema", "http://www.w3.org/2000/08/XMLSchema",
                                    "http://www.w3.org/2000/10/XMLSchema", XSD_NS};

  /** Each built-in type and its base; those below string are WmString types. */
  static final String[][] BUILTINS = {
    {"string", "anySimpleType"}, {"normalizedString", "string"}, {"token", "normalizedString"},
    {"language", "token"}, {"Name", "token"}, {"NCName", "Name"}, {"ID", "NCName"}, {"IDREF", "NCName"},
    {"ENTITY", "NCName"}, {"NMTOKEN", "token"}, {"IDREFS", "anySimpleType"}, {"ENTITIES", "anySimpleType"},
    {"NMTOKENS", "anySimpleType"}, {"boolean", "anySimpleType"}, {"float", "anySimpleType"},
    {"double", "anySimpleType"}, {"decimal", "anySimpleType"}, {"integer", "decimal"},
    {"nonPositiveInteger", "integer"}, {"negativeInteger", "nonPositiveInteger"}, {"long", "integer"},
    {"int", "long"}, {"short", "int"}, {"byte", "short"}, {"nonNegativeInteger", "integer"},
    {"unsignedLong", "nonNegativeInteger"}, {"unsignedInt", "unsignedLong"}, {"unsignedShort", "unsignedInt"},
    {"unsignedByte", "unsignedShort"}, {"positiveInteger", "nonNegativeInteger"}, {"duration", "anySimpleType"},
    {"dateTime", "anySimpleType"}, {"time", "anySimpleType"}, {"date", "anySimpleType"},
    {"gYearMonth", "anySimpleType"}, {"gYear", "anySimpleType"}, {"gMonthDay", "anySimpleType"},
    {"gDay", "anySimpleType"}, {"gMonth", "anySimpleType"}, {"hexBinary", "anySimpleType"},
    {"base64Binary", "anySimpleType"}, {"anyURI", "anySimpleType"}, {"QName", "anySimpleType"},
    {"NOTATION", "anySimpleType"}};

  /**
   * Keyed by local name only. getBuiltin adds entries at run time, so it is synchronized.
   */
  static final Hashtable<String, Datatype> _builtins = new Hashtable<String, Datatype>();

  static {
    // anySimpleType goes in first because every base chain in BUILTINS ends at it.
    Datatype any = new Datatype(QName.create(XSD_NS, "anySimpleType"), null);
    _builtins.put("anySimpleType", any);
    // Each base must come before the types derived from it in BUILTINS, or the lookup of the base
    // gives null. For example, "long" needs "integer" already in the table.
    for (int i = 0; i < BUILTINS.length; i++) {
      Datatype base = _builtins.get(BUILTINS[i][1]);
      QName name = QName.create(XSD_NS, BUILTINS[i][0]);
      // string (i == 0) is a WmString, and any type whose base is a WmString is one too. So token
      // (token, normalizedString, string) is a WmString, while integer (base decimal) is a plain
      // Datatype. Every built-in is named under XSD_NS.
      _builtins.put(BUILTINS[i][0], i == 0 || base instanceof WmString ? new WmString(name, base) : new Datatype(name, base));
    }
  }

  /**
   * True for the namespaces of XML Schema (2001 and the drafts).
   */
  public static boolean isSchemaNamespace(String uri) {
    for (int i = 0; i < DRAFT_NS.length; i++) {
      if (DRAFT_NS[i].equals(uri)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The built-in type of that name, or null when the name is not in a schema namespace. A name
   * of the drafts that the 2001 schema dropped (timeInstant, uriReference, binary, ...) gives a
   * type of its own below anySimpleType.
   */
  public static synchronized Datatype getBuiltin(QName name) {
    // name must not be null.
    if (!isSchemaNamespace(name.getNamespace())) {
      return null;
    }
    // Only the local name is looked up, so a draft-namespace name gives the same object as the
    // 2001 name.
    Datatype dt = _builtins.get(name.getNCName());
    // anyType is not a simple type and stays null. Any other unknown local name gets a Datatype
    // that is made once and cached, so later calls return the same object.
    if (dt == null && !name.getNCName().equals("anyType")) {
      dt = new Datatype(QName.create(XSD_NS, name.getNCName()), _builtins.get("anySimpleType"));
      _builtins.put(name.getNCName(), dt);
    }
    return dt;
  }

  /**
   * The simple type of that name declared by the schema node, or null.
   */
  public static SimpleType createReference(Namespace ns, QName typeName, NSName schemaNode) {
    NSNode node = ns.getNode(schemaNode);
    // A null node also fails instanceof, which gives null.
    if (node instanceof NSSchema) {
      return ((NSSchema)node).getSimpleType(typeName.getNCName());
    }
    return null;
  }
}
