/*
 * Configures log4j from example/log4j.properties, registers DEBUG for entry point "batch" and tags
 * the main thread with it. Debug output, an error with its throwable and enough filler to force
 * one rollover then reach the "trace" appender. After clearing the tag it shuts log4j down and
 * prints each file beside the log as either the log or a backup.
 */
import java.io.File;

import motive.trace.TraceLogger;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * TraceLoggerの利用例.
 * category levelはWARNだが、entry point "batch"に入ったスレッドではDEBUGまで出力される.
 */
public class TraceExample {

  public static void main(String[] args) {
    PropertyConfigurator.configure("example/log4j.properties");
    Logger logger = TraceLogger.getLogger(TraceExample.class);

    TraceLogger.setEntryPointLevel("batch", Level.DEBUG);
    TraceLogger.setThreadEntryPoint("batch");
    logger.debug("DEBUG under a WARN category, written for entry point batch");
    logger.error("failed with a throwable", new IllegalStateException("example failure"));
    // MaxFileSize=4KB なので、これで一度rolloverする.
    for (int i = 0; i < 50; i++) {
      logger.debug("filler line " + i + " to pass MaxFileSize and roll the log over");
    }
    TraceLogger.clearThreadEntryPoint();

    // The path is read from the root logger's "trace" appender before shutdown, because shutdown
    // closes every appender and leaves the files complete for listing.
    File log = new File(((FileAppender) Logger.getRootLogger().getAppender("trace")).getFile());
    LogManager.shutdown();
    for (File f : log.getAbsoluteFile().getParentFile().listFiles()) {
      System.out.println((f.getName().equals(log.getName()) ? "log:    " : "backup: ") + f);
    }
  }
}
