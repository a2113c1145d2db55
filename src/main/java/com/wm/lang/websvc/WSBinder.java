/*
 * Describes one SOAP binding and port of a web service descriptor: its names, address, style, use,
 * transport, SOAP protocol and a map from SOAP action to operation name. A binder is filled in one
 * of three ways: by the descriptor constructor, from stored data through setFromData or setValues,
 * or from a parsed WSDL Service and Binding through create. It is written back into a WSDL
 * Definition by toDefinition, which adds a port, a binding and a shared port type, and takes each
 * mapped operation from the descriptor held in _wsd. Lookups that resolve WSOperation objects
 * return null until a descriptor is set, and copy round-trips through getAsData.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;
import com.wm.util.Config;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLElement;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Fault;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.namespace.QName;

public class WSBinder extends WSElement {

	/**
	 * Keys under which getValues, getAsData, setValues and setFromData store the fields; those
	 * methods spell the same strings literally, so renaming a constant here does not change the
	 * stored format.
	 */
	public static final String KEY_WSB_NAME = "binderName";

	public static final String KEY_WSB_PORT_ADDRESS = "portAddress";

	public static final String KEY_WSB_PORT_ALIAS = "portAlias";

	public static final String KEY_WSB_BINDING_NAME = "bindingName";

	public static final String KEY_WSB_BINDING_STYLE = "bindingStyle";

	public static final String KEY_WSB_BINDING_USE = "bindingUse";

	public static final String KEY_WSB_BINDING_TYPE = "bindingType";

	public static final String KEY_WSB_BINDING_OPERATION_MAP = "operationMap";

	public static final String KEY_WSB_PORT_NAME = "portName";

	public static final String KEY_WSB_PORT_TYPE_NAME = "portTypeName";

	public static final String KEY_WSB_BINDING_OPERATION_NAME = "operationName";

	public static final String KEY_WSB_BINDING_SOAP_ACTION = "soapAction";

	public static final String KEY_WSB_SOAP_PROTOCOL = "SOAPProtocol";

	public static final String KEY_WSB_SOAP_DIRECTIVE = "SOAPDirective";

	public static final String KEY_WSB_TRANSPORT_TYPE = "transportType";

	public static final String KEY_WSB_BINDING_TRANSPORT = "bindingTransport";

	private String _binderName;

	private String _portAddress;

	private String _portAlias;

	private String _bindingName;

	private String _bindingStyle;

	private String _bindingUse;

	private String _portTypeName;

	private String _bindingType;

	private String _soapProtocol;

	private String _soapDirective;

	private String _transportType;

	private String _portName;

	private NSWSDescriptor _wsd;

	/**
	 * Keys are SOAP actions and values are operation names, so one operation can be bound under
	 * several actions; findOperationName looks up by key and the reverse lookups scan values.
	 */
	private IData _operationMap;

	/**
	 * Written as the transport attribute of the soap binding element in toDefinition; setValues
	 * overwrites it with whatever is stored.
	 */
	private String _bindingTransport = "http://schemas.xmlsoap.org/soap/http";

	/**
	 * Leaves the binder name, port and port type names, descriptor and protocol null, so
	 * getSOAPProtocol reports the descriptor default until a protocol is set.
	 */
	public WSBinder(Namespace ns) {
		super(ns);

		this._operationMap = IDataFactory.create();
		this._bindingType = "SOAP";

		this._portAlias = null;
		this._soapDirective = "ws";

		this._transportType = "http";
		this._bindingUse = "literal";
		this._bindingStyle = "document";
	}

	/**
	 * For example, name "Svc" on a descriptor whose node name is "Calc" gives binding "Svc", port
	 * "Svc_Port" and port type "Calc_PortType".
	 */
	public WSBinder(String name, NSWSDescriptor wsd) {
		super(wsd.getNamespace());

		this._operationMap = IDataFactory.create();
		this._binderName = name;
		// The binding and port are named after the binder; the binders share the descriptor's port type.
		this._bindingName = name;
		this._portName = name + "_Port";
		this._portTypeName = wsd.getNSName().getNodeName() + "_PortType";
		this._wsd = wsd;
		this._bindingType = "SOAP";
		this._soapProtocol = wsd.getSOAPProtocol();

		this._portAlias = null;
		this._soapDirective = "ws";

		this._transportType = "http";
		this._bindingUse = "literal";
		this._bindingStyle = "document";
	}

	/**
	 * Keys missing from data keep the constructor defaults, because setFromData assigns only the
	 * keys that are present.
	 */
	public static WSBinder create(IData data, Namespace ns) {
		WSBinder binder = new WSBinder(ns);
		binder.setFromData(data);
		return binder;
	}

	/**
	 * Reads the binding style, the port address and transport, the SOAP protocol, per-operation
	 * style overrides and the body use. The steps run in this order, so a later step overrides an
	 * earlier one.
	 */
	public static WSBinder create(Service service, Binding binding, Namespace ns) {
		WSBinder binder = new WSBinder(ns);

		binder.setBindingName(binding.getQName().getLocalPart());
		binder.setBinderName(binding.getQName().getLocalPart());

		List extElements = binding.getExtensibilityElements();
		Iterator elementIterator = extElements.iterator();

		boolean isStyleSet = false;
		// Stops at the first extensibility element that gives a style; the operations loop below
		// can still replace it.
		while (elementIterator.hasNext() && !isStyleSet) {

			WSSOAPBinding soapbinding = new WSSOAPBinding(elementIterator.next());
			if (soapbinding != null && soapbinding.getStyle() != null) {
				binder.setBindingStyle(soapbinding.getStyle());
				isStyleSet = true;
			}
		}

		if (!isStyleSet) {
			// A style that stays null becomes "document" only inside the operations loop, so a
			// binding without operations keeps a null style.
			binder.setBindingStyle(null);
		}

		Map ports = service.getPorts();
		Port thePort = null;
		Iterator portIterator = ports.values().iterator();

		while (portIterator.hasNext()) {
			Port port = (Port) portIterator.next();
			// Matches by object identity, so the Service and Binding must come from the same
			// parsed Definition.
			if (port.getBinding() == binding) {
				thePort = port;
				break;
			}
		}

		if (thePort != null) {
			binder.setPortName(thePort.getName());
			binder.setPortTypeName(binding.getPortType().getQName().getLocalPart());
			extElements = thePort.getExtensibilityElements();
			elementIterator = extElements.iterator();
			while (elementIterator.hasNext()) {
				WSSOAPAddress soapaddress = new WSSOAPAddress(elementIterator.next());
				if (soapaddress != null) {
					String addr = soapaddress.getLocationURI();
					binder.setPortAddress(addr);

					if (addr != null && addr.startsWith("https://")) {
						binder._transportType = "https";
					} else
						binder._transportType = "http";
				}
			}
		}

		List bindingExt = binding.getExtensibilityElements();
		Iterator bindingExtIterator = bindingExt.iterator();
		ExtensibilityElement ext;
		QName qn;
		// The first element named "binding" in the soap12 or soap namespace fixes the protocol;
		// with neither, _soapProtocol stays null and getSOAPProtocol returns the descriptor
		// default.
		while (bindingExtIterator.hasNext()) {
			ext = (ExtensibilityElement) bindingExtIterator.next();
			qn = ext.getElementType();

			if (!"binding".equalsIgnoreCase(qn.getLocalPart())) {
				continue;
			}
			if ("http://schemas.xmlsoap.org/wsdl/soap12/".equalsIgnoreCase(qn.getNamespaceURI())) {
				binder.setSOAPProtocol("SOAP 1.2 Protocol");
				break;
			}
			if ("http://schemas.xmlsoap.org/wsdl/soap/".equalsIgnoreCase(qn.getNamespaceURI())) {
				binder.setSOAPProtocol("SOAP 1.1 Protocol");
				break;
			}
		}

		List bindingOperations = binding.getBindingOperations();
		Iterator bindingOperationIterator = bindingOperations.iterator();
		BindingInput bindinginput;
		ExtensibilityElement extElement;
		BindingOperation bindingOp;
		// The first SOAP or SOAP12 operation element of each operation may replace the style when
		// it is not blank, so the last operation that gives a style decides the single binder
		// style.
		while (bindingOperationIterator.hasNext()) {
			bindingOp = (BindingOperation) bindingOperationIterator.next();

			extElements = bindingOp.getExtensibilityElements();
			elementIterator = extElements.iterator();

			while (elementIterator.hasNext()) {
				extElement = (ExtensibilityElement) elementIterator.next();
				if (extElement instanceof SOAPOperation) {
					SOAPOperation soapOperation = (SOAPOperation) extElement;

					String style = soapOperation.getStyle();
					if (style != null && !style.trim().equals(""))
						binder.setBindingStyle(style);
					break;
				}
				if (extElement instanceof SOAP12Operation) {
					SOAP12Operation soapOperation = (SOAP12Operation) extElement;
					String style = soapOperation.getStyle();
					if ((style != null) && (!style.trim().equals("")))
						binder.setBindingStyle(style);
					break;
				}
			}

			// Only input bodies are read, and each body assigns the use, so the last body of the
			// last operation with an input wins; a body whose use is null leaves the use null.
			bindinginput = bindingOp.getBindingInput();
			if (bindinginput != null) {
				extElements = bindinginput.getExtensibilityElements();
				elementIterator = extElements.iterator();
				while (elementIterator.hasNext()) {
					extElement = (ExtensibilityElement) elementIterator.next();
					if ((extElement instanceof SOAPBody)) {
						SOAPBody sbody = (SOAPBody) extElement;
						binder._bindingUse = sbody.getUse();
						continue;
					}

					if ((extElement instanceof SOAP12Body)) {
						SOAP12Body sbody = (SOAP12Body) extElement;
						binder._bindingUse = sbody.getUse();
					}
				}

			}

			// An empty use becomes "literal". Both defaults are applied once per operation, after
			// that operation's overrides.
			if ("".equals(binder._bindingUse)) {
				binder._bindingUse = "literal";
			}
			if (Strings.isEmpty(binder._bindingStyle)) {
				binder._bindingStyle = "document";
			}
		}
		return binder;
	}

	public void setWSD(NSWSDescriptor wsd) {
		this._wsd = wsd;
	}

	public NSWSDescriptor getWSD() {
		return this._wsd;
	}

	public String getBinderName() {
		return this._binderName;
	}

	public void setBinderName(String binderName) {
		this._binderName = binderName;
	}

	public String getSOAPDirective() {
		return this._soapDirective;
	}

	/**
	 * Null falls back to "ws", the path segment that buildLocationURI puts after host and port.
	 */
	public void setSOAPDirective(String soapDirective) {
		this._soapDirective = soapDirective;
		if (this._soapDirective == null)
			this._soapDirective = "ws";
	}

	public String getPortAddress() {
		return this._portAddress;
	}

	public void setPortAddress(String portAddress) {
		this._portAddress = portAddress;
	}

	public String getPortAlias() {
		return this._portAlias;
	}

	public void setPortAlias(String portAlias) {
		this._portAlias = portAlias;
	}

	public String getBindingName() {
		return this._bindingName;
	}

	public void setBindingName(String bindingName) {
		this._bindingName = bindingName;
	}

	public String getBindingStyle() {
		return this._bindingStyle;
	}

	/**
	 * Normalizes case and surrounding spaces, so " HTTPS " gives "https"; any other value, null
	 * included, gives "http".
	 */
	public void setTransportType(String transportType) {
		if ((transportType != null) && (transportType.trim().equalsIgnoreCase("http")))
			this._transportType = "http";
		else if ((transportType != null) && (transportType.trim().equalsIgnoreCase("https")))
			this._transportType = "https";
		else
			this._transportType = "http";
	}

	public String getTransportType() {
		return this._transportType;
	}

	public void setPortName(String portName) {
		this._portName = portName;
	}

	public String getPortName() {
		return this._portName;
	}

	public void setBindingType(String bindingType) {
		this._bindingType = bindingType;
	}

	public String getBindingType() {
		return this._bindingType;
	}

	public void setBindingUse(String bindingUse) {
		this._bindingUse = bindingUse;
	}

	public String getBindingUse() {
		return this._bindingUse;
	}

	public void setBindingStyle(String bindingStyle) {
		this._bindingStyle = bindingStyle;
	}

	public void setBindingTransport(String transport) {
		this._bindingTransport = transport;
	}

	public String getBindingTransport() {
		return this._bindingTransport;
	}

	public String getPortTypeName() {
		return this._portTypeName;
	}

	public void setPortTypeName(String porttypeName) {
		this._portTypeName = porttypeName;
	}

	public String getSOAPProtocol() {
		return this._soapProtocol != null ? this._soapProtocol : NSWSDescriptor.DEFAULT_SOAP_PROTOCOL;
	}

	/**
	 * Accepts only the two exact protocol strings; any other value throws, and null fails on the
	 * equals call.
	 */
	public void setSOAPProtocol(String soapProtocol) {
		if ((!soapProtocol.equals("SOAP 1.1 Protocol")) && (!soapProtocol.equals("SOAP 1.2 Protocol")))
			throw new RuntimeException("Invalid Protocol:" + soapProtocol);
		this._soapProtocol = soapProtocol;
	}

	/**
	 * Returns the operation name of the first entry keyed by soapAction, or null when no entry has
	 * that key.
	 */
	public String findOperationName(String soapAction) {
		IDataCursor idc = this._operationMap.getCursor();
		String opName = null;

		if (idc.first(soapAction) == true) {
			opName = (String) idc.getValue();
		}
		return opName;
	}

	public WSOperation findOperation(String soapAction) {
		if (this._wsd == null) {
			return null;
		}

		String opName = findOperationName(soapAction);
		if (opName != null) {
			return this._wsd.getOperation(opName);
		}
		return null;
	}

	/**
	 * Returns the descriptor's operation only when its name is also a value in this binder's map,
	 * so an operation bound only by another binder gives null.
	 */
	public WSOperation getOperation(String name) {
		WSOperation op;
		if ((this._wsd != null) && (name != null)
				&& (null != (op = this._wsd.getOperation(name)))) {
			IDataCursor idc = this._operationMap.getCursor();
			while (idc.next()) {
				if (name.equals(idc.getValue())) {
					return op;
				}
			}

		}

		return null;
	}

	/**
	 * With several actions mapped to one operation, returns the key of the earliest matching entry
	 * in map order.
	 */
	public String findSOAPAction(String operationname) {
		WSOperation op;
		if ((this._wsd != null) && (operationname != null)
				&& (null != (op = this._wsd.getOperation(operationname)))) {
			IDataCursor idc = this._operationMap.getCursor();
			while (idc.next()) {
				if (operationname.equals(idc.getValue())) {
					return idc.getKey();
				}
			}

		}

		return null;
	}

	/**
	 * Has one slot per map entry, so an operation mapped under two actions appears twice, and a
	 * name the descriptor cannot resolve leaves whatever getOperation returns in its slot.
	 */
	public WSOperation[] getOperations() {
		if (this._wsd == null) {
			return null;
		}

		String[] opNames = getOperationNames();
		WSOperation[] ops = new WSOperation[opNames.length];
		for (int i = 0; i < ops.length; i++) {
			ops[i] = this._wsd.getOperation(opNames[i]);
		}

		return ops;
	}

	/**
	 * A null action is replaced by the default action, e.g. binder "Svc" and operation "add" give
	 * "Svc_add".
	 */
	public void addOperation(WSOperation op, String soapAction) {
		if (op != null) {
			if (soapAction == null) {
				soapAction = getDefaultSoapAction(op.getOperationName());
			}

			IDataCursor idc = this._operationMap.getCursor();
			idc.insertAfter(soapAction, op.getOperationName());
			idc.destroy();
		}
	}

	/**
	 * Deletes only the first entry with that key. The default action is built from the current
	 * binder name, so renaming the binder after adding an operation changes which key is looked
	 * up.
	 */
	public void removeOperation(WSOperation op, String soapAction) {
		if (op != null) {
			if (soapAction == null) {
				soapAction = getDefaultSoapAction(op.getOperationName());
			}

			IDataCursor idc = this._operationMap.getCursor();
			if (idc.first(soapAction)) {
				idc.delete();
			}
			idc.destroy();
		}
	}

	/**
	 * Deletes every entry mapped to this operation name. A delete leaves the cursor before the
	 * next entry.
	 */
	public void removeOperation(WSOperation op) {
		if (op != null) {
			String opName = op.getOperationName();
			IDataCursor idc = this._operationMap.getCursor();
			while (idc.next()) {
				if (opName.equals(idc.getValue())) {
					idc.delete();
				}
			}

		}

	}

	/**
	 * Collects values in map order, duplicates included; an empty map gives a zero-length array.
	 */
	public String[] getOperationNames() {
		String[] opNames = new String[0];
		IDataCursor idc = this._operationMap.getCursor();
		ArrayList names = new ArrayList();
		while (idc.next()) {
			names.add((String) idc.getValue());
		}

		opNames = (String[]) names.toArray(opNames);
		return opNames;
	}

	/**
	 * Returns the field itself, so edits through it change the operations this binder writes and
	 * resolves.
	 */
	public IData getOperationMap() {
		return this._operationMap;
	}

	public void setOperationMap(IData map) {
		this._operationMap = map;
	}

	/**
	 * Wraps the operation map with Values.use and stores it under "operationMap" next to the
	 * scalar fields.
	 */
	public Values getValues() {
		Values opMap = Values.use(this._operationMap);

		Object[][] entries = { { "binderName", this._binderName },
				{ "portAddress", this._portAddress },
				{ "portAlias", this._portAlias },
				{ "bindingName", this._bindingName },
				{ "bindingStyle", this._bindingStyle },
				{ "bindingTransport", this._bindingTransport },
				{ "transportType", this._transportType },
				{ "bindingUse", this._bindingUse },
				{ "bindingType", this._bindingType },
				{ "SOAPProtocol", this._soapProtocol },
				{ "portName", this._portName },
				{ "portTypeName", this._portTypeName },
				{ "SOAPDirective", this._soapDirective },
				{ "operationMap", opMap } };

		return new Values(entries);
	}

	public void setValues(Values values) {
		if (values == null) {
			return;
		}

		// Unlike setFromData, every field is assigned from values, and no setter normalization or
		// protocol check is applied.
		this._binderName = values.getString("binderName");
		this._portAddress = values.getString("portAddress");
		this._portAlias = values.getString("portAlias");
		this._bindingName = values.getString("bindingName");
		this._bindingStyle = values.getString("bindingStyle");
		this._bindingUse = values.getString("bindingUse");
		this._bindingType = values.getString("bindingType");
		this._bindingTransport = values.getString("bindingTransport");
		this._transportType = values.getString("transportType");
		this._portName = values.getString("portName");
		this._portTypeName = values.getString("portTypeName");
		this._soapProtocol = values.getString("SOAPProtocol");
		this._soapDirective = values.getString("SOAPDirective");

		Object operationMapValue = values.get("operationMap");
		// Resets to an empty map first, so a missing or non-Values entry leaves the binder with no
		// operations instead of the old map.
		this._operationMap = IDataFactory.create();
		if ((operationMapValue != null) && ((operationMapValue instanceof Values)))
			this._operationMap = ((Values) operationMapValue).getIData();
	}

	public IData getAsData() {
		Object[][] entries = { { "binderName", this._binderName },
				{ "portAddress", this._portAddress },
				{ "portAlias", this._portAlias },
				{ "bindingName", this._bindingName },
				{ "bindingStyle", this._bindingStyle },
				{ "bindingUse", this._bindingUse },
				{ "bindingType", this._bindingType },
				{ "portName", this._portName },
				{ "portTypeName", this._portTypeName },
				{ "bindingTransport", this._bindingTransport },
				{ "transportType", this._transportType },
				{ "operationMap", this._operationMap },
				{ "SOAPProtocol", this._soapProtocol },
				{ "SOAPDirective", this._soapDirective } };

		return IDataFactory.create(entries);
	}

	/**
	 * Assigns only the keys present and writes fields directly, so transportType is not normalized
	 * and SOAPProtocol is not checked here.
	 */
	public void setFromData(IData values) {
		if (values == null) {
			return;
		}

		IDataCursor ic = values.getCursor();
		if (ic.first("binderName")) {
			this._binderName = IDataUtil.getString(ic);
		}
		if (ic.first("portAddress")) {
			this._portAddress = IDataUtil.getString(ic);
		}
		if (ic.first("portAlias")) {
			this._portAlias = IDataUtil.getString(ic);
		}
		if (ic.first("bindingName")) {
			this._bindingName = IDataUtil.getString(ic);
		}
		if (ic.first("bindingStyle")) {
			this._bindingStyle = IDataUtil.getString(ic);
		}
		if (ic.first("bindingUse")) {
			this._bindingUse = IDataUtil.getString(ic);
		}
		if (ic.first("bindingType")) {
			this._bindingType = IDataUtil.getString(ic);
		}
		if (ic.first("bindingTransport")) {
			this._bindingTransport = IDataUtil.getString(ic);
		}
		if (ic.first("transportType")) {
			this._transportType = IDataUtil.getString(ic);
		}
		if (ic.first("portTypeName")) {
			this._portTypeName = IDataUtil.getString(ic);
		}
		if (ic.first("portName")) {
			this._portName = IDataUtil.getString(ic);
		}

		if (ic.first("SOAPProtocol")) {
			this._soapProtocol = IDataUtil.getString(ic);
		}

		if (ic.first("SOAPDirective")) {
			this._soapDirective = IDataUtil.getString(ic);
		}

		if (ic.first("operationMap")) {
			this._operationMap = IDataUtil.getIData(ic, "operationMap");
		}
	}

	private String buildLocationURI() {
		String URI = this._portAddress;

		if (!this._wsd.isInbound()) {
			return URI;
		}
		String host = "localhost";
		String port = Config.getProperty("5555", "watt.server.port");
		try {
			// The host starts as "localhost" and becomes the local host name when that lookup
			// succeeds.
			host = Config.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
		}
		String alias = this._portAlias == null ? "" : this._portAlias.trim();
		// With no alias and no stored address, the "default" endpoint alias is used; with no alias
		// but a stored address, that address is returned unchanged.
		if ((alias.length() < 1)
				&& ((this._portAddress == null) || (this._portAddress.trim().length() < 1))) {
			alias = "default";
		}

		// Without a current endpoint manager the stored address is kept; when the alias has no
		// endpoint, the local host and port are used in the built URI.
		if ((alias.length() > 0) && (WSEndpointManager.current() != null)) {
			WSEndpoint wse = WSEndpointManager.current().getEndpoint(alias);
			if (wse != null) {
				host = wse.getTransportInfo().getHost();
				port = wse.getTransportInfo().getPort();
			}

			URI = this._transportType + "://" + host + ":" + port + "/"
					+ this._soapDirective + "/" + this._wsd.getNSName();
		}
		return URI;
	}

	public void toDefinition(Definition definition, WSDLElement parent,
			WSDLElement bindingparent, NSWSDescriptor wsd) throws WSDLException {
		// Uses a fresh WSContext built from the descriptor.
		toDefinition(definition, parent, bindingparent, wsd, new WSContext(wsd));
	}

	/**
	 * Builds the port and its address, then the binding with its soap binding element, then each
	 * mapped operation with its action. It then adds everything to the definition and to parent,
	 * which must be a Service, and finally applies this binder's use and style to every SOAP
	 * element collected in wsdc.
	 */
	public void toDefinition(Definition definition, WSDLElement parent,
			WSDLElement bindingparent, NSWSDescriptor wsd, WSContext wsdc)
			throws WSDLException {
		Port port = null;

		String soapns = "http://schemas.xmlsoap.org/wsdl/soap/";
		// The protocol picks the WSDL extension namespace for the address, binding and, through
		// wsd, the operation elements.
		if (getSOAPProtocol().equals("SOAP 1.2 Protocol")) {
			soapns = "http://schemas.xmlsoap.org/wsdl/soap12/";
		}

		port = definition.createPort();
		port.setName(getPortName());

		WSSOAPAddress address = new WSSOAPAddress(wsd.createExtension(
				Port.class, new QName(soapns, "address")));
		address.setLocationURI(buildLocationURI());
		port.addExtensibilityElement(address.getElement());

		Binding binding = definition.createBinding();
		binding.setQName(new QName(wsd.getTargetNamespace(), getBindingName()));

		WSSOAPBinding soapbinding = new WSSOAPBinding(wsd.createExtension(
				Binding.class, new QName(soapns, "binding")));

		soapbinding.setStyle(getBindingStyle());
		soapbinding.setTransportURI(getBindingTransport());
		binding.addExtensibilityElement(soapbinding.getElement());

		QName porttypeqname = new QName(wsd.getTargetNamespace(),
				getPortTypeName());
		boolean porttypecreated = false;
		// A port type with the same name already in the definition is reused, so binders of one
		// descriptor share it; only a newly created one is added at the end.
		PortType porttype = definition.getPortType(porttypeqname);

		if (porttype == null) {
			porttype = definition.createPortType();
			porttype.setQName(porttypeqname);
			porttypecreated = true;
		}

		IDataCursor opIter = getOperationMap().getCursor();
		while (opIter.next()) {
			String soapAction = opIter.getKey();
			String opName = (String) opIter.getValue();

			WSOperation wsoperation = getOperation(opName);
			if (wsoperation == null) {
				continue;
			}

			int indx = -1;
			// A prefix up to the first colon is dropped, so "calc:add" is written and looked up as
			// binding operation "add".
			indx = opName.indexOf(":");
			if (indx > -1) {
				opName = opName.substring(indx + 1);
			}
			// An operation mapped under several actions is written once; the last action is set on it.
			if (binding.getBindingOperation(opName, null, null) == null)
				wsoperation.toDefinition(definition, porttype, binding, wsd, wsdc);
			// Finds the binding operation just written or already present and sets the action on
			// its first SOAP or SOAP12 operation element.
			List bindingOperations = binding.getBindingOperations();
			Iterator bindingOperationIterator = bindingOperations.iterator();
			BindingOperation bindingOp;
			while (bindingOperationIterator.hasNext()) {
				bindingOp = (BindingOperation) bindingOperationIterator.next();

				if (bindingOp.getName().equals(opName)) {
					List opExt = bindingOp.getExtensibilityElements();
					Iterator opExtIterator = opExt.iterator();

					while (opExtIterator.hasNext()) {
						ExtensibilityElement ext = (ExtensibilityElement) opExtIterator
								.next();
						if ((ext instanceof SOAPOperation)) {
							SOAPOperation soapop = (SOAPOperation) ext;

							soapop
									.setSoapActionURI(soapAction);
							break;
						}
						if ((ext instanceof SOAP12Operation)) {
							SOAP12Operation soapop = (SOAP12Operation) ext;

							soapop
									.setSoapActionURI(soapAction);
							break;
						}
					}

					break;
				}

			}

		}

		// The cursor is released only after the whole map has been walked, since the loop reads
		// keys and values through it.
		opIter.destroy();

		binding.setPortType(porttype);
		port.setBinding(binding);

		binding.setUndefined(false);
		definition.addBinding(binding);

		porttype.setUndefined(false);
		if (porttypecreated) {
			definition.addPortType(porttype);
		}

		((Service) parent).addPort(port);

		List temp = wsdc.getSOAPObjects();

		// Removing each element empties the context list, so the elements gathered while writing
		// operations get this binder's use and style once and are not handled again by a later
		// call with the same context.
		while (temp.size() > 0) {
			ExtensibilityElement element = (ExtensibilityElement) temp.remove(0);

			if ((element instanceof SOAPBody)) {
				((SOAPBody) element).setUse(getBindingUse());

			} else if ((element instanceof SOAPHeader)) {
				((SOAPHeader) element).setUse(getBindingUse());

			} else if ((element instanceof SOAPFault)) {
				((SOAPFault) element).setUse(getBindingUse());

			} else if ((element instanceof SOAPBinding)) {
				((SOAPBinding) element).setStyle(getBindingStyle());

			} else if ((element instanceof SOAPOperation)) {
				((SOAPOperation) element).setStyle(getBindingStyle());

			} else if ((element instanceof SOAP12Body)) {
				((SOAP12Body) element).setUse(getBindingUse());

			} else if ((element instanceof SOAP12Header)) {
				((SOAP12Header) element).setUse(getBindingUse());

			} else if ((element instanceof SOAP12Fault)) {
				((SOAP12Fault) element).setUse(getBindingUse());

			} else if ((element instanceof SOAP12Binding)) {
				((SOAP12Binding) element).setStyle(getBindingStyle());

			} else if ((element instanceof SOAP12Operation))
				((SOAP12Operation) element).setStyle(getBindingStyle());
		}
	}

	/**
	 * Joins the binder name and operation name with an underscore; a null binder name gives the
	 * text "null" as prefix.
	 */
	public String getDefaultSoapAction(String operationName) {
		return this._binderName + "_" + operationName;
	}

	/**
	 * Binding and port names keep the source values even when binderName is given. The descriptor
	 * is not part of getAsData, so it is set on the copy explicitly.
	 */
	public WSBinder copy(String binderName) {
		IData idata = getAsData();

		WSBinder copyObj = create(idata, getNamespace());

		if (binderName != null) {
			copyObj.setBinderName(binderName);
		}

		copyObj.setWSD(getWSD());
		return copyObj;
	}
}
