package com.sap.conn.jco.util;

import com.sap.conn.jco.rt.Trace;

import java.util.HashMap;

/**
 * Distributed statistics records: one record per call on a connection, opened with the passport
 * of the call and closed with its times and data volume. Switched on and off with the property
 * jco.jdsr; each closed record is written to the connector's trace at level 5 (bit 16).
 */
public final class Dsr {

	private static final int TRACE_MASK = 16;

	private static volatile boolean on = false;
	/**
	 * Shared by all monitors; a new name shows in records closed after the change.
	 */
	private static volatile String componentName = "RFC connector";

	/** open records: handle -> {passport, start time} */
	private final HashMap<Long, Object[]> records = new HashMap<Long, Object[]>();

	private Dsr() {
	}

	/**
	 * "1" switches the records on, any other value off.
	 */
	public static void setState(String state) {
		on = "1".equals(state);
	}

	/**
	 * Names the component in every record; null keeps the current name.
	 */
	public static void setDsrComponentName(String name) {
		if (name != null)
			componentName = name;
	}

	/**
	 * Returns a new monitor for one connection, or null while the records are off.
	 */
	public static Dsr createMonitor() {
		// The switch is read only here; a monitor created while on keeps recording after the
		// records are switched off.
		return on ? new Dsr() : null;
	}

	/**
	 * Opens the record of a call on the connection with the given handle.
	 */
	public synchronized void openDsrRecord(long handle, int recordType, byte[] passport, long startTime) {
		// A second open for the same handle replaces the first record.
		records.put(Long.valueOf(handle), new Object[] { passport, Long.valueOf(startTime) });
	}

	/**
	 * Closes the open record of the handle and writes it; the times are in milliseconds, -1 where a
	 * value is unknown.
	 */
	public synchronized void closeDsrRecord(long handle, int recordType, String function, long totalTime,
			long middlewareTime, int applicationTime, long sentBytes, long receivedBytes) {
		// Removed before the trace check, so open records do not pile up while level 5 is off.
		Object[] record = records.remove(Long.valueOf(handle));
		if (!Trace.isOn(TRACE_MASK))
			return;
		FastStringBuffer buf = new FastStringBuffer(200).append("[DSR] component ").append(componentName)
				.append(" handle ").append(handle).append(" function ").append(function);
		// Without an open record, the line has no start time and no passport.
		if (record != null) {
			byte[] passport = (byte[])record[0];
			buf.append(" started ").append(((Long)record[1]).longValue());
			// The passport is shown as hex text, "-" for a null passport.
			buf.append(" passport ").append(passport == null ? "-" : Codecs.Hex.encode(passport));
		}
		buf.append(": total ").append(totalTime).append(" ms, middleware ").append(middlewareTime).append(" ms, application ")
				.append(applicationTime).append(" ms, sent ").append(sentBytes).append(" bytes, received ")
				.append(receivedBytes).append(" bytes");
		Trace.fireTrace(TRACE_MASK, buf.toString());
	}
}
