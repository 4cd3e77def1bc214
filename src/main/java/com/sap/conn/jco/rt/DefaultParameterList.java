package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.util.FastStringBuffer;

import java.util.ArrayList;
import java.util.Date;

public class DefaultParameterList extends AbstractRecord implements JCoParameterList
{
  static final long serialVersionUID = 3000120080918L;
  /**
   * Flag bit marking a parameter as inactive.
   */
  protected final static int INACTIVE_PARAMETER = 100 - 98;
  
  /*
   * Flag bit marking a parameter as hidden.
   */
  protected final static int HIDDEN_PARAMETER = 104 - 100;
  
  /*
   * Flag bit marking a parameter as skipped.
   */
  protected final static int SKIP_PARAMETER = 8;
  
  /**
   * Creates a new DefaultParameterList and sets flag bit 1 on all parameters.
   *
   * @param metaData the description of the data
   */
  DefaultParameterList(JCoListMetaData metaData)
  {
    super(1,metaData); 
    // Bit 1 is set on every parameter at construction. The dump shows it as 'u'; nothing shown
    // here ever clears it.
    for(int i=0;i<this.metaData.numFields;i++)
      flags[i] |= 1;
  }

  /**
   * Get the default value, if any
   */
  @Override
  protected String getDefaultValue(int index) {
    // Null means no default. The defaults array may be empty rather than sized to the field count,
    // so its length is checked before indexing.
    String defval = null;
    DefaultListMetaData metaData = (DefaultListMetaData) this.metaData;
    if (metaData.defaults.length > 0 && metaData.defaults[index] != null) {
      defval = metaData.defaults[index];
      // SY-DATUM resolves to today's date as formatted by daterfc. SY-LANGU always resolves to
      // "E", and SPACE resolves to null. A quoted literal yields the text between the first and
      // last quote, so "'ABC'" gives "ABC". A lone quote, or two quotes next to each other, yields
      // null. Any other text is returned unchanged.
      if (defval.equalsIgnoreCase("SY-DATUM")) defval = daterfc.format(new Date()); else
      if (defval.equalsIgnoreCase("SY-LANGU")) defval = "E"; else
      if (defval.equalsIgnoreCase("SPACE")) defval = null; else
      if (defval.indexOf("'") >= 0 && defval.lastIndexOf("'") > 0) {
        int i1 = defval.indexOf("'") + 1;
        int i2 = defval.lastIndexOf("'");
        defval = (i1 > 0 && i2 > i1) ? defval.substring(i1, i2) : null;
      }
    }
    return defval;
  }

  /**
   * Returns true, if the parameter is active, false otherwise.
   *
   * @return activation flag
   */
  public boolean isActive(int index)
  {
    // INACTIVE_PARAMETER is bit value 2, so this test ignores the other flag bits, such as bit 1
    // and SKIP_PARAMETER.
    return (flags[index] & INACTIVE_PARAMETER) == 0;
  }

  /**
   *  Returns true, if the parameter is active, false otherwise.
   *
   * @return activation flag
   */
  public boolean isActive(String field_name)
  {
    // The name goes through metaData.indexOf, so an unknown name fails there, as in the index
    // form.
    return (flags[metaData.indexOf(field_name)] & INACTIVE_PARAMETER) == 0;
  }

  /**
   *  Sets the activation flag to the value. By default all parameters in a parameter list are active.
   *
   * @param active flag value
   */
  public void setActive(int index, boolean active)
  {
    // Only the inactive bit changes; the hidden, skip and other bits keep their values.
    if(active)
      flags[index] &= ~INACTIVE_PARAMETER;
    else
      flags[index] |= INACTIVE_PARAMETER;
  }

  /**
   *  Sets the activation flag to the field with fieldName. The parameter list 
   *  has to contain a field with the given name. Otherwise an exception occurs. 
   *  By default all parameters in a parameter list are active.
   *
   * @param active flag value
   */
  public void setActive(String name, boolean active)
  {
    setActive(metaData.indexOf(name), active);
  }


  // ******** interface JCoParameterList  *************************************************
  
