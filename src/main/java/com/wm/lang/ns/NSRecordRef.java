package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * A field that refers to a document type stored elsewhere in the
 * namespace by its name. The target is looked up each time it is asked for.
 */
public class NSRecordRef extends NSRecord {

	public static final String KEY_TARGET = "rec_ref";

	private NSName target;

	/**
	 * @param ns namespace in which the target is looked up
	 * @param target name of the referenced document type
	 */
	public NSRecordRef(Namespace ns, NSName target) {
		super(ns);
		// This must follow super(ns), which sets the field type to FIELD_RECORD.
		this.fieldType = FIELD_RECORDREF;
		this.target = target;
	}

	public NSName getTargetName() {
		return target;
	}

	/**
	 * @return the referenced document type, or null when the namespace
	 * holds no record under the target name
	 */
	public NSRecord getNSRecord() {
		// The target is looked up on every call, so replacing or deleting the stored record shows
		// at once. A node of another type gives null.
		NSNode node = (ns == null || target == null) ? null : ns.getNode(target);
		return node instanceof NSRecord ? (NSRecord)node : null;
	}

	public Values getValues() {
		Values v = super.getValues();
		v.put(KEY_TARGET, target == null ? null : target.getFullName());
		return v;
	}

	public void setValues(Values values) {
		if (values == null)
			return;
		super.setValues(values);
		// A missing target key leaves the reference with a null target, and getNSRecord then
		// returns null.
		target = NSName.create(values.getString(KEY_TARGET));
	}
}
