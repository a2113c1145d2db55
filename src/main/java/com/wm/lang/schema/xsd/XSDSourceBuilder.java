package com.wm.lang.schema.xsd;

import com.wm.data.IData;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.resources.XSDExceptionBundle;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedException;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.StringMatcher;
import com.wm.util.URIParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The XSDSourceBuilder class provides a mechanism for generating an
 * IData object with collected XML schema source and relevant meta info.
 */
public class XSDSourceBuilder
{
   /**
    * Debugging constant
    */
   private static final boolean debug = false;

   /**  1999 XML Schema namespace  */
   private static final QName SCHEMA = QName.create("http://www.w3.org/1999/XMLSchema", "schema");
   /**  August 2000 XML Schema namespace  */
   private static final QName SCHEMA_08_2000 = QName.create("http://www.w3.org/2000/08/XMLSchema", "schema");
   /**  October 2000 XML Schema namespace  */
   private static final QName SCHEMA_10_2000 = QName.create("http://www.w3.org/2000/10/XMLSchema", "schema");
   /** Final XML Schema namespace  */
   private static final QName SCHEMA_2001 = QName.create("http://www.w3.org/2001/XMLSchema", "schema");

   private static final QName INCLUDE = QName.create("http://www.w3.org/1999/XMLSchema", "include");
   private static final QName INCLUDE_08_2000 = QName.create("http://www.w3.org/2000/08/XMLSchema", "include");
   private static final QName INCLUDE_10_2000 = QName.create("http://www.w3.org/2000/10/XMLSchema", "include");
   private static final QName INCLUDE_2001 = QName.create("http://www.w3.org/2001/XMLSchema", "include");
   private static final QName IMPORT = QName.create("http://www.w3.org/1999/XMLSchema", "import");
   private static final QName IMPORT_08_2000 = QName.create("http://www.w3.org/2000/08/XMLSchema", "import");
   private static final QName IMPORT_10_2000 = QName.create("http://www.w3.org/2000/10/XMLSchema", "import");
   private static final QName IMPORT_2001 = QName.create("http://www.w3.org/2001/XMLSchema", "import");

   private static final Name NAMESPACE = Name.create("namespace");
   private static final Name SCHEMALOCATION = Name.create("schemaLocation");

   private static final String WSDL_11_SCHEMA = "http://schemas.xmlsoap.org/wsdl/";

   private static final String REDEFINE = "redefine";
   /**  October 2000 XML Schema redefine  */
   private static final QName SCHEMA_CR_REDEFINE = QName.create("http://www.w3.org/2000/10/XMLSchema", REDEFINE);
   /** Final XML Schema redefine  */
   private static final QName SCHEMA_10_REDEFINE = QName.create("http://www.w3.org/2001/XMLSchema", REDEFINE);
   /** Target namespace attribute */
   protected static final Name TARGET_NAMESPACE = Name.create("targetNamespace");


   /**
    * Build an IData containing an array of schemas for the URL at the
    * given location.
    */
   public static final IData[] build(String url)
      throws IOException, WMDocumentException, Exception
   {
      Vector list = new Vector();
      HashSet urls = new HashSet();
      buildRecursively(null, url, 1, list, urls, null, null);  // no NS, no InputStream is original call (type 1: master)

      addEncodingSchemas(list);

      // store the recursively collected schemas in a compact array
      IData[] xsdArray = new XSDSource[list.size()];
      list.copyInto(xsdArray);

      return xsdArray;
   }

   /**
    * Build an IData containing an array of schemas for the URL using the
    * schema data in the input stream.
    */
   public static final IData[] build(String url, InputStream is)
      throws IOException, WMDocumentException, Exception
   {
      Vector list = new Vector();
      HashSet urls = new HashSet();
      buildRecursively(null, url, is, 1, list, urls, null, null);

      addEncodingSchemas(list);

      // store the recursively collected schemas in a compact array
      IData[] xsdArray = new XSDSource[list.size()];
      list.copyInto(xsdArray);

      return xsdArray;
   }

