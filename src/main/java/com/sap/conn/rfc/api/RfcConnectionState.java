package com.sap.conn.rfc.api;

/**
 * The saved state of a connection, from which a handle can be restored.
 */
public interface RfcConnectionState {
}
