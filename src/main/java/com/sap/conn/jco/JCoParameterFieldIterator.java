package com.sap.conn.jco;

/**
 * Iterator over the fields of a parameter list.
 */
public interface JCoParameterFieldIterator {

  /**
   * Call before each nextField to learn whether another field follows.
   */
  boolean hasNextField();

  JCoRecordField nextField();
}