   private static void addEncodingSchemas(Vector list)
   {
      // make sure wsdl encoding schemas are included
      boolean wsdFound = false;
      boolean soapFound = false;
      for (int i=list.size()-1; i>=0; i--)
      {
         XSDSource xsdS = (XSDSource)list.elementAt(i);
         String namespace = xsdS.getNamespace();
         String url = xsdS.getURL();

         if (namespace==null && url==null && xsdS.getSource()==null)
         {
            // not sure how we could get here, but it happened, so clean it up
            list.removeElementAt(i);
         }
         else if ("http://schemas.xmlsoap.org/soap/encoding/".equals(namespace))
         {
            // replace the schema with an internal version, because we just
            // happen to have one handy
            list.removeElementAt(i);
            soapFound = true;
         }
         else if (WSDL_11_SCHEMA.equals(namespace))
         {
            // replace the schema with an internal version, because we just
            // happen to have one handy
            list.removeElementAt(i);
            wsdFound = true;
         }
         else if (url != null)
         {
            StringMatcher sm = new StringMatcher("*/soap-encoding.xsd", true);
            if (sm.match(url))
            {
               list.removeElementAt(i);
               soapFound = true;
            }
         }
      }

      if (soapFound == true)
      {
         // SOAP 1.1 Encoding Schema
         // (Replaced with inline schema because we happen to have one handy)
         XSDSource xsdEncoding = XSDSource.create("<?xml version='1.0'?><!-- XML Schema for SOAP v 1.1 Encoding --><schema xmlns='http://www.w3.org/1999/XMLSchema'        xmlns:wmns1='http://schemas.xmlsoap.org/soap/encoding/'        targetNamespace='http://schemas.xmlsoap.org/soap/encoding/'> <attribute name='root' use='default' value='0'>    <simpleType base='boolean'>      <pattern value='0|1'/>    </simpleType> </attribute>  <attributeGroup name='commonAttributes'>    <attribute name='id' type='ID'/>    <attribute name='href' type='uriReference'/>    <anyAttribute namespace='##other'/>  </attributeGroup>  <simpleType name='arrayCoordinate' base='string'/>  <attribute name='arrayType' type='string'/>  <attribute name='offset' type='wmns1:arrayCoordinate'/>  <attributeGroup name='arrayAttributes'>    <attribute ref='wmns1:arrayType' use='required'/>    <attribute ref='wmns1:offset'/>  </attributeGroup>  <attribute name='position' type='wmns1:arrayCoordinate'/>  <attributeGroup name='arrayMemberAttributes'>    <attribute ref='wmns1:position'/>  </attributeGroup>  <element name='Array' type='wmns1:Array'/>  <group name='Array'>    <any minOccurs='0' maxOccurs='*'/>  </group>  <complexType name='Array' content='elementOnly'>    <group ref='wmns1:Array' minOccurs='0' maxOccurs='1'/>    <attributeGroup ref='wmns1:arrayAttributes'/>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>   <element name='Struct' type='wmns1:Struct'/>  <group name='Struct'>      <any minOccurs='0' maxOccurs='*'/>  </group>  <complexType name='Struct'>    <group ref='wmns1:Struct' minOccurs='0' maxOccurs='1'/>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <simpleType name='base64' base='binary'>    <encoding value='base64'/>  </simpleType>  <element name='string' type='wmns1:string'/>  <complexType name='string' base='string' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='boolean' type='wmns1:boolean'/>  <complexType name='boolean' base='boolean' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='float' type='wmns1:float'/>  <complexType name='float' base='float' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='double' type='wmns1:double'/>  <complexType name='double' base='double' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='decimal' type='wmns1:decimal'/>  <complexType name='decimal' base='decimal' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='timeDuration' type='wmns1:timeDuration'/>  <complexType name='timeDuration' base='timeDuration' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='recurringDuration' type='wmns1:recurringDuration'/>  <complexType name='recurringDuration' base='recurringDuration' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='binary' type='wmns1:binary'/>  <complexType name='binary' base='binary' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='uriReference' type='wmns1:uriReference'/>  <complexType name='uriReference' base='uriReference' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='ID' type='wmns1:ID'/>  <complexType name='ID' base='ID' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='IDREF' type='wmns1:IDREF'/>  <complexType name='IDREF' base='IDREF' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='ENTITY' type='wmns1:ENTITY'/>  <complexType name='ENTITY' base='ENTITY' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='NOTATION' type='wmns1:NOTATION'/>  <complexType name='NOTATION' base='NOTATION' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='QName' type='wmns1:QName'/>  <complexType name='QName' base='QName' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='language' type='wmns1:language'/>  <complexType name='language' base='language' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='IDREFS' type='wmns1:IDREFS'/>  <complexType name='IDREFS' base='IDREFS' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='ENTITIES' type='wmns1:ENTITIES'/>  <complexType name='ENTITIES' base='ENTITIES' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='NMTOKEN' type='wmns1:NMTOKEN'/>  <complexType name='NMTOKEN' base='NMTOKEN' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='NMTOKENS' type='wmns1:NMTOKENS'/>  <complexType name='NMTOKENS' base='NMTOKENS' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='Name' type='wmns1:Name'/>  <complexType name='Name' base='Name' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='NCName' type='wmns1:NCName'/>  <complexType name='NCName' base='NCName' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='integer' type='wmns1:integer'/>  <complexType name='integer' base='integer' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='nonPositiveInteger' type='wmns1:nonPositiveInteger'/>  <complexType name='nonPositiveInteger' base='nonPositiveInteger' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='negativeInteger' type='wmns1:negativeInteger'/>  <complexType name='negativeInteger' base='negativeInteger' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='long' type='wmns1:long'/>  <complexType name='long' base='long' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='int' type='wmns1:int'/>  <complexType name='int' base='int' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='short' type='wmns1:short'/>  <complexType name='short' base='short' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='byte' type='wmns1:byte'/>  <complexType name='byte' base='byte' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='nonNegativeInteger' type='wmns1:nonNegativeInteger'/>  <complexType name='nonNegativeInteger' base='nonNegativeInteger' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='unsignedLong' type='wmns1:unsignedLong'/>  <complexType name='unsignedLong' base='unsignedLong' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='unsignedInt' type='wmns1:unsignedInt'/>  <complexType name='unsignedInt' base='unsignedInt' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='unsignedShort' type='wmns1:unsignedShort'/>  <complexType name='unsignedShort' base='unsignedShort' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='unsignedByte' type='wmns1:unsignedByte'/>  <complexType name='unsignedByte' base='unsignedByte' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='positiveInteger' type='wmns1:positiveInteger'/>  <complexType name='positiveInteger' base='positiveInteger' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='timeInstant' type='wmns1:timeInstant'/>  <complexType name='timeInstant' base='timeInstant' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='time' type='wmns1:time'/>  <complexType name='time' base='time' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='timePeriod' type='wmns1:timePeriod'/>  <complexType name='timePeriod' base='timePeriod' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='date' type='wmns1:date'/>  <complexType name='date' base='date' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='month' type='wmns1:month'/>  <complexType name='month' base='month' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='year' type='wmns1:year'/>  <complexType name='year' base='year' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='century' type='wmns1:century'/>  <complexType name='century' base='century' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='recurringDate' type='wmns1:recurringDate'/>  <complexType name='recurringDate' base='recurringDate' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='recurringDay' type='wmns1:recurringDay'/>  <complexType name='recurringDay' base='recurringDay' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='ur-type'/>  <complexType name='ur-type'/></schema>",
            1, "http://schemas.xmlsoap.org/soap/encoding/");

         xsdEncoding.setNamespace("http://schemas.xmlsoap.org/soap/encoding/");
         xsdEncoding.setUsage("http://schemas.xmlsoap.org/soap/encoding/");
         list.addElement(xsdEncoding);
      }

      if (wsdFound == true)
      {
         // WSDL encoding schema  (Replaced with inline schema because we happen to have one handy)
         XSDSource wsdEncoding = XSDSource.create("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><schema xmlns=\"http://www.w3.org/2001/XMLSchema\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"http://schemas.xmlsoap.org/wsdl/\" elementFormDefault=\"qualified\"><complexType mixed = \"true\" name = \"tDocumentation\"><sequence><any minOccurs=\"0\" maxOccurs=\"unbounded\" processContents=\"lax\"/></sequence></complexType><complexType name = \"tDocumented\"><annotation><documentation>This type is extended by  component types to allow them to be documented </documentation></annotation><sequence><element name = \"documentation\" type = \"wsdl:tDocumentation\" minOccurs=\"0\"/></sequence></complexType><complexType name=\"tExtensibleAttributesDocumented\" abstract=\"true\"><complexContent><extension base = \"wsdl:tDocumented\"><annotation><documentation>This type is extended by  component types to allow attributes from other namespaces to be added.</documentation></annotation><anyAttribute namespace=\"##other\"/></extension></complexContent></complexType><complexType name=\"tExtensibleDocumented\" abstract=\"true\"><complexContent><extension base = \"wsdl:tDocumented\"><annotation><documentation>This type is extended by  component typesto allow attributes from other namespaces to be added.</documentation></annotation><sequence><any namespace=\"##other\" minOccurs = \"0\" maxOccurs = \"unbounded\"/></sequence></extension></complexContent></complexType><element name=\"definitions\" type=\"wsdl:tDefinitions\"><key name=\"message\"><selector xpath=\"wsdl:message\"/><field xpath=\"@name\"/></key><key name=\"portType\"><selector xpath=\"wsdl:portType\"/><field xpath=\"@name\"/></key><key name=\"binding\"><selector xpath=\"wsdl:binding\"/><field xpath=\"@name\"/></key><key name=\"service\"><selector xpath=\"wsdl:service\"/><field xpath=\"@name\"/></key><key name=\"import\"><selector xpath=\"wsdl:import\"/><field xpath=\"@namespace\"/></key><key name=\"port\"><selector xpath=\"wsdl:service/wsdl:port\"/><field xpath=\"@name\"/></key></element><group name = \"anyTopLevelOptionalElement\"><annotation><documentation>Any top level optional element allowed to appear more then once- any child of definitions element except wsdl:types. Any extensibility element is allowed in any place </documentation></annotation><choice><element name = \"import\"   type = \"wsdl:tImport\"/><element name = \"types\"    type = \"wsdl:tTypes\"/><element name = \"message\"  type = \"wsdl:tMessage\"><unique name=\"part\"><selector xpath=\"wsdl:part\"/><field xpath=\"@name\"/></unique></element><element name = \"portType\" type = \"wsdl:tPortType\" /><element name = \"binding\"  type = \"wsdl:tBinding\"/><element name = \"service\"  type = \"wsdl:tService\"/></choice></group><complexType name = \"tDefinitions\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><group ref = \"wsdl:anyTopLevelOptionalElement\"  minOccurs=\"0\"   maxOccurs = \"unbounded\"/></sequence><attribute name=\"targetNamespace\" type=\"anyURI\" use=\"optional\"/><attribute name=\"name\"            type=\"NCName\" use=\"optional\"/></extension></complexContent></complexType><complexType name=\"tImport\"><complexContent><extension base = \"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"namespace\" type=\"anyURI\" use=\"required\"/><attribute name=\"location\" type=\"anyURI\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tTypes\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"/></complexContent></complexType><complexType name=\"tMessage\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name = \"part\" type = \"wsdl:tPart\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tPart\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"element\" type=\"QName\" use=\"optional\"/><attribute name=\"type\" type=\"QName\" use=\"optional\"/></extension></complexContent></complexType><complexType name=\"tPortType\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><sequence><element name = \"operation\" type = \"wsdl:tOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tOperation\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><choice><group ref=\"wsdl:request-response-one-way-operation\"/><group ref=\"wsdl:solicit-response-notification-operation\"/></choice><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"parameterOrder\" type=\"NMTOKENS\" use=\"optional\"/></extension></complexContent></complexType><group name = \"optional-response-fault\"><choice><sequence/><sequence><element name = \"output\" type = \"wsdl:tParam\"/><element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence></choice></group><group name=\"request-response-one-way-operation\"><sequence><element name = \"input\" type = \"wsdl:tParam\"/><group   ref = \"wsdl:optional-response-fault\"/></sequence></group><group name = \"optional-solicit-fault\"><choice><sequence/><sequence><element name = \"input\" type = \"wsdl:tParam\"/><element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence></choice></group><group name=\"solicit-response-notification-operation\"><sequence><element name = \"output\" type = \"wsdl:tParam\"/><group   ref = \"wsdl:optional-solicit-fault\"/></sequence></group><complexType name=\"tParam\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"optional\"/><attribute name=\"message\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tFault\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\"  use=\"required\"/><attribute name=\"message\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tBinding\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name=\"operation\" type=\"wsdl:tBindingOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"type\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name = \"tBindingOperationMessage\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"optional\"/></extension></complexContent></complexType><complexType name = \"tBindingOperationFault\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tBindingOperation\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name=\"input\"  type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/><element name=\"output\" type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/><element name=\"fault\"  type=\"wsdl:tBindingOperationFault\"   minOccurs=\"0\" maxOccurs = \"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tService\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name = \"port\" type = \"wsdl:tPort\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tPort\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"binding\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><attribute name=\"arrayType\" type=\"string\"/><attribute name=\"required\" type = \"boolean\"/><complexType name=\"tExtensibilityElement\" abstract = \"true\"><sequence/><attribute ref=\"wsdl:required\" use=\"optional\"/></complexType></schema>",
            1, "http://schemas.xmlsoap.org/wsdl/");

         wsdEncoding.setNamespace("http://schemas.xmlsoap.org/wsdl/");
         wsdEncoding.setUsage("http://schemas.xmlsoap.org/wsdl/");
         list.addElement(wsdEncoding);
      }
   }

