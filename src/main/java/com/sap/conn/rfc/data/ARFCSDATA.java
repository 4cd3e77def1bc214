package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * The DATA table of a transactional call: rows of raw bytes that hold the recorded calls.
 */
public class ARFCSDATA extends TableParameter {

  /** length of a row */
  public static final int ROW_LENGTH = 1024;

  /**
   * Built once on first use and shared by all instances; locked, so it cannot be changed
   * afterwards.
   */
  private static JCoRecordMetaData metaData;

  public ARFCSDATA(RfcIoOpenCntl cntl, String name) {
    super(new DefaultTable(metaData()) {
    }, name, new Converter(cntl));
  }

  /**
   * Synchronized so that concurrent first constructions build the metadata only once.
   */
  private static synchronized JCoRecordMetaData metaData() {
    if (metaData == null) {
      JCoRecordMetaData md = JCo.createRecordMetaData("ARFCSDATA");
      // One byte field filling the row, 1024 bytes in both layouts, since raw bytes do not widen
      // on unicode connections.
      md.add("LINE", JCoMetaData.TYPE_BYTE, ROW_LENGTH, 0, ROW_LENGTH, 0);
      md.setRecordLength(ROW_LENGTH, ROW_LENGTH);
      md.lock();
      metaData = md;
    }
    return metaData;
  }
}
