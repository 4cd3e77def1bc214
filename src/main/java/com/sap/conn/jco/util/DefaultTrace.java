package com.sap.conn.jco.util;

import com.sap.conn.jco.JCoTraceListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The connector's internal trace listener. It writes each message as a line with time and thread,
 * either to standard output (trace path "stdout") or to a file
 * CONN&lt;date&gt;_&lt;time&gt;_&lt;process&gt;.trc in the trace directory (the current directory when no
 * path is given).
 */
public class DefaultTrace implements JCoTraceListener {

	private static final String STDOUT = "stdout";

	private static final String CRLF = System.getProperty("line.separator");

	private static final DefaultTrace instance = new DefaultTrace();

	private String path;
	private Writer out;
	private boolean standardOutput;

	private DefaultTrace() {
	}

	/**
	 * Returns the one internal trace listener.
	 */
	public static JCoTraceListener getListener() {
		return instance;
	}

	public synchronized boolean isStandardOutputOn() {
		return standardOutput;
	}

	/**
	 * Sets the level and the trace path. Level 0 closes the trace file. A path other than the one in
	 * use opens a new output; a path that cannot be written falls back to standard output.
	 */
	public synchronized void setTrace(int level, String path) {
		// A blank path means the current directory, so "" and " " open the same output as ".".
		if (path == null || path.trim().length() == 0)
			path = ".";
		// Any level at or below 0 only closes; no start line is written.
		if (level <= 0) {
			close();
			return;
		}
		// Same path with an open output keeps it, so a level change alone writes no new start
		// line. After a fallback the failed path is stored, so repeating it stays on standard
		// output without another try.
		if (out != null && path.equals(this.path))
			return;
		close();
		this.path = path;
		// Matched without case, so "STDOUT" also means standard output.
		if (STDOUT.equalsIgnoreCase(path)) {
			useStandardOutput();
		}
		else {
			try {
				File dir = new File(path);
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new IOException("Cannot create trace directory " + dir.getAbsolutePath());
				// Millisecond time stamp plus process id make the name; append mode keeps an
				// existing file of the same name intact.
				String name = new SimpleDateFormat("'CONN'yyMMdd'_'HHmmssSSS").format(new Date()) + '_' + processId() + ".trc";
				out = new OutputStreamWriter(new FileOutputStream(new File(dir, name), true), "UTF-8");
				standardOutput = false;
			}
			catch (IOException ex) {
				// The cause goes to System.err because the trace has no output yet.
				System.err.println("Connector trace: " + ex.getMessage() + ", tracing to standard output");
				useStandardOutput();
			}
		}
		write("Connector trace level " + level + " started on " + new Date() + " in process " + processId());
	}

	public synchronized void trace(int traceLevel, String message) {
		// Dropped while no output is open, that is after level 0 or before the first setTrace.
		if (out != null)
			write("[" + Thread.currentThread().getName() + "] " + message);
	}

	private void useStandardOutput() {
		// Default platform charset here, unlike the UTF-8 of trace files.
		out = new OutputStreamWriter(System.out);
		standardOutput = true;
	}

	private void write(String text) {
		try {
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
			out.write(' ');
			out.write(text);
			out.write(CRLF);
			// Flushed per line so the output is complete up to the last message even if the
			// process ends abruptly.
			out.flush();
		}
		catch (IOException ex) {
			// a trace that cannot be written is dropped
		}
	}

	private void close() {
		if (out != null) {
			try {
				// Closing the wrapper would close System.out for the whole process.
				if (standardOutput)
					out.flush(); // standard output stays open
				else
					out.close();
			}
			catch (IOException ex) {
				// nothing to do
			}
		}
		out = null;
		path = null;
		standardOutput = false;
	}

	private static String processId() {
		// The runtime name is commonly pid@host; the text before '@' is used, the whole name when
		// '@' is missing or first.
		String name = ManagementFactory.getRuntimeMXBean().getName();
		int at = name.indexOf('@');
		return at > 0 ? name.substring(0, at) : name;
	}
}
