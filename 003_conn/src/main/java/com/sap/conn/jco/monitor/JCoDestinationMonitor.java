package com.sap.conn.jco.monitor;

/**
 * Use of the connections of one destination.
 */
public interface JCoDestinationMonitor {
}
