package com.wm.xsd.graph;

/**
 * A node of the graph of schema components that the XSD writer walks: a component and the
 * components it holds.
 */
public interface XSNode {

  /**
   * @return the components below this one, in the order they are coded.
   */
  XSNode[] edges();
}
