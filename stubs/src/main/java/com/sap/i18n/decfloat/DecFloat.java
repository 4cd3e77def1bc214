// Stand-in for an outside library (decimal floating point): IEEE 754-2008 decimal64/decimal128 in the binary integer (BID) encoding.
package com.sap.i18n.decfloat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Converts decimal numbers between their text form and the IEEE 754-2008 decimal interchange
 * format with a binary integer significand: sign bit, then either the biased exponent followed by
 * the significand, or "11", the exponent and the significand without its implicit leading "100".
 */
public final class DecFloat {

  private DecFloat() {
  }

  /**
   * Writes the value of the text into buffer[offset..offset+length). The value is rounded half
   * even to the type's digits; a value too large for the type throws NumberFormatException.
   */
  public static void fromString(DecFloatType type, String value, byte[] buffer, int offset, int length) {
    BigDecimal d = new BigDecimal(value.trim());
    boolean negative = d.signum() < 0 || value.trim().startsWith("-");
    d = d.abs();
    if (d.precision() > type.digits)
      d = d.round(new MathContext(type.digits, RoundingMode.HALF_EVEN));
    int emax = (3 << (type.exponentBits - 2)) - 1 - type.bias;
    int emin = -type.bias;
    BigInteger coefficient = d.unscaledValue();
    int exponent = -d.scale();
    while (exponent > emax && coefficient.toString().length() < type.digits) {
      coefficient = coefficient.multiply(BigInteger.TEN);
      exponent--;
    }
    if (exponent > emax)
      throw new NumberFormatException("Value " + value + " too large for a decimal of " + type.digits + " digits");
    if (exponent < emin) {
      coefficient = new BigDecimal(coefficient).scaleByPowerOfTen(exponent - emin)
          .setScale(0, RoundingMode.HALF_EVEN).toBigInteger();
      exponent = emin;
    }
    int significandBits = type.bytes * 8 - 1 - type.exponentBits;
    BigInteger biased = BigInteger.valueOf(exponent + type.bias);
    BigInteger bits;
    if (coefficient.bitLength() <= significandBits) {
      bits = biased.shiftLeft(significandBits).or(coefficient);
    } else {
      // "11", exponent, significand without its leading bits "100"
      BigInteger rest = coefficient.clearBit(significandBits);
      bits = BigInteger.valueOf(3).shiftLeft(type.exponentBits).or(biased).shiftLeft(significandBits - 2).or(rest);
    }
    if (negative)
      bits = bits.setBit(type.bytes * 8 - 1);
    byte[] raw = bits.toByteArray();
    byte[] out = new byte[type.bytes];
    int n = Math.min(raw.length, type.bytes);
    System.arraycopy(raw, raw.length - n, out, type.bytes - n, n);
    for (int i = 0; i < type.bytes && i < length; i++)
      buffer[offset + i] = type.littleEndian ? out[type.bytes - 1 - i] : out[i];
  }

  /**
   * The text form of the value in buffer[offset..offset+length); null for infinities and NaNs.
   */
  public static String toString(DecFloatType type, byte[] buffer, int offset, int length) {
    byte[] in = new byte[type.bytes];
    for (int i = 0; i < type.bytes && i < length; i++)
      in[i] = type.littleEndian ? buffer[offset + length - 1 - i] : buffer[offset + i];
    BigInteger bits = new BigInteger(1, in);
    int total = type.bytes * 8;
    boolean negative = bits.testBit(total - 1);
    int significandBits = total - 1 - type.exponentBits;
    BigInteger coefficient;
    int biased;
    if (bits.testBit(total - 2) && bits.testBit(total - 3)) {
      if (bits.testBit(total - 4) && bits.testBit(total - 5))
        return null; // infinity or NaN
      biased = bits.shiftRight(significandBits - 2).intValue() & ((1 << type.exponentBits) - 1);
      coefficient = bits.and(BigInteger.ONE.shiftLeft(significandBits - 2).subtract(BigInteger.ONE))
          .setBit(significandBits);
    } else {
      biased = bits.shiftRight(significandBits).intValue() & ((1 << type.exponentBits) - 1);
      coefficient = bits.and(BigInteger.ONE.shiftLeft(significandBits).subtract(BigInteger.ONE));
    }
    BigDecimal d = new BigDecimal(coefficient, type.bias - biased);
    String s = d.toString();
    return negative ? "-" + s : s;
  }
}
