package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A trigger node, of a given trigger kind.
 */
public class NSTrigger extends NSNode {

	/** Node type of triggers */
	public static final NSType TYPE = NSType.create("trigger");

	public static final String KEY_TRIGGER_TYPE = "trigger_type";

	private NSTriggerType triggerType;

	/**
	 * @param ns namespace of the trigger
	 * @param pkg package of the trigger
	 * @param name trigger name
	 * @param triggerType kind of the trigger
	 */
	public NSTrigger(Namespace ns, NSPackage pkg, NSName name, NSTriggerType triggerType) {
		super(ns, pkg, name, TYPE);
		// The trigger kind is not checked and may be null.
		this.triggerType = triggerType;
	}

	public NSTriggerType getTriggerType() {
		return triggerType;
	}

	public Values getValues() {
		Values v = super.getValues();
		// A null kind is written as a null value, and setValues reads it back as null.
		v.put(KEY_TRIGGER_TYPE, triggerType == null ? null : triggerType.getType());
		return v;
	}

	public void setValues(Values values) {
		if (values == null)
			return;
		super.setValues(values);
		triggerType = NSTriggerType.create(values.getString(KEY_TRIGGER_TYPE));
	}

	public IData getAsData() {
		return getValues();
	}

	/**
	 * Overridden so that the IData form keeps the trigger kind. Null data is ignored.
	 */
	public void setFromData(IData data) {
		setValues(data == null ? null : Values.use(data));
	}
}
