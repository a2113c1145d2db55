/*
 * Growable array of any objects: java.util.Vector under this name, with its empty and sized
 * constructors.
 */
package com.wm.util;

import java.util.Vector;

/**
 * A growable array, as java.util.Vector.
 */
public class List extends Vector<Object> {

  private static final long serialVersionUID = 1L;

  public List() {
    super();
  }

  public List(int initialCapacity) {
    super(initialCapacity);
  }
}
