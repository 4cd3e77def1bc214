/*
 * Static helpers that convert Java values to and from fixed-width frame fields. Amounts are
 * zero-padded counts of cents, text is padded with spaces or truncated, and dates become digit
 * strings that fall back to zeros. The parsers read amounts back from a trailing minus sign and
 * two implied decimals.
 */
package com.melvavan.sap.common.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class Conversion {

	private static final Logger logger = Logger.getLogger(Conversion.class);

	public static String formatMontoRafaga(double valor) {
		// Fifteen digits match TRAMA_MONTO; a negative value adds a leading minus sign.
		NumberFormat formatter = new DecimalFormat("000000000000000");
		// Scaling to cents: 12.34 becomes 1234 and formats as "000000000001234".
		return formatter.format(valor * 100);
	}

	/**
	 * Always returns exactly limite characters: ("AB", 4) gives "AB  ", a longer string is cut,
	 * and null gives all spaces.
	 */
	public static String formatCadena(String cad, int limite) {
		StringBuffer out = new StringBuffer();
		int ind = 0;
		if (cad != null) {
			if (cad.length() < limite) {
				out.append(cad);
				ind += cad.length();
			}
			else {
				out.append(cad.substring(0, limite));
				ind += limite;
			}
		}
		for (; ind < limite; ind++)
			out.append(' ');
		return out.toString();
	}
	/**
	 * A null date gives the all-zero field "00000000".
	 */
	public static String formatFecha(Date fecha){
		String cad = "00000000";
		if (fecha != null){
			try {
				DateFormat df = new SimpleDateFormat("yyyyMMdd");
				cad = df.format(fecha);
			}
			catch (Exception ex) {
				cad = "00000000";
			}
		}
		return cad;
	}
	public static String formatHora(Date fecha){
		String cad = "000000";
		if (fecha != null){
			try {
				DateFormat df = new SimpleDateFormat("HHmmss");
				cad = df.format(fecha);
			}
			catch (Exception ex) {
				cad = "000000";
			}
		}
		return cad;
	}
	
	public static String formatFechaHora(Date fecha){
		String cad = "00000000000000";
		if (fecha != null){
			try {
				DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				cad = df.format(fecha);
			}
			catch (Exception ex) {
				cad = "00000000000000";
			}
		}
		return cad;
	}
	public static double parseDoubleDecimal(String cadena) {
		double result = 0;
		try {
			result = Double.parseDouble(cadena);
		}
		catch (NumberFormatException ex) {
			result = 0;
		}
		return result;
	}
	
	/**
	 * A trailing "-" marks a negative value and the last two digits are decimals: "000000001234-"
	 * gives -12.34. Unparseable text gives 0.
	 */
	public static double parseDouble(String cadena) {
		double signo = 1;
		if(cadena.endsWith("-")){
			signo = -1;
			cadena = cadena.substring(0, cadena.length() - 1);
		}
		double result = 0;
		try {
			result = Double.parseDouble(cadena);
		}
		catch (NumberFormatException ex) {
			result = 0;
		}
		return signo * (result / 100.0);
	}	
	public static Date parseFecha(String cadena) {
		return parseFecha(cadena,"yyyyMMdd");
	}
	public static Date parseFecha(String cadena, String formato) {
		DateFormat df = new SimpleDateFormat(formato);
		Date fecha = null;
		// A null or all-zero date is mapped to "", which fails to parse, so the method returns
		// null.
		if (cadena==null || cadena.equals("00000000")){ 
			cadena="";
		}
		try {
			fecha = df.parse(cadena);
		}
		catch (ParseException ex) {
			logger.trace("Error al convertir [" + cadena + "] a fecha", ex);
		}

		return fecha;
	}
	
	/**
	 * Strips leading zeros only: "000120" gives "120", and "0000" gives "".
	 */
	public static String trimZeros(String cad){
				
		StringBuilder st = new StringBuilder();
		
		int i = 0;
		for (; (i<cad.length()) && (cad.charAt(i)=='0');	i++);

		for(; i<cad.length(); i++)	st.append(cad.charAt(i));
		
		return st.toString();
	}
	
	/**
	 * Same trailing-sign handling as parseDouble, without the division by 100: "42-" gives -42.
	 */
	public static long parseLong(String cadena) {
		long signo = 1;
		if(cadena.endsWith("-")){
			signo = -1;
			cadena = cadena.substring(0, cadena.length() - 1);
		}
		long result = 0;
		try {
			result = Long.parseLong(cadena);
		}
		catch (NumberFormatException ex) {
			result = 0;
		}
		return signo * result;
	}
}
