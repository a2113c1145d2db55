package com.wm.util;

import com.wm.app.log.JournalLogHandler;

import java.text.DecimalFormat;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Static logging facade over log4j. A line is given by a message id and a facility code; its
 * text is the entry "facility.id" of the bundle that FacilityInfo names for the facility,
 * formatted with the arguments. A facility logs under the log4j logger "IS." plus its logger
 * id (for example "IS.SERVER.ISS.0036"), so levels set by FacilityInfo.setSettings apply to it.
 * Numeric levels: 0 off, 1 fatal, 2 error, 3 warning, 4 info, 5 debug, 6 and above trace.
 */
public class JournalLogger {

  /** The configuration directory, where loggers.cnf is kept. */
  public static String _configDir = Config.getProperty("config", "watt.server.config.dir");

  private static final String TOP = "IS";
  /**
   * Four digits with leading zeros: facility 36 gives the logger IS.SERVER.0036.
   */
  private static final DecimalFormat FMT = new DecimalFormat("0000");

  /**
   * The getters return these tables themselves, not copies, so whatever a caller puts in is seen
   * by every caller.
   */
  private static final Hashtable components = new Hashtable();
  private static final Hashtable componentFacilities = new Hashtable();
  private static final Hashtable componentBundles = new Hashtable();

  private static boolean initialized;

  static {
    // Levels from loggers.cnf apply from class load, before init runs. init applies them again.
    FacilityInfo.applyLoggersFile();
  }

  public static boolean isInitialized() {
    return initialized;
  }

  /**
   * Sends the lines of the producer (a log4j logger) to the handler, and applies the levels of
   * loggers.cnf in the configuration directory.
   */
  public static synchronized void init(Object producer, JournalLogHandler handler, Object options) {
    // A producer that is not a log4j Logger, including null, falls back to the top logger IS.
    Logger top = producer instanceof Logger ? (Logger) producer : Logger.getLogger(TOP);
    if (handler != null) {
      top.addAppender(handler);
    }
    FacilityInfo.initFacilityDescriptions();
    FacilityInfo.applyLoggersFile();
    // Set only after both the descriptions and the loggers file have been handled.
    initialized = true;
  }

  /** Component code to description. */
  public static Hashtable getComponents() {
    return components;
  }

  /** Component code to a table of facility code to description. */
  public static Hashtable getComponentFacilities() {
    return componentFacilities;
  }

  /** Component code to the name of its facility bundle. */
  public static Hashtable getComponentBundles() {
    return componentBundles;
  }

  /**
   * A level by name (as "Debug" or "WARN") or by number; an unknown name gives INFO.
   */
  public static Level getLogLevel(String level) {
    try {
      // A number goes through toLevel: "3" gives WARN, "9" gives TRACE, "-1" gives OFF. A null
      // level throws NullPointerException.
      return toLevel(Integer.parseInt(level.trim()));
    } catch (NumberFormatException e) {
      // Names are upper-cased first, so "Debug" and "DEBUG" both give DEBUG.
      return Level.toLevel(level.trim().toUpperCase(), Level.INFO);
    }
  }

  /**
   * Sets the level of the program's top logger.
   */
  public static void setLevel(Level level) {
    Logger.getLogger(TOP).setLevel(level);
  }

  public static Level toLevel(int level) {
    // Clamps the number to 0..6, so any value at or below 0 is OFF and any value above 5 is TRACE.
    switch (level <= 0 ? 0 : Math.min(level, 6)) {
      case 0: return Level.OFF;
      case 1: return Level.FATAL;
      case 2: return Level.ERROR;
      case 3: return Level.WARN;
      case 4: return Level.INFO;
      case 5: return Level.DEBUG;
      default: return Level.TRACE;
    }
  }

  /**
   * The log4j logger of a facility.
   */
  public static Logger getLogger(int facility) {
    // A negative facility, or one FacilityInfo does not know, gets a logger named after its
    // number.
    FacilityInfo fi = facility < 0 ? null : FacilityInfo.lookup(facility);
    return Logger.getLogger(TOP + "." + (fi == null ? "SERVER." + FMT.format(facility) : fi.getLoggerId()));
  }

  /**
   * The text of a message: the facility bundle's entry formatted with the arguments, or the key
   * and the arguments where there is no such entry.
   */
  public static String getMessage(int msgId, int facility, Object... args) {
    FacilityInfo fi = facility < 0 ? null : FacilityInfo.lookup(facility);
    // The bundle key is the facility, then the id: facility 36 with message 12 looks up "36.12".
    // The empty default means the key stands as the text when there is no entry.
    return new LocalizedMessage(fi == null ? null : fi.getBundleName(), facility + "." + msgId, "", args, null)
        .getLocalizedMessage();
  }

  /**
   * Writes the line unless the facility is turned off (FacilityInfo.disableFacility) or the
   * level is below its logger's.
   */
  private static void log(Level level, int msgId, int facility, Object[] args) {
    FacilityInfo fi = facility < 0 ? null : FacilityInfo.lookup(facility);
    Logger logger = getLogger(facility);
    // Both checks run before the message is formatted, so lines that are not written cost no
    // bundle lookup.
    if ((fi == null || fi.isEnabled()) && logger.isEnabledFor(level)) {
      // Only a sole Throwable argument goes to log4j as the cause. Beside other arguments it
      // appears only in the text.
      Throwable t = args != null && args.length == 1 && args[0] instanceof Throwable ? (Throwable) args[0] : null;
      logger.log(level, getMessage(msgId, facility, args), t);
    }
  }

  public static boolean isLogEnabledDebug(int msgId, int facility) {
    // msgId does not affect the answer. Only the level of the facility's logger counts.
    return getLogger(facility).isEnabledFor(Level.DEBUG);
  }

  /**
   * Debug lines of any detail level (1 and up) are logged at DEBUG.
   */
  public static boolean isLogEnabledDebugPlus(int level, int msgId, int facility) {
    // Neither level nor msgId changes the answer.
    return getLogger(facility).isEnabledFor(Level.DEBUG);
  }

  public static void logCritical(int msgId, int facility, Object... args) {
    log(Level.FATAL, msgId, facility, args);
  }

  public static void logError(int msgId, int facility, Object... args) {
    log(Level.ERROR, msgId, facility, args);
  }

  public static void logWarning(int msgId, int facility, Object... args) {
    log(Level.WARN, msgId, facility, args);
  }

  public static void logInfo(int msgId, int facility, Object... args) {
    log(Level.INFO, msgId, facility, args);
  }

  public static void log(int msgId, int facility, Object... args) {
    // Plain log writes at INFO.
    log(Level.INFO, msgId, facility, args);
  }

  public static void logDebug(int msgId, int facility, Object... args) {
    log(Level.DEBUG, msgId, facility, args);
  }

  public static void logDebugPlus(int level, int msgId, int facility, Object... args) {
    // The detail level is not used. Every such line goes at DEBUG.
    log(Level.DEBUG, msgId, facility, args);
  }
}
