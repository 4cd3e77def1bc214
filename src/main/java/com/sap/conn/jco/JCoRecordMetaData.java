package com.sap.conn.jco;

/**
 * Metadata of a structure or of a table row.
 */
public interface JCoRecordMetaData extends JCoMetaData {

  boolean isNestedType1Structure();

  /**
   * Length of the record in the non-Unicode layout. AbapRepository leaves the Unicode length 0
   * when the partner gives none.
   */
  int getRecordLength();

  int getUnicodeRecordLength();

  int getByteOffset(int index);

  int getUnicodeByteOffset(int index);

  void add(String name, int type, int byteLength, int byteOffset, int unicodeByteLength, int unicodeByteOffset);

  void setRecordLength(int byteLength, int unicodeByteLength);
}
