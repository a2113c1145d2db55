package com.wm.lang.ns;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The kind of a service, for example "flow", "java" or "AdapterService".
 * Interned like NSType.
 */
public final class NSServiceType {

	private static final ConcurrentHashMap<String, NSServiceType> types = new ConcurrentHashMap<String, NSServiceType>();

	private final String type;

	private NSServiceType(String type) {
		this.type = type;
	}

	/**
	 * @param type the service kind; null gives null
	 * @return the interned service type
	 */
	public static NSServiceType create(String type) {
		// computeIfAbsent makes concurrent callers share one instance per text, so kinds compare
		// with ==. Entries are never removed.
		return type == null ? null : types.computeIfAbsent(type, NSServiceType::new);
	}

	public String getType() {
		return type;
	}

	public String toString() {
		return type;
	}
}
