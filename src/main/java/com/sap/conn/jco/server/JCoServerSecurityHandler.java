package com.sap.conn.jco.server;

import com.sap.conn.jco.rt.ServerConnection;

/**
 * Checks the authorization of the callers of a server.
 */
public interface JCoServerSecurityHandler {

  /** False when the partner may not execute the function; the server then refuses the call. */
  boolean checkAuthorization(JCoServerContext serverCtx, String functionName, ServerConnection.AuthorizationData authorizationData);
}
