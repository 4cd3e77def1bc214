/*
 * Metadata of a parameter list, with direction and optional flags for each parameter.
 */
package com.sap.conn.jco;

/**
 * Metadata of a parameter list.
 */
public interface JCoListMetaData extends JCoMetaData {

  /**
   * Distinct bits, so they can be combined in the flags of add; for example, IMPORT_PARAMETER |
   * OPTIONAL_PARAMETER is 3.
   */
  int OPTIONAL_PARAMETER = 1;
  int IMPORT_PARAMETER = 2;
  int EXPORT_PARAMETER = 4;
  int CHANGING_PARAMETER = 8;

  boolean isOptional(int index);

  boolean isChanging(int index);

  boolean isExport(int index);

  boolean isImport(int index);

  String getDefault(int index);

  String getRecordFieldName(int index);

  void add(String name, int type, int byteLength, int unicodeByteLength, int flags);

  void add(String name, int type, JCoRecordMetaData recordMetaData, int flags);
}
