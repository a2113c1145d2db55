package com.wm.app.log.impl.sc;

import java.util.Hashtable;

import org.apache.log4j.Level;

/**
 * The consumer of the server's log lines. It keeps the level filter set for each logger named in the
 * logging settings.
 */
public class SCLogConsumer {

  /**
   * Hashtable rejects null keys and values, so a null logger name or level throws.
   */
  private final Hashtable<String, Level> filters = new Hashtable<String, Level>();

  public void setFilter(String loggerName, Level level) {
    filters.put(loggerName, level);
  }

  public void removeFilter(String loggerName) {
    filters.remove(loggerName);
  }

}
