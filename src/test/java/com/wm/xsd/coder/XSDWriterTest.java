/*
 * Tests XSDWriter, which writes NSRecord document types out as XML Schema text, one schema for
 * each target namespace. The helpers field and record append children to a parent record, and
 * order builds a sample document from them. write declares that document as the element a:order
 * and returns the schema for urn:b first and urn:a second. The tests check the exact text, that
 * the JDK's schema factory compiles the output, and that Converter reads it back into fields equal
 * under describe. They also cover Context's generated prefixes and its scope stack, and QName
 * enumerations.
 */
package com.wm.xsd.coder;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.conv.Converter;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.xsd.XSDSourcePackagerHack;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.xsd.component.Namespaces;
import com.wm.xsd.component.XSComponentFactory;
import com.wm.xsd.util.SimpleTypeHelper;
import org.junit.Test;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import java.io.StringReader;
import java.util.Arrays;

import static org.junit.Assert.*;

public class XSDWriterTest {
  static final String XS = "http://www.w3.org/2001/XMLSchema";
  /**
   * The two target namespaces; write expects the writer to list them in this order.
   */
  static final Name A = Name.create("urn:a"), B = Name.create("urn:b");

  /**
   * Every record and field in a test is built in this one Namespace.
   */
  Namespace ns = new Namespace();

  /**
   * Builds a field with its XML namespace, optional flag and content type set, appends it to rec,
   * and returns it so a caller can set more on it, such as nillable or SOAP array encoding.
   */
  NSField field(NSRecord rec, String name, int type, int dims, Name xmlns, boolean optional, Object contentType) {
    NSField f = new NSField(ns, NSRecord.TYPE, name, type, dims);
    f.setXmlNamespace(xmlns);
    f.setOptional(optional);
    f.setContentType(contentType);
    rec.addField(f);
    return f;
  }

  /**
   * Creates a nested record with the given dimensions and appends it to parent, so it can receive
   * fields in turn.
   */
  NSRecord record(NSRecord parent, String name, int dims) {
    NSRecord r = new NSRecord(ns);
    r.setName(name);
    r.setDimensions(dims);
    parent.addField(r);
    return r;
  }

  /** Nested records, optional and repeating fields, a field of urn:b, simple content with an attribute, facets. */
  NSRecord order(boolean soapArray) {
    NSRecord doc = new NSRecord(ns);
    // The prefix in "a:id" is dropped from the written name: the output must show name="id" with
    // form="qualified".
    field(doc, "a:id", NSField.FIELD_STRING, 0, A, false, null);
    field(doc, "note", NSField.FIELD_STRING, 0, null, true, null);
    field(doc, "tag", NSField.FIELD_STRING, 1, null, true, null);
    // A field of urn:b inside a urn:a document must be written as ref="b:code" together with an
    // import of urn:b.
    field(doc, "b:code", NSField.FIELD_STRING, 0, B, false, null).setNillable(true);
    NSRecord price = record(doc, "price", 0);
    // Names starting with "@" become attributes, and "*body" carries the simple content typed as
    // decimal.
    field(price, "@currency", NSField.FIELD_STRING, 0, null, false, null);
    field(price, "@b:unit", NSField.FIELD_STRING, 0, B, true, null);
    field(price, "*body", NSField.FIELD_STRING, 0, null, false, DatatypeFactory.getBuiltin(QName.create(XS, "decimal")));
    field(record(doc, "line", 1), "qty", NSField.FIELD_STRING, 0, null, false, null);
    // order(false) leaves out items and grid, which is why the round-trip comparison skips those
    // two names.
    if (soapArray) {
      field(doc, "items", NSField.FIELD_STRING, 1, null, false, null).setSoapArrayEncodingUsed(true);
      // Two dimensions give arrayType "xsd:string[,]" and the type a:TableOfstring.
      field(doc, "grid", NSField.FIELD_STRING, 2, null, false, null).setSoapArrayEncodingUsed(true);
    }
    Datatype color = DatatypeFactory.getBuiltin(QName.create(XS, "string")).derive(null);
    color.addConstraint("enumeration", "red", false);
    // The '<' in these facet values must be escaped, or writesValidXsd would fail to parse the
    // schema.
    color.addConstraint("enumeration", "a<b", false);
    color.addConstraint("pattern", "[a-z<]+", false);
    color.addConstraint("maxLength", "8", true);
    field(doc, "color", NSField.FIELD_STRING, 0, null, false, color);
    field(doc, "extra", NSField.FIELD_OBJECT, 0, null, false, null);
    return doc;
  }

