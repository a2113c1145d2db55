/*
 * Turns DTD text into one schema node whose components have no namespace. A SAX parser reads the
 * text as the internal subset of a tiny wrapper document and reports each declaration to this
 * DeclHandler, which records it in order. build then makes a global element for every declared
 * element and types it as a string, as a complex type from the flattened content model plus
 * attributes, or leaves it untyped for ANY. An instance serves one compile call, and the
 * _model/_pos cursor is shared by item, skip and occurs while a single model is read.
 */
package com.wm.lang.schema.gen;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.conv.resources.ConverterMessageBundle;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;

/**
 * Compiles a DTD into a schema node without target namespace: a global element for each element
 * declaration, typed by its content model and attribute list.
 */
public class DTDCompiler implements DeclHandler
{
  /**
   * Element name to raw content model, in declaration order; a second declaration of the same name
   * replaces the first model but keeps the original position.
   */
  LinkedHashMap<String, String> _models = new LinkedHashMap<String, String>();
  /**
   * Attribute declarations grouped by element name, each as {attribute name, type, mode, default};
   * build reads only the lists of declared elements.
   */
  LinkedHashMap<String, List<String[]>> _attlists = new LinkedHashMap<String, List<String[]>>();
  NSSchema _schema;

  // the content model being read
  String _model;
  /**
   * Read position in _model; item, skip and occurs all advance it, so build resets it before each
   * model.
   */
  int _pos;

  /**
   * @param dtdUrl  where the DTD came from, for messages; may be null
   * @param dtdText the declarations
   * @return "isSuccessful" ("true" or "false"), "schemaArray" (NSSchema[]) and, on failure,
   *         "errors" (IData[] of errorCode and errorMessage)
   */
  public static Values compile(Namespace ns, NSPackage pkg, NSName schemaNode, String dtdUrl, String dtdText,
                               boolean validateOnly, boolean register, Locale locale)
  {
    // A fresh compiler each call, because the declaration maps only ever grow.
    DTDCompiler c = new DTDCompiler();
    Values result = new Values();
    try
    {
      SAXParserFactory f = SAXParserFactory.newInstance();
      f.setNamespaceAware(false);
      XMLReader reader = f.newSAXParser().getXMLReader();
      reader.setProperty("http://xml.org/sax/properties/declaration-handler", c);
      // The declarations become the internal subset of a document whose root is dtd, so the parser
      // reports them as it reads; null text gives an empty subset and an empty schema.
      String doc = "<!DOCTYPE dtd [" + (dtdText == null ? "" : dtdText) + "]><dtd/>";
      reader.parse(new InputSource(new StringReader(doc)));
      // The schema node is created only after a successful parse, so a document that fails to
      // parse produces no node.
      c._schema = new NSSchema(ns, pkg, schemaNode);
      c.build();
    }
    catch (Exception e)
    {
      // Any exception from parsing or building becomes a single DTD-001 error naming the URL, or
      // "DTD" when none was given, and the result then has no schemaArray.
      String text = new LocalizedMessage(ConverterMessageBundle.class, ConverterMessageBundle.MESSAGE_NOT_WELL_FORMED, "",
                                         dtdUrl == null ? "DTD" : dtdUrl, e.getMessage()).getLocalizedMessage(locale);
      result.put("isSuccessful", "false");
      result.put("errors", new IData[] {new Values(new Object[][] {{"errorCode", "DTD-001"}, {"errorMessage", text}})});
      return result;
    }
    // The schema is registered only when register is set and validateOnly is not, but it is
    // returned either way.
    if (register && !validateOnly)
    {
      ns.putNode(c._schema, true);
    }
    result.put("isSuccessful", "true");
    result.put("schemaArray", new NSSchema[] {c._schema});
    return result;
  }

  public void elementDecl(String name, String model)
  {
    _models.put(name, model);
  }

  public void attributeDecl(String eName, String aName, String type, String mode, String value)
  {
    List<String[]> list = _attlists.get(eName);
    if (list == null)
    {
      list = new ArrayList<String[]>();
      _attlists.put(eName, list);
    }
    list.add(new String[] {aName, type, mode, value});
  }

  /**
   * Entity declarations produce no schema components, so both entity callbacks are empty.
   */
  public void internalEntityDecl(String name, String value)
  {
  }

  public void externalEntityDecl(String name, String publicId, String systemId)
  {
  }

  /**
   * Looks up an XML Schema built-in datatype by local name; DTD attribute types such as ID, IDREF
   * and NMTOKEN share these names, which lets attribute pass them straight through.
   */
  static Datatype builtin(String name)
  {
    return DatatypeFactory.getBuiltin(QName.create(DatatypeFactory.XSD_NS, name));
  }

