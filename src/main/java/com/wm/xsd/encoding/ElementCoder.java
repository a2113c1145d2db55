package com.wm.xsd.encoding;

import com.wm.util.QName;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.component.XSElement;
import com.wm.xsd.component.XSElementParticle;
import com.wm.xsd.component.XSTypeDefinition;

/**
 * Component Coder for XSElement components.
 */

   
public class ElementCoder extends BaseComponentCoder implements IComponentCoder {

  /**
   * @param component The component to be coded.
   * @param context   A context used by the coder.
   * @return Tags the start tag for the specified component.
   */
  public ITags createStartTags(Object component, IContext context) {
    ITags tags = getTags(context);
    XSElement elem = (XSElement) component;
    Object preComp = context.previousComponent();

    boolean nillable = elem.isNillable(); 

    // if the element has a type definition, it is referenced via
    // the "type" attribute and the element tag is empty.
    XSTypeDefinition type = elem.getTypeDefinition();
    QName typeQName = null;
    if (type != null) {
        typeQName = type.getQName();
    }

    boolean isFormQualified = elem.isFormQualified();

    StringBuffer buf = new StringBuffer();

    // Synchronize access to local StringBuffer.
    synchronized (buf) {

      // compose start tag for "xsd:element"
      buf.append('<');
      buf.append("xsd:element"); // name

      QName elemQName = elem.getQName();
      String elemName = null;

      // scope 0 or form-qualified: plain NCName; otherwise a prefixed name.
      if (elem.getScope() == XSElement.SCOPE_GLOBAL || isFormQualified) {
        elemName = elemQName.getNCName();
      } else {
        elemName = composeQName(elemQName, context);
      }

      // A prefixed name is in another namespace than the schema's: it refers to the global
      // element of that namespace.
      buf.append(composeAttribute(elemName.indexOf(':') < 0 ? "name" : "ref", elemName));

      // compose "nillable" attribute
      if (nillable) {
        buf.append(composeAttribute("nillable", "true"));
      }

      // compose "form" attribute
      if (isFormQualified) {
        buf.append(composeAttribute("form", "qualified"));
      }


      // If the element has a typeDefinition,
      if (typeQName != null) {
        buf.append(composeAttribute("type", composeQName(typeQName, context)));
      }

      // This is an exact class match, so subclasses of XSElementParticle get no occurrence
      // attributes. A null previous component throws NullPointerException.
      if (preComp.getClass() == XSElementParticle.class) {
        String maxOccurStr = "unbounded";
        int minOccurs = ((XSElementParticle)preComp).getMinOccurs();
        int maxOccurs = ((XSElementParticle)preComp).getMaxOccurs();

        // maxOccurs of -1 means unbounded.
        if (maxOccurs != XSElementParticle.UNBOUNDED) {
          maxOccurStr = String.valueOf(maxOccurs);
        }

        // 1 is the XML Schema default for both bounds, so it is omitted. For example min 0 and max
        // -1 give minOccurs="0" maxOccurs="unbounded".
        if (minOccurs != 1) {
          buf.append(composeAttribute("minOccurs", String.valueOf(minOccurs)));
        }

        if (maxOccurs != 1) {
          buf.append(composeAttribute("maxOccurs", maxOccurStr));
        }
      }

      // A typed element has no inline content, so it is self-closed and marked empty. Untyped
      // elements stay open for the nested type, which createEndTags closes.
      if (typeQName != null) {
        buf.append("/>");
      } else {
        buf.append('>');
      }
    }
    tags.add(buf.toString());

    if (typeQName != null) {
      tags.setEmptyTag(true);
    }
    return tags;
  }

  /**
   * @param component The component to be coded.
   * @param context   A context used by the coder.
   * @return Tags the end tag for the specified component.
   */
  public ITags createEndTags(Object component, IContext context) {
    ITags tags = getTags(context);

    tags.add(composeEndTag("xsd:element"));
    return tags;
  }
}
