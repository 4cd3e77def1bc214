package com.sap.conn.jco.server;

/**
 * Gives a server the handlers of its calls; implemented through {@link JCoServerFunctionHandlerFactory}
 * or {@link JCoServerRequestHandlerFactory}.
 */
public interface JCoServerCallHandlerFactory {
}
