package com.wm.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned qualified name: a namespace (may be null) and a local name.
 */
public final class QName {

  private static final ConcurrentHashMap<String, QName> qnames = new ConcurrentHashMap<String, QName>();

  private final Name namespace;
  private final Name local;

  private QName(Name namespace, Name local) {
    this.namespace = namespace;
    this.local = local;
  }

  public static QName create(String namespace, String local) {
    return create(Name.create(namespace), Name.create(local));
  }

  public static QName create(Name namespace, Name local) {
    String key = (namespace == null ? "\u0000" : namespace.toString() + "\u0001") + local;
    return qnames.computeIfAbsent(key, k -> new QName(namespace, local));
  }

  /** The namespace URI, or null. */
  public String getNamespace() {
    return namespace == null ? null : namespace.toString();
  }

  public Name getNamespaceName() {
    return namespace;
  }

  public Name getLocalName() {
    return local;
  }

  public String getNCName() {
    return local == null ? null : local.toString();
  }

  /**
   * The form shown to users: "namespace:local", or the local name alone.
   */
  public String toDisplayString() {
    return namespace == null || namespace.toString().length() == 0 ? getNCName() : namespace + ":" + local;
  }

  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof QName)) {
      return false;
    }
    QName q = (QName) o;
    return (namespace == null ? q.namespace == null : namespace.equals(q.namespace))
        && (local == null ? q.local == null : local.equals(q.local));
  }

  public int hashCode() {
    return (namespace == null ? 0 : namespace.hashCode() * 31) + (local == null ? 0 : local.hashCode());
  }

  /**
   * "{namespace}local", or the local name alone.
   */
  public String toString() {
    return namespace == null ? getNCName() : "{" + namespace + "}" + local;
  }
}
