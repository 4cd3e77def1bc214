package com.sap.conn.jco;

/**
 * Counts the calls, bytes and times of the connections it is attached to.
 */
public interface JCoThroughput {

  int getNumberOfCalls();

  long getTotalTime();

  long getMiddlewareTime();

  long getSerializationTime();

  long getDeserializationTime();

  long getApplicationTime();

  long getSentBytes();

  long getReceivedBytes();

  /**
   * Starts the counts and times afresh for the attached connections.
   */
  void reset();
}
