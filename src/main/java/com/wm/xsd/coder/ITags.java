package com.wm.xsd.coder;

/**
 * The tags that the coders write, in document order.
 */
public interface ITags {

  /**
   * Appends one tag.
   */
  void add(String tag);

  /**
   * Marks the start tags just written as complete elements: the component gets no end tags and
   * its edges are not coded.
   */
  void setEmptyTag(boolean emptyTag);
}
