package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Holds the field descriptions of a record or a parameter list in parallel arrays. Fields of the
 * types structure, table, string and xstring keep their values in the records' object data
 * (oindex), all others in the records' char buffer (boffset, blength in chars).
 */
public abstract class AbstractMetaData implements JCoMetaData, Cloneable
{
  static final long serialVersionUID = 3000220081119L;

  String recName;
  int numFields = 0;
  int numOdata = 0;
  /**
   * These shared empty arrays are never written to, because add grows them to 8 entries before
   * storing the first field.
   */
  String[] name = JCoRuntime.EMPTY_STR_ARRAY;
  byte[] type = JCoRuntime.EMPTY_BYTE_ARRAY;
  // [0] non-unicode byte length, [1] unicode byte length
  int[][] length = { JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY };
  int[] blength = JCoRuntime.EMPTY_INT_ARRAY;
  int[] boffset = JCoRuntime.EMPTY_INT_ARRAY;
  int[] oindex = JCoRuntime.EMPTY_INT_ARRAY;
  byte[] decimals = JCoRuntime.EMPTY_BYTE_ARRAY;
  // stays null until the first field with a description is added
  String[] description = null;
  // record metadata or the name of a not yet resolved record type
  Serializable[] tabMeta = JCoRuntime.EMPTY_SER_ARRAY;
  // [0] non-unicode record length, [1] unicode record length
  int[] tabLength = new int[2];
  boolean allTypesResolved = true;
  private JCoExtendedFieldMetaData[] extended = null;
  private boolean locked = false;

  AbstractMetaData(String name)
  {
    this.recName = name;
  }

  /**
   * Maps an ABAP type letter to the connector's type code, -1 for an unknown letter.
   */
  static int getJCOType(char abapType)
  {
    switch (abapType) {
      case 'C': return TYPE_CHAR;
      case 'D': return TYPE_DATE;
      case 'P': return 2;
      case 'T': return TYPE_TIME;
      case 'X': return TYPE_BYTE;
      case 'N': return 6;
      case 'F': return 7;
      case 'I': return TYPE_INT;
      case 's': return 9;
      case 'b': return 10;
      case 'u':
      // Both 'u' and 'v' map to a structure; getJCOTypeChar maps it back to 'u' only, so 'v' does
      // not round-trip.
      case 'v': return TYPE_STRUCTURE;
      case 'h': return TYPE_TABLE;
      case 'a': return TYPE_DECF16;
      case 'e': return TYPE_DECF34;
      case 'g': return TYPE_STRING;
      case 'y': return TYPE_XSTRING;
      default:  return -1;
    }
  }

  /**
   * Maps a connector's type code back to its ABAP type letter, a blank for an unknown code.
   */
  static char getJCOTypeChar(int jcoType)
  {
    // Must stay the inverse of getJCOType for every code that getJCOType returns.
    switch (jcoType) {
      case TYPE_CHAR: return 'C';
      case TYPE_DATE: return 'D';
      case 2: return 'P';
      case TYPE_TIME: return 'T';
      case TYPE_BYTE: return 'X';
      case 6: return 'N';
      case 7: return 'F';
      case TYPE_INT: return 'I';
      case 9: return 's';
      case 10: return 'b';
      case TYPE_STRUCTURE: return 'u';
      case TYPE_TABLE: return 'h';
      case TYPE_DECF16: return 'a';
      case TYPE_DECF34: return 'e';
      case TYPE_STRING: return 'g';
      case TYPE_XSTRING: return 'y';
      default: return ' ';
    }
  }

  public String getName()
  {
    return recName;
  }

  public int getFieldCount()
  {
    return numFields;
  }

  public String getName(int index)
  {
    checkIndex(index);
    return name[index];
  }

  public int getType(int index)
  {
    checkIndex(index);
    return type[index];
  }

  public String getTypeAsString(int index)
  {
    switch (getType(index)) {
      case TYPE_CHAR: return "CHAR";
      case TYPE_DATE: return "DATE";
      case 2: return "BCD";
      case TYPE_TIME: return "TIME";
      case TYPE_BYTE: return "BYTE";
      case 6: return "NUM";
      case 7: return "FLOAT";
      case TYPE_INT: return "INT";
      case 9: return "INT2";
      case 10: return "INT1";
      case TYPE_STRUCTURE: return "STRUCTURE";
      case TYPE_TABLE: return "TABLE";
      case TYPE_DECF16: return "DECF16";
      case TYPE_DECF34: return "DECF34";
      case TYPE_STRING: return "STRING";
      case TYPE_XSTRING: return "XSTRING";
      case TYPE_EXCEPTION: return "EXCEPTION";
      // getType has already checked the index, so type[index] is in range here.
      default: return "UNKNOWN(" + type[index] + ")";
    }
  }

