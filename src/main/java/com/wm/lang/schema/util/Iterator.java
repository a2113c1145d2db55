package com.wm.lang.schema.util;

/**
 * An iterator over the members of a schema HashSet.
 */
public interface Iterator extends java.util.Iterator {
}
