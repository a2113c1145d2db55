/*
 * Compiles parsed XML Schema documents into NSSchema nodes, one for each target namespace. compile
 * parses each source, assigns it a schema (a chameleon document takes the namespace it is included
 * into) and copies its prefix bindings. index then records every named top-level declaration by
 * expanded name, and compileAll builds simple types, complex types and global elements through
 * memoizing lookups, so anything referenced is compiled first. Names not declared in these sources
 * are searched in schemas already registered for their namespace. Errors are gathered in _errors
 * rather than thrown, and schemas are registered only when none were gathered.
 */
package com.wm.lang.schema.xsd;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.W3CNamespaces;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.conv.resources.ConverterMessageBundle;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Compiles the schema documents that XSDSourceBuilder collects (XML Schema 2001 and the 1999 and
 * 2000 drafts) into schema nodes, one for each target namespace, and registers them in the
 * Namespace and in the SchemaRegistry.
 */
public class XSDCompiler
{
  /**
   * The namespace that stands for "no namespace" in names given to the converter.
   */
  public static final Name WEBM_DEFAULT_NAMESPACE = W3CNamespaces.WEBM_DEFAULT_NAMESPACE;

  static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
  static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
  static final QName SOAP_ARRAY = QName.create(SOAP_ENC, "Array");
  static final String ARRAY_ITEM = "item";
  /**
   * Padded with spaces so that facets can test " name " and match whole words only; " minLength "
   * is found, but a fragment such as " Length " is not.
   */
  static final String FACETS = " length minLength maxLength pattern enumeration whiteSpace maxInclusive maxExclusive"
                             + " minInclusive minExclusive totalDigits fractionDigits precision scale encoding ";

  /** One schema document as it is compiled. */
  static class Doc
  {
    /**
     * The URL appears in error messages; tns is the declared target namespace or the chameleon
     * namespace, and the two flags are the document's form defaults.
     */
    String url;
    String tns;
    boolean chameleon;
    boolean qualifiedElements;
    boolean qualifiedAttributes;
    NSSchema schema;
  }

  /** A global declaration and the document it stands in. */
  static class Decl
  {
    Element el;
    Doc doc;

    Decl(Element el, Doc doc)
    {
      this.el = el;
      this.doc = doc;
    }
  }

  Namespace _ns;
  NSPackage _pkg;
  Locale _locale;
  /**
   * Each error is a Values of errorCode and errorMessage, added by error().
   */
  Vector<IData> _errors = new Vector<IData>();
  /**
   * Schemas keyed by target namespace, with "" for none; insertion order fixes both the node names
   * and the order of schemaArray.
   */
  LinkedHashMap<String, NSSchema> _schemas = new LinkedHashMap<String, NSSchema>();

  /**
   * Top-level declarations by expanded name, filled by index before anything is compiled; only the
   * first declaration of a name is kept.
   */
  Map<QName, Decl> _elementDecls = new LinkedHashMap<QName, Decl>();
  Map<QName, Decl> _attributeDecls = new LinkedHashMap<QName, Decl>();
  Map<QName, Decl> _complexDecls = new LinkedHashMap<QName, Decl>();
  Map<QName, Decl> _simpleDecls = new LinkedHashMap<QName, Decl>();
  Map<QName, Decl> _groupDecls = new LinkedHashMap<QName, Decl>();
  Map<QName, Decl> _attrGroupDecls = new LinkedHashMap<QName, Decl>();

  /**
   * Compiled components by name. Complex types and elements are stored before their content is
   * compiled, so a recursive reference gets the unfinished object instead of recursing again.
   */
  Hashtable<QName, WmElement> _elements = new Hashtable<QName, WmElement>();
  Hashtable<QName, WmAttribute> _attributes = new Hashtable<QName, WmAttribute>();
  Hashtable<QName, WmComplexType> _complexTypes = new Hashtable<QName, WmComplexType>();
  Hashtable<QName, Datatype> _simpleTypes = new Hashtable<QName, Datatype>();
  /**
   * Names of simple types whose compilation has started; a second start reveals a definition that
   * reaches itself.
   */
  java.util.HashSet<Object> _inProgress = new java.util.HashSet<Object>();

