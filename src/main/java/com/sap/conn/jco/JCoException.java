/*
 * Checked error of the connector whose fields are all final and set once in the eight-argument
 * constructor, to which the two shorter constructors delegate.
 */
package com.sap.conn.jco;

/**
 * Checked exception of the connector, with an error group, a key and, for errors sent by an ABAP
 * system, the message class, type, number and parameters.
 */
public class JCoException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int group;
  private final String key;
  private final String messageClass;
  private final char messageType;
  private final String messageNumber;
  private final String[] messageParameters;

  public JCoException(int group, String key, String message) {
    // Errors not sent by an ABAP system leave message class, number and parameters null and the
    // message type a blank.
    this(group, key, message, null, ' ', null, null, null);
  }

  public JCoException(int group, String key, String message, Throwable cause) {
    this(group, key, message, null, ' ', null, null, cause);
  }

  public JCoException(int group, String key, String message, String messageClass, char messageType,
                      String messageNumber, String[] messageParameters, Throwable cause) {
    // Message and cause go to Exception, so getMessage and getCause return them.
    super(message, cause);
    this.group = group;
    this.key = key;
    this.messageClass = messageClass;
    this.messageType = messageType;
    this.messageNumber = messageNumber;
    // The parameter array is kept as passed, and getMessageParameters returns that same array.
    this.messageParameters = messageParameters;
  }

  public int getGroup() {
    return group;
  }

  public String getKey() {
    return key;
  }

  public String getMessageClass() {
    return messageClass;
  }

  public char getMessageType() {
    return messageType;
  }

  public String getMessageNumber() {
    return messageNumber;
  }

  public String[] getMessageParameters() {
    return messageParameters;
  }
}
