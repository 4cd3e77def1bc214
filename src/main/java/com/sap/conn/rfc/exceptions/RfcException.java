/*
 * Wraps an RFC error as a checked exception that holds an RFC return code, an error group and that
 * group's name, plus the ABAP message fields when they exist. There are three constructors. The
 * direct one looks up the connection by handle to record system information and may write trace
 * output. One converts an RfcIoException through rfcIOtoRC. One converts an RfcGetException
 * through rfcGetToRc and copies its message class, type, number and parameters. The static
 * switches translate between the codes of RfcIoErrorCode, RfcGetErrorCode and RfcRc, and toString
 * renders every field for trace output.
 */
package com.sap.conn.rfc.exceptions;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The class <tt>RfcException</tt> wraps an error returned by the RFC library.
 * It has an <tt>errorGroup</tt> that corresponds to
 * the <tt>group</tt> of the RFC library and a <tt>key</tt> that is the
 * string form of the <tt>errorGroup</tt>.
 */
public final class RfcException extends Exception
{
  private static final long serialVersionUID = 300012082005L;

  /**
   * Holds a return code in the RfcRc range 0 to 23 and an error group, 101 to 110 for known
   * groups. The direct constructor derives the group name with getKey, while the converting
   * constructors copy it from the wrapped exception.
   */
  private int         m_rfcRc;
  private int         m_errorGroup;
  private String      m_key;

  /**
   * These message fields are filled only by the RfcGetException constructor, and only for message
   * or exception codes. Otherwise they keep their defaults of null or (char)0, which toString
   * treats as absent.
   */
  private String messageClass;
  private char type;
  private String number;
  private String[] messageParameters = null;
  /**
   * Set only by the direct constructor when the handle resolves to a connection control; in every
   * other case toString prints null between the brackets.
   */
  private String systemInfo;

  
  /**
   * Maps an IO return code to an RFC return code, with several IO codes sharing one result. Any
   * unlisted code falls to RFC_FAILURE (1), for example RFCIO_ERROR_BUSY (24), and
   * RFCIO_ERROR_TOOLONG maps to it explicitly. Example: RFCIO_ERROR_DEALLOCATED_NORMAL (29) gives
   * RFC_CLOSED (6).
   */
  public static int rfcIOtoRC(int iorc) {

    switch (iorc) {
    case RfcIoErrorCode.RFCIO_O_K:
      return RfcRc.RFC_OK;
    case RfcIoErrorCode.RFCIO_ERROR_TOOLONG:
      return RfcRc.RFC_FAILURE;
    case RfcIoErrorCode.RFCIO_ERROR_NOMEM:
      return RfcRc.RFC_MEMORY_INSUFFICIENT;
    case RfcIoErrorCode.RFCIO_ERROR_NOHANDLE:
      return RfcRc.RFC_INVALID_HANDLE;
    case RfcIoErrorCode.RFCIO_NO_DATA:
      return RfcRc.RFC_RETRY;
    case RfcIoErrorCode.RFCIO_ERROR_CONVERSION_REPL:
    case RfcIoErrorCode.RFCIO_ERROR_CONVERSION:
      return RfcRc.RFC_CONVERSION;
    case RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED:
    case RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED_NORMAL:
      return RfcRc.RFC_CLOSED;
    default:
      return RfcRc.RFC_FAILURE;
    }
  }

  /**
   * Names an error group. A value outside 101 to 110 is not rejected but named by its number, so
   * 999 gives "UNKNOWN_999".
   */
  private static String getKey(int group) {
    switch (group) {
    case (RfcRc.RFC_ERROR_PROGRAM):
      return "RFC_ERROR_PROGRAM";
    case (RfcRc.RFC_ERROR_COMMUNICATION):
        return "RFC_ERROR_COMMUNICATION";
    case (RfcRc.RFC_ERROR_LOGON_FAILURE):
        return "RFC_ERROR_LOGON_FAILURE";
    case (RfcRc.RFC_ERROR_SYSTEM_FAILURE):
        return "RFC_ERROR_SYSTEM_FAILURE";
    case (RfcRc.RFC_ERROR_APPLICATION_EXCEPTION):
        return "RFC_ERROR_APPLICATION_EXCEPTION";
    case (RfcRc.RFC_ERROR_RESOURCE):
        return "RFC_ERROR_RESOURCE";
    case (RfcRc.RFC_ERROR_PROTOCOL):
        return "RFC_ERROR_PROTOCOL";
    case (RfcRc.RFC_ERROR_INTERNAL):
        return "RFC_ERROR_INTERNAL";
    case (RfcRc.RFC_ERROR_CANCELLED) :
        return "RFC_ERROR_CANCELLED";
    case (RfcRc.RFC_ERROR_BUSY):
        return "RFC_ERROR_BUSY";
    default:
        return  "UNKNOWN_" + group;
    }
  }

