/*
 * Adapts a DefaultTable to the RFC table interface. Row counts come from the table, and row
 * lengths come from its metadata at the converter's sendI. Rows cross in both directions as byte
 * blocks that FlatStructure converts with the given converter.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.IRfcTable;

/**
 * A table handed to the RFC layer: its rows as byte blocks in the partner's layout.
 */
public class TableParameter implements IRfcTable
{
  protected DefaultTable table;
  protected String name;
  protected Converter converter;
  protected int index;
  protected boolean active = false;

  public TableParameter(DefaultTable table, String name, Converter converter)
  {
    // Without an index, getIndex returns -1.
    this(table, name, converter, -1);
  }

  public TableParameter(DefaultTable table, String name, Converter converter, int index)
  {
    this.table = table;
    this.name = name;
    this.converter = converter;
    this.index = index;
  }

  void setTable(DefaultTable table)
  {
    this.table = table;
  }

  public String getName()
  {
    return name;
  }

  public int getIndex()
  {
    return index;
  }

  public boolean isActive()
  {
    return active;
  }

  public void setActive()
  {
    active = true;
  }

  public int getNumRows()
  {
    return table.numRows;
  }

  public int getRowLength()
  {
    return table.metaData.tabLength[converter.sendI];
  }

  public void clear()
  {
    table.clear();
  }

  /**
   * Appends a row received in the partner's layout.
   */
  public void appendRow(byte[] row)
  {
    table.appendRow();
    FlatStructure.fromBytes(table, converter, row);
  }

  public byte[] getBytes(int row)
  {
    byte[] ret = new byte[getRowLength()];
    // toBytes reads the table's current row, so the cursor moves to the requested row. The finally
    // block restores it even when conversion throws, so the caller keeps its row.
    int saved = table.row;
    table.row = row;
    try {
      FlatStructure.toBytes(table, converter, ret);
    }
    finally {
      table.row = saved;
    }
    return ret;
  }
}
