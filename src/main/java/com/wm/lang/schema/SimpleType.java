package com.wm.lang.schema;

import com.wm.xsd.graph.XSNode;

/**
 * A simple type: the datatypes of com.wm.lang.schema.datatypev2 (version "dtVersion2") and of
 * com.wm.lang.schema.datatype (version 1).
 */
public abstract class SimpleType extends ContentType implements XSNode {

  protected SimpleType(String name) {
    super(name);
  }

  /**
   * Always SIMPLE, so BuilderImpl builds a string field that keeps this type as its content type.
   */
  public int getType() {
    return SIMPLE;
  }

  /**
   * "dtVersion2" for the datatypev2 classes.
   */
  public abstract String getVersion();

  /**
   * A node of the XSD writer's graph. It has no edges: the writer reads the facets of a datatype.
   */
  public XSNode[] edges() {
    // A new empty array on every call.
    return new XSNode[0];
  }
}