   /**
    * Fetch the schema data at the given URL then find any included/imported schemas and
    * do the same recursively, adding the data to the 'list' arg.
    *
    * @param ns - namespace of the imported schema we're currently fetching (perhaps null)
    * @param url - URL for the current schema document
    * @param type - type of this schema source (Master, Import, or Include)
    * @param list - the list of schema docs
    * @param urls - the set of URLs so we can determine which ones we've already done
    */
   private static final void buildRecursively(String ns, String url, int type, Vector list, HashSet urls, String parentTNS, String redefPath)
      throws IOException, WMDocumentException, Exception
   {
      if (ns != null && "http://schemas.xmlsoap.org/soap/encoding/".equals(ns))
      {
         list.addElement(XSDSource.create(ns, "<?xml version='1.0'?><!-- XML Schema for SOAP v 1.1 Encoding --><schema xmlns='http://www.w3.org/1999/XMLSchema'        xmlns:wmns1='http://schemas.xmlsoap.org/soap/encoding/'        targetNamespace='http://schemas.xmlsoap.org/soap/encoding/'> <attribute name='root' use='default' value='0'>    <simpleType base='boolean'>      <pattern value='0|1'/>    </simpleType> </attribute>  <attributeGroup name='commonAttributes'>    <attribute name='id' type='ID'/>    <attribute name='href' type='uriReference'/>    <anyAttribute namespace='##other'/>  </attributeGroup>  <simpleType name='arrayCoordinate' base='string'/>  <attribute name='arrayType' type='string'/>  <attribute name='offset' type='wmns1:arrayCoordinate'/>  <attributeGroup name='arrayAttributes'>    <attribute ref='wmns1:arrayType' use='required'/>    <attribute ref='wmns1:offset'/>  </attributeGroup>  <attribute name='position' type='wmns1:arrayCoordinate'/>  <attributeGroup name='arrayMemberAttributes'>    <attribute ref='wmns1:position'/>  </attributeGroup>  <element name='Array' type='wmns1:Array'/>  <group name='Array'>    <any minOccurs='0' maxOccurs='*'/>  </group>  <complexType name='Array' content='elementOnly'>    <group ref='wmns1:Array' minOccurs='0' maxOccurs='1'/>    <attributeGroup ref='wmns1:arrayAttributes'/>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>   <element name='Struct' type='wmns1:Struct'/>  <group name='Struct'>      <any minOccurs='0' maxOccurs='*'/>  </group>  <complexType name='Struct'>    <group ref='wmns1:Struct' minOccurs='0' maxOccurs='1'/>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <simpleType name='base64' base='binary'>    <encoding value='base64'/>  </simpleType>  <element name='string' type='wmns1:string'/>  <complexType name='string' base='string' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='boolean' type='wmns1:boolean'/>  <complexType name='boolean' base='boolean' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='float' type='wmns1:float'/>  <complexType name='float' base='float' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='double' type='wmns1:double'/>  <complexType name='double' base='double' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='decimal' type='wmns1:decimal'/>  <complexType name='decimal' base='decimal' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='timeDuration' type='wmns1:timeDuration'/>  <complexType name='timeDuration' base='timeDuration' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='recurringDuration' type='wmns1:recurringDuration'/>  <complexType name='recurringDuration' base='recurringDuration' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='binary' type='wmns1:binary'/>  <complexType name='binary' base='binary' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='uriReference' type='wmns1:uriReference'/>  <complexType name='uriReference' base='uriReference' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='ID' type='wmns1:ID'/>  <complexType name='ID' base='ID' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='IDREF' type='wmns1:IDREF'/>  <complexType name='IDREF' base='IDREF' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='ENTITY' type='wmns1:ENTITY'/>  <complexType name='ENTITY' base='ENTITY' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='NOTATION' type='wmns1:NOTATION'/>  <complexType name='NOTATION' base='NOTATION' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='QName' type='wmns1:QName'/>  <complexType name='QName' base='QName' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='language' type='wmns1:language'/>  <complexType name='language' base='language' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='IDREFS' type='wmns1:IDREFS'/>  <complexType name='IDREFS' base='IDREFS' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='ENTITIES' type='wmns1:ENTITIES'/>  <complexType name='ENTITIES' base='ENTITIES' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='NMTOKEN' type='wmns1:NMTOKEN'/>  <complexType name='NMTOKEN' base='NMTOKEN' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='NMTOKENS' type='wmns1:NMTOKENS'/>  <complexType name='NMTOKENS' base='NMTOKENS' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='Name' type='wmns1:Name'/>  <complexType name='Name' base='Name' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='NCName' type='wmns1:NCName'/>  <complexType name='NCName' base='NCName' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='integer' type='wmns1:integer'/>  <complexType name='integer' base='integer' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='nonPositiveInteger' type='wmns1:nonPositiveInteger'/>  <complexType name='nonPositiveInteger' base='nonPositiveInteger' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='negativeInteger' type='wmns1:negativeInteger'/>  <complexType name='negativeInteger' base='negativeInteger' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='long' type='wmns1:long'/>  <complexType name='long' base='long' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='int' type='wmns1:int'/>  <complexType name='int' base='int' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='short' type='wmns1:short'/>  <complexType name='short' base='short' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='byte' type='wmns1:byte'/>  <complexType name='byte' base='byte' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='nonNegativeInteger' type='wmns1:nonNegativeInteger'/>  <complexType name='nonNegativeInteger' base='nonNegativeInteger' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='unsignedLong' type='wmns1:unsignedLong'/>  <complexType name='unsignedLong' base='unsignedLong' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='unsignedInt' type='wmns1:unsignedInt'/>  <complexType name='unsignedInt' base='unsignedInt' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='unsignedShort' type='wmns1:unsignedShort'/>  <complexType name='unsignedShort' base='unsignedShort' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='unsignedByte' type='wmns1:unsignedByte'/>  <complexType name='unsignedByte' base='unsignedByte' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='positiveInteger' type='wmns1:positiveInteger'/>  <complexType name='positiveInteger' base='positiveInteger' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='timeInstant' type='wmns1:timeInstant'/>  <complexType name='timeInstant' base='timeInstant' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='time' type='wmns1:time'/>  <complexType name='time' base='time' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='timePeriod' type='wmns1:timePeriod'/>  <complexType name='timePeriod' base='timePeriod' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='date' type='wmns1:date'/>  <complexType name='date' base='date' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='month' type='wmns1:month'/>  <complexType name='month' base='month' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='year' type='wmns1:year'/>  <complexType name='year' base='year' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='century' type='wmns1:century'/>  <complexType name='century' base='century' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='recurringDate' type='wmns1:recurringDate'/>  <complexType name='recurringDate' base='recurringDate' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='recurringDay' type='wmns1:recurringDay'/>  <complexType name='recurringDay' base='recurringDay' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='ur-type'/>  <complexType name='ur-type'/></schema>",
            type, ns));
         return;
      }

      if (ns != null && WSDL_11_SCHEMA.equals(ns))
      {
         list.addElement(XSDSource.create(ns, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><schema xmlns=\"http://www.w3.org/2001/XMLSchema\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"http://schemas.xmlsoap.org/wsdl/\" elementFormDefault=\"qualified\"><complexType mixed = \"true\" name = \"tDocumentation\"><sequence><any minOccurs=\"0\" maxOccurs=\"unbounded\" processContents=\"lax\"/></sequence></complexType><complexType name = \"tDocumented\"><annotation><documentation>This type is extended by  component types to allow them to be documented </documentation></annotation><sequence><element name = \"documentation\" type = \"wsdl:tDocumentation\" minOccurs=\"0\"/></sequence></complexType><complexType name=\"tExtensibleAttributesDocumented\" abstract=\"true\"><complexContent><extension base = \"wsdl:tDocumented\"><annotation><documentation>This type is extended by  component types to allow attributes from other namespaces to be added.</documentation></annotation><anyAttribute namespace=\"##other\"/></extension></complexContent></complexType><complexType name=\"tExtensibleDocumented\" abstract=\"true\"><complexContent><extension base = \"wsdl:tDocumented\"><annotation><documentation>This type is extended by  component typesto allow attributes from other namespaces to be added.</documentation></annotation><sequence><any namespace=\"##other\" minOccurs = \"0\" maxOccurs = \"unbounded\"/></sequence></extension></complexContent></complexType><element name=\"definitions\" type=\"wsdl:tDefinitions\"><key name=\"message\"><selector xpath=\"wsdl:message\"/><field xpath=\"@name\"/></key><key name=\"portType\"><selector xpath=\"wsdl:portType\"/><field xpath=\"@name\"/></key><key name=\"binding\"><selector xpath=\"wsdl:binding\"/><field xpath=\"@name\"/></key><key name=\"service\"><selector xpath=\"wsdl:service\"/><field xpath=\"@name\"/></key><key name=\"import\"><selector xpath=\"wsdl:import\"/><field xpath=\"@namespace\"/></key><key name=\"port\"><selector xpath=\"wsdl:service/wsdl:port\"/><field xpath=\"@name\"/></key></element><group name = \"anyTopLevelOptionalElement\"><annotation><documentation>Any top level optional element allowed to appear more then once- any child of definitions element except wsdl:types. Any extensibility element is allowed in any place </documentation></annotation><choice><element name = \"import\"   type = \"wsdl:tImport\"/><element name = \"types\"    type = \"wsdl:tTypes\"/><element name = \"message\"  type = \"wsdl:tMessage\"><unique name=\"part\"><selector xpath=\"wsdl:part\"/><field xpath=\"@name\"/></unique></element><element name = \"portType\" type = \"wsdl:tPortType\" /><element name = \"binding\"  type = \"wsdl:tBinding\"/><element name = \"service\"  type = \"wsdl:tService\"/></choice></group><complexType name = \"tDefinitions\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><group ref = \"wsdl:anyTopLevelOptionalElement\"  minOccurs=\"0\"   maxOccurs = \"unbounded\"/></sequence><attribute name=\"targetNamespace\" type=\"anyURI\" use=\"optional\"/><attribute name=\"name\"            type=\"NCName\" use=\"optional\"/></extension></complexContent></complexType><complexType name=\"tImport\"><complexContent><extension base = \"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"namespace\" type=\"anyURI\" use=\"required\"/><attribute name=\"location\" type=\"anyURI\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tTypes\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"/></complexContent></complexType><complexType name=\"tMessage\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name = \"part\" type = \"wsdl:tPart\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tPart\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"element\" type=\"QName\" use=\"optional\"/><attribute name=\"type\" type=\"QName\" use=\"optional\"/></extension></complexContent></complexType><complexType name=\"tPortType\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><sequence><element name = \"operation\" type = \"wsdl:tOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tOperation\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><choice><group ref=\"wsdl:request-response-one-way-operation\"/><group ref=\"wsdl:solicit-response-notification-operation\"/></choice><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"parameterOrder\" type=\"NMTOKENS\" use=\"optional\"/></extension></complexContent></complexType><group name = \"optional-response-fault\"><choice><sequence/><sequence><element name = \"output\" type = \"wsdl:tParam\"/><element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence></choice></group><group name=\"request-response-one-way-operation\"><sequence><element name = \"input\" type = \"wsdl:tParam\"/><group   ref = \"wsdl:optional-response-fault\"/></sequence></group><group name = \"optional-solicit-fault\"><choice><sequence/><sequence><element name = \"input\" type = \"wsdl:tParam\"/><element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence></choice></group><group name=\"solicit-response-notification-operation\"><sequence><element name = \"output\" type = \"wsdl:tParam\"/><group   ref = \"wsdl:optional-solicit-fault\"/></sequence></group><complexType name=\"tParam\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"optional\"/><attribute name=\"message\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tFault\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\"  use=\"required\"/><attribute name=\"message\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tBinding\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name=\"operation\" type=\"wsdl:tBindingOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"type\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name = \"tBindingOperationMessage\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"optional\"/></extension></complexContent></complexType><complexType name = \"tBindingOperationFault\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tBindingOperation\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name=\"input\"  type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/><element name=\"output\" type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/><element name=\"fault\"  type=\"wsdl:tBindingOperationFault\"   minOccurs=\"0\" maxOccurs = \"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tService\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name = \"port\" type = \"wsdl:tPort\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tPort\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"binding\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><attribute name=\"arrayType\" type=\"string\"/><attribute name=\"required\" type = \"boolean\"/><complexType name=\"tExtensibilityElement\" abstract = \"true\"><sequence/><attribute ref=\"wsdl:required\" use=\"optional\"/></complexType></schema>",
            type, ns));
         return;
      }

      // grab next schema document
      if (url == null) return;

      // open a stream on the schema document
      InputStream is = null;
      is = Document.getHostServices().getInputStream(url);
      try
      {
          buildRecursively(ns, url, is, type, list, urls, parentTNS, redefPath);
      }
      finally
      {
          try
          {
              if (is != null)
                  is.close();
          }
          catch (Exception ignored)
          {
          }
      }
   }

