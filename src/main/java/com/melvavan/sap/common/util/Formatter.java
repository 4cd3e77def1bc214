/*
 * Formats dates either as long Spanish text for the Venezuela locale or as a compact 14-digit
 * timestamp.
 */
package com.melvavan.sap.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

public class Formatter {

	private static final Logger logger = Logger.getLogger(Formatter.class);

	public static String formatoFechaLarga(Date fecha) {
		String cad = null;
		if (fecha != null) {
			try {
				Locale locale = new Locale("es", "VE");
				// Produces the weekday name, then the day, the month name and the year, joined by
				// "de".
				DateFormat df = new SimpleDateFormat("EEEE',' d 'de' MMMM 'de' yyyy", locale);
				cad = df.format(fecha);
			}
			catch (Exception ex) {
				logger.error(ex);
			}
		}
		else {
			// A null date yields the literal text "Fecha NULA"; a formatting failure leaves the
			// result null.
			cad = "Fecha NULA";
		}
		return cad;
	}

	public static String formatFechaHora(Date fecha) {
		// A null date gives fourteen zeros, the same as Conversion.formatFechaHora.
		String cad = "00000000000000";
		if (fecha != null) {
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
}