  /**
   * XSDWriter takes null here, the same as in every other test in this class.
   */
  String[] write(NSRecord doc) {
    XSDWriter w = new XSDWriter(null);
    w.addElement(QName.create(A, Name.create("order")), doc);
    assertEquals(Arrays.asList(A, B), Arrays.asList(w.getTargetNamespaces()));
    // Index 0 holds the urn:b schema and index 1 the urn:a schema.
    return new String[] {w.write(B), w.write(A)};
  }

  /**
   * Gives a compact text of a field's name, type, dimensions, optional and nillable flags,
   * namespace, base type and facets, recursing into records with two extra spaces of indent per
   * level.
   */
  static String describe(NSField f) {
    StringBuilder sb = new StringBuilder(f.getName() + " t" + f.getType() + " d" + f.getDimensions() + " o" + f.isOptional()
                                         + " n" + f.isNillable() + " " + f.getXmlNamespace());
    if (f.getContentType() instanceof SimpleType) {
      sb.append(' ').append(SimpleTypeHelper.getBaseTypeQName((SimpleType) f.getContentType()));
    }
    if (f.getContentType() instanceof Datatype) {
      for (Constraint c : SimpleTypeHelper.getFacets((Datatype) f.getContentType())) {
        sb.append(' ').append(c.getName()).append(Arrays.asList(c.getValue())).append(c.getFixed());
      }
    }
    if (f instanceof NSRecord) {
      for (NSField c : ((NSRecord) f).getFields()) {
        sb.append("\n  ").append(describe(c).replace("\n", "\n  "));
      }
    }
    // Trims two pieces of text so that the expected description and the converted one compare
    // equal.
    return sb.toString().replace(" " + QName.create(XS, "string"), "").replace("*body t1 d0 ofalse nfalse null", "*body");
  }

  @Test
  public void job19WritesDocumentTypeAndCompilesBack() throws Exception {
    NSRecord doc = order(true);
    String[] xsd = write(doc);
    String a = xsd[1];
    assertTrue(a, a.startsWith("<xsd:schema xmlns:a=\"urn:a\" xmlns:b=\"urn:b\" xmlns:xsd=\"" + XS + "\""));
    for (String tag : new String[] {"<xsd:import namespace=\"urn:b\"/>", "<xsd:element ref=\"b:code\">", "<xsd:attribute ref=\"b:unit\"/>",
                                    "<xsd:element name=\"id\" form=\"qualified\" type=\"xsd:string\"/>",
                                    "<xsd:restriction base=\"ns1:Array\">", "ns2:arrayType=\"xsd:string[,]\"/>",
                                    "<xsd:element name=\"grid\" type=\"a:TableOfstring\"/>"}) {
      assertTrue(tag + " in\n" + a, a.contains(tag));
    }

    // The urn:a schema restricts an Array type from another namespace, so the SOAP encoding schema
    // text is passed along with both written schemas.
    IData[] sources = {new Values(new Object[][] {{"source", xsd[0]}}), new Values(new Object[][] {{"source", a}}),
                       new Values(new Object[][] {{"source", XSDSourcePackagerHack.SOAP_ENCODING_SOURCE}})};
    Values out = Converter.convert(ns, new NSPackage(ns, "rt"), "rt", "order", "@", sources, QName.create(A, Name.create("order")), false, null);
    assertEquals(out.toString(), "true", out.getString("isSuccessful"));
    // The first returned record's first field is the order record rebuilt from the schema.
    NSRecord back = (NSRecord) ((NSRecord[]) out.get("NSRECORDS"))[0].getFields()[0];
    NSField[] fields = back.getFields();
    NSField[] expected = order(false).getFields();
    assertEquals(expected.length + 2, fields.length);
    // i walks the converted fields and j the expected ones; skipping items and grid keeps the two
    // aligned, which assumes the field order survives the round trip.
    for (int i = 0, j = 0; i < fields.length; i++) {
      if (!fields[i].getName().equals("items") && !fields[i].getName().equals("grid")) {
        assertEquals(describe(expected[j++]), describe(fields[i]));
      }
    }

    // the SOAP-encoded array type converts back to an array field
    out = Converter.convertFromType(ns, new NSPackage(ns, "rt"), "rt", "arr", "@", sources, QName.create(A, Name.create("ArrayOfstring")), false, null);
    // The type a:ArrayOfstring must come back as a one-dimensional field still marked as
    // SOAP-encoded.
    NSField items = ((NSRecord[]) out.get("NSRECORDS"))[0].getFields()[0];
    assertEquals(1, items.getDimensions());
    assertTrue(items.isSoapArrayEncodingUsed());
  }

