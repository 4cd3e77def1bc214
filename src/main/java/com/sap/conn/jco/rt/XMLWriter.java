package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.util.FastBufferedWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Writes a deep parameter (a structure, table or parameter list with strings, nested structures
 * or tables) as an XML document: the parameter name as root element, one element per field, one
 * "item" element per table row, and the fields' text forms as values. XRfcParser reads it back.
 */
public class XMLWriter
{
  /**
   * XRfcParser skips this declaration and decodes the bytes as UTF-8 regardless of what it says.
   */
  static final String HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
  static final String ITEM = "item";

  static String createXMLDocument(AbstractRecord record, String name)
  {
    StringWriter out = new StringWriter(256);
    try {
      write(out, record, name);
    }
    catch (IOException ex) {
      // a StringWriter does not fail
    }
    return out.toString();
  }

  /**
   * Flushes but does not close; the caller keeps the writer.
   */
  static void writeXMLDocument(AbstractRecord record, String name, FastBufferedWriter writer) throws IOException
  {
    write(writer, record, name);
    writer.flush();
  }

  private static void write(Writer out, AbstractRecord record, String name) throws IOException
  {
    out.write(HEADER);
    // The same escaped name opens and closes the root, so any parameter name gives matching tags.
    String tag = escape(name);
    out.write('<');
    out.write(tag);
    out.write('>');
    writeContent(out, record);
    out.write("</");
    out.write(tag);
    out.write('>');
  }

  private static void writeContent(Writer out, AbstractRecord record) throws IOException
  {
    // Record type 4 is written as a table, with one "item" element per row.
    if (record.recType == 4) {
      // A table with one unnamed field puts each row's value straight into its "item" element.
      // XRfcParser.open tests the same condition to read it back.
      boolean vector = record.metaData.numFields == 1 && record.metaData.name[0].length() == 0;
      // The row cursor is restored in finally, so writing never leaves the caller on another row,
      // even when a write fails.
      int saved = record.row;
      try {
        for (int r = 0; r < record.numRows; r++) {
          record.row = r;
          if (vector)
            writeField(out, record, 0, ITEM);
          else {
            out.write("<" + ITEM + ">");
            writeFields(out, record);
            out.write("</" + ITEM + ">");
          }
        }
      }
      finally {
        record.row = saved;
      }
    }
    else
      writeFields(out, record);
  }

  private static void writeFields(Writer out, AbstractRecord record) throws IOException
  {
    for (int i = 0; i < record.metaData.numFields; i++)
      writeField(out, record, i, escape(record.metaData.name[i]));
  }

  private static void writeField(Writer out, AbstractRecord record, int index, String tag) throws IOException
  {
    int type = record.metaData.type[index];
    // Exception fields produce no element at all.
    if (type == JCoMetaData.TYPE_EXCEPTION)
      return;
    Object nested = null;
    String text = null;
    if (type == JCoMetaData.TYPE_STRUCTURE || type == JCoMetaData.TYPE_TABLE)
      nested = record.getValue(index);
    else
      text = record.getString(index);
    // Null or empty text, or a null nested record, gives an empty element. For a text field the
    // parser reads it back as an empty string.
    if (nested == null && (text == null || text.length() == 0)) {
      out.write('<');
      out.write(tag);
      out.write("/>");
      return;
    }
    out.write('<');
    out.write(tag);
    out.write('>');
    if (nested != null)
      writeContent(out, (AbstractRecord) nested);
    else
      writeText(out, text);
    out.write("</");
    out.write(tag);
    out.write('>');
  }

  private static void writeText(Writer out, String text) throws IOException
  {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': out.write("&amp;"); break;
        case '<': out.write("&lt;"); break;
        case '>': out.write("&gt;"); break;
        // A carriage return is written as a reference because XML parsers turn a literal one into
        // a line feed.
        case '\r': out.write("&#13;"); break;
        default:
          // Other control characters become decimal references, e.g. character 1 gives "&#1;";
          // line feed and tab stay literal.
          if (c < 0x20 && c != '\n' && c != '\t')
            out.write("&#" + (int) c + ';');
          else
            out.write(c);
      }
    }
  }

  /**
   * Turns a field name into a tag name: '/' becomes "_-", any other character that may not stand
   * in a tag becomes "_--" and its four-digit hex code, as does a leading digit. An empty name
   * becomes "_".
   */
  static String escape(String name)
  {
    if (name.length() == 0)
      return "_";
    StringBuilder buf = new StringBuilder(name.length() + 8);
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (Character.isLetter(ch) || ch == '_' || (i > 0 && Character.isDigit(ch)))
        buf.append(ch);
      else if (ch == '/')
        buf.append("_-");
      else {
        // Example: a space (0x20) gives "20", padded to "_--0020"; a leading digit 1 gives
        // "_--0031".
        String hex = Integer.toHexString(ch).toUpperCase();
        buf.append("_--");
        // Always four digits, since XRfcParser.unescapeTag reads exactly four after "_--".
        for (int k = hex.length(); k < 4; k++)
          buf.append('0');
        buf.append(hex);
      }
    }
    return buf.toString();
  }
}
