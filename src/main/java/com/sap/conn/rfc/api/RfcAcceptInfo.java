/*
 * Holds the destination, trace flag and allocation type of a server handle. setProperties fills
 * the first two from the properties, and the allocation type stays 3 unless setAllocationType
 * changes it. toString prints them in the form DEST=... with TRACE=1 only when the trace is on.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.JCoRuntime;

import java.util.Properties;

/**
 * Parameters with which a server handle accepts connections.
 */
public class RfcAcceptInfo {

  protected String destination;

  protected boolean trace;

  protected byte allocationType = 3;

  /**
   * Reads the server settings (keys <code>jco.server.*</code>, also found without the prefix).
   */
  public void setProperties(Properties props) {
    destination = JCoRuntime.findProperty("jco.server.name", props);
    // The server name wins, and the program ID is the fallback when no name is set.
    if (destination == null) destination = JCoRuntime.findProperty("jco.server.progid", props);
    trace = JCoRuntime.toBoolean(JCoRuntime.findProperty("jco.server.trace", props));
  }

  public String getDestination() {
    return destination;
  }

  public boolean isTraceOn() {
    return trace;
  }

  public byte getAllocationType() {
    return allocationType;
  }

  public void setAllocationType(byte allocationType) {
    this.allocationType = allocationType;
  }

  @Override
  public String toString() {
    return "DEST=" + destination + (trace ? " TRACE=1" : "");
  }
}
