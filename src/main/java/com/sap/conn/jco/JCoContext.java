package com.sap.conn.jco;

/**
 * Keeps one connection of a destination for a sequence of calls between {@link #begin} and {@link #end}.
 */
public abstract class JCoContext {

  protected JCoContext() {
  }

  /**
   * Pair each begin with an end for the same destination. Only end declares JCoException.
   */
  public static void begin(JCoDestination destination) {
    JCoInterface.getRuntime().beginSequence(destination);
  }

  public static void end(JCoDestination destination) throws JCoException {
    JCoInterface.getRuntime().endSequence(destination);
  }

  public static boolean isStateful(JCoDestination destination) {
    return JCoInterface.getRuntime().isStateful(destination);
  }
}
