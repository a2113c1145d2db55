package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

/**
 * A field of a record (document type): a name, a field type, a number
 * of dimensions (0 a single value, 1 an array, 2 a table) and, for
 * object fields, the Java wrapper type. NSRecord and NSRecordRef are
 * fields too, so records nest.
 */
public class NSField extends NSNode {

	/** Field types; NSWSDescriptor indexes its type names by these codes */
	public static final int FIELD_UNKNOWN = 0;
	/**
	 * These numbers are written into the Values form under field_type, so stored fields depend on
	 * them staying the same.
	 */
	public static final int FIELD_STRING = 1;
	public static final int FIELD_RECORD = 2;
	public static final int FIELD_OBJECT = 3;
	public static final int FIELD_RECORDREF = 4;

	/** Java wrapper types of object fields; NSWSDescriptor indexes its XSD type names by these codes */
	public static final int OBJECT_UNKNOWN = 0;
	/**
	 * Written under wrapper_type in the Values form, so each code must keep its number.
	 */
	public static final int OBJECT_BOOLEAN = 1;
	public static final int OBJECT_BYTE = 2;
	public static final int OBJECT_CHARACTER = 3;
	public static final int OBJECT_DOUBLE = 4;
	public static final int OBJECT_FLOAT = 5;
	public static final int OBJECT_INTEGER = 6;
	public static final int OBJECT_LONG = 7;
	public static final int OBJECT_SHORT = 8;
	public static final int OBJECT_DATE = 9;
	public static final int OBJECT_BYTE_ARRAY = 10;
	public static final int OBJECT_BIG_DECIMAL = 11;
	public static final int OBJECT_BIG_INTEGER = 12;

	/**
	 * setValues reads back only these keys; a field whose key changes loses its stored value.
	 */
	public static final String KEY_FIELD_NAME = "field_name";
	public static final String KEY_FIELD_TYPE = "field_type";
	public static final String KEY_FIELD_DIMENSIONS = "field_dim";
	public static final String KEY_FIELD_WRAPPER_TYPE = "wrapper_type";
	public static final String KEY_FIELD_XMLNS = "field_xmlns";
	public static final String KEY_FIELD_OPTIONAL = "field_opt";
	public static final String KEY_FIELD_NILLABLE = "nillable";
	public static final String KEY_FIELD_SOAP_ARRAY = "field_soapArray";
	public static final String KEY_FIELD_SUBSTITUTION_GROUP = "field_substitutionGroup";

	protected String name;
	protected int fieldType;
	protected int dimensions;
	protected int wrapperType;
	protected Name xmlNamespace;
	protected boolean optional;
	protected boolean nillable;
	protected boolean soapArrayEncodingUsed;
	protected String substitutionGroupName;
	protected Object contentType;
	protected NSRecord parent;

	/**
	 * @param ns namespace of the field
	 * @param type node type of the field
	 * @param name field name, possibly "prefix:local" or "@attribute"
	 * @param fieldType one of the FIELD_ codes
	 * @param dimensions 0, 1 or 2
	 */
	public NSField(Namespace ns, NSType type, String name, int fieldType, int dimensions) {
		super(ns, null, null, type);
		this.name = name;
		this.fieldType = fieldType;
		// The values are stored as given, without checks against the FIELD_ codes or the 0 to 2
		// range.
		this.dimensions = dimensions;
	}

