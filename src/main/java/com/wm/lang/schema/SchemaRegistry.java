package com.wm.lang.schema;

import com.wm.lang.ns.NSName;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Knows, for each target namespace, the names of the compiled schema nodes that declare it.
 * The compilers register each schema node they make.
 */
public class SchemaRegistry {

  /**
   * The Vector holds schema nodes in registration order, and the synchronized methods guard both
   * the map and the vectors.
   */
  static final Hashtable<String, Vector<NSName>> _registry = new Hashtable<String, Vector<NSName>>();

  public static synchronized void register(String namespaceURI, NSName schemaNode) {
    // A schema without a target namespace is never recorded, and resolve(null) gives null.
    if (namespaceURI == null) {
      return;
    }
    Vector<NSName> names = _registry.get(namespaceURI);
    if (names == null) {
      names = new Vector<NSName>();
      _registry.put(namespaceURI, names);
    }
    // Removing first keeps each node once and moves a re-registered node to the end, so resolve
    // returns it first.
    names.removeElement(schemaNode);
    names.addElement(schemaNode);
  }

  /**
   * The schema nodes registered for the namespace, latest first; null when there is none.
   */
  public static synchronized NSName[] resolve(String namespaceURI) {
    Vector<NSName> names = namespaceURI == null ? null : _registry.get(namespaceURI);
    if (names == null || names.isEmpty()) {
      return null;
    }
    NSName[] result = new NSName[names.size()];
    for (int i = 0; i < result.length; i++) {
      // A reversed copy. Registering A, B, C gives [C, B, A].
      result[i] = names.elementAt(result.length - 1 - i);
    }
    return result;
  }
}
