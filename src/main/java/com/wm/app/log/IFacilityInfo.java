/*
 * Declares what a log facility reports to logging: its bundle name, code, description, product and
 * logger ids, enabled state, and lists of product ids.
 */
package com.wm.app.log;

import java.util.ArrayList;

/**
 * What the logging system asks of a log facility.
 */
public interface IFacilityInfo {

  public String getBundleName();

  public int getFacilityCode();

  public String getFacilityDescription();

  public String getProductId();

  public String getLoggerId();

  public String getLoggerId(int facility);

  public boolean isEnabled();

  public ArrayList<String> getISProductIDs();

  public ArrayList<String> getBasisComponentProductIDs();
}
