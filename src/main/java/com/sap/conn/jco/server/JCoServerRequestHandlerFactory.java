package com.sap.conn.jco.server;

/**
 * Call handler factory that works on requests instead of functions.
 */
public interface JCoServerRequestHandlerFactory extends JCoServerCallHandlerFactory {

  /** The handler of the function's requests, or null when the server does not provide it. */
  JCoServerRequestHandler getCallHandler(JCoServerContext serverCtx, String functionName);
}
