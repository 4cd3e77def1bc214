package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * The STATE table of a transactional call: one row that says which transaction, queue, function
 * and user the recorded call belongs to. All fields are character fields.
 */
public class ARFCSSTATE extends TableParameter {

  /** field indexes */
  public static final int TID = 0;
  public static final int QNAME = 1;
  public static final int DEST = 2;
  public static final int FUNCTION = 3;
  public static final int DATE = 4;
  public static final int TIME = 5;
  public static final int HOST = 6;
  public static final int CLIENT = 7;
  public static final int USER = 8;

  /**
   * NAMES, LENGTHS and the index constants must keep the same order. The row is 171 characters,
   * 342 bytes in the unicode layout.
   */
  private static final String[] NAMES = { "TID", "QNAME", "DEST", "FUNCTION", "DATE", "TIME", "HOST", "CLIENT", "USER" };
  private static final int[] LENGTHS = { 24, 24, 32, 30, 8, 6, 32, 3, 12 };

  private static JCoRecordMetaData metaData;

  public ARFCSSTATE(RfcIoOpenCntl cntl, String name) {
    super(new DefaultTable(metaData()) {
    }, name, new Converter(cntl));
  }

  /**
   * Exposes the inherited table, so callers can fill the row by the field indexes above.
   */
  public DefaultTable getTable() {
    return table;
  }

  /**
   * Synchronized so the shared metadata is built once even when the first tables are created
   * concurrently.
   */
  private static synchronized JCoRecordMetaData metaData() {
    if (metaData == null)
      metaData = RfcChars.recordMetaData("ARFCSSTATE", NAMES, LENGTHS);
    return metaData;
  }
}
