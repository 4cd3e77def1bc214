package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.data.ARFCSSTATE;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoErrorCode;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Transactional calls: a call is recorded as the items it would send, the recording goes to the
 * partner in the DATA table of ARFC_DEST_SHIP, and the STATE table says which transaction (TID),
 * queue and user it belongs to. The partner plays the call back from the DATA rows.
 */
public final class TRfc {

	private static final SecureRandom random = new SecureRandom();

	private TRfc() {
	}

	/** A new transaction id: 24 hex digits. */
	static String createTID() {
		byte[] id = new byte[12];
		random.nextBytes(id);
		return GUID.toString(id);
	}

	/**
	 * Sends the call as part of transaction <code>tid</code>, in queue <code>qname</code> if one is
	 * given.
	 */
	static void rfcQueueInsert(RfcIoOpenCntl cntl, String function, IRfcParameter[] exporting, IRfcTable[] tables,
			String qname, String tid, boolean supportsASXML) throws RfcException {
		byte[] recorded = record(cntl, function, exporting, tables);

		ARFCSDATA data = new ARFCSDATA(cntl, "DATA");
		int rowLength = data.getRowLength();
		// The recording is cut into rows of the DATA row length, and the last row is padded with
		// zero bytes. With a row length of 100, 250 bytes give three rows: 100, 100, and 50 bytes
		// followed by 50 zeros. An empty recording gives no DATA rows.
		for (int offset = 0; offset < recorded.length; offset += rowLength) {
			byte[] row = new byte[rowLength];
			System.arraycopy(recorded, offset, row, 0, Math.min(rowLength, recorded.length - offset));
			data.appendRow(row);
		}

		ARFCSSTATE state = new ARFCSSTATE(cntl, "STATE");
		DefaultTable stateRows = state.getTable();
		// DATE and TIME are both formatted from one instant, so they cannot fall on different
		// sides of midnight.
		Date now = new Date();
		stateRows.appendRow();
		stateRows.setValue(ARFCSSTATE.TID, tid);
		stateRows.setValue(ARFCSSTATE.QNAME, qname);
		stateRows.setValue(ARFCSSTATE.DEST, cntl.destination);
		stateRows.setValue(ARFCSSTATE.FUNCTION, function);
		// A new SimpleDateFormat is made on each call because one instance must not be shared
		// between threads.
		stateRows.setValue(ARFCSSTATE.DATE, new SimpleDateFormat("yyyyMMdd").format(now));
		stateRows.setValue(ARFCSSTATE.TIME, new SimpleDateFormat("HHmmss").format(now));
		stateRows.setValue(ARFCSSTATE.HOST, AbSysInfo.host);
		stateRows.setValue(ARFCSSTATE.CLIENT, cntl.mandt);
		stateRows.setValue(ARFCSSTATE.USER, cntl.userid);

		cntl.RfcCallReceive("ARFC_DEST_SHIP", null, null, null, new IRfcTable[] { data, state });
	}

	/** The items of the call, as RfcCall writes them, without connection header and logon. */
	private static byte[] record(RfcIoOpenCntl cntl, String function, IRfcParameter[] exporting, IRfcTable[] tables) throws RfcException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		RfcIoOpenCntl recorder = RfcIoControl.allocate();
		try {
			// The recorder takes version, codepages and pcs from the real handle, so the recorded
			// items are encoded as that handle would send them.
			recorder.type = RfcIoOpenCntl.RFC_TYPE_PLAYBACK;
			recorder.trace = cntl.trace;
			recorder.identified = true;
			recorder.version = cntl.version;
			recorder.pcs = cntl.pcs;
			recorder.setCommunicationCodepage(cntl.getCommunicationCodepage());
			recorder.setCodepage(cntl.getCodepage());
			recorder.channel = new RfcDriver(recorder) {
				public int open(RfcOptions options) {
					return 0;
				}
				public int accept(RfcAcceptInfo acceptInfo) {
					return 1;
				}
				public int read(byte[] buffer, int bufsize, int[] bytes_read) {
					setMessage("a recording cannot be read");
					return RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED;
				}
				public int write(byte[] buffer, int length, boolean last) {
					out.write(buffer, 0, length);
					return 0;
				}
				public int listen(byte[] buffer, int bufsize, int[] bytes_read, int timeout) {
					return read(buffer, bufsize, bytes_read);
				}
				public void close() {
				}
				public void abort() {
				}
			};
			// The buffer is one packet long, and all of it is free, so the buffer starts empty.
			recorder.m_buffer = new byte[recorder.channel.getPacketSize()];
			recorder.m_bytes_free = recorder.m_buffer.length;
			RfcCall.ab_rfccxt2(recorder, function, exporting, null, null, tables, false);
		} catch (RfcIoException ioEx) {
			throw new RfcException(ioEx);
		} finally {
			// The recorder handle is released even when recording fails.
			RfcIoControl.release(recorder);
		}
		return out.toByteArray();
	}
}
