package com.sap.conn.jco;

/**
 * An exception raised by an ABAP function module; the key is the name of the ABAP exception.
 */
public class AbapException extends JCoException {

  private static final long serialVersionUID = 1L;

  /** Error group of every ABAP exception. */
  public static final int JCO_ERROR_ABAP_EXCEPTION = 126;

  public AbapException(String key, String message) {
    super(JCO_ERROR_ABAP_EXCEPTION, key, message);
  }

  public AbapException(String key, String messageClass, char messageType, String messageNumber,
                       String[] messageParameters) {
    // key is passed as the message too, so getMessage returns the ABAP exception name.
    super(JCO_ERROR_ABAP_EXCEPTION, key, key, messageClass, messageType, messageNumber, messageParameters, null);
  }
}
