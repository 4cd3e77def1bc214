package com.sap.conn.jco.server;

/**
 * Told about exceptions thrown inside a server.
 */
public interface JCoServerExceptionListener {

  /**
   * Gets exceptions only; errors go to JCoServerErrorListener.
   */
  void serverExceptionOccurred(JCoServer server, String connectionID, JCoServerContext serverCtx, Exception exception);
}
