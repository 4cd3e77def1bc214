/*
 * Holds the layout of a record: per-field byte offsets for the non-Unicode (index 0) and Unicode
 * (index 1) layouts, the two record lengths kept in tabLength, and an optional line type name, on
 * top of the names, types and lengths managed by AbstractMetaData. The inner Type1MetaData turns
 * nested structures into one flat field list with dash-joined names and absolute offsets, and
 * exists only when isNestedType1Structure is true. Metadata is filled by add or by copying another
 * JCoRecordMetaData, and onLock raises the record lengths to cover the last field.
 * computeFieldNumber, flat or nested, tells how many leading fields fit in a buffer of a given
 * size.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.util.FastStringBuffer;

import java.io.Serializable;

/**
 * @exclude Implementation class
 */
public class DefaultRecordMetaData extends AbstractMetaData implements JCoRecordMetaData 
{
  static final long serialVersionUID = 3000220081119L;
  
  /**
   * holds a type1 type structure (including it's subtypes) in a "flat" 
   * view suitable for internal processing.
   */
  protected class Type1MetaData implements Cloneable, Serializable {
    static final long serialVersionUID = 3000220081119L;
    /**
     * Flat field names such as "S-F" for field F inside structure S; entries up to type1NumFields
     * are valid and the arrays may be longer.
     */
    protected String[] type1Name = JCoRuntime.EMPTY_STR_ARRAY;
    /**
     * Row 0 holds absolute non-Unicode offsets and row 1 absolute Unicode offsets, each already
     * including the offsets of the enclosing structures.
     */
    protected int[][] type1Offset = { JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY };
    protected int[][] type1Length = { JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY };
    // holds offset of field in type1 buffer
    protected int[] type1BOffset = JCoRuntime.EMPTY_INT_ARRAY;
    /**
     * Byte length of each flat field, taken from blength; the running sums of these lengths fill
     * type1BOffset.
     */
    protected int[] type1BLnegth = JCoRuntime.EMPTY_INT_ARRAY;
    protected byte[] type1Type = JCoRuntime.EMPTY_BYTE_ARRAY;
    protected byte[] type1Decimals = JCoRuntime.EMPTY_BYTE_ARRAY;
    protected byte[] flags = JCoRuntime.EMPTY_BYTE_ARRAY;

    /**
     * Number of valid entries in every array above; capacity can be larger after ensureCapacity.
     */
    protected int type1NumFields = 0;
    
    @Override public Object clone() {
      try {
        Type1MetaData obj = (Type1MetaData) super.clone();
        // super.clone shares the arrays with the source, so the clone starts from empty arrays
        // and copy allocates new ones of its own.
        obj.type1Name = JCoRuntime.EMPTY_STR_ARRAY;
        // New inner arrays are needed because super.clone leaves the two-row arrays shared with
        // the source.
        obj.type1Offset = new int[][] { JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY };
        obj.type1Length = new int[][] { JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY };
        obj.type1BOffset = obj.type1BLnegth = JCoRuntime.EMPTY_INT_ARRAY;
        obj.type1Type = obj.type1Decimals = obj.flags = JCoRuntime.EMPTY_BYTE_ARRAY;
        obj.copy(this);
        return obj;
      } catch (CloneNotSupportedException ex) {
        return null;
      }
    }
    
