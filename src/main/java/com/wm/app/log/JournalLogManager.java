package com.wm.app.log;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Makes the producer that log lines are written to.
 */
public class JournalLogManager {

  /**
   * The settings are not read: the producer is always the program's top logger.
   */
  JournalLogManager(Properties props) {
  }

  /**
   * The producer: the top logger of the program's loggers.
   */
  public Object createProducer() {
    // log4j returns the same "IS" logger on every call, so all producers share its level and
    // appenders.
    return Logger.getLogger("IS");
  }
}
