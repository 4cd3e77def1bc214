package com.sap.conn.rfc.engine;

import static com.sap.conn.jco.util.XRfcOutputStream.XML_DATA;
import static com.sap.conn.jco.util.XRfcOutputStream.XML_END;

import com.sap.conn.jco.rt.XRfcParser;
import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.exceptions.RfcGetErrorCode;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoErrorCode;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.UnsupportedEncodingException;

/**
 * Reads the items of a message (RfcPut describes an item) into the parameters and tables of a call,
 * up to the item END.
 */
public final class RfcRcv {


	private RfcRcv() {
	}

	/**
	 * Receives a message: the connection header and logon, if sent, and the parameters and tables of
	 * a call or reply. <code>importing</code> and <code>changing</code> take the values sent,
	 * <code>exporting</code> and <code>changing</code> are marked active when the partner asks for
	 * them, and the tables sent replace the rows of <code>tables</code>.
	 *
	 * @throws RfcGetException with RFCGET_ERROR_EXCEPTION when the partner raised an exception,
	 *             RFCGET_ERROR_MESSAGE when it aborted, RFCGET_CALL_BACK when a call of the partner
	 *             comes instead of the reply, RFCGET_CLOSED when the connection is closed
	 */
	static void ab_rfcreceive(RfcIoOpenCntl cntl, IRfcParameter[] importing, IRfcParameter[] exporting,
			IRfcParameter[] changing, IRfcTable[] tables) throws RfcGetException {
		// Holds the name from the last item 513; the next item 515 uses it to find the parameter
		// for its value.
		String paramName = null;
		IRfcTable table = null;
		// Set by item 770 and used for the rows of the current table until another 770 comes.
		int rowLength = 0;
		IRfcComplexParameter xml = null;
		// Marks a document whose root matches no parameter, so its later chunks are dropped until
		// XML_END.
		boolean xmlSkip = false;
		String exception = null;
		String abortCode = null;
		String abortText = null;
		// Slots 0 to 6 take the items SYMSG_ID to SYMSG_V1 + 3, in id order.
		String[] msg = new String[7];
		int[] length = new int[1];
		try {
			while (true) {
				int id = readItem(cntl, length);
				if (id == RfcPut.END) break;
				// Header and logon items can come in any message and are handled before the call
				// items.
				if (connectionItem(cntl, id, length[0])) continue;
				switch (id) {
				case 1282:
					// a call of the partner comes before the reply: the caller dispatches it
					throw new RfcGetException(RfcGetErrorCode.RFCGET_CALL_BACK, "call back from the partner");
				case 1298:
					cntl.receivedIsSupplied = true;
					break;
				case 517: {
					String name = text(readData(cntl, length[0]));
					IRfcParameter p = find(exporting, name);
					if (p == null) p = find(changing, name);
					// Exporting is searched before changing, and a name found in neither is
					// ignored.
					if (p != null) p.setActive();
					break;
				}
				case 513:
					paramName = text(readData(cntl, length[0]));
					break;
				case 515: {
					byte[] value = readData(cntl, length[0]);
					IRfcParameter p = find(importing, paramName);
					if (p == null) p = find(changing, paramName);
					if (p != null) {
						p.setBytes(value);
						p.setActive();
					}
					break;
				}
				case 769: {
					// For a table that is not in the list, table stays null, so its rows are read
					// and dropped.
					table = findTable(tables, text(readData(cntl, length[0])));
					if (table != null) {
						table.clear();
						table.setActive();
					}
					break;
				}
				case 770: {
					byte[] info = readData(cntl, length[0]);
					rowLength = toInt(info, 0);
					break;
				}
				case 771:
				case 772: {
					byte[] row = readData(cntl, length[0]);
					// Rows of item 772 come without their trailing repeated bytes and are padded
					// back to rowLength.
					if (table != null) table.appendRow(id == 772 ? untrim(row, rowLength) : row);
					break;
				}
				case 773:
				case 774:
					throw new RfcGetException(RfcGetErrorCode.RFCGET_ERROR_FORMAT, "compressed table data is not supported on this connection");
				case XML_DATA: {
					byte[] data = readData(cntl, length[0]);
					// Only the first chunk of a document carries the root tag; later chunks go to
					// the parameter chosen here.
					if (xml == null && !xmlSkip) {
						xml = findComplex(importing, rootName(data));
						if (xml == null) xml = findComplex(changing, rootName(data));
						if (xml == null) {
							xmlSkip = true;
						} else {
							xml.receiveXmlDataStarted();
							((IRfcParameter) xml).setActive();
						}
					}
					if (xml != null) xml.setXmlBytes(data);
					break;
				}
				case XML_END:
					if (xml != null) xml.receiveXmlDataFinished();
					xml = null;
					xmlSkip = false;
					break;
				case 1025:
					exception = text(readData(cntl, length[0]));
					break;
				case 1026:
					abortText = text(readData(cntl, length[0]));
					break;
				case 1027:
					abortCode = text(readData(cntl, length[0]));
					break;
				default:
					// Any other id is skipped by its length, so an unknown item does not stop the
					// read.
					if (id >= RfcPut.SYMSG_ID && id <= RfcPut.SYMSG_V1 + 3) {
						msg[id - RfcPut.SYMSG_ID] = emptyToNull(text(readData(cntl, length[0])));
					} else {
						skip(cntl, length[0]);
					}
					break;
				}
			}
		} catch (RfcIoException ioEx) {
			throw new RfcGetException(ioEx);
		}

		// An abort wins over an exception when both are sent. Its text is used unless empty, else
		// its code.
		if (abortCode != null || abortText != null) {
			throw new RfcGetException(RfcGetErrorCode.RFCGET_ERROR_MESSAGE,
					abortText != null && abortText.length() > 0 ? abortText : abortCode,
					msg[0], msg[1] == null ? 0 : msg[1].charAt(0), msg[2], msg[3], msg[4], msg[5], msg[6]);
		}
		if (exception != null) {
			throw new RfcGetException(RfcGetErrorCode.RFCGET_ERROR_EXCEPTION, exception,
					msg[0], msg[1] == null ? 0 : msg[1].charAt(0), msg[2], msg[3], msg[4], msg[5], msg[6]);
		}
	}

