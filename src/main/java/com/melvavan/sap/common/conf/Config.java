package com.melvavan.sap.common.conf;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

public class Config {

	/**
	 * Resolved once from user.dir at class load, so the working directory at startup decides which
	 * file is read.
	 */
	public static final String PATH_PROPERTIES = System.getProperty("user.dir") + "/properties/conf.properties";

	/**
	 * Returns null when the file does not exist, so callers below then throw NullPointerException;
	 * a load failure yields an empty or partial Properties. The file is closed after each read.
	 */
	private static Properties loadProperties(String path) {
		File f = new File(path);
		Properties prop = null;
		if (f.exists()) {
			prop = new Properties();
			try (InputStream in = f.toURL().openStream()) {
				prop.load(in);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			System.err.println("Archivo de Configuracion no encontrado en: " + path);
		}
		return prop;
	}

	/**
	 * Reads the file on every call; a missing or non-numeric key throws NumberFormatException.
	 */
	public static int getSocketListenigPort() {
		Properties prop = loadProperties(PATH_PROPERTIES);
		return Integer.parseInt(prop.getProperty("socket.port"));
	}

	public static int getRouterListenigPort() {
		Properties prop = loadProperties(PATH_PROPERTIES);
		return Integer.parseInt(prop.getProperty("router.port"));
	}
	
	/**
	 * Key is built as "serie" + nroSerie + ".port", e.g. nroSerie "01" gives "serie01.port".
	 */
	public static int getBelHostPort(String nroSerie) {
		Properties prop = loadProperties(PATH_PROPERTIES);
		return Integer.parseInt(prop.getProperty("serie" + nroSerie + ".port"));
	}

	public static String getBelHostName(String nroSerie) {
		Properties prop = loadProperties(PATH_PROPERTIES);
		return prop.getProperty("serie" + nroSerie + ".host");
	}
}
