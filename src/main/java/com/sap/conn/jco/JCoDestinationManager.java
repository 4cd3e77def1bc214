/*
 * Static access to destinations, backed by the runtime's own manager instance, whose subclasses
 * supply the lookup, the destination IDs and the monitors.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.List;

/**
 * Gives the destinations by name.
 */
public abstract class JCoDestinationManager {

  protected JCoDestinationManager() {
  }

  public static JCoDestination getDestination(String destinationName) throws JCoException {
    // Asks the runtime's manager with a null scope type; a lookup failure comes back as
    // JCoException.
    return JCoInterface.getRuntime().getDestinationManager().getDestinationInstance(destinationName, null);
  }

  protected abstract JCoDestination getDestinationInstance(String destinationName, String scopeType) throws JCoException;

  protected abstract List<String> getDestinationIDs();

  protected abstract List<String> getCustomDestinationIDs(String destinationID);

  protected abstract JCoDestinationMonitor getDestinationMonitor(String destinationID);

  protected abstract JCoDestinationMonitor getRepositoryDestinationMonitor(String destinationID);
}
