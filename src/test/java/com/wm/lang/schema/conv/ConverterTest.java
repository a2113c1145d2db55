/*
 * Tests Converter, which turns schema sources into document types in a namespace: XSD sources
 * built by XSDSourceBuilder, DTD text, or NSSchema arrays compiled earlier. Each test converts to
 * an interface and node name, then reads the generated records back through record() and field(),
 * which fail the test when something is missing. Failures come back as Values with isSuccessful
 * "false" and an errors array whose first errorCode is checked, while recursive content throws
 * LocalizedException. Two tests set a system property for one call and clear it in finally.
 */
package com.wm.lang.schema.conv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.schema.xsd.XSDSourceBuilder;
import com.wm.util.LocalizedException;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

import org.junit.Test;

public class ConverterTest {

  /**
   * The root element of po.xsd, used by the tests that convert that schema.
   */
  static final QName PO = QName.create("urn:po", "purchaseOrder");

  /**
   * A fresh namespace for every test, since JUnit makes a new instance per test.
   */
  Namespace ns = new Namespace();

  static IData[] sources(String resource) throws Exception {
    return XSDSourceBuilder.build(ConverterTest.class.getResource(resource).toString());
  }

  /** The schema text with the element declarations given, through XSDSourceBuilder. */
  static IData[] inline(String declarations) throws Exception {
    // Target namespace urn:t with prefix tns and qualified elements, so local elements come out
    // with tns: names such as tns:x.
    String xsd = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:t' targetNamespace='urn:t'"
      + " elementFormDefault='qualified'>" + declarations + "</xsd:schema>";
    return XSDSourceBuilder.build("file:/inline.xsd", new ByteArrayInputStream(xsd.getBytes("UTF-8")));
  }

  NSRecord record(String ifc, String node) {
    NSRecord r = (NSRecord)ns.getNode(NSName.create(ifc, node));
    // The failure message is the full ifc:node name.
    assertNotNull(ifc + ":" + node, r);
    return r;
  }

  static NSField field(NSRecord r, String name) {
    // Linear search by name that returns the first match and fails the test if none is found.
    for (int i = 0; i < r.getFieldCount(); i++) {
      if (name.equals(r.getField(i).getName())) {
        return r.getField(i);
      }
    }
    fail("no field " + name);
    return null;
  }

  static String errorCode(Values result) {
    // Assumes the result holds at least one error and reads the code of the first.
    return Values.use(((IData[])result.get("errors"))[0]).getString("errorCode");
  }

  void assertPurchaseOrder(NSRecord top) {
    // Checks shared by both routes to po.xsd's records: the root's namespace, an optional
    // attribute with no namespace, the first constraint of @status listing open and closed, and a
    // repeated optional item whose partNum is required.
    NSRecord po = (NSRecord)field(top, "po:purchaseOrder");
    assertEquals("urn:po", po.getXmlNamespace().toString());
    assertTrue(field(po, "@orderDate").isOptional());
    assertNull(field(po, "@orderDate").getXmlNamespace());
    Datatype status = (Datatype)field(po, "@status").getContentType();
    assertArrayEquals(new String[] {"open", "closed"}, status.getConstraints()[0].getValue());
    NSField item = field((NSRecord)field(po, "po:items"), "po:item");
    assertEquals(1, item.getDimensions());
    assertTrue(item.isOptional());
    assertFalse(field((NSRecord)item, "@partNum").isOptional());
  }

  @Test
  public void xsdSourcesToDocumentTypes() throws Exception {
    Values result = Converter.convert(ns, null, "test.po", "order", "@", sources("po.xsd"), PO, false, Locale.ENGLISH, true, null, false);
    assertEquals("true", result.get("isSuccessful"));
    NSRecord po = (NSRecord)field(record("test.po", "order"), "po:purchaseOrder");
    assertPurchaseOrder(record("test.po", "order"));
    NSRecordRef shipTo = (NSRecordRef)field(po, "po:shipTo");
    // A named complex type becomes a separate record in the same interface, and shipTo refers to
    // it by name.
    assertEquals(NSName.create("test.po", "Address"), shipTo.getTargetName());
    NSRecord address = record("test.po", "Address");
    assertEquals(1, field(address, "addr:street").getDimensions());
    assertEquals("urn:addr", field(address, "addr:name").getXmlNamespace().toString());
    field(address, "@country");

    // A root that the schema lacks fails with CONV-004, and no schema_bad node is left behind; the
    // schema node is named schema_ plus the node name, as schema_order shows.
    result = Converter.convert(ns, null, "test.po", "bad", "@", sources("po.xsd"), QName.create("urn:po", "nothing"), false);
    assertEquals("false", result.get("isSuccessful"));
    assertEquals("CONV-004", errorCode(result));
    assertNull(ns.getNode(NSName.create("test.po", "schema_bad")));
  }

