package com.sap.conn.jco.server;

/**
 * Call handler factory that works on requests instead of functions.
 */
public interface JCoServerRequestHandlerFactory extends JCoServerCallHandlerFactory {
}
