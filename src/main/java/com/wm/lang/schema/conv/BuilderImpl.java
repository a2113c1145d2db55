package com.wm.lang.schema.conv;

import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.Flat;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.Util;
import com.wm.lang.schema.W3CNamespaces;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.WmTag;
import com.wm.util.NCName;
import com.wm.util.QName;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

/**
 * Builds the fields of document types from schema components. An element gives a field named
 * after it ("prefix:local" in a namespace) whose dimensions follow its occurrences; a simple type
 * gives a string field that keeps the type as its content type; a complex type gives a record
 * with a field for each attribute (named with the attribute prefix), "*body" for simple or mixed
 * content, and a field for each element. With type documents on, a named complex type becomes a
 * document type of its own that the field refers to; with element references as documents, so
 * does a referenced global element.
 */
public class BuilderImpl implements Builder
{
  public static final String BODY = "*body";

  static final QName SOAP_ARRAY = QName.create("http://schemas.xmlsoap.org/soap/encoding/", "Array");

  /**
   * Nested elements and items are built through _using, so a builder set by setUsingBuilder also
   * sees them. The default is this builder.
   */
  Builder _using = this;

  public void setUsingBuilder(Builder builder)
  {
    _using = builder;
  }

  /**
   * The field type for a schema type: object for anyType, else string.
   */
  public static int xsdTypeToFieldType(QName type)
  {
    // Checked against the 2001 and draft namespaces. "ur-type" is tested next to "anyType" as a
    // second name that gives an object field.
    if (type != null && DatatypeFactory.isSchemaNamespace(type.getNamespace())
        && (type.getNCName().equals("anyType") || type.getNCName().equals("ur-type")))
    {
      return NSField.FIELD_OBJECT;
    }
    return NSField.FIELD_STRING;
  }

  public NSField build(WmTag schemaComp, Context context)
  {
    if (schemaComp instanceof WmComplexType)
    {
      WmComplexType ct = (WmComplexType)schemaComp;
      // A top-level type becomes a record named after its local name, with no dimensions.
      return record(ct, ct.getName(), 0, context);
    }
    return element((WmElement)schemaComp, context);
  }

  NSField element(WmElement e, Context context)
  {
    Namespace ns = context.getNamespace();
    String name = name(e.getQName(), context);
    // One dimension for maxOccurs above 1 or unbounded, or for any name marked repeating in the
    // context. An element with maxOccurs 1 that occurs twice in one content model still gets an
    // array.
    int dims = e.getMaxOccurs() == WmElement.UNBOUNDED || e.getMaxOccurs() > 1 || context.isRepeatingQName(e.getQName()) ? 1 : 0;
    ContentType type = e.getType();
    NSField field;
    if (type == null)
    {
      // No type means anyType, which gives an object field.
      field = new NSField(ns, NSRecord.TYPE, name, NSField.FIELD_OBJECT, dims);
    }
    else if (type.getType() == ContentType.SIMPLE)
    {
      field = new NSField(ns, NSRecord.TYPE, name, xsdTypeToFieldType(type.getQName()), dims);
      field.setContentType(type);
    }
    else
    {
      WmComplexType ct = (WmComplexType)type;
      WmElement global = e.getRefElement();
      Enumeration items = ct.elements();
      // A SOAP-encoded array is a type deriving from soapenc:Array that has at least one element.
      // Only its first element, the item, is built.
      if (ct.getTypeHeirarchy().contains(SOAP_ARRAY) && items.hasMoreElements())
      {
        // a SOAP-encoded array: a field of the item's type, with the array's dimensions
        WmElement item = (WmElement)items.nextElement();
        field = _using.build(item, context);
        field.setName(name);
        // The dimensions come from the item's array type text and replace those of the item's
        // field. "xsd:string[,]" gives 2.
        Util.setDimensions(field, item.getDefaultValue());
        field.setSoapArrayEncodingUsed(true);
      }
      else if (ct.getQName() != null && context.createDocsForTypes())
      {
        field = typeReference(ct, name, dims, context);
      }
      else if (global != null && context.createAllElementRefsAsDocs())
      {
        field = remoteReference(global, ct, name, dims, context);
      }
      else
      {
        field = record(ct, name, dims, context);
        if (ct.getQName() != null)
        {
          Util.setSchemaTypeName(field, ct.getQName());
        }
      }
    }
    // Applied after every branch, so it overrides the optional flag of whatever field was built.
    // fill may set it true again for a substitution group head.
    field.setOptional(e.getMinOccurs() == 0);
    field.setNillable(e.isNillable());
    // The element's QName must not be null here.
    Util.setXmlNamespace(field, e.getQName().getNamespaceName());
    return field;
  }

