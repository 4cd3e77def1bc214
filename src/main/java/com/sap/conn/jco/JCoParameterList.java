package com.sap.conn.jco;

/**
 * The import, export, changing or table parameters of a function.
 */
public interface JCoParameterList extends JCoRecord {

  JCoListMetaData getListMetaData();

  /**
   * Inactive parameters are not transmitted. The index is the position in this list.
   */
  void setActive(int index, boolean active);

  JCoParameterFieldIterator getParameterFieldIterator();
}
