package com.sap.conn.jco;

/**
 * A field value could not be converted to or from the requested type.
 */
public class ConversionException extends JCoRuntimeException {

  private static final long serialVersionUID = 1L;

  public ConversionException(String message) {
    // Both constructors use group 122 and key JCO_ERROR_CONVERSION.
    super(122, "JCO_ERROR_CONVERSION", message);
  }

  public ConversionException(String message, Throwable cause) {
    super(122, "JCO_ERROR_CONVERSION", message, cause);
  }
}
