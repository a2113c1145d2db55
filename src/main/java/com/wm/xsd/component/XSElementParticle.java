package com.wm.xsd.component;

import com.wm.xsd.graph.XSNode;

/**
 * An element in a content model with its occurrences.
 */
public class XSElementParticle implements XSNode {
  /**
   * Sentinel for maxOccurs. Test for it before any numeric comparison, since -1 is below every
   * real bound.
   */
  public static final int UNBOUNDED = -1;

  private XSElement _element;
  private int       _minOccurs;
  private int       _maxOccurs;

  XSElementParticle(XSElement element, int minOccurs, int maxOccurs) {
    _element   = element;
    _minOccurs = minOccurs;
    _maxOccurs = maxOccurs;
  }

  public int getMinOccurs() {
    return _minOccurs;
  }

  /**
   * @return the upper bound, UNBOUNDED (-1) for none.
   */
  public int getMaxOccurs() {
    return _maxOccurs;
  }

  public XSNode[] edges() {
    // The particle's only edge is its element, which carries the name and type.
    return new XSNode[] {_element};
  }
}
