package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.Trace;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The RFC trace. The handles whose trace flag is on write their API calls, data and errors with
 * ab_rfctrc to the RFC trace file RFC&lt;date&gt;_&lt;time&gt;_&lt;process&gt;.trc, which is opened on first
 * use in the directory of the system property jco.trace_path (the current directory when it is not
 * set, standard output for "stdout"). Critical messages and general information go to the
 * connector's trace instead.
 */
public final class Trc {

	/**
	 * The lock guards out and standardOutput. Each trace text is written and flushed under it, so
	 * texts from different threads do not mix.
	 */
	private static final Object lock = new Object();
	private static Writer out = null;
	private static boolean standardOutput = false;

	private Trc() {
	}

	/**
	 * Appends the text to the RFC trace file as it is.
	 */
	public static void ab_rfctrc(String text) {
		synchronized (lock) {
			try {
				if (out == null)
					open();
				out.write(text == null ? "null" : text);
				// Each text is flushed at once, so the file holds everything written before the
				// process ends.
				out.flush();
			}
			catch (IOException ex) {
				// A failure is only reported. If the open failed, out stays null and the next text
				// tries to open again.
				Trace.fireTraceCritical("[JCoRFC] cannot write the RFC trace", ex);
			}
		}
	}

	private static void open() throws IOException {
		String path = System.getProperty("jco.trace_path");
		// "stdout" is matched case-insensitively. closeTrace only flushes this writer and does not
		// close it, so System.out stays usable.
		if ("stdout".equalsIgnoreCase(path)) {
			out = new OutputStreamWriter(System.out);
			standardOutput = true;
			return;
		}
		// An unset or blank path means the current directory.
		File dir = new File(path == null || path.trim().length() == 0 ? "." : path);
		// This also fails when the path names an existing file rather than a directory.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create trace directory " + dir.getAbsolutePath());
		String pid = ManagementFactory.getRuntimeMXBean().getName();
		// When the runtime name has the form pid@host, only the part before '@' is kept. Otherwise
		// the whole name is used, including a name that starts with '@'.
		if (pid.indexOf('@') > 0)
			pid = pid.substring(0, pid.indexOf('@'));
		// The milliseconds in the name keep two files opened in the same second apart.
		String name = new SimpleDateFormat("'RFC'yyMMdd'_'HHmmssSSS").format(new Date()) + '_' + pid + ".trc";
		// The file is opened for appending, so a name that already exists is extended, not
		// overwritten.
		out = new OutputStreamWriter(new FileOutputStream(new File(dir, name), true), "UTF-8");
		standardOutput = false;
	}

	/**
	 * Closes the RFC trace file; the next trace text opens a new one.
	 */
	static void closeTrace() {
		synchronized (lock) {
			if (out != null) {
				try {
					if (standardOutput)
						out.flush();
					else
						out.close();
				}
				catch (IOException ex) {
					// nothing to do
				}
				out = null;
			}
		}
	}

	/**
	 * Writes an IO operation of a handle with its data as a hexadecimal dump, when the handle traces.
	 */
	static void rfctrace(RfcIoOpenCntl cntl, String operation, byte[] data, int length) {
		// A null handle is still traced, with handle 0 and conversation "-".
		if (cntl != null && !cntl.trace)
			return;
		// The capacity is only a size hint for about five characters per dumped byte.
		StringBuilder sb = new StringBuilder(80 + length * 5);
		sb.append(operation).append(" [").append(cntl == null ? 0 : cntl.hrfc).append("] conv ")
				.append(cntl == null ? "-" : cntl.getCPICConversationID()).append(' ').append(length).append(" bytes\n");
		if (data != null && length > 0)
			sb.append(Trace.dumpContent(data, length));
		ab_rfctrc(sb.toString());
	}

	/**
	 * Returns the name of a connection type (RfcIoOpenCntl.RFC_TYPE_*).
	 */
	static String rfctype(int type) {
		switch (type) {
			case RfcIoOpenCntl.RFC_TYPE_DIRECT_CPIC: return "DIRECT_CPIC";
			case RfcIoOpenCntl.RFC_TYPE_INTERNAL: return "INTERNAL";
			case RfcIoOpenCntl.RFC_TYPE_EXTERNAL_R3: return "EXTERNAL_R3";
			case RfcIoOpenCntl.RFC_TYPE_PLAYBACK: return "PLAYBACK";
			case RfcIoOpenCntl.RFC_TYPE_R3_ASYNC: return "R3_ASYNC";
			case RfcIoOpenCntl.RFC_TYPE_REGISTER_CPIC: return "REGISTER_CPIC";
			case RfcIoOpenCntl.RFC_TYPE_VMC_INTERNAL: return "VMC_INTERNAL";
			default: return "UNKNOWN";
		}
	}

	static void TRfcApiStart(RfcIoOpenCntl cntl, String api) {
		ab_rfctrc("\n<* " + api + " [" + (cntl == null ? 0 : cntl.hrfc) + "] at "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + '\n');
	}

	static void TRfcApiEnd(String api, boolean ok) {
		ab_rfctrc("*> " + api + (ok ? "\n" : " failed\n"));
	}

