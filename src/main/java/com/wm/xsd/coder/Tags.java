package com.wm.xsd.coder;

import java.util.ArrayList;
import java.util.List;

/**
 * All the tags coded so far, and the empty-tag mark of the last start tags.
 */
class Tags implements ITags {
  private List    _tags = new ArrayList();
  /**
   * The writer clears this before each component's start tags, so only a mark set by that
   * component counts.
   */
  private boolean _emptyTag;

  public void add(String tag) {
    _tags.add(tag);
  }

  public void setEmptyTag(boolean emptyTag) {
    _emptyTag = emptyTag;
  }

  boolean isEmptyTag() {
    return _emptyTag;
  }

  /**
   * The size before a coder runs is where its new tags begin.
   */
  int size() {
    return _tags.size();
  }

  String get(int index) {
    return (String) _tags.get(index);
  }
}
