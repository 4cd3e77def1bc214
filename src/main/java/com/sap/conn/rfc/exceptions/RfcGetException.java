/*
 * Signals a failure reported as a get return code from RfcGetErrorCode. Alongside the code it
 * holds an error group, the group's name and, for message and exception codes, the ABAP message
 * class, type, number and four parameters. Every constructor ends in processGetRC, which derives
 * group and key from the code and writes a critical trace for most codes. The IO-based
 * constructors first translate an RfcIoException's IO code into a get code, and RfcException reads
 * the results back through the getters.
 */
package com.sap.conn.rfc.exceptions;

import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.rfc.engine.Trc;

public final class RfcGetException extends Exception implements RfcGetErrorCode, RfcRc {

  private static final long serialVersionUID = 300012082005L;

  private int       get_rc;

  private int       errorGroup;
  private String    key;

  // RfcGetException members
  private String      m_msgId;   // can be ABAP message class
  private char        m_msgTy;
  private String      m_msgNo;
  private String []   messageParameters = null;

  /**
   * Build a RfcGetException from a Rfc_rc.
   */
  public RfcGetException(int get_rc, String message, Throwable cause) {
    
    // A null or empty message is replaced by "no message received".
    super(message == null || message.length() == 0 ? "no message received" : message, cause);
    this.get_rc = get_rc;

    processGetRC();
  }

  public RfcGetException(int get_rc, String message) {
    this(get_rc, message, null);
  }

  /**
   * cause must not be null, since its message is read before delegation.
   */
  public RfcGetException(int get_rc, Throwable cause) {
    this(get_rc, cause.getMessage(), cause);
  }

  public RfcGetException(String message, RfcIoException cause) {
    super(message, cause);
    
    // IO code 27 becomes RFCGET_ERROR_MESSAGE, 10 and 29 become RFCGET_CLOSED, 33 becomes
    // RFCGET_CLOSED_DUMP, and anything else becomes RFCGET_ERROR_READ. The message passes through
    // unchanged, without the empty-message substitution.
    switch (cause.getIoRc()) {
      case RfcIoErrorCode.RFCIO_ERROR_MESSAGE:
      get_rc = RFCGET_ERROR_MESSAGE;
      break;
      case RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED:
      case RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED_NORMAL:
      get_rc = RFCGET_CLOSED;
      break;
      case RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR:
      get_rc = RFCGET_CLOSED_DUMP;
      break;
      default:
      get_rc = RFCGET_ERROR_READ;
    }

    processGetRC();
  }

  public RfcGetException(RfcIoException cause) {
    this(cause.getMessage(), cause);
  }

  /** Build a RfcGetException from a Rfc_Rc 
   * and also contains exception members
   */
  public RfcGetException(
    int get_rc,
    String message,
    String msgId,
    char msgTy,
    String msgNo,
    String msgv1,
    String msgv2,
    String msgv3,
    String msgv4) {

    // Group, key and any trace are produced by the delegated constructor before the message fields
    // below are set. The four variables are stored in order, msgv1 at index 0.
    this(get_rc, message, null);
    
    switch (get_rc) {
      case RFCGET_ERROR_EXCEPTION:
      case RFCGET_ERROR_MESSAGE:
      m_msgId = msgId;
      m_msgTy = msgTy;
      m_msgNo = msgNo;
      messageParameters = new String[] { msgv1, msgv2, msgv3, msgv4 };
        break;
    default:
        break;
    }
  }

  public int getRc() {
    return get_rc;
  }

  public int getErrorGroup() {
    return errorGroup;
  }

  public String getKey() {
    return key;
  }

  private void processGetRC() {
    // Example: RFCGET_ERROR_READ (3) gives RFC_ERROR_COMMUNICATION. RFCGET_CLOSED_DUMP gives
    // RFC_ERROR_SYSTEM_FAILURE, as does every unlisted code.
    switch(get_rc) {
      case RfcGetErrorCode.RFCGET_ERROR_MESSAGE:
        errorGroup = RfcRc.RFC_ERROR_SYSTEM_FAILURE;
        key = "RFC_ERROR_SYSTEM_FAILURE";
        break;
      case RFCGET_ERROR_EXCEPTION:
        errorGroup = RfcRc.RFC_ERROR_APPLICATION_EXCEPTION;
        key = "RFC_ERROR_APPLICATION_EXCEPTION";
        break;
      case RFCGET_CLOSED:
      case RFCGET_ERROR_READ:
      errorGroup = RfcRc.RFC_ERROR_COMMUNICATION;
      key = "RFC_ERROR_COMMUNICATION";
        break; 
      case RFCGET_CLOSED_DUMP:
        errorGroup = RfcRc.RFC_ERROR_SYSTEM_FAILURE;
        key = "RFC_ERROR_SYSTEM_FAILURE";
        break;
    default:
      errorGroup = RfcRc.RFC_ERROR_SYSTEM_FAILURE;
      key = "RFC_ERROR_SYSTEM_FAILURE";
    }
    
    // Exception and closed codes are not traced. Every other code, including RFCGET_O_K, goes to
    // Trc.criticalTrace with a null handle.
    switch (get_rc) { // ignore some "errors" 
      case RfcGetErrorCode.RFCGET_ERROR_EXCEPTION:
      case RfcGetErrorCode.RFCGET_CLOSED:
        break;
    default:
      final FastStringBuffer text = new FastStringBuffer(100);
      text.append(">RfcGetException rc (");
      text.append(get_rc);
      text.append(") message: ");
      text.append(getMessage());
      text.append("\n<RfcGetException\n");
      Trc.criticalTrace(null, text.toString());
    }
  }

  public char getMessageType() {
    return m_msgTy;
  }

  public String [] getMessageParameters() {
    return messageParameters;
  }

  public String getMessageClass() {
    return m_msgId;
  }

  public String getMessageNumber() {
    return m_msgNo;
  }

}
