package com.sap.conn.jco.ext;

/**
 * Told by a {@link DestinationDataProvider} when the data of a destination changes.
 */
public interface DestinationDataEventListener {

  /**
   * The name is that of the destination whose data was removed.
   */
  void deleted(String destinationName);

  void updated(String destinationName);
}