    protected void copy(Type1MetaData type1Template) {
      if (type1Template == null)
        return;
      // Grows the arrays first, so arraycopy of type1NumFields entries cannot overrun the
      // destination.
      ensureCapacity(type1Template.type1NumFields);
      this.type1NumFields = type1Template.type1NumFields;
      System.arraycopy(type1Template.type1Name, 0, this.type1Name, 0, this.type1NumFields);
      System.arraycopy(type1Template.type1Offset[0], 0, this.type1Offset[0], 0, this.type1NumFields);
      System.arraycopy(type1Template.type1Offset[1], 0, this.type1Offset[1], 0, this.type1NumFields);
      System.arraycopy(type1Template.type1BOffset, 0, this.type1BOffset, 0, this.type1NumFields);
      System.arraycopy(type1Template.type1Length[0], 0, this.type1Length[0], 0, this.type1NumFields);
      System.arraycopy(type1Template.type1Length[1], 0, this.type1Length[1], 0, this.type1NumFields);
      System.arraycopy(type1Template.type1BLnegth, 0, this.type1BLnegth, 0, this.type1NumFields);
      System.arraycopy(type1Template.type1Type, 0, this.type1Type, 0, this.type1NumFields);
      System.arraycopy(type1Template.type1Decimals, 0, this.type1Decimals, 0, this.type1NumFields);
      System.arraycopy(type1Template.flags, 0, this.flags, 0, this.type1NumFields);
    }

    /**
     * Grows only when type1Name is shorter than capacity, and then copies each old array in full,
     * so existing entries survive a resize.
     */
    private void ensureCapacity(int capacity) {
      if (this.type1Name.length < capacity) {
        String[] old_name = type1Name;
        type1Name = new String[capacity];
        System.arraycopy(old_name, 0, type1Name, 0, old_name.length);
        int[][] old_offset = type1Offset;
        type1Offset = new int[2][capacity];
        System.arraycopy(old_offset[0], 0, type1Offset[0], 0, old_offset[0].length);
        System.arraycopy(old_offset[1], 0, type1Offset[1], 0, old_offset[1].length);

        int[] old_boffset = type1BOffset;
        type1BOffset = new int[capacity];
        System.arraycopy(old_boffset, 0, type1BOffset, 0, old_boffset.length);

        int[][] old_length = type1Length;
        type1Length = new int[2][capacity];
        System.arraycopy(old_length[0], 0, type1Length[0], 0, old_length[0].length);
        System.arraycopy(old_length[1], 0, type1Length[1], 0, old_length[1].length);
        int[] old_blength = type1BLnegth;
        type1BLnegth = new int[capacity];
        System.arraycopy(old_blength, 0, type1BLnegth, 0, old_blength.length);
        
        byte[] old_type = type1Type;
        type1Type = new byte[capacity];
        System.arraycopy(old_type, 0, type1Type, 0, old_type.length);
        byte[] old_decimals = type1Decimals;
        type1Decimals = new byte[capacity];
        System.arraycopy(old_decimals, 0, type1Decimals, 0, old_decimals.length);
        byte[] old_flags = flags;
        flags = new byte[capacity];
        System.arraycopy(old_flags, 0, flags, 0, old_flags.length);
      }
    }
    
    // counts the leaf fields, descending into nested structures (type 17)
    private int countNumFields(DefaultRecordMetaData metaData, int fieldCount) {
      int len = metaData.getFieldCount();
      for (int i = 0; i < len; i++) {
        // Nested structure metadata is cast to DefaultRecordMetaData, so structures built from
        // other metadata classes cannot be counted here.
        if (metaData.getType(i) == TYPE_STRUCTURE)
          fieldCount = countNumFields((DefaultRecordMetaData) metaData.getRecordMetaData(i), fieldCount);
        else
          fieldCount++;
      }
      return fieldCount;
    }

    protected void constructMetaData() {
      // The field count must be known before ensureCapacity, because the recursive fill writes by
      // position without growing the arrays.
      type1NumFields = countNumFields(DefaultRecordMetaData.this, 0);
      ensureCapacity(type1NumFields);
      constructMetaData(DefaultRecordMetaData.this, 0, "", 0, 0);
      // Packs the flat fields one after another: lengths 3, 5 and 2 give buffer offsets 0, 3 and
      // 8.
      type1BOffset[0] = 0;
      for (int i = 0; i < type1NumFields-1; i++) {
        type1BOffset[i+1] = type1BOffset[i] + type1BLnegth[i];
      }
    }

