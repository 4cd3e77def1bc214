package com.sap.conn.jco;

/**
 * Receives the trace messages of the connector.
 */
public interface JCoTraceListener {

  /**
   * Called for each trace message, with the level it was issued at.
   */
  void trace(int traceLevel, String message);
}