  @Test
  public void dtdToDocumentTypes() throws Exception {
    Reader in = new InputStreamReader(getClass().getResourceAsStream("note.dtd"), "UTF-8");
    StringBuilder dtd = new StringBuilder();
    // Reads the DTD resource char by char, since this overload of convert takes the DTD as text.
    for (int c = in.read(); c >= 0; c = in.read()) {
      dtd.append((char)c);
    }
    // DTD elements have no namespace, so the root QName has a null namespace.
    Values result = Converter.convert(ns, null, "dtd", "note", "@", dtd.toString(), QName.create((String)null, "note"));
    assertEquals("true", result.get("isSuccessful"));
    NSRecord note = (NSRecord)field(record("dtd", "note"), "note");
    assertFalse(field(note, "@id").isOptional());
    assertEquals(1, field(note, "to").getDimensions());
    // Text content appears as a string field named *body.
    assertEquals(NSField.FIELD_STRING, field((NSRecord)field(note, "from"), "*body").getType());
    NSRecord body = (NSRecord)field(note, "body");
    assertTrue(body.isOptional());
    field(body, "*body");
    assertEquals(1, field(body, "em").getDimensions());
    assertEquals(1, field(note, "link").getDimensions());
    assertEquals(NSField.FIELD_OBJECT, field(note, "ref").getType());
  }

  @Test
  public void dtdMergeHoldsForItsCallOnly() throws Exception {
    QName n = QName.create((String)null, "n");
    try {
      // Converting recursive DTD content with the merge flag set throws.
      Converter.convert(ns, null, "dtd", "loop", "@", "<!ELEMENT n (n?)>", n, true);
      fail("recursive content converted");
    }
    catch (LocalizedException e) {
      // the merge flag must not outlive the failed call
    }
    // The first conversion of dtd:n, straight after the failed call, succeeds; repeating it fails
    // with CONV-002 because that node already exists.
    assertEquals("true", Converter.convert(ns, null, "dtd", "n", "@", "<!ELEMENT n (#PCDATA)>", n).get("isSuccessful"));
    Values again = Converter.convert(ns, null, "dtd", "n", "@", "<!ELEMENT n (#PCDATA)>", n);
    assertEquals("false", again.get("isSuccessful"));
    assertEquals("CONV-002", errorCode(again));
  }

  @Test
  public void compiledSchemasToDocumentTypes() throws Exception {
    Converter.convert(ns, null, "test.po", "order", "@", sources("po.xsd"), PO, false);
    // The earlier convert left two compiled schema nodes, schema_order and schema_order_1, which
    // are fed back in here.
    NSSchema[] schemas = {(NSSchema)ns.getNode(NSName.create("test.po", "schema_order")),
                          (NSSchema)ns.getNode(NSName.create("test.po", "schema_order_1"))};
    Values result = Converter.convert(ns, null, "test.po", "order2", "@", schemas, PO, Locale.ENGLISH);
    assertEquals("true", result.get("isSuccessful"));
    // Converting from compiled schemas must give the same shape as converting from the sources.
    assertPurchaseOrder(record("test.po", "order2"));
  }

  @Test
  public void typeToDocumentTypes() throws Exception {
    // Converting from a named type wraps it in a field named after the type, here Person.
    Converter.convertFromType(ns, null, "rpc", "person", "@", sources("rpc.xsd"), QName.create("urn:rpc", "Person"), false, Locale.ENGLISH);
    field((NSRecord)field(record("rpc", "person"), "Person"), "name");

    // A SOAP array type gives a one-dimensional record field named item, marked as SOAP array
    // encoded and keeping Person as its schema type.
    Converter.convertFromType(ns, null, "rpc", "people", "@", sources("rpc.xsd"), QName.create("urn:rpc", "ArrayOfPerson"), false, Locale.ENGLISH);
    NSField item = field(record("rpc", "people"), "item");
    assertEquals(NSField.FIELD_RECORD, item.getType());
    assertEquals(1, item.getDimensions());
    assertTrue(item.isSoapArrayEncodingUsed());
    assertEquals(QName.create("urn:rpc", "Person"), item.getSchemaTypeName());
    field((NSRecord)item, "name");

    Converter.convertFromType(ns, null, "rpc", "code", "@", sources("rpc.xsd"), QName.create("urn:rpc", "Code"), false, Locale.ENGLISH);
    // A simple type gives a string field whose first constraint keeps the pattern.
    NSField code = field(record("rpc", "code"), "Code");
    assertEquals(NSField.FIELD_STRING, code.getType());
    assertEquals("[A-Z]+", ((Datatype)code.getContentType()).getConstraints()[0].getValue()[0]);

    // a SOAP array that names no item type is a plain record
    Converter.convertFromType(ns, null, "rpc", "any", "@", sources("rpc.xsd"), QName.create("urn:rpc", "ArrayOfAnything"), false, Locale.ENGLISH);
    NSField any = field(record("rpc", "any"), "ArrayOfAnything");
    assertEquals(NSField.FIELD_RECORD, any.getType());
    assertFalse(any.isSoapArrayEncodingUsed());
  }

