package com.sap.conn.jco;

/**
 * Counts the calls, bytes and times of the connections it is attached to.
 */
public interface JCoThroughput {
}
