package com.wm.xsd.component;

import com.wm.xsd.graph.XSNode;

import java.util.List;

/**
 * The content of a complex type: simple or complex, with its attribute declarations.
 */
public abstract class XSContentType implements XSNode {
  protected List _attributes;

  public XSAttribute[] getAttributeDeclarations() {
    // A new array on each call, in the order the attributes were added; changing it leaves the
    // declarations as they are.
    XSAttribute[] attributes = new XSAttribute[_attributes.size()];
    _attributes.toArray(attributes);
    return attributes;
  }

  void addAttribute(XSAttribute attribute) {
    _attributes.add(attribute);
  }

  public abstract boolean isComplexContent();
}
