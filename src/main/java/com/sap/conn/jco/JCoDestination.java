package com.sap.conn.jco;

import java.util.Properties;

/**
 * A configured connection to a remote system, obtained from {@link JCoDestinationManager}.
 */
public interface JCoDestination {

  char getType();

  JCoRepository getRepository() throws JCoException;

  int getPeakLimit();

  long getExpirationCheckPeriod();

  long getExpirationTime();

  long getMaxGetClientTime();

  int getPoolCapacity();

  Properties getProperties();

  /**
   * SapCall calls this on every call that carries logon fields, so a new copy is made each time.
   */
  JCoCustomDestination createCustomDestination();

  /** A new transaction ID for a transactional call. */
  String createTID() throws JCoException;

  /** Tells the remote system that the transaction is done and its ID may be forgotten. */
  void confirmTID(String tid) throws JCoException;
}
