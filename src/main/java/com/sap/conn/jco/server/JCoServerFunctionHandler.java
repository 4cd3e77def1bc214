package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;

/**
 * Handles one function call: reads the imports and fills the exports and tables, or raises an ABAP exception.
 */
public interface JCoServerFunctionHandler {

  /**
   * An AbapException thrown here goes back to the caller as the call's ABAP exception.
   */
  void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException;
}
