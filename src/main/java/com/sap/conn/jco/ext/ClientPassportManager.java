package com.sap.conn.jco.ext;

import com.sap.jdsr.writer.DsrIPassport;

/**
 * Gives the passport sent with each client call and learns when the call has finished.
 */
public interface ClientPassportManager {

  /**
   * Called before each client call. callFinished closes it with the byte counts.
   */
  DsrIPassport callStarted(int connectionID, String systemID, String functionName);

  void callFinished(int connectionID, long sentBytes, long receivedBytes);
}
