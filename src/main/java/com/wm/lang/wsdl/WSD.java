package com.wm.lang.wsdl;

import com.wm.util.QName;

/**
 * A web service definition: the named messages that the generator writes as
 * WSDL types. Descriptors generate services, bindings, folders and extension
 * elements through wsdl4j, so the WSDs they make hold none of those.
 */
public class WSD {

	private Message[] _messages;
	private String _name;
	private String _targetNamespace;

	private WSD() {
	}

	/**
	 * Services, bindings, folders and extension elements are accepted but not kept; only messages,
	 * name and target namespace are.
	 */
	public static WSD create(Service[] services, Binding[] bindings, Message[] messages, Folder[] folders, ExtendedElement[] extended,
			String name, String targetNamespace) {
		WSD wsd = new WSD();
		wsd._messages = messages;
		wsd._name = name;
		wsd._targetNamespace = targetNamespace;
		return wsd;
	}

	public String getName() {
		return _name;
	}

	public String getTargetNamespace() {
		return _targetNamespace;
	}

	public Message[] getMessages() {
		return _messages;
	}

	/**
	 * @return the message of that name, or null
	 */
	public Message getMessage(QName name) {
		// Linear search where the first match wins; a WSD with no messages array finds nothing.
		for (int i = 0; _messages != null && i < _messages.length; i++) {
			if (_messages[i].getName().equals(name))
				return _messages[i];
		}
		return null;
	}
}