	/**
	 * Takes an item of the connection header or of the logon into the handle.
	 *
	 * @return false if the id is none of these items; then nothing was read
	 */
	static boolean connectionItem(RfcIoOpenCntl cntl, int id, int length) throws RfcIoException {
		switch (id) {
		case 257:
			header(cntl, readData(cntl, length));
			return true;
		case 259: {
			byte[] data = readData(cntl, length);
			// Only the protocols of both sides remain. A partner field under 4 bytes, or no
			// channel, gives 0. For example, partner 6 and own 3 give 2.
			int partner = data.length >= 4 ? toInt(data, 0) : 0;
			int own = cntl.channel == null ? 0 : cntl.ab_rfcproto(RfcIoOpenCntl.PROTO_GET, 0);
			cntl.protocol = partner & own;
			return true;
		}
		case 262: {
			byte[] data = readData(cntl, length);
			cntl.unicodeHeader = data;
			// Byte 4 of the Unicode header is taken as the conversion setting only on the
			// accepting side.
			if (cntl.accepted && data.length > 4) cntl.ignoreConvErr = data[4];
			return true;
		}
		case 17: {
			String type = text(readData(cntl, length));
			cntl.partner_type = type.length() == 0 ? 0 : type.charAt(0);
			return true;
		}
		case 18:
			cntl.partner_rel = emptyToNull(text(readData(cntl, length)));
			return true;
		case 19:
			cntl.kernel_rel = emptyToNull(text(readData(cntl, length)));
			return true;
		case 8:
			cntl.target = emptyToNull(text(readData(cntl, length)));
			return true;
		case 1300:
			cntl.rfc_uuid = readData(cntl, length);
			cntl.rfc_uuid_set = true;
			return true;
		case 305:
			cntl.th_client_id = readData(cntl, length);
			return true;
		case 273:
			cntl.userid = emptyToNull(text(readData(cntl, length)));
			return true;
		case 279:
			// Unscrambled with the same key stream that RfcPut.scramble applies when sending.
			cntl.auth = text(RfcPut.scramble(readData(cntl, length)));
			return true;
		case 276:
			cntl.mandt = emptyToNull(text(readData(cntl, length)));
			return true;
		case 277:
			cntl.lang = emptyToNull(text(readData(cntl, length)));
			return true;
		case 297:
			cntl.alias_user = emptyToNull(text(readData(cntl, length)));
			return true;
		case 1648:
			cntl.mysapsso2 = emptyToNull(text(readData(cntl, length)));
			return true;
		case 1650:
			cntl.x509cert = emptyToNull(text(readData(cntl, length)));
			return true;
		case 1651:
			cntl.extid_data = emptyToNull(text(readData(cntl, length)));
			return true;
		case 1652:
			cntl.extid_type = emptyToNull(text(readData(cntl, length)));
			return true;
		case 6: // the partner's destination name
		case 7: // its IP address
		case 24: // its IPv6 address
		case 261: // its terminal key
		case 295: // its user key
		case 1281: // session marker of the logon
		case 1649: // request for a logon ticket, which this side does not issue
		case 11: // release of the call
		case 823:
		case 1299:
		case 0: // fill bytes (of played back data)
			skip(cntl, length);
			return true;
		default:
			return false;
		}
	}

