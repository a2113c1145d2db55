package com.wm.xsd.coder;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.xsd.component.Namespaces;
import com.wm.xsd.component.XSAttribute;
import com.wm.xsd.component.XSComplexContent;
import com.wm.xsd.component.XSComplexType;
import com.wm.xsd.component.XSComponentFactory;
import com.wm.xsd.component.XSElement;
import com.wm.xsd.component.XSElementParticle;
import com.wm.xsd.component.XSSimpleType;
import com.wm.xsd.encoding.ComplexTypeCoder;
import com.wm.xsd.encoding.ConstraintCoder;
import com.wm.xsd.encoding.ElementCoder;
import com.wm.xsd.graph.XSNode;
import com.wm.xsd.util.SimpleTypeHelper;

/**
 * Writes document types as XML Schema text: the one place where records become XSD.
 * <p>
 * Add the global elements and complex types with addElement and addType, then write the schema
 * of each target namespace (getTargetNamespaces). Fields in other namespaces become global
 * elements of those namespaces, so their schemas are written too. Each schema is coded by walking
 * its components: elements, complex types and facets by their coders, the rest (schema,
 * sequence, attribute, anonymous simple type) here. The prefixes are the given ones, those that
 * field names give, and generated ones (ns1, ns2, ...); all are declared on xsd:schema.
 */
public class XSDWriter implements CoderConstants {
  private static final IComponentCoder ELEMENT_CODER      = new ElementCoder();
  private static final IComponentCoder COMPLEX_TYPE_CODER = new ComplexTypeCoder();
  private static final IComponentCoder CONSTRAINT_CODER   = new ConstraintCoder();

  private Namespaces         _prefixes;
  private XSComponentFactory _factory;

  /**
   * @param prefixes namespace URIs and the prefixes to give them, or null.
   */
  public XSDWriter(Namespaces prefixes) {
    // Cloned so that the prefixes the factory takes from field names never reach the caller's
    // Namespaces.
    _prefixes = prefixes == null ? XSComponentFactory.createNamespaces() : (Namespaces) prefixes.clone();
    _factory  = new XSComponentFactory(_prefixes);
  }

  /**
   * Declares a global element whose type is the field's, e.g. a document type (an NSRecord).
   */
  public void addElement(QName name, NSField field) {
    _factory.createElement(name, field);
  }

  /**
   * Defines a global complex type with the fields of the record.
   */
  public void addType(QName name, NSRecord record) {
    _factory.createComplexType(name, record);
  }

  /**
   * @return the namespaces that have a schema to write; null stands for no namespace.
   */
  public Name[] getTargetNamespaces() {
    return _factory.getTargetNamespaces();
  }

  /**
   * @return the xsd:schema element of the target namespace (null for none) as text.
   */
  public String write(Name targetNamespace) {
    Context context = new Context(_prefixes, 2);
    Namespaces cached = context.getCachedURIPrefixPairs();
    // A prefix the caller gave for the XSD namespace is kept.
    if (!cached.contains(XSD_NAMESPACE)) {
      cached.put(XSD_NAMESPACE, XSD_PREFIX);
    }
    // The target namespace gets its prefix before the walk, so it is declared even if no component
    // names it.
    if (targetNamespace != null) {
      context.createXMLPrefix(targetNamespace);
    }

    StringBuffer body = new StringBuffer();
    // The writer is the bottom of the stack. createStartTags tells a global attribute by
    // previousComponent being this writer.
    context.pushComponent(this);
    Name[] uris = cached.getNamespaces();
    for (int i = 0; i < uris.length; i++) {
      // Putting the cached prefixes in scope lets composeQName reuse them instead of creating new
      // ones.
      context.addNamespaceDeclToInScope(uris[i], cached.getPrefix(uris[i]));
    }
    // Imports are written before the global components, since XML Schema requires them first.
    Name[] imports = _factory.getImports(targetNamespace);
    for (int i = 0; i < imports.length; i++) {
      write(body, context, "<xsd:import" + BaseComponentCoder.composeAttribute("namespace", imports[i].toString()) + "/>");
    }
    XSNode[] globals = _factory.getGlobals(targetNamespace);
    for (int i = 0; i < globals.length; i++) {
      code(globals[i], context, body);
    }
    context.popComponent();

    // every prefix the walk used is now cached: declare them all on the schema element
    StringBuffer schema = new StringBuffer("<xsd:schema");
    // Read again because the walk may have cached more prefixes than before it.
    uris = cached.getNamespaces();
    for (int i = 0; i < uris.length; i++) {
      schema.append(BaseComponentCoder.composeAttribute("xmlns:" + cached.getPrefix(uris[i]), uris[i].toString()));
    }
    if (targetNamespace != null) {
      schema.append(BaseComponentCoder.composeAttribute("targetNamespace", targetNamespace.toString()));
    }
    return schema.append(">\n").append(body).append("</xsd:schema>\n").toString();
  }