  NSSchema[] compile(String resource, String ifc) throws Exception {
    // Compiles into ifc:schema_s with no package and checks success before returning the schemas.
    Values compiled = XSDCompiler.compile(ns, null, NSName.create(ifc, "schema_s"), sources(resource), false, false, true, Locale.ENGLISH);
    assertEquals("true", compiled.get("isSuccessful"));
    return (NSSchema[])compiled.get("schemaArray");
  }

  @Test
  public void wsdlPartsToDocumentTypes() throws Exception {
    NSSchema[] schemas = compile("rpc.xsd", "svc");
    QName staff = QName.create("urn:rpc", "staff");
    // The part name is staff; the record's universal name is the given namespace plus the node
    // name, e.g. {urn:svc}staffIn.
    Values result = Converter.wsdlConvert(ns, null, "svc", "staffIn", "staff", "@", schemas, staff, false, Locale.ENGLISH, false, "urn:svc");
    assertEquals("true", result.get("isSuccessful"));
    assertEquals(QName.create("urn:svc", "staffIn"), record("svc", "staffIn").getUniversalName());
    Converter.wsdlConvertFromType(ns, null, "svc", "empIn", "emp", "@", schemas, QName.create("urn:rpc", "Employee"), false, Locale.ENGLISH, false, "urn:svc");
    assertEquals(QName.create("urn:svc", "empIn"), record("svc", "empIn").getUniversalName());

    result = Converter.wsdlConvert(ns, null, "svc2", "staffIn", "staff", "@", schemas, staff, false, Locale.ENGLISH, false, "urn:svc");
    // The same conversion under interface svc2 is expected to fail with CONV-006.
    assertEquals("false", result.get("isSuccessful"));
    assertEquals("CONV-006", errorCode(result));
  }

  @Test
  public void builtinTypedPartsGiveFields() throws Exception {
    NSSchema[] schemas = compile("rpc.xsd", "bi");
    QName type = QName.create(DatatypeFactory.XSD_NS, "int");
    // A part typed by a built-in type gives a plain field whose datatype keeps that QName, here
    // xsd:int.
    Converter.wsdlConvertFromType(ns, null, "bi", "in", "count", "@", schemas, type, false, Locale.ENGLISH, true, null);
    assertEquals(type, ((Datatype)field(record("bi", "in"), "count").getContentType()).getQName());
  }

  @Test
  public void extendedTypesAndSoapArraysInDocuments() throws Exception {
    NSSchema[] schemas = compile("rpc.xsd", "ext");
    // With a null part name the field is named after the element, tns:staff.
    Converter.wsdlConvert(ns, null, "ext", "staffIn", null, "@", schemas, QName.create("urn:rpc", "staff"), false, Locale.ENGLISH, false, "urn:ext");
    NSRecord staff = (NSRecord)field(record("ext", "staffIn"), "tns:staff");
    assertEquals(NSName.create("ext", "Person"), ((NSRecordRef)field(staff, "boss")).getTargetName());
    // Employee extends Person; Dog extends Pet, which only Employee uses
    field(record("ext", "Employee"), "salary");
    // Types reached only through extension still get records.
    field(record("ext", "Pet"), "kind");
    field(record("ext", "Dog"), "kind");
    NSField grid = field(staff, "grid");
    // A two-dimensional SOAP array keeps both dimensions and the encoding flag.
    assertEquals(2, grid.getDimensions());
    assertTrue(grid.isSoapArrayEncodingUsed());
  }

