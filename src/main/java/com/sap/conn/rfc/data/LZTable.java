package com.sap.conn.rfc.data;

import com.sap.conn.rfc.api.IRfcTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The compressed form of a table: rows of compressed bytes, as ItStream.compress writes them.
 */
public class LZTable implements IRfcTable {

  private final String name;
  private final List<byte[]> rows = new ArrayList<byte[]>();

  public LZTable(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Length of the longest row. */
  public int getRowLength() {
    // Rows may differ in length; an empty table gives 0.
    int max = 0;
    for (byte[] row : rows) max = Math.max(max, row.length);
    return max;
  }

  public int getNumRows() {
    return rows.size();
  }

  public byte[] getBytes(int row) {
    return rows.get(row);
  }

  /**
   * Nothing to do: this table keeps no active flag.
   */
  public void setActive() {
  }

  public void clear() {
    rows.clear();
  }

  /**
   * The array is stored as given, so later changes to it show in the table.
   */
  public void appendRow(byte[] row) {
    rows.add(row);
  }
}
