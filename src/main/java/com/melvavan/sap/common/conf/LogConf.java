package com.melvavan.sap.common.conf;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

public class LogConf {

	public static void init() {
		System.out.println("user.dir = " + System.getProperty("user.dir"));
		// The paths are always built from user.dir, so the null checks never fail; only the files'
		// existence decides which configuration runs.
		String config = System.getProperty("user.dir") + "/properties/log4j.properties";
		String file = System.getProperty("user.dir") + System.getProperty("file.separator") + "log4j.properties";

		if (config != null & new File(config).exists()) {
			PropertyConfigurator.configure(config);
		} else if ( file != null & (new File(file)).exists() ) {
			PropertyConfigurator.configure(file);
		} else {
			// Fallback logs to the console with log4j defaults.
			BasicConfigurator.configure();
			System.err.println("Archivo de propiedades de log4j NO encontado se utilizara configuracion basica " + config );
			System.err.println("log4j.properties not found, default values used." + file);
		}
	}
}