    /**
     * Returns the next free flat position. A structure field adds no entry of its own; its
     * children are written with the prefix extended by its name and a dash, and with its offsets
     * added. Example: structure S at non-Unicode offset 10 holding F at offset 4 gives entry "S-F"
     * with offset 14.
     */
    private final int constructMetaData(DefaultRecordMetaData metaData, int pos, String prefix, int structOffset, int structUnicodeOffset) {
      for (int i = 0; i < metaData.getFieldCount(); i++) {
        if (metaData.getType(i) == TYPE_STRUCTURE) {
          pos = constructMetaData((DefaultRecordMetaData) metaData.getRecordMetaData(i), pos, prefix + metaData.name[i] + '-', 
                      structOffset + metaData.offset[0][i], structUnicodeOffset + metaData.offset[1][i]);
        } else {
          type1Name[pos] = prefix + metaData.name[i];
          type1Offset[0][pos] = structOffset + metaData.offset[0][i];
          type1Offset[1][pos] = structUnicodeOffset + metaData.offset[1][i];
          type1Length[0][pos] = metaData.length[0][i];
          type1Length[1][pos] = metaData.length[1][i];
          type1BLnegth[pos] = metaData.blength[i];

          type1Type[pos] = metaData.type[i];
          type1Decimals[pos] = metaData.decimals[i];
          pos++;
        }
      }
      return pos;
    }
    
    /**
     * Walks backwards from the last flat field and returns one past the first field whose end fits
     * in the buffer. Offsets 0, 4, 8 with length 4 each and a buffer of 10 give 2, since the third
     * field would end at 12. Returns 0 when not even the first field fits.
     */
    int computeFieldNumber(int bufferByteLength, int metaDataUnicodeType)
    {
      int maxFieldNumber = type1NumFields;
      while (maxFieldNumber > 0) {
        maxFieldNumber--;
        if (type1Offset[metaDataUnicodeType][maxFieldNumber] + type1Length[metaDataUnicodeType][maxFieldNumber] <= bufferByteLength) {
          maxFieldNumber++;
          break;
        }
      }
      return maxFieldNumber;
    }

  } // end class Type1MetaData

  
  /**
   * Row 0 keeps non-Unicode and row 1 Unicode byte offsets, indexed like the field arrays of the
   * superclass.
   */
  protected int[][] offset = { JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY };
  protected String typeName = null;
  /**
   * Stays null for records without nested type1 structures; only copy assigns it.
   */
  protected Type1MetaData type1MetaData = null;

  DefaultRecordMetaData(String name)
  {
    super(name);
  }

  DefaultRecordMetaData(String name, int capacity)
  {
    super(name);
    ensureCapacity(capacity);
  }

  /**
   * Copies the given metadata, then replaces each nested record metadata with a new
   * DefaultRecordMetaData of its own. Entries that are neither a String name nor record metadata
   * become null.
   */
  DefaultRecordMetaData(JCoRecordMetaData obj)
  {
    super(obj.getName());
    ensureCapacity(obj.getFieldCount());
    copy(obj);
    // replace nested record metadata with own copies, drop anything else that is not a name
    for (int i = 0; i < numFields; i++) {
      if ((tabMeta[i] != null) && !(tabMeta[i] instanceof String)) {
        if (tabMeta[i] instanceof JCoRecordMetaData)
          tabMeta[i] = new DefaultRecordMetaData((JCoRecordMetaData) tabMeta[i]);
        else
          tabMeta[i] = null;
      }
    }
  }


  @Override
  public void ensureCapacity(int capacity) {
    // The length of name counts as the current capacity, so this returns before touching offset
    // when there is already room.
    if (this.name.length >= capacity)
      return;

    super.ensureCapacity(capacity);
    int[][] oldOffset = offset;
    offset = new int[2][capacity];
    // Only the first numFields offsets are carried over; slots beyond them start at zero.
    System.arraycopy(oldOffset[0], 0, offset[0], 0, numFields);
    System.arraycopy(oldOffset[1], 0, offset[1], 0, numFields);
  }

