package com.wm.app.log;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Holds the log settings and makes the producer that log lines are written to.
 */
public class JournalLogManager {

  private final Properties props;

  JournalLogManager(Properties props) {
    this.props = props;
  }

  /**
   * The producer: the top logger of the program's loggers.
   */
  public Object createProducer() {
    return Logger.getLogger("IS");
  }
}