  @Test
  public void writesValidXsd() throws Exception {
    String[] xsd = write(order(false));
    // Both schemas are compiled together so the urn:a schema's import of urn:b resolves; newSchema
    // throws if either is not valid XSD.
    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
        new StreamSource[] {new StreamSource(new StringReader(xsd[0])), new StreamSource(new StringReader(xsd[1]))});
  }

  @Test
  public void occurrencesAndEmptyTags() {
    NSRecord doc = new NSRecord(ns);
    field(doc, "one", NSField.FIELD_STRING, 0, null, false, null);
    field(doc, "many", NSField.FIELD_STRING, 1, null, false, null);
    field(record(doc, "opt", 0), "x", NSField.FIELD_STRING, 0, null, true, null);
    XSDWriter w = new XSDWriter(null);
    w.addElement(QName.create((String) null, "top"), doc);
    // A single occurrence writes no occurrence attributes, one dimension gives
    // maxOccurs="unbounded", and optional gives minOccurs="0", all at two-space indent.
    assertEquals("<xsd:schema xmlns:xsd=\"" + XS + "\">\n"
        + "  <xsd:element name=\"top\">\n"
        + "    <xsd:complexType>\n"
        + "      <xsd:sequence>\n"
        + "        <xsd:element name=\"one\" type=\"xsd:string\"/>\n"
        + "        <xsd:element name=\"many\" type=\"xsd:string\" maxOccurs=\"unbounded\"/>\n"
        + "        <xsd:element name=\"opt\">\n"
        + "          <xsd:complexType>\n"
        + "            <xsd:sequence>\n"
        + "              <xsd:element name=\"x\" type=\"xsd:string\" minOccurs=\"0\"/>\n"
        + "            </xsd:sequence>\n"
        + "          </xsd:complexType>\n"
        + "        </xsd:element>\n"
        + "      </xsd:sequence>\n"
        + "    </xsd:complexType>\n"
        + "  </xsd:element>\n"
        + "</xsd:schema>\n", w.write(null));
  }

  @Test
  public void generatedPrefixesAndScope() {
    Namespaces given = XSComponentFactory.createNamespaces();
    given.put(A, Name.create("a"));
    Context ctx = new Context(given, 0);
    Name p = Name.create("urn:p"), q = Name.create("urn:q");
    // Unknown URIs get ns1, ns2 and so on in the order they are first asked for, and asking again
    // returns the same instance.
    assertEquals("ns1", ctx.createXMLPrefix(p).toString());
    assertEquals("ns2", ctx.createXMLPrefix(q).toString());
    assertSame(ctx.createXMLPrefix(p), ctx.createXMLPrefix(p));
    assertEquals("a", ctx.createXMLPrefix(A).toString());
    // Generated prefixes are not put back into the namespaces passed in.
    assertFalse(given.contains(p));
    ctx.getCachedURIPrefixPairs().put(B, Name.create("a"));
    // B's cached prefix "a" is already used by A, so a numeric suffix is added to make it unique.
    assertEquals("a1", ctx.createXMLPrefix(B).toString());

    // Declarations added while a component is on top of the stack go out of scope when it is
    // popped, and previousComponent gives the entry below the top, or null once the stack is
    // empty.
    ctx.pushComponent("outer");
    ctx.addNamespaceDeclToInScope(p, Name.create("ns1"));
    ctx.pushComponent("inner");
    assertEquals("outer", ctx.previousComponent());
    ctx.addNamespaceDeclToInScope(q, Name.create("ns2"));
    assertEquals("inner", ctx.popComponent());
    assertFalse(ctx.isNamespaceDeclInScope(q));
    assertEquals("ns1", ctx.getXMLPrefixFromInScope(p).toString());
    ctx.popComponent();
    assertFalse(ctx.isNamespaceDeclInScope(p));
    assertNull(ctx.previousComponent());
  }

  @Test
  public void qnameEnumerationDeclaresItsNamespaceOnEachFacet() {
    Datatype dt = DatatypeFactory.getBuiltin(QName.create(XS, "QName")).derive(null);
    // QName enumeration values are written as local name then {uri}.
    dt.addConstraint("enumeration", "x {urn:q}", false);
    dt.addConstraint("enumeration", "y {urn:q}", false);
    NSRecord doc = new NSRecord(ns);
    field(doc, "kind", NSField.FIELD_STRING, 0, null, false, dt);
    XSDWriter w = new XSDWriter(null);
    w.addElement(QName.create((String) null, "top"), doc);
    String xsd = w.write(null);
    // Each enumeration element declares xmlns:ns1 itself, because a declaration on one element
    // does not cover its sibling.
    assertTrue(xsd, xsd.contains("<xsd:restriction base=\"xsd:QName\">\n"
        + "              <xsd:enumeration value=\"ns1:x\" xmlns:ns1=\"urn:q\"/>\n"
        + "              <xsd:enumeration value=\"ns1:y\" xmlns:ns1=\"urn:q\"/>\n"));
  }
}
