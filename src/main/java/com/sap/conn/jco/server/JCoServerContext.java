package com.sap.conn.jco.server;

/**
 * The server and connection that a call arrives on, given to the handlers.
 */
public interface JCoServerContext {

  JCoServer getServer();

  String getConnectionID();

  /** The session of a stateful connection, otherwise null. */
  String getSessionID();

  /**
   * Makes the connection of this call stateful: its conversation stays open after the call, and
   * the partner's next calls come on it in one session, until the handler sets it back to false
   * or the partner ends the session.
   */
  void setStateful(boolean stateful);

  /**
   * True after setStateful(true) until the handler sets it back or the partner ends the session.
   */
  boolean isStateful();
}
