package com.sap.conn.jco.server;

/**
 * Told about errors thrown inside a server.
 */
public interface JCoServerErrorListener {

  /**
   * Gets Error throwables only; exceptions go to JCoServerExceptionListener.
   */
  void serverErrorOccurred(JCoServer server, String connectionID, JCoServerContext serverCtx, Error error);
}
