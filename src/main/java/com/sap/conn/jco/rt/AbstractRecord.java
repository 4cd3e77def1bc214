/*
 * Holds the field values of a parameter list, structure or table and converts them between Java
 * types and ABAP storage. Fixed-length fields sit at boffset in a char buffer, variable ones in
 * odata at row * numOdata + oindex; for a table, row selects which row every getter and setter
 * acts on. Setters parse or encode the value, write it and then call setModified, which clears the
 * field's "not set" bit or, for tables, only marks the record as modified. copyFrom matches fields
 * by name, and clone and copyContent make deep copies of nested records and byte arrays.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.util.Codecs;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;

/**
 * Field storage of parameter lists (recType 1), structures (2) and tables (4). Fields of fixed
 * length live in a char buffer (data, or tableDataRows[row] for tables): one char per character
 * for CHAR, NUM, DATE and TIME, and two bytes per char, high byte first, for all binary and
 * numeric types. Structures, tables, strings and xstrings live in odata.
 */
public abstract class AbstractRecord implements JCoRecord, Cloneable, Serializable
{
  static final long serialVersionUID = 3000120080918L;

  /**
   * Locked in the constructor, so the field layout can't change under buffers already sized from
   * it.
   */
  AbstractMetaData metaData;
  int recType;
  /**
   * One flag byte per field; bit 1 means "not set". A new record has all flags 0, so isInitialized
   * reports every field as set until clear() sets the bits.
   */
  byte[] flags;
  char[] data;
  /**
   * For tables this holds numOdata slots per row, found at row * numOdata + oindex.
   */
  Object[] odata;
  int numRows = 0;
  int row = 0;
  /**
   * The chars of one row: offset plus length of the last field. Example: CHAR 10 at offset 0 and
   * INT (4 bytes, 2 chars) at offset 10 give 12.
   */
  int rowLength = 0;
  char[][] tableDataRows = null;
  byte[] opcode = null;
  int[] delta = null;
  boolean modified = false;
  SimpleDateFormat daterfc = new SimpleDateFormat("yyyyMMdd");

  AbstractRecord(int recType, JCoMetaData metaData)
  {
    // Metadata of another implementation is copied into a DefaultListMetaData or
    // DefaultRecordMetaData; anything that is neither AbstractMetaData nor JCoListMetaData is cast
    // to JCoRecordMetaData.
    if (metaData instanceof AbstractMetaData)
      this.metaData = (AbstractMetaData) metaData;
    else if (metaData instanceof JCoListMetaData)
      this.metaData = new DefaultListMetaData((JCoListMetaData) metaData);
    else
      this.metaData = new DefaultRecordMetaData((JCoRecordMetaData) metaData);
    this.metaData.lock();
    this.recType = recType;
    AbstractMetaData md = this.metaData;
    flags = new byte[md.numFields];
    if (md.numFields > 0)
      rowLength = md.boffset[md.numFields - 1] + md.blength[md.numFields - 1];
    // A table starts with no row storage; rows are added through ensureBufferCapacity in the table
    // class.
    if (recType == 4) {
      data = JCoRuntime.EMPTY_CHAR_ARRAY;
      odata = JCoRuntime.EMPTY_OBJ_ARRAY;
    }
    else {
      data = new char[rowLength];
      odata = md.numOdata > 0 ? new Object[md.numOdata] : JCoRuntime.EMPTY_OBJ_ARRAY;
      // Fills in the initial values, and for a parameter list also its defaults.
      initializeRow(0);
    }
  }

  /**
   * A deep copy: nested records and byte arrays are copied too.
   */
  @Override
  public Object clone()
  {
    try {
      // super.clone shares every array with this record; copyContent then replaces them with
      // copies.
      AbstractRecord copy = (AbstractRecord) super.clone();
      copy.copyContent(this);
      if (copy instanceof DefaultStructure && ((DefaultStructure) copy).type1Record != null) {
        DefaultStructure s = (DefaultStructure) copy;
        // The inner record is bound to its enclosing structure, so the copy needs its own bound to
        // the copy.
        s.type1Record = s.new Type1Record();
      }
      return copy;
    }
    catch (CloneNotSupportedException ex) {
      // The class implements Cloneable, so super.clone does not throw here.
      return null;
    }
  }

  public JCoMetaData getMetaData()
  {
    return metaData;
  }

