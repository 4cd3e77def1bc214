/*
 * Holds per-field metadata of a parameter or field list. The superclass keeps names, types,
 * lengths and record metadata in parallel arrays, and this class adds three arrays indexed the
 * same way: flag bytes for optional, import, export and changing, default values, and record field
 * names. ensureCapacity grows them together, add appends one field at index numFields-1, and the
 * accessors read them by index or by name through indexOf. copy takes another list array by array
 * or field by field, and toString(level) renders one line per field, nesting record metadata.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.util.FastStringBuffer;

/**
 * Class for holding the metadata of the fields
 * within a {@link com.sap.conn.jco.JCoListMetaData} object.
 */
public class DefaultListMetaData extends AbstractMetaData implements JCoListMetaData
{

DefaultListMetaData(String name)
	{
			super(name);
	}
  
DefaultListMetaData(String name, int capacity)
  {
      super(name);
      ensureCapacity(capacity);
  }

  /**
   * After copying, String entries of tabMeta are kept, JCoRecordMetaData entries are replaced by
   * DefaultRecordMetaData copies and any other object becomes null.
   */
  DefaultListMetaData(JCoListMetaData obj)
  {
    this(obj.getName());
    
    if (obj != null) {
      ensureCapacity(obj.getFieldCount());
      copy(obj);
      for (int i = 0; i < numFields; ++i) {
        if (tabMeta[i] != null && !(tabMeta[i] instanceof String)) {
          if (tabMeta[i] instanceof JCoRecordMetaData) {
            tabMeta[i] = new DefaultRecordMetaData((JCoRecordMetaData)tabMeta[i]);
          }
          else
            tabMeta[i] = null;
        }
      }
    }
  }
  
  public Object clone()
  {
    try {
      // flags gets its own array so flag changes on the clone don't reach the original; null is
      // returned if cloning is not supported.
      DefaultListMetaData clone = (DefaultListMetaData)super.clone();
      clone.flags = new byte[flags.length];
      System.arraycopy(flags, 0, clone.flags, 0, flags.length);
      return clone;
    }
    catch (CloneNotSupportedException ex)
    {
      return null;
    }
  }
  
  protected void copy(JCoListMetaData obj)
  {
    if (obj == null) return;
    super.copy(obj);
    if (obj instanceof DefaultListMetaData)
    {
      DefaultListMetaData meta = (DefaultListMetaData)obj;
      // This copies numFields entries, so ensureCapacity must already have sized flags and
      // recordFieldNames, as the copy constructor does.
      System.arraycopy(meta.flags, 0, this.flags, 0, numFields);
      System.arraycopy(meta.recordFieldNames, 0, this.recordFieldNames, 0, numFields);
      if (meta.defaults != null )
        defaults = meta.defaults.clone(); // deep copy isn't necessary
    }
    else {
      // This local shadows the flags field. For an optional import parameter it evaluates to 1|2 =
      // 3.
      int flags = 0;
      final int n = obj.getFieldCount();
      for (int i = 0; i < n; ++i) {
        // flag bits: 1 optional, 2 import, 4 export, 8 changing
        flags = (obj.isOptional(i) ? OPTIONAL_PARAMETER : 0) | (obj.isChanging(i) ? CHANGING_PARAMETER : 0) | 
                 (obj.isExport(i) ? EXPORT_PARAMETER : 0) | (obj.isImport(i) ? IMPORT_PARAMETER : 0);
        add(obj.getName(i), obj.getType(i), obj.getByteLength(i), obj.getUnicodeByteLength(i), obj.getDecimals(i),
                obj.getDefault(i), obj.getDescription(i), flags, obj.getRecordTypeName(i), 
                obj.getRecordFieldName(i), obj.getExtendedFieldMetaData(i));
      }
    }
  }

  public void add(String name, int type, int byteLength, int unicodeByteLength, int flags)
  {
    add(name, type, byteLength, unicodeByteLength, 0, null, null, flags, null, null, null);
  }
  
