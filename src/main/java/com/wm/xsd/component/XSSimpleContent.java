package com.wm.xsd.component;

import com.wm.xsd.graph.XSNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Object that represents SimpleContent Content Type.
 */
public class XSSimpleContent extends XSContentType {

    private XSSimpleType _simpleType;

    /**
     * True if the SimpleType of this SimpleContent has attributes. This flag
     * is used by the coder to set the coding context.
     */
    private boolean _willHaveAttributes;

  /**
   * Create a simple content.
   * @param simpleType a SimpleType.
   */
  XSSimpleContent(XSSimpleType simpleType) {
    // The attribute list starts empty, so edges() and getAttributeDeclarations() work before any
    // attribute is added.
    _simpleType     = simpleType;
    _attributes     = new ArrayList();
    _willHaveAttributes = false; // initialize here when created.
  }

  public XSSimpleType getSimpleType() {
      return _simpleType;
  }

  public XSNode[] edges() {
    List nodes = new ArrayList();
    
    // The simple type is always the first edge, followed by the attributes in declaration order.
    // With no attributes there is exactly one edge.
    nodes.add(_simpleType);
    XSAttribute[] attributeDeclarations = getAttributeDeclarations();

    for (int i = 0; i < attributeDeclarations.length; i++) {
      nodes.add(attributeDeclarations[i]);
    }
     XSNode[] edges = new XSNode[nodes.size()];
     nodes.toArray(edges);
    return edges;
  }

  @Override
  public boolean isComplexContent() {
    return false;
  }

  public boolean willHaveAttributes() {
      return _willHaveAttributes;
  }

  /**
   * This flag is only stored here. It is not derived from the attribute list.
   */
  public void setWillHaveAttributes(boolean b) {
      _willHaveAttributes = b;
  }
}
