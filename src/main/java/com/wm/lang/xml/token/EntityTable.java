package com.wm.lang.xml.token;

/**
 * The XML entities for the characters that markup reserves.
 */
public class EntityTable {

	/**
	 * Returns the text with '&amp;', '&lt;' and '&gt;' written as entities; with attr, '"' and '\''
	 * too, so that the result can stand in a quoted attribute value. null gives null.
	 */
	public static String getXmlString(String text, boolean attr) {
		if (text == null)
			return null;
		StringBuffer sb = null;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String entity = null;
			switch (c) {
				case '&': entity = "&amp;"; break;
				case '<': entity = "&lt;"; break;
				case '>': entity = "&gt;"; break;
				case '"': if (attr) entity = "&quot;"; break;
				case '\'': if (attr) entity = "&apos;"; break;
			}
			// The buffer is made at the first character that needs an entity. It starts with the
			// text before that character. For example, "a<b" gives "a&lt;b".
			if (entity != null && sb == null)
				sb = new StringBuffer(text.substring(0, i));
			if (sb != null) {
				if (entity != null)
					sb.append(entity);
				else
					sb.append(c);
			}
		}
		// Text with nothing to replace is returned as the same String object.
		return sb == null ? text : sb.toString();
	}
}
