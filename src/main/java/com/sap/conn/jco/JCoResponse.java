package com.sap.conn.jco;

/**
 * The response part of a function call.
 */
public interface JCoResponse {

  /**
   * Walks the fields of the response's parameters in turn.
   */
  JCoParameterFieldIterator getParameterFieldIterator();
}