  /**
   * Names a return code for toString. Values outside 0 to 23 yield a descriptive text carrying the
   * number instead of a constant name.
   */
  public static String getRcAsString(int rfcRc) {
    switch (rfcRc) {
    case RfcRc.RFC_OK:
      return "RFC_OK";
    case RfcRc.RFC_FAILURE:
      return "RFC_FAILURE";
    case RfcRc.RFC_EXCEPTION:
      return "RFC_EXCEPTION";
    case RfcRc.RFC_SYS_EXCEPTION:
      return "RFC_SYS_EXCEPTION";
    case RfcRc.RFC_CALL:
      return "RFC_CALL";
    case RfcRc.RFC_INTERNAL_COM:
      return "RFC_INTERNAL_COM";
    case RfcRc.RFC_CLOSED:
      return "RFC_CLOSED";
    case RfcRc.RFC_RETRY:
      return "RFC_RETRY";
    case RfcRc.RFC_NO_TID:
      return "RFC_NO_TID";
    case RfcRc.RFC_EXECUTED:
      return "RFC_EXECUTED";
    case RfcRc.RFC_SYNCHRONIZE:
      return "RFC_SYNCHRONIZE";
    case RfcRc.RFC_MEMORY_INSUFFICIENT:
      return "RFC_MEMORY_INSUFFICIENT";
    case RfcRc.RFC_VERSION_MISMATCH:
      return "RFC_VERSION_MISMATCH";
    case RfcRc.RFC_NOT_FOUND:
      return "RFC_NOT_FOUND";
    case RfcRc.RFC_CALL_NOT_SUPPORTED:
      return "RFC_CALL_NOT_SUPPORTED";
    case RfcRc.RFC_NOT_OWNER:
      return "RFC_NOT_OWNER";
    case RfcRc.RFC_NOT_INITIALIZED:
      return "RFC_NOT_INITIALIZED";
    case RfcRc.RFC_SYSTEM_CALLED:
      return "RFC_SYSTEM_CALLED";
    case RfcRc.RFC_INVALID_HANDLE:
      return "RFC_INVALID_HANDLE";
    case RfcRc.RFC_INVALID_PARAMETER:
      return "RFC_INVALID_PARAMETER";
    case RfcRc.RFC_CANCELED:
      return "RFC_CANCELED";
    case RfcRc.RFC_CONVERSION:
      return "RFC_CONVERSION";
    case RfcRc.RFC_INVALID_PROTOCOL:
      return "RFC_INVALID_PROTOCOL";
    case RfcRc.RFC_TIMEOUT:
      return "RFC_TIMEOUT";
    default:
      return "Unknown RFC return code " + rfcRc;
    }
  }