	static void TRfcAbort(long hrfc, String message) {
		ab_rfctrc("RfcAbort [" + hrfc + "] " + message + '\n');
	}

	static void TRfcRaise(long hrfc, String text) {
		ab_rfctrc("RfcRaise [" + hrfc + "] " + text + '\n');
	}

	static void TRfcRaiseErrorMessage(long hrfc, String exception, String messageClass, char messageType,
			String messageNumber, String[] messageParameters) {
		StringBuilder sb = new StringBuilder(120).append("RfcRaiseErrorMessage [").append(hrfc).append("] ")
				.append(exception).append(" message ").append(messageType).append(messageNumber).append('(')
				.append(messageClass).append(')');
		if (messageParameters != null) {
			// A null element prints as 'null'.
			for (String p : messageParameters)
				sb.append(" '").append(p).append('\'');
		}
		ab_rfctrc(sb.append('\n').toString());
	}

	static void TRfcCall(long hrfc, String function, IRfcParameter[] exporting, IRfcParameter[] changing, IRfcTable[] tables) {
		dumpData("RfcCall [" + hrfc + "] function " + function, "exporting", exporting, changing, tables);
	}

	static void TRfcReceive(long hrfc, IRfcParameter[] importing, IRfcParameter[] changing, IRfcTable[] tables) {
		dumpData("RfcReceive [" + hrfc + "]", "importing", importing, changing, tables);
	}

	static void TRfcSendData(long hrfc, IRfcParameter[] exporting, IRfcParameter[] changing, IRfcTable[] tables) {
		dumpData("RfcSendData [" + hrfc + "]", "exporting", exporting, changing, tables);
	}

	static void TRfcGetData(long hrfc, IRfcParameter[] importing, IRfcParameter[] changing, IRfcTable[] tables) {
		dumpData("RfcGetData [" + hrfc + "]", "importing", importing, changing, tables);
	}

	private static void dumpData(String title, String kind, IRfcParameter[] parameters, IRfcParameter[] changing, IRfcTable[] tables) {
		StringBuilder sb = new StringBuilder(512).append(title).append('\n');
		dumpParameters(sb, kind, parameters);
		dumpParameters(sb, "changing", changing);
		if (tables != null) {
			for (IRfcTable t : tables) {
				if (t == null)
					continue;
				sb.append("table ").append(t.getName()).append(": ").append(t.getNumRows()).append(" rows of ")
						.append(t.getRowLength()).append(" bytes\n");
				// A row whose bytes are null is counted in the header line but not dumped.
				for (int row = 0; row < t.getNumRows(); row++) {
					byte[] bytes = t.getBytes(row);
					if (bytes != null)
						sb.append("row ").append(row).append('\n').append(Trace.dumpContent(bytes, bytes.length));
				}
			}
		}
		ab_rfctrc(sb.toString());
	}

	private static void dumpParameters(StringBuilder sb, String kind, IRfcParameter[] parameters) {
		if (parameters == null)
			return;
		for (IRfcParameter p : parameters) {
			if (p == null)
				continue;
			sb.append(kind).append(' ').append(p.getName());
			// An inactive parameter is listed by name only, with no size and no data.
			if (!p.isActive()) {
				sb.append(" (inactive)\n");
				continue;
			}
			byte[] bytes = p.getBytes();
			sb.append(": ").append(bytes == null ? 0 : bytes.length).append(" bytes\n");
			if (bytes != null)
				sb.append(Trace.dumpContent(bytes, bytes.length));
		}
	}

	/**
	 * Writes a critical message about the handle to the connector's trace.
	 */
	public static void criticalTrace(long hrfc, String message) {
		Trace.fireTraceCritical("[JCoRFC] [" + hrfc + "] " + message);
	}

	public static void criticalTrace(RfcIoOpenCntl cntl, String message) {
		Trace.fireTraceCritical("[JCoRFC] [" + (cntl == null ? "-" : String.valueOf(cntl.hrfc)) + "] " + message);
	}

	public static void criticalTrace(String message, Throwable t) {
		Trace.fireTraceCritical("[JCoRFC] " + message, t);
	}

	/**
	 * Writes information about the handle to the connector's trace at level 3 (bit 4).
	 */
	public static void generalInfo(RfcIoOpenCntl cntl, String message) {
		// The level is checked first so the message is not built when bit 4 is off.
		if (Trace.isOn(4))
			Trace.fireTrace(4, "[JCoRFC] [" + (cntl == null ? "-" : String.valueOf(cntl.hrfc)) + "] " + message);
	}

	/**
	 * Returns a CPI-C conversation ID as its ASCII text, "&lt;initial&gt;" while it is not set.
	 */
	public static String convIDToString(byte[] convId) {
		if (convId == null)
			return "null";
		// An empty array, or a first byte of zero, counts as not set.
		if (convId.length == 0 || convId[0] == 0)
			return "<initial>";
		char[] chars = new char[convId.length];
		for (int i = 0; i < convId.length; i++)
			chars[i] = (char)(convId[i] & 0xFF);
		return new String(chars);
	}
}
