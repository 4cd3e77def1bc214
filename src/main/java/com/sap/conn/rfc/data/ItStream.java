package com.sap.conn.rfc.data;

import com.sap.conn.rfc.api.IRfcTable;

/**
 * Compression of tables for connections that offer it.
 */
public final class ItStream {

  /**
   * Only static members; not to be instantiated.
   */
  private ItStream() {
  }

  /**
   * Compresses the rows of <code>table</code> into <code>lzTable</code>. No connection of this
   * engine offers compression (the drivers leave its protocol bits out), so the table is declined
   * and sent as it is.
   *
   * @return 0 if <code>lzTable</code> holds the compressed rows, 1 if the table was declined
   */
  public static int compress(IRfcTable lzTable, IRfcTable table) {
    // Always declines; neither table is touched, so lzTable stays as the caller left it.
    return 1;
  }
}
