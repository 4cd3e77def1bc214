package com.sap.conn.jco.ext;

/**
 * Tells the runtime which session the current thread works in.
 */
public interface SessionReferenceProvider {

  /**
   * scopeType selects the kind of session the runtime asks for.
   */
  JCoSessionReference getCurrentSessionReference(String scopeType);
}
