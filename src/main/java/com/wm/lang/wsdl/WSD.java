package com.wm.lang.wsdl;

import com.wm.util.QName;

/**
 * A web service definition: the named messages (and services, bindings,
 * folders and extension elements) that the generator writes as WSDL.
 */
public class WSD {

	private Service[] _services;
	private Binding[] _bindings;
	private Message[] _messages;
	private Folder[] _folders;
	private ExtendedElement[] _extended;
	private String _name;
	private String _targetNamespace;

	private WSD() {
	}

	public static WSD create(Service[] services, Binding[] bindings, Message[] messages, Folder[] folders, ExtendedElement[] extended,
			String name, String targetNamespace) {
		WSD wsd = new WSD();
		wsd._services = services;
		wsd._bindings = bindings;
		wsd._messages = messages;
		wsd._folders = folders;
		wsd._extended = extended;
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
		for (int i = 0; _messages != null && i < _messages.length; i++) {
			if (_messages[i].getName().equals(name))
				return _messages[i];
		}
		return null;
	}
}