	/**
	 * Builds a field from its Values (or IData) form: an NSRecord,
	 * NSRecordRef or plain NSField, as its field type says.
	 * @param ns namespace of the field
	 * @param data the field's Values or IData
	 * @return the field, or null for null data
	 */
	public static NSField create(Namespace ns, IData data) {
		if (data == null)
			return null;
		Values v = Values.use(data);
		// Any type other than record or record reference builds a plain NSField.
		int t = v.getInt(KEY_FIELD_TYPE);
		NSField field;
		if (t == FIELD_RECORD)
			field = new NSRecord(ns);
		else if (t == FIELD_RECORDREF)
			field = new NSRecordRef(ns, null);
		else
			field = new NSField(ns, null, null, t, 0);
		// The field's own setValues, which a subclass may override, then reads the rest of the
		// data.
		field.setValues(v);
		return field;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return one of the FIELD_ codes
	 */
	public int getType() {
		return fieldType;
	}

	public int getDimensions() {
		return dimensions;
	}

	public void setDimensions(int dimensions) {
		this.dimensions = dimensions;
	}

	/**
	 * @return one of the OBJECT_ codes
	 */
	public int getJavaWrapperType() {
		return wrapperType;
	}

	public void setJavaWrapperType(int wrapperType) {
		this.wrapperType = wrapperType;
	}

	public Name getXmlNamespace() {
		return xmlNamespace;
	}

	public void setXmlNamespace(Name xmlNamespace) {
		this.xmlNamespace = xmlNamespace;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isNillable() {
		return nillable;
	}

	public void setNillable(boolean nillable) {
		this.nillable = nillable;
	}

	public boolean isSoapArrayEncodingUsed() {
		return soapArrayEncodingUsed;
	}

	public void setSoapArrayEncodingUsed(boolean used) {
		soapArrayEncodingUsed = used;
	}

	public String getSubstitutionGroupName() {
		return substitutionGroupName;
	}

	public void setSubstitutionGroupName(String substitutionGroupName) {
		this.substitutionGroupName = substitutionGroupName;
	}

	/**
	 * @return the schema content type of the field, or null; it is not
	 * part of the Values form
	 */
	public Object getContentType() {
		return contentType;
	}

	public void setContentType(Object contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the record that holds this field, or null
	 */
	public NSRecord getParentRecord() {
		return parent;
	}

	/**
	 * @return the field names from the outermost record down to this
	 * field, each after a "/"
	 */
	public String getPath() {
		// Example: field b in a top-level record a gives "/a/b"; a level without a name adds no
		// segment.
		String p = parent == null ? "" : parent.getPath();
		return name == null ? p : p + "/" + name;
	}

	public Values getValues() {
		// parent, contentType and schemaTypeName are not written, so a field built by create has
		// none of them set.
		return super.getValues().copyFrom(new Values(new Object[][] {
			{KEY_FIELD_NAME, name},
			{KEY_FIELD_TYPE, Integer.valueOf(fieldType)},
			{KEY_FIELD_DIMENSIONS, Integer.valueOf(dimensions)},
			{KEY_FIELD_WRAPPER_TYPE, Integer.valueOf(wrapperType)},
			{KEY_FIELD_XMLNS, xmlNamespace == null ? null : xmlNamespace.toString()},
			{KEY_FIELD_OPTIONAL, Boolean.valueOf(optional)},
			{KEY_FIELD_NILLABLE, Boolean.valueOf(nillable)},
			{KEY_FIELD_SOAP_ARRAY, Boolean.valueOf(soapArrayEncodingUsed)},
			{KEY_FIELD_SUBSTITUTION_GROUP, substitutionGroupName}
		}));
	}

	public void setValues(Values values) {
		// A null leaves the field unchanged.
		if (values == null)
			return;
		super.setValues(values);
		// Every member is set from values whether or not its key is present.
		name = values.getString(KEY_FIELD_NAME);
		fieldType = values.getInt(KEY_FIELD_TYPE);
		dimensions = values.getInt(KEY_FIELD_DIMENSIONS);
		wrapperType = values.getInt(KEY_FIELD_WRAPPER_TYPE);
		// The text written by getValues is parsed back with Name.create.
		xmlNamespace = Name.create(values.getString(KEY_FIELD_XMLNS));
		optional = values.getBoolean(KEY_FIELD_OPTIONAL);
		nillable = values.getBoolean(KEY_FIELD_NILLABLE);
		soapArrayEncodingUsed = values.getBoolean(KEY_FIELD_SOAP_ARRAY);
		substitutionGroupName = values.getString(KEY_FIELD_SUBSTITUTION_GROUP);
	}

	public IData getAsData() {
		return getValues();
	}

	public void setFromData(IData data) {
		// A null IData is passed on as null, which setValues ignores.
		setValues(data == null ? null : Values.use(data));
	}

	protected QName schemaTypeName;

	/**
	 * @return the name of the schema type the field was made from, or
	 * null; it is not part of the Values form
	 */
	public QName getSchemaTypeName() {
		return schemaTypeName;
	}

	public void setSchemaTypeName(QName schemaTypeName) {
		this.schemaTypeName = schemaTypeName;
	}
}
