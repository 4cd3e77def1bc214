/*
 * Getter-only view of one server: its JCoServerState, its connection and server-thread counts, and
 * its connections as JCoConnectionData, the same type a destination monitor lists.
 */
package com.sap.conn.jco.monitor;

import com.sap.conn.jco.server.JCoServerState;

import java.util.List;

/**
 * State, threads and connections of one server.
 */
public interface JCoServerMonitor {

  JCoServerState getState();

  int getCurrentConnectionCount();

  int getStatelessConnectionCount();

  int getServerThreadCount();

  int getCurrentServerThreadCount();

  int getUsedServerThreadCount();

  int getMaximumUsedServerThreadCount();

  List<? extends JCoConnectionData> getConnectionsData();
}
