package com.sap.conn.jco;

/**
 * Holds the metadata of functions and structures.
 */
public interface JCoRepository {

  String getName();

  /**
   * AbapRepository returns null, not an exception, when the structure is missing or inactive.
   */
  JCoRecordMetaData getRecordMetaData(String recordName) throws JCoException;

  /**
   * AbapRepository returns null for an unknown function.
   */
  JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException;

  /** A new function with empty parameter lists, or null when the repository does not know it. */
  JCoFunction getFunction(String functionName) throws JCoException;

  /** A new request with empty parameter lists, or null when the repository does not know the function. */
  JCoRequest getRequest(String functionName) throws JCoException;
}
