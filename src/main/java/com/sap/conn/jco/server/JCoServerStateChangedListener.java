package com.sap.conn.jco.server;

/**
 * Told when the state of a server changes.
 */
public interface JCoServerStateChangedListener {

  /**
   * Gets both states, so a listener can react to particular transitions.
   */
  void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState);
}