	/**
	 * The RFC header of the partner (item 257): version, integer and float format, compression,
	 * codepage digits. The accepting side takes over the formats and the codepage of its client.
	 */
	private static void header(RfcIoOpenCntl cntl, byte[] h) {
		if (h.length < 8) return;
		// The lower version of both sides is kept; 0 means none is set yet.
		if (cntl.version == 0 || h[0] < cntl.version) cntl.version = h[0];
		if (!cntl.accepted) return;
		cntl.intformat = h[1];
		cntl.floatformat = h[2];
		cntl.compression = h[3];
		// The four bytes are joined as decimal numbers. For example, 1,1,0,0 give "1100".
		String cp = new StringBuilder(4).append((int) h[4]).append((int) h[5]).append((int) h[6]).append((int) h[7]).toString();
		byte pcs = h[3] == RfcIoOpenCntl.RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_2 ? (byte) 2 : (byte) 1;
		cntl.pcs = pcs;
		cntl.real_pcs = pcs;
		String old = cntl.getCommunicationCodepage();
		if (!cp.equals(old)) {
			cntl.setCommunicationCodepage(cp);
			// This counts as a change only when a codepage was set before, not on the first
			// header.
			cntl.changeComm_cp = old != null;
		}
	}

	/** Reads the next item header; the length goes into length[0]. */
	static int readItem(RfcIoOpenCntl cntl, int[] length) throws RfcIoException {
		byte[] h = new byte[6];
		cntl.ab_rfcread(h, 6, 0);
		length[0] = toInt(h, 2);
		// A length with the top bit set reads as negative and is refused before any buffer is
		// allocated.
		if (length[0] < 0) throw new RfcIoException(RfcIoErrorCode.RFCIO_ERROR_INTERNAL, "invalid item length " + length[0]);
		return ((h[0] & 0xff) << 8) | (h[1] & 0xff);
	}

	static byte[] readData(RfcIoOpenCntl cntl, int length) throws RfcIoException {
		byte[] data = new byte[length];
		cntl.ab_rfcread(data, length, 0);
		return data;
	}

	static void skip(RfcIoOpenCntl cntl, int length) throws RfcIoException {
		cntl.ab_rfcread(null, length, 0);
	}

	static String text(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String emptyToNull(String s) {
		return s.length() == 0 ? null : s;
	}

	/** An integer as RfcUtilities.intToBytes writes it. */
	static int toInt(byte[] b, int offset) {
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}

	/** A row sent without its trailing repeated bytes (item 772) gets them back. */
	private static byte[] untrim(byte[] row, int rowLength) {
		// Empty rows and rows already at full length stay as they are. For example, bytes 41 42 20
		// with rowLength 6 become 41 42 20 20 20 20.
		if (row.length >= rowLength || row.length == 0) return row;
		byte[] full = new byte[rowLength];
		System.arraycopy(row, 0, full, 0, row.length);
		java.util.Arrays.fill(full, row.length, rowLength, row[row.length - 1]);
		return full;
	}

	private static IRfcParameter find(IRfcParameter[] params, String name) {
		if (params == null || name == null) return null;
		for (IRfcParameter p : params) {
			if (p != null && name.equals(p.getName())) return p;
		}
		return null;
	}

	private static IRfcTable findTable(IRfcTable[] tables, String name) {
		if (tables == null) return null;
		for (IRfcTable t : tables) {
			if (t != null && name.equals(t.getName())) return t;
		}
		return null;
	}

	private static IRfcComplexParameter findComplex(IRfcParameter[] params, String name) {
		IRfcParameter p = find(params, name);
		return p instanceof IRfcComplexParameter ? (IRfcComplexParameter) p : null;
	}

	/** Name of the root element of an XML document: the first tag that is not a declaration, unescaped. */
	private static String rootName(byte[] xml) {
		String s = text(xml);
		int i = 0;
		while ((i = s.indexOf('<', i)) >= 0) {
			// Tags opening with "<?" or "<!" are passed over.
			if (i + 1 < s.length() && s.charAt(i + 1) != '?' && s.charAt(i + 1) != '!') {
				int end = i + 1;
				while (end < s.length() && " \t\r\n/>".indexOf(s.charAt(end)) < 0) end++;
				return XRfcParser.unescapeTag(s.substring(i + 1, end));
			}
			i++;
		}
		// With no tag found the result is null, which find treats as no match.
		return null;
	}
}
