package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.io.UnsupportedEncodingException;

/**
 * A character parameter of fixed length, filled with blanks. On the wire it takes one byte a
 * character (ISO-8859-1), or two (UTF-16 in the platform's byte order) on a unicode connection
 * (pcs 2).
 */
public class RfcChars implements IRfcParameter {

  private final RfcIoOpenCntl cntl;
  private final String name;
  private final char[] value;
  private boolean active;

  public RfcChars(RfcIoOpenCntl cntl, String name, int length) {
    this.cntl = cntl;
    this.name = name;
    this.value = new char[length];
    // Starts all blanks, so an unset value reads as empty (getLength 0).
    java.util.Arrays.fill(value, ' ');
  }

  /**
   * The locked metadata of a record of character fields of the given lengths, one after the other,
   * two bytes a character in the unicode layout.
   */
  public static JCoRecordMetaData recordMetaData(String recordName, String[] names, int[] lengths) {
    JCoRecordMetaData md = JCo.createRecordMetaData(recordName);
    int offset = 0;
    for (int i = 0; i < names.length; i++) {
      // Offsets count characters in the one-byte layout and double in the unicode one. With
      // lengths 24 and 24 the second field starts at 24, or at byte 48.
      md.add(names[i], JCoMetaData.TYPE_CHAR, lengths[i], offset, 2 * lengths[i], 2 * offset);
      offset += lengths[i];
    }
    // Record length is the sum of the lengths, doubled for unicode: 171 and 342 for ARFCSSTATE.
    md.setRecordLength(offset, 2 * offset);
    md.lock();
    return md;
  }

  /** Sets the value; longer input is cut, shorter is filled with blanks. */
  public void setChars(char[] chars) {
    int n = Math.min(chars.length, value.length);
    System.arraycopy(chars, 0, value, 0, n);
    // With length 5, "ab" becomes "ab   " and "abcdefg" becomes "abcde".
    java.util.Arrays.fill(value, n, value.length, ' ');
  }

  /** Length of the value without trailing blanks. */
  public int getLength() {
    // Blanks the caller set at the end cannot be told from padding; an all-blank value gives 0.
    int n = value.length;
    while (n > 0 && value[n - 1] == ' ') n--;
    return n;
  }

  /** The value without trailing blanks. */
  @Override
  public String toString() {
    return new String(value, 0, getLength());
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return JCoMetaData.TYPE_CHAR;
  }

  public int getIndex() {
    return 0;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive() {
    active = true;
  }

  public byte[] getBytes() {
    try {
      // The padded value goes out whole, so the byte count matches getNumBytes: 10 bytes for
      // length 5 on pcs 2.
      return new String(value).getBytes(encoding());
    } catch (UnsupportedEncodingException e) {
      // Both charsets must exist on every Java platform, so this is not expected.
      throw new IllegalStateException(e);
    }
  }

  public void setBytes(byte[] rfcBytes) {
    try {
      // Goes through setChars, so longer input is cut and shorter input is padded with blanks.
      setChars(new String(rfcBytes, encoding()).toCharArray());
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public int getNumBytes() {
    return cntl.pcs == 2 ? 2 * value.length : value.length;
  }

  private String encoding() {
    // Any pcs other than 2 means one byte a character.
    if (cntl.pcs != 2) return "ISO-8859-1";
    return AbSysInfo.littleEndianPlatform ? "UTF-16LE" : "UTF-16BE";
  }
}
