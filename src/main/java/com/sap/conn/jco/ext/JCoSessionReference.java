package com.sap.conn.jco.ext;

/**
 * A session in which stateful call sequences are kept.
 */
public interface JCoSessionReference {

  /**
   * The ID tells this session apart from other sessions.
   */
  String getID();

  void contextStarted();

  void contextFinished();
}
