package com.sap.conn.jco.monitor;

import com.sap.conn.jco.JCoRepository;

import java.util.List;

/**
 * Use of one repository: its cached metadata and the destinations it asks.
 */
public interface JCoRepositoryMonitor {

  long getLastAccessTimestamp();

  /**
   * AbapRepository sets this after each remote metadata query, whether it succeeds or fails.
   */
  long getLastRemoteQueryTimestamp();

  int getFunctionMetaDataCount();

  int getTypeMetaDataCount();

  List<String> getDestinationIDs();

  JCoDestinationMonitor getRespositoryDestinationMonitor(String destinationID);

  JCoRepository getRepository();
}
