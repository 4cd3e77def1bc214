package com.sap.conn.jco;

/**
 * Unchecked exception of the connector, with an error group and a key.
 */
public class JCoRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * The group is the numeric error class that callers switch on. AbapRepository retries only
   * groups 102 and 104.
   */
  private final int group;
  private final String key;

  public JCoRuntimeException(int group, String key, String message) {
    this(group, key, message, null);
  }

  public JCoRuntimeException(int group, String key, String message, Throwable cause) {
    super(message, cause);
    this.group = group;
    this.key = key;
  }

  public int getGroup() {
    return group;
  }

  public String getKey() {
    return key;
  }
}