  public int getFieldCount()
  {
    return metaData.numFields;
  }

  // ---------------------------------------------------------------------------------------------
  // storage helpers

  private char[] buffer()
  {
    // An empty table has no current row, so any access to a fixed-length field fails with error
    // 136.
    if (recType == 4) {
      if (numRows == 0)
        throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", "Table " + metaData.recName + " has no rows");
      return tableDataRows[row];
    }
    return data;
  }

  private int odataIndex(int index)
  {
    if (recType == 4 && numRows == 0)
      throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", "Table " + metaData.recName + " has no rows");
    // Example: numOdata 3, row 2, oindex 1 gives slot 7. A non-table keeps row at 0.
    return row * metaData.numOdata + metaData.oindex[index];
  }

  private int byteCount(int index)
  {
    // Uses the non-unicode length, else the unicode length, capped at two bytes per char. Example:
    // INT with length 4 and blength 2 gives 4; both lengths 0 give 2 * blength.
    int n = metaData.length[0][index];
    if (n <= 0)
      n = metaData.length[1][index];
    int max = 2 * metaData.blength[index];
    return n <= 0 || n > max ? max : n;
  }

  private static byte[] readBytes(char[] buf, int offset, int count)
  {
    byte[] b = new byte[count];
    for (int k = 0; k < count; k++)
      b[k] = (byte) ((buf[offset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xff);
    return b;
  }

  private static void writeBytes(char[] buf, int offset, int blength, byte[] b, int count)
  {
    // The whole field is zeroed first, because the bytes are ORed in and a shorter value must
    // leave zero bytes behind.
    for (int i = offset; i < offset + blength; i++)
      buf[i] = '\0';
    if (count > 2 * blength)
      count = 2 * blength;
    for (int k = 0; k < count; k++)
      buf[offset + (k >> 1)] |= (char) ((b[k] & 0xff) << ((1 - (k & 1)) << 3));
  }

  private byte[] getFieldBytes(int index)
  {
    return readBytes(buffer(), metaData.boffset[index], byteCount(index));
  }

  private void setFieldBytes(int index, byte[] b)
  {
    // A longer array is cut to the field's leading bytes; a shorter one leaves trailing zero
    // bytes.
    writeBytes(buffer(), metaData.boffset[index], metaData.blength[index], b, Math.min(b.length, byteCount(index)));
  }

  private long getLong(int index)
  {
    byte[] b = getFieldBytes(index);
    // INT1 (type 10) is unsigned and starts at 0; the other types start at -1 when the top bit is
    // set, which sign-extends. Example: INT2 bytes 0xFF 0xFE give -2, INT1 byte 0xFF gives 255.
    long v = metaData.type[index] == 10 ? 0 : (b.length > 0 && b[0] < 0 ? -1L : 0L);
    for (int k = 0; k < b.length; k++)
      v = (v << 8) | (b[k] & 0xff);
    return v;
  }

  private void setLong(int index, long value)
  {
    int n = byteCount(index);
    byte[] b = new byte[n];
    // Writes big-endian from the last byte backwards; bits beyond n bytes are dropped.
    for (int k = n - 1; k >= 0; k--) {
      b[k] = (byte) value;
      value >>= 8;
    }
    setFieldBytes(index, b);
  }

  private ConversionException conversion(int index, String what)
  {
    return new ConversionException("Cannot convert " + what + " for field " + metaData.name[index]
        + " of type " + metaData.getTypeAsString(index));
  }

  private byte[] fromHex(int index, String s)
  {
    // An odd number of hex digits is refused; an IllegalArgumentException from the decoder becomes
    // a ConversionException.
    if ((s.length() & 1) != 0)
      throw conversion(index, "the hex value \"" + s + "\"");
    byte[] b = new byte[s.length() / 2];
    try {
      for (int i = 0; i < b.length; i++)
        b[i] = (byte) Codecs.Hex.decode(s.charAt(2 * i), s.charAt(2 * i + 1));
    }
    catch (IllegalArgumentException ex) {
      throw conversion(index, "the hex value \"" + s + "\"");
    }
    return b;
  }

  private BigDecimal getBCD(int index)
  {
    byte[] b = getFieldBytes(index);
    StringBuilder digits = new StringBuilder(2 * b.length);
    // Packed decimal: two digits per byte, except the last byte, whose low half is the sign.
    for (int k = 0; k < b.length; k++) {
      digits.append((char) ('0' + ((b[k] >> 4) & 0xf)));
      if (k < b.length - 1)
        digits.append((char) ('0' + (b[k] & 0xf)));
    }
    int sign = b.length > 0 ? b[b.length - 1] & 0xf : 0xc;
    BigInteger unscaled = new BigInteger(digits.length() == 0 ? "0" : digits.toString());
    if (sign == 0xd || sign == 0xb)
      unscaled = unscaled.negate();
    // Scale is the field's decimals. Example: bytes 0x12 0x3D with one decimal give digits 123,
    // sign D, so -12.3; an empty field counts as positive zero.
    return new BigDecimal(unscaled, metaData.decimals[index]);
  }

  private void setBCD(int index, BigDecimal value)
  {
    int n = byteCount(index);
    // Rounded half-up to the field's decimals, then it must fit 2n - 1 digits. Example: n = 2, one
    // decimal, 12.34 becomes 123 and is written as 0x12 0x3C.
    BigInteger unscaled = value.setScale(metaData.decimals[index], BigDecimal.ROUND_HALF_UP).unscaledValue();
    String digits = unscaled.abs().toString();
    if (digits.length() > 2 * n - 1)
      throw conversion(index, "the value " + value + " (too many digits)");
    StringBuilder nibbles = new StringBuilder(2 * n);
    for (int i = digits.length(); i < 2 * n - 1; i++)
      nibbles.append('0');
    nibbles.append(digits);
    byte[] b = new byte[n];
    for (int k = 0; k < n; k++) {
      int hi = nibbles.charAt(2 * k) - '0';
      int lo = k < n - 1 ? nibbles.charAt(2 * k + 1) - '0' : (unscaled.signum() < 0 ? 0xd : 0xc);
      b[k] = (byte) ((hi << 4) | lo);
    }
    setFieldBytes(index, b);
  }

  private static DecFloatType decFloatType(int type)
  {
    // Any type other than DECF16 is treated as DECF34; both are read and written big-endian.
    return type == JCoMetaData.TYPE_DECF16 ? DecFloatType.DECFLOAT16_BE : DecFloatType.DECFLOAT34_BE;
  }

  private void setChars(int index, String value, char pad, boolean rightAligned)
  {
    char[] buf = buffer();
    int off = metaData.boffset[index];
    int len = metaData.blength[index];
    // The value is cut to the field length and the whole field is padded first; right alignment
    // puts the padding in front. Example: NUM of 5 with "42" gives "00042".
    int n = value == null ? 0 : Math.min(value.length(), len);
    int start = rightAligned ? len - n : 0;
    for (int i = 0; i < len; i++)
      buf[off + i] = pad;
    if (n > 0)
      value.getChars(0, n, buf, off + start);
  }

  private String digitsOnly(int index, String value, int len)
  {
    for (int i = 0; i < value.length(); i++) {
      // Signs, blanks and decimal points are refused as well; an empty value passes.
      if (value.charAt(i) < '0' || value.charAt(i) > '9')
        throw conversion(index, "the value \"" + value + "\"");
    }
    if (value.length() > len)
      throw conversion(index, "the value \"" + value + "\" (longer than " + len + ")");
    return value;
  }

  // ---------------------------------------------------------------------------------------------
  // getters

  public Object getValue(int index)
  {
    metaData.checkIndex(index);
    switch (metaData.type[index]) {
      case JCoMetaData.TYPE_STRUCTURE:
      case JCoMetaData.TYPE_TABLE:
      case JCoMetaData.TYPE_STRING:
        // Returns the stored object itself, so changes to a returned structure or table act on
        // this record.
        return odata[odataIndex(index)];
      case JCoMetaData.TYPE_XSTRING:
      case JCoMetaData.TYPE_BYTE:
        return getByteArray(index);
      case JCoMetaData.TYPE_INT:
      case 9:
      case 10:
        return Integer.valueOf(getInt(index));
      case 7:
        return Double.valueOf(Double.longBitsToDouble(getLong(index)));
      case 2:
        return getBCD(index);
      case JCoMetaData.TYPE_DECF16:
      case JCoMetaData.TYPE_DECF34:
        // DECFLOAT values go through their text form.
        return new BigDecimal(getString(index));
      default:
        return getString(index);
    }
  }

  public String getString(int index)
  {
    metaData.checkIndex(index);
    int type = metaData.type[index];
    switch (type) {
      case JCoMetaData.TYPE_CHAR: { // without trailing blanks
        char[] buf = buffer();
        int off = metaData.boffset[index];
        int end = off + metaData.blength[index];
        // Trailing blanks and NULs are stripped; leading blanks stay.
        while (end > off && (buf[end - 1] == ' ' || buf[end - 1] == '\0'))
          end--;
        return new String(buf, off, end - off);
      }
      case JCoMetaData.TYPE_DATE:
      case JCoMetaData.TYPE_TIME:
      case 6: // NUM
        // Returned at full length with their zeros, e.g. "000000" for an initial TIME.
        return new String(buffer(), metaData.boffset[index], metaData.blength[index]);
      case 2:
        return getBCD(index).toPlainString();
      case 7:
        return Double.toString(Double.longBitsToDouble(getLong(index)));
      case JCoMetaData.TYPE_INT:
      case 9:
      case 10:
        return Long.toString(getLong(index));
      case JCoMetaData.TYPE_DECF16:
      case JCoMetaData.TYPE_DECF34: {
        byte[] b = getFieldBytes(index);
        return DecFloat.toString(decFloatType(type), b, 0, b.length);
      }
      case JCoMetaData.TYPE_BYTE:
        return Codecs.Hex.encode(getFieldBytes(index));
      case JCoMetaData.TYPE_STRING:
        return (String) odata[odataIndex(index)];
      case JCoMetaData.TYPE_XSTRING: {
        byte[] b = (byte[]) odata[odataIndex(index)];
        return b == null ? null : Codecs.Hex.encode(b);
      }
      default:
        throw conversion(index, "the field into a String");
    }
  }

  public String getString(String name)
  {
    return getString(metaData.indexOf(name));
  }

  public int getInt(int index)
  {
    metaData.checkIndex(index);
    switch (metaData.type[index]) {
      case JCoMetaData.TYPE_INT:
      case 9:
      case 10:
        return (int) getLong(index);
      case 7:
        // The cast truncates the fraction toward zero.
        return (int) Double.longBitsToDouble(getLong(index));
      case 2:
        // BigDecimal.intValue drops the fraction, and beyond the int range keeps only the low 32
        // bits.
        return getBCD(index).intValue();
      case JCoMetaData.TYPE_STRUCTURE:
      case JCoMetaData.TYPE_TABLE:
      case JCoMetaData.TYPE_BYTE:
      case JCoMetaData.TYPE_XSTRING:
        throw conversion(index, "the field into an int");
      default: {
        String s = getString(index);
        try {
          // A blank value gives 0; a fraction or an out-of-range value makes intValueExact throw,
          // which becomes a ConversionException. Example: CHAR " 42 " gives 42, "4.5" is refused.
          return s == null || s.trim().length() == 0 ? 0 : new BigDecimal(s.trim()).intValueExact();
        }
        catch (RuntimeException ex) {
          throw conversion(index, "the value \"" + s + "\" into an int");
        }
      }
    }
  }

  public char getChar(int index)
  {
    metaData.checkIndex(index);
    switch (metaData.type[index]) {
      case JCoMetaData.TYPE_CHAR:
      case JCoMetaData.TYPE_DATE:
      case JCoMetaData.TYPE_TIME:
      case 6:
        // A zero-length field gives a blank.
        return metaData.blength[index] == 0 ? ' ' : buffer()[metaData.boffset[index]];
      case JCoMetaData.TYPE_STRING: {
        String s = (String) odata[odataIndex(index)];
        return s == null || s.length() == 0 ? ' ' : s.charAt(0);
      }
      default:
        throw conversion(index, "the field into a char");
    }
  }

  public byte[] getByteArray(int index)
  {
    metaData.checkIndex(index);
    switch (metaData.type[index]) {
      case JCoMetaData.TYPE_BYTE:
      case JCoMetaData.TYPE_DECF16:
      case JCoMetaData.TYPE_DECF34:
        // These types return a new array on each call; XSTRING returns the stored array itself.
        return getFieldBytes(index);
      case JCoMetaData.TYPE_XSTRING:
        return (byte[]) odata[odataIndex(index)];
      case JCoMetaData.TYPE_STRING: {
        String s = (String) odata[odataIndex(index)];
        try {
          // A STRING is encoded as UTF-8.
          return s == null ? null : s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
          throw conversion(index, "the field into bytes");
        }
      }
      default:
        throw conversion(index, "the field into a byte array");
    }
  }

  public DefaultStructure getStructure(int index)
  {
    metaData.checkIndex(index);
    if (metaData.type[index] != JCoMetaData.TYPE_STRUCTURE)
      throw conversion(index, "the field into a structure");
    // The live nested record; changing it marks it modified, which checkIfInitialized later counts
    // as setting this field.
    return (DefaultStructure) odata[odataIndex(index)];
  }

  public DefaultTable getTable(int index)
  {
    metaData.checkIndex(index);
    if (metaData.type[index] != JCoMetaData.TYPE_TABLE)
      throw conversion(index, "the field into a table");
    return (DefaultTable) odata[odataIndex(index)];
  }

  // ---------------------------------------------------------------------------------------------
  // setters

  public void setValue(int index, String value)
  {
    metaData.checkIndex(index);
    int type = metaData.type[index];
    // Every type except CHAR and STRING works on the trimmed value; null becomes "", so CHAR turns
    // all blanks.
    String trimmed = value == null ? "" : value.trim();
    switch (type) {
      case JCoMetaData.TYPE_CHAR:
        setChars(index, value, ' ', false);
        break;
      case 6: // NUM: digits only, right-aligned with leading zeros
        // Example: "  42" into NUM of 5 gives "00042"; "-1" or "4.2" is refused.
        setChars(index, digitsOnly(index, trimmed, metaData.blength[index]), '0', true);
        break;
      case JCoMetaData.TYPE_DATE: // yyyyMMdd or yyyy-MM-dd
      case JCoMetaData.TYPE_TIME: { // HHmmss or HH:mm:ss
        int len = metaData.blength[index];
        char sep = type == JCoMetaData.TYPE_DATE ? '-' : ':';
        String v = trimmed;
        // The separated form is taken only at exactly len + 2 chars with the separators in place,
        // at 4 and 7 for DATE and 2 and 5 for TIME; "12:30:45" becomes "123045".
        if (v.length() == len + 2 && v.charAt(type == JCoMetaData.TYPE_DATE ? 4 : 2) == sep && v.charAt(type == JCoMetaData.TYPE_DATE ? 7 : 5) == sep)
          v = type == JCoMetaData.TYPE_DATE ? v.substring(0, 4) + v.substring(5, 7) + v.substring(8)
                        : v.substring(0, 2) + v.substring(3, 5) + v.substring(6);
        // Empty is allowed and becomes all zeros; any other length is refused.
        if (v.length() != 0 && v.length() != len)
          throw conversion(index, "the value \"" + value + "\"");
        setChars(index, digitsOnly(index, v, len), '0', true);
        break;
      }
      case 2:
        try {
          // Blank becomes zero; setBCD may still refuse a value with too many digits.
          setBCD(index, trimmed.length() == 0 ? BigDecimal.ZERO : new BigDecimal(trimmed));
        }
        catch (NumberFormatException ex) {
          throw conversion(index, "the value \"" + value + "\"");
        }
        break;
      case 7:
        try {
          // The IEEE bits of the double are stored big-endian in the field's bytes.
          setLong(index, Double.doubleToLongBits(trimmed.length() == 0 ? 0d : Double.parseDouble(trimmed)));
        }
        catch (NumberFormatException ex) {
          throw conversion(index, "the value \"" + value + "\"");
        }
        break;
      case JCoMetaData.TYPE_INT:
      case 9:
      case 10:
        try {
          // Delegates so the INT2 and INT1 range checks apply; it returns because setValue(int)
          // already marks the field.
          setValue(index, trimmed.length() == 0 ? 0 : Integer.parseInt(trimmed));
        }
        catch (NumberFormatException ex) {
          throw conversion(index, "the value \"" + value + "\"");
        }
        return;
      case JCoMetaData.TYPE_DECF16:
      case JCoMetaData.TYPE_DECF34: {
        // Blank becomes "0"; DecFloat writes into an array of the field's byte count.
        byte[] b = new byte[byteCount(index)];
        try {
          DecFloat.fromString(decFloatType(type), trimmed.length() == 0 ? "0" : trimmed, b, 0, b.length);
        }
        catch (NumberFormatException ex) {
          throw conversion(index, "the value \"" + value + "\"");
        }
        setFieldBytes(index, b);
        break;
      }
      case JCoMetaData.TYPE_BYTE:
        // A shorter hex value is zero-filled at the end, a longer one truncated.
        setFieldBytes(index, fromHex(index, trimmed));
        break;
      case JCoMetaData.TYPE_STRING:
        // Stored untrimmed; null is kept as null.
        odata[odataIndex(index)] = value;
        break;
      case JCoMetaData.TYPE_XSTRING:
        odata[odataIndex(index)] = value == null ? null : fromHex(index, trimmed);
        break;
      default:
        throw conversion(index, "a String into the field");
    }
    // A table marks its current row, other records the field.
    setModified(recType == 4 ? row : index);
  }

  public void setValue(String name, String value)
  {
    setValue(metaData.indexOf(name), value);
  }

  public void setValue(int index, int value)
  {
    metaData.checkIndex(index);
    switch (metaData.type[index]) {
      case JCoMetaData.TYPE_INT:
        setLong(index, value);
        break;
      case 9:
        // INT2 takes -32768..32767, INT1 only 0..255.
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE)
          throw conversion(index, "the value " + value + " (out of range)");
        setLong(index, value);
        break;
      case 10:
        if (value < 0 || value > 255)
          throw conversion(index, "the value " + value + " (out of range)");
        setLong(index, value);
        break;
      case 7:
        setLong(index, Double.doubleToLongBits(value));
        break;
      case 2:
        setBCD(index, BigDecimal.valueOf(value));
        break;
      default:
        // Other types go through the text form, which also marks the field, hence the return.
        // Example: 42 into NUM of 5 gives "00042"; a negative number is refused there.
        setValue(index, Integer.toString(value));
        return;
    }
    setModified(recType == 4 ? row : index);
  }

  public void setValue(int index, byte[] value)
  {
    metaData.checkIndex(index);
    switch (metaData.type[index]) {
      case JCoMetaData.TYPE_BYTE:
      case JCoMetaData.TYPE_DECF16:
      case JCoMetaData.TYPE_DECF34:
        // Null clears the field to zero bytes.
        setFieldBytes(index, value == null ? JCoRuntime.EMPTY_BYTE_ARRAY : value);
        break;
      case JCoMetaData.TYPE_XSTRING:
        // The caller's array is stored itself, not copied.
        odata[odataIndex(index)] = value;
        break;
      default:
        throw conversion(index, "a byte array into the field");
    }
    setModified(recType == 4 ? row : index);
  }

  // ---------------------------------------------------------------------------------------------
  // copy

  public int copyFrom(JCoRecord source)
  {
    // The source must be an AbstractRecord, or the cast throws ClassCastException.
    return copyFrom((AbstractRecord) source);
  }

  /**
   * Copies the fields of equal name. A table copied into a table appends all its rows, any other
   * source fills the current row or the record itself. Returns the number of fields copied.
   */
  public int copyFrom(AbstractRecord source)
  {
    // map[i] holds the first source field with the same name, or -1; count is the number of target
    // fields that found one.
    int[] map = new int[metaData.numFields];
    int count = 0;
    for (int i = 0; i < metaData.numFields; i++) {
      map[i] = -1;
      for (int j = 0; j < source.metaData.numFields; j++) {
        if (metaData.name[i].equals(source.metaData.name[j])) {
          map[i] = j;
          count++;
          break;
        }
      }
    }
    if (recType == 4 && source.recType == 4) {
      int firstRow = numRows;
      int sourceRow = source.row;
      // The new rows are counted first so ensureBufferCapacity can make room for them before they
      // are written.
      numRows += source.numRows;
      ensureBufferCapacity();
      try {
        for (int r = 0; r < source.numRows; r++) {
          row = firstRow + r;
          source.row = r;
          copyFields(source, map);
        }
      }
      finally {
        // The source's current row is put back even if a conversion fails; this table is left on
        // the last copied row.
        source.row = sourceRow;
      }
    }
    else
      copyFields(source, map);
    return count;
  }

  private void copyFields(AbstractRecord source, int[] map)
  {
    for (int i = 0; i < map.length; i++) {
      int j = map[i];
      if (j < 0)
        continue;
      int type = metaData.type[i];
      if (type == source.metaData.type[j] && (type == JCoMetaData.TYPE_STRUCTURE || type == JCoMetaData.TYPE_TABLE
          || type == JCoMetaData.TYPE_STRING || type == JCoMetaData.TYPE_XSTRING)) {
        Object o = source.odata[source.odataIndex(j)];
        // Nested records and byte arrays are cloned so the two records don't share them; strings
        // are shared.
        if (o instanceof AbstractRecord)
          o = ((AbstractRecord) o).clone();
        else if (o instanceof byte[])
          o = ((byte[]) o).clone();
        odata[odataIndex(i)] = o;
        setModified(recType == 4 ? row : i);
      }
      else if (type == source.metaData.type[j] && metaData.blength[i] == source.metaData.blength[j]
               && metaData.decimals[i] == source.metaData.decimals[j]) {
        // Same type, length and decimals allow a raw copy of the chars without conversion.
        System.arraycopy(source.buffer(), source.metaData.boffset[j], buffer(), metaData.boffset[i], metaData.blength[i]);
        setModified(recType == 4 ? row : i);
      }
      else
        setValue(i, source.getString(j));
    }
  }

  /**
   * Makes this record a deep copy of src, which has the same metadata.
   */
  void copyContent(AbstractRecord src)
  {
    // The metadata stays shared; only the values are copied.
    numRows = src.numRows;
    row = src.row;
    rowLength = src.rowLength;
    modified = src.modified;
    flags = src.flags.clone();
    data = src.data == null ? null : src.data.clone();
    if (src.odata != null) {
      odata = src.odata.clone();
      for (int i = 0; i < odata.length; i++) {
        // Nested records are cloned recursively, which gives a deep copy down to every level.
        if (odata[i] instanceof AbstractRecord)
          odata[i] = ((AbstractRecord) odata[i]).clone();
        else if (odata[i] instanceof byte[])
          odata[i] = ((byte[]) odata[i]).clone();
      }
    }
    else
      odata = null;
    if (src.tableDataRows != null) {
      tableDataRows = src.tableDataRows.clone();
      for (int i = 0; i < tableDataRows.length; i++) {
        if (tableDataRows[i] != null)
          tableDataRows[i] = tableDataRows[i].clone();
      }
    }
    else
      tableDataRows = null;
    opcode = src.opcode == null ? null : src.opcode.clone();
    delta = src.delta == null ? null : src.delta.clone();
  }

  // ---------------------------------------------------------------------------------------------
  // rows, flags and initial values

  /**
   * Sets the initial value of every field of the given row: blanks for CHAR, zeros for NUM, DATE,
   * TIME and the numeric types, new records for structures and tables. A parameter list then
   * takes the default values of its parameters.
   */
  void initializeRow(int irow)
  {
    // No row buffer is needed when rowLength is 0, since every fixed-length field then has length
    // 0 and its loop never touches buf.
    char[] buf = recType != 4 ? data : rowLength > 0 ? tableDataRows[irow] : null;
    AbstractMetaData md = metaData;
    for (int i = 0; i < md.numFields; i++) {
      int off = md.boffset[i];
      int len = md.blength[i];
      switch (md.type[i]) {
        case JCoMetaData.TYPE_CHAR:
          for (int k = off; k < off + len; k++)
            buf[k] = ' ';
          break;
        case JCoMetaData.TYPE_DATE:
        case JCoMetaData.TYPE_TIME:
        case 6:
          for (int k = off; k < off + len; k++)
            buf[k] = '0';
          break;
        case 2:
          for (int k = off; k < off + len; k++)
            buf[k] = '\0';
          if (len > 0) {
            // Zero digits with sign nibble C in the last byte. Example: a 2-byte field becomes
            // 0x00 0x0C.
            int last = byteCount(i) - 1;
            buf[off + (last >> 1)] |= (char) (0x0c << ((1 - (last & 1)) << 3));
          }
          break;
        case JCoMetaData.TYPE_DECF16:
          writeBytes(buf, off, len, JCoRuntime.DECF16_ZERO, JCoRuntime.DECF16_ZERO.length);
          break;
        case JCoMetaData.TYPE_DECF34:
          writeBytes(buf, off, len, JCoRuntime.DECF34_ZERO, JCoRuntime.DECF34_ZERO.length);
          break;
        case JCoMetaData.TYPE_STRUCTURE: {
          JCoRecordMetaData rmd = md.getRecordMetaData(i);
          // An unresolved record type, kept as a name, leaves the slot null.
          odata[irow * md.numOdata + md.oindex[i]] = rmd == null ? null : new DefaultStructure(rmd);
          break;
        }
        case JCoMetaData.TYPE_TABLE: {
          JCoRecordMetaData rmd = md.getRecordMetaData(i);
          odata[irow * md.numOdata + md.oindex[i]] = rmd == null ? null : new DefaultTable(rmd);
          break;
        }
        case JCoMetaData.TYPE_STRING:
          odata[irow * md.numOdata + md.oindex[i]] = JCoRuntime.EMPTY_STRING;
          break;
        case JCoMetaData.TYPE_XSTRING:
          odata[irow * md.numOdata + md.oindex[i]] = new byte[0];
          break;
        default:
          for (int k = off; k < off + len; k++)
            buf[k] = '\0';
          break;
      }
    }
    // Only parameter lists have defaults; setValue marks each one as set and the record as
    // modified.
    if (recType == 1) {
      for (int i = 0; i < md.numFields; i++) {
        String defaultValue = getDefaultValue(i);
        if (defaultValue != null) {
          try {
            setValue(i, defaultValue);
          }
          catch (JCoRuntimeException ex) {
            // a default that does not fit the field type (e.g. a system field) stays initial
          }
        }
      }
    }
  }

  /**
   * Structures and parameter lists have their buffers from the start; tables override this.
   */
  void ensureBufferCapacity()
  {
  }

  /**
   * Marks a field (a row for tables) as set: the record counts as modified and the field's
   * "not set" bit 1 is cleared.
   */
  void setModified(int index)
  {
    // Tables keep no per-row flags, so for them only the record is marked.
    modified = true;
    if (recType != 4)
      flags[index] &= ~1;
  }

  /**
   * The default value of a parameter, none for records.
   */
  protected String getDefaultValue(int index)
  {
    return null;
  }

  /**
   * Sets every field back to its initial value and marks it as not set.
   */
  public void clear()
  {
    // The row is reset first because setting defaults clears bits; the bits and modified are set
    // afterwards so the cleared state wins.
    initializeRow(0);
    for (int i = 0; i < flags.length; i++)
      flags[i] |= 1;
    modified = false;
  }

  /**
   * A structure or table field whose record was changed counts as set, even though the field
   * itself was never assigned.
   */
  void checkIfInitialized()
  {
    for (int i = 0; i < metaData.numFields; i++) {
      int type = metaData.type[i];
      // Only fields still marked "not set" are checked; once a nested record is modified, the
      // field counts as set.
      if ((flags[i] & 1) != 0 && (type == JCoMetaData.TYPE_STRUCTURE || type == JCoMetaData.TYPE_TABLE)) {
        Object o = odata[odataIndex(i)];
        if (o instanceof AbstractRecord && ((AbstractRecord) o).modified)
          flags[i] &= ~1;
      }
    }
  }

  public boolean isInitialized(int index)
  {
    // The index is not checked, so an index out of range throws ArrayIndexOutOfBoundsException.
    return (flags[index] & 1) == 0;
  }

  // ---------------------------------------------------------------------------------------------
  // bASXML and XML

  /**
   * Sets a field from its text form, as read by the bASXML parser.
   */
  void encodeGENERIC(char[] buf, int offset, int length, int index)
  {
    // Goes through setValue(String), so the same trimming and parsing rules apply.
    setValue(index, new String(buf, offset, length));
  }

  /**
   * Sets a byte field from its binary form, as read by the bASXML parser.
   */
  void encodeBINARY(byte[] buf, int offset, int length, int index)
  {
    // The slice is copied; only BYTE, DECF and XSTRING fields accept it.
    byte[] b = new byte[length];
    System.arraycopy(buf, offset, b, 0, length);
    setValue(index, b);
  }

  public String toXML()
  {
    return XMLWriter.createXMLDocument(this, metaData.recName);
  }

  /**
   * Fills this record from an XML document as written by toXML or XMLWriter.
   */
  public void fromXML(String xml)
  {
    XRfcParser parser = new XRfcParser(this);
    try {
      // The document is handed to the parser as UTF-8 bytes; parse must run before setFinished.
      parser.setBytes(xml.getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException ex) {
      throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", ex.toString(), ex);
    }
    parser.parse();
    parser.setFinished();
  }
}