   /**
    * Fetch the schema data from input stream and add it to the list then
    * find any included/imported schemas and do the same recursively.
    * Recursion is used to ensure depth-first search.
    *
    * @param ns - namespace of the imported schema we're currently fetching (perhaps null)
    * @param url - URL for the current schema document. May be null for relative schemaLocations
    * @param is - InputStream for the schema data to be processed
    * @param type - type of this schema source (Master, Import, or Include)
    * @param list - the list of schema docs
    * @param urls - the set of URLs so we can determine which ones we've already done
    * @param parentTNS - the targetNamespace value from the enclosing import tag, if any.
    * @param redefPath - the redefine rule path, if any
    */
   private static final void buildRecursively(String ns, String url, InputStream is, int type, Vector list, HashSet urls, String parentTNS, String redefPath)
      throws IOException, WMDocumentException, Exception
   {
      if (ns != null && "http://schemas.xmlsoap.org/soap/encoding/".equals(ns))
      {
         list.addElement(XSDSource.create(ns, "<?xml version='1.0'?><!-- XML Schema for SOAP v 1.1 Encoding --><schema xmlns='http://www.w3.org/1999/XMLSchema'        xmlns:wmns1='http://schemas.xmlsoap.org/soap/encoding/'        targetNamespace='http://schemas.xmlsoap.org/soap/encoding/'> <attribute name='root' use='default' value='0'>    <simpleType base='boolean'>      <pattern value='0|1'/>    </simpleType> </attribute>  <attributeGroup name='commonAttributes'>    <attribute name='id' type='ID'/>    <attribute name='href' type='uriReference'/>    <anyAttribute namespace='##other'/>  </attributeGroup>  <simpleType name='arrayCoordinate' base='string'/>  <attribute name='arrayType' type='string'/>  <attribute name='offset' type='wmns1:arrayCoordinate'/>  <attributeGroup name='arrayAttributes'>    <attribute ref='wmns1:arrayType' use='required'/>    <attribute ref='wmns1:offset'/>  </attributeGroup>  <attribute name='position' type='wmns1:arrayCoordinate'/>  <attributeGroup name='arrayMemberAttributes'>    <attribute ref='wmns1:position'/>  </attributeGroup>  <element name='Array' type='wmns1:Array'/>  <group name='Array'>    <any minOccurs='0' maxOccurs='*'/>  </group>  <complexType name='Array' content='elementOnly'>    <group ref='wmns1:Array' minOccurs='0' maxOccurs='1'/>    <attributeGroup ref='wmns1:arrayAttributes'/>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>   <element name='Struct' type='wmns1:Struct'/>  <group name='Struct'>      <any minOccurs='0' maxOccurs='*'/>  </group>  <complexType name='Struct'>    <group ref='wmns1:Struct' minOccurs='0' maxOccurs='1'/>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <simpleType name='base64' base='binary'>    <encoding value='base64'/>  </simpleType>  <element name='string' type='wmns1:string'/>  <complexType name='string' base='string' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='boolean' type='wmns1:boolean'/>  <complexType name='boolean' base='boolean' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='float' type='wmns1:float'/>  <complexType name='float' base='float' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='double' type='wmns1:double'/>  <complexType name='double' base='double' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='decimal' type='wmns1:decimal'/>  <complexType name='decimal' base='decimal' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='timeDuration' type='wmns1:timeDuration'/>  <complexType name='timeDuration' base='timeDuration' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='recurringDuration' type='wmns1:recurringDuration'/>  <complexType name='recurringDuration' base='recurringDuration' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='binary' type='wmns1:binary'/>  <complexType name='binary' base='binary' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='uriReference' type='wmns1:uriReference'/>  <complexType name='uriReference' base='uriReference' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='ID' type='wmns1:ID'/>  <complexType name='ID' base='ID' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='IDREF' type='wmns1:IDREF'/>  <complexType name='IDREF' base='IDREF' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='ENTITY' type='wmns1:ENTITY'/>  <complexType name='ENTITY' base='ENTITY' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='NOTATION' type='wmns1:NOTATION'/>  <complexType name='NOTATION' base='NOTATION' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='QName' type='wmns1:QName'/>  <complexType name='QName' base='QName' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='language' type='wmns1:language'/>  <complexType name='language' base='language' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='IDREFS' type='wmns1:IDREFS'/>  <complexType name='IDREFS' base='IDREFS' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='ENTITIES' type='wmns1:ENTITIES'/>  <complexType name='ENTITIES' base='ENTITIES' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='NMTOKEN' type='wmns1:NMTOKEN'/>  <complexType name='NMTOKEN' base='NMTOKEN' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='NMTOKENS' type='wmns1:NMTOKENS'/>  <complexType name='NMTOKENS' base='NMTOKENS' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='Name' type='wmns1:Name'/>  <complexType name='Name' base='Name' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='NCName' type='wmns1:NCName'/>  <complexType name='NCName' base='NCName' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='integer' type='wmns1:integer'/>  <complexType name='integer' base='integer' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='nonPositiveInteger' type='wmns1:nonPositiveInteger'/>  <complexType name='nonPositiveInteger' base='nonPositiveInteger' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='negativeInteger' type='wmns1:negativeInteger'/>  <complexType name='negativeInteger' base='negativeInteger' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='long' type='wmns1:long'/>  <complexType name='long' base='long' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='int' type='wmns1:int'/>  <complexType name='int' base='int' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='short' type='wmns1:short'/>  <complexType name='short' base='short' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='byte' type='wmns1:byte'/>  <complexType name='byte' base='byte' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='nonNegativeInteger' type='wmns1:nonNegativeInteger'/>  <complexType name='nonNegativeInteger' base='nonNegativeInteger' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='unsignedLong' type='wmns1:unsignedLong'/>  <complexType name='unsignedLong' base='unsignedLong' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='unsignedInt' type='wmns1:unsignedInt'/>  <complexType name='unsignedInt' base='unsignedInt' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='unsignedShort' type='wmns1:unsignedShort'/>  <complexType name='unsignedShort' base='unsignedShort' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='unsignedByte' type='wmns1:unsignedByte'/>  <complexType name='unsignedByte' base='unsignedByte' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='positiveInteger' type='wmns1:positiveInteger'/>  <complexType name='positiveInteger' base='positiveInteger' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='timeInstant' type='wmns1:timeInstant'/>  <complexType name='timeInstant' base='timeInstant' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='time' type='wmns1:time'/>  <complexType name='time' base='time' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='timePeriod' type='wmns1:timePeriod'/>  <complexType name='timePeriod' base='timePeriod' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='date' type='wmns1:date'/>  <complexType name='date' base='date' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='month' type='wmns1:month'/>  <complexType name='month' base='month' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='year' type='wmns1:year'/>  <complexType name='year' base='year' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='century' type='wmns1:century'/>  <complexType name='century' base='century' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='recurringDate' type='wmns1:recurringDate'/>  <complexType name='recurringDate' base='recurringDate' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='recurringDay' type='wmns1:recurringDay'/>  <complexType name='recurringDay' base='recurringDay' content='textOnly'>    <attributeGroup ref='wmns1:commonAttributes'/>  </complexType>  <element name='ur-type'/>  <complexType name='ur-type'/></schema>",
            type, ns));
         return;
      }

      if (ns != null && WSDL_11_SCHEMA.equals(ns))
      {
         list.addElement(XSDSource.create(ns, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><schema xmlns=\"http://www.w3.org/2001/XMLSchema\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"http://schemas.xmlsoap.org/wsdl/\" elementFormDefault=\"qualified\"><complexType mixed = \"true\" name = \"tDocumentation\"><sequence><any minOccurs=\"0\" maxOccurs=\"unbounded\" processContents=\"lax\"/></sequence></complexType><complexType name = \"tDocumented\"><annotation><documentation>This type is extended by  component types to allow them to be documented </documentation></annotation><sequence><element name = \"documentation\" type = \"wsdl:tDocumentation\" minOccurs=\"0\"/></sequence></complexType><complexType name=\"tExtensibleAttributesDocumented\" abstract=\"true\"><complexContent><extension base = \"wsdl:tDocumented\"><annotation><documentation>This type is extended by  component types to allow attributes from other namespaces to be added.</documentation></annotation><anyAttribute namespace=\"##other\"/></extension></complexContent></complexType><complexType name=\"tExtensibleDocumented\" abstract=\"true\"><complexContent><extension base = \"wsdl:tDocumented\"><annotation><documentation>This type is extended by  component typesto allow attributes from other namespaces to be added.</documentation></annotation><sequence><any namespace=\"##other\" minOccurs = \"0\" maxOccurs = \"unbounded\"/></sequence></extension></complexContent></complexType><element name=\"definitions\" type=\"wsdl:tDefinitions\"><key name=\"message\"><selector xpath=\"wsdl:message\"/><field xpath=\"@name\"/></key><key name=\"portType\"><selector xpath=\"wsdl:portType\"/><field xpath=\"@name\"/></key><key name=\"binding\"><selector xpath=\"wsdl:binding\"/><field xpath=\"@name\"/></key><key name=\"service\"><selector xpath=\"wsdl:service\"/><field xpath=\"@name\"/></key><key name=\"import\"><selector xpath=\"wsdl:import\"/><field xpath=\"@namespace\"/></key><key name=\"port\"><selector xpath=\"wsdl:service/wsdl:port\"/><field xpath=\"@name\"/></key></element><group name = \"anyTopLevelOptionalElement\"><annotation><documentation>Any top level optional element allowed to appear more then once- any child of definitions element except wsdl:types. Any extensibility element is allowed in any place </documentation></annotation><choice><element name = \"import\"   type = \"wsdl:tImport\"/><element name = \"types\"    type = \"wsdl:tTypes\"/><element name = \"message\"  type = \"wsdl:tMessage\"><unique name=\"part\"><selector xpath=\"wsdl:part\"/><field xpath=\"@name\"/></unique></element><element name = \"portType\" type = \"wsdl:tPortType\" /><element name = \"binding\"  type = \"wsdl:tBinding\"/><element name = \"service\"  type = \"wsdl:tService\"/></choice></group><complexType name = \"tDefinitions\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><group ref = \"wsdl:anyTopLevelOptionalElement\"  minOccurs=\"0\"   maxOccurs = \"unbounded\"/></sequence><attribute name=\"targetNamespace\" type=\"anyURI\" use=\"optional\"/><attribute name=\"name\"            type=\"NCName\" use=\"optional\"/></extension></complexContent></complexType><complexType name=\"tImport\"><complexContent><extension base = \"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"namespace\" type=\"anyURI\" use=\"required\"/><attribute name=\"location\" type=\"anyURI\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tTypes\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"/></complexContent></complexType><complexType name=\"tMessage\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name = \"part\" type = \"wsdl:tPart\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tPart\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"element\" type=\"QName\" use=\"optional\"/><attribute name=\"type\" type=\"QName\" use=\"optional\"/></extension></complexContent></complexType><complexType name=\"tPortType\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><sequence><element name = \"operation\" type = \"wsdl:tOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tOperation\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><choice><group ref=\"wsdl:request-response-one-way-operation\"/><group ref=\"wsdl:solicit-response-notification-operation\"/></choice><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"parameterOrder\" type=\"NMTOKENS\" use=\"optional\"/></extension></complexContent></complexType><group name = \"optional-response-fault\"><choice><sequence/><sequence><element name = \"output\" type = \"wsdl:tParam\"/><element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence></choice></group><group name=\"request-response-one-way-operation\"><sequence><element name = \"input\" type = \"wsdl:tParam\"/><group   ref = \"wsdl:optional-response-fault\"/></sequence></group><group name = \"optional-solicit-fault\"><choice><sequence/><sequence><element name = \"input\" type = \"wsdl:tParam\"/><element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence></choice></group><group name=\"solicit-response-notification-operation\"><sequence><element name = \"output\" type = \"wsdl:tParam\"/><group   ref = \"wsdl:optional-solicit-fault\"/></sequence></group><complexType name=\"tParam\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"optional\"/><attribute name=\"message\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tFault\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\"  use=\"required\"/><attribute name=\"message\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tBinding\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name=\"operation\" type=\"wsdl:tBindingOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"type\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name = \"tBindingOperationMessage\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"optional\"/></extension></complexContent></complexType><complexType name = \"tBindingOperationFault\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tBindingOperation\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name=\"input\"  type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/><element name=\"output\" type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/><element name=\"fault\"  type=\"wsdl:tBindingOperationFault\"   minOccurs=\"0\" maxOccurs = \"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tService\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name = \"port\" type = \"wsdl:tPort\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tPort\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"binding\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><attribute name=\"arrayType\" type=\"string\"/><attribute name=\"required\" type = \"boolean\"/><complexType name=\"tExtensibilityElement\" abstract = \"true\"><sequence/><attribute ref=\"wsdl:required\" use=\"optional\"/></complexType></schema>",
            type, ns));
         return;
      }

      // grab next schema document
      if (url == null || is == null) return;

      Document doc = null;
      String chameleonNS = null;

      StringBuffer sb = new StringBuffer();
      boolean containsRedefines = false;

      try
      {
         doc = new Document(is, url, null, true, true);
         doc.completeLoad();
      }
      catch (FileNotFoundException e)
      {
         throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.FILE_NOT_FOUND, "", url);
      }

