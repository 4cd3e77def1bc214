package com.sap.conn.jco;

/**
 * A record of fields: a structure, a table row or a parameter list.
 */
public interface JCoRecord {

  /**
   * Indices count from 0 in metadata order. The name forms look the field up by its name.
   */
  String getString(int index);

  String getString(String name);

  int getInt(int index);

  char getChar(int index);

  byte[] getByteArray(int index);

  JCoStructure getStructure(int index);

  JCoTable getTable(int index);

  void setValue(int index, String value);

  void setValue(String name, String value);

  void setValue(int index, int value);

  void setValue(int index, byte[] value);

  int copyFrom(JCoRecord source);
}
