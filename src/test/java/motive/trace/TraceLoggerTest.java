/*
 * Tests that getLogger hands out TraceLogger instances, the same objects plain Logger.getLogger
 * returns, while the root stays a plain Logger. A level registered for an entry point lowers a
 * logger's effective level only on a thread tagged with it, and only when it is more verbose. Also
 * covers the registry's OFF default, its read-only view and removal.
 */
package motive.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

/** TraceLoggerのentry point単位のレベル制御のテスト. */
public class TraceLoggerTest {

  /** log4jの設定、スレッドのentry point、entry pointのレベル登録を元に戻す. */
  @After
  public void reset() {
    LogManager.resetConfiguration();
    TraceLogger.clearThreadEntryPoint();
    // The names are copied first because the view reflects removals, as entryPointLevelRegistry
    // shows, so clearing entries would change it while iterating.
    for (Object entryPoint : new ArrayList<Object>(TraceLogger.getThreadEntryPointNames())) {
      TraceLogger.clearEntryPointLevel((String) entryPoint);
    }
  }

  @Test
  public void getLoggerGivesTraceLoggersButRootStaysPlain() {
    assertTrue(TraceLogger.getLogger("test.byName") instanceof TraceLogger);
    assertTrue(TraceLogger.getLogger(TraceLoggerTest.class) instanceof TraceLogger);
    assertSame(TraceLogger.getLogger(TraceLoggerTest.class), Logger.getLogger(TraceLoggerTest.class));
    assertFalse(TraceLogger.getRootLogger() instanceof TraceLogger);
    assertSame(Logger.getRootLogger(), TraceLogger.getRootLogger());
  }

  @Test
  public void entryPointWidensCategoryLevelOnItsThreadOnly() throws Exception {
    final Logger logger = TraceLogger.getLogger("test.widen");
    logger.setLevel(Level.WARN);
    TraceLogger.setEntryPointLevel("batch", Level.DEBUG);
    // Starts as true, so the assertion below fails unless the other thread actually stored false.
    final boolean[] otherThreadDebug = {true};
    // MDCは生成時に親スレッドから引き継がれるので、entry pointを設定する前にスレッドを作る.
    Thread other = new Thread(() -> otherThreadDebug[0] = logger.isDebugEnabled());

    TraceLogger.setThreadEntryPoint("batch");
    assertTrue(logger.isDebugEnabled());
    // The registered DEBUG is finer than the category's WARN, so it wins on this thread.
    assertEquals(Level.DEBUG, logger.getEffectiveLevel());
    other.start();
    other.join();
    // The other thread ran while this one was still tagged, so false here shows the widening is
    // per-thread.
    assertFalse(otherThreadDebug[0]);

    TraceLogger.clearThreadEntryPoint();
    assertFalse(logger.isDebugEnabled());
    assertEquals(Level.WARN, logger.getEffectiveLevel());
  }

  @Test
  public void entryPointNeverNarrowsCategoryLevel() {
    Logger logger = TraceLogger.getLogger("test.narrow");
    logger.setLevel(Level.DEBUG);
    // An entry point with no registered level leaves the category level as it is.
    TraceLogger.setThreadEntryPoint("unregistered");
    assertEquals(Level.DEBUG, logger.getEffectiveLevel());
    // ERROR is coarser than the category's DEBUG, so the effective level stays DEBUG.
    TraceLogger.setEntryPointLevel("quiet", Level.ERROR);
    TraceLogger.setThreadEntryPoint("quiet");
    assertEquals(Level.DEBUG, logger.getEffectiveLevel());
  }

  @Test
  public void entryPointLevelRegistry() {
    assertEquals(Level.OFF, TraceLogger.getEntryPointLevel("a"));
    TraceLogger.setEntryPointLevel("a", Level.INFO);
    TraceLogger.setEntryPointLevel("b", Level.DEBUG);
    assertEquals(Level.INFO, TraceLogger.getEntryPointLevel("a"));
    Collection names = TraceLogger.getThreadEntryPointNames();
    assertEquals(new HashSet<Object>(Arrays.asList("a", "b")), new HashSet<Object>(names));
    assertThrows(UnsupportedOperationException.class, () -> names.remove("a"));

    TraceLogger.clearEntryPointLevel("a");
    // Passing null removes the entry just like clearEntryPointLevel. The earlier view is now
    // empty, so it tracks the registry rather than a snapshot.
    TraceLogger.setEntryPointLevel("b", null);
    assertEquals(Level.OFF, TraceLogger.getEntryPointLevel("a"));
    assertEquals(Level.OFF, TraceLogger.getEntryPointLevel("b"));
    assertTrue(names.isEmpty());
  }
}
