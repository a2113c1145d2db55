package com.wm.lang.schema.xsd;

import com.wm.util.Values;

/**
 * One schema document collected by XSDSourceBuilder. It is an IData with the keys "source" (the
 * schema markup), "type" (Integer: 1 master, 2 include, 3 import, 4 redefine), "url",
 * "namespace" (the namespace of the import that brought it in, or null), "chameleonNamespace"
 * (the namespace that an include without a targetNamespace takes from the including schema),
 * "usage" (the key under which a document is collected only once), "redefinePath" and
 * "containsRedefine" (Boolean).
 */
public class XSDSource extends Values
{
   private static final String SOURCE = "source";
   private static final String TYPE = "type";
   private static final String URL = "url";
   private static final String NAMESPACE = "namespace";
   private static final String CHAMELEON_NAMESPACE = "chameleonNamespace";
   private static final String USAGE = "usage";
   private static final String REDEFINE_PATH = "redefinePath";
   private static final String CONTAINS_REDEFINE = "containsRedefine";

   /**
    * Indexed by the type code, so the order must match the codes 1 to 4; index 0 names any other
    * code.
    */
   private static final String[] TYPE_NAMES = {"unknown", "master", "include", "import", "redefine"};

   public static XSDSource create(String source, int type, String url)
   {
      return create(null, source, type, url);
   }

   public static XSDSource create(String ns, String source, int type, String url)
   {
      return create(ns, source, type, url, null, null, null);
   }

   /**
    * containsRedefine is not set here; only containsRedefine(boolean) puts it.
    */
   public static XSDSource create(String ns, String source, int type, String url, String chameleonNS, String usage, String redefPath)
   {
      XSDSource xsd = new XSDSource();
      xsd.put(SOURCE, source);
      // Stored as an Integer so that getType can read it back with getInt.
      xsd.put(TYPE, Integer.valueOf(type));
      xsd.put(URL, url);
      xsd.put(NAMESPACE, ns);
      xsd.put(CHAMELEON_NAMESPACE, chameleonNS);
      xsd.put(USAGE, usage);
      xsd.put(REDEFINE_PATH, redefPath);
      return xsd;
   }

   /**
    * The usage key of a document: its URL, qualified by the target namespace it is read in, so
    * that one document can be included into two namespaces.
    */
   public static String useName(String url, String targetNS)
   {
      // With targetNS "urn:a" and url "a.xsd" the key is "{urn:a}a.xsd"; with a null targetNS it
      // is the bare URL.
      return targetNS == null ? url : "{" + targetNS + "}" + url;
   }

   /**
    * The usage key of a document read under a redefine rule path.
    */
   public static String redefPathName(String redefPath, String usage)
   {
      // For example, redefPath "p" and usage "u" give "p|u".
      return redefPath + "|" + usage;
   }

   /**
    * The redefine rule path for the schemaLocation that a document with the usage redefines.
    */
   public static String redefSubpathName(String usage, String schemaLocation)
   {
      // For example, usage "{urn:a}a.xsd" and schemaLocation "b.xsd" give "{urn:a}a.xsd>b.xsd".
      return usage + ">" + schemaLocation;
   }

   public String getSource()
   {
      return getString(SOURCE);
   }

   public int getType()
   {
      return getInt(TYPE);
   }

   public String getURL()
   {
      return getString(URL);
   }

   public String getNamespace()
   {
      return getString(NAMESPACE);
   }

   public void setNamespace(String ns)
   {
      put(NAMESPACE, ns);
   }

   public void setUsage(String usage)
   {
      put(USAGE, usage);
   }

   public void containsRedefine(boolean redefine)
   {
      put(CONTAINS_REDEFINE, Boolean.valueOf(redefine));
   }

   /**
    * One header line (type, namespace, URL and the other keys that are set), then the source.
    */
   public String toString()
   {
      int type = getType();
      StringBuffer sb = new StringBuffer("XSDSource ");
      // A code of 0, a negative code or one above 4 prints as "unknown" instead of indexing past
      // the array.
      sb.append(TYPE_NAMES[type > 0 && type < TYPE_NAMES.length ? type : 0]);
      String[] keys = {NAMESPACE, URL, CHAMELEON_NAMESPACE, USAGE, REDEFINE_PATH, CONTAINS_REDEFINE};
      for (int i = 0; i < keys.length; i++)
      {
         // Keys holding null are left out of the header.
         if (get(keys[i]) != null)
         {
            sb.append(' ').append(keys[i]).append('=').append(get(keys[i]));
         }
      }
      return sb.append('\n').append(getSource()).toString();
   }
}
