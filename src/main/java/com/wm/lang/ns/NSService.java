package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A service node: its kind and its input/output signature.
 */
public class NSService extends NSNode {

	/** Node type of services */
	public static final NSType TYPE = NSType.create("service");

	public static final String KEY_SERVICE_TYPE = "svc_type";
	public static final String KEY_SIGNATURE = "svc_sig";

	private NSServiceType serviceType;
	private NSSignature signature;

	/**
	 * @param ns namespace of the service
	 * @param pkg package of the service
	 * @param name service name
	 * @param serviceType kind of the service
	 */
	public NSService(Namespace ns, NSPackage pkg, NSName name, NSServiceType serviceType) {
		super(ns, pkg, name, TYPE);
		// The signature starts out null until setSignature or setValues provides one.
		this.serviceType = serviceType;
	}

	public NSServiceType getServiceType() {
		return serviceType;
	}

	public NSSignature getSignature() {
		return signature;
	}

	public void setSignature(NSSignature signature) {
		this.signature = signature;
	}

	public Values getValues() {
		Values v = super.getValues();
		v.put(KEY_SERVICE_TYPE, serviceType == null ? null : serviceType.getType());
		v.put(KEY_SIGNATURE, signature == null ? null : signature.getValues());
		return v;
	}

	public void setValues(Values values) {
		if (values == null)
			return;
		super.setValues(values);
		// A missing key gives a null service kind.
		serviceType = NSServiceType.create(values.getString(KEY_SERVICE_TYPE));
		// The signature's records are rebuilt in this node's namespace. An absent signature stays
		// null.
		signature = NSSignature.create(ns, values.getValues(KEY_SIGNATURE));
	}

	/**
	 * Overridden so that the IData form carries the kind and signature too, not only NSNode's
	 * common fields.
	 */
	public IData getAsData() {
		return getValues();
	}

	public void setFromData(IData data) {
		// Null data is ignored, because setValues returns at once on null.
		setValues(data == null ? null : Values.use(data));
	}
}
