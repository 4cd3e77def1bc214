/*
 * Parses the XML of a deep parameter into a target record, keeping one frame per open element on a
 * stack. Bytes gather in a growing buffer, and parse consumes complete tags and texts, then moves
 * the rest to the front. The enclosing frame decides what an opening tag becomes: the root fills
 * the target, a record looks up a field by name, a table appends a row, and unknown names are
 * skipped. A value's text is collected and set on its field when the element closes.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.XMLParserException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Reads the XML form of a deep parameter, as written by XMLWriter, into a record. The document may
 * arrive in pieces: each setBytes adds bytes and parse handles all complete tags and texts;
 * setFinished checks that the document is complete.
 */
public class XRfcParser
{
  /**
   * RECORD fills the fields of a structure or table row, TABLE appends a row for each child
   * element, VALUE collects the text of a simple field, and SKIP ignores an element and everything
   * inside it.
   */
  private static final int RECORD = 1;
  private static final int TABLE = 2;
  private static final int VALUE = 3;
  private static final int SKIP = 4;

  /** An open element: what it is, the record it fills and, for a value, its field and text. */
  private static final class Frame
  {
    final int kind;
    final AbstractRecord record;
    final int field;
    final StringBuilder text;

    Frame(int kind, AbstractRecord record, int field)
    {
      this.kind = kind;
      this.record = record;
      this.field = field;
      this.text = kind == VALUE ? new StringBuilder() : null;
    }
  }

  private final AbstractRecord target;
  private final ArrayList<Frame> stack = new ArrayList<Frame>();
  /**
   * Holds the received bytes not yet parsed; filled counts the valid bytes at its start.
   */
  private byte[] buffer = new byte[1024];
  private int filled = 0;
  /**
   * Set once the document element has closed; a second root element is then rejected.
   */
  private boolean rootDone = false;

  XRfcParser(AbstractRecord record)
  {
    this.target = record;
  }

  void setBytes(byte[] xmlBytes)
  {
    if (filled + xmlBytes.length > buffer.length) {
      // Grows to at least double the size, so repeated small appends stay cheap; with 1000 bytes
      // filled in 1024 and 100 new ones, the buffer becomes 2048.
      byte[] b = new byte[Math.max(buffer.length * 2, filled + xmlBytes.length)];
      System.arraycopy(buffer, 0, b, 0, filled);
      buffer = b;
    }
    System.arraycopy(xmlBytes, 0, buffer, filled, xmlBytes.length);
    filled += xmlBytes.length;
  }

  void setFinished()
  {
    parse();
    // After the final parse only whitespace may remain; a partial tag, or text with no tag after
    // it, is reported here.
    for (int i = 0; i < filled; i++) {
      if (!Character.isWhitespace((char) buffer[i]))
        throw new XMLParserException("XML document incomplete: unparsed data at its end");
    }
    if (!rootDone || !stack.isEmpty())
      throw new XMLParserException("XML document incomplete: " + stack.size() + " element(s) not closed");
  }

  /**
   * Handles every complete tag and every text followed by a tag; the rest stays for the next
   * bytes.
   */
  void parse()
  {
    int pos = 0;
    while (pos < filled) {
      if (buffer[pos] == '<') {
        // An incomplete tag stays in the buffer until more bytes arrive.
        int end = indexOf('>', pos);
        if (end < 0)
          break;
        tag(decode(pos + 1, end));
        pos = end + 1;
      }
      else {
        // Text is handled only once the next tag has arrived, so a value split across setBytes
        // calls is decoded as one piece. Since '<' and '>' are single UTF-8 bytes, no multibyte
        // character is cut.
        int end = indexOf('<', pos);
        if (end < 0)
          break;
        text(decode(pos, end));
        pos = end;
      }
    }
    // Moves the unread rest to the front; with 50 bytes filled and 40 consumed, 10 bytes remain at
    // index 0.
    System.arraycopy(buffer, pos, buffer, 0, filled - pos);
    filled -= pos;
  }

  private int indexOf(char c, int from)
  {
    for (int i = from; i < filled; i++) {
      if (buffer[i] == c)
        return i;
    }
    return -1;
  }