  /* Mapping table between <code>RfcGetException</code>
   * return codes and <code>RfcException</code> return codes
   */
  private static int rfcGetToRc(int getRc) {
    // Get codes without a case here fall to RFC_FAILURE, for example read, nesting, callback and
    // closed-dump codes. So RFCGET_CLOSED_DUMP (21) gives 1, while RFCGET_CLOSED (11) gives
    // RFC_CLOSED (6).
    switch(getRc) {
    case RfcGetErrorCode.RFCGET_O_K:
      return RfcRc.RFC_OK;
    case RfcGetErrorCode.RFCGET_ERROR_NOHANDLE:
      return RfcRc.RFC_INVALID_HANDLE;
    case RfcGetErrorCode.RFCGET_ERROR_FORMAT:
      return RfcRc.RFC_INVALID_PROTOCOL;
    case RfcGetErrorCode.RFCGET_ERROR_MESSAGE:
      return RfcRc.RFC_SYS_EXCEPTION;     // ABAP system wants to send a message
    case RfcGetErrorCode.RFCGET_ERROR_EXCEPTION:
      return RfcRc.RFC_EXCEPTION;    // ABAP system wants to raise an Exception
    case RfcGetErrorCode.RFCGET_CLOSED:
      return RfcRc.RFC_CLOSED;
    case RfcGetErrorCode.RFCGET_MEMORY_INSUFFICIENT:
      return RfcRc.RFC_MEMORY_INSUFFICIENT;
    case RfcGetErrorCode.RFCGET_INVALID_PARAMETER:
      return RfcRc.RFC_INVALID_PARAMETER;
    case RfcGetErrorCode.RFCGET_ERROR_CONVERSION:
      return RfcRc.RFC_CONVERSION;
    default:
      return RfcRc.RFC_FAILURE;
    }
  }

  public RfcException(int rfc_rc, String message, int errorGroup, long handle, boolean trace) {
    this(rfc_rc, message, errorGroup, handle, trace, null);
  }
  
  public RfcException(int rfc_rc, String message, int errorGroup, long handle, boolean trace, Throwable cause) {
    super(message, cause);
    m_rfcRc      = rfc_rc;
    m_errorGroup = errorGroup;
    // The key comes from the group alone, so a group outside 101 to 110 produces an "UNKNOWN_" key
    // rather than an error.
    m_key        = getKey(errorGroup);
    
    // When the lookup returns null, systemInfo stays null. systemInfo is filled before any tracing
    // below because the traced toString text includes it.
    RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(handle);
    if (act_cntl != null) {
      // A null system id is shown as <empty>, and the target follows after a '|' separator.
      systemInfo = "System " + (act_cntl.sysid == null ? "<empty>" : act_cntl.sysid) + '|' + act_cntl.target;
    }
    if (trace)
    {
      // With trace on, an RFC_EXCEPTION code skips the critical trace, and every other code writes
      // one.
      if (m_rfcRc != RfcRc.RFC_EXCEPTION)
      {
        String msg = null;
        // Program errors trace the full stack trace of this exception, which the Throwable
        // constructor captured, rendered through a StringWriter. Other groups trace only the
        // toString text.
        if (errorGroup == RfcRc.RFC_ERROR_PROGRAM)
        {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          printStackTrace(pw);
          pw.flush();
          pw.close();
          msg = sw.toString();
        }
        else
        {
          msg = toString();
        }
        Trc.criticalTrace(handle, msg);
      }
      // The connection's own trace flag adds a second entry via ab_rfctrc, suppressed when
      // Environment.inJTS() is true. In the untraced branch below, the same entry is written
      // regardless of inJTS.
      if (act_cntl != null && act_cntl.trace && !Environment.inJTS())
      {
        Trc.ab_rfctrc(toString());
      }
    }
    else
    {
      if (act_cntl != null && act_cntl.trace)
      {
        Trc.ab_rfctrc(toString());
      }
    }
  }

 
  /**
   * Converts an IO exception: the return code goes through rfcIOtoRC, while group and key are
   * taken as the IO exception computed them. No handle is given, so systemInfo and the message
   * fields stay unset and nothing is traced here.
   */
  public RfcException(RfcIoException ioEx) {
    super(ioEx.getMessage(), ioEx);

    m_rfcRc = rfcIOtoRC(ioEx.getIoRc());
    m_errorGroup = ioEx.getErrorGroup();
    m_key = ioEx.getKey();
  }

  
  /**
   * Converts a get exception: rfcGetToRc maps the code, and group and key are copied. Example:
   * RFCGET_ERROR_EXCEPTION (8) gives RFC_EXCEPTION (2) with the group
   * RFC_ERROR_APPLICATION_EXCEPTION.
   */
  public RfcException(RfcGetException getEx, long handle) {
    super(getEx.getMessage(), getEx);

    m_rfcRc = rfcGetToRc(getEx.getRc());
    m_errorGroup = getEx.getErrorGroup();
    m_key = getEx.getKey();

    // Only message and exception codes copy the message fields; for every other code they keep
    // their defaults.
    switch (getEx.getRc()) {
    case RfcGetErrorCode.RFCGET_ERROR_MESSAGE:
    case RfcGetErrorCode.RFCGET_ERROR_EXCEPTION:
     
      messageClass = getEx.getMessageClass();
      type = getEx.getMessageType();
      number = getEx.getMessageNumber();
      messageParameters = getEx.getMessageParameters();
      break;

    default:
      break;
    }

    // This constructor writes no critical trace and ignores inJTS. It traces only when the
    // connection's trace flag is set, and it does so after the message fields are copied, so they
    // appear in the output.
    RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(handle);
    if(act_cntl != null && act_cntl.trace) {
      Trc.ab_rfctrc(this.toString());
    }
  }

