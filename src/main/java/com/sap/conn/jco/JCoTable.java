package com.sap.conn.jco;

/**
 * A table; the record accessors work on the current row.
 */
public interface JCoTable extends JCoRecord {

  int getNumRows();

  int getRow();

  /**
   * Moves the current row. All record accessors then read and write that row.
   */
  void setRow(int row);

  void firstRow();

  boolean nextRow();

  boolean previousRow();

  void appendRow();

  JCoRecordMetaData getRecordMetaData();

  JCoRecordFieldIterator getRecordFieldIterator();
}
