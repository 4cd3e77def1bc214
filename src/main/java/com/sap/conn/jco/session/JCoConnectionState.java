package com.sap.conn.jco.session;

/**
 * The saved state of a stateful connection.
 */
public interface JCoConnectionState {
}
