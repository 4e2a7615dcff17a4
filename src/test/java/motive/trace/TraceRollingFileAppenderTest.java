/*
 * Drives TraceRollingFileAppender and TraceAuxLayout through properties-based configuration in a
 * temporary folder. Checks the header line, appending versus backing up at start, size rollover
 * with timestamp-suffixed backups and a cap on backups, and error reporting when the file cannot
 * be reopened. Also checks that buffered events are released by FlushLevel. configure builds the
 * properties, backups lists the rolled files and read returns the file text.
 */
package motive.trace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** log4j.propertiesの形で設定したTraceRollingFileAppender + TraceAuxLayoutのテスト. */
public class TraceRollingFileAppenderTest {

  /**
   * Appears at the top of a log opened at configuration time, and is absent from a file begun by
   * size rollover.
   */
  private static final String HEADER =
      "=======================|START| Motive Tracing =================================" + System.lineSeparator();

  /** 1KBを超える1行分のメッセージ. */
  private static final String LONG = new String(new char[1100]).replace('\0', 'x');

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void reset() {
    LogManager.resetConfiguration();
    TraceLogger.clearThreadEntryPoint();
    TraceLogger.clearEntryPointLevel("batch");
  }

  /** rootをWARNとし、fileへのappenderをclass名で指定してlog4jを設定する. options は key, value の順. */
  private Logger configure(File file, String... options) {
    Properties p = new Properties();
    p.setProperty("log4j.rootLogger", "WARN, trace");
    p.setProperty("log4j.appender.trace", "motive.trace.TraceRollingFileAppender");
    p.setProperty("log4j.appender.trace.File", file.getPath());
    p.setProperty("log4j.appender.trace.layout", "motive.trace.TraceAuxLayout");
    // Options are consumed in key/value pairs, so an odd count throws
    // ArrayIndexOutOfBoundsException on the last key.
    for (int i = 0; i < options.length; i += 2) {
      p.setProperty("log4j.appender.trace." + options[i], options[i + 1]);
    }
    Logger logger = TraceLogger.getLogger("trace.test");
    PropertyConfigurator.configure(p);
    return logger;
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** fileのbackupを名前順に返す. */
  private static String[] backups(File file) {
    // The prefix includes the trailing dot, so the live log is excluded. The fixed-width timestamp
    // suffixes make name order match time order.
    String[] names = file.getParentFile().list((dir, name) -> name.startsWith(file.getName() + "."));
    Arrays.sort(names);
    return names;
  }

  @Test
  public void appendsHeaderAndEntryPointLinesBelowExistingLog() throws Exception {
    File log = tmp.newFile("trace.log");
    Files.write(log.toPath(), "old line\n".getBytes(StandardCharsets.UTF_8));
    // RollAtStart false keeps the existing text and writes the header below it, as the zero backup
    // count confirms.
    Logger logger = configure(log, "RollAtStart", "false");
    TraceLogger.setEntryPointLevel("batch", Level.DEBUG);
    TraceLogger.setThreadEntryPoint("batch");
    logger.debug("traced");
    logger.error("failed", new IllegalStateException("boom"));

    String content = read(log);
    String[] lines = content.split(System.lineSeparator());
    assertTrue(content.startsWith("old line\n" + HEADER));
    String thread = Thread.currentThread().getName();
    // This is the first event after the old line and the header, written at DEBUG despite the WARN
    // root because the thread is in entry point "batch".
    assertTrue(lines[2].matches(" \\|\\d+\\|DEBUG\\|trace\\.test\\|" + thread + "\\|batch\\|traced"));
    assertTrue(lines[3].endsWith("|ERROR|trace.test|" + thread + "|batch|failed"));
    assertEquals("java.lang.IllegalStateException: boom", lines[4]);
    // A limit of -1 keeps trailing empty pieces, so pieces minus one counts occurrences: "boom"
    // appears only in the exception line.
    assertEquals(1, content.split("boom", -1).length - 1);
    assertEquals(0, backups(log).length);
  }

  @Test
  public void rollAtStartBacksUpOnlyNonEmptyLog() throws Exception {
    File log = tmp.newFile("trace.log");
    Files.write(log.toPath(), "old line\n".getBytes(StandardCharsets.UTF_8));
    // With RollAtStart left unset, the non-empty log is moved to a backup with a 14-digit suffix,
    // and the new file starts with the header.
    configure(log).warn("new");
    String[] backups = backups(log);
    assertEquals(1, backups.length);
    assertTrue(backups[0].matches("trace\\.log\\.\\d{14}"));
    assertEquals("old line\n", read(new File(log.getParentFile(), backups[0])));
    String content = read(log);
    assertTrue(content.startsWith(HEADER));
    assertFalse(content.contains("old line"));

    LogManager.resetConfiguration();
    File empty = new File(tmp.newFolder(), "trace.log");
    assertTrue(empty.createNewFile());
    // A fresh folder keeps the earlier backup out of the count, and a zero-length log gets no
    // backup at start.
    configure(empty).warn("new");
    assertEquals(0, backups(empty).length);
    assertTrue(read(empty).startsWith(HEADER));
  }

  @Test
  public void sizeRolloverKeepsNewestBackups() throws Exception {
    File log = new File(tmp.getRoot(), "trace.log");
    Logger logger = configure(log, "MaxFileSize", "1KB", "MaxBackupIndex", "2",
        "SuffixFormat", "yyyyMMddHHmmssSSS");
    // 各行が1KBを超えるので、2行目からは書き込みの前に毎回rolloverする.
    for (int i = 1; i <= 5; i++) {
      logger.warn("line " + i + " " + LONG);
      // The pause keeps the millisecond suffixes distinct, so no backup name repeats.
      Thread.sleep(5);
    }
    String[] backups = backups(log);
    assertEquals(2, backups.length);
    // The files holding messages 1 and 2 were dropped once the cap of two was exceeded, leaving
    // message 3 in the older backup and message 4 in the newer one.
    assertTrue(read(new File(tmp.getRoot(), backups[0])).contains("|line 3 "));
    assertTrue(read(new File(tmp.getRoot(), backups[1])).contains("|line 4 "));
    String content = read(log);
    assertTrue(content.contains("|line 5 "));
    assertFalse(content.contains(HEADER));
  }

  @Test
  public void maximumFileSizeInBytesAndNegativeBackupCountKeepsNone() throws Exception {
    File log = new File(tmp.getRoot(), "trace.log");
    // MaximumFileSize is a byte count. The header plus the first event already pass 100 bytes, so
    // the second event rolls over, and MaxBackupFiles -1 keeps no backup.
    Logger logger = configure(log, "MaximumFileSize", "100", "MaxBackupFiles", "-1");
    logger.warn("first");
    logger.warn("second");
    assertArrayEquals(new String[0], backups(log));
    String content = read(log);
    assertTrue(content.endsWith("|second" + System.lineSeparator()));
    assertFalse(content.contains("first"));
  }

  @Test
  public void failedReopenAtRolloverIsReportedAndLaterEventsDoNotThrow() throws Exception {
    File dir = tmp.newFolder("logs");
    File log = new File(dir, "trace.log");
    Logger logger = configure(log, "MaximumFileSize", "100");
    logger.warn("first");
    // ディレクトリをファイルに置き換え、rollover時にログファイルを開き直せなくする.
    assertTrue(log.delete() && dir.delete() && dir.createNewFile());
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setErr(new PrintStream(captured, true));
    try {
      // Neither call may throw. The failure is expected on stderr, naming the log path.
      logger.warn("second");
      logger.warn("third");
    } finally {
      System.setErr(err);
    }
    assertTrue(captured.toString().contains(log.getPath()));
  }

  @Test
  public void flushLevelFlushesUnbufferedEvents() throws Exception {
    File log = new File(tmp.getRoot(), "trace.log");
    Logger logger = configure(log, "ImmediateFlush", "false", "FlushLevel", "ERROR");
    logger.warn("held");
    // ImmediateFlush is off and WARN is below FlushLevel ERROR, so nothing, not even the header,
    // has reached the file yet.
    assertEquals(0, log.length());
    // The ERROR event flushes itself together with everything held before it.
    logger.error("flushed");
    String content = read(log);
    assertTrue(content.startsWith(HEADER));
    assertTrue(content.contains("|held" + System.lineSeparator()));
    assertTrue(content.contains("|flushed"));

    // FlushLevelの既定値はALLなので、すべてのeventでflushされる.
    LogManager.resetConfiguration();
    File always = new File(tmp.newFolder(), "trace.log");
    configure(always, "ImmediateFlush", "false").warn("held");
    assertTrue(read(always).contains("|held"));
  }
}
