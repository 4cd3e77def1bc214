/*
 * A record whose fields can also be walked with an iterator.
 */
package com.sap.conn.jco;

/**
 * A structure.
 */
public interface JCoStructure extends JCoRecord {

  JCoRecordFieldIterator getRecordFieldIterator();
}
