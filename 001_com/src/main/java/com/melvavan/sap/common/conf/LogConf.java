package com.melvavan.sap.common.conf;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

public class LogConf {
	
	public static void init() {
		System.out.println("user.dir = " + System.getProperty("user.dir"));
		// The path is always built from user.dir, so the null check never fails; only the file's
		// existence decides which configuration runs.
		String config = System.getProperty("user.dir") + "/properties/log4j.properties";	
		
		if (config != null & new File(config).exists()) {
			PropertyConfigurator.configure(config);
		} else {
			BasicConfigurator.configure();
			System.err.println("Archivo de propiedades de log4j NO encontado se utilizara configuracion basica " + config );
		}
	}
	

}
