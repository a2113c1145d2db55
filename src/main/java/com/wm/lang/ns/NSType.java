package com.wm.lang.ns;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The type of a namespace node ("record", "service", "interface" ...).
 * Types are interned: create returns the same instance for the same
 * text, so callers may compare them with ==.
 */
public final class NSType {

	private static final ConcurrentHashMap<String, NSType> types = new ConcurrentHashMap<String, NSType>();

	private final String type;

	private NSType(String type) {
		this.type = type;
	}

	/**
	 * Returns the one NSType for the given text; null gives null.
	 * @param type type text, for example "record"
	 * @return the interned type
	 */
	public static NSType create(String type) {
		// computeIfAbsent is atomic, so two threads creating the same text still get one instance,
		// which the == checks in NSNode.create and Namespace.getNodes rely on. The cache only
		// grows.
		return type == null ? null : types.computeIfAbsent(type, NSType::new);
	}

	/**
	 * @return the type text
	 */
	public String getType() {
		return type;
	}

	public String toString() {
		return type;
	}
}
