/*
 * Reads settings from properties/conf.properties under the working directory. The file is opened
 * and parsed again on every call, so edits take effect without a restart. The typed getters
 * delegate to four readers that fall back to a default and log any open or read error.
 */
package com.melvavan.sap.common.conf;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LoadConf {

	/**
	 * The path is relative, so it resolves against the process working directory.
	 */
	static final String file = "." + System.getProperty("file.separator") + "properties" + System.getProperty("file.separator") + "conf.properties";
	private static final Logger logger = Logger.getLogger(LoadConf.class);

	/**
	 * Has no default: returns null when the key is absent or the file cannot be read.
	 */
	public static String getWsValidador() {
		return getParamString("ValidadorService");
	}

	public static String getWsInterpretador() {
		return getParamString("InterpretadorService");
	}

	public static String getWsAutoPDF() {
		return getParamString("PDFAutoWebService", "http://localhost:8080/ImpAutomatico");
	}

	/**
	 * Falls back to 10 when IDLE is missing.
	 */
	public static int getIdleTime() {
		return getParamInt("IDLE", 10);
	}

	/**
	 * Flags are stored as SI/NO text; each getter passes the default used when its key is absent.
	 */
	public static boolean isDebug() {
		return getParamSiNo("Debug", "NO");
	}

	public static boolean isDownloadFTP() {
		return getParamSiNo("DownloadFTP", "SI");
	}

	public static boolean isLoadRDI() {
		return getParamSiNo("LoadRDI", "SI");
	}

	public static boolean isTransfiere() {
		return getParamSiNo("TransferCIP", "NO");
	}

	public static boolean isEmailNotify() {
		return getParamSiNo("email", "SI");
	}

	/**
	 * Re-reads the file on each call. If it cannot be opened or read, the default is returned; a
	 * non-numeric value throws NumberFormatException.
	 */
	public static int getParamInt(String key, int defaultValue) {
		// Seeded with the default so that a failed open still yields a parseable number.
		String value = String.valueOf(defaultValue);

		Properties defaultProps = new Properties();
		FileInputStream in;
		try {
			in = new FileInputStream(file);
			defaultProps.load(in);
			in.close();
			// An absent key also falls back to the default.
			value = defaultProps.getProperty(key, String.valueOf(defaultValue));
		}
		catch (FileNotFoundException ex) {
			logger.error(ex);
		}
		catch (IOException ex) {
			logger.error(ex);
		}

		return Integer.parseInt(value);
	}

	/**
	 * True only for "SI" in any case; any other value is false. A missing file gives the default.
	 */
	public static boolean getParamSiNo(String key, String defaultValue) {
		String value = defaultValue;
		Properties defaultProps = new Properties();
		FileInputStream in;

		try {
			in = new FileInputStream(file);
			defaultProps.load(in);
			in.close();
			value = defaultProps.getProperty(key, defaultValue);
		}
		catch (FileNotFoundException ex) {
			logger.error(ex);
		} 
		catch (IOException ex) {
			logger.error(ex);
		}
		return value.equalsIgnoreCase("SI");
	}

	/**
	 * Returns null when the key is missing or the file cannot be opened or read.
	 */
	public static String getParamString(String key) {
		String stringValue = null;

		Properties defaultProps = new Properties();
		FileInputStream in;
		try {
			in = new FileInputStream(file);
			defaultProps.load(in);
			in.close();
			stringValue = defaultProps.getProperty(key);
		}

		catch (FileNotFoundException ex) {
			logger.error(ex);
		}
		catch (IOException ex) {
			logger.error(ex);
		}

		return stringValue;
	}

	/**
	 * The omision default applies when the file lacks the key or cannot be read.
	 */
	public static String getParamString(String key, String omision) {
		String stringValue = omision;

		Properties defaultProps = new Properties();
		FileInputStream in;
		try {
			in = new FileInputStream(file);
			defaultProps.load(in);
			in.close();
			stringValue = defaultProps.getProperty(key, omision);
		}

		catch (FileNotFoundException ex) {
			logger.error(ex);
		}
		catch (IOException ex) {
			logger.error(ex);
		}

		return stringValue;
	}
}
