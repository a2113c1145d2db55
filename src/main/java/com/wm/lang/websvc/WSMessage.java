/*
 * Holds the optional headers, body and faults of one direction of an operation. It converts them,
 * using each child's own conversion, to and from Values and IData maps keyed by headers, body and
 * faults. Header and fault lists are kept as Vectors that the getters copy into fresh arrays, so
 * changing a returned array leaves the message unchanged. setValues and setFromData replace the
 * lists rather than merge into them, and accept list entries in several collection shapes. The
 * request and response subclasses read headers, body and faults back through the getters when
 * writing WSDL.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * The WSMessage class represents the message of a WebService web
 * service definition.  The message consists of optional headers,
 * an optional body and optional faults.
 */

public class WSMessage extends WSElement {

	// attribute keys
	public static final String KEY_WSO_HEADER = "headers";
	public static final String KEY_WSO_BODY = "body";
	public static final String KEY_WSO_FAULT = "faults";

	// private instance data
	private Vector<WSHeader> _headers;
	/**
	 * May be null; getValues and getAsData then write a null body entry.
	 */
	private WSBody _body;
	private Vector<WSFault> _faults;

	/**
	 * Starts with empty header and fault lists and no body.
	 */
	public WSMessage(Namespace ns) {
		super(ns);
		_headers = new Vector<WSHeader>();
		_faults = new Vector<WSFault>();
	}

	public WSHeader[] getWSHeaders() {
		// Returns an empty array rather than null when there is no list.
		WSHeader[] headers = new WSHeader[0];
		if (_headers != null) {
			headers = new WSHeader[_headers.size()];
			_headers.copyInto(headers);
		}
		return headers;
	}
	public void setWSHeaders(WSHeader[] headers) {
		// A null array makes Arrays.asList throw NullPointerException, unlike setFaults, which
		// ignores null.
		_headers = new Vector<WSHeader>(Arrays.asList(headers));
	}

	public String[] getHeaderNames() {
		if (_headers != null) {
			String[] headers = new String[_headers.size()];
			for (int i = 0; i < _headers.size(); i++)
				headers[i] = _headers.get(i).getName();
			return headers;
		}
		return new String[0]; // not null to prevent Null Pointer exceptions
	}

	/**
	 * Uses the record's universal name when the header has a record. Otherwise it splits the
	 * header name at the first "}": "{urn:a}Hdr" gives urn:a and Hdr, and a name without braces
	 * gets an empty namespace.
	 */
	public QName[] getHeaderQNames() {
		String headernamespace;
		String headerlocalpart;

		if (_headers != null) {
			QName[] headers = new QName[_headers.size()];
			for (int i = 0; i < _headers.size(); i++) {
				NSRecord rec = _headers.get(i).getNSRecord();
				if (rec != null) {
					headers[i] = new QName(rec.getUniversalName().getNamespace(), rec.getUniversalName().getNCName());
				} else {
					headerlocalpart = _headers.get(i).getName();
					headernamespace = "";
					int indx = headerlocalpart.indexOf("}");
					if (indx > -1) {
						headernamespace = headerlocalpart.substring(1, indx);
						headerlocalpart = headerlocalpart.substring(indx + 1);
					}
					headers[i] = new QName(headernamespace, headerlocalpart);
				}
			}
			return headers;
		}
		return new QName[0]; // not null to prevent Null Pointer exceptions
	}

	public WSBody getWSBody() {
		return _body;
	}

	public void setWSBody(WSBody body) {
		_body = body;
	}
	
	public WSFault[] getFaults() {
		WSFault[] faults = new WSFault[0];
		if (_faults != null) {
			faults = new WSFault[_faults.size()];
			_faults.copyInto(faults);
		}
		return faults;
	}
	
	/**
	 * A null array leaves the current faults in place.
	 */
	public void setFaults(WSFault[] faults) {
		if (faults != null)
			_faults = new Vector<WSFault>(Arrays.asList(faults));
	}

	@Override
	public Values getValues() {

		Values[] headerList = null;
		if (_headers != null) {
			headerList = new Values[_headers.size()];
			for (int i = 0; i < headerList.length; i++) {
				WSHeader wsHeader = _headers.get(i);
				if (wsHeader != null) {
					headerList[i] = wsHeader.getValues();
				}
			}
		}

		Values[] faultList = null;
		if (_faults != null) {
			faultList = new Values[_faults.size()];
			for (int i = 0; i < faultList.length; i++) {
				WSFault wsFault = _faults.get(i);
				if (wsFault != null) {
					faultList[i] = wsFault.getValues();
				}
			}
		}

		Values body = null;
		if (_body != null) {
			body = _body.getValues();
		}

		// Null entries in the lists stay null in the arrays, and a missing body is written as a
		// null entry.
		Object[][] o = { { KEY_WSO_HEADER, headerList }, { KEY_WSO_BODY, body }, { KEY_WSO_FAULT, faultList } };
		return new Values(o);
	}

