package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordField;

/**
 * One field of a record or parameter list; its value is read and written through the record, so
 * a table's field works on the table's current row.
 */
class DefaultRecordField implements JCoRecordField
{
  private final JCoRecord record;
  private final int index;
  private final String name;

  /**
   * The name is stored as given and is not checked against the record. The index is not checked
   * here either.
   */
  DefaultRecordField(JCoRecord record, int index, String name)
  {
    this.record = record;
    this.index = index;
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public String getString()
  {
    return record.getString(index);
  }

  public void setValue(String value)
  {
    record.setValue(index, value);
  }
}
