/*
 * Converts a nested structure between its RFC byte form and its fields through the structure's
 * type1Record. getBytes flattens the record and has the converter decode each listed field type
 * into one buffer, while setBytes encodes fields from the given bytes and then rebuilds the nested
 * form.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;

/**
 * Represents a nested structure or table.
 */
public class NestedStructure extends FlatStructure {

  /**
   * The converter stays null here, so one must be in place before getBytes or setBytes runs, since
   * both read it.
   */
  protected NestedStructure(DefaultStructure structure, String name, int index, byte[] flags) {
    super(structure, name, null, index, flags);
  }

  protected NestedStructure(DefaultStructure structure, String name, Converter converter, int index, byte[] flags) {
    super(structure, name, converter, index, flags);
  }

  @Override
  public byte[] getBytes() {
    // The flat form is refreshed before any field is read from it; setBytes does the reverse at
    // its end.
    structure.type1Record.nested2Flat();

    // One buffer holds the whole record, sized by the record's total length for the converter's
    // send index.
    byte[] ret = new byte[this.structure.metaData.tabLength[converter.sendI]];

    // Fields whose type is not listed in the switch are skipped and stay zero in the result.
    for (int i = 0; i < structure.type1Record.type1MetaData.type1NumFields; i++) {
      switch (structure.type1Record.type1MetaData.type1Type[i]) {
        // character-like fields
        case JCoMetaData.TYPE_CHAR:
        case JCoMetaData.TYPE_DATE:
        case JCoMetaData.TYPE_TIME:
        case 6:
          converter.decodeNestedType1Char(structure, ret, i);
          break;
        // binary fields
        case 2:
        case JCoMetaData.TYPE_BYTE:
          converter.decodeNestedType1Binary(structure, ret, i);
          break;
        // numeric fields
        case 7:
        case JCoMetaData.TYPE_INT:
        case 9:
        case 10:
          converter.decodeNestedType1Number(structure, ret, i);
          break;
        // decimal floating point fields
        case JCoMetaData.TYPE_DECF16:
        case JCoMetaData.TYPE_DECF34:
          converter.decodeNestedType1DecNumber(structure, ret, i);
          break;
      }
    }
    return ret;
  }

  @Override
  public void setBytes(byte[] rfcBytes) {
    structure.type1Record.ensureBufferCapacity();
    // Only as many fields as rfcBytes covers at the receive index are encoded, so a shorter array
    // fills just the leading fields.
    int numFields = structure.type1Record.type1MetaData.computeFieldNumber(rfcBytes.length, converter.receiveI);

    for (int i = 0; i < numFields; i++) {
      switch (structure.type1Record.type1MetaData.type1Type[i]) {
        // character-like fields
        case JCoMetaData.TYPE_CHAR:
        case JCoMetaData.TYPE_DATE:
        case JCoMetaData.TYPE_TIME:
        case 6:
          converter.encodeNestedType1Char(structure, rfcBytes, i);
          break;
        // binary fields
        case 2:
        case JCoMetaData.TYPE_BYTE:
          converter.encodeNestedType1Binary(structure, rfcBytes, i);
          break;
        // numeric fields
        case 7:
        case JCoMetaData.TYPE_INT:
        case 9:
        case 10:
          converter.encodeNestedType1Number(structure, rfcBytes, i);
          break;
        // decimal floating point fields
        case JCoMetaData.TYPE_DECF16:
        case JCoMetaData.TYPE_DECF34:
          converter.encodeNestedType1DecNumber(structure, rfcBytes, i);
          break;
      }
    }
    // Rebuilds the nested form from the newly encoded flat fields.
    structure.type1Record.flat2Nested();
    // clear the data valid flag
    flags[index] &= ~1;
  }

}