  XSDCompiler(Namespace ns, NSPackage pkg, Locale locale)
  {
    _ns = ns;
    _pkg = pkg;
    _locale = locale;
  }

  /**
   * Compiles the sources into schema nodes named after schemaNode (the first target namespace)
   * and schemaNode_1, schemaNode_2... (the others).
   *
   * @return "isSuccessful" ("true" or "false"), "schemaArray" (NSSchema[]) and, on failure,
   *         "errors" (IData[] of errorCode and errorMessage)
   */
  public static Values compile(Namespace ns, NSPackage pkg, NSName schemaNode, IData[] sources, boolean validateOnly,
                               boolean log, boolean register, Locale locale)
  {
    XSDCompiler c = new XSDCompiler(ns, pkg, locale);
    List<Element> roots = new ArrayList<Element>();
    List<Doc> docs = new ArrayList<Doc>();

    for (int i = 0; sources != null && i < sources.length; i++)
    {
      Values src = Values.use(sources[i]);
      Doc d = new Doc();
      d.url = src.getString("url");
      // A source that fails to parse or is not a schema is skipped after its error is logged, and
      // the remaining sources are still read so that all errors are reported.
      Element root = c.parse(src.getString("source"), d.url);
      if (root == null)
      {
        continue;
      }
      d.tns = attr(root, "targetNamespace");
      // Without its own targetNamespace, a document may be given a chameleon namespace; unprefixed
      // references in it then resolve to that namespace.
      if (d.tns == null && src.getString("chameleonNamespace") != null)
      {
        d.tns = src.getString("chameleonNamespace");
        d.chameleon = true;
      }
      d.qualifiedElements = "qualified".equals(attr(root, "elementFormDefault"));
      d.qualifiedAttributes = "qualified".equals(attr(root, "attributeFormDefault"));
      d.schema = c.schemaFor(d.tns, schemaNode);
      NamedNodeMap atts = root.getAttributes();
      for (int j = 0; j < atts.getLength(); j++)
      {
        Attr a = (Attr)atts.item(j);
        // Copies each xmlns:prefix declaration of the root, but not the default namespace, onto
        // the schema; documents that share a namespace add to the same schema.
        if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()) && a.getLocalName() != null && !a.getLocalName().equals("xmlns"))
        {
          d.schema.addURIReferencePrefixPair(a.getValue(), a.getLocalName());
        }
      }
      roots.add(root);
      docs.add(d);
    }
    for (int i = 0; i < roots.size(); i++)
    {
      // Indexing waits until every document is parsed, so references across documents resolve
      // whatever the source order.
      c.index(roots.get(i), docs.get(i));
    }
    // Compilation is skipped when parsing has already failed, and schemaArray is still returned,
    // holding whatever schemas were created.
    if (c._errors.isEmpty())
    {
      c.compileAll();
    }

    NSSchema[] schemas = c._schemas.values().toArray(new NSSchema[c._schemas.size()]);
    Values result = new Values();
    if (c._errors.isEmpty())
    {
      // Each schema is put into the namespace and its target namespace mapped to its node name,
      // but only when register is set, validateOnly is not, and no error occurred.
      for (int i = 0; register && !validateOnly && i < schemas.length; i++)
      {
        ns.putNode(schemas[i], true);
        SchemaRegistry.register(schemas[i].getTargetNamespace(), schemas[i].getNSName());
      }
      result.put("isSuccessful", "true");
    }
    else
    {
      result.put("isSuccessful", "false");
      IData[] errors = new IData[c._errors.size()];
      c._errors.copyInto(errors);
      result.put("errors", errors);
    }
    result.put("schemaArray", schemas);
    return result;
  }

  /**
   * Formats the message for key with args in the compiler's locale and stores it under code.
   */
  void error(String code, String key, Object... args)
  {
    String text = new LocalizedMessage(ConverterMessageBundle.class, key, "", args).getLocalizedMessage(_locale);
    _errors.addElement(new Values(new Object[][] {{"errorCode", code}, {"errorMessage", text}}));
  }

  Element parse(String source, String url)
  {
    Element root = null;
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      // Namespace awareness is needed for isXsd and for prefix lookup in qname.
      f.setNamespaceAware(true);
      DocumentBuilder builder = f.newDocumentBuilder();
      // With DefaultHandler, warnings and recoverable errors are ignored and fatal errors throw
      // into the catch below.
      builder.setErrorHandler(new DefaultHandler());
      root = builder.parse(new InputSource(new StringReader(source))).getDocumentElement();
    }
    catch (Exception e)
    {
      error("XSD-001", ConverterMessageBundle.MESSAGE_NOT_WELL_FORMED, url, e.getMessage());
      return null;
    }
    if (!isXsd(root, "schema"))
    {
      error("XSD-002", ConverterMessageBundle.MESSAGE_NOT_A_SCHEMA, url);
      return null;
    }
    return root;
  }

  /**
   * The first namespace seen gets schemaNode itself, and later ones get suffixes from the map's
   * size; the third distinct namespace of node "s" is named "s_2".
   */
  NSSchema schemaFor(String tns, NSName schemaNode)
  {
    String key = tns == null ? "" : tns;
    NSSchema schema = _schemas.get(key);
    if (schema == null)
    {
      NSName name = _schemas.isEmpty() ? schemaNode
        : NSName.create(schemaNode.getInterfaceName().toString(), schemaNode.getNodeName() + "_" + _schemas.size());
      schema = new NSSchema(_ns, _pkg, name);
      schema.setTargetNamespace(tns);
      _schemas.put(key, schema);
    }
    return schema;
  }

  /**
   * True for an element in a namespace DatatypeFactory accepts as XML Schema, with the given local
   * name unless local is null.
   */
  static boolean isXsd(Node n, String local)
  {
    return n instanceof Element && DatatypeFactory.isSchemaNamespace(n.getNamespaceURI())
      && (local == null || local.equals(n.getLocalName()));
  }

  /**
   * The schema elements below e, annotations left out.
   */
  static List<Element> children(Element e)
  {
    List<Element> list = new ArrayList<Element>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isXsd(n, null) && !"annotation".equals(n.getLocalName()))
      {
        list.add((Element)n);
      }
    }
    return list;
  }

  /**
   * A missing attribute gives null rather than "", and a present one is trimmed.
   */
  static String attr(Element e, String name)
  {
    return e.hasAttribute(name) ? e.getAttribute(name).trim() : null;
  }

  /**
   * The expanded name for a "prefix:local" value, read where the value stands.
   */
  QName qname(Element e, String value, Doc d)
  {
    if (value == null)
    {
      return null;
    }
    int colon = value.indexOf(':');
    String prefix = colon < 0 ? null : value.substring(0, colon);
    // With no colon, the prefix is null and the lookup returns the default namespace;
    // substring(colon + 1) is then the whole value.
    String uri = e.lookupNamespaceURI(prefix);
    // In a chameleon document, an unprefixed name with no default namespace takes the borrowed
    // namespace.
    if (uri == null && prefix == null && d.chameleon)
    {
      uri = d.tns;
    }
    return QName.create(uri, value.substring(colon + 1));
  }

  /**
   * "unbounded" or "*" means UNBOUNDED, and an absent value gives dflt; other text goes to
   * parseInt, whose NumberFormatException ends up as XSD-004 in compileAll.
   */
  static int occurs(String value, int dflt)
  {
    if (value == null)
    {
      return dflt;
    }
    if (value.equals("unbounded") || value.equals("*"))
    {
      return WmElement.UNBOUNDED;
    }
    return Integer.parseInt(value);
  }

  void index(Element root, Doc d)
  {
    for (Element c : children(root))
    {
      // The children of redefine are indexed as if they were top level in the same document.
      if ("redefine".equals(c.getLocalName()))
      {
        index(c, d);
        continue;
      }
      String name = attr(c, "name");
      // Unnamed children such as import, include or annotation-free references declare nothing and
      // are skipped.
      if (name == null)
      {
        continue;
      }
      QName q = QName.create(d.tns, name);
      String kind = c.getLocalName();
      Map<QName, Decl> map = kind.equals("element") ? _elementDecls : kind.equals("attribute") ? _attributeDecls
        : kind.equals("complexType") ? _complexDecls : kind.equals("simpleType") ? _simpleDecls
        : kind.equals("group") ? _groupDecls : kind.equals("attributeGroup") ? _attrGroupDecls : null;
      if (map != null && !map.containsKey(q))
      {
        map.put(q, new Decl(c, d));
      }
    }
  }

  void compileAll()
  {
    try
    {
      // Simple types, then complex types, then elements; the lookups memoize, so this order mainly
      // fixes the order in which components are added to the schemas.
      for (QName q : _simpleDecls.keySet())
      {
        simpleType(q);
      }
      for (QName q : _complexDecls.keySet())
      {
        complexType(q);
      }
      for (QName q : _elementDecls.keySet())
      {
        globalElement(q);
      }
      // substitution groups: each element may stand for its head, its head's head, ...
      for (WmElement e : new ArrayList<WmElement>(_elements.values()))
      {
        if (e.getSubstitutionGroup() == null)
        {
          continue;
        }
        HashSet heads = new HashSet();
        // Follows the chain of heads, with the set ending a cycle; if e substitutes for b and b
        // for c, e becomes substitutable for {b, c}.
        for (QName h = e.getSubstitutionGroup(); h != null && !heads.contains(h); )
        {
          heads.add(h);
          WmElement head = globalElement(h);
          if (head == null)
          {
            error("XSD-003", ConverterMessageBundle.MESSAGE_UNDEFINED_COMPONENT, "element", h.toDisplayString(), e.getName());
            break;
          }
          // Only the direct head, on the first step, supplies a type to an element declared
          // without one.
          if (e.getType() == null && h == e.getSubstitutionGroup())
          {
            e.setType(head.getType());
          }
          h = head.getSubstitutionGroup();
        }
        e.setSubstitutableFor(heads);
      }
    }
    catch (RuntimeException re)
    {
      error("XSD-004", ConverterMessageBundle.MESSAGE_INVALID_SCHEMA, "", String.valueOf(re));
    }
  }

  /**
   * The type of that name: a built-in datatype, a simple type, a reference bound to a complex
   * type, or null for anyType and for a name that is not declared (an error).
   */
  ContentType type(QName q, String where)
  {
    if (q == null)
    {
      return null;
    }
    // Names in a schema namespace are built-ins; local simple types come next, then local complex
    // types.
    if (DatatypeFactory.isSchemaNamespace(q.getNamespace()))
    {
      return DatatypeFactory.getBuiltin(q);
    }
    if (_simpleDecls.containsKey(q))
    {
      return simpleType(q);
    }
    WmComplexType ct = _complexDecls.containsKey(q) ? complexType(q) : null;
    NSSchema owner = null;
    // Only a name not found locally is searched in the registered schemas for its namespace; a
    // simple type found there is returned at once.
    NSName[] names = ct == null ? SchemaRegistry.resolve(q.getNamespace()) : null;
    for (int i = 0; names != null && i < names.length && ct == null; i++)
    {
      NSNode node = _ns.getNode(names[i]);
      if (node instanceof NSSchema)
      {
        SimpleType st = ((NSSchema)node).getSimpleType(q.getNCName());
        if (st != null)
        {
          return st;
        }
        ct = ((NSSchema)node).getComplexType(q.getNCName());
        owner = (NSSchema)node;
      }
    }
    if (ct == null)
    {
      error("XSD-003", ConverterMessageBundle.MESSAGE_UNDEFINED_COMPONENT, "type", q.toDisplayString(), where);
      return null;
    }
    // Complex types are returned as references owned by the registered schema that held them, or
    // by the local type's own schema.
    WmComplexTypeRef ref = new WmComplexTypeRef(owner == null ? ct.getOwner() : owner, q);
    ref.setResolved(ct);
    return ref;
  }

  WmComplexType complexType(QName q)
  {
    WmComplexType ct = _complexTypes.get(q);
    if (ct == null)
    {
      Decl decl = _complexDecls.get(q);
      ct = new WmComplexType(q);
      // Stored before compileComplex so that a type containing an element of its own type gets
      // this same object back.
      _complexTypes.put(q, ct);
      ct.setOwner(decl.doc.schema);
      decl.doc.schema.addType(ct);
      compileComplex(ct, decl.el, decl.doc);
    }
    return ct;
  }

  Datatype simpleType(QName q)
  {
    Datatype dt = _simpleTypes.get(q);
    if (dt == null)
    {
      Decl decl = _simpleDecls.get(q);
      // add fails only for a name whose compilation has already started, for example when A
      // restricts B and B restricts A; that gives XSD-004 and a null type.
      if (!_inProgress.add(q))
      {
        error("XSD-004", ConverterMessageBundle.MESSAGE_INVALID_SCHEMA, decl.doc.url, q.toDisplayString());
        return null;
      }
      dt = compileSimple(q, decl.el, decl.doc);
      _simpleTypes.put(q, dt);
      decl.doc.schema.addType(dt);
    }
    return dt;
  }

  WmElement globalElement(QName q)
  {
    WmElement e = _elements.get(q);
    Decl decl = _elementDecls.get(q);
    // Created, stored and added to its schema before declare runs, so recursive references stop at
    // the stored element; the substitution group is read last.
    if (e == null && decl != null)
    {
      e = new WmElement(q.getNCName());
      e.setQName(q);
      e.setOwner(decl.doc.schema);
      _elements.put(q, e);
      decl.doc.schema.addElement(e);
      declare(e, decl.el, decl.doc);
      e.setSubstitutionGroup(qname(decl.el, attr(decl.el, "substitutionGroup"), decl.doc));
    }
    // A name not declared in these sources is looked up in the registered schemas, and null comes
    // back when no schema has it.
    NSName[] names = e == null ? SchemaRegistry.resolve(q.getNamespace()) : null;
    for (int i = 0; names != null && i < names.length && e == null; i++)
    {
      NSNode node = _ns.getNode(names[i]);
      e = node instanceof NSSchema ? ((NSSchema)node).getElement(q.getNCName()) : null;
    }
    return e;
  }

  WmAttribute globalAttribute(QName q)
  {
    WmAttribute a = _attributes.get(q);
    Decl decl = _attributeDecls.get(q);
    // Only attributes declared in these sources are found; otherwise the result is null.
    if (a == null && decl != null)
    {
      a = new WmAttribute(q.getNCName());
      a.setQName(q);
      _attributes.put(q, a);
      declare(a, decl.el, decl.doc);
    }
    return a;
  }

  /**
   * Sets what an element declaration says: its type, nillable, abstract, default.
   */
  void declare(WmElement e, Element el, Doc d)
  {
    String typeName = attr(el, "type");
    if (typeName != null)
    {
      // A named type is resolved first, and an inline complexType or simpleType below overrides
      // it.
      e.setType(type(qname(el, typeName, d), e.getName()));
    }
    for (Element c : children(el))
    {
      if (c.getLocalName().equals("complexType"))
      {
        WmComplexType ct = new WmComplexType(null);
        ct.setOwner(d.schema);
        compileComplex(ct, c, d);
        e.setType(ct);
      }
      else if (c.getLocalName().equals("simpleType"))
      {
        e.setType(compileSimple(null, c, d));
      }
    }
    e.setNillable("true".equals(attr(el, "nillable")));
    e.setAbstract("true".equals(attr(el, "abstract")));
    // A fixed value is used as the default value when present; otherwise default is used.
    e.setDefaultValue(attr(el, attr(el, "fixed") != null ? "fixed" : "default"));
  }

  void declare(WmAttribute a, Element el, Doc d)
  {
    // An absent type attribute gives a null name and so a null type; an inline simpleType replaces
    // it, and a complex type is dropped to null.
    ContentType t = type(qname(el, attr(el, "type"), d), a.getName());
    for (Element c : children(el))
    {
      if (c.getLocalName().equals("simpleType"))
      {
        t = compileSimple(null, c, d);
      }
    }
    a.setType(t instanceof SimpleType ? (SimpleType)t : null);
  }

  void compileComplex(WmComplexType ct, Element el, Doc d)
  {
    // Mixed content comes from mixed="true" or, in the 1999 draft, content="mixed".
    ct.setMixed("true".equals(attr(el, "mixed")) || "mixed".equals(attr(el, "content")));
    QName baseName = null;
    // One-slot arrays that attribute fills as it meets wsdl:arrayType in any content below this
    // type.
    String[] arrayType = new String[1];
    Element[] arrayEl = new Element[1];
    String base = attr(el, "base");
    if (base != null)
    {
      // the 1999 draft: base, derivedBy and content on the complexType itself
      baseName = qname(el, base, d);
      derive(ct, el, baseName, !"restriction".equals(attr(el, "derivedBy")), d);
    }
    // Particles and attributes written directly in the complexType are read before any
    // simpleContent or complexContent.
    content(ct, el, d, arrayType, arrayEl);
    for (Element c : children(el))
    {
      if (c.getLocalName().equals("simpleContent") || c.getLocalName().equals("complexContent"))
      {
        if ("true".equals(attr(c, "mixed")))
        {
          ct.setMixed(true);
        }
        for (Element der : children(c))
        {
          // Each extension or restriction sets the base and then adds its own particles and
          // attributes; baseName keeps the last one for the SOAP array check.
          baseName = qname(der, attr(der, "base"), d);
          derive(ct, der, baseName, der.getLocalName().equals("extension"), d);
          content(ct, der, d, arrayType, arrayEl);
        }
      }
    }
    if (SOAP_ARRAY.equals(baseName))
    {
      // a SOAP-encoded array: its item is the element it declares, or one named "item" of the
      // type that wsdl:arrayType gives
      java.util.Enumeration items = ct.elements();
      if (items.hasMoreElements())
      {
        WmElement item = (WmElement)items.nextElement();
        if (item.getDefaultValue() == null)
        {
          // An existing item element gets the array type as its default value, or "[]" when none
          // was given.
          item.setDefaultValue(arrayType[0] != null ? arrayType[0] : "[]");
        }
      }
      else if (arrayType[0] != null && arrayType[0].indexOf('[') > 0)
      {
        WmElement item = new WmElement(ARRAY_ITEM);
        item.setQName(QName.create((String)null, ARRAY_ITEM));
        item.setOwner(d.schema);
        item.setOccurs(0, WmElement.UNBOUNDED);
        // With no items, "tns:Item[]" gives the item type tns:Item, resolved at the attribute that
        // carried it so that its prefix is in scope; the item may occur any number of times.
        QName itemType = qname(arrayEl[0], arrayType[0].substring(0, arrayType[0].indexOf('[')), d);
        item.setType(type(itemType, String.valueOf(ct.getName())));
        item.setDefaultValue(arrayType[0]);
        ct.addElement(item);
      }
    }
  }

  /**
   * Sets the base of a complex type; a restriction of simple content gets its own datatype with
   * the facets that the derivation element holds.
   */
  void derive(WmComplexType ct, Element der, QName baseName, boolean extension, Doc d)
  {
    ContentType base = type(baseName, String.valueOf(ct.getName()));
    ct.setBase(base, extension);
    SimpleType simple = base instanceof SimpleType ? (SimpleType)base : null;
    // A complex base with simple content lends its simple type, so a restriction of it can narrow
    // that type.
    if (base instanceof WmComplexTypeRef && ((WmComplexTypeRef)base).resolve() != null)
    {
      simple = ((WmComplexTypeRef)base).resolve().getSimpleType();
    }
    if (!extension && simple instanceof Datatype)
    {
      Datatype dt = ((Datatype)simple).derive(null);
      // The derived datatype replaces the simple type only when the derivation held at least one
      // facet.
      if (facets(dt, der, d))
      {
        ct.setSimpleType(dt);
      }
    }
  }

  /**
   * Adds the particles and attributes that stand directly below e.
   */
  void content(WmComplexType ct, Element e, Doc d, String[] arrayType, Element[] arrayEl)
  {
    for (Element c : children(e))
    {
      String n = c.getLocalName();
      if (n.equals("sequence") || n.equals("choice") || n.equals("all") || n.equals("group") || n.equals("element"))
      {
        // Top-level particles start at 1..1 and not optional, with group nesting depth 0.
        particle(ct, c, d, 1, 1, false, 0);
      }
      else if (n.equals("attribute") || n.equals("attributeGroup"))
      {
        attribute(ct, c, d, arrayType, arrayEl, 0);
      }
    }
  }

  static int times(int a, int b)
  {
    // UNBOUNDED absorbs the product; otherwise the counts multiply, so 2 and 3 give 6.
    return a == WmElement.UNBOUNDED || b == WmElement.UNBOUNDED ? WmElement.UNBOUNDED : a * b;
  }

  /**
   * Flattens a particle into the type's elements, with the occurrences it has in the content:
   * its own times those of the groups around it; the branches of a choice are optional.
   */
  void particle(WmComplexType ct, Element p, Doc d, int min, int max, boolean optional, int depth)
  {
    String n = p.getLocalName();
    int pmin = occurs(attr(p, "minOccurs"), 1);
    // A sequence with minOccurs 2 and maxOccurs 3 inside a 1..1 context gives 2..3; an element
    // inside it with 1..2 then gets min 2*1=2 and max times(3,2)=6.
    int emin = optional ? 0 : min * pmin;
    int emax = times(max, occurs(attr(p, "maxOccurs"), 1));
    if (n.equals("element"))
    {
      ct.addElement(localElement(p, d, emin, emax));
      return;
    }
    List<Element> kids = children(p);
    if (n.equals("group") && attr(p, "ref") != null)
    {
      QName q = qname(p, attr(p, "ref"), d);
      Decl g = _groupDecls.get(q);
      // An unknown group, or a group reference reached below nesting depth 32, gets the
      // undefined-group message; the depth limit ends groups that refer to themselves.
      if (g == null || depth > 32)
      {
        error("XSD-003", ConverterMessageBundle.MESSAGE_UNDEFINED_COMPONENT, "group", q.toDisplayString(), String.valueOf(ct.getName()));
        return;
      }
      kids = children(g.el);
      // The group's particles are read against the group's own document, so its target namespace
      // and form defaults apply.
      d = g.doc;
    }
    // A choice with a single child is not treated as optional; all is flattened like a sequence.
    boolean choice = n.equals("choice") && kids.size() > 1;
    for (Element c : kids)
    {
      String k = c.getLocalName();
      if (k.equals("sequence") || k.equals("choice") || k.equals("all") || k.equals("group") || k.equals("element"))
      {
        particle(ct, c, d, emin, emax, choice, depth + 1);
      }
    }
  }

  WmElement localElement(Element p, Doc d, int min, int max)
  {
    WmElement e;
    String ref = attr(p, "ref");
    if (ref != null)
    {
      QName q = qname(p, ref, d);
      e = new WmElement(q.getNCName());
      e.setQName(q);
      WmElement global = globalElement(q);
      if (global == null)
      {
        // An unresolved reference is logged, but the element is still added, with a null
        // referenced element.
        error("XSD-003", ConverterMessageBundle.MESSAGE_UNDEFINED_COMPONENT, "element", q.toDisplayString(), d.url);
      }
      e.setRefElement(global);
    }
    else
    {
      String name = attr(p, "name");
      String form = attr(p, "form");
      // A form attribute overrides the document default, and an unqualified local element has no
      // namespace.
      boolean qualified = form != null ? form.equals("qualified") : d.qualifiedElements;
      e = new WmElement(name);
      e.setQName(QName.create(qualified ? d.tns : null, name));
      declare(e, p, d);
    }
    e.setOwner(d.schema);
    e.setOccurs(min, max);
    return e;
  }

  /**
   * Adds an attribute, or the attributes of an attribute group; the wsdl:arrayType of a use of
   * soapenc:arrayType goes to arrayType.
   */
  void attribute(WmComplexType ct, Element a, Doc d, String[] arrayType, Element[] arrayEl, int depth)
  {
    String ref = attr(a, "ref");
    if (a.getLocalName().equals("attributeGroup"))
    {
      // A missing ref or an unknown group name, or nesting deeper than 32, is logged as an
      // undefined attributeGroup.
      Decl g = ref == null ? null : _attrGroupDecls.get(qname(a, ref, d));
      if (g == null || depth > 32)
      {
        error("XSD-003", ConverterMessageBundle.MESSAGE_UNDEFINED_COMPONENT, "attributeGroup", String.valueOf(ref), String.valueOf(ct.getName()));
        return;
      }
      for (Element c : children(g.el))
      {
        if (c.getLocalName().equals("attribute") || c.getLocalName().equals("attributeGroup"))
        {
          attribute(ct, c, g.doc, arrayType, arrayEl, depth + 1);
        }
      }
      return;
    }
    String use = attr(a, "use");
    // A prohibited attribute adds nothing to the type.
    if ("prohibited".equals(use))
    {
      return;
    }
    WmAttribute at;
    if (ref != null)
    {
      QName q = qname(a, ref, d);
      at = new WmAttribute(q.getNCName());
      at.setQName(q);
      at.setRefAttribute(globalAttribute(q));
    }
    else
    {
      String name = attr(a, "name");
      String form = attr(a, "form");
      boolean qualified = form != null ? form.equals("qualified") : d.qualifiedAttributes;
      at = new WmAttribute(name);
      at.setQName(QName.create(qualified ? d.tns : null, name));
      declare(at, a, d);
    }
    at.setOwner(d.schema);
    at.setRequired("required".equals(use));
    // The last wsdl:arrayType met wins, together with the element it stands on, which
    // compileComplex later uses for prefix lookup.
    if (a.hasAttributeNS(WSDL_NS, "arrayType"))
    {
      arrayType[0] = a.getAttributeNS(WSDL_NS, "arrayType").trim();
      arrayEl[0] = a;
    }
    ct.addAttribute(at);
  }

  /**
   * A simple type: a restriction (with facets), a list or a union; in the 1999 draft the base
   * and the facets stand on the simpleType itself.
   */
  Datatype compileSimple(QName name, Element el, Doc d)
  {
    // anySimpleType is the base of lists and unions, and of any type whose base cannot be resolved
    // to a datatype.
    Datatype any = DatatypeFactory.getBuiltin(QName.create(DatatypeFactory.XSD_NS, "anySimpleType"));
    Element facetsEl = el;
    String base = attr(el, "base");
    Datatype baseType = null;
    for (Element c : children(el))
    {
      if (c.getLocalName().equals("list") || c.getLocalName().equals("union"))
      {
        baseType = any;
      }
      else if (c.getLocalName().equals("restriction"))
      {
        // Under restriction, facets are read from the restriction element, and an inline
        // simpleType there becomes the base.
        facetsEl = c;
        base = attr(c, "base");
        for (Element inner : children(c))
        {
          if (inner.getLocalName().equals("simpleType"))
          {
            baseType = compileSimple(null, inner, d);
          }
        }
      }
    }
    if (baseType == null && base != null)
    {
      ContentType t = type(qname(facetsEl, base, d), name == null ? d.url : name.toDisplayString());
      // A named base that resolves to something other than a datatype, or is undefined, leaves
      // baseType null, so anySimpleType is used.
      baseType = t instanceof Datatype ? (Datatype)t : null;
    }
    // derive keeps the base's class, so a restriction of a string type is again a WmString.
    Datatype dt = (baseType == null ? any : baseType).derive(name);
    dt.setOwner(d.schema);
    facets(dt, facetsEl, d);
    return dt;
  }

  /**
   * Adds the facets below e to the datatype; values of QName enumerations are kept as
   * "local {namespace}". True when there was one.
   */
  boolean facets(Datatype dt, Element e, Doc d)
  {
    boolean isQName = false;
    // The enumeration values are QNames when this type or any of its bases is the XML Schema QName
    // or NOTATION type.
    for (Datatype t = dt; t != null; t = t.getBaseType())
    {
      isQName |= t.getQName() != null && DatatypeFactory.XSD_NS.equals(t.getQName().getNamespace())
        && (t.getName().equals("QName") || t.getName().equals("NOTATION"));
    }
    boolean any = false;
    for (Element c : children(e))
    {
      String value = attr(c, "value");
      // Only known facets that carry a value are added; other children, such as list or union, are
      // skipped.
      if (FACETS.indexOf(" " + c.getLocalName() + " ") >= 0 && value != null)
      {
        if (isQName && c.getLocalName().equals("enumeration"))
        {
          QName q = qname(c, value, d);
          // With tns bound to urn:x, the value "tns:a" is stored as "a {urn:x}", and an unprefixed
          // "a" with no default namespace as "a {}".
          value = q.getNCName() + " {" + (q.getNamespace() == null ? "" : q.getNamespace()) + "}";
        }
        dt.addConstraint(c.getLocalName(), value, "true".equals(attr(c, "fixed")));
        any = true;
      }
    }
    return any;
  }
}
