package com.sap.conn.jco.server;

/**
 * Keeps the transaction IDs of transactional calls, so that each transaction runs once.
 */
public interface JCoServerTIDHandler {

  /** False when the transaction was already executed and must not run again. */
  boolean checkTID(JCoServerContext serverCtx, String tid);

  void confirmTID(JCoServerContext serverCtx, String tid);

  void commit(JCoServerContext serverCtx, String tid);

  /**
   * Each of these gets the TID string that checkTID received for the transaction.
   */
  void rollback(JCoServerContext serverCtx, String tid);
}
