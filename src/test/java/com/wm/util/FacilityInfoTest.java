/*
 * Tests facility lookup, enabling, and log-level settings by capturing what the IS logger emits.
 * Before each test, the journal logger's config directory is pointed at a fresh temp directory, so
 * loggers.cnf is read and written there, and an appender that records each line's level and
 * message is attached. tearDown detaches that appender, resets the IS level and the settings,
 * deletes the file and directory, restores the config directory and re-enables facility 36.
 */
package com.wm.util;

import static org.junit.Assert.*;

import com.wm.app.log.impl.sc.SCLogConsumer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FacilityInfoTest {

  /** Keeps the text of every line logged under "IS". */
  static class Lines extends AppenderSkeleton {
    final ArrayList<String> lines = new ArrayList<String>();

    protected void append(LoggingEvent e) {
      // Level plus rendered message, so assertions see the text after bundle lookup and argument
      // substitution.
      lines.add(e.getLevel() + " " + e.getRenderedMessage());
    }

    public void close() {
    }

    /**
     * No layout is used because append builds the text itself.
     */
    public boolean requiresLayout() {
      return false;
    }
  }

  Lines lines = new Lines();
  /**
   * Saved when the instance is built, before setUp replaces it, so tearDown can restore it.
   */
  String oldDir = JournalLogger._configDir;
  File dir;

  @Before
  public void setUp() throws Exception {
    dir = Files.createTempDirectory("cfg").toFile();
    JournalLogger._configDir = dir.getPath();
    Logger.getLogger("IS").addAppender(lines);
  }

  @After
  public void tearDown() {
    Logger.getLogger("IS").removeAppender(lines);
    Logger.getLogger("IS").setLevel(null);
    // Settings are reset before the file is deleted, because setSettings writes loggers.cnf into
    // dir.
    FacilityInfo.setSettings(settings(), new SCLogConsumer());
    new File(dir, "loggers.cnf").delete();
    dir.delete();
    JournalLogger._configDir = oldDir;
    FacilityInfo.enableFacility(36);
  }

  /**
   * Builds setSettings input with log settings turned on and the given entries as the facility
   * list.
   */
  static Values settings(String... facilityList) {
    return new Values(new Object[][] {{"logSettings", "true"}, {"facilityList", facilityList}});
  }

  /**
   * Finds a facility by code in the first component of getSettings output, or returns null if that
   * component lists no such code.
   */
  static Values facility(Values out, String code) {
    Values is = ((Values[]) out.get("Components"))[0];
    for (Values fac : (Values[]) is.get("Facs")) {
      if (code.equals(fac.getString("FacCode"))) {
        return fac;
      }
    }
    return null;
  }

  @Test
  public void lookUpFacilities() {
    FacilityInfo fi = FacilityInfo.lookup(36);
    assertEquals("com.wm.resources.B2BServMsgBundle", fi.getBundleName());
    assertEquals("ISS", fi.getProductId());
    assertEquals("SERVER.ISS.0036", fi.getLoggerId());
    assertEquals("SERVER.ISC.0006", fi.getLoggerId(6));
    // Code 500 resolves to the same entry as code 0.
    assertSame(FacilityInfo.lookup(0), FacilityInfo.lookup(500));
    assertNull(FacilityInfo.lookup(5));
    assertFalse(FacilityInfo.isValidCode(5));
    assertEquals("ART", FacilityInfo.getComponentId(114));
    JournalLogger.init(null, null, null);
    assertEquals("HTTP", FacilityInfo.lookup(42).getFacilityDescription());
  }

  @Test
  public void disabledFacilityLogsNothing() {
    FacilityInfo.disableFacility(36);
    assertFalse(FacilityInfo.lookup(36).isEnabled());
    // Message key 9 on facility 36 is dropped while the facility is disabled.
    JournalLogger.logError(9, 36, "h");
    assertTrue(lines.lines.isEmpty());
    FacilityInfo.enableFacility(36);
    JournalLogger.logError(9, 36, "h");
    // The text comes from message 9 of facility 36's bundle, with h filled in.
    assertEquals("[ERROR Ping Failed to server: h]", lines.lines.toString());
  }

  @Test
  public void loggersFileIsAppliedWhenTheLoggerStarts() throws Exception {
    // Threshold Info for logger SERVER.ISC.0064, written before init so init reads it.
    Files.write(new File(dir, "loggers.cnf").toPath(), "SERVER.ISC.0064=Info\n".getBytes());
    JournalLogger.init(null, null, null);
    JournalLogger.logDebug(1, 64, "d");
    JournalLogger.logInfo(1, 64, "i");
    // The debug line falls below Info; the info line has no bundle text, so it shows as
    // facility.key followed by its arguments.
    assertEquals("[INFO 64.1 [i]]", lines.lines.toString());
  }

  @Test
  public void setSettingsAppliesLevelsAndGetSettingsReadsThemBack() throws Exception {
    SCLogConsumer consumer = new SCLogConsumer();
    // Malformed entries broken and =Debug sit beside the one valid entry; only SERVER.0036 ends up
    // in loggers.cnf.
    Values in = settings("broken", "SERVER.0036=Error", "=Debug");
    in.put("watt.debug.level", "Warn");
    FacilityInfo.setSettings(in, consumer);
    JournalLogger.logInfo(10, 17, "h0");
    JournalLogger.logDebug(10, 36, "h1");
    JournalLogger.logError(11, 36, "h2");
    // Only the error on facility 36 gets through; the info on facility 17 and the debug on 36 are
    // filtered out.
    assertEquals("[ERROR Unknown Remote Host: h2]", lines.lines.toString());

    Properties p = new Properties();
    try (FileInputStream fin = new FileInputStream(new File(dir, "loggers.cnf"))) {
      p.load(fin);
    }
    // The short name SERVER.0036 is stored in its full form SERVER.ISS.0036.
    assertEquals("{SERVER.ISS.0036=Error}", p.toString());

    Values out = new Values();
    FacilityInfo.getSettings(null, out, Locale.ENGLISH);
    assertEquals("Error", facility(out, "0036").getString("Threshold"));
    assertEquals("JNDI", facility(out, "0036").getString("FacDesc"));
    // Code 5 is not a valid facility, so it is absent from the listing.
    assertNull(facility(out, "0005"));
    assertEquals("Warn", out.getString("DebugLevel"));

    FacilityInfo.setSettings(settings("SERVER.0036=Debug"), consumer);
    JournalLogger.logDebug(10, 36, "h3");
    // Lowering facility 36 to Debug lets this line through, second after h2.
    assertEquals("DEBUG Ping Server h3", lines.lines.get(1));
  }
}
