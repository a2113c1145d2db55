/*
 * Keeps its characters in one string that the DOM CharacterData methods read and rewrite in place.
 * check validates offsets, while counts running past the end are clamped to it. Generated markup
 * writes the data with reserved characters as entities.
 */
package com.wm.lang.xml;

import com.wm.dom.DOMExceptionImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Text;

/**
 * A text node: the character data between tags, with its entities resolved.
 */
public class TextNode extends Node implements Text {
	String data;

	public TextNode(Document ownerDocument, String data) {
		super(ownerDocument);
		this.data = data;
		// A text node has nothing left to load, so it is complete once built.
		isComplete(true);
	}

	public void appendGeneratedMarkup(StringBuffer sb) throws WMDocumentException {
		appendTextAsData(sb, this);
	}

	public org.w3c.dom.Node cloneNode(boolean deep) {
		// deep makes no difference: the copy shares the owner document and data and starts without
		// a parent.
		return new TextNode(document, data);
	}

	public short getNodeType() {
		return TEXT_NODE;
	}

	public String getNodeName() {
		return "#text";
	}

	public String getNodeValue() {
		return data;
	}

	public void setNodeValue(String nodeValue) {
		data = nodeValue;
	}

	public String getTextContent() {
		return data;
	}

	public void setTextContent(String textContent) {
		data = textContent;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getLength() {
		return data.length();
	}

	public String substringData(int offset, int count) throws DOMException {
		check(offset);
		// A count past the end is cut to the data's length: "hello", offset 3, count 10 gives
		// "lo".
		return data.substring(offset, Math.min(data.length(), offset + count));
	}

	public void appendData(String arg) {
		data = data + arg;
	}

	public void insertData(int offset, String arg) throws DOMException {
		replaceData(offset, 0, arg);
	}

	public void deleteData(int offset, int count) throws DOMException {
		replaceData(offset, count, "");
	}

	public void replaceData(int offset, int count, String arg) throws DOMException {
		check(offset);
		// insertData passes count 0 and deleteData passes "", so both come through here: "hello",
		// offset 1, count 3, "EY" gives "hEYo".
		data = data.substring(0, offset) + arg + data.substring(Math.min(data.length(), offset + count));
	}

	/**
	 * Splits the text at offset; the rest becomes a new text node that follows this one.
	 */
	public Text splitText(int offset) throws DOMException {
		// substringData checks the offset before data changes, so a bad offset leaves this node
		// intact.
		TextNode rest = new TextNode(document, substringData(offset, data.length()));
		data = data.substring(0, offset);
		// An unattached node returns the rest without placing it anywhere.
		if (parent != null)
			parent.insertChildNode((Node) getNextSibling(), rest);
		return rest;
	}

	public boolean isElementContentWhitespace() {
		return false;
	}

	public String getWholeText() {
		return data;
	}

	public Text replaceWholeText(String content) throws DOMException {
		data = content;
		return this;
	}

	private void check(int offset) {
		// An offset equal to the length is allowed and names the end of the data.
		if (offset < 0 || offset > data.length())
			throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR);
	}
}
