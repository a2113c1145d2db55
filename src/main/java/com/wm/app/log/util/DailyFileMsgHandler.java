/*
 * Writes each log event to a file for the event's day, switching files when an event's day differs
 * from the open one. The open writer and its name are shared by the synchronized append and close,
 * so a switch cannot interleave with a write.
 */
package com.wm.app.log.util;

import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogManager;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Writes log lines to one file a day. The date (yyyyMMdd) goes before the extension of the
 * path pattern, so "logs/client-.log" writes "logs/client-20260101.log".
 */
public class DailyFileMsgHandler extends JournalLogHandler {

  private final String pattern;
  private final boolean append;
  private String fileName;
  private Writer out;

  public DailyFileMsgHandler(JournalLogManager manager, String pathPattern, boolean append) {
    this.pattern = pathPattern;
    this.append = append;
    setLayout(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss,SSS} [%p] %m%n"));
  }

  /**
   * The file for the day of the given time.
   */
  public String getFileName(long time) {
    String day = new SimpleDateFormat("yyyyMMdd").format(new Date(time));
    int dot = pattern.lastIndexOf('.');
    int slash = Math.max(pattern.lastIndexOf('/'), pattern.lastIndexOf('\\'));
    // The day goes before the last dot only when that dot follows the last slash; in "logs.d/app"
    // the dot is in a folder name, so the day is appended.
    return dot > slash ? pattern.substring(0, dot) + day + pattern.substring(dot) : pattern + day;
  }

  protected synchronized void append(LoggingEvent event) {
    String name = getFileName(event.getTimeStamp());
    try {
      if (!name.equals(fileName)) {
        close();
        out = new FileWriter(name, append);
        // Set only after the open succeeds, so a failed open is retried on the next event.
        fileName = name;
      }
      out.write(getLayout().format(event));
      out.flush();
    } catch (IOException e) {
      errorHandler.error("Cannot write the log file " + name, e, 0);
    }
  }

  public synchronized void close() {
    if (out != null) {
      try {
        out.close();
      } catch (IOException e) {
      }
      out = null;
      fileName = null;
    }
  }
}