  public void add(String name, int type, JCoRecordMetaData recordMetaData, int flags)
  {
    add(name, type, recordMetaData.getRecordLength(), recordMetaData.getUnicodeRecordLength(), 0, null, null, flags, recordMetaData, null, null);
  }
  
  public void add(String name, int type, int nucByteLength, int ucByteLength, int decimals, String defaultValue,
      String description, int flags, Object recordMetaData, JCoExtendedFieldMetaData extended)
  {
    add(name, type, nucByteLength, ucByteLength, decimals, defaultValue, description, flags, recordMetaData, null, extended);
  }

  public void add(String name, int type, int nucByteLength, int ucByteLength, int decimals, String defaultValue,
                   String description, int flags, Object recordMetaData, String recordFieldName, JCoExtendedFieldMetaData extended)
  {
    super.add(name, type, nucByteLength, ucByteLength, decimals, description, recordMetaData, extended);
    // The flag value is stored as a byte; the four flag bits fit.
    this.flags[numFields-1] = (byte)flags;
    if (recordFieldName != null)
      recordFieldNames[numFields-1] = recordFieldName;
    // defaults stays the empty array until the first non-null default and from then on grows to
    // numFields. Example: fields 0 and 1 added without defaults leave length 0; field 2 with "X"
    // makes length 3 with defaults[2]="X"; field 3 without a default grows it to 4 holding null.
    if (defaultValue != null || (defaults.length > 0 && defaults.length < numFields)) {
      String[] old_defaults = defaults;
      defaults = new String[numFields];
      System.arraycopy(old_defaults, 0, defaults, 0, old_defaults.length);
    }
    if (defaultValue != null)
      defaults[numFields-1] = defaultValue;
  }

  protected void onLock()
  {
  }

  public void ensureCapacity(int capacity)
  {
    // The superclass name array's length serves as the current capacity, so the arrays never
    // shrink.
    if (name.length >= capacity) return;
    super.ensureCapacity(capacity);
    byte[] oldFlags = flags;
    flags = new byte[capacity];
    // All old flags are copied, but only the first numFields record field names.
    System.arraycopy(oldFlags, 0, flags, 0, oldFlags.length);
    
    String[] old_recordFieldNames = recordFieldNames;
    recordFieldNames = new String[capacity];
    System.arraycopy(old_recordFieldNames, 0, recordFieldNames, 0, numFields);
  }

  // 98 is the exception type code
  public boolean isException(int index)
  {
    return type[index] == TYPE_EXCEPTION;
  }

  public boolean isException(String name)
  {
    // The name overloads resolve through indexOf and then read the same arrays as the index
    // versions.
    return type[indexOf(name)] == TYPE_EXCEPTION;
  }

  public boolean isOptional(int index)
  {
    return (flags[index] & OPTIONAL_PARAMETER) != 0;
  }

  public boolean isOptional(String name)
  {
    return (flags[indexOf(name)] & OPTIONAL_PARAMETER) != 0;
  }

  public boolean isImport(int index)
  {
    return (flags[index] & IMPORT_PARAMETER) != 0;
  }

  public boolean isImport(String name)
  {
    return (flags[indexOf(name)] & IMPORT_PARAMETER) != 0;
  }

  public boolean isChanging(int index)
  {
    return (flags[index] & CHANGING_PARAMETER) != 0;
  }

  public boolean isChanging(String name)
  {
    return (flags[indexOf(name)] & CHANGING_PARAMETER) != 0;
   }

  public boolean isExport(int index)
  {
    return (flags[index] & EXPORT_PARAMETER) != 0;
  }

  public boolean isExport(String name)
  {
    return (flags[indexOf(name)] & EXPORT_PARAMETER) != 0;
  }

