package com.wm.app.log;

import com.wm.util.JournalLogger;

import org.apache.log4j.AppenderSkeleton;

/**
 * Receives the log lines of the program. Its filter level is one of JournalLogger's numeric
 * levels (0 off, 1 fatal, 2 error, 3 warning, 4 info, 5 debug, 6 and above trace): lines above
 * it are dropped.
 */
public abstract class JournalLogHandler extends AppenderSkeleton {

  public void setFilterLevel(int level) {
    // The number becomes a log4j threshold, so less severe events never reach append.
    setThreshold(JournalLogger.toLevel(level));
  }

  /**
   * A subclass must set a layout; DailyFileMsgHandler sets one in its constructor.
   */
  public boolean requiresLayout() {
    return true;
  }
}