      // first child node should be a <schema> node
      ElementNode eNode = (ElementNode)doc.getFirstElement();

      if (eNode == null)
         throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.UNABLE_TO_PARSE, "", new Object[] {url});

      QName name = QName.create(eNode.getNamespaceUri(), eNode.getLocalNameWm());
      if (isSchema(name) == false)
         throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.NOT_A_VALID_SCHEMA, "", new Object[] {url});

      String targetNS = eNode.getAttributeValue(null, TARGET_NAMESPACE);

      // if it's an include (2) or redefine (4), the namespace of the enclosing document determines
      // the namespace for the included document (if it differs)
      if (type == 2 || type == 4)
      {
         // ensure valid chameleon/redefine when using include statement
         if ((targetNS == null) && (parentTNS != null))
         {
            targetNS = parentTNS;
            chameleonNS = targetNS;
         }

         else if (targetNS != null && (parentTNS == null || (parentTNS != null && !targetNS.equals(parentTNS))))
         {
            throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.MISMATCHED_INCLUDE, "", url);
         }
      }

      // the namespace attribute value of an importing doc (type 3) must match
      // the target namespace of the imported documents (and of course
      // the targetNamespace must match that declared by the caller)
      if (type == 3)
      {
         if ((parentTNS == null && targetNS == null) || (parentTNS != null && targetNS != null && parentTNS.equals(targetNS)))
         {
            throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.IDENTICAL_IMPORT, "", url);
         }
         if (ns != null && !ns.equals(targetNS))
         {
            throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.MISMATCHED_IMPORT, "", url);
         }
      }

      // calculate usage based on both NS and URL to allow import/includes of the
      // same url in different namespaces (i.e. "no ns" to "my ns")
      String usage = XSDSource.useName(url, targetNS);

      if (redefPath != null)
      {
         usage = XSDSource.redefPathName(redefPath, usage);
      }

      // if we've done this one before, skip it
      if (urls.contains(usage)) return;
      urls.add(usage);


      // assemble the schema and add it to the list
      doc.appendGeneratedMarkup(sb);
      XSDSource curSource = XSDSource.create(ns, sb.toString(), type, url, chameleonNS, usage, redefPath);
      list.addElement(curSource);

      // look for imported or included documents ...
      for (Node node = eNode.getFirstChildWm(); node != null; node = node.getNextSiblingWm())
      {
         // ignore non-element nodes (such as namespace nodes)
         if (node.getNodeType() == 1)
         {
            eNode = (ElementNode)node;

            name = QName.create(eNode.getNamespaceUri(), eNode.getLocalNameWm());

            if (isInclude(name))
            {
               buildRecursively(null, URIParser.abs2(url, eNode.getAttributeValue(null, SCHEMALOCATION)), 2, list, urls, targetNS, null);
            }
            else if (isRedefine(name))
            {
               curSource.containsRedefine(true);
               String schemaLoc = eNode.getAttributeValue(null, SCHEMALOCATION);

               buildRecursively(null, URIParser.abs2(url, schemaLoc), 4, list, urls, targetNS, XSDSource.redefSubpathName(usage, schemaLoc));
            }
            else if (isImport(name))
            {
               String namespace = eNode.getAttributeValue(null, NAMESPACE);
               String myUrl = URIParser.abs2(url, eNode.getAttributeValue(null, SCHEMALOCATION));

               // if the import element has no schemaLocation, try the namespace itself
               // as a URL and use it when it points to a document with a <schema> root
               if (myUrl == null)
               {
                  try
                  {
                     InputStream tempIs = null;
                     try
                     {
                        tempIs = Document.getHostServices().getInputStream(namespace);
                        doc = new Document(tempIs, myUrl, null, true, true);
                        doc.completeLoad();

                        Node n = (ElementNode)doc.getFirstElement();
                        if (n != null)
                        {
                           QName tn = QName.create(n.getNamespaceUri().toString(), n.getLocalName());
                           if (isSchema(tn) == true)
                           {
                              myUrl = namespace;
                           }
                        }
                     }
                     catch (Exception e)
                     {
                     }
                     finally
                     {
                        if (tempIs != null)
                        {
                           tempIs.close();
                        }
                     }
                  }
                  catch (IOException ie)
                  {
                  }
               }

               buildRecursively(namespace, myUrl, 3, list, urls, targetNS, null);
            }
         }
      }

      // N.B.: proactively close the stream
      if (is != null)
      {
         is.close();
      }
   }


   private static boolean isSchema(QName name)
   {
      return ((SCHEMA_2001.equals(name) == true) ||
              (SCHEMA_10_2000.equals(name) == true) ||
              (SCHEMA_08_2000.equals(name) == true) ||
              (SCHEMA.equals(name) == true));
   }

   private static boolean isInclude(QName name)
   {
      return ((INCLUDE_2001.equals(name) == true) ||
              (INCLUDE_10_2000.equals(name) == true) ||
              (INCLUDE_08_2000.equals(name) == true) ||
              (INCLUDE.equals(name) == true));
   }

   private static boolean isImport(QName name)
   {
      return ((IMPORT_2001.equals(name) == true) ||
              (IMPORT_10_2000.equals(name) == true) ||
              (IMPORT_08_2000.equals(name) == true) ||
              (IMPORT.equals(name) == true));
   }

   private static boolean isRedefine(QName name)
   {
      return ((SCHEMA_CR_REDEFINE.equals(name) == true) || (SCHEMA_10_REDEFINE.equals(name) == true));
   }

   public static void main(String[] args)
   {
      if (args.length != 1)
      {
         System.out.println("Usage: javac com.wm.lang.schema.xsd.XSDSourceBuilder <filename>");
         return;
      }

      IData[] xsdArray;
      try
      {
         xsdArray = build(args[0]);
      }
      catch (Exception ex)
      {
         System.out.println(ex);
         ex.printStackTrace();
         return;
      }

      for (int i=0; i < xsdArray.length; i++)
      {
         System.out.println(xsdArray[i]);
      }
   }
}
