package com.sap.conn.jco;

/**
 * Attributes of a connection.
 */
public interface JCoAttributes {
}
