/*
 * Serializable description of the fields of a record or parameter list, read by index;
 * JCo.createFunctionTemplate expects it locked.
 */
package com.sap.conn.jco;

import java.io.Serializable;

/**
 * Description of the fields of a record or a parameter list.
 */
public interface JCoMetaData extends Serializable {

  /**
   * Type codes returned by getType and passed as the type argument of the add methods.
   */
  int TYPE_CHAR = 0;
  int TYPE_DATE = 1;
  int TYPE_TIME = 3;
  int TYPE_BYTE = 4;
  int TYPE_INT = 8;
  int TYPE_STRUCTURE = 17;
  int TYPE_DECF16 = 23;
  int TYPE_DECF34 = 24;
  int TYPE_STRING = 29;
  int TYPE_XSTRING = 30;
  int TYPE_EXCEPTION = 98;
  int TYPE_TABLE = 99;

  String getName();

  int getFieldCount();

  String getName(int index);

  int getType(int index);

  int getByteLength(int index);

  int getUnicodeByteLength(int index);

  int getDecimals(int index);

  String getDescription(int index);

  String getRecordTypeName(int index);

  JCoExtendedFieldMetaData getExtendedFieldMetaData(int index);

  boolean isLocked();

  void lock();
}
