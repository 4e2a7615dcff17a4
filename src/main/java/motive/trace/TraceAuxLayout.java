/*
 * Formats each log4j event as one line that starts with " |" and holds these pipe-separated
 * fields: timestamp in epoch milliseconds, level, logger name, thread name, the "entryPoint" MDC
 * value set through TraceLogger, and the message. Any stack-trace lines follow, each ending with
 * the platform line separator.
 */
package motive.trace;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class TraceAuxLayout
    extends Layout {

  /** traceのauxLog用のLayoutの実装.
   *  timeStamp、level、logger名、thread名、entryPoint、messageを'|'区切りで出力し、
   *  throwableがあればその内容を続けて出力する.
   *
   * @param e 出力するイベント
   * @return 整形した文字列
   * @see org.apache.log4j.Layout
   */
  public String format(LoggingEvent e) {
    StringBuffer sb = new StringBuffer(" |");
    sb.append(e.timeStamp);
    sb.append('|');
    sb.append(e.getLevel());
    sb.append('|');
    sb.append(e.getLoggerName());
    sb.append('|');
    sb.append(e.getThreadName());
    sb.append('|');
    // Appends "null" when the current thread has no entry point set.
    sb.append(e.getMDC("entryPoint"));
    sb.append('|');
    sb.append(e.getMessage());
    sb.append(Layout.LINE_SEP);
    String []strings = e.getThrowableStrRep();
    if (null != strings) {
      for (int i = 0; i < strings.length; i++) {
        sb.append(strings[i]);
        sb.append(Layout.LINE_SEP);
      }
    }
    return sb.toString();
  }

  /**
   *   throwableはこのLayout自身が出力する.
   */
  public boolean ignoresThrowable() {
    // Returning false tells the appender that this layout already printed the throwable, so the
    // appender does not write it a second time.
    return false;
  }
  
  public void activateOptions() {
  }
  
}
