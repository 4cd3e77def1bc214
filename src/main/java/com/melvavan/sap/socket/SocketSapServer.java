/*
 * Runs an endless console loop that fetches a metric from a repository, prints its trimmed text to
 * standard output and debug-logs how long each pass took. main reads optional arguments, builds
 * the single instance, waits five seconds, then loops while listening, which nothing clears,
 * sleeping poll milliseconds between passes.
 */
package com.melvavan.sap.socket;

import com.melvavan.sap.MetricaRepositorio;
import com.melvavan.sap.common.bean.MetricaInfo;
import com.melvavan.sap.common.conf.LogConf;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

public class SocketSapServer {

	private static final Logger logger = Logger
			.getLogger(SocketSapServer.class);
	private static SocketSapServer serviceInstance = null;
	private MetricaRepositorio metRepo = null;
	/**
	 * Poll, host and port are parsed from arguments; the loop below sleeps poll milliseconds
	 * between calls (100 by default) and reads neither host nor port.
	 */
	private static long poll = 100;
	private static String host = "localhost";
	private static int port = 6100;

	public SocketSapServer() {
		metRepo = new MetricaRepositorio("GeneradorMetricas"); 

	}

	public static void main(String[] args) throws IOException {

		boolean listening = true;
		
		LogConf.init();
		
		if (args.length > 0) {
			System.err.println("Nro parameters :" + args.length);
			System.err.println("Polling time :" + args[0]);
			// A non-numeric first argument throws NumberFormatException here, ending main before
			// any instance exists.
			poll = Long.parseLong(args[0]);
			// With exactly two arguments only poll is set; host and port keep their defaults.
			if (args.length >= 3) {
				System.err.println("Host :" + args[1]);
				System.err.println("Port :" + args[2]);
				host = args[1].trim();
				port = Integer.parseInt(args[2]);
			}
		}

		// Must precede getServiceInstance below, which otherwise returns null.
		serviceInstance = new SocketSapServer();

		System.err.println("delaying 5 seconds.....");
		pause(5000);
		SocketSapServer root = SocketSapServer.getServiceInstance();
		MetricaRepositorio rep;
		MetricaInfo rc;
		while (listening) {
			
			
			Date inicio = new Date();
			rep = root.getMetRepo();
			rc = rep.getMetrica();
			String resp = rc.toString().trim();
			
			System.out.println(resp);
			
			Date fin = new Date();
			// Milliseconds spanning the fetch and the print, e.g. 1000 to 1012 gives 12.
			long duracion = fin.getTime() - inicio.getTime();
			logger.debug("\"" + duracion + "\",\"" + resp + "\"");

			pause(poll);
		}

	}

	private static void pause(long millis) {

		// An interrupt only cuts this sleep short; the loop carries on.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		} // Do nothing
	}

	public synchronized MetricaRepositorio getMetRepo() {
		return metRepo;
	}

	public static synchronized SocketSapServer getServiceInstance() {
		return serviceInstance;
	}

}
