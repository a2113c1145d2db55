package com.wm.lang.ns;

import com.wm.util.Values;

import java.util.Vector;

/**
 * A record (document type): an ordered list of fields. A record stored
 * in the namespace under its own name is a document type; a record
 * inside another record is a field of it.
 */
public class NSRecord extends NSField {

	/** Node type of records */
	public static final NSType TYPE = NSType.create("record");

	public static final String KEY_RECORD_CLOSED = "rec_closed";
	public static final String KEY_RECORD_FIELDS = "rec_fields";

	private final Vector<NSField> fields = new Vector<NSField>();
	private boolean closed;

	/**
	 * Creates an empty, open record with no name.
	 * @param ns namespace of the record
	 */
	public NSRecord(Namespace ns) {
		super(ns, TYPE, null, FIELD_RECORD, 0);
	}

	/**
	 * Appends a field and makes this record its parent.
	 */
	public void addField(NSField field) {
		// The last record a field was added to becomes its parent. Fields merged in from another
		// record are moved under this one.
		field.parent = this;
		fields.add(field);
	}

	public NSField[] getFields() {
		// The returned array is a copy, so changing it leaves the record unchanged.
		return fields.toArray(new NSField[fields.size()]);
	}

	public int getFieldCount() {
		return fields.size();
	}

	public NSField getField(int index) {
		return fields.get(index);
	}

	/**
	 * @return true when the record allows no fields beyond its own
	 */
	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * Adds the fields of the other record whose names this record lacks.
	 * @param other the record to merge into this one
	 */
	public void mergeRecord(NSRecord other) {
		NSField[] add = other.getFields();
		for (int i = 0; i < add.length; i++) {
			boolean found = false;
			// Fields match by name, and a null name matches a null name. When names clash, this
			// record's field is kept.
			for (int j = 0; j < fields.size() && !found; j++) {
				String n = fields.get(j).getName();
				found = n == null ? add[i].getName() == null : n.equals(add[i].getName());
			}
			if (!found)
				addField(add[i]);
		}
	}

	public Values getValues() {
		Values[] list = new Values[fields.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = fields.get(i).getValues();
		Values v = super.getValues();
		v.put(KEY_RECORD_CLOSED, Boolean.valueOf(closed));
		v.put(KEY_RECORD_FIELDS, list);
		return v;
	}

	public void setValues(Values values) {
		if (values == null)
			return;
		// The common and field values are restored before the record's own keys.
		super.setValues(values);
		closed = values.getBoolean(KEY_RECORD_CLOSED);
		// Clearing first makes setValues replace the field list instead of appending to it.
		fields.clear();
		Values[] list = toValuesArray(values.get(KEY_RECORD_FIELDS));
		for (int i = 0; i < list.length; i++) {
			// Null entries in the stored list are skipped, so the field count can shrink.
			if (list[i] != null)
				addField(NSField.create(ns, list[i]));
		}
	}
}
