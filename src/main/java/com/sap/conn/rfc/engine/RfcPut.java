package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.UnsupportedEncodingException;

/**
 * Writes RFC items to the buffer of a handle. An item is a 2-byte id and a 4-byte length (most
 * significant byte first), followed by that many bytes of data. Texts go out in UTF-8. A message
 * ends with the item END, which also sends the buffer.
 */
public final class RfcPut {

	/** item that ends a message */
	static final int END = 0xFFFF;

	/** items of an ABAP message: class, type, number, variables 1 to 4 */
	static final int SYMSG_ID = 1040;
	static final int SYMSG_TY = 1041;
	static final int SYMSG_NO = 1042;
	static final int SYMSG_V1 = 1043;

	/** the call item, before which a new conversation of a client gets the logon */
	private static final int CALL = 1282;
	/** the item that precedes the call confirming a transaction, and so takes the logon before it */
	private static final int CONFIRM = 1299;

	private RfcPut() {
	}

	public static void ab_rfcput(RfcIoOpenCntl cntl, int id, byte[] data, int length, int offset) throws RfcIoException {
		// The id takes its low 16 bits and the length all 32, each with the high byte first. For
		// example, id 1282 with length 5 gives 05 02 00 00 00 05.
		byte[] header = new byte[] { (byte) (id >>> 8), (byte) id,
				(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length };
		cntl.ab_rfcwrite(header, header.length, 0);
		// An item with length 0 is only its header, so data may be null then.
		if (length > 0) {
			cntl.ab_rfcwrite(data, length, offset);
		}
	}

	/** Writes the characters as a text item. */
	public static void ab_rfcput(RfcIoOpenCntl cntl, int id, char[] data, int length, int offset) throws RfcIoException {
		ab_rfcput_string(cntl, id, new String(data, offset, length));
	}

	/** Writes a text item; null goes out as an empty item. */
	public static void ab_rfcput_string(RfcIoOpenCntl cntl, int id, String text) throws RfcIoException {
		byte[] data = utf8(text);
		ab_rfcput(cntl, id, data, data.length, 0);
	}

	/** Writes a text item in scrambled form (the password). */
	public static void ab_rfcscrput_string(RfcIoOpenCntl cntl, int id, String text) throws RfcIoException {
		byte[] data = scramble(utf8(text));
		ab_rfcput(cntl, id, data, data.length, 0);
	}

	/**
	 * Writes an item without data. A call item (1282), or the confirmation item (1299) that goes
	 * before its call, of a client whose connection header is due, because its conversation is new,
	 * is preceded by the logon.
	 */
	public static void ab_rfcput(RfcIoOpenCntl cntl, int id) throws RfcIoException {
		// The logon goes out only on a client handle (not accepted) that has not identified itself
		// yet and is due to sign on.
		if ((id == CALL || id == CONFIRM) && !cntl.accepted && !cntl.identified && cntl.signon) {
			cntl.ab_rfccon();
		}
		ab_rfcput(cntl, id, (byte[]) null, 0, 0);
	}

	/** Ends the message and sends it. */
	public static void ab_rfcend(RfcIoOpenCntl cntl) throws RfcIoException {
		ab_rfcput(cntl, END, (byte[]) null, 0, 0);
		cntl.ab_rfcflush();
		cntl.output = false;
	}

	/**
	 * Writes an ABAP message (class, type, number, variables) that goes with the exception raised
	 * next.
	 */
	public static void ab_RfcPutSyMsg(RfcIoOpenCntl cntl, String messageClass, char type, String number,
			String v1, String v2, String v3, String v4) throws RfcIoException {
		ab_rfcput_string(cntl, SYMSG_ID, messageClass);
		// A type of 0 means no type and goes out as an empty item.
		ab_rfcput_string(cntl, SYMSG_TY, type == 0 ? null : String.valueOf(type));
		ab_rfcput_string(cntl, SYMSG_NO, number);
		ab_rfcput_string(cntl, SYMSG_V1, v1);
		// Variables 2 to 4 use the ids that follow SYMSG_V1, and RfcRcv reads them back by the
		// same offsets.
		ab_rfcput_string(cntl, SYMSG_V1 + 1, v2);
		ab_rfcput_string(cntl, SYMSG_V1 + 2, v3);
		ab_rfcput_string(cntl, SYMSG_V1 + 3, v4);
	}

	static byte[] utf8(String text) {
		try {
			// null becomes zero bytes, so it writes an item of length 0.
			return text == null ? new byte[0] : text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Scrambles (and, applied again, unscrambles) bytes with a key stream that starts at 0x5C and
	 * steps by key * 29 + 11 (mod 256).
	 */
	static byte[] scramble(byte[] data) {
		int key = 0x5C;
		for (int i = 0; i < data.length; i++) {
			// XOR makes the step its own inverse, so the key stream restarts at 0x5C for each
			// item.
			data[i] ^= (byte) key;
			key = (key * 29 + 11) & 0xff;
		}
		return data;
	}
}
