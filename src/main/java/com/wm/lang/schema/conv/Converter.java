package com.wm.lang.schema.conv;

import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.UIDRegistry;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.Util;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.conv.resources.ConverterMessageBundle;
import com.wm.lang.schema.gen.DTDCompiler;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedException;
import com.wm.util.LocalizedMessage;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class Converter
{
  static final boolean debug = false;

  static final boolean debug2 = false;
  
  static final boolean debug3 = false;
  
  static final String NODE_PREFIX = "schema_";
  
  /**
   * CONTRACTOR - builder used to create the records
   */
  static final Builder CONTRACTOR = Contractor.create();
    
  static final String nullString = null;

  /**
   * key for NSRECORDS idata of convert returns
   */
  public static final String NS_RECORDS = "NSRECORDS";

  /**
   * merge - default for merging records that already exist
   */
  public static boolean merge = false;

  /**
   * the merge flag of the DTD conversion running on this thread, null outside one
   */
  private static final ThreadLocal<Boolean> dtdMerge = new ThreadLocal<Boolean>();

  /**
   * Convert xml schema to NSRecords. <strong>Don't make the caller have to play
   * nice with the exceptions.</strong>
   * 
   * @param ns
   *          the Namespace
   * @param pkg
   *          the package
   * @param ifcName
   *          the interface name
   * @param nodeName
   *          the name of the root node
   * @param attributePrefix
   *          the prefix attributes get when converted to nsfs
   * @param xsdArray
   *          the array with the xsd idatas in it, each wrapped in the ([schema.xsd: xsd])
   * @return
   *          an Idata with the isSuccessful pair, the errors, and registered sub-node names
   * @exception WMDocumentException for malformed schema xml.
   * @exception IOException may or no be thrown. just declared.
   */
  public static final Values convert(Namespace ns
                                     , NSPackage pkg
                                     , String ifcName
                                     , String nodeName
                                     , String attributePrefix
                                     , IData[] xsdArray
                                     , QName rootElement
                                     , boolean log
                                     , Locale locale) throws WMDocumentException, IOException, Exception
  {
    return convert(ns
                  , pkg
                  , ifcName
                  , nodeName
                  , nullString
                  , attributePrefix
                  , xsdArray
                  , rootElement
                  , log
                  , locale
                  , false
                  , false
                  , null
                  , false);
  }

  /**
   * Convert xml schema to NSRecords. <strong>Don't make the caller have to play
   * nice with the exceptions.</strong>
   * 
   * @param ns
   *          the Namespace
   * @param pkg
   *          the package
   * @param ifcName
   *          the interface name
   * @param nodeName
   *          the name of the root node
   * @param attributePrefix
   *          the prefix attributes get when converted to nsfs
   * @param xsdArray
   *          the array with the xsd idatas in it, each wrapped in the ([schema.xsd: xsd])
   * @return
   *          an Idata with the isSuccessful pair, the errors, and registered sub-node names
   * @exception WMDocumentException for malformed schema xml.
   * @exception IOException may or no be thrown. just declared.
   */
  public static final Values convert(Namespace ns
                                      , NSPackage pkg
                                      , String ifcName
                                      , String nodeName
                                      , String attributePrefix
                                      , IData[] xsdArray
                                      , QName rootElement
                                      , boolean log
                                      , Locale locale
                                      , boolean typesAsRecs
                                      , QName[] roots
                                      , boolean genAllElementRefs)
    throws WMDocumentException, IOException, Exception
  {
    return convert(ns
                  , pkg
                  , ifcName
                  , nodeName
                  , nullString
                  , attributePrefix
                  , xsdArray
                  , rootElement
                  , log
                  , locale
                  , false
                  , typesAsRecs
                  , roots
                  , genAllElementRefs);
  }

  public static final Values convert(Namespace ns
                                      , NSPackage pkg
                                      , String ifcName
                                      , String nodeName
                                      , String attributePrefix
                                      , IData[] xsdArray
                                      , QName rootElement
                                      , boolean log
                                      , Locale locale
                                      , boolean typesAsRecs
                                      , boolean merge
                                      , QName[] roots
                                      , boolean genAllElementRefs)
    throws WMDocumentException, IOException, Exception
  {
    // The compiled schema nodes are named schema_ plus nodeName under the same interface. For
    // example, nodeName "order" produces schema_order next to the record "order".
    Values result
      = XSDCompiler.compile(ns, pkg, NSName.create(ifcName, NODE_PREFIX + nodeName), xsdArray, false, log, true, locale);

    boolean successful = result.getBoolean("isSuccessful");

    if(!successful)
    {
      // schemaArray is removed in both outcomes, so callers never receive the schema objects. Only
      // status, errors and conversion output remain.
      result.remove("schemaArray");

      return result;
    }

    NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");

    result.remove("schemaArray");

    Values convResult =
      _internalConvert(ns
                      , pkg
                      , ifcName
                      , nodeName
                      , nullString
                      , attributePrefix
                      , schemas
                      , rootElement
                      , locale
                      , false
                      , false
                      , merge
                      , typesAsRecs
                      , null
                      , roots
                      , genAllElementRefs);

    // The conversion output overwrites compiler keys with the same names; notably isSuccessful now
    // reflects the conversion result.
    result.copyFrom(convResult);

    return result;
  }

  
  
  
  /**
   * Convert xml schema to NSRecords. <strong>Don't make the caller have to play
   * nice with the exceptions.</strong>
   * 
   * @param ns
   *          the Namespace
   * @param pkg
   *          the package
   * @param ifcName
   *          the interface name
   * @param nodeName
   *          the name of the root node
   * @param attributePrefix
   *          the prefix attributes get when converted to nsfs
   * @param xsdArray
   *          the array with the xsd idatas in it
   * @param rootElement
   *          name of root element
   * @return
   *          an Idata with the isSuccessful pair and the errors.
   * @exception WMDocumentException for malformed schema xml.
   * @exception IOException may or no be thrown. just declared.
   */
  public static final Values convert(Namespace ns
                                       , NSPackage pkg
                                       , String ifcName
                                       , String nodeName
                                       , String attributePrefix
                                       , IData[] xsdArray
                                       , QName rootElement
                                       , boolean log) throws WMDocumentException, IOException, Exception
  {
    return convert(ns
                  , pkg
                  , ifcName
                  , nodeName
                  , nullString
                  , attributePrefix
                  , xsdArray
                  , rootElement
                  , log
                  , Locale.getDefault()
                  , false
                  , false
                  , null
                  , false);
  }

  /**
   * Convert xml schema to NSRecords. <strong>Don't make the caller have to play
   * nice with the exceptions.</strong>
   * 
   * @param ns
   *          the Namespace
   * @param pkg
   *          the package
   * @param ifcName
   *          the interface name
   * @param nodeName
   *          the name of the root node
   * @param attributePrefix
   *          the prefix attributes get when converted to nsfs
   * @param xsdArray
   *          the array with the xsd idatas in it
   * @param rootElement
   *          name of root element
   * @return
   *          an Idata with the isSuccessful pair and the errors.
   * @exception WMDocumentException for malformed schema xml.
   * @exception IOException may or no be thrown. just declared.
   */
  public static final Values convert(Namespace ns
                                     , NSPackage pkg
                                     , String ifcName
                                     , String nodeName
                                     , String partName
                                     , String attributePrefix
                                     , IData[] xsdArray
                                     , QName rootElement
                                     , boolean log
                                     , Locale locale
                                     , boolean useDecoder
                                     , boolean typesAsRecs
                                     , QName[] roots
                                     , boolean genAllElementRefs)
    throws WMDocumentException, IOException, Exception
  {
    Values result =
      XSDCompiler.compile(ns, pkg, NSName.create(ifcName, NODE_PREFIX + nodeName), xsdArray, false, log, true, locale);
    boolean successful = result.getBoolean("isSuccessful");
    if (!successful) {
      result.remove("schemaArray");
      return result;
    }
    NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");
    result.remove("schemaArray");
    
    Values convResult =
      _convert(ns, pkg, ifcName, nodeName, partName, attributePrefix, schemas, rootElement, locale, useDecoder, typesAsRecs, roots, genAllElementRefs);
    result.copyFrom(convResult);
    return result;
  }
    
  /**
   * Convert xml schema to NSRecords. <strong>Don't make the caller have to play
   * nice with the exceptions.</strong>
   * 
   * @param ns
   *          the Namespace
   * @param pkg
   *          the package
   * @param ifcName
   *          the interface name
   * @param nodeName
   *          the name of the root node
   * @param attributePrefix
   *          the prefix attributes get when converted to nsfs
   * @param schemas
   *          the array with XML schemas
   * @param rootElement
   *          name of root element
   * @return
   *          an Idata with the isSuccessful pair, the errors, and registered sub-node names
   * @exception WMDocumentException for malformed schema xml.
   * @exception IOException may or no be thrown. just declared.
   */
  public static final Values convert(Namespace ns
                                     , NSPackage pkg
                                     , String ifcName
                                     , String nodeName
                                     , String partName
                                     , String attributePrefix
                                     , NSSchema[] schemas
                                     , QName rootElement
                                     , boolean log
                                     , Locale locale
                                     , boolean useDecoder) throws WMDocumentException, IOException, Exception
  {
    return _convert(ns
                   , pkg
                   , ifcName
                   , nodeName
                   , partName
                   , attributePrefix
                   , schemas
                   , rootElement
                   , locale
                   , useDecoder
                   , false
                   , null
                   , false);
  }

  public static final Values wsdlConvert(Namespace ns
                                         , NSPackage pkg
                                         , String ifcName
                                         , String nodeName
                                         , String partName
                                         , String attributePrefix
                                         , NSSchema[] schemas
                                         , QName rootElement
                                         , boolean log
                                         , Locale locale
                                         , boolean useDecoder
                                         , String universalNs) throws WMDocumentException, IOException, Exception
  {
    return _wsdlConvert(ns
                       , pkg
                       , ifcName
                       , nodeName
                       , partName
                       , attributePrefix
                       , schemas
                       , rootElement
                       , locale
                       , false
                       , useDecoder
                       , universalNs);
  }

  public static final Values convertFromType(Namespace ns
                                     , NSPackage pkg
                                     , String ifcName
                                     , String nodeName
                                     , String attributePrefix
                                     , IData[] xsdArray
                                     , QName rootElement
                                     , boolean log
                                     , Locale locale) throws WMDocumentException, IOException, Exception
  {
    return convertFromType(ns, pkg, ifcName, nodeName, null, attributePrefix, xsdArray, rootElement, log, locale, false);
  }
  
  public static final Values convertFromType(Namespace ns
                                     , NSPackage pkg
                                     , String ifcName
                                     , String nodeName
                                     , String partName
                                     , String attributePrefix
                                     , IData[] xsdArray
                                     , QName rootElement
                                     , boolean log
                                     , Locale locale
                                     , boolean useDecoder) throws WMDocumentException, IOException, Exception
  {
    Values result =
      XSDCompiler.compile(ns, pkg, NSName.create(ifcName, NODE_PREFIX + nodeName), xsdArray, false, log, true, locale);
    boolean successful = result.getBoolean("isSuccessful");
    if (!successful) {
      result.remove("schemaArray");
      return result;
    }
    NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");
    result.remove("schemaArray");
    
    Values convResult =
      _convert(ns, pkg, ifcName, nodeName, partName, attributePrefix, schemas, rootElement, locale, true, useDecoder, false, null, false);
    result.copyFrom(convResult);
    return result;
  }

  public static final Values convertFromType(Namespace ns
                                          , NSPackage pkg
                                          , String ifcName
                                          , String nodeName
                                          , String partName
                                          , String attributePrefix
                                          , NSSchema[] schemas
                                          , QName rootElement
                                          , boolean log
                                          , Locale locale
                                          , boolean useDecoder) throws WMDocumentException, IOException, Exception
  {
    return _convert(ns, pkg, ifcName, nodeName, partName, attributePrefix, schemas, rootElement, locale, true, useDecoder, false, null, false);
  }

  public static final Values wsdlConvertFromType(Namespace ns
                                                 , NSPackage pkg
                                                 , String ifcName
                                                 , String nodeName
                                                 , String partName
                                                 , String attributePrefix
                                                 , NSSchema[] schemas
                                                 , QName rootElement
                                                 , boolean log
                                                 , Locale locale
                                                 , boolean useDecoder
                                                 , String universalNs) throws WMDocumentException, IOException, Exception
  {
    return _wsdlConvert(ns, pkg, ifcName, nodeName, partName, attributePrefix
                       , schemas, rootElement, locale, true, useDecoder, universalNs);
  }

  
  /**
   * Convert xml schema to NSRecords. <strong>Don't make the caller have to play
   * nice with the exceptions.</strong>
   * 
   * @param ns
   *          the Namespace
   * @param pkg
   *          the package
   * @param ifcName
   *          the interface name
   * @param nodeName
   *          the name of the root node
   * @param attributePrefix
   *          the prefix attributes get when converted to nsfs
   * @param dtdString
   *          the dtd string
   * @return
   *          an Idata with the isSuccessful pair, the errors, and registered sub-node names
   * @exception WMDocumentException for malformed schema xml.
   * @exception IOException may or no be thrown. just declared.
   */
  public static final Values convert(Namespace ns
                                     , NSPackage pkg
                                     , String ifcName
                                     , String nodeName
                                     , String attributePrefix
                                     , String dtdString
                                     , QName rootElement) throws IOException, WMDocumentException, Exception
  {
    return convert(ns, pkg, ifcName, nodeName, attributePrefix, dtdString, rootElement, Locale.getDefault());
  }

  /**
   * Convert xml schema to NSRecords. <strong>Don't make the caller have to play
   * nice with the exceptions.</strong>
   * 
   * @param ns
   *          the Namespace
   * @param pkg
   *          the package
   * @param ifcName
   *          the interface name
   * @param nodeName
   *          the name of the root node
   * @param attributePrefix
   *          the prefix attributes get when converted to nsfs
   * @param dtdString
   *          the dtd string
   * @param merge
   *          specifies whether to merge node definitions. Otherwise delete all nodes
   * @return
   *          an Idata with the isSuccessful pair, the errors, and registered sub-node names
   * @exception WMDocumentException for malformed schema xml.
   * @exception IOException may or no be thrown. just declared.
   */
  public static final Values convert(Namespace ns
                                     , NSPackage pkg
                                     , String ifcName
                                     , String nodeName
                                     , String attributePrefix
                                     , String dtdString
                                     , QName rootElement
                                     , boolean merge) throws IOException, WMDocumentException, Exception
  {
    // Hands the merge flag to _convert for this thread's call only, leaving the static default
    // alone, whether the convert call returns or throws.
    dtdMerge.set(merge);
    try {
      return convert(ns, pkg, ifcName, nodeName, attributePrefix, dtdString, rootElement, Locale.getDefault());
    }
    finally {
      dtdMerge.remove();
    }
  }
  
  /**
   * Convert xml schema to NSRecords. <strong>Don't make the caller have to play
   * nice with the exceptions.</strong>
   * 
   * @param ns
   *          the Namespace
   * @param pkg
   *          the package
   * @param ifcName
   *          the interface name
   * @param nodeName
   *          the name of the root node
   * @param attributePrefix
   *          the prefix attributes get when converted to nsfs
   * @param dtdString
   *          the dtd string
   * @return
   *          an Idata with the isSuccessful pair, the errors, and registered sub-node names
   * @exception WMDocumentException for malformed schema xml.
   * @exception IOException may or no be thrown. just declared.
   */
  public static final Values convert(Namespace ns
                                     , NSPackage pkg
                                     , String ifcName
                                     , String nodeName
                                     , String attributePrefix
                                     , String dtdString
                                     , QName rootElement
                                     , Locale locale) throws IOException, WMDocumentException, Exception
  {
    Values result = DTDCompiler.compile(ns, pkg, NSName.create(ifcName, NODE_PREFIX + nodeName), nullString, dtdString, false, true, locale);
    boolean successful = result.getBoolean("isSuccessful");
    if(!successful)
    {
      result.remove("schemaArray");

      return result;
    }

    NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");

    result.remove("schemaArray");

    Values convResult =
      _convert(ns
              , pkg
              , ifcName
              , nodeName
              , nullString
              , attributePrefix
              , schemas
              , rootElement
              , locale
              , false
              , false
              , null
              , false);

    result.copyFrom(convResult);

      return result;
  }
  
  public static final Values convert(Namespace ns
                                      , NSPackage pkg
                                      , String ifcName
                                      , String nodeName
                                      , String attributePrefix
                                      , NSSchema[] schemas
                                      , QName rootElement
                                      , Locale locale) throws Exception
  {
    return _convert(ns, pkg, ifcName, nodeName, nullString, attributePrefix, schemas, rootElement, locale, false, false, null, false);
  }

  private static final Values _convert(Namespace ns
                                      , NSPackage pkg
                                      , String ifcName
                                      , String nodeName
                                      , String partName
                                      , String attributePrefix
                                      , NSSchema[] schemas
                                      , QName rootElement
                                      , Locale locale
                                      , boolean useDecoder
                                      , boolean typesAsRecs
                                      , QName[] roots
                                      , boolean genAllElementRefs) throws Exception
  {
    return _convert(ns, pkg, ifcName, nodeName, partName, attributePrefix, schemas, rootElement, locale, false, useDecoder, typesAsRecs, roots, genAllElementRefs);
  }

  static final QName SOAP_ARRAY = QName.create("http://schemas.xmlsoap.org/soap/encoding/", "Array");
  static final QName SOAP_ARRAY_TYPE = QName.create("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");

  private static final Values _convert(Namespace ns
                                     , NSPackage pkg
                                     , String ifcName
                                     , String nodeName
                                     , String partName
                                     , String attributePrefix
                                     , NSSchema[] schemas
                                     , QName rootElement
                                     , Locale locale
                                     , boolean genFromType
                                     , boolean useDecoder
                                     , boolean typesAsRecs
                                     , QName[] roots
                                     , boolean genAllElementRefs) throws Exception
  {
    return _internalConvert(ns
                          , pkg
                          , ifcName
                          , nodeName
                          , partName
                          , attributePrefix
                          , schemas
                          , rootElement
                          , locale
                          , genFromType
                          , useDecoder
                          , dtdMerge.get() != null ? dtdMerge.get() : merge
                          , typesAsRecs
                          , null
                          , roots
                          , genAllElementRefs);
  }

  private static final Values _wsdlConvert(Namespace ns
                                     , NSPackage pkg
                                     , String ifcName
                                     , String nodeName
                                     , String partName
                                     , String attributePrefix
                                     , NSSchema[] schemas
                                     , QName rootElement
                                     , Locale locale
                                     , boolean genFromType
                                     , boolean useDecoder
                                     , String universalNs) throws Exception
  {
    return _internalConvert(ns
                          , pkg
                          , ifcName
                          , nodeName
                          , partName
                          , attributePrefix
                          , schemas
                          , rootElement
                          , locale
                          , genFromType
                          , useDecoder
                          , true
                          , true
                          , universalNs
                          , null
                          , false);
  }
  

  private static final Values _internalConvert(Namespace ns
                                     , NSPackage pkg
                                     , String ifcName
                                     , String nodeName
                                     , String partName
                                     , String attributePrefix
                                     , NSSchema[] schemas
                                     , QName rootElement
                                     , Locale locale
                                     , boolean genFromType
                                     , boolean useDecoder
                                     , boolean merge
                                     , boolean createDocsForTypes
                                     , String universalNs
                                     ,  QName[] roots
                                     , boolean genAllEltRefs
                                     ) throws Exception
  {
    // This method is the single funnel that the public convert variants reach. It builds one top
    // record named ifcName:nodeName holding a field per root, registers all collected records, and
    // on failure removes the schemas compiled for this call.
    Values result = new Values();
    Context context = new ContextImpl();
    
    try {
      context.setInterfaceName(ifcName);
      context.setRecordName(nodeName);
      context.setNamespace(ns);
      context.setNSPackage(pkg);
      context.setAttributePrefix(attributePrefix);
      context.setLocale(locale);
      context.setSchemas(schemas);
      context.setUseNCNameDecoder(useDecoder);
      context.setCreateDocsForTypes(createDocsForTypes);
      context.setCreateAllElementRefsAsDocs(genAllEltRefs);


      // The top record is open and nillable. It is added to the context before any fields, so it
      // is the first record formalize registers.
      NSRecord top = new NSRecord(ns);
      top.setNSName(NSName.create(ifcName, nodeName));
      top.setPackage(pkg);
      context.addNamespaceRecord(top);
      top.setClosed(false);
      top.setNillable(true);
      
      // Only assigns a universal name when universalNs is given (WSDL paths) and the record has
      // none. A name already in UIDRegistry is reported as CONV-006 and left unset, rather than
      // reused.
      if (top.getUniversalName() == null && universalNs != null) {
        QName univName = QName.create(universalNs, nodeName);
        if (UIDRegistry.find(univName) != null) {
          System.out.println("!!!!!!!!!!!! Duplicate UniversalName " + univName + " !!!!!!!!!!!!!!");
          context.addError("CONV-006"
                          , new LocalizedMessage(ConverterMessageBundle.class
                          , ConverterMessageBundle.MESSAGE_DUPLICATE_UNIVERSALNAME
                          , "", univName.toString()));
        } else
          top.setUniversalName(univName);
      }
      
      if(useDecoder && partName != null){
        // When decoding is enabled, the part name supplied by the caller is NCName-decoded before
        // it is used as a field name.
        partName = NCName.decode(partName);
      }  
        
      WmElement element = null;
      HashSet repeatingQNames = new HashSet();
      context.buildTypeDerivationMap();
      
      
      // In type mode, rootElement names a type, not an element. A complex type is tried first,
      // then a simple one. If neither exists, no field is added and no error is raised.
      if(genFromType) {
        // if document style then the root element may be defined, otherwise it may not be
        element = context.retrieveElement(rootElement);
        if(element == null && universalNs != null)
          element = context.retrieveElement(QName.create(universalNs, rootElement.getNCName()));

        // first, assume it is a complex type
        WmComplexType complexType = retrieveComplexType(ns, rootElement, schemas, context);
        
        if(complexType != null) {
          complexType.setSchemas(schemas);         
          
          boolean useSoapArray = false;
          HashSet typeHierarchy = complexType.getTypeHeirarchy();
          
          if (typeHierarchy == null) {
            // With no recorded hierarchy, the presence of a soap-encoding arrayType attribute on
            // the type alone marks it as a SOAP array.
            useSoapArray = complexType.getAttribute(SOAP_ARRAY_TYPE) != null;
          } else {
            Object[] hierarchy = typeHierarchy.toArray();
          
            for (int i=hierarchy.length-1; i>-1; i--) {
              QName baseType = (QName) hierarchy[i];
              // Compares by reference, so this only matches when the hierarchy holds the same
              // interned QName instance as SOAP_ARRAY. The loop keeps going after a match, so the
              // last base type has no special weight; any match sets the flag.
              if (baseType == SOAP_ARRAY) {
                useSoapArray = true;
              }
            }
          }
  
          NSField nsf = null;
          WmElement wme = null;
          String fieldName = null;
          // A SOAP-array type that declares no item element is converted as a plain complex type.
          if (useSoapArray && complexType.elements().hasMoreElements()) {
            ContentType ct = null; 
            Enumeration en = complexType.elements();
            
            // Only the first child element of a SOAP-array type is used as the array item.
            if (en.hasMoreElements()) {
              wme = (WmElement) en.nextElement();
              fieldName = wme.getName(); 
              if(partName != null) fieldName = partName;
              ct = wme.getType();
              if (ct.getType() == ContentType.SIMPLE) { // simple content type
                // The array's dimensions come from the element's default value, which here carries
                // the encoded arrayType text.
                int dim = Util.getDimensions(wme.getDefaultValue());
                nsf = new NSField(ns,
                                  NSRecord.TYPE,
                                  fieldName,
                                  BuilderImpl.xsdTypeToFieldType(wme.getQName()),
                                  dim);
                nsf.setContentType(ct);
                Util.setDimensions(nsf, wme.getDefaultValue());
                          
              } else { // must be complex (or some strange element ref)
                WmComplexType cct = (WmComplexType)ct;
                
                cct.getInternalType();
                // Forces internal type 10 on the element's complex type before the record is
                // built, so createRecord below sees it. The preceding getter's return value is
                // discarded.
                cct.setInternalType(10);
                
                wme.collectRepeatingQNames(context, new HashSet(), repeatingQNames, schemas, new HashSet());
                context.setRepeatingQNames(repeatingQNames);
  
                nsf = wme.createRecord(CONTRACTOR, context);
                Util.setDimensions(nsf, wme.getDefaultValue());
                Util.setSchemaTypeName(nsf, cct.getQName());
                
              }
              Util.setXmlNamespace(nsf, rootElement.getNamespaceName());
              if (nsf.getDimensions() != 0)
                nsf.setSoapArrayEncodingUsed(true);
            }
          } else {                        
            // first, assume it is a simple type
            SimpleType simple = complexType.getSimpleType();
     
            // if not simple, then it may have a complex content
            // simple content with attributes should also return records
            Enumeration attributes = complexType.attributes();
            
            // A simple type counts as a plain field only when it has no attributes. Simple content
            // with attributes becomes a record so that the attributes have somewhere to live.
            if ((simple != null) && (attributes == null || !attributes.hasMoreElements())) {        
              fieldName = complexType.getName();

              if(partName != null) fieldName = partName;
              
              nsf = new NSField(ns,
                                NSRecord.TYPE,
                                fieldName,
                                BuilderImpl.xsdTypeToFieldType(complexType.getQName()),
                                0);
              nsf.setContentType(simple);
              
            } else {
              complexType.collectRepeatingQNames(context, repeatingQNames, schemas);
              context.setRepeatingQNames(repeatingQNames);
              nsf = complexType.createRecord(CONTRACTOR, context);
              Util.setSchemaTypeName(nsf, complexType.getQName());              
            }
            nsf.setSoapArrayEncodingUsed(false);
          }
         
          if(partName != null) nsf.setName(partName);
          top.addField(nsf);
        }
        else {
          // if not complex, try as a simple type
          SimpleType simpleType = retrieveSimpleType(ns, rootElement, schemas, context);
          
          if (simpleType != null)
          {
            String fieldName = null;
            if(partName != null)
              fieldName = partName;
            else fieldName = simpleType.getName();
              
            NSField nsf = new NSField(ns,
                                      NSRecord.TYPE,
                                      fieldName,
                                      BuilderImpl.xsdTypeToFieldType(simpleType.getQName()),
                                      0);
            
            nsf.setContentType(simpleType);
            top.addField(nsf);                        
          }
        }
        
        if (context.createDocsForTypes()) {
          if (context.genAllTypes())
            genAll(context, ns, schemas);
          else
            genExtended(context, ns, schemas);
        }
      } else { // if literal, we don't care if it is in the types section
        
        // Without an explicit roots list, the single rootElement is the only root. Each root adds
        // its own field to the same top record.
        if (roots == null) {
          roots = new QName[] { rootElement };
        }
        for (int i=0; i<roots.length; i++) {
          rootElement = roots[i];
          NSField nsf = null;
          element = context.retrieveElement(rootElement);
          // if not found, perhaps it belongs to a default namespace somewhere
          if(element == null && universalNs != null)
            element = context.retrieveElement(QName.create(universalNs, rootElement.getNCName()));
          
          if (element == null) {
            // root element must be defined at top level of schema, and we apparently couldn't find it
            context.addError("CONV-004"
                            , new LocalizedMessage(ConverterMessageBundle.class
                            , ConverterMessageBundle.MESSAGE_MISSING_ROOT_ELEMENT
                            , ""
                            , rootElement.toDisplayString()));
          } else {
            element.collectRepeatingQNames(context, new HashSet(), repeatingQNames, schemas, new HashSet());
            // Record creation is skipped once any error exists, including errors from an earlier
            // root.
            if (context.isSuccessful()) {
              context.setRepeatingQNames(repeatingQNames);
              // create a field for the root element unless it is abstract. It's optional if there
              // are substitutable elements
              if (!element.isAbstract()) {
                nsf = element.createRecord(CONTRACTOR, context);
                Util.setXmlNamespace(nsf, element.getQName().getNamespaceName());
                top.addField(nsf);
              }
              
              if (context.subsGroupsEnabled()) {
                // make all substitutable elements addressable as optional fields of the top record
                Set<WmElement> substitutableElements = context.getElementsSubstitutableFor(element.getQName());
                if (substitutableElements != null && !substitutableElements.isEmpty()) {
                  
                  // The root's own field is marked optional only when substitutes exist, since any
                  // of them may appear instead. An abstract root has no field of its own, and only
                  // its substitutes are added.
                  if (nsf != null) {
                    nsf.setOptional(true); // optional since substitutable elements exist
                    nsf.setSubstitutionGroupName(context.computeSubstitutionGroupName(element));
                  }
                  
                  for (WmElement substitutableElement : substitutableElements) {
                    
                    if (substitutableElement.isAbstract())
                      continue;
                    
                    nsf = substitutableElement.createRecord(CONTRACTOR, context);
                    nsf.setOptional(true); // optional by virtue of substitutable status
                    nsf.setSubstitutionGroupName(context.computeSubstitutionGroupName(substitutableElement));
                    Util.setXmlNamespace(nsf, substitutableElement.getQName().getNamespaceName());
                    top.addField(nsf);
                  }
                }
              }
            }
          }
        }
        
        if (context.createDocsForTypes()) {
          if (context.genAllTypes())
            genAll(context, ns, schemas);
          else
            genExtended(context, ns, schemas);
        }
      }
  
      if(context.isSuccessful()) {
        result.put("prefixURIReferencePairs"
                  ,context.getPrefixURIReferencePairs());
  
        result.put("usedPrefixURIPairs"
                  ,context.getUsedPrefixURIPairs());
        
        result.put(NS_RECORDS
                  , context.namespaceRecords());
        
  
        // NS_RECORDS is put into the result before formalize runs, so callers get the record array
        // even when registration later fails and the schemas are deleted.
        formalize(ns, context.namespaceRecords(), context, merge);
        
        // A failed registration deletes the compiled schema nodes rather than leaving part of the
        // conversion in place.
        if(!context.isSuccessful())
          // could leave problem child in place. safer to wipe the slate clean.
          delete(ns, schemas);
      } else {
        delete(ns, schemas);
      }
    } catch(LocalizedException ex){
      context.addError(ConverterMessageBundle.CONTENT_TYPE_RECURSION
                      , ex.getLocalizedMessage());
      delete(ns, schemas);
      throw ex;
    }
    catch (Exception ex) {
      delete(ns, schemas);
      throw ex;
    }
    finally {    
      IData[] errors = context.getErrors();
      
      if(errors != null) {
        result.put("isSuccessful", "false");
        result.put("errors", errors);
      } else
        result.put("isSuccessful", "true");
    }

    return result;
  }
  
  
  private static void genExtended(Context context, Namespace ns, NSSchema[] schemas) {
    java.util.HashSet added = null;
    java.util.HashSet failed = null;
    // Repeats until a pass adds nothing. Generating one extended type can register more generated
    // types, whose extensions must then be generated in turn. Types that did not yield a record
    // field (type 2, or 4 for a reference to the type's document) go into the failed set, so they
    // are not retried within the same pass.
    do {
      
      // Iterates over a clone, because createRecord below adds to the context's generated-type set
      // during the pass.
      java.util.HashSet alreadyGen = (java.util.HashSet)context.getGeneratedTypes().clone();
      
      Iterator agqn = alreadyGen.iterator();
      added = new java.util.HashSet();
      failed = new java.util.HashSet();
      while(agqn.hasNext()) {
        QName type = (QName)agqn.next();
        java.util.HashSet extended = context.getExtended(type);
        if (extended == null) continue;
        
        Iterator exi = extended.iterator();
        
        while(exi.hasNext()) {
          QName extype = (QName)exi.next();
          
          if (alreadyGen.contains(extype)) 
            continue;
          
          if (added.contains(extype)) 
            continue;
          
         if (failed.contains(extype))
            continue;
          
          // Assumes every extending type resolves to a complex type. A null here causes an
          // exception on the owner lookup.
          WmComplexType complexType = retrieveComplexType(ns, extype, schemas, context);
          WmComplexTypeRef tr = new WmComplexTypeRef(null, extype);
          // The "dummy" element exists only to drive createRecord for the type reference; the
          // field it returns is discarded, or only inspected, and its name never reaches a record.
          WmElement dummy = new WmElement("dummy");
          tr.setSchemas(schemas);
          tr.setOwner(complexType.getOwner());
          dummy.setOwner(complexType.getOwner());
          dummy.setType(tr);
          NSField nsf = dummy.createRecord(CONTRACTOR, context);
          if (nsf.getType() == NSField.FIELD_RECORD || nsf.getType() == NSField.FIELD_RECORDREF) // record field or record reference
            added.add(extype);
          else {
            failed.add(extype);
          }
        
        }
      }
    } while (added.size() != 0);
  }

  private static void genAll(Context context, Namespace ns, NSSchema[] schemas) {
    Name.create("anyType");

    for(int i=0; i<context.getSchemas().length; i++) {
      Schema s = context.getSchemas()[i];
      
      Enumeration e = s.types();
      
      while(e.hasMoreElements()) {
        ContentType ct = (ContentType)e.nextElement();
        
        // Content type 2 denotes complex types here; simple types get no generated document.
        if(ct.getType() != ContentType.COMPLEX) continue; // only complex types
        
        WmComplexType wmct = (WmComplexType)ct;
        QName us = wmct.getQName();
        
        if (context.getGeneratedTypes().contains(us))
          continue;
        
        WmComplexTypeRef tr = new WmComplexTypeRef(null, us);
        WmElement dummy = new WmElement("dummy");
        tr.setSchemas(schemas);
        tr.setOwner(wmct.getOwner());
        dummy.setOwner(wmct.getOwner());
        dummy.setType(tr);
        // created, forget it.
        dummy.createRecord(CONTRACTOR, context);
      }
    }
    
  }

  private static final WmComplexType retrieveComplexType(Namespace ns, QName rootElement, NSSchema[] schemaArray, Context context){
    String xmlns = rootElement.getNamespace();
    WmComplexType complexType = null;
    NSSchema schema = null;
    Name nsn = rootElement.getNamespaceName();
    
    // The default-namespace marker is matched by identity and treated as no namespace, so lookup
    // falls through to schemas that have no target namespace.
    if(nsn == XSDCompiler.WEBM_DEFAULT_NAMESPACE) xmlns = null;
    
    if (xmlns != null) {
      // With a namespace, lookup goes through the registry to schema nodes already in the
      // Namespace, not through schemaArray. The first schema that defines the local name wins.
      NSName[] qnames = SchemaRegistry.resolve(xmlns);
      
      if(qnames != null) {
        for(int index = 0; index < qnames.length; ++index) {
          NSNode node = ns.getNode(qnames[index]);
          
          if(node != null && node.getNodeTypeObj().equals(NSSchema.TYPE)) {
            schema = (NSSchema)node;            
            // Lookup is by local name only, so the namespace chooses the schema and the NCName
            // chooses the type within it.
            complexType = schema.getComplexType(rootElement.getNCName());
            
            if(complexType != null) break;
          }
        }
      }
    } else if (schemaArray != null) {
      for (int i=0; i<schemaArray.length; i++) {
        if (schemaArray[i].getTargetNamespace() == null) {
          complexType = schemaArray[i].getComplexType(rootElement.getNCName());
          if (complexType != null) {
            schema = schemaArray[i];
            break;
          }
        }
      }
    }

    // The chosen schema's prefix mappings are installed on the context only when a type was found,
    // so a miss leaves the earlier mappings in place.
    if (complexType != null) 
      context.setURIReferencePrefixPairs(schema.getURIReferencePrefixPairs());
            
    return complexType;
  }
  
  private static final SimpleType retrieveSimpleType(Namespace ns, QName typeName, NSSchema[] schemaArray, Context context){
      
    String xmlns = typeName.getNamespace();
    SimpleType simpleType = null;
    NSSchema schema = null;
    Name nsn = typeName.getNamespaceName();
    
    if(nsn == XSDCompiler.WEBM_DEFAULT_NAMESPACE) xmlns = null;
    // built-in datatypes of the schema namespaces are in no compiled schema
    if(DatatypeFactory.isSchemaNamespace(xmlns)) return DatatypeFactory.getBuiltin(typeName);
    
    if(xmlns != null) {
      NSName[] qnames = SchemaRegistry.resolve(xmlns);
      
      if(qnames != null) {
        for(int index = 0; index < qnames.length; ++index) {
          NSNode node = ns.getNode(qnames[index]);
          
          if(node != null && node.getNodeTypeObj().equals(NSSchema.TYPE)) {
            schema = (NSSchema)node;            
            simpleType = schema.getSimpleType(typeName.getNCName());
            
            if(simpleType != null){
              // A simple type found through the registry is returned as a reference to the
              // registered schema node rather than the schema's own instance. The no-namespace
              // branch returns the instance directly.
              simpleType = DatatypeFactory.createReference(ns, simpleType.getQName(), qnames[index]);
              break;
            }
          }
        }
      }
    }else if (schemaArray != null) {
        for (int i=0; i<schemaArray.length; i++) {
          if (schemaArray[i].getTargetNamespace() == null) {
            simpleType = schemaArray[i].getSimpleType(typeName.getNCName());
            if (simpleType != null) {
              schema = schemaArray[i];
              break;
            }
          }
        }
      } 
     
      if (simpleType != null) 
        context.setURIReferencePrefixPairs(schema.getURIReferencePrefixPairs());
    
    return simpleType;
  }
  
  /**
   * Registers each generated record in order. If a name already exists and merge is on, the
   * existing record absorbs the new one. If merge is off, every record registered so far in this
   * call is deleted and the loop stops at the first duplicate. NSException and other failures are
   * recorded as CONV-003, and the loop then moves on to the next record.
   */
  private static final void formalize(Namespace ns, NSRecord[] recordArray, Context context, boolean merge)
  {
    ArrayList list = new ArrayList();
    boolean cleanup = false;

    for(int i=0; i<recordArray.length; i++)
    {
      try {
        boolean successful = ns.registerRecord(recordArray[i]);

        if(successful)
          list.add(recordArray[i]);
        else if(merge) {
          successful = mergeRecords(ns, recordArray[i], context);
        }
        else
          cleanup = true;
        
        if(!successful)
          context.addError("CONV-002"
                          ,new LocalizedMessage(ConverterMessageBundle.class, ConverterMessageBundle.MESSAGE_DUPLICATE_RECORD, "", recordArray[i].getNSName().toString()));

        // The duplicate error is recorded before breaking, so the caller sees which name collided.
        if (cleanup) break;
      }
      catch(NSException nse) {
        context.addError("CONV-003"
                          ,new LocalizedMessage(ConverterMessageBundle.class, ConverterMessageBundle.MESSAGE_ANGRY_SERVER, "", nse.getLocalizedMessage(context.getLocale())));
      }
      catch(Throwable t) {
        context.addError("CONV-003"
                          ,new LocalizedMessage(ConverterMessageBundle.class, ConverterMessageBundle.MESSAGE_ANGRY_SERVER, "", t.getLocalizedMessage()));
      }
    }

    
    // delete registered stuff - node already exists
    if(cleanup){
      Iterator iter = list.iterator();

      while(iter.hasNext())
      {
        NSRecord rec = (NSRecord) iter.next();
        
        try {
          ns.deleteNode(rec);
        }
        catch(NSException nse) {
          context.addError("CONV-003"
                          ,new LocalizedMessage(ConverterMessageBundle.class, ConverterMessageBundle.MESSAGE_ANGRY_SERVER, "", nse.getLocalizedMessage(context.getLocale())));
        }
      }}
  }

  /**
   * Returns false when a node of another type already holds the name, which the caller reports as
   * a duplicate. The merged record is written back with putNode, replacing the stored node.
   */
  private static final boolean mergeRecords(Namespace ns, NSRecord record, Context context) {
    NSNode node = ns.getNode(record.getNSName());
    
    if(!node.getNodeTypeObj().equals(NSRecord.TYPE))
      return false;
      
    NSRecord existingRecord = (NSRecord) node;
    existingRecord.mergeRecord(record);
    ns.putNode(existingRecord, true);
    return true;
  }
  
  private static final void put(Namespace ns, NSSchema[] schemaArray) {
    for(int i=0; i<schemaArray.length; i++) {
      try {
        ns.makeNode(schemaArray[i]);
      } catch (NSException nse) {
      }
     }
   }

  /**
   * A null array is allowed, and deletion errors are ignored. This is best-effort cleanup that
   * must not hide the original failure.
   */
  private static final void delete(Namespace ns, NSSchema[] schemaArray) {
    if(schemaArray == null) return;

    for(int i=0; i<schemaArray.length; i++) {
      try {
        ns.deleteNode(schemaArray[i]);
      } catch (NSException nse) {
      }
     }
   }  
}
