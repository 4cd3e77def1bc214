/*
 * Pins down the fixed-width text formats that the answer frames are built from: TC codes and the
 * bank code inside them, amount, text, number and date conversions in Conversion, the long date of
 * Formatter, and the full R6 metric frame with the offset of each field. Dates are built through
 * fecha, so every expected string depends on the JVM's default time zone only through the same
 * calendar that Conversion uses.
 */
package com.melvavan.sap.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melvavan.sap.common.bean.MetricaInfo;
import com.melvavan.sap.common.bean.TCInfo;
import com.melvavan.sap.common.util.Conversion;
import com.melvavan.sap.common.util.Formatter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class FormatosTest implements Constantes {

	/**
	 * GregorianCalendar counts months from 0, so m - 1 lets callers write 3 for March.
	 */
	private static Date fecha(int y, int m, int d, int h, int min, int s) {
		return new GregorianCalendar(y, m - 1, d, h, min, s).getTime();
	}

	@Test
	public void tramasTC() {
		assertEquals("M07", new TCInfo("M07").getTC());
		assertEquals("07", new TCInfo("M07").getCodBanco());
		// Only a frame of exactly three characters carries a bank code.
		assertNull(new TCInfo("M071").getCodBanco());
		// The two-argument form is expected to give "M" plus BANCO_MOVIL, not "M01" from the bank
		// code passed in.
		assertEquals("M" + BANCO_MOVIL, new TCInfo("01", "123").getTC());
	}

	@Test
	public void reglasDeConversion() {
		// Amounts are 15 digits with two implied decimals, padded with zeros on the left: 12.34
		// becomes 1234 and then 000000000001234.
		assertEquals("000000000001234", Conversion.formatMontoRafaga(12.34));
		assertEquals("ab   ", Conversion.formatCadena("ab", 5));
		assertEquals("abc", Conversion.formatCadena("abcdef", 3));
		assertEquals("   ", Conversion.formatCadena(null, 3));
		// A trailing minus marks a negative value and the last two digits are the decimals, so
		// "1234-" is -12.34; parseLong has no decimals, so "42-" is -42, and text that does not
		// parse gives 0.
		assertEquals(-12.34, Conversion.parseDouble("1234-"), 1e-9);
		assertEquals(0, Conversion.parseDouble("x1"), 1e-9);
		assertEquals(-42, Conversion.parseLong("42-"));
		// All zeros trim down to the empty string, not "0".
		assertEquals("", Conversion.trimZeros("000"));
		assertEquals("120", Conversion.trimZeros("00120"));
		// The all-zero date and null both mean no date, so both give null.
		assertNull(Conversion.parseFecha("00000000"));
		assertNull(Conversion.parseFecha(null));
		Date d = fecha(2012, 3, 5, 14, 7, 9);
		assertEquals(d, Conversion.parseFecha("20120305140709", "yyyyMMddHHmmss"));
		assertEquals("20120305", Conversion.formatFecha(d));
		assertEquals("140709", Conversion.formatHora(d));
		assertEquals("000000", Conversion.formatHora(null));
		assertEquals("20120305140709", Conversion.formatFechaHora(d));
	}

	@Test
	public void reglasDeFormatter() {
		// The long form spells weekday and month in Spanish; null gives the fixed text instead of
		// an exception.
		assertEquals("lunes, 5 de marzo de 2012", Formatter.formatoFechaLarga(fecha(2012, 3, 5, 0, 0, 0)));
		assertEquals("Fecha NULA", Formatter.formatoFechaLarga(null));
		assertEquals("00000000000000", Formatter.formatFechaHora(null));
	}

	@Test
	public void tramaR6() {
		Date d = fecha(2026, 12, 12, 8, 30, 5);
		// Field layout of the frame: 0 to 4 "R6" and bank, 4 to 22 zeros, 22 to 26 return code, 26
		// to 40 date and time, 40 to 55 amount, 71 to 151 name.
		String trama = new MetricaInfo("07", COD_RETORNO_OK, "Banco Siete", d, d, 1500.5).toString();
		assertEquals(TRAMA_RC_FULL_LEN, TRAMA_RC_DEFAULT_ANSWER.length());
		assertEquals(TRAMA_RC_FULL_LEN, trama.length());
		assertEquals("R607", trama.substring(0, 4));
		assertEquals("000000000000000000", trama.substring(4, 22));
		assertEquals(COD_RETORNO_OK, trama.substring(22, 26));
		// The amount 1500.5 becomes 150050 with two implied decimals, padded to 15 digits.
		assertEquals("20261212" + "083005" + "000000000150050", trama.substring(26, 55));
		assertEquals(Conversion.formatCadena("Banco Siete", TRAMA_NOMBRE_LEN), trama.substring(71, 151));
		// Everything from character 151 on is the same filler as in the default answer.
		assertEquals(TRAMA_RC_DEFAULT_ANSWER.substring(151), trama.substring(151));
		// A metric built from a return code alone is expected to be the default answer frame.
		assertEquals(TRAMA_RC_DEFAULT_ANSWER, new MetricaInfo(COD_RETORNO_FAIL_COM).toString());
	}
}
