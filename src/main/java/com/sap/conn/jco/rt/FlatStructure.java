package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;

/**
 * A structure of fixed-length fields, sent as one byte block in the partner's layout: each field
 * at its (unicode or non-unicode) offset, converted by the connection's converter.
 */
public class FlatStructure extends StructureParameter
{
  /**
   * This is not final: setStructure can replace the backing record, and getNumBytes and getBytes
   * then follow the metadata of the new record.
   */
  DefaultStructure structure;
  Converter converter;

  FlatStructure(DefaultStructure structure, String name, Converter converter, int index, byte[] flags)
  {
    super(name, index, flags);
    this.structure = structure;
    this.converter = converter;
  }

  void setStructure(DefaultStructure structure)
  {
    this.structure = structure;
  }

  public int getType()
  {
    return JCoMetaData.TYPE_STRUCTURE;
  }

  public int getNumBytes()
  {
    // tabLength holds one total byte length per layout. sendI picks the layout the converter sends
    // in.
    return structure.metaData.tabLength[converter.sendI];
  }

  public byte[] getBytes()
  {
    // The buffer is sized for the whole send layout, so every field offset and length used by
    // toBytes falls inside it.
    byte[] ret = new byte[structure.metaData.tabLength[converter.sendI]];
    toBytes(structure, converter, ret);
    return ret;
  }

  public void setBytes(byte[] rfcBytes)
  {
    fromBytes(structure, converter, rfcBytes);
    // This clears the lowest bit of this parameter's own flag once the bytes have been taken over.
    flags[index] &= ~1;
  }

  /**
   * Writes the fields of the record (the current row of a table) into the buffer in the send
   * layout.
   */
  static void toBytes(AbstractRecord rec, Converter converter, byte[] buffer)
  {
    DefaultRecordMetaData md = (DefaultRecordMetaData) rec.metaData;
    int layout = converter.sendI;
    for (int i = 0; i < md.numFields; i++) {
      // offset and length are indexed by layout first and field second, so one field can sit at
      // different positions in the two layouts.
      int offset = md.offset[layout][i];
      int length = md.length[layout][i];
      // A type code with no case here is skipped, and its bytes keep whatever the buffer already
      // held. In getBytes that is zero.
      switch (md.type[i]) {
        case JCoMetaData.TYPE_CHAR:
        case JCoMetaData.TYPE_DATE:
        case JCoMetaData.TYPE_TIME:
        case 6:
          converter.decodeChar(rec, buffer, i, offset, length);
          break;
        case 2:
        case JCoMetaData.TYPE_BYTE:
          converter.decodeBinary(rec, buffer, i, offset, length);
          break;
        case 7:
        case JCoMetaData.TYPE_INT:
        case 9:
        case 10:
          converter.decodeNumber(rec, buffer, i, offset, length);
          break;
        case JCoMetaData.TYPE_DECF16:
        case JCoMetaData.TYPE_DECF34:
          converter.decodeDecNumber(rec, buffer, i, offset, length);
          break;
      }
    }
  }

  /**
   * Reads the fields of the record (the current row of a table) from a buffer in the receive
   * layout. Fields that do not fit completely into a shorter buffer keep their values.
   */
  static void fromBytes(AbstractRecord rec, Converter converter, byte[] buffer)
  {
    DefaultRecordMetaData md = (DefaultRecordMetaData) rec.metaData;
    int layout = converter.receiveI;
    // Only the leading fields that fit into buffer.length are read. The loops below stop at this
    // count.
    int numFields = md.computeFieldNumber(buffer.length, layout);
    for (int i = 0; i < numFields; i++) {
      int offset = md.offset[layout][i];
      int length = md.length[layout][i];
      switch (md.type[i]) {
        case JCoMetaData.TYPE_CHAR:
        case JCoMetaData.TYPE_DATE:
        case JCoMetaData.TYPE_TIME:
        case 6:
          converter.encodeChar(rec, buffer, i, offset, length);
          break;
        case 2:
        case JCoMetaData.TYPE_BYTE:
          converter.encodeBinary(rec, buffer, i, offset, length);
          break;
        case 7:
        case JCoMetaData.TYPE_INT:
        case 9:
        case 10:
          converter.encodeNumber(rec, buffer, i, offset, length);
          break;
        case JCoMetaData.TYPE_DECF16:
        case JCoMetaData.TYPE_DECF34:
          converter.encodeDecNumber(rec, buffer, i, offset, length);
          break;
      }
    }
    // The record is marked modified even when no field fit into the buffer.
    rec.modified = true;
    // Only the fields actually read get their lowest flag bit cleared, and no flags at all are
    // cleared when recType is 4.
    for (int i = 0; i < numFields && rec.recType != 4; i++)
      rec.flags[i] &= ~1;
  }
}
