package com.sap.conn.jco.server;

/**
 * Checks the authorization of the callers of a server.
 */
public interface JCoServerSecurityHandler {
}
