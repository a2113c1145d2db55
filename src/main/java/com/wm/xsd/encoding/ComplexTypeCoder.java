package com.wm.xsd.encoding;

import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSAttribute;
import com.wm.xsd.component.XSComplexContent;
import com.wm.xsd.component.XSComplexType;
import com.wm.xsd.component.XSContentType;
import com.wm.xsd.component.XSSimpleContent;
import com.wm.xsd.component.XSSimpleType;
import com.wm.xsd.util.SimpleTypeHelper;

import java.util.Stack;

/**
 * Component Coder for XSTypeDefinition components.
 */

   
public class ComplexTypeCoder extends BaseComponentCoder implements IComponentCoder {

  /**
   * @param component The component to be coded.
   * @param context   A context used by the coder.
   * @return ITags the start tag for the specified component.
   */
  public ITags createStartTags(Object component, IContext context) {
    ITags tags  = getTags(context);

    final XSComplexType cType = (XSComplexType) component;
    final XSContentType content = cType.getContentType();
    final QName baseTypeName = cType.getBaseTypeName();
    boolean hasComplexContent = content.isComplexContent();

    StringBuffer buf = new StringBuffer();

    // Synchronize access to local StringBuffer.
    synchronized (buf) {

      // compose start tag for "xsd:complexType"
      buf.append('<');
      buf.append("xsd:complexType"); // name
   
      QName typeQName = cType.getQName();
   
      // compose "name" attribute
      if (typeQName != null) {
        buf.append(composeAttribute("name", typeQName.getNCName()));
      }

      // check if node has mixed content (e.g. string* as parent of element).
      if (hasComplexContent) {
          XSComplexContent complexCont = (XSComplexContent) content;
          if (complexCont.isMixed()) {
              buf.append(composeAttribute("mixed","true"));
          }
      }
      buf.append('>');
    }

    tags.add(buf.toString());

    // A SOAP array is wrapped in complexContent/restriction. createEndTags must close these two
    // tags in reverse order under the same condition.
    if (hasComplexContent && cType.isSoapArrayType()) {
        tags.add("<xsd:complexContent>");
        String rst = Strings.cat("<xsd:restriction",
                                 composeAttribute("base",composeQName(baseTypeName,context)),
                                 ">");
        tags.add(rst);
    }

    if (!hasComplexContent) {
      tags.add("<xsd:simpleContent>");

      XSSimpleContent simpleCont = (XSSimpleContent) content;
      XSAttribute[] attrs = simpleCont.getAttributeDeclarations();
      
      // Get the datatype name to compose the final base attribute.
      // Look at underlying SimpleType's QName first, failing which
      // deduce the primitive name from the datatype.

      XSSimpleType xstype     = simpleCont.getSimpleType();
      QName baseTypeQName     = xstype.getQName();

      // An anonymous simple type has no QName, so the base is taken from the underlying datatype
      // instead.
      if (baseTypeQName == null) {
          baseTypeQName = SimpleTypeHelper.getBaseTypeQName(xstype.getSimpleType());
      }

      String  baseName            = composeQName(baseTypeQName, context);
      String  ext;
      String  rst;
      
      // If this complexType has attributes, compose a simpleContent+extension;
      // otherwise, a simpleContent+restriction.

      if (attrs.length > 0) {
          ext = Strings.cat("<xsd:extension", composeAttribute("base",baseName), ">");
          tags.add(ext);
          // This pushes true, telling nested ConstraintCoder calls not to emit enumeration,
          // pattern or whiteSpace facets.
          context.getIsExtensionFlags().push(new Boolean(true));
      } else {
          rst = Strings.cat("<xsd:restriction", composeAttribute("base",baseName), ">");
          tags.add(rst);
          context.getIsExtensionFlags().push(new Boolean(false));
      }
    }
    return tags;
  }

  /**
   * @param component The component to be coded.
   * @param context   A context used by the coder.
   * @return ITags the end tags for the specified component.
   */
  public ITags createEndTags(Object component, IContext context) {
    ITags tags = getTags(context);

    XSComplexType cType = (XSComplexType) component;
    XSContentType content = cType.getContentType();

    // The choice between extension and restriction must match the start tag, which decides on the
    // attribute count. Both methods read the same content, so they agree as long as the attributes
    // don't change between them.
    if (!content.isComplexContent()) {
      if ((content.getAttributeDeclarations().length) > 0) {
         tags.add(composeEndTag("xsd:extension"));
      } else {
         tags.add(composeEndTag("xsd:restriction"));
      }
      tags.add(composeEndTag("xsd:simpleContent"));

      // We push a flag onto the isExtensionFlags stack when we encounter
      // a <simpleContent> start tag. We pop it when we encounter its
      // corresponding </simpleContent> end tag.
      Stack flags = context.getIsExtensionFlags();
      // The isEmpty guard keeps an unbalanced end call from throwing EmptyStackException.
      if (!flags.isEmpty()) {
          flags.pop();
      }

    } else if (cType.isSoapArrayType()) {
        tags.add(composeEndTag("xsd:restriction"));
        tags.add("</xsd:complexContent>");
    }

    tags.add(composeEndTag("xsd:complexType"));
    return tags;
  }
}
