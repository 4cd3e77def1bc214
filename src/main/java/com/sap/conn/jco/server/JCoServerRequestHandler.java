package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;

/**
 * Handles one function call as a request: reads the request's fields and fills the response that
 * goes back, or raises an ABAP exception.
 */
public interface JCoServerRequestHandler {

  /**
   * Results belong in the response, which is what goes back to the caller.
   */
  void handleRequest(JCoServerContext serverCtx, JCoRequest request, JCoResponse response) throws AbapException;
}
