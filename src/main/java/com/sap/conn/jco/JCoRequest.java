package com.sap.conn.jco;

/**
 * The request part of a function call.
 */
public interface JCoRequest {

  /**
   * Runs the call on the destination and returns the response part.
   */
  JCoResponse execute(JCoDestination destination) throws JCoException;

  JCoParameterFieldIterator getParameterFieldIterator();
}
