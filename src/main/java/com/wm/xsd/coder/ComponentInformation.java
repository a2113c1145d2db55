package com.wm.xsd.coder;

import com.wm.util.Name;

import java.util.ArrayList;
import java.util.List;

/**
 * A component on the coding stack and the namespaces declared while it is coded.
 */
class ComponentInformation {
  private Object _component;
  /**
   * Holds Names, in the order they were declared.
   */
  private List   _declaredNamespaces = new ArrayList();

  ComponentInformation(Object component) {
    _component = component;
  }

  Object getComponent() {
    return _component;
  }

  /**
   * @return the namespaces declared on this component, or null if there are none.
   */
  Name[] getDeclaredNamespaces() {
    // Returns null rather than an empty array, so callers test for null.
    if (_declaredNamespaces.isEmpty()) {
      return null;
    }
    Name[] uris = new Name[_declaredNamespaces.size()];
    _declaredNamespaces.toArray(uris);
    return uris;
  }

  void addDeclaredNamespaces(Name namespace) {
    _declaredNamespaces.add(namespace);
  }

  void removeDeclaredNamespaces(Name namespace) {
    // Removes only the first equal entry.
    _declaredNamespaces.remove(namespace);
  }
}
