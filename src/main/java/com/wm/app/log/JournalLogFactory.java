/*
 * Builds a JournalLogManager, handing the settings to its package-private constructor.
 */
package com.wm.app.log;

import java.util.Properties;

/**
 * Creates log managers.
 */
public class JournalLogFactory {

  public static JournalLogManager createManager(Properties props) {
    return new JournalLogManager(props);
  }
}
