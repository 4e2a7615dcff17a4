/*
 * Checks the layout's output. A leading " |" is followed by timestamp, level, logger name, thread
 * name, entry point and message, all joined by "|". Then comes one line for each row of the
 * throwable's string form, and every line ends in Layout.LINE_SEP.
 */
package motive.trace;

import static org.junit.Assert.assertEquals;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

/** TraceAuxLayoutの書式のテスト. */
public class TraceAuxLayoutTest {

  @After
  public void reset() {
    TraceLogger.clearThreadEntryPoint();
  }

  @Test
  public void formatsOneLineThenThrowableLines() {
    Logger logger = TraceLogger.getLogger("test.layout");
    String thread = Thread.currentThread().getName();
    TraceAuxLayout layout = new TraceAuxLayout();

    // No entry point is set on this thread yet, so that field prints as "null".
    LoggingEvent plain = new LoggingEvent(null, logger, Level.INFO, "hello", null);
    assertEquals(" |" + plain.timeStamp + "|INFO|test.layout|" + thread + "|null|hello" + Layout.LINE_SEP,
        layout.format(plain));

    // With the entry point set, the same field reads "batch". The error event adds the stack trace
    // rows below the message line.
    TraceLogger.setThreadEntryPoint("batch");
    LoggingEvent failed = new LoggingEvent(null, logger, Level.ERROR, "failed", new IllegalStateException("boom"));
    StringBuilder expected = new StringBuilder(" |" + failed.timeStamp + "|ERROR|test.layout|" + thread + "|batch|failed");
    for (String line : failed.getThrowableStrRep()) {
      expected.append(Layout.LINE_SEP).append(line);
    }
    assertEquals(expected + Layout.LINE_SEP, layout.format(failed));
  }
}