  @Test
  public void repeatedNamesAndSubstitutionGroups() throws Exception {
    System.setProperty("watt.core.schema.generateSubstitutionGroups", "true");
    try {
      // The property is set only around this call and cleared in finally so it does not reach
      // other tests.
      Converter.convert(ns, null, "sg", "doc", "@", inline(
          "<xsd:element name='shape' type='xsd:string' abstract='true'/>"
        + "<xsd:element name='circle' type='xsd:string' substitutionGroup='tns:shape'/>"
        + "<xsd:element name='bigCircle' substitutionGroup='tns:circle'/>"
        + "<xsd:element name='r'><xsd:complexType><xsd:sequence><xsd:element name='x' type='xsd:string'/>"
        + "<xsd:element ref='tns:shape'/><xsd:element name='x' type='xsd:string'/></xsd:sequence></xsd:complexType></xsd:element>"),
        QName.create("urn:t", "r"), false);
    }
    finally {
      System.clearProperty("watt.core.schema.generateSubstitutionGroups");
    }
    NSRecord r = (NSRecord)field(record("sg", "doc"), "tns:r");
    // The two x elements merge into one list field, and abstract shape is replaced by its
    // substitutes circle and bigCircle, giving three fields.
    assertEquals(3, r.getFieldCount());
    assertEquals(1, field(r, "tns:x").getDimensions());
    // Group names read namespace, colon, local name, e.g. urn:t:shape.
    assertEquals("urn:t:shape", field(r, "tns:circle").getSubstitutionGroupName());
    assertTrue(field(r, "tns:bigCircle").isOptional());
    assertEquals("urn:t:circle", field(r, "tns:bigCircle").getSubstitutionGroupName());
  }

  @Test
  public void substitutionHeadsOutsideTheLoadedSchemas() throws Exception {
    // The substitution heads come from a second schema in urn:t that the root schema imports.
    IData[] heads = inline("<xsd:element name='shape' type='xsd:string' abstract='true'/>"
      + "<xsd:element name='circle' type='xsd:string' substitutionGroup='tns:shape'/>"
      + "<xsd:element name='bigCircle' substitutionGroup='tns:circle'/>");
    String xsd = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:t'><xsd:import namespace='urn:t'/>"
      + "<xsd:element name='r'><xsd:complexType><xsd:sequence><xsd:element ref='tns:shape'/></xsd:sequence></xsd:complexType></xsd:element></xsd:schema>";
    // The root schema has no target namespace, so r is looked up with a null namespace.
    IData[] sources = {XSDSourceBuilder.build("file:/r.xsd", new ByteArrayInputStream(xsd.getBytes("UTF-8")))[0], heads[0]};
    // compiled without registering, so the heads are in no namespace node
    Values compiled = XSDCompiler.compile(ns, null, NSName.create("sg2", "schema_s"), sources, false, false, false, Locale.ENGLISH);
    System.setProperty("watt.core.schema.generateSubstitutionGroups", "true");
    try {
      // The heads are in no namespace node, yet the substitution groups must still be found from
      // the passed schemas.
      Values result = Converter.convert(ns, null, "sg2", "doc", "@", (NSSchema[])compiled.get("schemaArray"), QName.create((String)null, "r"), Locale.ENGLISH);
      assertEquals("true", result.get("isSuccessful"));
    }
    finally {
      System.clearProperty("watt.core.schema.generateSubstitutionGroups");
    }
    NSRecord r = (NSRecord)field(record("sg2", "doc"), "r");
    assertEquals("urn:t:shape", field(r, "tns:circle").getSubstitutionGroupName());
    assertTrue(field(r, "tns:bigCircle").isOptional());
  }

  @Test
  public void badSchemas() throws Exception {
    // A reference to an undefined type fails with XSD-003 instead of throwing.
    Values result = Converter.convert(ns, null, "bad", "undefined", "@", inline("<xsd:element name='r' type='tns:Missing'/>"),
                                      QName.create("urn:t", "r"), false);
    assertEquals("false", result.get("isSuccessful"));
    assertEquals("XSD-003", errorCode(result));
    try {
      Converter.convert(ns, null, "bad", "loop", "@", inline("<xsd:complexType name='N'><xsd:sequence>"
        + "<xsd:element name='n' type='tns:N' minOccurs='0'/></xsd:sequence></xsd:complexType><xsd:element name='r' type='tns:N'/>"),
        QName.create("urn:t", "r"), false);
      fail("recursive content converted");
    }
    catch (LocalizedException e) {
      // After the recursive type throws, no schema_loop node is left in the namespace.
      assertNull(ns.getNode(NSName.create("bad", "schema_loop")));
    }
  }
}