  private String decode(int from, int to)
  {
    try {
      return new String(buffer, from, to - from, "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      throw new XMLParserException(ex.toString(), ex);
    }
  }

  private void text(String s)
  {
    // Whitespace around the root, such as after the header, is allowed.
    if (stack.isEmpty()) {
      if (s.trim().length() > 0)
        throw new XMLParserException("Text outside of the document element: " + s);
      return;
    }
    Frame top = stack.get(stack.size() - 1);
    // Text inside record, table or skipped frames is ignored, so indentation between elements has
    // no effect.
    if (top.kind == VALUE)
      top.text.append(unescapeText(s));
  }

  private void tag(String content)
  {
    // Processing instructions such as the header, and anything starting with '!', are passed over.
    if (content.startsWith("?") || content.startsWith("!"))
      return;
    if (content.startsWith("/")) {
      if (stack.isEmpty())
        throw new XMLParserException("Unexpected end tag <" + content + ">");
      // End tags are not matched by name; the innermost open element is closed.
      close(stack.remove(stack.size() - 1));
      return;
    }
    boolean empty = content.endsWith("/");
    if (empty)
      content = content.substring(0, content.length() - 1);
    // Anything after the first whitespace, such as attributes, is dropped; only the name counts.
    int blank = 0;
    while (blank < content.length() && !Character.isWhitespace(content.charAt(blank)))
      blank++;
    String name = unescapeTag(content.substring(0, blank));
    Frame frame = open(name);
    // An empty element such as <F/> opens and closes at once, so a value field receives the empty
    // string.
    if (empty)
      close(frame);
    else
      stack.add(frame);
  }

  private Frame open(String name)
  {
    if (stack.isEmpty()) {
      if (rootDone)
        throw new XMLParserException("A second document element <" + name + "> follows the first one");
      // The root's name is not checked; its content fills the target.
      return enter(target);
    }
    Frame top = stack.get(stack.size() - 1);
    switch (top.kind) {
      case RECORD: {
        int field = fieldIndex(top.record, name);
        // A name missing from the metadata gives a skip frame, and every element below it falls
        // into the default case and is skipped too.
        return field < 0 ? new Frame(SKIP, null, -1) : field(top.record, field);
      }
      case TABLE: {
        DefaultTable table = (DefaultTable) top.record;
        // Each child of a table element is one row, whatever its name.
        table.appendRow();
        // A table with a single unnamed field holds bare values, so the row element's text is that
        // field, as in the vector form XMLWriter writes.
        if (table.metaData.numFields == 1 && table.metaData.name[0].length() == 0)
          return field(table, 0);
        return new Frame(RECORD, table, -1);
      }
      case VALUE:
        throw new XMLParserException("Element <" + name + "> inside the value of field "
            + top.record.metaData.name[top.field]);
      default:
        return new Frame(SKIP, null, -1);
    }
  }

  private Frame field(AbstractRecord record, int field)
  {
    int type = record.metaData.type[field];
    if (type == JCoMetaData.TYPE_STRUCTURE || type == JCoMetaData.TYPE_TABLE) {
      AbstractRecord nested = (AbstractRecord) record.getValue(field);
      if (nested == null)
        return new Frame(SKIP, null, -1);
      // For a table the current row is passed to setModified, otherwise the field index.
      record.setModified(record.recType == 4 ? record.row : field);
      // enter clears a nested table before filling it, so the XML replaces its rows rather than
      // adding to them.
      return enter(nested);
    }
    return new Frame(VALUE, record, field);
  }

  private Frame enter(AbstractRecord record)
  {
    if (record.recType == 4) {
      record.clear();
      return new Frame(TABLE, record, -1);
    }
    return new Frame(RECORD, record, -1);
  }

  private void close(Frame frame)
  {
    if (frame.kind == VALUE)
      frame.record.setValue(frame.field, frame.text.toString());
    // close runs after the frame was popped, so an empty stack means the root just closed. An
    // empty root such as <R/> is never pushed, and the stack is then already empty.
    if (stack.isEmpty())
      rootDone = true;
  }

  private static int fieldIndex(AbstractRecord record, String name)
  {
    AbstractMetaData md = record.metaData;
    for (int i = 0; i < md.numFields; i++) {
      // Names must match exactly, including case.
      if (md.name[i].equals(name))
        return i;
    }
    return -1;
  }

  public static String unescapeTag(String tag)
  {
    // A tag without an underscore holds no escapes and is returned unchanged.
    if (tag.indexOf('_') < 0)
      return tag;
    if (tag.equals("_"))
      return "";
    StringBuilder buf = new StringBuilder(tag.length());
    int i = 0;
    while (i < tag.length()) {
      char c = tag.charAt(i);
      // "_--" followed by four hex digits stands for one character; "_--0031ABC" yields "1ABC".
      if (c == '_' && tag.startsWith("--", i + 1) && i + 7 <= tag.length()) {
        try {
          buf.append((char) Integer.parseInt(tag.substring(i + 3, i + 7), 16));
        }
        catch (NumberFormatException ex) {
          throw new XMLParserException("Illegal escape sequence in tag " + tag, ex);
        }
        i += 7;
      }
      else if (c == '_' && i + 1 < tag.length() && tag.charAt(i + 1) == '-') {
        // Any other "_-" stands for '/', so "A_-B" yields "A/B". The longer "_--" form is checked
        // first.
        buf.append('/');
        i += 2;
      }
      else {
        buf.append(c);
        i++;
      }
    }
    return buf.toString();
  }

  private static String unescapeText(String s)
  {
    int amp = s.indexOf('&');
    if (amp < 0)
      return s;
    StringBuilder buf = new StringBuilder(s.length());
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      // An '&' with no later ';' is kept as it is.
      int semi = c == '&' ? s.indexOf(';', i) : -1;
      if (semi < 0) {
        buf.append(c);
        i++;
        continue;
      }
      // Named entities and decimal or hexadecimal character references are decoded; "&#13;",
      // written for a carriage return, becomes one again.
      String entity = s.substring(i + 1, semi);
      if (entity.equals("amp"))
        buf.append('&');
      else if (entity.equals("lt"))
        buf.append('<');
      else if (entity.equals("gt"))
        buf.append('>');
      else if (entity.equals("quot"))
        buf.append('"');
      else if (entity.equals("apos"))
        buf.append('\'');
      else if (entity.startsWith("#x"))
        buf.append((char) Integer.parseInt(entity.substring(2), 16));
      else if (entity.startsWith("#"))
        buf.append((char) Integer.parseInt(entity.substring(1)));
      else
        throw new XMLParserException("Unknown entity &" + entity + ";");
      i = semi + 1;
    }
    return buf.toString();
  }
}
