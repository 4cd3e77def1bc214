package com.sap.conn.jco.util;

import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.rt.Trace;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A trace listener that passes the connector's trace to the platform logging (java.util.logging, logger
 * "com.sap.conn.jco"): level 1 as SEVERE, 2 as WARNING, 3 as INFO, 4 as FINE, 5 and 6 as FINER,
 * higher levels as FINEST.
 */
public final class SapLoggingTrace implements JCoTraceListener {

	private static final Logger logger = Logger.getLogger("com.sap.conn.jco");
	private static final SapLoggingTrace instance = new SapLoggingTrace();

	private SapLoggingTrace() {
	}

	/**
	 * Attaches the listener; attaching it again does nothing.
	 */
	public static void initialize() {
		Trace.addTracelistener(instance);
	}

	public void trace(int traceLevel, String message) {
		Level level;
		// Levels 0 and below are logged as SEVERE too.
		if (traceLevel <= 1)
			level = Level.SEVERE;
		else if (traceLevel == 2)
			level = Level.WARNING;
		else if (traceLevel == 3)
			level = Level.INFO;
		else if (traceLevel == 4)
			level = Level.FINE;
		else if (traceLevel <= 6)
			level = Level.FINER;
		else
			level = Level.FINEST;
		// The logger's level and handlers decide whether the message is output; FINE and lower are
		// not shown by the default console setup.
		logger.log(level, message);
	}
}
