package com.wm.xsd.component;

import com.wm.util.Name;
import com.wm.xsd.coder.CoderConstants;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Namespace URIs and their prefixes. A prefix stands for one URI only.
 */
public class Namespaces implements Cloneable {
  private LinkedHashMap _prefixes = new LinkedHashMap(); // Name uri -> Name prefix

  Namespaces() {
  }

  public boolean contains(Name uri) {
    return _prefixes.containsKey(uri);
  }

  /**
   * @return the prefix of the URI, or null.
   */
  public Name getPrefix(Name uri) {
    return (Name) _prefixes.get(uri);
  }

  /**
   * Binds the URI to the prefix. The prefix PREFIX_FOR_GENERATED_NAMESPACE_PREFIX, and a prefix
   * that another URI holds, get the lowest number that makes them free (ns1, ns2, ...).
   */
  public void put(Name uri, Name prefix) {
    Name p = prefix;
    // Numbers are always appended to the prefix as given, not to the last try. For example, put(u,
    // ns) gives ns1, or ns2 if another URI holds ns1.
    for (int i = 1; p == CoderConstants.PREFIX_FOR_GENERATED_NAMESPACE_PREFIX || isTaken(p, uri); i++) {
      p = Name.create(prefix.toString() + i);
    }
    // Putting a URI again replaces its prefix but keeps the URI's first position in the order.
    _prefixes.put(uri, p);
  }

  private boolean isTaken(Name prefix, Name uri) {
    for (Iterator it = _prefixes.keySet().iterator(); it.hasNext(); ) {
      Object u = it.next();
      // A URI putting its own prefix again does not count as taking it.
      if (u != uri && _prefixes.get(u) == prefix) {
        return true;
      }
    }
    return false;
  }

  public void remove(Name uri) {
    _prefixes.remove(uri);
  }

  /**
   * @return the URIs, in the order they were put.
   */
  public Name[] getNamespaces() {
    Name[] uris = new Name[_prefixes.size()];
    _prefixes.keySet().toArray(uris);
    return uris;
  }

  public Object clone() {
    Namespaces copy = new Namespaces();
    // A shallow copy: the map is new, but the Names in it are shared.
    copy._prefixes = (LinkedHashMap) _prefixes.clone();
    return copy;
  }
}
