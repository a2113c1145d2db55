package com.wm.util;

import java.util.ListResourceBundle;

/**
 * A list bundle of messages that belongs to a log facility.
 */
public abstract class B2BListResourceBundle extends ListResourceBundle {

  /**
   * The facility code of the messages.
   */
  public abstract int getFacility();
}
