/*
 * Models one web service operation: its name, the namespace service that implements it, and its
 * request and response messages. An instance is built in one of three ways: from an NSService,
 * whose signature names the body records; from IData, through create and setFromData; or from a
 * WSDL binding operation. The WSDL route reads the SOAP style, body, header and fault elements,
 * generates document types through WSDUtil, and hands the result to WSReqMessage.create and
 * WSRespMessage.create. The state round-trips through Values or IData under four keys.
 * toDefinition writes it back into a WSDL Definition. The namespace held by each instance is used
 * to resolve the service lazily from its name.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.UIDRegistry;
import com.wm.lang.websvc.resources.NSWebsvcExceptionBundle;
import com.wm.lang.wsdl.WSDUtil;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLElement;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.AttributeExtensible;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Fault;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.extensions.soap12.SOAP12Operation;

public class WSOperation implements ValuesCodable, IDataPortable {

	/**
	 * Read once when the class loads; when true, failed lookups and swallowed exceptions are
	 * printed to standard output.
	 */
	private static boolean debug = (new Boolean(System.getProperty("watt.server.WSDL.debug", "false"))).booleanValue(); 

	/**
	 * These four keys are shared by the Values form (getValues/setValues) and the IData form
	 * (getAsData/setFromData), so both forms carry the same fields.
	 */
	public static final String KEY_WSO_OP_NAME   = "operationName";
	public static final String KEY_WSO_SERVICE_NAME = "serviceName";
	public static final String KEY_WSO_REQUEST_ELEMENT   = "requestElement";
	public static final String KEY_WSO_RESPONSE_ELEMENT = "responseElement";

	/**
	 * Passed to WSDUtil.genRecords as the attribute prefix whenever records are generated from
	 * WSDL parts.
	 */
	public static final String ATTR_PREFIX = "@";

	private String _operationName; 
	private NSService _service;
	private WSReqMessage _requestMessage; 
	private WSRespMessage _responseMessage; 
	private Namespace _namespace;
	private NSName _serviceName;

	public static final String ROLE = "role";
	public static final String ACTOR = "actor";
	public static final String MUST_UNDERSTAND = "mustUnderstand";

	/**
	 * Sets only the namespace; every other field stays null until create or setFromData fills it.
	 */
	private WSOperation(Namespace ns) {
		_namespace = ns;
	}

	/**
	 * Derives the request and response body names from the service signature. Example: name
	 * "tns:getQuote" on an AdapterService gives bodies "getQuote" and "getQuoteResponse". An input
	 * or output record with no fields falls back to the service node name. The service must not be
	 * null, because its name and namespace are read at once.
	 */
	public WSOperation(String name, NSService service) {
		_service = service;
		_serviceName = service.getNSName();
		_operationName = name;
		_namespace = _service.getNamespace();

		_requestMessage = new WSReqMessage(_namespace);
		_responseMessage = new WSRespMessage(_namespace);
		NSRecord inRecord = null;
		NSRecord outRecord = null;
		NSSignature sig = service.getSignature();
		if (sig != null) {
			// When there is no colon, indx is -1, so substring(indx+1) keeps the whole name.
			int indx = name.indexOf(":");
			inRecord = sig.getInput();
			// A record reference is resolved to the record it points to, so the field check below
			// sees the real fields.
			if (inRecord instanceof NSRecordRef) 
				inRecord = ((NSRecordRef)inRecord).getNSRecord();
			if (inRecord != null && inRecord.getFields() != null && inRecord.getFields().length > 0) {
				String inName = inRecord.getName();
				String srvType = service.getServiceType().getType();
				// Adapter services always take the body name from the operation name, even when
				// their record has a name of its own.
				if (inName == null || (inName.trim().equals("")) || srvType.equals("AdapterService")) {
					inName = name.substring(indx+1);
				}
				WSBody inputBody = new WSBody(inName, service, true);
				_requestMessage.setWSBody(inputBody);
			} else {
				_requestMessage.setWSBody(new WSBody(_serviceName.getNodeName().toString(), service, true));
			}

			outRecord = sig.getOutput();
			if (outRecord instanceof NSRecordRef) 
				outRecord = ((NSRecordRef)outRecord).getNSRecord();
			if (outRecord != null && outRecord.getFields() != null && outRecord.getFields().length > 0) {
				String outName = outRecord.getName();
				String srvType = service.getServiceType().getType();
				if (outName == null || (outName.trim().equals("")) || srvType.equals("AdapterService")) {
					// Example: "ns:getQuote" with an unnamed output record gives
					// "getQuoteResponse".
					outName = name.substring(indx+1) + "Response";
				}
				WSBody outputBody = new WSBody(outName, service, false);
				_responseMessage.setWSBody(outputBody);
			} else {
				_responseMessage.setWSBody(new WSBody(_serviceName.getNodeName().toString()+"Response", service, false));
			}
		} else {
			// Without a signature, both bodies come from the node name, for example "getQuote" and
			// "getQuoteResponse".
			_requestMessage.setWSBody(new WSBody(_serviceName.getNodeName().toString(), service, true));
			_responseMessage.setWSBody(new WSBody(_serviceName.getNodeName().toString()+"Response", service, false));
		}
	}

	/**
	 * Any key missing from data leaves that field null, except the two messages, which setFromData
	 * always replaces with new objects.
	 */
	public static WSOperation create(IData data, Namespace ns) {
		WSOperation operation = new WSOperation(ns);
		operation.setFromData(data);
		return operation;
	}

	/**
	 * Builds an operation from one WSDL binding operation. Its steps run in order: find the style,
	 * read the input and output soap:body and soap:header elements, read the soap:fault elements,
	 * then locate or generate the input and output document types, and finally build both messages
	 * and resolve the service. Throws WSInvalidWSDLException when a soap:fault has no name.
	 * Generated records go into ns, nsPkg and the nodesPersisted vector held by WSDUtil.
	 */
	public static WSOperation create(
		Definition def,
		Binding binding,
		Service service,
		BindingOperation bindingoperation,
		Namespace ns,
		boolean provider,
		Vector<NSNode> nodesPersisted,
		NSSchema[] schemaArray,
		NSPackage nsPkg,
		String ifcName) throws WSInvalidWSDLException {
		
		Message inMessage = null;
		Message outMessage = null;
		String inName = null;
		String outName = null;
		String style = null;

		WSDUtil util = new WSDUtil(schemaArray, nodesPersisted);

		Operation operation = bindingoperation.getOperation();

		WSOperation op = new WSOperation(ns);
		// The service stays null until the lookup at the end of this method.
		op._service = null;
		op._namespace = ns;
		op._operationName = operation.getName();

		List opExt = bindingoperation.getExtensibilityElements();
		Iterator opExtIterator = opExt.iterator();
		WSSOAPBody inputSoapBody = null;
		WSSOAPBody outputSoapBody = null;
		// Only the first soap:operation (1.1 or 1.2) is read, and the soap:binding when it
		// declares no style. The style, together with use, decides whether records are generated
		// in RPC/encoded mode.
		while (opExtIterator.hasNext()) {
			ExtensibilityElement ext = (ExtensibilityElement)opExtIterator.next();
			if (ext instanceof SOAPOperation) { // soap 1.1 
				style = ((SOAPOperation)ext).getStyle();
				break;
			} else if (ext instanceof SOAP12Operation) { // soap 1.2
				style = ((SOAP12Operation)ext).getStyle();
				break;
			}
		}
		// The style test is in the loop condition, so the binding's elements are consulted only
		// when no soap:operation gave a style, and the first non-null value ends the loop.
		for (Iterator it = binding.getExtensibilityElements().iterator(); style == null && it.hasNext();)
			style = new WSSOAPBinding(it.next()).getStyle();

		String inputmsgname = "";
		String outputmsgname = "";
		String inputnamespace = "";
		String outputnamespace = "";
		// The doc type names stay null until an input or output message is found, so an operation
		// without an input gets a null body doc type.
		String inputdoctype = null;
		String outputdoctype = null;

		List inParts = null;
		String[] inPartNames = null;
		QName[] inPartTypes = null;
		QName[] inPartElements = null;

		List outParts = null;
		String[] outPartNames = null;
		QName[] outPartTypes = null;
		QName[] outPartElements = null;

		javax.xml.namespace.QName inputheadername = null;
		String inputheadertype = "";

		javax.xml.namespace.QName outputheadername = null;
		String outputheadertype = "";

		String faulttype = "";

		// Insertion order is kept, so headers and faults appear in the order the WSDL lists them;
		// an entry with a duplicate key replaces the earlier one.
		LinkedHashMap<String, Values> inputheaders = new LinkedHashMap<String, Values>();
		LinkedHashMap<String, Values> outputheaders = new LinkedHashMap<String, Values>();
		LinkedHashMap<String, Values> faults = new LinkedHashMap<String, Values>();

		String use = "";

		HashMap<String, String> namespaces = new HashMap<String, String>();
		Iterator namespaceIter = def.getNamespaces().keySet().iterator();
		while (namespaceIter.hasNext()) {
			String key = (String)namespaceIter.next();
			String nsname = def.getNamespace(key);
			namespaces.put(nsname, key);
		}
	
		BindingInput bindinginput = bindingoperation.getBindingInput();
		if (bindinginput != null) {
			// findExtensibilityElement wraps both SOAP 1.1 and SOAP 1.2 elements; only the first
			// body element is used.
			Object[] obj = findExtensibilityElement(bindinginput.getExtensibilityElements(), "SOAPBody", op);
			if (obj != null && obj.length > 0) {
				WSSOAPBody soapBody = (WSSOAPBody)obj[0];
				inputSoapBody = soapBody;
				// use is taken from the input body first; the output body supplies it only when
				// the input gave none.
				use = soapBody.getUse();
				inputnamespace = soapBody.getNamespaceURI();
				inParts = soapBody.getParts();
				// Part arrays are filled here only when the body's parts list holds Part objects.
				// Otherwise the arrays stay null and are filled later from the WSDL message.
				if (inParts != null && inParts.size() > 0 && inParts.get(0) != null && inParts.get(0) instanceof Part) {
					inPartNames = new String[inParts.size()]; 
					inPartTypes = new QName[inParts.size()];
					inPartElements = new QName[inParts.size()];
					for (int i = 0; i < inPartNames.length; i++) {
						Part part = (Part)inParts.get(i);
						inPartNames[i] = part.getName();
						javax.xml.namespace.QName qn = part.getTypeName();
						if (qn != null) 
							inPartTypes[i] = QName.create(qn.getNamespaceURI(), part.getTypeName().getLocalPart());
						qn = part.getElementName();
						if (qn != null) 
							inPartElements[i] = QName.create(qn.getNamespaceURI(), qn.getLocalPart());
					}
				}
			} 

			obj = findExtensibilityElement(bindinginput.getExtensibilityElements(), "SOAPHeader", op);
			if (obj != null) {
				for (int sh = 0; sh < obj.length; sh++) {
					WSSOAPHeader soapheader = (WSSOAPHeader)obj[sh];
					String role = null;
					String mustunderstand = "";
					// The record name comes from obtainRecordName and is looked up in the registry
					// under the message's namespace. If it is not registered, a name under
					// ifcName.docTypes is used instead. Example: ifcName "a.b", message "HdrMsg"
					// with parts h and k, header part "h" gives "a.b.docTypes:HdrMsg_h".
					NSName hdrtype = UIDRegistry.find(QName.create(soapheader.getMessage().getNamespaceURI(), obtainRecordName(getMessage(def,soapheader.getMessage()), new String[]{soapheader.getPart()})));
					if (hdrtype != null) {
						inputheadertype = hdrtype.getValue();
						inputheadername = new javax.xml.namespace.QName(hdrtype.getNodeName().toString());				
					} else {
						inputheadertype = ifcName+"."+"docTypes" + ":" + obtainRecordName(getMessage(def,(soapheader.getMessage())), new String[]{soapheader.getPart()});
						inputheadername = new javax.xml.namespace.QName(obtainRecordName(getMessage(def,(soapheader.getMessage())), new String[]{soapheader.getPart()}));
					}
					Object[][] headerparms = {
						{"name", inputheadername},
						{"docType", inputheadertype},
						{"nsOwner", inputheadertype},
						{"nsOwnerType", 3},
						{"mustUnderstand", (mustunderstand.equals("1") || mustunderstand.equalsIgnoreCase("true")) ? "true" : "false"},
						{"role", role}
					};
					// The key is the message QName text plus "_" plus the part name, so two
					// soap:header elements that name the same message and part keep only the last
					// one.
					inputheaders.put(soapheader.getMessage().toString() + "_" + soapheader.getPart(), new Values(headerparms));
				}
			}
		}

		BindingOutput bindingoutput = bindingoperation.getBindingOutput();
		if (bindingoutput != null) {
			Object[] obj = findExtensibilityElement(bindingoutput.getExtensibilityElements(), "SOAPBody", op);
			if (obj != null && obj.length > 0) {
				WSSOAPBody soapBody = (WSSOAPBody)obj[0];
				outputSoapBody = soapBody;
				outputnamespace = soapBody.getNamespaceURI();
				if (use.equals("")) {
					use = soapBody.getUse();
				}
				outParts = soapBody.getParts();
				if (outParts != null && outParts.size() > 0 && outParts.get(0) != null && outParts.get(0) instanceof Part) {
					outPartNames = new String[outParts.size()];
					outPartTypes = new QName[outParts.size()];
					outPartElements = new QName[outParts.size()];
					for (int i = 0; i < outPartNames.length; i++) {
						Part part = (Part)outParts.get(i);
						outPartNames[i] = part.getName(); 
						javax.xml.namespace.QName qn = part.getTypeName();
						if (qn != null) 
							outPartTypes[i] = QName.create(qn.getNamespaceURI(), part.getTypeName().getLocalPart());
						qn = part.getElementName();
						if (qn != null) 
							outPartElements[i] = QName.create(qn.getNamespaceURI(), qn.getLocalPart());
					}
				}
			}

			obj = findExtensibilityElement(bindingoutput.getExtensibilityElements(), "SOAPHeader", op);
			if (obj != null) {
				for (int sh = 0; sh < obj.length; sh++) {
					WSSOAPHeader soapheader = (WSSOAPHeader)obj[sh];
					String role = null;
					String mustunderstand = "";

					// Output headers use the same naming rule as input headers, and they also read
					// role and mustUnderstand from the matching WSDL message below.
					NSName hdrtype = UIDRegistry.find(QName.create(soapheader.getMessage().getNamespaceURI(), obtainRecordName(getMessage(def, (soapheader.getMessage())), new String[]{soapheader.getPart()})));
					if (hdrtype != null) {
						outputheadertype = hdrtype.getValue();
						outputheadername = new javax.xml.namespace.QName(hdrtype.getNodeName().toString());				
					} else {
						outputheadertype = ifcName+"."+"docTypes" + ":" + obtainRecordName(getMessage(def,(soapheader.getMessage())), new String[]{soapheader.getPart()});
						outputheadername = new javax.xml.namespace.QName(obtainRecordName(getMessage(def,(soapheader.getMessage())), new String[]{soapheader.getPart()}));
					}

					// Only messages in this definition are scanned, and the match compares local
					// names only. The first message with the header's local name is used, and the
					// break stops the scan there.
					Iterator messagesIter = def.getMessages().keySet().iterator();
					while (messagesIter.hasNext()) {
						Message msg = getMessage(def, (javax.xml.namespace.QName)messagesIter.next());
						if (msg.getQName().getLocalPart().equals(soapheader.getMessage().getLocalPart())) {
							Map attrmap = ((AttributeExtensible)msg).getExtensionAttributes();
							if (attrmap != null) {
								Iterator attrIter = attrmap.keySet().iterator();
								while (attrIter.hasNext()) {
									javax.xml.namespace.QName attrname = (javax.xml.namespace.QName)attrIter.next();
									// wsdl4j reads undeclared attribute values as QNames, so the
									// value is their local part.
									Object value = ((AttributeExtensible)msg).getExtensionAttribute(attrname);
									if (value instanceof javax.xml.namespace.QName)
										value = ((javax.xml.namespace.QName)value).getLocalPart();
									// Both "role" and "actor" fill role, compared
									// case-insensitively; when a message has both, the one
									// iterated last wins.
									if (attrname.getLocalPart().equalsIgnoreCase("role") || attrname.getLocalPart().equalsIgnoreCase("actor")) {
										role = value.toString();
									} else if (attrname.getLocalPart().equalsIgnoreCase("mustUnderstand")) {
										mustunderstand = value.toString();
									}
								}
							}
							break;
						}
					}

					Object[][] headerparms = {
						{"name", outputheadername},
						{"docType", outputheadertype},
						{"nsOwner", outputheadertype},
						{"nsOwnerType", 3},
						{"mustUnderstand", (mustunderstand.equals("1") || mustunderstand.equalsIgnoreCase("true")) ? "true" : "false"},
						{"role", role}
					};
					outputheaders.put(soapheader.getMessage().toString() + "_" + soapheader.getPart(), new Values(headerparms));
				}
			}
		}

		// Each soap:fault in each binding fault becomes one entry; a fault with no name aborts the
		// whole import.
		Iterator faultsIter = bindingoperation.getBindingFaults().keySet().iterator();
		while (faultsIter.hasNext()) {
			BindingFault bindingfault = bindingoperation.getBindingFault((String)faultsIter.next());
			Object[] obj = findExtensibilityElement(bindingfault.getExtensibilityElements(), "SOAPFault", op);
			if (obj != null && obj.length > 0) {
				for (int sf = 0; sf < obj.length; sf++) {
					WSSOAPFault soapfault = (WSSOAPFault)obj[sf];
					String faultname = soapfault.getName();
					if (faultname == null || faultname.equals("")) {
						String opName = op._operationName;
						javax.xml.namespace.QName bindingQName = binding.getQName();
						String bindingName = bindingQName != null ? bindingQName.toString() : "";
						throw new WSInvalidWSDLException(
								NSWebsvcExceptionBundle.class.getName(), 
								NSWebsvcExceptionBundle.WSDL_ATTRIBUTE_NOT_FOUND_EXCEPTION, 
								new Object[]{ "name", "soap:fault", opName, bindingQName} );
					}
					String prefix = "";
					// A prefixed name such as "tns:BadInput" becomes "BadInput" before the
					// registry lookup.
					int indx = faultname.lastIndexOf(":");
					if (indx > -1) {
						prefix = faultname.substring(0,indx);
						faultname = faultname.substring(indx+1);
					}

					NSName faultdoctype = UIDRegistry.find(QName.create(soapfault.getNamespaceURI(), faultname));
					if (faultdoctype != null) {
						faulttype = faultdoctype.getValue();
					} else {
						// When the fault is not registered, the name comes from the port type
						// fault's message with an empty parts list, so it is just the message's
						// local name, for example "a.b.docTypes:FaultMsg".
						faulttype = ifcName+"."+"docTypes" + ":" + obtainRecordName(operation.getFault((bindingfault.getName())).getMessage(), new String[]{});
					}
					Object[][] faultparms = {
						{"name", faultname},
						{"docType", faulttype},
						{"nsOwner", faulttype}
					};
					// The key is the fault namespace plus ":" plus the name, or the doc type when
					// the soap:fault has no namespace.
					if (soapfault.getNamespaceURI() != null) 
						faults.put(soapfault.getNamespaceURI() + ":" + faultname, new Values(faultparms));
					else 
						faults.put(faulttype, new Values(faultparms));
				}
			}
		}

		NSNode innode = null;
		if (inputmsgname == null || inputmsgname.trim().equals("") || inParts == null) {
			Input input = operation.getInput();
			if (input != null) {
				Message msg = input.getMessage();
				if (msg != null) {
					// The message name is built as portType_bindingOperation_Input. Example: port
					// type "QuotePort" and operation "getQuote" give "QuotePort_getQuote_Input",
					// looked up as "ifc.docTypes:QuotePort_getQuote_Input".
					inputmsgname = binding.getPortType().getQName().getLocalPart() + "_" + bindingoperation.getName() + "_Input";
					inputnamespace = msg.getQName().getNamespaceURI();
					if (inputmsgname != null && !inputmsgname.trim().equals("")) {
						inputdoctype = ((ifcName)+".docTypes:"+inputmsgname);
						innode = ns.getNode(NSName.create(inputdoctype));
					}
					// Parts are collected only when no record with that name exists yet; an
					// existing record is reused instead of generated.
					if (innode == null || !(innode instanceof NSRecord)) {
						// Create NS Nodes
						inParts = msg.getOrderedParts(null);
						List<String> parts = null;
						if (inputSoapBody != null) {
							parts = inputSoapBody.getParts();
						}
						// When the soap:body lists part names, the arrays follow that list's order
						// and size. A listed name that the message does not contain leaves null
						// entries at its index.
						if (inParts != null && parts != null) {
							inPartNames = new String[parts.size()]; 
							inPartTypes = new QName[parts.size()];
							inPartElements = new QName[parts.size()];
							for (int i = 0; i < parts.size(); i++) {
								String partToBeIncludedInBody = parts.get(i);
								for (int j = 0; j < inParts.size(); j++) {
									Part part = (Part)inParts.get(j);
									if (!part.getName().equals(partToBeIncludedInBody)) {
										continue;
									}
									inPartNames[i] = part.getName();
									javax.xml.namespace.QName qn = part.getTypeName();
									if (qn != null) 
										inPartTypes[i] = QName.create(qn.getNamespaceURI(), part.getTypeName().getLocalPart());
									qn = part.getElementName();
									if (qn != null) 
										inPartElements[i] = QName.create(qn.getNamespaceURI(), qn.getLocalPart());
									break;
								}
							}
						} else if (inParts != null) {
							inPartNames = new String[inParts.size()]; 
							inPartTypes = new QName[inParts.size()];
							inPartElements = new QName[inParts.size()];
							for (int i = 0; i < inPartNames.length; i++) {
								Part part = (Part)inParts.get(i);
								inPartNames[i] = part.getName();
								javax.xml.namespace.QName qn = part.getTypeName();
								if (qn != null) 
									inPartTypes[i] = QName.create(qn.getNamespaceURI(), part.getTypeName().getLocalPart());
								qn = part.getElementName();
								if (qn != null) 
									inPartElements[i] = QName.create(qn.getNamespaceURI(), qn.getLocalPart());
							}
						}
					}		
				}
			}
		}	

		NSNode outnode = null;
		if (outputmsgname == null || outputmsgname.trim().equals("") || outParts == null) {
			Output output = operation.getOutput();
			if (output != null) {
				Message msg = output.getMessage();
				if (msg != null) {
					// Same naming rule as the input, with the suffix "_Output".
					outputmsgname = binding.getPortType().getQName().getLocalPart() + "_" + bindingoperation.getName() + "_Output";
					outputnamespace = msg.getQName().getNamespaceURI();
					if (outputmsgname != null && !outputmsgname.trim().equals("")) {
						outputdoctype = ((ifcName)+".docTypes:"+outputmsgname);
						outnode = ns.getNode(NSName.create(outputdoctype));
					}
					if (outnode == null || !(outnode instanceof NSRecord)) {
						// Create NS Nodes
						outParts = msg.getOrderedParts(null);
						List<String> parts = null;
						if (outputSoapBody != null) {
							parts = outputSoapBody.getParts();
						}
						if (outParts != null && parts != null) {
							outPartNames = new String[parts.size()]; 
							outPartTypes = new QName[parts.size()];
							outPartElements = new QName[parts.size()];
							for (int i = 0; i < parts.size(); i++) {
								String partToBeIncludedInBody = parts.get(i);
								for (int j = 0; j < outParts.size(); j++) {
									Part part = (Part)outParts.get(j);
									if (!part.getName().equals(partToBeIncludedInBody)) {
										continue;
									}
									outPartNames[i] = part.getName();
									javax.xml.namespace.QName qn = part.getTypeName();
									if (qn != null)
										outPartTypes[i] = QName.create(qn.getNamespaceURI(), part.getTypeName().getLocalPart());
									qn = part.getElementName();
									if (qn != null) 
										outPartElements[i] = QName.create(qn.getNamespaceURI(), qn.getLocalPart());
									break;
								}
							}
						} else if (outParts != null) {
							outPartNames = new String[outParts.size()]; 
							outPartTypes = new QName[outParts.size()];
							outPartElements = new QName[outParts.size()];
							for (int i = 0; i < outPartNames.length; i++) {
								Part part = (Part)outParts.get(i);
								outPartNames[i] = part.getName();
								javax.xml.namespace.QName qn = part.getTypeName();
								if (qn != null)
									outPartTypes[i] = QName.create(qn.getNamespaceURI(), part.getTypeName().getLocalPart());
								qn = part.getElementName();
								if (qn != null) 
									outPartElements[i] = QName.create(qn.getNamespaceURI(), qn.getLocalPart());
							}
						}
					}		
				}
			}
		}	
		
		// If neither soap:body declared a use, literal is assumed, which also rules out the
		// RPC/encoded mode below.
		if (use.equals("")) use = "literal";
		Values bodyvalues = new Values();
		// Generation is attempted only when no node exists under the doc type name. A node that
		// exists but is not a record neither generates nor replaces the doc type.
		if (innode != null && innode instanceof NSRecord) {
			bodyvalues = ((NSRecord)innode).getValues(); 
		} else if (innode == null && inputmsgname != null && !inputmsgname.trim().equals("")) {
			boolean verbose = true;
			try {
				// The message name is converted with wsdl2isname and the doc type name is rebuilt
				// from it, so the body below refers to the generated record's name.
				inputmsgname = NSWSDescriptor.wsdl2isname(inputmsgname);
				inputdoctype = ((ifcName)+".docTypes:"+inputmsgname);
				boolean rpcEnc = false;
				// Both tests ignore case; every other combination, such as document/literal or
				// rpc/literal, generates records with rpcEnc false.
				if ((("RPC".equalsIgnoreCase(style) && "encoded".equalsIgnoreCase(use)))) {
					rpcEnc = true;
				}
				// The node is looked up again only when genRecords reports that it added records.
				// Any exception is swallowed, so the body still names the doc type even when
				// generation failed.
				boolean added = util.genRecords(inputmsgname, inPartNames, inPartTypes, inPartElements, ns, nsPkg, ifcName+".docTypes", ATTR_PREFIX, verbose, Locale.getDefault(), rpcEnc);
				if (added) {
					innode = ns.getNode(NSName.create(inputdoctype));
				}
				if (innode != null && (innode.getNodeTypeObj() == NSRecord.TYPE)) {
					bodyvalues = ((NSRecord)innode).getValues(); 
				} else if (debug) System.out.println("!!! DEBUG - No Input Record Found for Operation:"+inputdoctype); 
			} catch (Exception ex) {
				if (debug) ex.printStackTrace(); 
			}
		}
		// The body name is namespace:message, for example "urn:quotes:QuotePort_getQuote_Input";
		// the doc type also serves as nsOwner.
		Object[][] inputbodyparms = {
			{"name", inputnamespace + ":" + inputmsgname},
			{"docType", inputdoctype},
			{"nsOwner", inputdoctype},
			{"nsOwnerType", 3}
		};
		// The request carries no faults; every fault found above goes into the response message.
		Object[][] inputmsgparms = {
			{"body", new Values(inputbodyparms)},
			{"headers", inputheaders}, 
			{"faults", null}
		};
		
		bodyvalues = new Values();
		// The output node is looked up again from its doc type name, replacing the result found in
		// the parts step.
		if (outputdoctype != null)
			outnode = ns.getNode(NSName.create(outputdoctype));
		if (outnode != null && outnode instanceof NSRecord) {
			bodyvalues = ((NSRecord)outnode).getValues(); 
		} else if (outnode == null && outputmsgname != null && !outputmsgname.trim().equals("")) {
			boolean verbose = true;
			try {
				outputmsgname = NSWSDescriptor.wsdl2isname(outputmsgname);
				outputdoctype = ((ifcName)+".docTypes:"+outputmsgname);
				boolean rpcEnc = false;
				if ((("RPC".equalsIgnoreCase(style) && "encoded".equalsIgnoreCase(use)))) {
					rpcEnc = true;
				}
				boolean added = util.genRecords(outputmsgname, outPartNames, outPartTypes, outPartElements, ns, nsPkg, ifcName+".docTypes", ATTR_PREFIX, verbose, Locale.getDefault(), rpcEnc);
				if (added) {
					outnode = ns.getNode(NSName.create(outputdoctype));
				}
				if (outnode != null && (outnode.getNodeTypeObj() == NSRecord.TYPE)) {
					bodyvalues = ((NSRecord)outnode).getValues(); 
				} else if (debug) System.out.println("!!! DEBUG - No Output Record Found for Operation:"+outputdoctype); 
			} catch (Exception ex) {
				if (debug) ex.printStackTrace(); 
			}
		}
			
		Object[][] outputbodyparms = {
			{"name", outputnamespace + ":" + outputmsgname},
			{"docType", outputdoctype},
			{"nsOwner", outputdoctype},
			{"nsOwnerType", 3}
		};
		Object[][] outputmsgparms = {
			{"body", new Values(outputbodyparms)},
			{"headers", outputheaders}, 
			{"faults", faults}
		};

		// Both messages are built from IData here, so their internal layout is handled by the
		// message classes.
		op._requestMessage = WSReqMessage.create(IDataFactory.create(inputmsgparms), ns);
		op._responseMessage = WSRespMessage.create(IDataFactory.create(outputmsgparms), ns);

		// Providers look for the service under ifcName + ".services" and consumers under ifcName +
		// ".connectors", using the wsdl2isname form of the operation name.
		String serviceName = NSWSDescriptor.wsdl2isname(op._operationName);
		if (provider) 
			op._serviceName = NSName.create(ifcName+"."+"services", serviceName);
		else 
			op._serviceName = NSName.create(ifcName+"."+"connectors", serviceName);

		// The service is attached only when that node exists and is a service; otherwise it stays
		// null and getService tries again later.
		NSNode opSvc = ns.getNode(op._serviceName);
		if (opSvc instanceof NSService)
			op._service = (NSService)opSvc;
	
		return op;
	}

	/**
	 * Only the name changes; the service name and the cached service keep their old values.
	 */
	public void setOperationName(String operationName) {
		_operationName = operationName;
	}

	public String getOperationName() {
		return _operationName;
	}

	public NSName getServiceName() {
		return _serviceName;
	}

	/**
	 * Resolves the service from the namespace on first use and caches it. With no service name,
	 * the operation name itself is parsed as an NSName. A failed lookup returns null and is
	 * retried on the next call.
	 */
	public NSService getService() {
		if (_service == null) {
			if (_serviceName == null || (_serviceName.toString().trim().equals(""))) {
				_serviceName = NSName.create(_operationName);	
			}
			NSNode svc = _namespace.getNode(_serviceName);
			if (svc != null && svc instanceof NSService) {
				_service = (NSService)svc;
			}
		}
		return _service;
	}

	/**
	 * The service must not be null, because its name is read immediately.
	 */
	public void setService(NSService service) {
		_service = service;
		_serviceName = _service.getNSName();
	}

	public WSReqMessage getWSRequest() {
		return _requestMessage;
	}

	public WSRespMessage getWSResponse() {
		return _responseMessage;
	}

	/**
	 * Missing messages or a missing service name are written as null values rather than omitted.
	 */
	public Values getValues() {
		Values requestMessage = null;
		if (_requestMessage != null)
			requestMessage = _requestMessage.getValues();

		Values responseMessage = null;
		if (_responseMessage != null)
			responseMessage = _responseMessage.getValues();

		Object[][] o = new Object[][] {
			{ KEY_WSO_OP_NAME, _operationName },
			{ KEY_WSO_SERVICE_NAME, _serviceName != null ? _serviceName.getFullName() : null },
			{ KEY_WSO_REQUEST_ELEMENT, requestMessage },
			{ KEY_WSO_RESPONSE_ELEMENT, responseMessage }
		};
		return new Values(o);
	}

	/**
	 * A null argument leaves the object unchanged. Both messages are always replaced with new
	 * objects, which stay empty when their key is absent. An empty service name is ignored, and
	 * errors from the lookup are swallowed.
	 */
	public void setValues(Values values) {
		if (values == null)
			return;

		_operationName = values.getString(KEY_WSO_OP_NAME);
		String sName = values.getString(KEY_WSO_SERVICE_NAME);
		if (sName != null && sName.length() > 0) {
			_serviceName = NSName.create(sName);
			try {
				NSNode svc = _namespace.getNode(_serviceName);
				if (svc instanceof NSService)
					_service = (NSService)svc;
			} catch (Exception e) { if (debug) e.printStackTrace(); }
		}

		Values f = values.getValues(KEY_WSO_REQUEST_ELEMENT);
		_requestMessage = new WSReqMessage(_namespace);
		if (f != null)
			_requestMessage.setValues(f);

		f = values.getValues(KEY_WSO_RESPONSE_ELEMENT);
		_responseMessage = new WSRespMessage(_namespace);
		if (f != null)
			_responseMessage.setValues(f);
	}

	/**
	 * Mirrors getValues but nests the messages as IData.
	 */
	public IData getAsData() {
		IData requestMessage = null;
		if (_requestMessage != null)
			requestMessage = _requestMessage.getAsData();

		IData responseMessage = null;
		if (_responseMessage != null)
			responseMessage = _responseMessage.getAsData();

		Object[][] o = new Object[][] {
			{ KEY_WSO_OP_NAME, _operationName },
			{ KEY_WSO_SERVICE_NAME, _serviceName != null ? _serviceName.getFullName() : null },
			{ KEY_WSO_REQUEST_ELEMENT, requestMessage },
			{ KEY_WSO_RESPONSE_ELEMENT, responseMessage }
		};
		return IDataFactory.create(o);
	}

	/**
	 * Unlike setValues, a present service name key is used even when it is empty. The message
	 * entries may be either Values or IData; a null value or any other type leaves a new, empty
	 * message.
	 */
	public void setFromData(IData values) {
		if (values == null) 	
			return;
		
		IDataCursor ic = values.getCursor();
		if (ic.first(KEY_WSO_OP_NAME))
			_operationName = IDataUtil.getString(ic);

		if (ic.first(KEY_WSO_SERVICE_NAME)) {
			String sName = IDataUtil.getString(ic);
			_serviceName = NSName.create(sName);
			try {
				NSNode svc = _namespace.getNode(_serviceName);
				if (svc instanceof NSService)
					_service = (NSService)svc;
			} catch (Exception e) { if (debug) e.printStackTrace(); }
		}

		Object f = null;
		_requestMessage = new WSReqMessage(_namespace);
		if (ic.first(KEY_WSO_REQUEST_ELEMENT)){
			f = ic.getValue();
			if (f instanceof Values)
				_requestMessage.setValues((Values)f);  
			else if (f instanceof IData)
				_requestMessage.setFromData((IData)f);
		}

		_responseMessage = new WSRespMessage(_namespace);
		if (ic.first(KEY_WSO_RESPONSE_ELEMENT)) {
			f = ic.getValue();
			if (f != null) {
				if (f instanceof Values)
					_responseMessage.setValues((Values)f);
				else if (f instanceof IData)
					_responseMessage.setFromData((IData)f);
			}
		}
	}

	/**
	 * Wraps the matching SOAP 1.1 or SOAP 1.2 elements in version-neutral wrappers, keeping list
	 * order. type is compared without regard to case, and an unknown type or no match gives an
	 * empty array, never null.
	 */
	static Object[] findExtensibilityElement(List extelements, String type, WSOperation op) {
		Vector<Object> objs = new Vector<Object>();
		for (int e = 0; e < extelements.size(); e++) {
			Object obj = extelements.get(e);
			if (type.equalsIgnoreCase("SOAPBody")) {
				if (obj instanceof SOAPBody || obj instanceof SOAP12Body) {
					objs.add(new WSSOAPBody(obj));	
				}
			}
			if (type.equalsIgnoreCase("SOAPHeader")) {
				if (obj instanceof SOAPHeader || obj instanceof SOAP12Header) {
					objs.add(new WSSOAPHeader(obj));	
				} 
			} 
			if (type.equalsIgnoreCase("SOAPFault")) {
				if (obj instanceof SOAPFault || obj instanceof SOAP12Fault) {
					objs.add(new WSSOAPFault(obj));	
				}
			}
		}
		return objs.toArray(new Object[0]);
	}

	/**
	 * Uses a new WSContext built from the descriptor, so collected SOAP elements are not shared
	 * with other calls.
	 */
	public void toDefinition(
		Definition definition,
		WSDLElement parent,
		WSDLElement bindingparent,
		NSWSDescriptor wsd) throws WSDLException {

		toDefinition(definition, parent, bindingparent, wsd, new WSContext(wsd));
		
	}

	/**
	 * Adds this operation to a WSDL definition. parent must be a PortType and bindingparent a
	 * Binding, since both are cast. The request, including its faults, and then the response write
	 * their parts into the port type operation and the binding operation. A soap:operation element
	 * is added last, and the binding operation is registered on the binding.
	 */
	public void toDefinition(
		Definition definition,
		WSDLElement parent,
		WSDLElement bindingparent,
		NSWSDescriptor wsd,
		WSContext wsdc) throws WSDLException {

		// WSDL operation names drop any "prefix:" part, for the port type lookup too.
		int indx = -1;
		String opname = getOperationName();
		indx = opname.indexOf(":");
		if (indx > -1) 
			opname = opname.substring(indx+1);

		BindingOperation bindingoperation = definition.createBindingOperation();
		bindingoperation.setName(opname);

		boolean operationcreated = false;
		// An operation the port type already has is reused, so two bindings of one port type share
		// one abstract operation.
		Operation operation = ((PortType)parent).getOperation(opname, null, null);
		if (operation == null) {
			operation = definition.createOperation();
			operation.setName(opname);
			operationcreated = true;
		}
		
		WSReqMessage req = getWSRequest();
		if (req != null) {
			req.toDefinition(definition, operation, bindingoperation, wsd, ((PortType)parent).getQName().getLocalPart(), wsdc);
			WSFault[] wsfaults = req.getFaults();
			for (int f = 0; f < wsfaults.length; f++) {
				wsfaults[f].toDefinition(definition, operation, bindingoperation, wsd, wsdc);
			}
		}

		WSRespMessage resp = getWSResponse();
		if (resp != null) 
			resp.toDefinition(definition, operation, bindingoperation, wsd, ((PortType)parent).getQName().getLocalPart(), wsdc);

		String soapns = "http://schemas.xmlsoap.org/wsdl/soap/";
		// Only the exact string "SOAP 1.2 Protocol" selects the SOAP 1.2 namespace; any other
		// value produces a SOAP 1.1 operation element.
		if (wsd.getSOAPProtocol().equals("SOAP 1.2 Protocol")) {
			soapns = "http://schemas.xmlsoap.org/wsdl/soap12/";
		}

		// wsdl4j treats operations as undefined until this flag is cleared.
		operation.setUndefined(false);
		bindingoperation.setOperation(operation);
		
		WSSOAPOperation soapoperation = new WSSOAPOperation(wsd.createExtension(BindingOperation.class, new javax.xml.namespace.QName(soapns, "operation")));
			
		// The context keeps every generated soap:operation element so they can be reached after
		// the definition is built.
		wsdc.getSOAPObjects().add(soapoperation.getElement());

		bindingoperation.addExtensibilityElement(soapoperation.getElement());

		((Binding)bindingparent).addBindingOperation(bindingoperation);
		// A new operation is added to the port type only after it is complete; a reused one
		// already belongs there.
		if (operationcreated)
			((PortType)parent).addOperation(operation);
	}

 	/**
 	 * The copy is made by writing this operation to IData and building a new one in the same
 	 * namespace. A null name keeps the original operation name.
 	 */
 	public WSOperation copy(String operationName) {
		IData idata = getAsData();
		WSOperation copyObj = create(idata, _namespace);
		if (operationName != null) {
			copyObj.setOperationName(operationName);
		} 
		return copyObj;
	}

	/**
	 * A plain flag kept for callers; no other method here reads it.
	 */
	private boolean isExpanded = false;

	public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

	/**
	 * TYPE_PROVIDER adds the body records and the plain header and fault records. Any other value
	 * skips the bodies and uses the merge-WSDL records. req and resp are dereferenced here without
	 * null checks, so both must be set.
	 */
	public Vector<NSRecord> getAllRecordsForOperation(int wsdType) {
		// Records are added in a fixed order: request body, response body, request headers,
		// request faults, response headers, response faults. Null records are skipped.
		Vector<NSRecord> records = new Vector<NSRecord>();
		NSRecord record = null;
		WSReqMessage req = getWSRequest();
		if (req != null && wsdType == NSWSDescriptor.TYPE_PROVIDER) {
			WSBody body = req.getWSBody();
			if (body != null) {
				records.add(body.getNSRecord());
			}
		}
		WSRespMessage resp = getWSResponse();
		if (resp != null && wsdType == NSWSDescriptor.TYPE_PROVIDER) {
			WSBody body = resp.getWSBody();
			if (body != null) {
				records.add(body.getNSRecord());
			}
		}
		WSHeader[] wsheaders = req.getWSHeaders();
		for (int h = 0; h < wsheaders.length; h++) {
			if (wsdType == NSWSDescriptor.TYPE_PROVIDER) {
				record = wsheaders[h].getNSRecord();
			} else {
				record = wsheaders[h].getNSRecordToMergeWSDL();
			}
			if (record != null)
				records.add(record);
		}
		WSFault[] wsfaultsReq = req.getFaults();
		for (int f = 0; f < wsfaultsReq.length; f++) {
			if (wsdType == NSWSDescriptor.TYPE_PROVIDER) {
				record = wsfaultsReq[f].getNSRecord();
			} else {
				record = wsfaultsReq[f].getNSRecordToMergeWSDL();
			}
			if (record != null)
				records.add(record);
		}

		WSHeader[] wsheadersResp = resp.getWSHeaders();
		for (int h = 0; h < wsheadersResp.length; h++) {
			if (wsdType == NSWSDescriptor.TYPE_PROVIDER) {
				record = wsheadersResp[h].getNSRecord();
			} else {
				record = wsheadersResp[h].getNSRecordToMergeWSDL();
			}
			if (record != null)
				records.add(record);
		}
		WSFault[] wsfaults = resp.getFaults();
		for (int f = 0; f < wsfaults.length; f++) {
			if (wsdType == NSWSDescriptor.TYPE_PROVIDER) {
				record = wsfaults[f].getNSRecord();
			} else {
				record = wsfaults[f].getNSRecordToMergeWSDL();
			}
			if (record != null)
				records.add(record);
		}
		return records;
	}

	/**
	 * Builds a record name from the message's local name, adding "_part" for each requested part
	 * unless every part of the message was requested. Example: message "Hdr" with parts a and b
	 * gives "Hdr_a" for {"a"} and "Hdr" for {"a","b"}. A null or empty array gives "Hdr". A
	 * message with no parts still appends the requested names.
	 */
	private static String obtainRecordName(Message msg, String[] parts) {
		StringBuffer recordNameBuffer = new StringBuffer(16);
		recordNameBuffer.append(msg.getQName().getLocalPart());

		Map partsFromMsgMap = msg.getParts();
		boolean allPartFromMsgIncluded = true;
		Iterator partsFromMsgIter = partsFromMsgMap.values().iterator();
		// The scan stops at the first message part that is not in parts, leaving the flag false.
		if (parts != null && parts.length > 0) {
			allPartFromMsgIncluded = false; 
			while (partsFromMsgIter.hasNext()) {
				Part partFromMsg = (Part)partsFromMsgIter.next();
				allPartFromMsgIncluded = false;
				for (String part : parts) {
					if (partFromMsg.getName().equals(part)) {
						allPartFromMsgIncluded = true;
						break;
					}
				}
				if (!allPartFromMsgIncluded) {
					break;
				}
			}
		}

		if (!allPartFromMsgIncluded && parts != null && parts.length > 0) {
			for (String part : parts) {
				recordNameBuffer.append('_').append(part);
			}
		}

		return recordNameBuffer.toString();
	}

	/**
	 * Looks in this definition first, then searches imported definitions depth first, returning
	 * the first match or null when no definition has the message.
	 */
	private static Message getMessage(Definition def, javax.xml.namespace.QName name) {
		Map allMessages = def.getMessages();
		if (allMessages != null && allMessages.get(name) != null) {
			return (Message) allMessages.get(name);
		} else {
			Map allImports = def.getImports();
			if (allImports != null) {
				Iterator importsItr = allImports.values().iterator();
				while (importsItr.hasNext()) {
					List importsList = (List) importsItr.next();
					if (importsList != null) {
						Iterator importsListItr = importsList.iterator();
						while (importsListItr.hasNext()) {
							Definition def1 = ((Import) importsListItr.next()).getDefinition();
							Message message = getMessage(def1, name);
							if (message != null) {
								return message;
							}
						}
					}
				}
			}
		}
		return null;
	}

}
