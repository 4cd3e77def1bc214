package com.sap.conn.jco.server;

/**
 * The server and connection that a call arrives on, given to the handlers.
 */
public interface JCoServerContext {

  JCoServer getServer();

  String getConnectionID();

  /** The session of a stateful connection, otherwise null. */
  String getSessionID();
}
