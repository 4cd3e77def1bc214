package com.sap.conn.jco;

/**
 * A function with its parameter lists, to be executed on a destination or handled by a server.
 */
public interface JCoFunction {

  String getName();

  JCoParameterList getImportParameterList();

  JCoParameterList getExportParameterList();

  JCoParameterList getChangingParameterList();

  JCoParameterList getTableParameterList();

  AbapException[] getExceptionList();

  AbapException getException(String key);

  /**
   * A plain call, without a TID. AbapFunction routes it through the three-argument form, with tid
   * and queueName both null.
   */
  void execute(JCoDestination destination) throws JCoException;

  /** A transactional call (tRFC) under the given TID. */
  void execute(JCoDestination destination, String tid) throws JCoException;

  /** A transactional call in the given queue (qRFC). */
  void execute(JCoDestination destination, String tid, String queueName) throws JCoException;
}
