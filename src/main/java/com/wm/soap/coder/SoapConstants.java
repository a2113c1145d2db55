package com.wm.soap.coder;

import com.wm.data.ISMemDataImpl;
import com.wm.lang.schema.W3CNamespaces;
import com.wm.util.Name;
import com.wm.util.QName;

/**
 * Holds only constants; fields without public are visible just within this package.
 */
public class SoapConstants
{
	/**
	 * Both URIs are private and feed only the envelope text below; other classes use
	 * SOAP_ENCODING_11_NS or DEFAULT_ENCODING_STYLE for the same encoding URI.
	 */
	private static final String XMLNS_SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/"; 
	private static final String XMLNS_SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Do we usually write out the XML declaration? */
	public static final boolean DEFAULT_USE_XML_DECLARATION = true;
	/** If XML declaration is used, is the encoding paragraph set to UTF-8? */
	public static final boolean DEFAULT_USE_UTF8 = true;
	/** Is the serialization multi-referenced? */
	public static final boolean DEFAULT_USE_MULTIREFERENCES = true;
	/** Is the serialization "pretty" - i.e. broken into nicely-indented lines? */
	public static final boolean DEFAULT_MAKE_IT_PRETTY = true;
	/** Length of initial padding if printing a nice tree */
	static final int INITIAL_PADDING = 4;

	/** The WEBM name space in which the default root element is put. */
	public static final Name		 WEBM_SOAP_NS	  = Name.create("http://www.webMethods.com/2001/10/soap/encoding");
	/** In the absence of a user-supplied root, we choose this Name for the new root. */
	public static final QName		 DEFAULT_ROOT		  = QName.create(SoapConstants.WEBM_SOAP_NS, Name.create("Response"));
	/** In the absence of a user-supplied root, we choose this Name for fault root. */
	public static final QName		 DEFAULT_FAULT_ROOT	  = QName.create(SoapConstants.WEBM_SOAP_NS, Name.create("Fault"));
	/** Same as DEFAULT_ROOT. */
	public static final QName		 DEFAULT_RESPONSE_ROOT = 
		SoapConstants.DEFAULT_ROOT;
	/** The webMethods default prefix string */
	public static final String		 WEBM_DEFAULT_PREFIX_STRING	= W3CNamespaces.WEBM_DEFAULT_PREFIX_STRING;
	/** The webMethods default namespace URI */
	public static final Name		 WEBM_DEFAULT_NAMESPACE = W3CNamespaces.WEBM_DEFAULT_NAMESPACE;
	/** The webMethods default prefix. */
	static final Name				 WEBM_DEFAULT_PREFIX	= W3CNamespaces.WEBM_DEFAULT_PREFIX;

	/**
	 * A String of all the starting <code>&lt;SOAP-ENV:Envelope&gt;</code>,
	 * <code>&lt;SOAP-ENV:Body&gt;</code>, etc.
	 */
	public static final String UNTIL_BODY =
	"<SOAP-ENV:Envelope\n" +
		" xmlns:SOAP-ENV=\"" + XMLNS_SOAP_ENV + "\"\n" +
		" xmlns:SOAP-ENC=\"" + XMLNS_SOAP_ENC + "\"\n" +
		" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
		" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
		" SOAP-ENV:encodingStyle=\"" + XMLNS_SOAP_ENC + "\">\n" + // inherited down from Envelope
		"  <SOAP-ENV:Body>\n";

	/**
	 * A String of the trailing pieces after the
	 * <code>&lt;SOAP-ENV:Body&gt;</code>; i.e. <code>&lt;/SOAP-ENV:Body&gt;</code>
	 * and <code>&lt;/SOAP-ENV:Envelope&gt;</code>.
	 */
	public static final String TRAILING_PIECES =
	  "  </SOAP-ENV:Body>\n" +
	  "</SOAP-ENV:Envelope>\n";

	/** By default, we use SOAP encoding as the encoding style. */
	public static final Name DEFAULT_ENCODING_STYLE = Name.create("http://schemas.xmlsoap.org/soap/encoding/");

	/**
	 * Prefix used to denote the serialization root.
	 */
	public static final String DEFAULT_SERIALIZATION_ROOT_PREFIX = "ser-root";
	/**
	 * We prefix all ID Strings with this String.
	 */
	static final String ID_PREFIX = "id";
	/**
	 * Element name given to each member when an array is written.
	 */
	public static final String ARRAY_ITEM_NAME = "item";

	/** Prefix for generated namespace prefixes. */
	static final String PREFIX_FOR_GENERATED_NAMESPACE_PREFIX = "sc";

	// ----------- Schema related markup ---------------------
	public static final Name SCHEMA_10_NS = Name.create("http://www.w3.org/2001/XMLSchema");
	/**
	 * Matches the xsd prefix written in UNTIL_BODY, so markup using it resolves against the
	 * envelope's declaration.
	 */
	public static final Name PREFIX_FOR_SCHEMA_10_NS = Name.create("xsd");
	public static final Name SCHEMA_10_RELATED_MARKUP = Name.create("http://www.w3.org/2001/XMLSchema-instance");
	/**
	 * Matches the xsi prefix declared in UNTIL_BODY.
	 */
	public static final Name PREFIX_FOR_SCHEMA_10_RELATED_MARKUP = Name.create("xsi");
	/**
	 * Older schema namespace versions get distinct prefixes so they never clash with xsd when
	 * several versions appear in one message.
	 */
	static final Name SCHEMA_OCTOBER_2000_NS = Name.create("http://www.w3.org/2000/10/XMLSchema");
	static final Name PREFIX_FOR_SCHEMA_OCTOBER_2000_NS = Name.create("xsd-cr");
	static final Name SCHEMA_APRIL_2000_NS = Name.create("http://www.w3.org/1999/XMLSchema");
	static final Name PREFIX_FOR_SCHEMA_APRIL_2000_NS = Name.create("xsd-lc");

	// ------------- SOAP specific markup -------------------
	public static final Name SOAP_ENCODING_11_NS = Name.create("http://schemas.xmlsoap.org/soap/encoding/");
	/**
	 * Matches the SOAP-ENC prefix declared in UNTIL_BODY.
	 */
	public static final Name PREFIX_FOR_SOAP_ENCODING_11 = Name.create("SOAP-ENC");

	// ------------- Simple primitive type -------------------
	public static final QName DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE = QName.create(SoapConstants.SCHEMA_10_NS, Name.create("string"));

	/** Use the WEBM SOAP type for complex types. */
	public static final QName DEFAULT_COMPLEX_CODER_PRIMITIVE_TYPE = 
		QName.create(SoapConstants.WEBM_SOAP_NS, Name.create("data"));
	
	/**
	 * Null marks a type with no name; compare against it by reference, since calling methods on it
	 * throws NullPointerException.
	 */
	static final String ANONYMOUS = null;

	// ----------- AnyType -----------------------------------
	public static final QName ANY_TYPE = QName.create(SoapConstants.SCHEMA_10_NS, Name.create("anyType"));
	
	public static final Name ROOT = Name.create("root");
	
	/**
	 * Class used when a plain IData instance has to be created.
	 */
	public static final Class DEFAULT_IDATA = ISMemDataImpl.class;
	
	/** The strings for the four possible coder flavors. */
	public static final String[] soapcodernames = {
		"RPC/Encoded",
		"Document/Literal",
		"RPC/Literal",
		"Document/Encoded",
	};	
}