  /**
   * @return Returns the RFC return code.
   */
  public int getRc() {
    return m_rfcRc;
  }

  /**
   * @return Returns the RFC Error Group.
   */
  public int getErrorGroup() {
    return m_errorGroup;
  }

  /**
   * @return Returns the Error key that corresponds to the ErrorGroup.
   */
  public String getKey() {
    return m_key;
  }

  /**
   * @return Returns the RFC message class. This field is only set when built from an
   * <code>RfcGetException</code> with return code RFCGET_ERROR_MESSAGE or RFCGET_ERROR_EXCEPTION.
   */
  public String getMessageClass() {
    return messageClass;
  }


  /**
   * @return Returns the RFC message type. This field is only set when built from an
   * <code>RfcGetException</code> with return code RFCGET_ERROR_MESSAGE or RFCGET_ERROR_EXCEPTION.
   */
  public char getMessageType() {
    return type;
  }

  
  /**
   * @return Returns the RFC message number. This field is only set when built from an
   * <code>RfcGetException</code> with return code RFCGET_ERROR_MESSAGE or RFCGET_ERROR_EXCEPTION.
   */
  public String getMessageNumber() {
    return number;
  }


  /**
   * @return Returns the RFC message parameters. This field is only set when built from an
   * <code>RfcGetException</code> with return code RFCGET_ERROR_MESSAGE or RFCGET_ERROR_EXCEPTION.
   */
  public String[] getMessageParameters() {
    return messageParameters;
  }

  /**
   * @return Returns a string representation of the exception including all relevant fields.
   */
  public String toString() {
    // Builds multi-line text that starts with a line break. The header fields are always printed;
    // the message fields are printed only when non-empty.
    StringBuilder buf = new StringBuilder(300);

    buf.append("\nRfcException: [").append(systemInfo).append("]\n    message: ");
    buf.append(getMessage() == null ? "<no message>" : getMessage());
    buf.append("\n    Return code: ");
    buf.append( getRcAsString(m_rfcRc));
    buf.append('(').append(m_rfcRc).append(')');
    buf.append("\n    error group: ");
    buf.append(m_errorGroup);
    buf.append("\n    key: ");
    buf.append(m_key);

    if (messageClass != null && messageClass.length() > 0) {
      buf.append("\n    message class: ");
      buf.append(messageClass);
    }

    // (char)0 is the default of an unset char field, so it marks an absent type.
    if (type != (char)0) {
      buf.append("\n    message type: ");
      buf.append(type);
    }

    if (number != null && number.length() > 0) {
      buf.append("\n    message number: ");
      buf.append(number);
    }

    if (messageParameters != null) {
      // Parameters are numbered by array index from 0, and null or empty entries are skipped
      // without renumbering, so {"A", "", "C"} prints parameter 0 and parameter 2.
      for (int i=0; i<messageParameters.length; i++) {
        if(messageParameters[i] != null && messageParameters[i].length() > 0) {
          buf.append("\n    message parameter").append(" " + i).append(": ");
          buf.append(messageParameters[i]);
        }
      }
    }
    return buf.toString();
  }
}