  public int getByteLength(int index)
  {
    checkIndex(index);
    return length[0][index];
  }

  public int getUnicodeByteLength(int index)
  {
    checkIndex(index);
    return length[1][index];
  }

  public int getDecimals(int index)
  {
    checkIndex(index);
    return decimals[index];
  }

  public String getDescription(int index)
  {
    checkIndex(index);
    // Without any description, every field reports null.
    return description == null ? null : description[index];
  }

  /**
   * The name of the record type of a structure or table field: the name of its record metadata,
   * or the type name kept while the metadata is not resolved yet.
   */
  public String getRecordTypeName(int index)
  {
    checkIndex(index);
    Serializable meta = tabMeta[index];
    if (meta instanceof String)
      return (String) meta;
    if (meta instanceof JCoMetaData)
      return ((JCoMetaData) meta).getName();
    return null;
  }

  /**
   * The record metadata of a structure or table field; null for other fields and for a type that
   * is not resolved yet.
   */
  public JCoRecordMetaData getRecordMetaData(int index)
  {
    checkIndex(index);
    return tabMeta[index] instanceof JCoRecordMetaData ? (JCoRecordMetaData) tabMeta[index] : null;
  }

  public JCoExtendedFieldMetaData getExtendedFieldMetaData(int index)
  {
    checkIndex(index);
    return extended == null ? null : extended[index];
  }

  public boolean isNestedType1Structure(int index)
  {
    JCoRecordMetaData meta = getRecordMetaData(index);
    return meta != null && meta.isNestedType1Structure();
  }

