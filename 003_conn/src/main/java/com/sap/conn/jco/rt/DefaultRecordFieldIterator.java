package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecordFieldIterator;

/**
 * Walks the fields of a structure or of the current row of a table.
 */
public class DefaultRecordFieldIterator implements JCoRecordFieldIterator
{
  AbstractRecord record;

  DefaultRecordFieldIterator(DefaultStructure structure)
  {
    record = structure;
  }

  DefaultRecordFieldIterator(DefaultTable table)
  {
    record = table;
  }
}
