package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;

/**
 * Walks the fields of a structure or of the current row of a table.
 */
public class DefaultRecordFieldIterator implements JCoRecordFieldIterator
{
  AbstractRecord record;
  int index = 0;

  DefaultRecordFieldIterator(DefaultStructure structure)
  {
    record = structure;
  }

  DefaultRecordFieldIterator(DefaultTable table)
  {
    record = table;
  }

  public boolean hasNextField()
  {
    return index < record.getFieldCount();
  }

  public JCoRecordField nextField()
  {
    // The index is not checked here, so callers check hasNextField first.
    JCoRecordField field = new DefaultRecordField(record, index, record.metaData.name[index]);
    index++;
    return field;
  }
}
