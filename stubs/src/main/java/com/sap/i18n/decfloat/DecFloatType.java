// Stand-in for an outside library (decimal floating point): the DECFLOAT16/34 layouts in either byte order.
package com.sap.i18n.decfloat;

/**
 * A decimal floating point layout: decimal64 (16 digits) or decimal128 (34 digits), big or little
 * endian.
 */
public final class DecFloatType {

  public static final DecFloatType DECFLOAT16_BE = new DecFloatType(8, 16, 10, 398, false);
  public static final DecFloatType DECFLOAT16_LE = new DecFloatType(8, 16, 10, 398, true);
  public static final DecFloatType DECFLOAT34_BE = new DecFloatType(16, 34, 14, 6176, false);
  public static final DecFloatType DECFLOAT34_LE = new DecFloatType(16, 34, 14, 6176, true);

  final int bytes;
  final int digits;
  final int exponentBits;
  final int bias;
  final boolean littleEndian;

  private DecFloatType(int bytes, int digits, int exponentBits, int bias, boolean littleEndian) {
    this.bytes = bytes;
    this.digits = digits;
    this.exponentBits = exponentBits;
    this.bias = bias;
    this.littleEndian = littleEndian;
  }
}
