package com.sap.conn.rfc.engine;

import java.io.UnsupportedEncodingException;

/**
 * The user key of a client handle, which identifies the user of a terminal connection to the
 * partner (items 261 and 295 of the connection header).
 */
public final class RfcSys {

	private RfcSys() {
	}

	/**
	 * A terminal key goes out only for a terminal connection that this side opened.
	 */
	static boolean ThSendTermInfo(RfcIoOpenCntl cntl, boolean termIo) {
		return termIo && cntl.opened && !cntl.accepted;
	}

	/**
	 * The extended user key goes out under the same condition as the terminal key.
	 */
	static boolean ThSendUserKey(RfcIoOpenCntl cntl, boolean termIo) {
		return termIo && cntl.opened && !cntl.accepted;
	}

	/**
	 * Writes the user key, "user@host" in UTF-8, into the buffer.
	 *
	 * @return 0, or 1 if the key does not fit into the buffer
	 */
	static int ThUserKey(RfcIoOpenCntl cntl, byte[] buffer, int[] length) {
		byte[] key;
		try {
			// A null userid gives an empty user part, so the key is then "@" plus the host. Every
			// Java platform must support UTF-8, so the return of 1 in the catch is not expected.
			key = ((cntl.userid == null ? "" : cntl.userid) + '@' + AbSysInfo.host).getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return 1;
		}
		// A key longer than the buffer is refused whole rather than cut, and length is left
		// unchanged.
		if (key.length > buffer.length) return 1;
		System.arraycopy(key, 0, buffer, 0, key.length);
		length[0] = key.length;
		return 0;
	}
}
