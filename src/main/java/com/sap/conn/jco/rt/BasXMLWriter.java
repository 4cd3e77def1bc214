/*
 * Serializes JCo records, tables and parameter values into a binary XML stream in the ABAP asx
 * layout. A fixed header is built once in the static initializer and written when a writer is
 * constructed. The encode calls then emit elements: a tag name is sent as a string definition the
 * first time, and after that only by its numeric id from the per-writer map. Structures and tables
 * recurse through encode and element, and tables also get a row-count attribute in the hint
 * namespace. close() must be the last call, since it writes the closing bytes for the two outer
 * elements opened by the header and closes the stream.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.util.Codecs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class BasXMLWriter {
    /**
     * Maps each raw tag name (before escaping) to the id it was defined with in this stream. A
     * name is defined only once per writer, so one instance should write exactly one document.
     */
    private HashMap<String,Integer> m_hashed_strings = new HashMap<String,Integer>();
    public static final int START_ID_VALUE = 8;
    /**
     * Last id handed out. handleString pre-increments, so the first defined name gets 9, which
     * lets lines_id use 0 to mean "not yet defined".
     */
    private int m_currentID = START_ID_VALUE;

  ////////////////////////////////////////////////////////////////////
  // static attributes for output
  ////////////////////////////////////////////////////////////////////

  public static final byte[] BXML_DECL = new byte[] { 66, 88, 77, 76 }; // BXML

  public static final byte[] BXML_VERSION = new byte[] { 48, 46, 55 }; // 0.7

  public static final String UTF8_ENCODING = "UTF-8";

  private static byte[] BXML_ENCODING = new byte[] { 117, 116, 102, 45, 56 }; // utf-8

  public static final byte[] BXML_HEADER_VERSION = new byte[] { 3, 86, 69, 82 }; // key for <?xml version=

  public static final byte[] BXML_HEADER_ENCODING = new byte[] { 3, 69, 78, 67 }; // key for <?xml encoding=

  /**
   * Number of HEADER bytes that calculateBinaryHeader actually fills; the constructor writes only
   * this many.
   */
  private static int HEADER_OFFSET = 0;

  /**
   * Fixed buffer for the header; the pieces written below fill 144 of its 256 bytes.
   */
  private static byte[] HEADER = new byte[256];

  // raw structure for binary <asx:abap version="1.0"><values>
  public static final byte[] ABAP = new byte[] { 4, 97, 98, 97, 112 }; // abap

  public static final byte[] NS_ASX = new byte[] { 3, 97, 115, 120 }; // asx

  public static final byte[] NS_ASXHINT = new byte[] { 7, 97, 115, 120, 104, 105, 110, 116 }; // asxhint

  public static final byte[] VERSION = new byte[] { 7, 118, 101, 114, 115, 105, 111, 110 }; // version

  public static final byte[] ABAP_VERSION = new byte[] { 3, 49, 46, 48 }; // 1.0

  public static final byte[] VALUES = new byte[] { 6, 118, 97, 108, 117, 101, 115 }; // values

  public static String URI_ABAP_XML = "http://www.sap.com/abapxml";

  public static String URI_ABAP_HINT = "http://www.sap.com/abapxml/hint";

  // key for the namespace references
  public static final byte NO_NAMESPACE_ID = 1;
  public static final byte ASX_NAMESPACE_ID = 2;
  public static final byte ASXHINT_NAMESPACE_ID = 3;
  
  // table rows
  private static final String ITEM = "item";
  private static final String lines = "lines";
  private int lines_id = 0;

  static {
    calculateBinaryHeader();
  }

  /**
   * NS_ASX, ABAP, VERSION, ABAP_VERSION, NS_ASXHINT and VALUES are copied as they stand.
   * BXML_VERSION, BXML_ENCODING and both namespace URIs get a length byte written in front of
   * them, so changing one of these arrays means keeping that split.
   */
  private static void calculateBinaryHeader() {
    // begin build binary header
    System.arraycopy(BXML_DECL, 0, HEADER, 0, BXML_DECL.length);
    // Each length below is stored in a single byte, which the parser reads as the length only
    // below 128, so every piece, including the namespace URIs, must stay under 128 bytes.
    HEADER_OFFSET = (byte)BXML_DECL.length;
    HEADER[HEADER_OFFSET++] = 63;

    byte length = (byte)BXML_HEADER_VERSION.length;
    System.arraycopy(BXML_HEADER_VERSION, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;

    length = (byte)BXML_VERSION.length;
    HEADER[HEADER_OFFSET++] = length;
    System.arraycopy(BXML_VERSION, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;

    HEADER[HEADER_OFFSET++] = 63;
    length = (byte)BXML_HEADER_ENCODING.length;
    System.arraycopy(BXML_HEADER_ENCODING, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;

    length = (byte)BXML_ENCODING.length;
    HEADER[HEADER_OFFSET++] = length;
    System.arraycopy(BXML_ENCODING, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;

    HEADER[HEADER_OFFSET++] = 43;
    length = (byte)NS_ASX.length;
    System.arraycopy(NS_ASX, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;

    HEADER[HEADER_OFFSET++] = 43;
    // getBytes with UTF-8 cannot throw here, because every Java platform supports UTF-8, so this
    // catch and the one below are never reached.
    try {
      
      byte[] url = URI_ABAP_XML.getBytes(UTF8_ENCODING); 
      
      length = (byte)url.length;
      HEADER[HEADER_OFFSET++] = length;
      System.arraycopy(url, 0, HEADER, HEADER_OFFSET, length);
      
      HEADER_OFFSET += length;
    }
    catch (UnsupportedEncodingException ex) {
    }

    HEADER[HEADER_OFFSET++] = 58;
    HEADER[HEADER_OFFSET++] = ASX_NAMESPACE_ID;
    HEADER[HEADER_OFFSET++] = 3;

    HEADER[HEADER_OFFSET++] = 43;
    length = (byte)ABAP.length;
    System.arraycopy(ABAP, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;

    HEADER[HEADER_OFFSET++] = 60;
    HEADER[HEADER_OFFSET++] = 4;
    HEADER[HEADER_OFFSET++] = 2;

    HEADER[HEADER_OFFSET++] = 43;
    length = (byte)VERSION.length;
    System.arraycopy(VERSION, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;

    HEADER[HEADER_OFFSET++] = 64;
    HEADER[HEADER_OFFSET++] = 5;
    HEADER[HEADER_OFFSET++] = NO_NAMESPACE_ID;
    HEADER[HEADER_OFFSET++] = 65;
    length = (byte)ABAP_VERSION.length;

    System.arraycopy(ABAP_VERSION, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;

    HEADER[HEADER_OFFSET++] = 43;
    length = (byte)NS_ASXHINT.length;
    System.arraycopy(NS_ASXHINT, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;

    HEADER[HEADER_OFFSET++] = 43;
    try {
      byte[] url = URI_ABAP_HINT.getBytes(UTF8_ENCODING);

      length = (byte)url.length;
      HEADER[HEADER_OFFSET++] = length;
      System.arraycopy(url, 0, HEADER, HEADER_OFFSET, length);
      
      HEADER_OFFSET += length;      
    }
    catch (UnsupportedEncodingException ex) {
    }

    HEADER[HEADER_OFFSET++] = 58;
    HEADER[HEADER_OFFSET++] = 6;
    HEADER[HEADER_OFFSET++] = 7;

    HEADER[HEADER_OFFSET++] = 42;
    HEADER[HEADER_OFFSET++] = ASXHINT_NAMESPACE_ID;

    HEADER[HEADER_OFFSET++] = 43;
    length = (byte)VALUES.length;
    System.arraycopy(VALUES, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;

    // begin document
    HEADER[HEADER_OFFSET++] = 60;
    // The header ends with the document already begun, so encode output can follow it directly.
    HEADER[HEADER_OFFSET++] = 8;
    HEADER[HEADER_OFFSET++] = ASX_NAMESPACE_ID;
  }

  // end of static stuff
  ////////////////////////////////////////////////////////////////////
  private OutputStream m_out = null;

  private String m_encoding = UTF8_ENCODING;

  /**
   * The header is written at construction, so every stream starts with it before the first
   * element. An IOException here is dropped, and a failing stream shows up only on later writes.
   */
  public BasXMLWriter(OutputStream out) {
    m_out = out;
    try {
      m_out.write(HEADER,0,HEADER_OFFSET);
    }
    catch (java.io.IOException ex) {
    }
  }

  /**
   * Wraps the record in an element named name. For a DefaultTable, the row-count attribute is
   * written right after the start tag and before any row.
   */
  void encode(AbstractRecord record, String name) throws java.io.IOException {
    stag(name);
    if (record instanceof DefaultTable) {
      addTableRowCount(((DefaultTable)record).getNumRows());
    }
    encode(record);
    etag();
  }

  void encode(AbstractRecord record) throws java.io.IOException {
    // Type 4 records are written row by row by moving the record's row cursor. The finally block
    // restores the cursor, so the caller's current row is unchanged even if a write fails.
    if (record.recType == 4) {
      String rowTag = ITEM;      
      // A table whose only field has an empty name is treated as a plain list: each row becomes an
      // item element holding the value itself, with no inner field element.
      boolean vector = ((record.metaData.numFields == 1) && (record.metaData.name[0].length() == 0));
      int row_save = record.row;
      try {
        if (vector) {
          for (int currRow = 0; currRow < record.numRows; currRow++) {
            record.row = currRow;          			
            element(record, 0, rowTag);
          }
        }
        else {
          // Otherwise each row becomes an item element with one child per field, named after that
          // field.
          for (int currRow = 0; currRow < record.numRows; currRow++) {
            record.row = currRow;
            stag(rowTag);
            for (int i = 0; i < record.metaData.numFields; i++) {
              element(record, i, record.metaData.name[i]);
            }
            etag();
          }
        }
      }
      finally {
        record.row = row_save;
      }
    }
    else {
      // Any other record writes one element per field, in metadata order.
      for (int i = 0; i < record.metaData.numFields; i++) {
        element(record, i, record.metaData.name[i]);
      }
    }
  }

  /**
   * Writes only the parameter at index, using its metadata name as the tag.
   */
  void encode(DefaultParameterList parameterList, int index) throws IOException {
    element(parameterList, index, parameterList.metaData.name[index]);
  }

  /**
   * Every case opens and closes the element, so a null or empty value produces an empty element
   * rather than no element at all.
   */
  private void element(AbstractRecord record, int index, String tag) throws java.io.IOException {
    int itype = record.metaData.type[index];
    stag(tag);
    switch (itype) {
      case JCoMetaData.TYPE_STRUCTURE:          
        DefaultStructure struct = (DefaultStructure)record.getStructure(index);
        if (struct != null) {
          encode(struct);
        }
        break;

      case JCoMetaData.TYPE_TABLE:
        DefaultTable table = (DefaultTable)record.getTable(index);
        if (table != null) {
          addTableRowCount(table.getNumRows());        
          encode(table);        
        }
        else {
          // A null table still gets a row count, of 0.
          addTableRowCount(0);        	
        }        	
        break;

      case JCoMetaData.TYPE_XSTRING:          
      case JCoMetaData.TYPE_BYTE: {
        byte[] b = record.getByteArray(index);
        // Null or empty arrays write no content. Non-empty ones are written as the marker byte,
        // the length through writeNumber, and then the raw bytes.
        if (b != null && b.length != 0) {
          m_out.write(66); // write B for bytestreams
          writeNumber(b.length);
          m_out.write(b);
        }
      }
      break;
      
      case JCoMetaData.TYPE_DECF16: {
          byte[] bytes = record.getByteArray(index);
          // Decimal floats are turned into their text form and written as a string, the same way
          // as the default case.
          String s = com.sap.i18n.decfloat.DecFloat.toString(
            com.sap.i18n.decfloat.DecFloatType.DECFLOAT16_BE, bytes, 0, bytes.length);
          if ( s != null ) {
            byte[] converted_buffer = s.getBytes(m_encoding);
            if(converted_buffer.length != 0) {
              m_out.write(84); // write T for utf-8 strings
              writeNumber(converted_buffer.length);
              m_out.write(converted_buffer);
            }
          }
      }
      break;
      
      case JCoMetaData.TYPE_DECF34: {
          byte[] bytes = record.getByteArray(index);
          String s = com.sap.i18n.decfloat.DecFloat.toString(
            com.sap.i18n.decfloat.DecFloatType.DECFLOAT34_BE, bytes, 0, bytes.length);
          if ( s != null ) {
            byte[] converted_buffer = s.getBytes(m_encoding);
            if(converted_buffer.length != 0) {
              m_out.write(84); // write T for utf-8 strings
              writeNumber(converted_buffer.length);
              m_out.write(converted_buffer);
            }
          }
      }
      break;

      default: {
        // Everything else goes through the record's string value. The length written is the byte
        // count after encoding, not the char count.
        String s = record.getString(index);
        if (s != null) {
          byte[] converted_buffer = s.getBytes(m_encoding);
          if(converted_buffer.length != 0) {  
            m_out.write(84); // write T for utf-8 strings
            writeNumber(converted_buffer.length);
            m_out.write(converted_buffer);
          }
        }
      }
      break;
    }
    
    etag();
  }
  

  /**
   * A start tag is a marker byte, then the name's id (the name is defined first if it is new),
   * then the no-namespace id.
   */
  private final void stag(String name) throws java.io.IOException {
    int string_id = handleString(name);
    m_out.write(60);
    writeNumber(string_id);
    m_out.write(NO_NAMESPACE_ID);
  }
  
  /**
   * Writes the lines attribute in the hint namespace. The name is defined lazily on the first
   * table, so documents without tables never define it.
   */
  private final void addTableRowCount(int numRows) throws java.io.IOException {
    if(lines_id == 0) {
      lines_id = handleString(lines);
    }
    m_out.write(64);
    writeNumber(lines_id);
    m_out.write(ASXHINT_NAMESPACE_ID);
    m_out.write(65);
    byte[] converted_buffer = Integer.toString(numRows).getBytes(m_encoding);
    // The length is written as one raw byte instead of through writeNumber. A decimal int is at
    // most 11 characters, so it always stays below 128.
    m_out.write(converted_buffer.length);
    m_out.write(converted_buffer);
  }

  /**
   * Returns the id for name. On first use it writes a definition record (the escaped name as a
   * length plus bytes) before returning, so the start tag that follows can refer to the id.
   */
  private final int handleString(String name) throws java.io.IOException {
    Integer stringID = m_hashed_strings.get(name);
    int string_id;
    if (stringID == null)
    {
      m_out.write(43); // define new string
      m_hashed_strings.put(name,new Integer(++m_currentID));
      string_id = m_currentID;
      byte[] converted_buffer = escape(name).getBytes(this.m_encoding);
      writeNumber(converted_buffer.length);
      m_out.write(converted_buffer);
    } else
      string_id = stringID.intValue();
    return string_id;
  }

  /**
   * Writes a length or string number the way the parser reads it, as a UTF-8 coded number: below
   * 128 one byte, e.g. 300 as the two bytes 0xC4 0xAC.
   */
  private final void writeNumber(int n) throws java.io.IOException {
    if (n < 0x80) {
      m_out.write(n);
      return;
    }
    // Example: 5000 is at least 0x800 and below 0x10000, so count is 3. The first byte is 0xE0 | 1
    // = 0xE1, and the two continuation bytes carry 14 and 8, giving E1 8E 88.
    int count = n < 0x800 ? 2 : n < 0x10000 ? 3 : n < 0x200000 ? 4 : n < 0x4000000 ? 5 : 6;
    m_out.write(((0xFF00 >> count) & 0xFF) | (n >>> (6 * (count - 1))));
    for (int i = count - 2; i >= 0; i--) {
      m_out.write(0x80 | ((n >>> (6 * i)) & 0x3F));
    }
  }

  /**
   * Turns a name into an element name: letters, underscores and (after the first char) digits
   * stay, '/' becomes "_-", and any other char becomes "_--" plus the hex of its low byte. For
   * example, "/BIC/X" becomes "_-BIC_-X". The name must not be empty, or charAt(0) throws
   * StringIndexOutOfBoundsException.
   */
  protected String escape(String name) {
    StringBuilder buf = new StringBuilder(64);

    char ch1 = name.charAt(0);
    if (Character.isLetter(ch1) || ch1 == '_') {
      buf.append(ch1);
    } else if (ch1 == '/') {
      buf.append("_-");
    } else {
      // The cast to byte keeps only the low 8 bits of the char.
      buf.append("_--").append(Codecs.Hex.encode((byte)ch1));
    }

    for (int i = 1; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (Character.isLetterOrDigit(ch) || ch == '_') {
        buf.append(ch);
      } else if (ch == '/') {
        buf.append("_-");
      } else {
        buf.append("_--").append(Codecs.Hex.encode((byte)ch));
      }
    }

    return buf.toString();
  }
  
  /**
   * Closes the most recently opened element; tags nest, so each stag needs exactly one etag.
   */
  private final void etag() throws java.io.IOException {
    m_out.write(62);
  }
  
  /**
   * Must be the last call: it closes the two elements opened by the header and then the underlying
   * stream, so nothing can be written afterwards.
   */
  public void close() throws java.io.IOException {
    m_out.write(62); // </asx:values>
    m_out.write(62); // </asx:abap>
    m_out.close();
  }
}
