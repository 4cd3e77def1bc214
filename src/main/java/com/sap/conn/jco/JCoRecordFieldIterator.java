package com.sap.conn.jco;

/**
 * Iterator over the fields of a record.
 */
public interface JCoRecordFieldIterator {

  /**
   * Call before each nextField to learn whether another field follows.
   */
  boolean hasNextField();

  JCoRecordField nextField();
}
