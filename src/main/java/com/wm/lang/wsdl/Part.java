package com.wm.lang.wsdl;

import com.wm.util.QName;

/**
 * A part of a WSD message: its name and the schema type it holds.
 */
public class Part {

	private String _name;
	private QName _type;
	/**
	 * The name is what Message.getPart matches against.
	 */
	public Part(String name, QName type) {
		_name = name;
		_type = type;
	}

	public String getName() {
		return _name;
	}

	public QName getType() {
		return _type;
	}
}