  void build()
  {
    // A first pass creates every global element before any content model is read, so a model can
    // refer to an element that is declared later in the DTD.
    for (String name : _models.keySet())
    {
      WmElement e = new WmElement(name);
      e.setQName(QName.create((String)null, name));
      e.setOwner(_schema);
      _schema.addElement(e);
    }
    for (String name : _models.keySet())
    {
      // Trimmed so that the exact keyword comparisons below match despite surrounding spaces.
      String model = _models.get(name).trim();
      List<String[]> attlist = _attlists.get(name);
      WmElement e = _schema.getElement(name);
      // Pure text with no attributes becomes a plain string element; with attributes, the text
      // needs a complex type with string content instead (see below).
      if (model.equals("(#PCDATA)") && attlist == null)
      {
        e.setType(builtin("string"));
        continue;
      }
      // ANY leaves the element without a type.
      if (model.equals("ANY"))
      {
        continue;
      }
      WmComplexType ct = new WmComplexType(null);
      ct.setOwner(_schema);
      if (model.equals("(#PCDATA)"))
      {
        ct.setSimpleType(builtin("string"));
      }
      else if (!model.equals("EMPTY"))
      {
        _model = model;
        _pos = 0;
        // The whole model is flattened as one item occurring once, not optional; for example,
        // "(a,b*)" gives a 1..1 and b 0..unbounded.
        flatten(ct, item(), 1, 1, false);
      }
      for (int i = 0; attlist != null && i < attlist.size(); i++)
      {
        ct.addAttribute(attribute(attlist.get(i)));
      }
      e.setType(ct);
    }
  }

  /**
   * decl is {name, type, mode, default}; the attribute is required only when the mode is
   * "#REQUIRED", and CDATA is mapped to string.
   */
  WmAttribute attribute(String[] decl)
  {
    WmAttribute a = new WmAttribute(decl[0]);
    a.setQName(QName.create((String)null, decl[0]));
    a.setOwner(_schema);
    String type = decl[1];
    SimpleType st;
    if (type.startsWith("(") || type.startsWith("NOTATION"))
    {
      Datatype dt = builtin(type.startsWith("(") ? "NMTOKEN" : "NOTATION").derive(null);
      // The text between the outer parentheses is split on '|' and each part trimmed, so "(red |
      // green)" gives the enumeration values red and green on an NMTOKEN restriction.
      String[] values = type.substring(type.indexOf('(') + 1, type.lastIndexOf(')')).split("\\|");
      for (int i = 0; i < values.length; i++)
      {
        dt.addConstraint("enumeration", values[i].trim(), false);
      }
      st = dt;
    }
    else
    {
      st = builtin(type.equals("CDATA") ? "string" : type);
    }
    a.setType(st);
    a.setRequired("#REQUIRED".equals(decl[2]));
    return a;
  }

  /**
   * Reads one item of the content model: a name or a parenthesized group, with its occurrence
   * character. A name gives {name, occurs}; a group gives {items, occurs, separator}.
   */
  Object[] item()
  {
    skip();
    // A group: items are read recursively until ')'. The separator defaults to ',', so "(a)"
    // counts as a sequence, and the last separator read is the one kept.
    if (_model.charAt(_pos) == '(')
    {
      _pos++;
      List<Object[]> items = new ArrayList<Object[]>();
      char sep = ',';
      while (true)
      {
        items.add(item());
        skip();
        char c = _model.charAt(_pos++);
        if (c == ')')
        {
          break;
        }
        sep = c;
      }
      return new Object[] {items, occurs(), Character.valueOf(sep)};
    }
    int start = _pos;
    // A name runs until whitespace, a parenthesis, a separator or an occurrence character.
    while (_pos < _model.length() && "()|,?*+ \t\r\n".indexOf(_model.charAt(_pos)) < 0)
    {
      _pos++;
    }
    return new Object[] {_model.substring(start, _pos), occurs()};
  }

  void skip()
  {
    while (_pos < _model.length() && Character.isWhitespace(_model.charAt(_pos)))
    {
      _pos++;
    }
  }

  /**
   * Consumes a trailing '?', '*' or '+', or returns ' ' to mean exactly once.
   */
  Character occurs()
  {
    if (_pos < _model.length() && "?*+".indexOf(_model.charAt(_pos)) >= 0)
    {
      return Character.valueOf(_model.charAt(_pos++));
    }
    return Character.valueOf(' ');
  }

  /**
   * Adds the elements of a content model item to the type with the occurrences they have there;
   * the branches of a choice are optional, and #PCDATA among elements makes the type mixed.
   */
  void flatten(WmComplexType ct, Object[] item, int min, int max, boolean optional)
  {
    char o = ((Character)item[1]).charValue();
    // An item is optional inside a choice branch or when marked '?' or '*'; otherwise it inherits
    // its group's minimum.
    int emin = optional || o == '?' || o == '*' ? 0 : min;
    // '*' or '+', or an unbounded group, makes the item unbounded. For "(a,(b|c)+)", the inner
    // group is 1..unbounded, and b and c each become 0..unbounded.
    int emax = o == '*' || o == '+' || max == WmElement.UNBOUNDED ? WmElement.UNBOUNDED : max;
    if (item[0] instanceof String)
    {
      String name = (String)item[0];
      if (name.equals("#PCDATA"))
      {
        // "#PCDATA" among elements, as in "(#PCDATA|a)*", marks the type mixed and adds no
        // element.
        ct.setMixed(true);
        return;
      }
      // The local element refers to the global one created in build's first pass.
      WmElement global = _schema.getElement(name);
      WmElement e = new WmElement(name);
      e.setQName(QName.create((String)null, name));
      e.setOwner(_schema);
      e.setRefElement(global);
      e.setOccurs(emin, emax);
      ct.addElement(e);
      return;
    }
    List items = (List)item[0];
    // A group with one item is not a real choice, so "(a)" leaves a required.
    boolean choice = ((Character)item[2]).charValue() == '|' && items.size() > 1;
    for (int i = 0; i < items.size(); i++)
    {
      flatten(ct, (Object[])items.get(i), emin, emax, choice);
    }
  }
}
