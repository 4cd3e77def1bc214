package com.sap.conn.jco;

/**
 * The metadata of a function, from which functions are created.
 */
public interface JCoFunctionTemplate {

  /**
   * Each call gives a new function with parameter lists of its own.
   */
  JCoFunction getFunction();

  /** All parameters of the function in one list. */
  JCoListMetaData getFunctionInterface();

  JCoRequest getRequest();
}
