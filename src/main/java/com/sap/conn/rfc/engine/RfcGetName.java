package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.data.RfcChars;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.conn.rfc.exceptions.RfcRc;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;

/**
 * Reads the start of an incoming call up to the function name, and serves the system functions
 * that the engine answers itself.
 */
public final class RfcGetName {

	private RfcGetName() {
	}

	/**
	 * Reads the connection header, logon and call items of an incoming call up to its function name.
	 *
	 * @throws RfcException with RFC_CLOSED (6) when the connection ends before a call, RFC_SYS_EXCEPTION
	 *             (3) when the partner aborted
	 */
	static String ab_RfcGetName(RfcIoOpenCntl cntl) throws RfcException {
		// Text of item 1026 always wins; text of item 1027 is kept only while no other text has
		// been seen.
		String abortText = null;
		int[] length = new int[1];
		try {
			while (true) {
				int id = RfcRcv.readItem(cntl, length);
				// Items that RfcRcv.connectionItem takes are consumed there, and the loop moves on
				// to the next item.
				if (RfcRcv.connectionItem(cntl, id, length[0])) continue;
				switch (id) {
				case 258:
					// Item 258 holds the function name. Reading stops here, and the rest of the
					// call stays unread for the caller.
					return RfcRcv.text(RfcRcv.readData(cntl, length[0]));
				case 1026:
				case 1027: {
					String text = RfcRcv.text(RfcRcv.readData(cntl, length[0]));
					if (id == 1026 || abortText == null) abortText = text;
					break;
				}
				// An end marker before any name means either a partner abort, which closes the
				// handle, or a protocol error.
				case RfcPut.END:
					if (abortText != null) {
						cntl.ab_rfcclose();
						throw new RfcException(RfcRc.RFC_SYS_EXCEPTION, abortText, RfcRc.RFC_ERROR_SYSTEM_FAILURE, cntl.hrfc, true);
					}
					throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "message without a function call received", RfcRc.RFC_ERROR_PROTOCOL, cntl.hrfc, true);
				default:
					// Unknown items are skipped by their length so the stream stays in step.
					RfcRcv.skip(cntl, length[0]);
					break;
				}
			}
		} catch (RfcIoException ioEx) {
			throw new RfcException(ioEx);
		}
	}

	/**
	 * Reads the next incoming call up to its function name. The system functions RFC_PING,
	 * API_CREATE_TID and RFC_SYSTEM_INFO are received and answered here; a client that gets a call
	 * of another function answers it with the exception CALL_FUNCTION_NOT_FOUND.
	 *
	 * @return the function name, or null if the call has been served here
	 */
	public static String ab_RfcDispatchLoc(RfcIoOpenCntl cntl) throws RfcException {
		String name = ab_RfcGetName(cntl);
		if (cntl.trace) Trc.ab_rfctrc("    Dispatch function: " + name + "\n");
		IRfcParameter[] exports = null;
		if (name.equals("RFC_PING")) {
			// nothing to return
		} else if (name.equals("API_CREATE_TID")) {
			RfcChars tid = new RfcChars(cntl, "TID", 24);
			tid.setChars(TRfc.createTID().toCharArray());
			exports = new IRfcParameter[] { tid };
		} else if (name.equals("RFC_SYSTEM_INFO")) {
			RfcChars rfcsi = new RfcChars(cntl, "RFCSI_EXPORT", RfcSystemInfo.RFCSI_LENGTH);
			rfcsi.setChars(RfcSystemInfo.ownInfo(cntl).toCharArray());
			exports = new IRfcParameter[] { rfcsi };
		} else if (cntl.accepted) {
			return name;
		}
		try {
			// The rest of the call is received before any reply is written.
			RfcRcv.ab_rfcreceive(cntl, null, null, null, null);
		} catch (RfcGetException getEx) {
			throw new RfcException(getEx, cntl.hrfc);
		}
		// RFC_PING has no exports but is still answered with an empty reply.
		if (!cntl.accepted && exports == null && !name.equals("RFC_PING")) {
			cntl.RfcRaise("CALL_FUNCTION_NOT_FOUND");
			return null;
		}
		try {
			RfcCall.ab_rfcbxt_withoutFlush(cntl, exports, null, null);
			RfcPut.ab_rfcend(cntl);
		} catch (RfcIoException ioEx) {
			throw new RfcException(ioEx);
		}
		return null;
	}
}