  NSRecord record(WmComplexType ct, String name, int dims, Context context)
  {
    NSRecord record = new NSRecord(context.getNamespace());
    record.setName(name);
    record.setDimensions(dims);
    fill(record, ct, context);
    return record;
  }

  /**
   * A reference to the document type made for a named complex type, made the first time.
   */
  NSField typeReference(WmComplexType ct, String name, int dims, Context context)
  {
    // Keyed by the interface name and the local name, so named types with one local name in
    // different namespaces share one document.
    NSName docName = NSName.create(context.getInterfaceName(), ct.getQName().getNCName());
    String key = docName.getFullName();
    if (!context.containsTypeRecord(key))
    {
      NSRecord doc = document(docName, context);
      // Registered before fill so that a recursive use of the same type during fill finds the key
      // and gets only a reference. Without this, building a recursive type would not end.
      context.putTypeRecord(key, doc);
      context.updateExtended(new WmComplexTypeRef(ct.getOwner(), ct.getQName()));
      Util.setSchemaTypeName(doc, ct.getQName());
      fill(doc, ct, context);
    }
    return reference(docName, name, dims, ct, context);
  }

  /**
   * A reference to the document type made for a referenced global element, made the first time.
   */
  NSField remoteReference(WmElement global, WmComplexType ct, String name, int dims, Context context)
  {
    // Named after the global element, not after its type.
    NSName docName = NSName.create(context.getInterfaceName(), global.getName());
    String key = docName.getFullName();
    if (!context.containsRemoteRecord(key))
    {
      NSRecord doc = document(docName, context);
      // Put before fill for the same reason as in typeReference.
      context.putRemoteRecord(key, doc);
      context.setCreatingRemoteRecord();
      fill(doc, ct, context);
      context.resetCreatingRemoteRecord();
    }
    return reference(docName, name, dims, ct, context);
  }

  NSRecord document(NSName docName, Context context)
  {
    NSRecord doc = new NSRecord(context.getNamespace());
    doc.setNSName(docName);
    doc.setPackage(context.getNSPackage());
    // Added to the namespace records before its fields are filled.
    context.addNamespaceRecord(doc);
    return doc;
  }

  NSField reference(NSName docName, String name, int dims, WmComplexType ct, Context context)
  {
    NSRecordRef ref = new NSRecordRef(context.getNamespace(), docName);
    ref.setName(name);
    ref.setDimensions(dims);
    if (ct.getQName() != null)
    {
      Util.setSchemaTypeName(ref, ct.getQName());
    }
    return ref;
  }