  /**
   *  Returns the list metadata of this parameter list.
   */
  public DefaultListMetaData getListMetaData()
  {
    return (DefaultListMetaData)metaData;
  }
  
  /**
   * Dump structure to a hexadecimal string representation that can be
   * used for tracing.
   */
  protected String dumpContent()
  {
    // The dump has two parts: a metadata table for this list and every nested record type,
    // followed by the field contents.
    FastStringBuffer buf = new FastStringBuffer();
    
    // dump meta data
    AbstractRecord r = null;
    AbstractMetaData md = null;
    // This is a breadth-first work queue. It holds either records, whose flags can be shown, or
    // bare metadata, when a nested type is known only by its description.
    ArrayList<Object> mdsToDump = new ArrayList<Object>();
    mdsToDump.add(this);
    while (!mdsToDump.isEmpty()) {
      Object o = mdsToDump.remove(0);
      if (o instanceof AbstractRecord) {
        r = (AbstractRecord) o;
        md = r.metaData;
      } else if (o instanceof AbstractMetaData) {
        // Metadata reached without a record has no flags, so r is cleared. Otherwise the flag
        // letters from an earlier record would be applied to the wrong fields.
        r = null;
        md = (AbstractMetaData) o;
      } else {
        buf.append("warning unexpected class ").append(o.getClass().getName()).append(JCoRuntime.CRLF);
        continue;
      }

      buf.append(md.getName()).append(JCoRuntime.CRLF);
      for (int index = 0; index < md.getFieldCount(); index++) {
        buf.append("   ");
        String str;
        // Each value is padded to a fixed column width: 32 for names, 10 for the type and 8 for
        // numbers. Longer values are not cut, so they shift the rest of the row.
        buf.append(str = md.name[index]);
        for (int c = str.length(); c < 32; c++)
          buf.append(' ');
        str = "-";
        if ((o = md.getRecordTypeName(index)) != null)
          str = (String) o;
        buf.append(str);
        for (int c = str.length(); c < 32; c++)
          buf.append(' ');
        buf.append(str = md.getTypeAsString(index));
        for (int c = str.length(); c < 10; c++)
          buf.append(' ');
        buf.append(str = String.valueOf(md.boffset[index]));
        for (int c = str.length(); c < 8; c++)
          buf.append(' ');
        buf.append(str = String.valueOf(md.blength[index]));
        for (int c = str.length(); c < 8; c++)
          buf.append(' ');
        if (md instanceof JCoRecordMetaData) {
          buf.append(str = String.valueOf(((JCoRecordMetaData) md).getByteOffset(index)));
          for (int c = str.length(); c < 8; c++)
            buf.append(' ');          
        }
        buf.append(str = String.valueOf(md.getByteLength(index)));
        for (int c = str.length(); c < 8; c++)
          buf.append(' ');
        if (md instanceof JCoRecordMetaData) {
          buf.append(str = String.valueOf(((JCoRecordMetaData) md).getUnicodeByteOffset(index)));
          for (int c = str.length(); c < 8; c++)
            buf.append(' ');          
        }
        buf.append(str = String.valueOf(md.getUnicodeByteLength(index)));
        for (int c = str.length(); c < 8; c++)
          buf.append(' ');
        if (md instanceof JCoListMetaData) {
          if (((JCoListMetaData) md).isImport(index))
            buf.append('I');
          if (((JCoListMetaData) md).isChanging(index))
            buf.append('C');
          if (((JCoListMetaData) md).isExport(index))
            buf.append('E');
          if (((JCoListMetaData) md).isOptional(index))
            buf.append('O');
          if (r != null && r instanceof DefaultParameterList) {
            if (((DefaultParameterList) r).isActive(index))
              buf.append('A');
            if ((((DefaultParameterList) r).flags[index] & 1) != 0)
              buf.append('u');
            if ((((DefaultParameterList) r).flags[index] & DefaultParameterList.SKIP_PARAMETER) != 0)
              buf.append('s');
          }
        }
        buf.append(JCoRuntime.CRLF);
        int itype = md.type[index];
        // structures (17) and tables (99) are dumped recursively
        if ((itype == JCoMetaData.TYPE_STRUCTURE) || (itype == JCoMetaData.TYPE_TABLE)) {
          // The nested description is preferred. Only when it is absent is the live value queued.
          // In that case r is the current record, and for plain metadata r is null.
          if (md.getRecordMetaData(index) != null)
            mdsToDump.add(md.getRecordMetaData(index));
          else if (r.getValue(index) != null)
            mdsToDump.add(r.getValue(index));
        }
      }
    }

    // The byte buffer is dumped only when some field is stored in it rather than in odata. Without
    // trace level 32 each dump is limited to 1000 entries, and table dumps to 5 rows.
    if (metaData.numOdata != metaData.numFields)
      buf.append("content:").append(JCoRuntime.CRLF).append(Trace.dumpContent(data, Trace.isOn(16), Trace.isOn(32) ? data.length : Math.min(1000, data.length)));

    for (int index = 0; index < metaData.numFields; index++) {
      int itype = metaData.type[index];
      // Fields of types 29, 30, 17 and 99 live in odata. Type 29 holds a String, 30 holds a
      // byte[], and 17 and 99 hold records.
      if ((itype == JCoMetaData.TYPE_STRING) || (itype == JCoMetaData.TYPE_XSTRING) || (itype == JCoMetaData.TYPE_STRUCTURE) || (itype == JCoMetaData.TYPE_TABLE)) {
        Object o = odata[metaData.oindex[index]];
        buf.append(metaData.name[index]).append(": ");
        if (o == null) 
          buf.append("null");
        else if (itype == JCoMetaData.TYPE_STRING) {
          char[] ca = ((String)o).toCharArray();
          buf.append(JCoRuntime.CRLF).append(Trace.dumpContent(ca, Trace.isOn(16), Trace.isOn(32) ? ca.length : Math.min(1000, ca.length)));
        } else if (itype != JCoMetaData.TYPE_XSTRING) {
          r = (AbstractRecord) o;
          boolean isFlat = true;
          // The nested record is flat when none of its own fields is a string, xstring,
          // structure or table; otherwise it is dumped in its XML form.
          for (int rIdx = 0; rIdx < r.getFieldCount(); rIdx++) {
            int rType = r.metaData.getType(rIdx);
            if ((rType == JCoMetaData.TYPE_STRING) || (rType == JCoMetaData.TYPE_XSTRING) || (rType == JCoMetaData.TYPE_STRUCTURE) || (rType == JCoMetaData.TYPE_TABLE)) {
              isFlat = false;
              break;
            }
          }
          if (isFlat) {
            if (itype == JCoMetaData.TYPE_STRUCTURE)
              buf.append(JCoRuntime.CRLF).append(Trace.dumpContent(r.data, Trace.isOn(16), Trace.isOn(32) ? r.data.length : Math.min(1000, r.data.length)));
            else {
              // Each table row is dumped from its own row buffer in tableDataRows.
              buf.append(r.numRows).append(" row(s)").append(JCoRuntime.CRLF);
              int rowsToDump = Trace.isOn(32) ? r.numRows : Math.min(5, r.numRows);
              for (int row = 0; row < rowsToDump; row++) {
                buf.append("row ").append(row).append(JCoRuntime.CRLF);
                buf.append(Trace.dumpContent(r.tableDataRows[row], Trace.isOn(16), Trace.isOn(32) ? r.tableDataRows[row].length : Math.min(1000, r.tableDataRows[row].length)));
              } 
            }
          } else {
            char[] ca = r.toXML().toCharArray();
            buf.append(JCoRuntime.CRLF).append(Trace.dumpContent(ca, Trace.isOn(16), Trace.isOn(32) ? ca.length : Math.min(1000, ca.length)));
          }
        } else {
          byte[] ba = (byte[]) o;
          buf.append(JCoRuntime.CRLF).append(Trace.dumpContent(ba, Trace.isOn(32) ? ba.length : Math.min(1000, ba.length)));
        }
        buf.append(JCoRuntime.CRLF);
      }
    }
    return buf.toString();
  }


  public JCoParameterFieldIterator getParameterFieldIterator() {
    return new DefaultParameterFieldIterator(this);
  }
}
