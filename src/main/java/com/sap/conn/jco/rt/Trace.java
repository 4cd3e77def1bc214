package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.util.FastStringBuffer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The connector's trace: decides by the trace level which messages are written and passes them to
 * the trace listeners.
 * <p>
 * The trace level 0..10 is kept as a bit set: level n switches on the bits 1, 2, 4, ... up to
 * 2^(n-1). A message is given a bit mask and is written when one of its bits is on; it reaches the
 * listeners with the level of its lowest bit (bit 1 is level 1, the critical messages).
 */
public final class Trace {

    /**
     * The platform line separator, not always CRLF.
     */
    public static final String CRLF = System.getProperty("line.separator");

    /** the bit set of the current trace level */
    static volatile int internalLogLevel = 0;

    private static final int MAX_LEVEL = 10;

    private static final Object lock = new Object();
    /**
     * Copy-on-write: writers replace the whole array under the lock. Readers use the volatile
     * reference without locking and see either the old or the new array.
     */
    private static volatile JCoTraceListener[] listeners = new JCoTraceListener[0];

    private Trace() {
    }

    /**
     * True when one of the bits of the mask is switched on by the trace level.
     */
    public static boolean isOn(int mask) {
        return (internalLogLevel & mask) != 0;
    }

    /**
     * As {@link #isOn(int)}; with listenersOnly also requires that a listener is attached.
     */
    public static boolean isOn(int mask, boolean listenersOnly) {
        return isOn(mask) && (!listenersOnly || listeners.length > 0);
    }

    /**
     * Sets the trace level 0..10; values outside are taken as 0 or 10.
     */
    public static void setJCoTrace(int level) {
        if (level < 0)
            level = 0;
        else if (level > MAX_LEVEL)
            level = MAX_LEVEL;
        // Level 3 gives 0b111 = 7, level 0 gives 0 (all off), level 10 gives 1023.
        internalLogLevel = (1 << level) - 1;
    }

    /**
     * Returns the trace level 0..10 of a bit set: the position of its highest bit.
     */
    public static int toExternalTraceLevel(int internalLevel) {
        // The inverse of setJCoTrace: 7 gives 3, 0 gives 0. A set with gaps gives its highest bit,
        // e.g. 8 gives 4.
        return 32 - Integer.numberOfLeadingZeros(internalLevel);
    }

    public static void addTracelistener(JCoTraceListener listener) {
        if (listener == null)
            return;
        synchronized (lock) {
            // Compared by identity, so a listener is added only once.
            for (JCoTraceListener l : listeners)
                if (l == listener)
                    return;
            JCoTraceListener[] newListeners = new JCoTraceListener[listeners.length + 1];
            System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
            newListeners[listeners.length] = listener;
            listeners = newListeners;
        }
    }

    public static void removeTraceListener(JCoTraceListener listener) {
        synchronized (lock) {
            // Compared by identity; an unknown listener leaves the array unchanged.
            for (int i = 0; i < listeners.length; i++) {
                if (listeners[i] == listener) {
                    JCoTraceListener[] newListeners = new JCoTraceListener[listeners.length - 1];
                    System.arraycopy(listeners, 0, newListeners, 0, i);
                    System.arraycopy(listeners, i + 1, newListeners, i, listeners.length - i - 1);
                    listeners = newListeners;
                    return;
                }
            }
        }
    }

    public static int getTraceListenerCount() {
        return listeners.length;
    }

    /**
     * Passes the message to every listener when the trace level lets the mask through.
     */
    public static void fireTrace(int mask, String message) {
        if (!isOn(mask))
            return;
        // The level is the position of the lowest bit plus one: mask 1 gives 1, mask 8 gives 4,
        // mask 12 gives 3.
        int level = Integer.numberOfTrailingZeros(mask) + 1;
        // Iterates the array read once. A listener added meanwhile misses this message.
        for (JCoTraceListener l : listeners) {
            try {
                l.trace(level, message);
            }
            catch (RuntimeException ex) {
                // a failing listener must not stop the caller or the other listeners
            }
        }
    }

