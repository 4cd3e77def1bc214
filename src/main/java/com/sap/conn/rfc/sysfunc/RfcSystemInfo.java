package com.sap.conn.rfc.sysfunc;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.data.RfcChars;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * The system function RFC_SYSTEM_INFO: the partner's destination, host, system id, database (empty
 * for a system without one, that is an external program), release and kernel release, as character
 * fields of fixed length in the export parameter RFCSI_EXPORT.
 */
public class RfcSystemInfo {

  private static final String[] NAMES = { "RFCDEST", "RFCHOST", "RFCSYSID", "RFCDATABS", "RFCSAPRL", "RFCKERNRL" };
  /**
   * The lengths add up to RFCSI_LENGTH: 32 + 32 + 8 + 8 + 4 + 4 = 88. Changing a field length
   * needs the constant changed as well.
   */
  private static final int[] LENGTHS = { 32, 32, 8, 8, 4, 4 };

  /** length of RFCSI_EXPORT in characters */
  public static final int RFCSI_LENGTH = 88;

  private static JCoRecordMetaData holderMetaData;

  /**
   * Calls RFC_SYSTEM_INFO on the partner of the handle.
   *
   * @return the structure RFCSI with the partner's answer
   */
  public DefaultStructure clientExecute(RfcIoOpenCntl cntl) throws RfcException {
    RfcChars export = new RfcChars(cntl, "RFCSI_EXPORT", RFCSI_LENGTH);
    cntl.RfcCallReceive("RFC_SYSTEM_INFO", null, new IRfcParameter[] { export }, null, null);
    // A short answer is padded to 88 characters so the substrings below stay in range. Characters
    // beyond 88 are ignored.
    StringBuilder text = new StringBuilder(export.toString());
    while (text.length() < RFCSI_LENGTH) text.append(' ');

    DefaultTable holder = new DefaultTable(metaData()) {
    };
    holder.appendRow();
    DefaultStructure rfcsi = holder.getStructure(0);
    int offset = 0;
    for (int i = 0; i < NAMES.length; i++) {
      // Trimming removes the blank padding, so a blank field reads as an empty string.
      rfcsi.setValue(i, text.substring(offset, offset + LENGTHS[i]).trim());
      offset += LENGTHS[i];
    }
    return rfcsi;
  }

  /**
   * RFCSI_EXPORT of this side for the partner: this engine's release and no database.
   */
  public static String ownInfo(RfcIoOpenCntl cntl) {
    // own_rel fills both the release field and the kernel release field, and the database field is
    // empty.
    String[] values = { cntl.destination, AbSysInfo.host, cntl.sysid, "", cntl.own_rel, cntl.own_rel };
    StringBuilder text = new StringBuilder(RFCSI_LENGTH);
    for (int i = 0; i < NAMES.length; i++) {
      String v = values[i] == null ? "" : values[i];
      // Each value is cut or blank-padded to its field length, so the result is always exactly 88
      // characters.
      if (v.length() > LENGTHS[i]) v = v.substring(0, LENGTHS[i]);
      text.append(v);
      for (int n = v.length(); n < LENGTHS[i]; n++) text.append(' ');
    }
    return text.toString();
  }

  /**
   * Building the metadata under synchronization means it is built once and locked before any
   * caller sees it.
   */
  private static synchronized JCoRecordMetaData metaData() {
    if (holderMetaData == null) {
      JCoRecordMetaData rfcsi = RfcChars.recordMetaData("RFCSI", NAMES, LENGTHS);
      JCoRecordMetaData holder = JCo.createRecordMetaData("RFCSI_EXPORT");
      ((DefaultRecordMetaData) holder).add("RFCSI", JCoMetaData.TYPE_STRUCTURE, 0, 0, rfcsi);
      holder.setRecordLength(RFCSI_LENGTH, 2 * RFCSI_LENGTH);
      holder.lock();
      holderMetaData = holder;
    }
    return holderMetaData;
  }
}
