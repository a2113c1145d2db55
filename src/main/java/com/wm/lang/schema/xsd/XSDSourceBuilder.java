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
      // The top-level document is type 1 with no parent namespace and no redefine path.
      buildRecursively(null, url, 1, list, urls, null, null);  // no NS, no InputStream is original call (type 1: master)

      addEncodingSchemas(list);

      // store the recursively collected schemas in a compact array
      IData[] xsdArray = new XSDSource[list.size()];
      // copyInto needs every element to be an XSDSource, otherwise it throws ArrayStoreException.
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
      // Iterating backwards lets removeElementAt(i) run without shifting entries that are still to
      // be visited.
      for (int i=list.size()-1; i>=0; i--)
      {
         XSDSource xsdS = (XSDSource)list.elementAt(i);
         String namespace = xsdS.getNamespace();
         String url = xsdS.getURL();

         // Entries with no namespace, URL or source carry nothing usable and are dropped.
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
            // Any URL ending in /soap-encoding.xsd is treated as the SOAP encoding schema
            // regardless of its declared namespace.
            StringMatcher sm = new StringMatcher("*/soap-encoding.xsd", true);
            if (sm.match(url))
            {
               list.removeElementAt(i);
               soapFound = true;
            }
         }
      }

      // However many SOAP encoding entries were removed, exactly one inline copy is appended at
      // the end of the list.
      if (soapFound == true)
      {
         // SOAP 1.1 Encoding Schema
         // (Replaced with inline schema because we happen to have one handy)
         XSDSource xsdEncoding = XSDSource.create(XSDSourcePackagerHack.SOAP_ENCODING_SOURCE,
            1, "http://schemas.xmlsoap.org/soap/encoding/");

         xsdEncoding.setNamespace("http://schemas.xmlsoap.org/soap/encoding/");
         xsdEncoding.setUsage("http://schemas.xmlsoap.org/soap/encoding/");
         list.addElement(xsdEncoding);
      }

      if (wsdFound == true)
      {
         // WSDL encoding schema  (Replaced with inline schema because we happen to have one handy)
         XSDSource wsdEncoding = XSDSource.create(XSDSourcePackagerHack.WSDL_SOURCE,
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
      // The SOAP encoding and WSDL namespaces never trigger a fetch; the inline source is added
      // directly, bypassing the usage check, so repeats are possible until addEncodingSchemas
      // collapses them.
      if (ns != null && "http://schemas.xmlsoap.org/soap/encoding/".equals(ns))
      {
         list.addElement(XSDSource.create(ns, XSDSourcePackagerHack.SOAP_ENCODING_SOURCE,
            type, ns));
         return;
      }

      if (ns != null && WSDL_11_SCHEMA.equals(ns))
      {
         list.addElement(XSDSource.create(ns, XSDSourcePackagerHack.WSDL_SOURCE,
            type, ns));
         return;
      }

      // grab next schema document
      if (url == null) return;

      // open a stream on the schema document
      InputStream is = null;
      is = Document.getHostServices().getInputStream(url);
      // The stream opened here is closed even when parsing throws; failures during close are
      // ignored so they cannot mask the original exception.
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
         list.addElement(XSDSource.create(ns, XSDSourcePackagerHack.SOAP_ENCODING_SOURCE,
            type, ns));
         return;
      }

      if (ns != null && WSDL_11_SCHEMA.equals(ns))
      {
         list.addElement(XSDSource.create(ns, XSDSourcePackagerHack.WSDL_SOURCE,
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
         // Only FileNotFoundException is mapped to a localized error; other parse errors propagate
         // unchanged.
         doc = new Document(is, url, null, true, true);
         doc.completeLoad();
      }
      catch (FileNotFoundException e)
      {
         throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.FILE_NOT_FOUND, "", url);
      }

      // first child node should be a <schema> node
      ElementNode eNode = (ElementNode)doc.getFirstElement();

      // A document with no root element cannot be a schema.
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
            // A chameleon include with no targetNamespace takes the parent's namespace, and
            // chameleonNS records that it was inherited rather than declared.
            targetNS = parentTNS;
            chameleonNS = targetNS;
         }

         else if (targetNS != null && (parentTNS == null || (parentTNS != null && !targetNS.equals(parentTNS))))
         {
            // A declared targetNamespace must equal the parent's; it is also rejected when the
            // parent has no namespace at all.
            throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.MISMATCHED_INCLUDE, "", url);
         }
      }

      // the namespace attribute value of an importing doc (type 3) must match
      // the target namespace of the imported documents (and of course
      // the targetNamespace must match that declared by the caller)
      if (type == 3)
      {
         // An import must bring in a namespace different from the importer's; two absent
         // namespaces count as identical.
         if ((parentTNS == null && targetNS == null) || (parentTNS != null && targetNS != null && parentTNS.equals(targetNS)))
         {
            throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.IDENTICAL_IMPORT, "", url);
         }
         // The import's namespace attribute, when present, must equal the imported
         // targetNamespace; a null attribute skips this check.
         if (ns != null && !ns.equals(targetNS))
         {
            throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.MISMATCHED_IMPORT, "", url);
         }
      }

      // calculate usage based on both NS and URL to allow import/includes of the
      // same url in different namespaces (i.e. "no ns" to "my ns")
      String usage = XSDSource.useName(url, targetNS);

      // Prefixing the redefine path keeps a redefined copy distinct from a plain include of the
      // same URL and namespace, so both get listed.
      if (redefPath != null)
      {
         usage = XSDSource.redefPathName(redefPath, usage);
      }

      // if we've done this one before, skip it
      if (urls.contains(usage)) return;
      // Marked before recursing, so cyclic includes or imports stop here on the second visit and
      // the first occurrence wins.
      urls.add(usage);


      // assemble the schema and add it to the list
      doc.appendGeneratedMarkup(sb);
      XSDSource curSource = XSDSource.create(ns, sb.toString(), type, url, chameleonNS, usage, redefPath);
      list.addElement(curSource);

      // look for imported or included documents ...
      for (Node node = eNode.getFirstChildWm(); node != null; node = node.getNextSiblingWm())
      {
         // ignore non-element nodes (such as namespace nodes)
         if (node.getNodeType() == Node.ELEMENT_NODE)
         {
            // Reusing eNode is harmless because the schema root is not needed after the loop
            // starts.
            eNode = (ElementNode)node;

            name = QName.create(eNode.getNamespaceUri(), eNode.getLocalNameWm());

            if (isInclude(name))
            {
               // The relative schemaLocation is resolved against the current document's URL;
               // targetNS becomes the parentTNS for the chameleon check.
               buildRecursively(null, URIParser.abs2(url, eNode.getAttributeValue(null, SCHEMALOCATION)), 2, list, urls, targetNS, null);
            }
            else if (isRedefine(name))
            {
               // Set before recursing, so the flag is on this source no matter whether the
               // redefined document is skipped as already seen.
               curSource.containsRedefine(true);
               String schemaLoc = eNode.getAttributeValue(null, SCHEMALOCATION);

               // The redefine path chains from this document's usage, so nested redefines get
               // distinct usage names.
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
                  // With no schemaLocation, the namespace itself is tried as a URL and kept only
                  // if its root is a schema element; any failure leaves myUrl null.
                  try
                  {
                     InputStream tempIs = null;
                     try
                     {
                        tempIs = Document.getHostServices().getInputStream(namespace);
                        // Reassigning doc is harmless because the current document's markup was
                        // already captured above.
                        doc = new Document(tempIs, myUrl, null, true, true);
                        doc.completeLoad();

                        Node n = doc.getFirstElement();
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

               // With a null myUrl this adds nothing unless the namespace is one of the two inline
               // ones handled at the top of buildRecursively.
               buildRecursively(namespace, myUrl, 3, list, urls, targetNS, null);
            }
         }
      }

      // N.B.: proactively close the stream
      if (is != null)
      {
         // Reached only on normal completion; on the URL path the caller's finally block closes
         // the same stream again.
         is.close();
      }
   }


   /**
    * All four supported XML Schema namespace versions are accepted as a schema root.
    */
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
      // Redefine is recognized only in the October 2000 and final 2001 namespaces, not in the
      // older two.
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