    /**
     * With withStack, the call stack of the current thread follows the message.
     */
    public static void fireTrace(int mask, String message, boolean withStack) {
        // Checked before the stack is built, so a message that is off costs nothing.
        if (!isOn(mask))
            return;
        if (withStack) {
            StringBuilder sb = new StringBuilder(message).append(CRLF).append("Call stack:");
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                // Frames of Trace itself are left out, so the stack starts at the caller.
                if (!e.getClassName().equals(Trace.class.getName()))
                    sb.append(CRLF).append("\tat ").append(e);
            }
            message = sb.toString();
        }
        fireTrace(mask, message);
    }

    /**
     * The stack trace of the throwable, if any, follows the message.
     */
    public static void fireTrace(int mask, String message, Throwable t) {
        if (!isOn(mask))
            return;
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            message = message + CRLF + sw.toString();
        }
        fireTrace(mask, message);
    }

    public static void fireTraceCritical(String message) {
        fireTrace(1, message);
    }

    public static void fireTraceCritical(String message, boolean withStack) {
        fireTrace(1, message, withStack);
    }

    public static void fireTraceCritical(String message, Throwable t) {
        fireTrace(1, message, t);
    }

    /**
     * Lists the properties sorted by key as "key=value" pairs; the values of passwords, tickets and
     * certificates are replaced by asterisks.
     */
    public static StringBuilder bufferForConnectionProperties(Properties properties) {
        StringBuilder sb = new StringBuilder(256);
        if (properties == null)
            return sb.append("null");
        boolean first = true;
        // Sorted for a stable order. stringPropertyNames includes defaults and only keys and
        // values that are strings.
        for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
            if (!first)
                sb.append(", ");
            first = false;
            String lower = key.toLowerCase();
            // Suffixes match case-insensitively, e.g. "jco.client.passwd" and
            // "jco.client.mysapsso2" are masked.
            boolean secret = lower.endsWith("passwd") || lower.endsWith("password") || lower.endsWith("mysapsso2")
                    || lower.endsWith("x509cert") || lower.endsWith("ticket");
            sb.append(key).append('=').append(secret ? "********" : properties.getProperty(key));
        }
        return sb;
    }

    /**
     * Appends the parameter lists of a function call to buf: the imports, the changing and the
     * exports as their flags say, and the tables of the request (before the call, when the imports
     * or the changing are dumped) or of the response (when the exports are dumped).
     */
    public static void dumpFunction(FastStringBuffer buf, boolean imports, boolean changing, boolean exports,
                                    String name, DefaultParameterList importList, DefaultParameterList changingList,
                                    DefaultParameterList exportList, DefaultParameterList requestTables,
                                    DefaultParameterList responseTables, boolean basXML) {
        buf.append(CRLF).append("function ").append(name);
        if (basXML)
            buf.append(" (bASXML)");
        buf.append(CRLF);
        if (imports)
            dumpList(buf, "importing", importList);
        if (changing)
            dumpList(buf, "changing", changingList);
        if (exports)
            dumpList(buf, "exporting", exportList);
        // With imports and exports both set, the request and the response tables each appear.
        if (imports || changing)
            dumpList(buf, "tables", requestTables);
        if (exports)
            dumpList(buf, "tables", responseTables);
    }

    private static void dumpList(FastStringBuffer buf, String title, DefaultParameterList list) {
        // A null list is skipped without a title.
        if (list != null)
            buf.append(title).append(':').append(CRLF).append(list.dumpContent()).append(CRLF);
    }

    /**
     * Dumps the first length characters, 16 a line after their offset; with hex each character is
     * shown as 4 hexadecimal digits before the text. Characters below a blank are shown as '.'.
     */
    public static String dumpContent(char[] data, boolean hex, int length) {
        // Clamped to 0..data.length: length 100 on 40 characters gives 40, and a negative length
        // gives only the omitted line.
        length = Math.max(0, Math.min(length, data.length));
        StringBuilder sb = new StringBuilder(length * (hex ? 7 : 2) + 32);
        for (int line = 0; line < length; line += 16) {
            int end = Math.min(line + 16, length);
            appendOffset(sb, line);
            if (hex) {
                // A short last line is padded with five blanks per missing character, matching
                // "%04X ", so the text column lines up.
                for (int i = line; i < line + 16; i++) {
                    if (i < end)
                        sb.append(String.format("%04X ", (int)data[i]));
                    else
                        sb.append("     ");
                }
            }
            sb.append('|');
            for (int i = line; i < end; i++)
                sb.append(data[i] < ' ' ? '.' : data[i]);
            sb.append('|').append(CRLF);
        }
        // E.g. 40 characters dumped with length 32 end in "... 8 more".
        appendOmitted(sb, data.length - length);
        return sb.toString();
    }

    /**
     * Dumps the first length bytes, 16 a line after their offset, as hexadecimal digits and as
     * ASCII text (other bytes as '.').
     */
    public static String dumpContent(byte[] data, int length) {
        length = Math.max(0, Math.min(length, data.length));
        StringBuilder sb = new StringBuilder(length * 5 + 32);
        for (int line = 0; line < length; line += 16) {
            int end = Math.min(line + 16, length);
            appendOffset(sb, line);
            for (int i = line; i < line + 16; i++) {
                if (i < end)
                    sb.append(String.format("%02X ", data[i] & 0xFF));
                else
                    sb.append("   ");
            }
            sb.append('|');
            for (int i = line; i < end; i++)
                sb.append(data[i] >= 0x20 && data[i] < 0x7F ? (char)data[i] : '.');
            sb.append('|').append(CRLF);
        }
        appendOmitted(sb, data.length - length);
        return sb.toString();
    }

    private static void appendOffset(StringBuilder sb, int offset) {
        // Six hex digits, e.g. the line at offset 32 starts with "000020  ".
        sb.append(String.format("%06X  ", offset));
    }

    private static void appendOmitted(StringBuilder sb, int omitted) {
        if (omitted > 0)
            sb.append("... ").append(omitted).append(" more").append(CRLF);
    }
}