  /**
   * Index of the field with that name; a name the metadata lacks is refused with a
   * JCoRuntimeException.
   */
  public int indexOf(String fieldName)
  {
    // The first field with a matching name wins. A null fieldName matches no field and is refused
    // below.
    for (int i = 0; i < numFields; i++) {
      if (name[i].equals(fieldName))
        return i;
    }
    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
        "Field " + fieldName + " not a member of " + recName);
  }

  void checkIndex(int index)
  {
    // Valid indices are 0 through numFields - 1, not the array capacity.
    if (index < 0 || index >= numFields)
      throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
          "Index " + index + " is out of range [0.." + numFields + ") in " + recName);
  }

  public boolean isLocked()
  {
    return locked;
  }

  public void lock()
  {
    // onLock runs at most once and before the flag is set, so if it throws, the metadata stays
    // unlocked and lock can be called again.
    if (!locked) {
      onLock();
      locked = true;
    }
  }

  protected abstract void onLock();

  protected abstract String toString(int level);

  /**
   * Takes over the fields of another metadata object of this implementation. Fields of foreign
   * implementations are added by the subclasses.
   */
  void copy(JCoMetaData obj)
  {
    // A foreign implementation is ignored here and the fields stay unchanged.
    if (!(obj instanceof AbstractMetaData))
      return;
    AbstractMetaData meta = (AbstractMetaData) obj;
    // Capacity only grows, so entries past n may keep values from before.
    ensureCapacity(meta.numFields);
    int n = meta.numFields;
    numFields = n;
    numOdata = meta.numOdata;
    System.arraycopy(meta.name, 0, name, 0, n);
    System.arraycopy(meta.type, 0, type, 0, n);
    System.arraycopy(meta.length[0], 0, length[0], 0, n);
    System.arraycopy(meta.length[1], 0, length[1], 0, n);
    System.arraycopy(meta.blength, 0, blength, 0, n);
    System.arraycopy(meta.boffset, 0, boffset, 0, n);
    System.arraycopy(meta.oindex, 0, oindex, 0, n);
    System.arraycopy(meta.decimals, 0, decimals, 0, n);
    System.arraycopy(meta.tabMeta, 0, tabMeta, 0, n);
    if (meta.description != null) {
      // Sized to the capacity rather than to n, so a later add can write into it without growing
      // it first.
      description = new String[name.length];
      System.arraycopy(meta.description, 0, description, 0, n);
    }
    else
      description = null;
    if (meta.extended != null) {
      extended = new JCoExtendedFieldMetaData[name.length];
      System.arraycopy(meta.extended, 0, extended, 0, n);
    }
    else
      extended = null;
    allTypesResolved = meta.allTypesResolved;
  }

  /**
   * Grows the parallel arrays to hold at least capacity fields; name.length is the capacity.
   */
  public void ensureCapacity(int capacity)
  {
    // Never shrinks; name.length is the capacity for all the parallel arrays.
    if (name.length >= capacity)
      return;
    name = Arrays.copyOf(name, capacity);
    type = Arrays.copyOf(type, capacity);
    length = new int[][] { Arrays.copyOf(length[0], capacity), Arrays.copyOf(length[1], capacity) };
    blength = Arrays.copyOf(blength, capacity);
    boffset = Arrays.copyOf(boffset, capacity);
    oindex = Arrays.copyOf(oindex, capacity);
    decimals = Arrays.copyOf(decimals, capacity);
    tabMeta = Arrays.copyOf(tabMeta, capacity);
    // Lists that are still null stay null. add allocates them at the current capacity when first
    // needed.
    if (description != null)
      description = Arrays.copyOf(description, capacity);
    if (extended != null)
      extended = Arrays.copyOf(extended, capacity);
  }

  /**
   * Appends a field. Its place in the records follows from its type: structures, tables, strings
   * and xstrings get the next object slot, every other type the next chars of the record buffer,
   * one char per character for character types and two bytes per char for the others.
   */
  void add(String fieldName, int fieldType, int nucByteLength, int ucByteLength, int fieldDecimals,
           String fieldDesc, Object recordMetaData, JCoExtendedFieldMetaData extendedMeta)
  {
    if (locked)
      throw new UnsupportedOperationException("The JCoMetaData object " + recName
          + " is already locked. Changing it is no longer possible");
    if (numFields >= name.length)
      ensureCapacity(name.length < 8 ? 8 : name.length * 2);
    int i = numFields;
    name[i] = fieldName;
    type[i] = (byte) fieldType;
    length[0][i] = nucByteLength;
    length[1][i] = ucByteLength;
    decimals[i] = (byte) fieldDecimals;
    if (fieldDesc != null) {
      if (description == null)
        description = new String[name.length];
      description[i] = fieldDesc;
    }
    if (extendedMeta != null) {
      if (extended == null)
        extended = new JCoExtendedFieldMetaData[name.length];
      extended[i] = extendedMeta;
    }
    // The record metadata must be Serializable or null, otherwise the cast throws
    // ClassCastException.
    tabMeta[i] = (Serializable) recordMetaData;
    // A type name or an unresolved nested type marks this metadata as unresolved; add never sets
    // the flag back to true.
    if (recordMetaData instanceof String
        || (recordMetaData instanceof AbstractMetaData && !((AbstractMetaData) recordMetaData).allTypesResolved))
      allTypesResolved = false;
    // Offsets are cumulative. For example, CHAR of 10 gets offset 0 and length 10, and a following
    // INT of 4 bytes gets offset 10 and (4 + 1) / 2 = 2 chars, so the next field starts at 12.
    boffset[i] = i == 0 ? 0 : boffset[i - 1] + blength[i - 1];
    switch (fieldType) {
      case TYPE_STRUCTURE:
      case TYPE_TABLE:
      case TYPE_STRING:
      case TYPE_XSTRING:
        // Object fields take no room in the char buffer, so they do not move the next offset.
        oindex[i] = numOdata++;
        blength[i] = 0;
        break;
      case TYPE_CHAR:
      case TYPE_DATE:
      case TYPE_TIME:
      case 6: // NUM
        oindex[i] = -1;
        blength[i] = charLength(fieldType, nucByteLength, ucByteLength);
        break;
      case TYPE_EXCEPTION:
        oindex[i] = -1;
        blength[i] = 0;
        break;
      default:
        oindex[i] = -1;
        // Rounds up, so an odd byte length such as 1 for INT1 still gets a whole char.
        blength[i] = (byteLength(fieldType, nucByteLength, ucByteLength) + 1) / 2;
        break;
    }
    numFields++;
  }

  private static int charLength(int fieldType, int nucByteLength, int ucByteLength)
  {
    if (nucByteLength > 0)
      return nucByteLength;
    if (ucByteLength > 0)
      return ucByteLength / 2;
    // With no length given, DATE takes 8 chars, TIME takes 6 and NUM or CHAR take 0.
    return fieldType == TYPE_DATE ? 8 : fieldType == TYPE_TIME ? 6 : 0;
  }

  private static int byteLength(int fieldType, int nucByteLength, int ucByteLength)
  {
    if (nucByteLength > 0)
      return nucByteLength;
    if (ucByteLength > 0)
      return ucByteLength;
    // Used only when neither byte length is positive.
    switch (fieldType) {
      case 7: return 8;               // FLOAT
      case TYPE_INT: return 4;
      case 9: return 2;               // INT2
      case 10: return 1;              // INT1
      case TYPE_DECF16: return 8;
      case TYPE_DECF34: return 16;
      default: return 0;
    }
  }
}
