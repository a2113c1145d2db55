/*
 * Converts a handler description between its own fields and an IData record keyed by the KEY_WSH
 * constants, so that getAsData writes exactly the keys setFromData reads. Each header QName
 * travels as a nested IData holding its namespace and local name. setFromData replaces the current
 * state and does not merge with it.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import javax.xml.namespace.QName;

/**
 * A JAX-RPC handler of a web service descriptor, in the form the handler
 * registry lists it: the name it is registered under, its class, its
 * policy type, the header QNames it processes, and its configuration.
 */
public class WSHandler {

	// attribute keys
	public static final String KEY_WSH_NAME = "descriptiveName";
	public static final String KEY_WSH_CLASS_NAME = "className";
	public static final String KEY_WSH_POLICY_TYPE = "policyType";
	public static final String KEY_WSH_HEADERS = "Headers";
	public static final String KEY_WSH_NAMESPACE = "namespace";
	public static final String KEY_WSH_LOCAL_NAME = "localName";
	public static final String KEY_WSH_PROPERTIES = "properties";

	private String _name;
	private String _className;
	private String _policyType;
	private QName[] _headers;
	private IData _properties;

	public WSHandler(String name, String className, String policyType, QName[] headers, IData properties) {
		_name = name;
		_className = className;
		_policyType = policyType;
		_headers = headers;
		_properties = properties;
	}

	/**
	 * Wraps the record that getAsData builds, so it holds the same keys and values.
	 */
	public Values getValues() {
		return Values.use(getAsData());
	}

	public IData getAsData() {
		// Stays null when there are no headers, so the Headers key then holds null rather than an
		// empty array.
		IData[] headers = null;
		if (_headers != null) {
			headers = new IData[_headers.length];
			for (int i = 0; i < headers.length; i++)
				headers[i] = IDataFactory.create(new Object[][] {
					{KEY_WSH_NAMESPACE, _headers[i].getNamespaceURI()},
					{KEY_WSH_LOCAL_NAME, _headers[i].getLocalPart()}});
		}
		return IDataFactory.create(new Object[][] {
			{KEY_WSH_NAME, _name},
			{KEY_WSH_CLASS_NAME, _className},
			{KEY_WSH_POLICY_TYPE, _policyType},
			{KEY_WSH_HEADERS, headers},
			{KEY_WSH_PROPERTIES, _properties}});
	}

	/**
	 * A null record leaves every field as it was; otherwise every field is overwritten, and a
	 * missing key becomes null.
	 */
	public void setFromData(IData data) {
		if (data == null) return;
		IDataCursor ic = data.getCursor();
		_name = IDataUtil.getString(ic, KEY_WSH_NAME);
		_className = IDataUtil.getString(ic, KEY_WSH_CLASS_NAME);
		_policyType = IDataUtil.getString(ic, KEY_WSH_POLICY_TYPE);
		_properties = IDataUtil.getIData(ic, KEY_WSH_PROPERTIES);
		Object h = IDataUtil.get(ic, KEY_WSH_HEADERS);
		// Cleared first so that a missing Headers value, or one that is not an IData array, yields
		// null rather than the old headers; two header records give a two-element QName array.
		_headers = null;
		if (h instanceof IData[]) {
			IData[] list = (IData[])h;
			_headers = new QName[list.length];
			for (int i = 0; i < list.length; i++) {
				IDataCursor hc = list[i].getCursor();
				// A null namespace becomes the empty namespace URI, while a null local name makes
				// the QName constructor throw.
				_headers[i] = new QName(IDataUtil.getString(hc, KEY_WSH_NAMESPACE), IDataUtil.getString(hc, KEY_WSH_LOCAL_NAME));
				hc.destroy();
			}
		}
		ic.destroy();
	}
}
