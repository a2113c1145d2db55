package com.wm.lang.ns;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The kind of a trigger, for example "broker-trigger".
 * Interned like NSType.
 */
public final class NSTriggerType {

	private static final ConcurrentHashMap<String, NSTriggerType> types = new ConcurrentHashMap<String, NSTriggerType>();

	private final String type;

	private NSTriggerType(String type) {
		this.type = type;
	}

	/**
	 * @param type the trigger kind; null gives null
	 * @return the interned trigger type
	 */
	public static NSTriggerType create(String type) {
		// computeIfAbsent gives concurrent callers the same instance for the same text. The cache
		// only grows.
		return type == null ? null : types.computeIfAbsent(type, NSTriggerType::new);
	}

	public String getType() {
		return type;
	}

	public String toString() {
		return type;
	}
}
