package com.sap.conn.jco;

/**
 * A field of a record, read and written as text through the record it comes from.
 */
public interface JCoRecordField {

  String getName();

  /**
   * The value as text, whatever the field's type.
   */
  String getString();

  void setValue(String value);
}
