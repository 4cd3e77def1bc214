package com.melvavan.sap.common.conf;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

public class LogConf {

   public static void init() {
	   System.err.println(new StringBuilder().append("user.dir = ").append(System.getProperty("user.dir")).toString());
	   String file =
		   new StringBuilder().append(System.getProperty("user.dir")).append(System.getProperty("file.separator")).append("log4j.properties").toString();
	   // The null check never fails since the path is always concatenated; only existence decides.
	   if ( file != null & (new File(file)).exists() ) {
		   PropertyConfigurator.configure(file);
	   } else {
		   // Fallback logs to the console with log4j defaults.
		   BasicConfigurator.configure();
		   System.err.println(new StringBuilder().append("log4j.properties not found, default values used.").append(file).toString());
      }
   }
}
