package com.wm.lang.schema.util;

/**
 * A hash set for the schema tools, whose iterator is a schema Iterator.
 */
public class HashSet extends java.util.HashSet {
	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the standard iterator so callers get the schema Iterator type; remove still removes
	 * from this set.
	 */
	public Iterator iterator() {
		final java.util.Iterator it = super.iterator();
		return new Iterator() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public Object next() {
				return it.next();
			}

			public void remove() {
				it.remove();
			}
		};
	}
}
