package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.rfc.api.BasXMLAware;
import com.sap.conn.rfc.api.IRfcParameter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * This class represents a parameter that is either an import, an export, or a changing parameter of an
 * ABAP function.
 */
public class Parameter implements IRfcParameter, BasXMLAware {
  DefaultParameterList parameterList;
  int index;
  Converter converter;
  int numBytes;
  /**
   * Set by setActive() and never cleared here.
   */
  boolean active; // is this parameter part of the request?

  protected Parameter(DefaultParameterList parameterList, int index) {
    this(parameterList, index, null);
  }

  protected Parameter(DefaultParameterList parameterList, int index, Converter converter) {
    this.parameterList = parameterList;
    this.index = index;
    this.converter = converter;
    this.numBytes = 0;
  }

  public void setConverter(Converter converter) {
    this.converter = converter;
  }

  /**
   * Returns the name of this parameter.
   */
  public String getName() {
    return parameterList.metaData.name[index];
  }

  /**
   * Returns the type of this parameter.
   */
  public int getType() {
    return parameterList.metaData.type[index];
  }

  /**
   * Returns a byte array containing the contents of this parameter. This is done according to the RFC byte
   * representation rules.
   */
  public byte[] getBytes() {
    int length;
    byte[] ret = null;

    // Fixed-length types return exactly the metadata length for the send encoding. Types not
    // listed return an empty array.
    switch (parameterList.metaData.type[index]) {
      // character-like fields
      case JCoMetaData.TYPE_CHAR:
      case JCoMetaData.TYPE_DATE:
      case JCoMetaData.TYPE_TIME:
      case 6:
        length = parameterList.metaData.length[converter.sendI][index];
        ret = new byte[length];
        converter.decodeChar(parameterList, ret, index, 0, length);
        break;
      // binary fields
      case 2:
      case JCoMetaData.TYPE_BYTE:
        length = parameterList.metaData.length[converter.sendI][index];
        ret = new byte[length];
        converter.decodeBinary(parameterList, ret, index, 0, length);
        break;
      // numeric fields
      case 7:
      case JCoMetaData.TYPE_INT:
      case 9:
      case 10:
        length = parameterList.metaData.length[converter.sendI][index];
        ret = new byte[length];
        converter.decodeNumber(parameterList, ret, index, 0, length);
        break;
      // decimal floating point fields
      case JCoMetaData.TYPE_DECF16:
      case JCoMetaData.TYPE_DECF34:
        length = parameterList.metaData.length[converter.sendI][index];
        ret = new byte[length];
        converter.decodeDecNumber(parameterList, ret, index, 0, length);
        break;
      // string
      case JCoMetaData.TYPE_STRING:
        try {
          // Strings are sent as UTF-8 with a terminating zero byte. For example, "AB" gives 3
          // bytes, and null gives a single zero byte.
          String value = (String)parameterList.odata[parameterList.metaData.oindex[index]];
          if (value == null) {
            ret = new byte[1];
          } else {
            byte[] temp = value.getBytes("UTF-8");
            // copy into a buffer that is one byte longer for the terminating zero
            ret = new byte[temp.length + 1];
            System.arraycopy(temp, 0, ret, 0, temp.length);
          }
          // The actual size is kept because getNumBytes cannot take it from the metadata for
          // strings and xstrings.
          numBytes = ret.length;
        } catch (UnsupportedEncodingException uee) {
          // this should never happen, since UTF-8 must be supported on
          // every platform
        }
        break;
      // xstring
      case JCoMetaData.TYPE_XSTRING:
        // The stored array itself is returned. A null value is sent as an empty array.
        ret = (byte[])parameterList.odata[parameterList.metaData.oindex[index]];
        if (ret == null) {
          ret = new byte[0];
        }
        numBytes = ret.length;
        break;
      default:
        ret = new byte[0];
    }
    return ret;
  }

  /**
   * Sets the contents of this parameter. The contents of the given byte array have to be represented
   * according to the RFC byte representation rules.
   */
  public void setBytes(byte[] rfcBytes) {
    switch (parameterList.metaData.type[index]) {
      // character-like fields
      case JCoMetaData.TYPE_CHAR:
      case JCoMetaData.TYPE_DATE:
      case JCoMetaData.TYPE_TIME:
      case 6:
        converter.encodeChar(parameterList, rfcBytes, index, 0, rfcBytes.length);
        break;
      // binary fields
      case 2:
      case JCoMetaData.TYPE_BYTE:
        converter.encodeBinary(parameterList, rfcBytes, index, 0, rfcBytes.length);
        break;
      // numeric fields
      case 7:
      case JCoMetaData.TYPE_INT:
      case 9:
      case 10:
        converter.encodeNumber(parameterList, rfcBytes, index, 0, rfcBytes.length);
        break;
      // decimal floating point fields
      case JCoMetaData.TYPE_DECF16:
      case JCoMetaData.TYPE_DECF34:
        converter.encodeDecNumber(parameterList, rfcBytes, index, 0, rfcBytes.length);
        break;
      // string
      case JCoMetaData.TYPE_STRING:
        try {
          // The last byte is taken as the terminating zero and is not decoded.
          parameterList.odata[parameterList.metaData.oindex[index]] = new String(rfcBytes, 0, rfcBytes.length - 1, "UTF-8");
          numBytes = rfcBytes.length;
        } catch (UnsupportedEncodingException uee) {
          // this should never happen, since UTF-8 must be supported on
          // every platform
        }
        break;
      // xstring
      case JCoMetaData.TYPE_XSTRING:
        // The received array is kept as given, without copying.
        parameterList.odata[parameterList.metaData.oindex[index]] = rfcBytes;
        numBytes = rfcBytes.length;
        break;
    }
    // clear the data valid flag
    parameterList.flags[index] &= ~1;
  }

  public int getNumBytes() {
    // Variable-length types report the size from the last getBytes or setBytes call. All others
    // report the metadata length for the send encoding.
    switch (parameterList.metaData.type[index]) {
      case JCoMetaData.TYPE_STRING:
      case JCoMetaData.TYPE_XSTRING:
        return numBytes;
      default:
        return parameterList.metaData.length[converter.sendI][index];
    }
  }

  public boolean isActive() {
    return active;
  }

  public void setActive() {
    active = true;
  }

  public int getIndex() {
    return index;
  }

  public AbstractRecord getParameterRecord() {
    // always mark the record as changed on every access
    parameterList.flags[index] &= ~1;

    return parameterList;
  }

  public void writebASXML(BasXMLWriter writer) throws IOException {
    writer.encode(parameterList, index);
  }
}