  public String getDefault(int index)
  {
    checkIndex(index);
    // Because defaults grows lazily, indices past its end return null once checkIndex has accepted
    // them.
    return index < defaults.length ? defaults[index] : null;
  }

  public String getDefault(String name)
  {
    return getDefault(indexOf(name));
  }

  public String getRecordFieldName(int index)
  {
    checkIndex(index);
    return recordFieldNames[index];
  }

  public String getRecordFieldName(String name)
  {
    return getRecordFieldName(indexOf(name));
  }

  protected byte[] flags = JCoRuntime.EMPTY_BYTE_ARRAY;
  
  protected String[] defaults = JCoRuntime.EMPTY_STR_ARRAY;
  protected String[] recordFieldNames = JCoRuntime.EMPTY_STR_ARRAY;

  static final long serialVersionUID = 3000220081119L;
  
  /**
   * Each line indents by level*10 spaces and pads the name and the table or record name to 32
   * characters, then lists type char, byte length, offset, both length entries, decimals, default,
   * description and direction words. Record metadata follows recursively at level+1; a String
   * reference adds its name and the record field name.
   */
  protected String toString(int level)
  {
    int i, k, l, n = getFieldCount();
    FastStringBuffer s = new FastStringBuffer();
    for (i = 0; i < n; ++i) {
      for (k = 0; k < level*10; ++k) s.append(' ');
      s.append( name[i] );
      l = name[i].length();
      for (k = l; k < 32; ++k)
        s.append(' ');
      s.append(',');
      if ( tabMeta[i] != null )
      {
        if ( tabMeta[i] instanceof String )
        {
          s.append( (String)tabMeta[i] );
          l = ((String)tabMeta[i]).length();
          for (k = l; k < 32; ++k)
            s.append(' ');
        }
        else if ( tabMeta[i] instanceof DefaultRecordMetaData )
        {
          String name = ((DefaultRecordMetaData)tabMeta[i]).getName();
          s.append( name );
          l = name.length();
          for (k = l; k < 32; ++k)
            s.append(' ');
        }
        else
          for (k = 0; k < 32; ++k)
            s.append(' ');
      }
      else for (k = 0; k < 32; ++k)
            s.append(' ');
      s.append(',');

      s.append(getJCOTypeChar(type[i]));
      s.append(',');
      s.append(blength[i]);
      s.append(',');
      s.append(boffset[i]);
      s.append(',');
      s.append(length[0][i]);
      s.append(',');
      s.append(length[1][i]);
      s.append(',');
      s.append(decimals[i]);
      // defaults starts as an empty array, not null, so the default column is always written, with
      // " " as a placeholder.
      if (defaults != null) {
        s.append(',');
        s.append(getDefault(i) != null ? getDefault(i) : " ");
      }

      if (description != null)
      {
        s.append(',');
        s.append(getDescription(i) != null ? getDescription(i) : " ");
      }
      if (isImport(i))
      {
        s.append(',');
        s.append("IMPORT");
      }
      if (isExport(i))
      {
        s.append(',');
        s.append("EXPORT");
      }
      if (isChanging(i))
      {
        s.append(',');
        s.append("CHANGING");
      }
      if (isOptional(i))
      {
        s.append(',');
        s.append("OPTIONAL");
      }
      if (tabMeta[i] != null && tabMeta[i] instanceof DefaultRecordMetaData) {
        s.append(JCoRuntime.CRLF);
        s.append(((DefaultRecordMetaData)tabMeta[i]).toString(level+1));
      }
      else if ( tabMeta[i] != null && tabMeta[i] instanceof String ) //Table Reference
      {
        s.append(',');
        s.append((String)tabMeta[i]);
        if ( recordFieldNames[i] != null )
        {
          s.append(',').append(recordFieldNames[i]);
        }
        s.append(JCoRuntime.CRLF);
      }
      else
        s.append(JCoRuntime.CRLF);
    }
    return s.toString();
  }

}
