package aero.sita.pts.commonx.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>Description: The Log class writes the transports' log lines, each with its time and level,
 * to the standard error stream.</p>
 */

public class Log {

  private static void write(String level, String msg, Throwable ex) {
    StringBuffer line = new StringBuffer();
    line.append(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())).append(' ').
        append(level).append(' ').append(msg);
    if (ex != null) {
      line.append(": ").append(ex);
    }
    System.err.println(line.toString());
  }

  public static void debug(String msg) {
    write("DEBUG", msg, null);
  }

  public static void info(String msg) {
    write("INFO ", msg, null);
  }

  public static void warn(String msg) {
    write("WARN ", msg, null);
  }

  public static void warn(String msg, Throwable ex) {
    write("WARN ", msg, ex);
  }

  public static void error(String msg) {
    write("ERROR", msg, null);
  }

  public static void error(String msg, Throwable ex) {
    write("ERROR", msg, ex);
  }

  /**
   * Logs the first len bytes of data, sixteen to a line, in hex and as text.
   */
  public static void hexDump(String title, byte[] data, int len) {
    StringBuffer dump = new StringBuffer(title);
    len = Math.min(len, data.length);
    for (int i = 0; i < len; i += 16) {
      StringBuffer text = new StringBuffer();
      dump.append(String.format("%n  %04x ", i));
      for (int j = i; j < i + 16; j++) {
        if (j < len) {
          dump.append(String.format(" %02x", data[j] & 0xff));
          text.append(data[j] >= 32 && data[j] < 127 ? (char) data[j] : '.');
        }
        else {
          dump.append("   ");
        }
      }
      dump.append("  ").append(text);
    }
    write("DEBUG", dump.toString(), null);
  }
}