  protected void copy(JCoRecordMetaData obj)
  {
    if (obj == null)
      return;
    super.copy(obj);
    setRecordLength(obj.getRecordLength(), obj.getUnicodeRecordLength());
    // From another DefaultRecordMetaData the offsets are copied directly and the type1 view is
    // duplicated. From any other implementation each field is re-added through add, and the flat
    // view is rebuilt with constructMetaData when the source reports nested type1 structures.
    if (obj instanceof DefaultRecordMetaData) {
      DefaultRecordMetaData meta = (DefaultRecordMetaData) obj;
      System.arraycopy(meta.offset[0], 0, offset[0], 0, numFields);
      System.arraycopy(meta.offset[1], 0, offset[1], 0, numFields);
      
      this.typeName = meta.typeName;
      if (meta.type1MetaData != null) {
        this.type1MetaData = new Type1MetaData();
        this.type1MetaData.copy(meta.type1MetaData); 
      }
    } else {
      int n = obj.getFieldCount();
      for (int i = 0; i < n; i++)
        add(obj.getName(i), obj.getType(i), obj.getByteLength(i), obj.getByteOffset(i), obj.getUnicodeByteLength(i), obj.getUnicodeByteOffset(i), obj.getDecimals(i), obj.getDescription(i), obj.getRecordTypeName(i), obj.getExtendedFieldMetaData(i));
      if (obj.isNestedType1Structure()) {
        this.type1MetaData = new Type1MetaData();
        this.type1MetaData.constructMetaData();
      } 
    }
  }

  public void add(final String fieldname, final int fieldType, final int byteLength, final int byteOffset, final int unicodeByteLength, final int unicodeOffset)
  {
    add(fieldname, fieldType, byteLength, byteOffset, unicodeByteLength, unicodeOffset, 0, null, null, null);
  }

  /**
   * The field length for both layouts comes from the nested record lengths, so recordMetaData must
   * not be null.
   */
  public void add(String fieldname, int fieldType, int byteOffset, int unicodeOffset, JCoRecordMetaData recordMetaData)
  {
    add(fieldname, fieldType, recordMetaData.getRecordLength(), byteOffset, recordMetaData.getUnicodeRecordLength(), unicodeOffset, 0, null, recordMetaData, null);
  }
  
  public void add(String fieldName, int fieldtype, int nucByteLength, int nucByteOffset, int ucByteLength, int ucByteOffset, int fieldDecimals, String fieldDesc, Object recordMetaData, JCoExtendedFieldMetaData extended) {
    super.add(fieldName, fieldtype, nucByteLength, ucByteLength, fieldDecimals, fieldDesc, recordMetaData, extended);
    // After super.add the new field sits at numFields-1. A negative offset places it right after
    // the previous field: previous offset 8 and length 4 give 12, while the first field gets 0.
    if (nucByteOffset < 0)
      nucByteOffset = (numFields > 1) ? offset[0][numFields - 2] + length[0][numFields - 2] : 0;
    if (ucByteOffset < 0)
      ucByteOffset = (numFields > 1) ? offset[1][numFields - 2] + length[1][numFields - 2] : 0;
    offset[0][numFields-1] = nucByteOffset;
    offset[1][numFields-1] = ucByteOffset;
  }

  public int getUnicodeRecordLength()
  {
    return tabLength[1];
  }


  public int getRecordLength()
  {
    return tabLength[0];
  }


  public void setRecordLength(int tabNUCLength, int tabUCLength)
  {
    // Record lengths can change only before the metadata is locked.
    if(isLocked())throw new UnsupportedOperationException("The JCoMetaData object "+name+" is already locked. Changing it is no longer possible");
    tabLength[0] = tabNUCLength;
    tabLength[1] = tabUCLength;
  }


  public int getUnicodeByteOffset(int index)
  {
    checkIndex(index);
    return offset[1][index];
  }


  /**
   * Unlike the index form, no checkIndex is done; the lookup relies on indexOf for an unknown
   * name.
   */
  public int getUnicodeByteOffset(String fieldName)
  {
    return offset[1][indexOf(fieldName)];
  }

