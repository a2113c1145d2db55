package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * A package: the unit that namespace nodes belong to. Packages are equal
 * when their names are.
 */
public class NSPackage implements ValuesCodable, IDataPortable {

	public static final String KEY_NAME = "pkg_name";

	private Namespace ns;
	private String name;

	/**
	 * @param ns namespace of the package
	 * @param name package name
	 */
	public NSPackage(Namespace ns, String name) {
		this.ns = ns;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Namespace getNamespace() {
		return ns;
	}

	public Values getValues() {
		return new Values(new Object[][] {{KEY_NAME, name}});
	}

	public void setValues(Values values) {
		// Null values leave the name unchanged.
		if (values != null)
			name = values.getString(KEY_NAME);
	}

	public IData getAsData() {
		return getValues();
	}

	public void setFromData(IData data) {
		setValues(data == null ? null : Values.use(data));
	}

	public boolean equals(Object o) {
		// Only the name counts, not the namespace. A package with a null name equals nothing, not
		// even itself.
		return o instanceof NSPackage && name != null && name.equals(((NSPackage)o).name);
	}

	public int hashCode() {
		// Consistent with equals: a null name hashes to 0.
		return name == null ? 0 : name.hashCode();
	}

	public String toString() {
		return name;
	}
}