	@Override
	public void setValues(Values values) {
		if (values == null)
			return;

		// Header entries arrive either as a map whose values are Values or as a Values array; any
		// other shape gives an empty list, which still replaces the current headers.
		Object obj = values.get(KEY_WSO_HEADER);
		Values[] headerList = new Values[0];
		if (obj instanceof LinkedHashMap) { // Values object
			headerList = ((LinkedHashMap<?, ?>) obj).values().toArray(headerList);
		} else if (obj instanceof Values[]) { // string to values object
			headerList = (Values[]) obj;
		}

		if (headerList != null) {
			_headers = new Vector<WSHeader>();
			for (int i = 0; i < headerList.length; i++) {
				WSHeader header = new WSHeader(getNamespace());
				header.setValues(headerList[i]);
				_headers.add(header);
			}
		}

		// Faults are read the same way as headers, with the same fallback to an empty list.
		obj = values.get(KEY_WSO_FAULT);
		Values[] faultList = new Values[0];
		if (obj instanceof LinkedHashMap) { // Values object
			faultList = ((LinkedHashMap<?, ?>) obj).values().toArray(faultList);
		} else if (obj instanceof Values[]) { // string to values object
			faultList = (Values[]) obj;
		}

		if (faultList != null) {
			_faults = new Vector<WSFault>();
			for (int i = 0; i < faultList.length; i++) {
				WSFault fault = new WSFault(getNamespace());
				fault.setValues(faultList[i]);
				_faults.add(fault);
			}
		}

		// The body is always replaced with a new WSBody, even when the map has no body entry.
		Values body = values.getValues(KEY_WSO_BODY);
		_body = new WSBody(getNamespace());
		_body.setValues(body);
	}

	@Override
	public IData getAsData() {

		IData[] headerList = null;
		if (_headers != null) {
			headerList = new IData[_headers.size()];
			for (int i = 0; i < headerList.length; i++) {
				WSHeader wsHeader = _headers.get(i);
				if (wsHeader != null) {
					headerList[i] = wsHeader.getAsData();
				}
			}
		}

		IData[] faultList = null;
		if (_faults != null) {
			faultList = new IData[_faults.size()];
			for (int i = 0; i < faultList.length; i++) {
				WSFault wsFault = _faults.get(i);
				if (wsFault != null) {
					faultList[i] = wsFault.getAsData();
				}
			}
		}

		IData body = null;
		if (_body != null) {
			body = _body.getAsData();
		}

		Object[][] o = { { KEY_WSO_HEADER, headerList }, { KEY_WSO_BODY, body }, { KEY_WSO_FAULT, faultList } };
		return IDataFactory.create(o);
	}

	@Override
	public void setFromData(IData values) {
		if (values == null) return;
		IDataCursor ic = values.getCursor();
		
		// Headers are reset first, so a map with no headers entry leaves the message with none.
		_headers = new Vector<WSHeader>();
		Object h;
		// Accepted shapes are Vector, ArrayList, IData array and a map of values; any other shape
		// gives an empty list, and each element is cast to IData.
		Object[] list = new IData[0];
		h = IDataUtil.get(ic, KEY_WSO_HEADER);
		if (h != null) {
			if (h instanceof Vector) {
				list = ((Vector<?>) h).toArray();
			} else if (h instanceof ArrayList) {
				list = ((ArrayList<?>) h).toArray();
			} else if (h instanceof IData[]) {
				list = (IData[]) h;
			} else if (h instanceof LinkedHashMap) {
				list = ((LinkedHashMap<?, ?>) h).values().toArray(list);
			}
			for (int i = 0; i < list.length; i++) {
				WSHeader head = new WSHeader(getNamespace());
				head.setFromData((IData) list[i]);
				_headers.add(head);
			}
		}

		_faults = new Vector<WSFault>();
		h = IDataUtil.get(ic, KEY_WSO_FAULT);
		if (h != null) {
			// The list is reset because the header branch may have reassigned it.
			list = new IData[0];
			if (h instanceof Vector) {
				list = ((Vector<?>) h).toArray();
			} else if (h instanceof ArrayList) {
				list = ((ArrayList<?>) h).toArray();
			} else if (h instanceof IData[]) {
				list = (IData[]) h;
			} else if (h instanceof LinkedHashMap) {
				list = ((LinkedHashMap<?, ?>) h).values().toArray(list);
			}
			for (int i = 0; i < list.length; i++) {
				WSFault fault = new WSFault(getNamespace());
				fault.setFromData((IData) list[i]);
				_faults.add(fault);
			}
		}

		IData body = IDataUtil.getIData(ic, KEY_WSO_BODY);
		// Unlike setValues, a missing body keeps the previous body.
		if (body != null) {
			_body = WSBody.create(body, getNamespace());
		}
	}

	/**
	 * Recreates the list if it is null, then appends; duplicates are kept.
	 */
	public void addHeader(WSHeader header) {
		if (_headers == null)
			_headers = new Vector<WSHeader>();
		_headers.add(header);
	}

	public void addFault(WSFault fault) {
		if (_faults == null)
			_faults = new Vector<WSFault>();
		_faults.add(fault);
	}

	/**
	 * Removes only the first header whose getValues output equals the given header's, matching by
	 * content rather than identity.
	 */
	public void removeHeader(WSHeader header) {
		if (_headers == null || header == null)
			return;
		for (int i = 0; i < _headers.size(); i++) {
			if (_headers.get(i).getValues().equals(header.getValues())) {
				_headers.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Matches by getValues content, like removeHeader, and removes only the first match.
	 */
	public void removeFault(WSFault fault) {
		if (_faults == null || fault == null)
			return;
		for (int i = 0; i < _faults.size(); i++) {
			if (_faults.get(i).getValues().equals(fault.getValues())) {
				_faults.removeElementAt(i);
				return;
			}
		}
	}
}
