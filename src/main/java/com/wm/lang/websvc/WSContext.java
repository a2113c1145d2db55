package com.wm.lang.websvc;

import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.wsdl.WSD;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The state of one WSDL generation of a descriptor: the prefixes bound to
 * namespace URIs, the schema text gathered per namespace, the SOAP
 * extension elements the current binder still has to set style and use on,
 * and the WSDs generated for the types of each namespace.
 */
public class WSContext {

	private NSWSDescriptor _wsd;
	private HashMap<String, String> _prefixes = new HashMap<String, String>();
	/**
	 * Applies until a binder sets its own.
	 */
	private String _binderStyleAndUse = "doclit";
	private List<Object> _soapObjects = new ArrayList<Object>();
	/**
	 * Null until set, so getDuplicatesResolved can return null.
	 */
	private HashMap<QName, QName> _duplicatesResolved;
	private HashMap<String, WSD> _oldWSDs = new HashMap<String, WSD>();
	/**
	 * Insertion order keeps the schemas in the order their namespaces were first gathered.
	 */
	private Map<String, StringBuffer> _schemaBuffers = new LinkedHashMap<String, StringBuffer>();
	private Set<String> _schemasFormatted = new HashSet<String>();
	private Set<String> _externalNSFormatted = new HashSet<String>();
	/**
	 * StringBuffer keys are compared by identity, so lookups need the same buffer object that is
	 * held in the schema buffers map.
	 */
	private Map<StringBuffer, Vector<String>> _schemaElements = new HashMap<StringBuffer, Vector<String>>();

	/**
	 * The standard namespaces start with their usual prefixes; the descriptor's own
	 * declarations replace them as generation puts them.
	 */
	public WSContext(NSWSDescriptor wsd) {
		_wsd = wsd;
		// These are defaults; putPrefix with a non-empty prefix replaces any of them.
		_prefixes.put(NSWSDescriptor.WSDL_NAMESPACE, NSWSDescriptor.WSDL_NAMESPACE_PREFIX);
		_prefixes.put(NSWSDescriptor.XSD_NAMESPACE, NSWSDescriptor.XSD_NAMESPACE_PREFIX);
		_prefixes.put(NSWSDescriptor.SOAP_NAMESPACE, NSWSDescriptor.SOAP_NAMESPACE_PREFIX);
		_prefixes.put(NSWSDescriptor.SOAP12_NAMESPACE, "soap12");
		_prefixes.put(WSBody.SOAP_ENCODING, "SOAP_ENC");
	}

	/**
	 * @param uri a namespace URI
	 * @return the prefix bound to it, or null
	 */
	public String getPrefix(String uri) {
		return uri == null ? null : _prefixes.get(uri);
	}

	/**
	 * Binds the prefix to the URI. An empty prefix (a default namespace) does not replace a
	 * prefix already bound, since qualified names need one.
	 */
	public void putPrefix(String uri, String prefix) {
		if (uri == null || prefix == null)
			return;
		String old = _prefixes.get(uri);
		// If a URI is already bound to "xsd", putPrefix(uri, "") keeps "xsd"; an unbound URI does
		// take "".
		if (prefix.length() > 0 || old == null)
			_prefixes.put(uri, prefix);
	}

	/**
	 * @return the prefix bound to the descriptor's target namespace, or "tns"
	 */
	public String getTNSPrefix() {
		String prefix = getPrefix(_wsd.getTargetNamespace());
		// An empty prefix (a default namespace) counts as unbound here, since qualified names need
		// a prefix.
		return prefix == null || prefix.length() == 0 ? "tns" : prefix;
	}

	/**
	 * @return uri to prefix of every namespace bound so far
	 */
	public HashMap<String, String> getNamespaces() {
		// Returns the live map, not a copy; callers that change it change the context.
		return _prefixes;
	}

	/**
	 * @return the first three letters of the current binder's style and use, as "doclit" or "rpcenc"
	 */
	public String getBinderStyleAndUse() {
		return _binderStyleAndUse;
	}

	public void setBinderStyleAndUse(String styleAndUse) {
		_binderStyleAndUse = styleAndUse;
	}

	/**
	 * @return the SOAP extension elements written for the current binder
	 */
	public List getSOAPObjects() {
		return _soapObjects;
	}

	/**
	 * @return the type names renamed to resolve duplicates, new name to original
	 */
	public HashMap<QName, QName> getDuplicatesResolved() {
		return _duplicatesResolved;
	}

	public void setDuplicatesResolved(HashMap<QName, QName> resolved) {
		_duplicatesResolved = resolved;
	}

	public void putOldWSD(String namespace, WSD wsd) {
		_oldWSDs.put(namespace, wsd);
	}

	public WSD getOldWSD(String namespace) {
		return _oldWSDs.get(namespace);
	}

	/**
	 * @return the schema text gathered per target namespace
	 */
	public Map<String, StringBuffer> getSchemastringBuffers() {
		// These collections are returned live, and generation fills them in place.
		return _schemaBuffers;
	}

	/**
	 * @return the names of the elements whose schema fragment is written
	 */
	public Set<String> getSchemasFormatted() {
		return _schemasFormatted;
	}

	/**
	 * @return the namespaces of external schemas already included or imported
	 */
	public Set<String> getExternalNSFormatted() {
		return _externalNSFormatted;
	}

	/**
	 * @return the element names written into each schema buffer
	 */
	public Map<StringBuffer, Vector<String>> getSchemaElements() {
		return _schemaElements;
	}
}
