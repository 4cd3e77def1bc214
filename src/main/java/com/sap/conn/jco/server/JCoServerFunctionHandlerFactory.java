package com.sap.conn.jco.server;

/**
 * Gives the handler of each function that a server receives.
 */
public interface JCoServerFunctionHandlerFactory extends JCoServerCallHandlerFactory {

  /** The handler of the function, or null when the server does not provide it. */
  JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, String functionName);
}
