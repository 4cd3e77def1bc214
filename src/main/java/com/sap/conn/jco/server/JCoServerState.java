package com.sap.conn.jco.server;

/**
 * The states of a server.
 */
public enum JCoServerState {
  /** Started, no connection to the gateway yet. */
  STARTED,
  /** At least one connection is registered at the gateway. */
  ALIVE,
  /** The gateway cannot be reached; the server keeps trying. */
  DEAD,
  /** Stop was requested; the workers are finishing. */
  STOPPING,
  /**
   * Follows STOPPING once the stop has finished.
   */
  STOPPED
}
