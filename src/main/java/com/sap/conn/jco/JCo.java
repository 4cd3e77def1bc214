package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.List;

/**
 * Static entry points of the connector: version, properties, trace, metadata and repositories built
 * in code, throughput and destination monitors.
 */
public final class JCo {

  /**
   * Private constructor: the class is used only through its static methods.
   */
  private JCo() {
  }

  public static String getVersion() {
    return JCoInterface.getRuntime().getVersion();
  }

  /** A runtime property, such as <code>jco.trace_level</code> or <code>jco.trace_path</code>. */
  public static String getProperty(String key) {
    return JCoInterface.getRuntime().getPropertyValue(key);
  }

  public static void setProperty(String key, String value) {
    JCoInterface.getRuntime().setPropertyValue(key, value);
  }

  /** Level 0 (off) to 10, and the directory of the trace file or <code>stdout</code>. */
  public static void setTrace(int level, String path) {
    JCoInterface.getRuntime().setRuntimeTrace(level, path);
  }

  public static int getTraceLevel() {
    return JCoInterface.getRuntime().getTraceLevel();
  }

  public static String getTracePath() {
    return JCoInterface.getRuntime().getTracePath();
  }

  public static void addTraceListener(JCoTraceListener listener) {
    JCoInterface.getRuntime().addTraceListener(listener);
  }

  public static void removeTraceListener(JCoTraceListener listener) {
    JCoInterface.getRuntime().removeTraceListener(listener);
  }

  public static JCoCustomRepository createCustomRepository(String name) {
    return JCoInterface.getRuntime().createCustomRepository(name);
  }

  public static JCoListMetaData createListMetaData(String name) {
    return JCoInterface.getRuntime().createListMetaData(name);
  }

  public static JCoRecordMetaData createRecordMetaData(String name) {
    return JCoInterface.getRuntime().createRecordMetaData(name);
  }

  /** The metadata given must be locked. */
  public static JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports,
                                                           JCoListMetaData changing, JCoListMetaData tables,
                                                           AbapException[] exceptions) {
    // The metadata must already be locked when passed in.
    return JCoInterface.getRuntime().createFunctionTemplate(name, imports, exports, changing, tables, exceptions, false);
  }

  public static JCoThroughput createThroughput() {
    return JCoInterface.getRuntime().createThroughput();
  }

  /** The IDs of the destinations in use. */
  public static List<String> getDestinationIDs() {
    return JCoInterface.getRuntime().getDestinationIDs();
  }

  public static JCoDestinationMonitor getDestinationMonitor(String destinationID) {
    return JCoInterface.getRuntime().getDestinationMonitor(destinationID);
  }
}