  /**
   * Codes the component and, unless its start tags are empty, its edges and its end tags.
   */
  private void code(Object component, Context context, StringBuffer out) {
    // Pushed first, so the coders see this component as current and its parent as
    // previousComponent.
    context.pushComponent(component);
    Tags tags = (Tags) context.getTags();
    IComponentCoder coder = getCoder(component);
    // Clears any mark left by the previous component.
    tags.setEmptyTag(false);
    // Index of the first tag for this component; the tags before it are already written.
    int from = tags.size();
    if (coder != null) {
      coder.createStartTags(component, context);
    } else {
      createStartTags(component, context, tags);
    }
    // An empty start tag is a complete element: no indentation, no edges and no end tags follow.
    boolean open = !tags.isEmptyTag();
    // Each open start tag indents what follows by one step. For example, xsd:simpleType and
    // xsd:restriction give two steps, and their two end tags undo them.
    for (int i = from; i < tags.size(); i++) {
      write(out, context, tags.get(i));
      if (open) {
        context.incrementPadding();
      }
    }
    if (open) {
      // The edges of a datatype are its facets, each coded by the constraint coder. Any other
      // component that is not a node has no edges.
      Object[] edges = component instanceof Datatype
                       ? (Object[]) SimpleTypeHelper.getFacets((Datatype) component)
                       : component instanceof XSNode ? (Object[]) ((XSNode) component).edges() : new Object[0];
      boolean sequence = false;
      for (int i = 0; i < edges.length; i++) {
        // the particles of complex content stand in a sequence, before the attributes
        if (component instanceof XSComplexContent && sequence != edges[i] instanceof XSElementParticle) {
          // Flips on at the first particle and off at the first attribute after the particles. For
          // example, edges p1 p2 a1 give <xsd:sequence> p1 p2 </xsd:sequence> a1.
          sequence = !sequence;
          writeStructure(out, context, sequence ? "<xsd:sequence>" : "</xsd:sequence>", sequence);
        }
        code(edges[i], context, out);
      }
      // Closes a sequence still open when the content ends with particles.
      if (sequence) {
        writeStructure(out, context, "</xsd:sequence>", false);
      }
      from = tags.size();
      if (coder != null) {
        coder.createEndTags(component, context);
      } else {
        createEndTags(component, tags);
      }
      for (int i = from; i < tags.size(); i++) {
        // Each end tag first takes back one indentation step, so it lines up with its start tag.
        context.decrementPadding();
        write(out, context, tags.get(i));
      }
    }
    context.popComponent();
  }

  private static IComponentCoder getCoder(Object component) {
    if (component instanceof XSElement) {
      return ELEMENT_CODER;
    }
    if (component instanceof XSComplexType) {
      return COMPLEX_TYPE_CODER;
    }
    if (component instanceof Constraint) {
      return CONSTRAINT_CODER;
    }
    // Null means this writer codes the component with its own createStartTags and createEndTags.
    return null;
  }

  /**
   * The tags of attributes and anonymous simple types; the other components without a coder
   * have no tags of their own.
   */
  private static void createStartTags(Object component, Context context, Tags tags) {
    if (component instanceof XSAttribute) {
      XSAttribute attr = (XSAttribute) component;
      StringBuffer buf = new StringBuffer("<xsd:attribute");
      if (attr.isReference()) {
        buf.append(BaseComponentCoder.composeAttribute("ref", BaseComponentCoder.composeQName(attr.getQName(), context)));
      } else {
        buf.append(BaseComponentCoder.composeAttribute("name", attr.getQName().getNCName()));
        // a global attribute (one the writer itself holds) is qualified without saying so
        if (attr.getQName().getNamespaceName() != null && !(context.previousComponent() instanceof XSDWriter)) {
          buf.append(BaseComponentCoder.composeAttribute("form", "qualified"));
        }
      }
      XSSimpleType type = attr.getTypeDefinition();
      if (type != null && type.getQName() != null) {
        buf.append(BaseComponentCoder.composeAttribute("type", BaseComponentCoder.composeQName(type.getQName(), context)));
      }
      if (attr.isRequired()) {
        buf.append(BaseComponentCoder.composeAttribute("use", "required"));
      }
      if (attr.getArrayItemType() != null) {
        StringBuffer dims = new StringBuffer("[");
        // One comma per dimension after the first: 1 dimension gives [], 2 give [,]. For example,
        // item xsd:string with 2 dimensions gives the value xsd:string[,].
        for (int i = 1; i < attr.getArrayDimensions(); i++) {
          dims.append(',');
        }
        buf.append(BaseComponentCoder.composeAttribute(BaseComponentCoder.composeQName(WSDL_ARRAY_TYPE, context),
            BaseComponentCoder.composeQName(attr.getArrayItemType(), context) + dims + "]"));
      }
      // Only an anonymous type gives an edge. Without one the tag is self-closed, and setEmptyTag
      // stops the walk there.
      boolean empty = attr.edges().length == 0;
      tags.add(buf.append(empty ? "/>" : ">").toString());
      tags.setEmptyTag(empty);
    } else if (component instanceof XSSimpleType && !((XSSimpleType) component).isFromSimpleContent()) {
      // An anonymous type is written as a restriction of its built-in base, with its facets coded
      // as edges between these tags.
      QName base = SimpleTypeHelper.getBaseTypeQName(((XSSimpleType) component).getSimpleType());
      tags.add("<xsd:simpleType>");
      tags.add("<xsd:restriction" + BaseComponentCoder.composeAttribute("base", BaseComponentCoder.composeQName(base, context)) + ">");
    }
  }

  private static void createEndTags(Object component, Tags tags) {
    if (component instanceof XSAttribute) {
      tags.add("</xsd:attribute>");
    } else if (component instanceof XSSimpleType && !((XSSimpleType) component).isFromSimpleContent()) {
      tags.add("</xsd:restriction>");
      tags.add("</xsd:simpleType>");
    }
  }

  private static void writeStructure(StringBuffer out, Context context, String tag, boolean start) {
    // Outdent before an end tag and indent after a start tag, the same way code() handles a
    // component's own tags.
    if (!start) {
      context.decrementPadding();
    }
    write(out, context, tag);
    if (start) {
      context.incrementPadding();
    }
  }

  private static void write(StringBuffer out, Context context, String tag) {
    for (int i = 0; i < context.getPadding(); i++) {
      out.append(' ');
    }
    out.append(tag).append('\n');
  }
}
