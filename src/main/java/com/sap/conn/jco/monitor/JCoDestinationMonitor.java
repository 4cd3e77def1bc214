/*
 * Getter-only counters of one destination's connection use, obtained from
 * JCo.getDestinationMonitor by destination ID, with the data of its connections.
 */
package com.sap.conn.jco.monitor;

import java.util.List;

/**
 * Use of the connections of one destination.
 */
public interface JCoDestinationMonitor {

  String getDestinationID();

  long getLastActivityTimestamp();

  int getUsedConnectionCount();

  int getPooledConnectionCount();

  int getMaxUsedCount();

  int getPoolCapacity();

  int getPeakLimit();

  int getWaitingThreadCount();

  List<? extends JCoConnectionData> getConnectionsData();
}
