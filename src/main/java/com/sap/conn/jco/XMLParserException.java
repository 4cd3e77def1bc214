package com.sap.conn.jco;

/**
 * The XML form of a parameter could not be parsed.
 */
public class XMLParserException extends JCoRuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Always group 131 with key JCO_ERROR_ILLEGAL_ARGUMENT, so handlers treat it like any illegal
   * argument.
   */
  public XMLParserException(String message) {
    super(131, "JCO_ERROR_ILLEGAL_ARGUMENT", message);
  }

  public XMLParserException(String message, Throwable cause) {
    super(131, "JCO_ERROR_ILLEGAL_ARGUMENT", message, cause);
  }
}