  public int getByteOffset(int index)
  {
    super.checkIndex(index);
    return offset[0][index];
  }

  public int getByteOffset(String fieldName)
  {
    return offset[0][indexOf(fieldName)];
  }

  public boolean isNestedType1Structure() {
    return this.type1MetaData != null;
  }
  
  public String getLineType() {
    return typeName;
  }

  @Override
  protected String toString(int level)
  {
    int n = getFieldCount();
    int i, k, l;
    FastStringBuffer s = new FastStringBuffer();
    s.append(recName);
    if (typeName != null && typeName.length() != 0)
      s.append(" (").append(typeName).append(')');
    s.append(JCoRuntime.CRLF);
    for (i = 0; i < n; i++) {
      for (k = 0; k < level * 10; k++)
        s.append(' ');
      s.append(name[i]);
      l = name[i].length();
      for (k = l; k < 32; k++)
        s.append(' ');
      s.append(',');
      if (tabMeta[i] != null) {
        if (tabMeta[i] instanceof String) {
          s.append((String) tabMeta[i]);
          l = ((String) tabMeta[i]).length();
          for (k = l; k < 32; k++)
            s.append(' ');
        }
        else if (tabMeta[i] instanceof DefaultRecordMetaData) {
          String recordName = ((DefaultRecordMetaData) tabMeta[i]).getName();
          s.append(recordName);
          l = recordName.length(); 
          for (k = l; k < 32; k++)
            s.append(' ');
        } else {
          for (k = 0; k < 32; k++)
            s.append(' ');  
        }
      } else {
        for (k = 0; k < 32; k++)
          s.append(' ');
      }
      s.append(',');
      s.append(getJCOTypeChar(type[i]));
      s.append(',').append(blength[i]);
      s.append(',').append(boffset[i]);
      s.append(',').append(length[0][i]);
      s.append(',').append(offset[0][i]);
      s.append(',').append(length[1][i]);
      s.append(',').append(offset[1][i]);
      s.append(',').append(decimals[i]);
      // The description column is added only when the description array exists; a missing entry
      // shows as a single space.
      if (description != null) {
        s.append(',').append(getDescription(i) != null ? getDescription(i) : " ");
      }
      if (tabMeta[i] != null && tabMeta[i] instanceof DefaultRecordMetaData) {
        s.append(JCoRuntime.CRLF);
        s.append(((DefaultRecordMetaData) tabMeta[i]).toString(level + 1));
      }
      else
        s.append(JCoRuntime.CRLF);
    }
    for (k = 0; k < level * 10; k++)
      s.append(' ');
    s.append("Record length: ").append(tabLength[0]).append(',').append(tabLength[1]).append(JCoRuntime.CRLF);
    return s.toString();
  }
  
  @Override
  protected void onLock()
  {
    // Only the last field is checked: offset 20 with length 6 raises a non-Unicode record length
    // of 24 to 26, while a larger record length stays as it is.
    if (numFields > 0) {
      int minLength = offset[0][numFields-1] + length[0][numFields-1];
      int minLengthUC = offset[1][numFields-1] + length[1][numFields-1];
      if (tabLength[0] < minLength)
        tabLength[0] = minLength;
      if (tabLength[1] < minLengthUC)
        tabLength[1] = minLengthUC;
    }
  }

  int computeFieldNumber(int bufferByteLength, int metaDataUnicodeType)
  {
    int maxFieldNumber = numFields;
    // When the whole record fits in the buffer, every field counts and the backward search is
    // skipped.
    if (tabLength[metaDataUnicodeType] <= bufferByteLength)
      return maxFieldNumber;
    // Same backward search as in Type1MetaData, but on the top-level fields, so a structure counts
    // as one field.
    while (maxFieldNumber > 0) {
      maxFieldNumber--;
      if (offset[metaDataUnicodeType][maxFieldNumber] + length[metaDataUnicodeType][maxFieldNumber] <= bufferByteLength) {
        maxFieldNumber++;
        break;
      }
    }
    return maxFieldNumber;
  }
}
