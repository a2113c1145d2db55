/*
 * Holds the state shared by the component coders while a schema is written out: indentation
 * padding, a prefix cache seeded from the given namespace pairs, the namespaces currently in
 * scope, a stack of visited components and a stack of extension flags. Each component is wrapped
 * when pushed, and namespace declarations added while it is on top are recorded on that wrapper.
 * Popping the component takes those namespaces back out of scope, so pushComponent and
 * popComponent must be called in matching pairs around each component.
 */
package com.wm.xsd.coder;

import com.wm.util.Name;
import com.wm.xsd.component.Namespaces;
import com.wm.xsd.component.XSComponentFactory;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * I am the concrete implementation of coding context. I am private to this
 * subpackage.
 */

   
class Context implements IContext, CoderConstants {
  private int              _padding;             // indentation for next tag.
  private Namespaces       _cachedURIPrefixPairs; // all namespaces used in this schema.
  private Namespaces       _inScope;             // namespaces in scope, i.e. they can be generated.
  private Stack            _components;          // XSComponents visited in each visit/coding iteration.
  private Stack            _isExtensionFlags;    // used by ComplexTypeCoder to compose simpleContent
  private Tags             _tags;

  Context(Namespaces givenURIPrefixPairs, int initialPadding) {
    _padding              = initialPadding;
    _cachedURIPrefixPairs = (Namespaces) givenURIPrefixPairs.clone();
    _inScope              = XSComponentFactory.createNamespaces();
    _tags                 = new Tags();
    _components           = new Stack();
    _isExtensionFlags     = new Stack();
  }

  public Stack getIsExtensionFlags() {
      return _isExtensionFlags;
  }

  int getPadding() {
    return _padding;
  }

  void incrementPadding() {
    // Each nesting level adds two spaces, so every increment needs a matching decrement.
    _padding += 2;
  }

  void decrementPadding() {
    _padding -= 2;
  }

  void pushComponent(Object component) {
    ComponentInformation componentInfo = new ComponentInformation(component);
    _components.push(componentInfo);
  }

  Object popComponent() {
    // A pop without a matching push throws EmptyStackException.
    ComponentInformation componentInfo = (ComponentInformation) _components.pop();

    // namespaces declared by this component go out of scope with it
    Name[] uris = componentInfo.getDeclaredNamespaces();
    if (uris != null) {
        for (int i=0; i<uris.length; i++) {
            _inScope.remove(uris[i]);
        }
    }
    return componentInfo.getComponent();
  }

  public Object previousComponent() {
      int size = _components.size();
      if (size > 1) {
          // size-2 is the entry just under the top. For example, with [particle, element] on the
          // stack, coding the element sees the particle. With fewer than two entries, null is
          // returned.
          ComponentInformation ci =  (ComponentInformation)_components.elementAt(size-2);
          return ci.getComponent();
      }
      return null;
  }

  public Name createXMLPrefix(Name namespace) {

    if (_cachedURIPrefixPairs.contains(namespace)) {
        return _cachedURIPrefixPairs.getPrefix(namespace);
    }

    // An uncached namespace is registered with the generated-prefix constant, and the prefix the
    // cache then reports is returned. Later calls for the same namespace take the cached branch
    // above.
    _cachedURIPrefixPairs.put(namespace, PREFIX_FOR_GENERATED_NAMESPACE_PREFIX);
    return _cachedURIPrefixPairs.getPrefix(namespace);
  }

  public void addNamespaceDeclToInScope(Name namespace, Name prefix) {

      _inScope.put(namespace, prefix);
      // Records the declaration on the top component so that popComponent takes it back out of
      // scope. With no component pushed, it stays in scope until removed explicitly.
      try {
       ComponentInformation componentInfo = (ComponentInformation) _components.peek();
       componentInfo.addDeclaredNamespaces(namespace);
      } catch (EmptyStackException e) {
      }
  }

  public void removeNamespaceDeclFromInScope(Name namespace) {
      _inScope.remove(namespace);
      // Also drops the record from the top component, so a later pop does not remove the namespace
      // a second time.
      try {
        ComponentInformation componentInfo = (ComponentInformation) _components.peek();
        componentInfo.removeDeclaredNamespaces(namespace);
      } catch (EmptyStackException e) {
      }
  }

  public Name getXMLPrefixFromInScope(Name namespace) {
      return _inScope.getPrefix(namespace);
  }

  public boolean isNamespaceDeclInScope(Name namespace) {
      return _inScope.contains(namespace);
  }

  public ITags getTags() {
    return _tags;
  }

  // for package access only.

  Namespaces getCachedURIPrefixPairs() {
      return _cachedURIPrefixPairs;
  }
}
