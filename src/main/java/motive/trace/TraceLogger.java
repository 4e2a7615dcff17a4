/*
 * Extends log4j's Logger so that a per-thread entry point can lower a logger's effective
 * threshold. setThreadEntryPoint tags a thread by storing a name in the log4j MDC.
 * setEntryPointLevel registers a level for that name in a static table shared by all instances.
 * getEffectiveLevel then combines the logger's configured level with the level registered for the
 * current thread's entry point. Loggers come from the static getLogger methods, which pass a
 * factory that builds TraceLogger instances.
 */
package motive.trace;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggerFactory;

/** motiveプロジェクト標準のtrace用loggerクラス.
 * 
 * log4j.Loggerを継承して作られているので、Loggerでできることは概ねtrace用のLoggerでも
 * 可能.
 * <p>
 * entryPoint毎の取得レベルの指定をMDCを用いて実装している.
 *
 */
public class TraceLogger
    extends Logger  {
  
  /** MDCでentryPoint名をマップするときに指定するMDC内部の名前.*/
  private static final String MDC_ENTRYPOINT_LOOKUP_KEY = "entryPoint";                     
  
  /** motiveプロジェクト標準のtraceLogger生成用のfactory.*/
  private static final LoggerFactory factory = new LoggerFactory() {
    public Logger makeNewLoggerInstance(String name) {
      return new TraceLogger(name);
    }
  };

  /**
   * 各エントリーポイントで何を出力するかを管理するためのKey Valueセット.
   * <p>
   * Key:エントリーポイントを表す文字列
   * Value:該当するエントリーポイントで出力するログのレベル.
   */
  private static Map entryPointToThreshold = new Hashtable();

  /**
   * エントリーポイントとして表現される処理に入ったときに、その処理名をスレッド毎に記憶する. 
   * スレッド単位とするが、すべてのlogger共通とする.
   * <p>
   * なお、一度登録すると、clearThreadEntryPoint()で解除するまでは無効にならない.
   * 
   * @param entryPoint エントリーポイントとして表現される文字列
   */
  public static void setThreadEntryPoint(String entryPoint) {
    MDC.put(MDC_ENTRYPOINT_LOOKUP_KEY,entryPoint);
  }

  
  /**
   * setThreadEntryPoint()で設定したentry pointの取得.
   * @return 現在のスレッドのentry point、未設定の場合はnull
   */
  public static String getThreadEntryPoint() {
    return (String)MDC.get(MDC_ENTRYPOINT_LOOKUP_KEY);
  }
  
  
  /**
   * entryPointとして登録されているスレッド情報を抹消する.
   */
  public static void clearThreadEntryPoint() {
    MDC.remove(MDC_ENTRYPOINT_LOOKUP_KEY);
  }

  /**
   * entry pointの取得閾値を設定する.
   * thresholdがnullの場合は設定をクリアする.
   * @param entryPoint
   * @param threshold
   */
  public static void setEntryPointLevel(String entryPoint, Level threshold) {
    if (null == threshold) {
      entryPointToThreshold.remove(entryPoint);
    } else {
      entryPointToThreshold.put(entryPoint, threshold);
    }
  }


  /**
   * 設定されたthread-local entry pointsの一覧取得.
   * @return 変更不可のentry point名の一覧
   */
  public static Collection getThreadEntryPointNames() {
    // Returns the names registered through setEntryPointLevel, not the names currently set on
    // threads; the set is a live view, so later registrations and removals show up in it.
    return Collections.unmodifiableSet(entryPointToThreshold.keySet());
  }

   /**
   * 設定されたentry pointの取得閾値の取得.
   * @param entryPoint
   * @return 設定されていない場合はLevel.OFF
   */
  public static Level getEntryPointLevel(String entryPoint) {
    Level answer = (Level) entryPointToThreshold.get(entryPoint);
    if (null != answer) {
      return answer;
    } else {
      // OFF has the highest integer value, so an unregistered entry point never lowers the
      // category level in getEffectiveLevel.
      return Level.OFF;
    }
  }

  /**
   * あらかじめ設定したthread-local entry pointの取得閾値に関する設定をクリアする.
   * @param entryPoint
   */
  public static void clearEntryPointLevel(String entryPoint) {
    entryPointToThreshold.remove(entryPoint);
  }
  
  
  /**
   * factoryから呼び出されるconstructor.
   */
  protected TraceLogger(String name)  {
    super(name);
  }

  
  
 /**
   * スレッドにentry pointが設定されている場合、そのレベルとoriginalレベルの
   * 低い方を有効レベルとする.
   */
  @Override
  public Level getEffectiveLevel() {
    Level categoryLevel = super.getEffectiveLevel();

    String entryPoint = getThreadEntryPoint();
    if (null == entryPoint) {
      // スレッドとして未設定の場合は
      return categoryLevel;
    }
    
    Level entryPointLevel = getEntryPointLevel(entryPoint);
    // A lower integer means more verbose, so the smaller value wins. Category WARN (30000) with
    // entry point DEBUG (10000) yields DEBUG, so that thread's debug output passes while other
    // threads stay at WARN.
    return Level.toLevel(Math.min(categoryLevel.toInt(),entryPointLevel.toInt()));
  }
  
  // ====================================================================================
  // 以降はLoggerの派生クラスのための拡張でTraceLoggerの実装
  // ====================================================================================
  
  public static Logger getLogger(String name) {
    // Looks up or creates the named logger in the default hierarchy using the TraceLogger factory;
    // if a logger of that name already exists, the hierarchy returns it as is.
    return Logger.getLogger(name,factory);
  }

  public static Logger getLogger(Class clazz) {
    return Logger.getLogger(clazz.getName(),factory);
  }

  public static Logger getRootLogger() {
    return Logger.getRootLogger();
  }


}
