package com.wm.lang.wsdl;

import com.wm.util.QName;

/**
 * A part of a WSD message: its name and the schema type or element it holds.
 */
public class Part {

	private String _name;
	private QName _type;
	private QName _element;

	public Part(String name, QName type, QName element) {
		_name = name;
		_type = type;
		_element = element;
	}

	public String getName() {
		return _name;
	}

	public QName getType() {
		return _type;
	}

	public QName getElement() {
		return _element;
	}
}
