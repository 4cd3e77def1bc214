package com.sap.conn.rfc.api;

/**
 * A scalar or flat parameter as the RFC engine sends and receives it.
 */
public interface IRfcParameter {

  String getName();

  int getType();

  int getIndex();

  /** true if the partner sent or requested this parameter in the current call */
  boolean isActive();

  /**
   * Marks the parameter as sent or requested by the partner. Parameters whose activity is kept by
   * their parameter list leave this as it is.
   */
  default void setActive() {
  }

  /** The value in its wire layout. */
  byte[] getBytes();

  /** Sets the value from its wire layout, as received from the partner. */
  void setBytes(byte[] rfcBytes);

  int getNumBytes();
}