  /**
   * Adds the fields of a complex type to a record: attributes, body, elements. Elements that
   * occur more than once in the content share one array field; with substitution groups on, the
   * elements that may stand for an element follow it as optional fields.
   */
  void fill(NSRecord record, WmComplexType ct, Context context)
  {
    Namespace ns = context.getNamespace();
    // Nested records built during fill each get their own Flat, and the caller's Flat is put back
    // at the end.
    Flat saved = context.getCurrentFlatModel();
    Flat flat = new Flat();
    context.setCurrentFlatModel(flat);

    for (Enumeration en = ct.attributes(); en.hasMoreElements(); )
    {
      WmAttribute a = (WmAttribute)en.nextElement();
      // An attribute field is always a string without dimensions, named with the attribute prefix.
      // It is optional unless the attribute is required.
      NSField field = new NSField(ns, NSRecord.TYPE, context.getAttributePrefix() + name(a.getQName(), context), NSField.FIELD_STRING, 0);
      field.setContentType(a.getType());
      field.setOptional(!a.isRequired());
      Util.setXmlNamespace(field, a.getQName().getNamespaceName());
      record.addField(field);
    }

    SimpleType simple = ct.getSimpleType();
    // The body field has a null content type for mixed content without a simple type.
    if (simple != null || ct.isMixed())
    {
      NSField body = new NSField(ns, NSRecord.TYPE, BODY, NSField.FIELD_STRING, 0);
      body.setContentType(simple);
      record.addField(body);
    }

    HashMap<QName, Integer> counts = new HashMap<QName, Integer>();
    for (Enumeration en = ct.elements(); en.hasMoreElements(); )
    {
      QName q = ((WmElement)en.nextElement()).getQName();
      // Counts only reach 2, meaning more than once. For a, b, a, a gets 2 and b gets 1.
      counts.put(q, counts.containsKey(q) ? 2 : 1);
    }
    for (Enumeration en = ct.elements(); en.hasMoreElements(); )
    {
      WmElement e = (WmElement)en.nextElement();
      // A name that already has a field, from an earlier occurrence or a substitute, is skipped,
      // so each name gets one field.
      if (!flat.add(e.getQName()))
      {
        continue;
      }
      NSField field = null;
      // An abstract element gets no field, but its substitutes still do.
      if (!e.isAbstract())
      {
        field = _using.build(e, context);
        // A name seen twice becomes an array even when each occurrence allows one. A field already
        // built as an array keeps its dimensions.
        if (counts.get(e.getQName()) > 1 && field.getDimensions() == 0)
        {
          field.setDimensions(1);
        }
        record.addField(field);
      }
      Set<WmElement> substitutes = context.subsGroupsEnabled() ? context.getElementsSubstitutableFor(e.getQName()) : null;
      if (substitutes == null || substitutes.isEmpty())
      {
        continue;
      }
      if (field != null)
      {
        // The head becomes optional because a substitute may appear in its place.
        field.setOptional(true);
        field.setSubstitutionGroupName(context.computeSubstitutionGroupName(e));
      }
      for (WmElement sub : substitutes)
      {
        // Abstract substitutes, and names that already have a field, get no field.
        if (sub.isAbstract() || !flat.add(sub.getQName()))
        {
          continue;
        }
        // A substitute takes the head's occurrences through the copy.
        NSField subField = _using.build(sub.copy(e.getMinOccurs(), e.getMaxOccurs()), context);
        subField.setOptional(true);
        subField.setSubstitutionGroupName(context.computeSubstitutionGroupName(sub));
        record.addField(subField);
      }
    }
    context.setCurrentFlatModel(saved);
  }

  /**
   * The field name for a schema name: "prefix:local" in a namespace, the local name alone in
   * none. A namespace that the schema gives no prefix gets one of the form wmns1, wmns2, ...
   */
  String name(QName q, Context context)
  {
    String local = context.useNCNameDecoder() ? NCName.decode(q.getNCName()) : q.getNCName();
    String uri = q.getNamespace();
    // No prefix for a null or empty namespace, or for the shared default-namespace Name, compared
    // by identity.
    if (uri == null || uri.length() == 0 || q.getNamespaceName() == W3CNamespaces.WEBM_DEFAULT_NAMESPACE)
    {
      return local;
    }
    // The prefix comes from the context first, then from a pair already used for this URI, then
    // from the first free wmnsN.
    String prefix = context.resolveURIReferenceToPrefix(uri);
    java.util.HashSet<String> taken = new java.util.HashSet<String>();
    // The loop reads all pairs whenever no prefix was found, so taken then holds every used
    // prefix.
    for (IDataCursor c = context.getUsedPrefixURIPairs().getCursor(); prefix == null && c.next(); )
    {
      taken.add(c.getKey());
      prefix = uri.equals(c.getValue()) ? c.getKey() : null;
    }
    // With wmns1 and wmns2 taken, the URI gets wmns3.
    for (int i = 1; prefix == null; i++)
    {
      prefix = taken.contains(W3CNamespaces.WEBM_DEFAULT_PREFIX_STRING + i) ? null : W3CNamespaces.WEBM_DEFAULT_PREFIX_STRING + i;
    }
    // Recorded each time, also when the pair was already there.
    context.addUsedPrefixURIPair(prefix, uri);
    return prefix + ":" + local;
  }
}
