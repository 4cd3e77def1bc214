package com.sap.conn.jco.rt;

import java.io.Serializable;

/**
 * The description of an ABAP exception in a function template: its key and message text.
 */
public class AbapExceptionModel implements Serializable
{
  static final long serialVersionUID = 3000120080918L;

  /**
   * AbapFunction.getException matches key exactly. message is the text handed out with it.
   */
  final String key;
  final String message;

  AbapExceptionModel(String key, String message)
  {
    this.key = key;
    this.message = message;
  }
}
