package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Gives the properties of a destination by its name.
 */
public interface DestinationDataProvider {

  /** The properties of the destination named. */
  Properties getDestinationProperties(String destinationName);

  /**
   * Whether this provider reports changes to the listener set below.
   */
  boolean supportsEvents();

  void setDestinationDataEventListener(DestinationDataEventListener listener);
}
