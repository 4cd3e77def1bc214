package com.sap.conn.rfc.api;

/**
 * A table parameter as the RFC engine sends and receives it: rows in their wire layout.
 */
public interface IRfcTable {

  String getName();

  int getRowLength();

  int getNumRows();

  /** Row <code>row</code> in its wire layout. */
  byte[] getBytes(int row);

  /** Marks the table as sent by the partner in the current call. */
  void setActive();

  /** Removes all rows, before the rows sent by the partner are appended. */
  void clear();

  /** Appends one row received from the partner, in its wire layout. */
  void appendRow(byte[] row);
}
