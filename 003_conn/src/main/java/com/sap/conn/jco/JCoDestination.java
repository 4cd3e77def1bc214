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

  JCoCustomDestination createCustomDestination();
}
