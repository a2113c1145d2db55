package com.wm.xsd.component;

import com.wm.xsd.graph.XSNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Complex content: a sequence of element particles, then the attributes.
 */
public class XSComplexContent extends XSContentType {
  private List    _particles = new ArrayList();
  private boolean _mixed;

  XSComplexContent(boolean mixed) {
    _mixed      = mixed;
    // The attribute list belongs to XSContentType and starts empty here.
    _attributes = new ArrayList();
  }

  public boolean isMixed() {
    return _mixed;
  }

  void addParticle(XSElementParticle particle) {
    _particles.add(particle);
  }

  /**
   * The particles come first, then the attributes.
   */
  public XSNode[] edges() {
    // This order is what XSDWriter relies on: it wraps the leading particles in one xsd:sequence
    // and writes the attributes after it.
    List c = new ArrayList(_particles);
    c.addAll(_attributes);
    XSNode[] edges = new XSNode[c.size()];
    c.toArray(edges);
    return edges;
  }

  public boolean isComplexContent() {
    return true;
  }
}
