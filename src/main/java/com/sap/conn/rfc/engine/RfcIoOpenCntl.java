/*
 * Holds the state of one RFC connection handle and moves bytes between callers and a driver
 * channel through a single packet-sized buffer that serves both directions. ab_rfcread,
 * ab_rfcwrite, ab_rfcflush and ab_rfclisten keep m_buffer, m_buffer_ptr, m_bytes_in_buffer and
 * m_bytes_free consistent, and the input and output flags make any change of direction flush the
 * buffer first. The first write on an unidentified handle sends the connection header through
 * ab_rfcid, and ab_rfccon queues the logon fields. The public Rfc* methods validate the handle,
 * write trace entries, delegate to the RfcCall, RfcRcv, RfcPut, RfcGetName and TRfc helpers, and
 * turn RfcIoException and RfcGetException into RfcException. open_channel must run before buffered
 * I/O, and reset and restoreState reinitialize a handle for reuse.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.rt.ServerConnection;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.data.RfcChars;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetErrorCode;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoErrorCode;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Instances are created only inside this package because the constructor is package-private, and
 * reset lets a handle be reused. Most fields are public or package-visible, so the engine helpers
 * read and change them directly rather than through accessors.
 */
public final class RfcIoOpenCntl {

	/** Name of connection */
	public String name;

	/** Connection type */
	public int type;

	/**
	 * Destination name for server
	 */
	public String destination;

	/**
	 * The driver that carries every read, write, listen and flush. It is null until open_channel
	 * runs, and reset and clearRfcConnection set it to null again. ab_rfcclose, ab_rfcabort2 and
	 * the SNC accessors dereference it directly, so they need an opened channel.
	 */
	RfcDriver channel;

	/**
	 * Java charset name, set through setCodepage; restoreState takes it from AbSysInfo.charset
	 * instead of the snapshot.
	 */
	private String codepage;

	/**
	 * Numeric codepage string. When pcs is 1, ab_rfcid turns its first four ASCII digits into byte
	 * values, so "1100" becomes 1,1,0,0. rfcio_setopt supplies "1100" when pcs is 1 and the
	 * options give none.
	 */
	private String communication_cp;

	public String charset;

	/**
	 * restoreState sets this to 'C'; reset clears it to 0.
	 */
	public char rfc_role;

	/** own type */
	public char own_type;

	/** own release */
	public String own_rel;

	/** client type */
	public char partner_type;

	/** client release */
	public String partner_rel;

	/** kernel release (server only) */
	public String kernel_rel;

	/** conversion id for CPI-C communication */
	private byte[] conv_id;
	/**
	 * Cache for getCPICConversationID. updateConvID and reset clear it so that the next call
	 * decodes conv_id again.
	 */
	private String convIdAsString = null;

	/** RFC header version, 0 - unknown */
	public byte version;

	/** integer format, 0 - unknown */
	public byte intformat;

	/** float format, 0 - unknown */
	public byte floatformat;

	/** compression, 0 - unknown */
	public byte compression;

	/**
	 * Appears in the task-monitor text built by ab_rfcclose, where null is shown as "<empty>".
	 */
	public String sysid;

	/** bitvector of connection protocols */
	public int protocol;

	/**
	 * One buffer the size of the channel's packet, used for input and output in turn. ab_rfcclose
	 * and reset set it to null, and ab_rfcflush and ab_rfcreset_send then take the free size from
	 * the channel instead.
	 */
	public byte[] m_buffer;

	/**
	 * In input mode this is the index of the next unread byte. In output mode it is the number of
	 * bytes already placed, which ab_rfcflush sends as the final partial packet.
	 */
	public int m_buffer_ptr;

	/**
	 * One-element array used as an out parameter, so channel.read and channel.listen can report
	 * how many bytes they delivered. ab_rfcreset reloads m_bytes_in_buffer from it.
	 */
	public int[] m_bytes_read;

	/**
	 * Count of unread bytes starting at m_buffer_ptr while the handle is reading.
	 */
	public int m_bytes_in_buffer;

	/**
	 * Room left in the buffer while writing. Reads and listens set it to 0, so a write after input
	 * depends on the flush triggered by the input flag to restore it to a whole packet.
	 */
	public int m_bytes_free;

	/** MySAP / R/3 Targethost */
	public String target;

	/** MySAP / R/3 Mandant */
	public String mandt;

	/** Password */
	String auth;

	/** MySAP / R/3 Language */
	public String lang;

	/** MySAP / R/3 Userid */
	public String userid;

	/** Alias User if defined */
	public String alias_user;

	/** client generated userid */
	public String cuserid;

	/** client generated session number */
	public String systnr;

	/**
	 * Per-handle trace switch. rfcio_setopt and setAcceptInfo OR the handle's own setting with the
	 * static general trace flag.
	 */
	public boolean trace;

	public boolean traceSetByPartner = false;

	/** true if a login succeeded */
	public boolean signon;

	/** SNC */
	public boolean snc;

	/**
	 * Copied from the accept info in setAcceptInfo or from the snapshot in restoreState.
	 */
	public byte allocationType;

	/**
	 * RfcIsValidHandle rejects a handle whose flag is false; restoreState sets it to true.
	 */
	boolean used;

	/**
	 * rfc_userkey sends nothing unless this is true; restoreState sets it to true.
	 */
	public boolean opened;

	/**
	 * Decides how an I/O failure tears the connection down: ab_rfcabort2 when true, ab_rfcclose
	 * when false. It also makes RfcCall mark a callback and makes rfc_userkey return early.
	 */
	public boolean accepted;

	/**
	 * Set while the buffer holds received data. ab_rfcwrite flushes the buffer and clears this
	 * flag before it writes.
	 */
	public boolean input;

	/**
	 * Set while the buffer holds outgoing data. ab_rfcread, ab_rfclisten and ab_rfcabort2 flush
	 * that data before they go on.
	 */
	public boolean output;

	/**
	 * Set only after channel.close returns. From then on ab_rfcread and ab_rfcwrite throw
	 * DEALLOCATED, and ab_rfclisten returns that code.
	 */
	public boolean closed;

	/**
	 * Set by rfcAbort before it ends the message, so RfcIsValidHandle rejects every later API call
	 * on this handle.
	 */
	public boolean close_pending;

	/**
	 * When false, the next ab_rfcwrite sends the connection header first. RfcSetClientId clears it
	 * so that the header is sent again.
	 */
	public boolean identified;

	public boolean reg_exclusiv;

	/** Counter for not responded calls */
	public int unresp_call;

	/** Handle for different levels of Stateful calls */
	public long hrfc;

	/** task handle for load */
	public RfcIoOpenCntl htRFC;

	/**
	 * Counts ab_rfclisten attempts. The count is traced and then reset to 0 whenever the driver's
	 * listen returns a value of zero or more.
	 */
	public int wcount;

	/** 1 - packetized stream protocol with a communication codepage */
	public byte pcs;

	public byte real_pcs;

	/** conversion error behaviour sent in the unicode header */
	public byte ignoreConvErr;

	/** UnicodeHeader */
	public byte[] unicodeHeader;

	public boolean changeComm_cp;

	/**
	 * ab_rfccon sends this ticket once and then sets the field to null.
	 */
	public String mysapsso2;

	/**
	 * ab_rfccon sends the request flag once and then clears it.
	 */
	public boolean getsso2;

	public String x509cert;

	/**
	 * Together with extid_type, forms one logon alternative in ab_rfccon. Both are sent, but only
	 * this field is cleared afterwards.
	 */
	public String extid_data;

	public String extid_type;

	/** Passport */
	public byte[] th_client_id;

	/**
	 * send_rfcuuid sends these bytes at the end of ab_rfcid, but only when rfc_uuid_set is true.
	 */
	public byte[] rfc_uuid;

	public boolean rfc_uuid_set;

	public boolean receivedIsSupplied = false;

	/**
	 * When false, ab_rfcid skips the version, protocol and Unicode headers and sends only the
	 * address, type, release, host and destination fields. restoreState sets it to false.
	 */
	public boolean send_conn_header_info;

	public boolean read_conn_header_info;

	/**
	 * isStateful tests this as a ServerConnection; restoreState and reset set it to null.
	 */
	Object connRef;

	/*
	 * Counter for accesses from outside the RFC driver
	 */
	int access_counter = 0;
	Object access_counter_mutex = new Object();


	/**
	 * Set by RfcListen after a successful dispatch. RfcGetName returns it instead of reading the
	 * name from the connection.
	 */
	public String functionName;

	/**
	 * RfcCall sets this on accepted handles, and the finally block of RfcReceive clears it.
	 */
	public boolean inCallback;

	/**
	 * flushServerConnection clears this after every end of message, whether or not the end
	 * succeeds.
	 */
	public boolean usebASXML;
	public boolean useDeltaManament = false;
	/**
	 * First table id of the current call. RfcReceive sets it to dmCounter+1, so if three ids were
	 * handed out, the next call's ids start at 4.
	 */
	int dmStartCounter = 1;
	/**
	 * Last table id handed out by getNextTableId. ab_rfcreset_send and reset restart it at 0, so
	 * the next id is 1.
	 */
	int dmCounter = 0;

	/**
	 * Sets the same defaults that reset restores. It does not allocate the data buffer;
	 * open_channel does that. conv_id is allocated here at its fixed length, so reset can
	 * zero-fill it and copyRawCPICConversationID can copy into it.
	 */
	RfcIoOpenCntl() {
		this.m_bytes_read = new int[1];
		this.access_counter_mutex = new Object();
		this.read_conn_header_info = true;
		this.send_conn_header_info = true;
		// own_type depends only on Environment.inJTS(); reset and restoreState use the same
		// expression.
		this.own_type = Environment.inJTS() ? 0x33 : 'E';
		this.partner_type = 0x00;
		this.conv_id = new byte[SAP_CONV_ID_LN];
		this.inCallback = false;
		this.usebASXML = false;
		
	}

	/**
	 * @return java codepage name (example: 8859_1)
	 */
	public final String getCodepage() {
		return this.codepage;
	}

	/**
	 * @return communication codepage (example: 1100)
	 */
	public final String getCommunicationCodepage() {
		return this.communication_cp;
	}

	public final void setCodepage(String cp) {
		this.codepage = cp;
	}

	public final void setCommunicationCodepage(String commCp) {
		this.communication_cp = commCp;
	}

	/**
	 * Reads <code>length</code> bytes from the connection into <code>e_buffer</code>,
	 * or skips them if <code>e_buffer</code> is null.
	 * 
	 * @return 0 - o.k., errors are thrown as <code>RfcIoException</code>
	 */
	public int ab_rfcread(byte[] e_buffer, int length, int e_buffer_ptr) throws RfcIoException {
		// Copies out what is left in the buffer first, then refills it from the channel one packet
		// at a time until the rest of the request fits. For example, with 300 unread bytes and a
		// request of 700, it copies 300, reads a packet, and copies 400 of the new bytes, leaving
		// the remainder unread for the next call.
		int ret = 0;

		// Switching from writing to reading sends any buffered output. ab_rfcflush also zeroes
		// m_bytes_in_buffer, so the loop below starts with a fresh read.
		if ( this.output ) {
			this.ab_rfcflush();
			this.output = false;
		}

		// A closed handle fails at once with DEALLOCATED, carrying the driver's last message.
		if ( this.closed ) {
			String msg = this.channel.getMessage();
			if ( this.trace ) {
				FastStringBuffer text = new FastStringBuffer(64);
				text.append("Error> ab_rfcread[").append(this.hrfc).append("] failed. Connection closed\n");
				Trc.ab_rfctrc(text.toString());
			}
			throw new RfcIoException(RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED, msg);
		}
		this.input = true;

		while ( length > this.m_bytes_in_buffer ) {
			ret = 0;
			if( e_buffer != null ) {
				// A null e_buffer skips bytes: the offsets and counts advance exactly as if the
				// bytes had been copied.
				System.arraycopy(this.m_buffer, this.m_buffer_ptr, e_buffer, e_buffer_ptr, this.m_bytes_in_buffer);
			}
			e_buffer_ptr += this.m_bytes_in_buffer;
			length -= this.m_bytes_in_buffer;
			// The read always fills from index 0 and reports its count through m_bytes_read. The
			// free count is zeroed because the buffer now holds input.
			ret = this.channel.read(this.m_buffer, this.m_buffer.length, this.m_bytes_read);
			this.m_buffer_ptr = 0;
			this.m_bytes_in_buffer = this.m_bytes_read[0];
			this.m_bytes_free = 0;
			if ( this.trace ) {
				Trc.rfctrace(this, "READ", this.m_buffer, this.m_bytes_in_buffer);
			}
			String msg_ptr = null;
			// When a failed read delivered nothing, the driver's message goes to Trc.rfctrace
			// whether or not trace is set on this handle.
			if ( ret != 0 && this.m_bytes_in_buffer == 0 ) {
				msg_ptr = this.channel.getMessage();
				if ( msg_ptr != null ) {
					Trc.rfctrace(this, "FREE-Message", msg_ptr.getBytes(), msg_ptr.length());
				}
			}

			// Deallocated, cancelled and message return codes tear the connection down before the
			// exception is thrown: abort for accepted handles, close otherwise. Any other nonzero
			// code throws and leaves the connection open.
			if ( ret != 0 ) {
				if ( ret == RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED || ret == RfcIoErrorCode.RFCIO_ERROR_CANCELLED || ret == RfcIoErrorCode.RFCIO_ERROR_MESSAGE ) {
					if ( this.accepted ) {
						this.ab_rfcabort2();
					} else {
						this.ab_rfcclose();
					}
				}
				throw new RfcIoException(ret, this.channel.getMessage(), false);
			}

			// A read that returns 0 but delivers no bytes still fails: SYSERROR when the driver
			// has a message, NO_DATA otherwise. This keeps the loop from spinning on empty reads.
			if ( this.m_bytes_in_buffer == 0 ) {
				String msg = this.channel.getMessage();
				if ( msg != null ) {
					if ( this.trace ) {
						StringBuilder text = new StringBuilder(64);
						text.append("Error> ab_rfcread [").append(this.hrfc).append("] channel.read failed (").append(ret) .append(") with message: ").append(msg).append("\n");
						Trc.ab_rfctrc(text.toString());
					}
					throw new RfcIoException(RfcIoErrorCode.RFCIO_ERROR_SYSERROR, msg);
				} else {
					if ( this.trace ) {
						StringBuilder text = new StringBuilder(64);
						text.append("Error> ab_rfcread [").append(this.hrfc).append("] channel.read(").append(ret).append(") without message");
						Trc.ab_rfctrc(text.toString());
					}
					throw new RfcIoException(RfcIoErrorCode.RFCIO_ERROR_NO_DATA, "no data received");
				}
			}
		}

		// The rest fits in the buffer, so the read pointer advances and the unread count shrinks
		// by that amount. A zero or negative remainder leaves the buffer untouched.
		if ( length > 0 ) {
			if( e_buffer != null ) {
				System.arraycopy(this.m_buffer, this.m_buffer_ptr, e_buffer, e_buffer_ptr, length);
			}
			this.m_buffer_ptr += length;
			this.m_bytes_in_buffer -= length;
		}
		// The result is always 0; every failure is reported as an RfcIoException.
		return 0;
	}

	/**
	 * Writes <code>length</code> bytes of <code>e_buffer</code> to the connection buffer,
	 * sending full packets to the channel.
	 * 
	 * @return 0 - o.k., errors are thrown as <code>RfcIoException</code>
	 */
	public int ab_rfcwrite(byte[] e_buffer, int length, int e_buffer_ptr) throws RfcIoException {
		// Mirrors ab_rfcread: fills the free part of the buffer, sends the whole packet each time
		// it is full, and keeps the tail for a later write or ab_rfcflush. With a 1000-byte
		// packet, 900 bytes free and 2500 to write, 900 are copied and sent, then 1000 are copied
		// and sent, and 600 stay buffered with 400 free.
		int ret = 0;

		// Coming from input, m_bytes_free is still 0. The flush resets the buffer to a whole empty
		// packet and calls the channel's rflush.
		if ( this.input ) {
			this.ab_rfcflush();
			this.input = false;
		}
		if ( this.closed ) {
			if ( this.trace ) {
				StringBuilder text = new StringBuilder(64);
				text.append("Error> ab_rfcwrite [").append(this.hrfc).append("] connection already closed\n");
				Trc.ab_rfctrc(text.toString());
			}
			throw new RfcIoException(RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED, "connection already closed");
		}
		this.output = true;

		// The flag is set before ab_rfcid runs, so any write made while the header is being built
		// sees the handle as identified and does not start the header again.
		if ( !this.identified ) {
			this.identified = true;
			this.ab_rfcid();
		}

		while ( length > this.m_bytes_free ) {
			System.arraycopy(e_buffer, e_buffer_ptr, this.m_buffer, this.m_buffer_ptr, this.m_bytes_free);
			e_buffer_ptr += this.m_bytes_free;
			length -= this.m_bytes_free;
			if ( this.trace ) {
				Trc.rfctrace(this, "WRITE", this.m_buffer, this.m_buffer.length);
			}
			// Full packets are written with the flush argument false; only ab_rfcflush passes
			// true.
			ret = this.channel.write(this.m_buffer, this.m_buffer.length, false);
			if ( ret != 0 ) {
				String msg = this.channel.getMessage();
				if ( this.trace ) {
					StringBuilder text = new StringBuilder(64);
					text.append("Error> ab_rfcwrite [").append(this.hrfc).append("] channel write failed (").append(ret) .append(") with message:").append(msg).append("\n");
					Trc.ab_rfctrc(text.toString());
				}
				// A failed packet write throws the driver's own return code and, unlike a failed
				// flush, leaves the connection open.
				throw new RfcIoException(ret, msg);
			}

			// After a full packet has been sent, the buffer starts empty again, with a whole
			// packet free.
			this.m_buffer_ptr = 0;
			this.m_bytes_free = this.m_buffer.length;
			this.m_bytes_in_buffer = 0;
		}

		if ( length > 0 ) {
			System.arraycopy(e_buffer, e_buffer_ptr, this.m_buffer, this.m_buffer_ptr, length);
			this.m_buffer_ptr += length;
			this.m_bytes_free -= length;
		}
		return 0;
	}

	/**
	 * Writes out pending output and flushes the channel.
	 */
	public void ab_rfcflush() throws RfcIoException {
		// Sends the partial packet only when the handle is writing and holds data. It then resets
		// the pointers and calls wflush or rflush, depending on the current direction. ab_rfcread,
		// ab_rfcwrite and ab_rfclisten call it whenever the direction changes.
		int ret = 0;

		// In output mode, m_buffer_ptr is the number of bytes still waiting to be sent.
		if ( this.output && this.m_buffer_ptr != 0 ) {
			if ( this.trace ) {
				Trc.rfctrace(this, "WRITE", this.m_buffer, this.m_buffer_ptr);
			}
			ret = this.channel.write(this.m_buffer, this.m_buffer_ptr, true);
			if ( ret != 0 ) {
				String msg = this.channel.getMessage();
				if ( this.trace ) {
					FastStringBuffer text = new FastStringBuffer(64);
					text.append(" Error> ab_rfcflush ");
					text.append("channel.write failed(").append(ret).append(")\n. Message: ");
					text.append(msg).append("\n");
					Trc.ab_rfctrc(text.toString());
				}
				throw new RfcIoException(RfcIoErrorCode.RFCIO_ERROR_SYSERROR, msg);
			}
		}

		this.m_buffer_ptr = 0;
		this.m_bytes_in_buffer = 0;
		// After ab_rfcclose has dropped the buffer, the free size comes from the channel's packet
		// size instead.
		this.m_bytes_free = this.m_buffer == null ? this.channel.getPacketSize() : this.m_buffer.length;
		if ( this.output ) {
			if ( this.trace ) {
				Trc.rfctrace(this, "FLUSH(WRITE)", null, 0);
			}
			ret = this.channel.wflush();
		} else {
			if ( this.trace ) {
				Trc.rfctrace(this, "FLUSH (READ)", null, 0);
			}
			ret = this.channel.rflush();
		}

		// A failed wflush or rflush aborts or closes the connection before throwing SYSERROR,
		// unlike a failed packet write in ab_rfcwrite.
		if ( ret != 0 ) {
			String msg = this.channel.getMessage();
			if ( this.trace ) {
				FastStringBuffer text = new FastStringBuffer(64);
				text.append(" Error> ab_rfcflush ");
				if ( this.output ) {
					text.append(" channel.wflush failed(");
				} else {
					text.append(" channel.rflush failed(");
				}
				text.append(ret).append(")\n. Message :\n    ").append(msg).append("\n");
				Trc.ab_rfctrc(text.toString());
			}
			if ( this.accepted ) {
				this.ab_rfcabort2();
			} else {
				this.ab_rfcclose();
			}
			throw new RfcIoException(RfcIoErrorCode.RFCIO_ERROR_SYSERROR, msg);
		}
	}

	public int ab_rfcproto(int mode, int proto) throws RfcIoException {
		// Passes the mode and protocol bits to the driver and returns its answer. ab_rfcid calls
		// it with PROTO_SET and RFCPROT_MAX and uses the result as the highest protocol the
		// connection supports.
		if ( this.channel != null ) {
			proto = this.channel.proto(mode, proto);
		} else {
			throw new RfcIoException(RfcIoErrorCode.RFCIO_NO_DRIVER, "Driver not intialized" );
		}
		return proto;
	}

	/**
	 * Send Connection header information
	 * 
	 * @return 0 if o.k., errors are thrown as <code>RfcIoException</code>
	 */
	public int ab_rfcid() throws RfcIoException {
		// Queues the identification fields through RfcPut in a fixed order. When
		// send_conn_header_info is set, it first sends the 8-byte header, the negotiated protocol
		// bits and the 11-byte Unicode header. It then always sends the address, own type and
		// releases, host, an optional user key, the destination and, when set, the UUID.
		byte[] buffer = null;
		byte[] bufferCodepage = null;
		byte[] bufferCodepageUnicodeHeader = null;
		// RFCPROT_MAX is 1547, which is 1024+512+8+2+1: the VERSION_4, SERVER_MODE, DEBUGGING,
		// LZ_COMPRESSION and SPACE_COMPRESSION bits.
		int max_version = this.ab_rfcproto(PROTO_SET, RFCPROT_MAX);

		if (this.send_conn_header_info) {
			byte[] header = new byte[8];
			// A version of 0 means no header has been agreed yet. The code then picks 3 if the
			// driver's answer includes bit 256 (RFCPROT_VERSION_3) and 1 otherwise. A known
			// version is sent back unchanged.
			switch (this.version) {
			case 0:
				if ((max_version & RFCPROT_VERSION_3) != 0) {
					header[0] = RFCHEADER_VERSION_3;
				} else {
					header[0] = RFCHEADER_VERSION_1;
				}
				break;
			default:
				header[0] = this.version;
				break;
			}
			// With pcs 1, bytes 4 to 7 carry the communication codepage as digit values. Otherwise
			// they carry cp4103 or cp4102, chosen by platform byte order, and byte 3 carries the
			// Unicode compression code.
			if (this.pcs == 1) {
				header[3] = RFCHEADER_NOCOMPR_NOCRYPT;
				try {
					bufferCodepage = this.communication_cp.getBytes("US-ASCII"); //$JL-I18N$
					// Subtracting '0' turns ASCII digits into values: "1100" gives 1,1,0,0. This
					// requires communication_cp to be non-null and at least four characters long.
					bufferCodepage[0] -= '0';
					bufferCodepage[1] -= '0';
					bufferCodepage[2] -= '0';
					bufferCodepage[3] -= '0';
				} catch (UnsupportedEncodingException ex) {
					if (this.trace) {
						FastStringBuffer text = new FastStringBuffer(128);
						text.append("Error> ab_rfcid [").append(this.hrfc).append("could not convert communication cp from binary:to string\n");
						Trc.ab_rfctrc(text.toString());
					}
					throw new RfcIoException(RfcIoErrorCode.RFCIO_ERROR_CONVERSION, "could not convert communication cp from binary to string" );
				}
			} else {
				header[3] = RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_2;
				bufferCodepage = AbSysInfo.littleEndianPlatform ? cp4103 : cp4102;
			}
			header[4] = bufferCodepage[0];
			header[5] = bufferCodepage[1];
			header[6] = bufferCodepage[2];
			header[7] = bufferCodepage[3];
			// The integer-format byte is 1 on little-endian platforms and 2 otherwise; the
			// float-format byte comes straight from AbSysInfo.
			header[1] = AbSysInfo.littleEndianPlatform ? (byte) 1 : (byte) 2;
			header[2] = AbSysInfo.floatformat;

			if (this.trace) {
				StringBuilder buf = new StringBuilder();
				buf.append("Send RFCHEADER [").append(this.hrfc).append("]: ");
				buf.append(Codecs.Hex.encode(header[0])).append('/');
				buf.append(AbSysInfo.intFormats[header[1]]).append('/');
				buf.append(AbSysInfo.floatFormats[header[2]]).append('/');
				buf.append(AbSysInfo.compressionFormats[header[3]]).append('/');
				buf.append(bufferCodepage[0]).append(bufferCodepage[1]).append(bufferCodepage[2]).append(bufferCodepage[3]).append('\n');
				Trc.ab_rfctrc(buf.toString());
			}

			// The header is queued before the protocol bits, and the protocol bits before the
			// Unicode header. max_version goes out as the four bytes produced by intToBytes.
			RfcPut.ab_rfcput(this, 257, header, header.length, 0);
			buffer = RfcUtilities.intToBytes(max_version);
			RfcPut.ab_rfcput(this, 259, buffer, buffer.length, 0);

			byte[] uHeader = new byte[11];
			// On a non-Unicode platform, the Unicode header repeats the codepage just used and
			// sets byte 6 to 1. On a Unicode platform, it uses the endianness-specific Unicode id
			// and sets byte 6 to 2.
			if (AbSysInfo.nonUnicodePlatform) {
				bufferCodepageUnicodeHeader = bufferCodepage;
				uHeader[6] = 1;
			} else {
				bufferCodepageUnicodeHeader = AbSysInfo.littleEndianPlatform ? cp4103 : cp4102;
				uHeader[6] = 2;
			}

			uHeader[0] = bufferCodepageUnicodeHeader[0];
			uHeader[1] = bufferCodepageUnicodeHeader[1];
			uHeader[2] = bufferCodepageUnicodeHeader[2];
			uHeader[3] = bufferCodepageUnicodeHeader[3];

			// ignoreConvErr also indexes AbSysInfo.conversionErrorBehavior in the trace below, so
			// it must stay within that table.
			uHeader[4] = this.ignoreConvErr;

			// Byte 5 depends on the environment flags: inside JTS it is 0x04 if inDW() and 0x07
			// otherwise; outside JTS it is 0x06 if inJStartup() and 0x08 otherwise.
			uHeader[5] = (byte) (Environment.inJTS() ? (Environment.inDW() ? 0x04 : 0x07) : (Environment.inJStartup() ? 0x06 : 0x08) );

			// The last four header bytes come from intToBytes applied to 35.
			byte[] mySub = RfcUtilities.intToBytes(35);
			uHeader[7] = mySub[0];
			uHeader[8] = mySub[1];
			uHeader[9] = mySub[2];
			uHeader[10] = mySub[3];
			if (this.trace) {
				StringBuilder buf = new StringBuilder();
				buf.append("Send UNICODE-RFCHEADER [").append(this.hrfc);
				buf.append("]: cp:").append(uHeader[0]).append(uHeader[1]).append(uHeader[2]).append(uHeader[3]).append("/");
				buf.append("ce:").append(AbSysInfo.conversionErrorBehavior[this.ignoreConvErr]).append("/et:").append(uHeader[5]).append("/cs:").append(uHeader[6]).append("/rc:0x");
				buf.append(Codecs.Hex.encode(uHeader[7])).append(Codecs.Hex.encode(uHeader[8])).append(Codecs.Hex.encode(uHeader[9])).append(Codecs.Hex.encode(uHeader[10]));
				buf.append('\n');
				Trc.ab_rfctrc(buf.toString());
			}

			RfcPut.ab_rfcput(this, 262, uHeader, uHeader.length, 0);
		}
		// These fields are sent on every identification, including restored handles whose header
		// flags are off. The IPv6 field is sent only when AbSysInfo has an IPv6 address.
		RfcPut.ab_rfcput_string(this, 7, AbSysInfo.ipAddress);
		if (AbSysInfo.ipv6Address != null) {
			RfcPut.ab_rfcput_string(this, 24, AbSysInfo.ipv6Address);
		}
		RfcPut.ab_rfcput(this, 17, new char[] { this.own_type }, 1, 0);
		RfcPut.ab_rfcput_string(this, 18, this.own_rel);
		RfcPut.ab_rfcput_string(this, 19, this.kernel_rel);
		RfcPut.ab_rfcput_string(this, 8, AbSysInfo.host);
		// The user key is considered only inside JTS and for types other than
		// RFC_TYPE_VMC_INTERNAL; rfc_userkey then also needs an opened, non-accepted handle.
		if (Environment.inJTS() && this.type != RFC_TYPE_VMC_INTERNAL) {
			this.rfc_userkey(max_version);
		}
		RfcPut.ab_rfcput_string(this, 6, this.destination);
		// The UUID is the last identification field.
		this.send_rfcuuid();

		return 0;
	}

	private void send_rfcuuid() throws RfcIoException {
		// Sends nothing unless rfc_uuid_set is true, in which case rfc_uuid must hold the bytes to
		// send.
		if (this.rfc_uuid_set) {
			if (this.trace) {
				Trc.ab_rfctrc(new FastStringBuffer(128).append("UUID: send_rfcuuid ").append(GUID.toString(this.rfc_uuid)).append("\n").toString());
			}
			RfcPut.ab_rfcput(this, 1300, this.rfc_uuid, this.rfc_uuid.length, 0);
		}
	}

	private void rfc_userkey(int proto) throws RfcIoException {
		int saprc;
		boolean bTermIo = false;

		// Returns without sending anything unless the handle is opened and not accepted.
		if ( !this.opened ) {
			return;
		}

		if ( this.accepted ) {
			return;
		}

		// Each RfcSys check can add one field. ThUserKey fills a 512-byte buffer and reports the
		// used length in len[0], and only that many bytes are sent. A nonzero result aborts
		// identification with an INTERNAL error.
		if (RfcSys.ThSendTermInfo(this, bTermIo)) {
			byte[] buffer = new byte[512];
			int[] len = new int[1];
			saprc = RfcSys.ThUserKey(this, buffer, len);
			if (saprc != 0) {
				throw new RfcIoException(RfcIoErrorCode.RFCIO_ERROR_INTERNAL, "Could not send ThUserKey");
			}
			RfcPut.ab_rfcput(this, 261, buffer, len[0], 0);
		}

		if (RfcSys.ThSendUserKey(this, bTermIo)) {
			byte[] buffer = new byte[512];
			int[] len = new int[1];
			saprc = RfcSys.ThUserKey(this, buffer, len);
			if (saprc != 0) {
				throw new RfcIoException(RfcIoErrorCode.RFCIO_ERROR_INTERNAL, "Could not send ThUserKeyExt");
			}
			RfcPut.ab_rfcput(this, 295, buffer, len[0], 0);
		}
	}

	public void ab_rfccount(int count) {
		// Tracks calls still waiting for a reply: 0 resets the count, 1 adds one, and any other
		// value removes one but never goes below zero. RfcCall passes 1 and RfcReceive passes 2,
		// so one call followed by its receive returns the count to 0.
		switch (count) {
		// for a query
		case 0:
			this.unresp_call = 0;
			break;

		// for a request
		case 1:
			this.unresp_call++;
			break;

		// for a receive call
		default:
			if (this.unresp_call > 0) this.unresp_call--;
			break;
		}
	}

	/**
	 * Public entry point to set connection options This has to be called
	 * before the connection to the server is established
	 */
	public void rfcio_setopt(RfcOptions options) {
		// Copies logon data, SSO, external ID and certificate options into the handle; these
		// fields are consumed later by ab_rfccon.
		this.userid = options.getUser();
		this.alias_user = options.getAlias();
		this.mandt = options.getClient();
		this.lang = options.getLanguage();
		this.auth = options.getPassword();
		// Trace is on when the option value is positive or the static general trace flag is set.
		this.trace = (0 < options.isTrace()) || m_gRfcTrace;
		this.mysapsso2 = options.getMysapsso2();
		this.getsso2 = options.isGetsso2();
		this.extid_data = options.getExtid_data();
		this.extid_type = options.getExtid_type();
		this.x509cert = options.getX509cert();
		this.pcs = (byte) options.getPcs();
		// pcs 1 needs a four-digit communication codepage for ab_rfcid, so "1100" is used when the
		// options give none.
		if (this.pcs == 1) {
			if (options.getCommunication_cp() != null) {
				setCommunicationCodepage(options.getCommunication_cp());
			} else {
				setCommunicationCodepage(Integer.toString(1100));
			}
		}
		// Runtime initialization runs last, after every option field has been set on the handle.
		RfcApi.runtime.initializeHandle(this);
	}
	
	public void setAcceptInfo(RfcAcceptInfo acceptInfo) {
		// Server-side counterpart of rfcio_setopt. It also turns delta management off for the
		// accepted connection.
		this.destination = acceptInfo.getDestination();
		this.trace = acceptInfo.isTraceOn() || m_gRfcTrace;
		this.allocationType = acceptInfo.getAllocationType();
		this.useDeltaManament = false;
	}

	/**
	 * Connection type codes compared with the type field. In this class, RfcAbort tests PLAYBACK
	 * and ab_rfcid tests VMC_INTERNAL.
	 */
	public static final int RFC_TYPE_DIRECT_CPIC = 0;
	public static final int RFC_TYPE_INTERNAL = 3;
	public static final int RFC_TYPE_EXTERNAL_R3 = 4;
	public static final int RFC_TYPE_PLAYBACK = 10;
	public static final int RFC_TYPE_R3_ASYNC = 11;
	public static final int RFC_TYPE_REGISTER_CPIC = 12;
	public static final int RFC_TYPE_VMC_INTERNAL = 18;

	/**
	 * Mode values for ab_rfcproto; ab_rfcid uses PROTO_SET.
	 */
	public static final int PROTO_SET = 0;
	public static final int PROTO_GET = 1;
	public static final int PROTO_ASSUME = 3;

	/**
	 * Protocol bit flags that can be combined. TERM_IO and DIALOG share the value 16, and
	 * RFCPROT_MAX is the OR of VERSION_4, SERVER_MODE, DEBUGGING, LZ_COMPRESSION and
	 * SPACE_COMPRESSION.
	 */
	public static final int RFCPROT_TERM_IO = 16;
	public static final int RFCPROT_ASYNC_TERM_IO = 32;
	public static final int RFCPROT_EXTERNAL_GUI = 64;
	public static final int RFCPROT_DIALOG = 16;
	public static final int RFCPROT_ASYNC_DIALOG = 48;
	public static final int RFCPROT_VERSION_3 = 256;
	public static final int RFCPROT_SERVER_MODE = 512;
	public static final int RFCPROT_VERSION_4 = 1024;
	public static final int RFCPROT_SIMPLE = 0;
	public static final int RFCPROT_SPACE_COMPRESSION = 1;
	public static final int RFCPROT_LZ_COMPRESSION = 2;
	public static final int RFCPROT_ENCRYPTION = 4;
	public static final int RFCPROT_DEBUGGING = 8;
	public static final int RFCPROT_MAX = 1547;

	/**
	 * Byte values for the 8-byte header. ab_rfcid writes version 1 or 3 into byte 0, and
	 * NOCOMPR_NOCRYPT or NOCOMPR_NOCRYPT_UNICODE_2 into byte 3.
	 */
	public static final byte RFCHEADER_VERSION_1 = 1;
	public static final byte RFCHEADER_VERSION_3 = 3;
	public static final byte RFCHEADER_VERSION_4 = 4;
	public static final byte RFCHEADER_MAXVERSION = 4;
	public static final byte RFCHEADER_NOCOMPR_NOCRYPT = 1;
	public static final byte RFCHEADER_COMPR_NOCRYPT = 2;
	public static final byte RFCHEADER_NOCOMPR_CRYPT = 3;
	public static final byte RFCHEADER_COMPR_CRYPT = 4;
	public static final byte RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_2 = 5;
	public static final byte RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_4 = 6;

	/**
	 * Close the channel
	 */
	public void ab_rfcclose() {
		// The channel is closed at most once, and closed is set only after channel.close returns.
		// If close throws, the flag stays false and the exception propagates, while the finally
		// block still ends the monitor task. When the task monitor is on, the close is bracketed
		// by a task named after sysid, target and conversation id.
		if ( !this.closed ) {
			JCoRuntime rt = JCoRuntimeFactory.getRuntime();
			boolean isTaskMonitorOn = rt.isTaskMonitorOn();
			if(isTaskMonitorOn) {
				String convID = getCPICConversationID();
				rt.startTask("JCo closing connection [" + (this.sysid == null ? "<empty>" : this.sysid) + '|' + this.target + '|' + convID + ']');
			}
			
			Trc.rfctrace(this, "CLOSE", null, 0);
			try {
				this.channel.close();
				this.closed = true;
			} finally {
				if(isTaskMonitorOn) rt.endTask();
			}
		}
		// The buffer is dropped on every call, even when the handle was already closed.
		this.m_buffer = null;
	}

	/**
	 * Abort the channel and close the connection
	 */
	public void ab_rfcabort2() {
		// Pending output is flushed on a best-effort basis, and any error is ignored. The driver
		// abort always follows, then the close.
		if ( this.output ) {
			try {
				this.ab_rfcflush();
			} catch (RfcIoException ex) {
			}
			this.output = false;
		}
		if(this.trace) Trc.rfctrace(this, "ABORT", null, 0);
		this.channel.abort();
		this.ab_rfcclose();
	}

	/**
	 * Creates the channel and the i/o buffer
	 * 
	 * @return 0 - o.k., 1 - no channel could be created
	 */
	public int open_channel() {
		// The runtime creates the driver. A null driver yields 1 and leaves the buffer untouched.
		this.channel = RfcApi.runtime.createChannel(this);
		if(this.channel == null) return 1;
		// The new buffer starts empty in both directions: nothing to read and a whole packet free
		// to write.
		this.m_buffer = new byte[this.channel.getPacketSize()];
		this.m_buffer_ptr = 0;
		this.m_bytes_read[0] = 0;
		this.m_bytes_in_buffer = 0;
		this.m_bytes_free = this.m_buffer.length;
		return 0;
	}

	/**
	 * Wait for incoming data Server only
	 * 
	 * @param timeout
	 *            Waiting timeout
	 * @return 0 - something arrived, else the io return code
	 */
	public int ab_rfclisten(int timeout) throws RfcIoException {
		// Server-side wait for the next request. Unlike ab_rfcread, a closed handle returns
		// DEALLOCATED here instead of throwing. One driver listen fills the buffer from index 0
		// within the given timeout.
		int ret = 0;

		if ( this.output ) {
			this.ab_rfcflush();
			this.output = false;
		}

		if ( this.closed ) {
			if ( this.trace ) {
				FastStringBuffer text = new FastStringBuffer(96);
				text.append("Error> ab_rfclisten [").append(this.hrfc).append("] failed connection already closed.\n");
				Trc.ab_rfctrc(text.toString());
			}
			return RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED;
		}
		this.input = true;

		// The missing-driver check comes after the closed check, so a closed handle without a
		// channel still just returns DEALLOCATED.
		if ( this.channel == null ) {
			throw new RfcIoException(RfcIoErrorCode.RFCIO_NO_DRIVER, "driver not initialized");
		}

		this.wcount++;

		ret = this.channel.listen(this.m_buffer, this.m_buffer.length, this.m_bytes_read, timeout);
		
		// reset the read pointer and buffersize, free size is reset to zero but
		// this is meaningless because we can't write out any data until the connection is closed!
		this.m_buffer_ptr = 0;
		this.m_bytes_in_buffer = this.m_bytes_read[0];
		this.m_bytes_free = 0;

		// Any non-negative result counts as a finished wait, so the attempt counter is traced and
		// reset.
		if ( ret >= 0 ) {
			if(this.trace) {
				Trc.ab_rfctrc("\n>>>> Listen/WaitForRequest (counter = " + this.wcount + ")\n");
				if ( this.m_bytes_in_buffer > 0 && this.trace ) {
					Trc.rfctrace(this, "LISTEN", this.m_buffer, this.m_bytes_in_buffer);
				}
			}
			this.wcount = 0;
		}
		// Positive codes: NO_DATA and DEALLOCATED_NORMAL are returned as they are. DEALLOCATED
		// first aborts or closes the connection and is then returned. Every other code throws with
		// the driver's message.
		if ( ret > 0 ) {
			switch (ret) {
			case RfcIoErrorCode.RFCIO_NO_DATA:
			case RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED_NORMAL:
				return ret;
			case RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED:
				if ( this.accepted ) {
					this.ab_rfcabort2();
				} else {
					this.ab_rfcclose();
				}
				return ret;
			default:
				String msg = this.channel.getMessage();
				if (this.trace) {
					FastStringBuffer text = new FastStringBuffer(128);
					text.append("Error> ab_rfclisten [").append(this.hrfc).append("] channel-listen failed with Message: ").append(msg).append("\n");
					Trc.ab_rfctrc(text.toString());
				}
				throw new RfcIoException(ret, msg);
			}
		}

		// A negative driver result is reported as RFCIO_NO_DATA, and 0 means a request arrived.
		return (ret < 0) ? RfcIoErrorCode.RFCIO_NO_DATA : 0;
	}

	/**
	 * Reset Input buffer pointers for next read statement
	 */
	public void ab_rfcreset() {
		// In input mode, the bytes of the last read or listen become unread again from index 0.
		// Outside input mode, the call does nothing.
		if ( this.input ) {
			// reset the read pointer and buffersize, free size is reset to
			// zero but this is meaningless
			this.m_buffer_ptr = 0;
			this.m_bytes_in_buffer = this.m_bytes_read[0];
			this.m_bytes_free = 0;
		}
	}

	/**
	 * Reset Input/Output buffer pointers for next write statement
	 */
	public void ab_rfcreset_send() {
		// Prepares an empty output buffer and restarts table numbering, so the next getNextTableId
		// returns 1. When m_buffer is null, the free size comes from the channel, which must then
		// exist.
		this.m_buffer_ptr = 0;
		this.m_bytes_in_buffer = 0;
		this.m_bytes_read[0] = 0;
		this.m_bytes_free = m_buffer == null ? channel.getPacketSize() : m_buffer.length;
		this.dmCounter = 0;
		this.dmStartCounter = 1;
	}

	/**
	 * Length of conv_id. getCPICConversationID decodes all of these bytes as ASCII.
	 */
	private static final int SAP_CONV_ID_LN = 8;

	/*
	 * Unicode code page ids: 4102 (big endian) and 4103 (little endian)
	 */
	private static final byte[] cp4102 = { 4, 1, 0, 2 };
	private static final byte[] cp4103 = { 4, 1, 0, 3 };
	
	/**
	 * One-byte value queued as the last field of every ab_rfccon.
	 */
	private static final byte[] session = new byte[] { 1 };

	/**
	 * Logon the client
	 */
	public void ab_rfccon() throws RfcIoException {
		// Exactly one logon method is chosen, checked in this order: SSO2 ticket, external ID,
		// X.509 certificate, then user and password. The chosen credential is cleared once queued,
		// so it is sent a single time. The user id follows whenever it is set.
		if (this.mysapsso2 != null) {
			RfcPut.ab_rfcput_string(this, 1648, this.mysapsso2);
			this.mysapsso2 = null;
			if (this.userid != null) {
				RfcPut.ab_rfcput_string(this, 273, this.userid);
			}
		} else if (this.extid_data != null) {
			RfcPut.ab_rfcput_string(this, 1651, this.extid_data);
			this.extid_data = null;
			RfcPut.ab_rfcput_string(this, 1652, this.extid_type);
			if (this.userid != null) {
				RfcPut.ab_rfcput_string(this, 273, this.userid);
			}
		} else if (this.x509cert != null) {
			RfcPut.ab_rfcput_string(this, 1650, this.x509cert);
			this.x509cert = null;
			if (this.userid != null) {
				RfcPut.ab_rfcput_string(this, 273, this.userid);
			}
		} else {
			if (this.userid != null) {
				RfcPut.ab_rfcput_string(this, 273, this.userid);
			}
			// The password is sent only when signon is true, and it goes through
			// ab_rfcscrput_string rather than ab_rfcput_string.
			if(this.signon && this.auth != null) {
				RfcPut.ab_rfcscrput_string(this, 279, this.auth);
			}
		}
	
		// The request flag is sent once and then cleared.
		if (this.getsso2) {
			RfcPut.ab_rfcput(this, 1649);
			this.getsso2 = false;
		}

		// Client, optional alias, language and the session byte follow every logon method.
		RfcPut.ab_rfcput_string(this, 276, this.mandt);
		if (this.alias_user != null) {
			RfcPut.ab_rfcput_string(this, 297, this.alias_user);
		}
		RfcPut.ab_rfcput_string(this, 277, this.lang);
		RfcPut.ab_rfcput(this, 1281, session, session.length, 0);
	}

	/**
	 * Returns the handle to its constructed defaults for reuse. conv_id is zero-filled in place,
	 * so its 8-byte array is kept.
	 */
	void reset() {
		this.name = null;
		this.type = 0;
		this.destination = null;
		this.channel = null;
		this.codepage = null;
		this.communication_cp = null;
		this.rfc_role = 0;
		this.own_type = Environment.inJTS() ? 0x33 : 'E';
		this.own_rel = null;
		this.partner_type = 0;
		this.partner_rel = null;
		this.kernel_rel = null;
		Arrays.fill(this.conv_id, (byte)0);
		this.convIdAsString = null;
		// With version 0, the next ab_rfcid negotiates the header version again.
		this.version = 0; /* NO header read so far! */
		this.intformat = 0;
		this.floatformat = 0;
		this.compression = 0;

		this.charset = null;
		this.sysid = null;
		this.protocol = 0;
		this.m_buffer = null;
		this.m_buffer_ptr = 0;
		this.m_bytes_in_buffer = 0;
		this.m_bytes_free = 0;
		this.m_bytes_read[0] = 0;
		this.target = null;
		this.mandt = null;
		this.auth = null;
		this.lang = null;
		this.userid = null;
		this.alias_user = null;
		this.cuserid = null;
		this.systnr = null;
		this.trace = false;
		this.signon = false;
		this.snc = false;
		this.opened = false;
		this.accepted = false;
		this.input = false;
		this.output = false;
		this.closed = false;
		this.close_pending = false;
		this.identified = false;
		this.reg_exclusiv = false;
		this.unresp_call = 0;
		this.hrfc = 0L;
		this.htRFC = null;
		this.wcount = 0;
		this.pcs = 0;
		this.real_pcs = 0;
		this.ignoreConvErr = 0;
		this.unicodeHeader = null;
		this.changeComm_cp = false;
		
		this.mysapsso2 = null;
		this.getsso2 = false;
		
		this.x509cert = null;
		this.extid_data = null;
		this.extid_type = null;
		this.th_client_id = null;
		this.rfc_uuid = null;
		this.rfc_uuid_set = false;
		
		this.access_counter = 0;
		this.send_conn_header_info = true;
		this.read_conn_header_info = true;
		this.connRef = null;
		
		this.functionName = null;
		this.inCallback = false;
		this.usebASXML = false;
		this.dmCounter = 0;
		this.dmStartCounter = 1;
		this.useDeltaManament = false;
	}
	
	public void updateConvID() {
		// The driver writes the conversation id into conv_id, and the cache is cleared so the next
		// getCPICConversationID decodes the new bytes.
		channel.info(conv_id);
		this.convIdAsString = null;
	}
	
	public void copyRawCPICConversationID(RfcIoOpenCntl targetHandle) {
		// Copies the raw id into the target's existing array; both arrays have SAP_CONV_ID_LN
		// bytes.
		System.arraycopy(this.conv_id, 0, targetHandle.conv_id, 0, this.conv_id.length);
	}
	
	/**
	 * only for internal use to create trace entries
	 * @return the conv ID as a <code>String</code> or "<initial>" if yet not set.
	 */
	public String getCPICConversationID() {
		// Decoding happens lazily. A first byte of 0 yields "<initial>"; otherwise all eight bytes
		// are read as ASCII. The result stays cached until updateConvID or reset.
		if(convIdAsString == null) try {
			convIdAsString = conv_id[0] == 0 ? "<initial>" : new String(conv_id, "US-ASCII"); //$JL-I18N$
		} catch (UnsupportedEncodingException e) {
		}
		return convIdAsString;
	}
	
	public Object getConnectionReference() {
		return connRef; 
	}
	
	public boolean isStateful() {
		// True only when connRef is a ServerConnection with a non-null session id; a null or other
		// reference gives false.
		return this.connRef instanceof ServerConnection ? ((ServerConnection)this.connRef).getSessionId() != null : false; 
	}
	
	public boolean isSncMode() {
		return this.channel.isSncMode();
	}

	public byte[] getSncPartnerAclKey() {
		return this.channel.getSncPartnerAclKey();
	}
	
	public String getSncPartnerName() {
		return this.channel.getSncPartnerName();
	}
	
	/**
	 * Static flag shared by all handles. Handles read it only in rfcio_setopt and setAcceptInfo,
	 * so a change reaches a handle the next time one of those runs.
	 */
	private static boolean m_gRfcTrace = false;
	
	public static void setGeneralTrace(boolean useTrace) {
		m_gRfcTrace = useTrace;
	}
	
	/**
	 * @return <code>true</code> if outbound trace is on. This state can be
	 * changed via <code>setGeneralTrace</code> and overides the trace setting specified 
	 * in <code>RfcOptions</code>
	 */
	public static boolean isGeneralTraceOn() {
		return m_gRfcTrace;
	}

	/**
	 * @return the used
	 */
	public boolean isUsed() {
		return used;
	}

	/**
	 * @return the current state of this client connection
	 */
	public RfcConnectionState getRfcConnectionState() {
		// The snapshot is built by the RfcClientConnectionState constructor from this handle's
		// fields; restoreState consumes it.
		if(this.trace) Trc.rfctrace(this, "STORE", null, 0);
		return new RfcClientConnectionState(this);
	}

	public void restoreState(RfcConnectionState connectionState) throws RfcException {
		// Only snapshots produced by getRfcConnectionState fit here; any other RfcConnectionState
		// causes a ClassCastException.
		RfcClientConnectionState clientState = (RfcClientConnectionState) connectionState;

		// Rebuilds a client handle from the snapshot. The handle is marked used, opened, logged on
		// and not accepted; the password, one-shot logon data and callback state are cleared; and
		// the byte arrays are copied into new arrays.
		this.name = "<unknown>";
		this.type = clientState.type;
		this.destination = clientState.destination;
		this.codepage = AbSysInfo.charset;
		this.communication_cp = clientState.communication_cp;
		this.rfc_role = 'C';
		this.own_type = Environment.inJTS() ? 0x33 : 'E';
		this.own_rel = "711";
		this.partner_type = clientState.partner_type;
		this.partner_rel = clientState.partner_rel;
		this.kernel_rel = clientState.kernel_rel;
		this.version = clientState.version;
		this.intformat = clientState.intformat;
		this.floatformat = clientState.floatformat;
		this.compression = clientState.compression;

		this.charset = clientState.charset;
		this.sysid = clientState.sysid;
		this.protocol = clientState.protocol;
		this.target = clientState.target;
		this.mandt = clientState.mandt;
		this.auth = null;
		this.lang = clientState.lang;
		this.userid = clientState.userid;
		this.alias_user = clientState.alias_user;
		this.cuserid = null;
		this.systnr = clientState.systnr;
		this.trace = clientState.trace;
		this.signon = true;
		this.snc = clientState.snc;
		this.allocationType = clientState.allocationType;
		this.used = true;
		this.opened = true;
		this.accepted = false;
		this.input = clientState.input;
		this.output = clientState.output;
		this.closed = false;
		this.close_pending = false;
		this.identified = clientState.identified;
		this.reg_exclusiv = false;
		this.unresp_call = 0;
		this.htRFC = null;
		this.wcount = 0;
		
		this.pcs = clientState.pcs;
		this.real_pcs = clientState.real_pcs;
		
		this.ignoreConvErr = clientState.ignoreConvErr;
		this.unicodeHeader = null;
		this.changeComm_cp = false;

		this.mysapsso2 = null;
		this.getsso2 = false;
			
		this.x509cert = null;
		this.extid_data = null;
		this.extid_type = null;
		if(clientState.th_client_id != null) {
			this.th_client_id = new byte[clientState.th_client_id.length];
			System.arraycopy(clientState.th_client_id, 0, this.th_client_id, 0, this.th_client_id.length);
		} else {
			this.th_client_id = null;
		}
		if(clientState.rfc_uuid != null) {
			this.rfc_uuid = new byte[clientState.rfc_uuid.length];
			System.arraycopy(clientState.rfc_uuid, 0, this.rfc_uuid, 0, this.rfc_uuid.length);
		} else {
			this.rfc_uuid = null;
		}
		this.rfc_uuid_set = clientState.rfc_uuid_set;
		
		this.receivedIsSupplied = false;

		// With both header flags false, any later ab_rfcid on this handle sends only the address,
		// host and destination fields.
		this.send_conn_header_info = false;
		this.read_conn_header_info = false;
		
		this.connRef = null;
		this.access_counter = clientState.access_counter;
		
		this.functionName = null;
		this.inCallback = false;
		this.usebASXML = false;

		// open_channel creates a new driver and an empty buffer, so the restored input and output
		// flags go with an empty buffer. Failure throws RFC_SYS_EXCEPTION naming the connection
		// type.
		if(this.open_channel() > 0) {
			throw new RfcException(RfcRc.RFC_SYS_EXCEPTION, "Could not restore connection of type " + Trc.rfctype(this.type) + '(' + this.type + ')', RfcRc.RFC_ERROR_INTERNAL, this.hrfc, true);	
		}
		// Driver state is restored only after the new channel exists, and the conversation id is
		// read from it afterwards.
		this.channel.restoreState(clientState.driverState);

		this.updateConvID();
		this.dmCounter = clientState.dmCounter;
		this.dmStartCounter = clientState.dmStartCounter;
	}
	
	/**
	 * Called from RfcApi to send out a rfc_abort to the partner system. Note
	 * this may not be called if in a receive procedure.
	 * 
	 * @param message Optional text message to send
	 */
	public void rfcAbort(String message) throws RfcException {
		// Queues the error code and message, sets close_pending so RfcIsValidHandle rejects
		// further use, ends the message, and aborts the channel. I/O errors are converted to
		// RfcException with the return code mapped by rfcIOtoRC. close_pending stays set even if
		// sending fails.
		try {
			String errcode = "RFC_EXTERNAL_ABORT";
			RfcPut.ab_rfcput_string(this, 1027, errcode);
			RfcPut.ab_rfcput_string(this, 1026, message);
			this.close_pending = true;
			RfcPut.ab_rfcend(this);
			this.ab_rfcabort2();
		} catch (RfcIoException ioEx) {
			int rfc_rc = RfcException.rfcIOtoRC(ioEx.getIoRc());
			throw new RfcException(rfc_rc, ioEx.getMessage(), ioEx.getErrorGroup(), this.hrfc, true, ioEx);
		}
	}

	/**
	 * Called from Java RFC User to send out a rfc_abort to the partner system.
	 * Note this may not be called if in a receive procedure.
	 * 
	 * @param message Optional text message to send
	 */
	public void RfcAbort(String message) throws RfcException {
		if(this.trace) Trc.TRfcApiStart(this, "RfcAbort");
		// A null message is replaced before validation. Playback handles only write trace entries
		// and send nothing.
		if(message ==null) message = "External server aborted without message";
		this.RfcIsValidHandle();
		if(this.trace) Trc.TRfcAbort(this.hrfc, message);

		if(this.type == RFC_TYPE_PLAYBACK) {
			if(this.trace) Trc.ab_rfctrc("<<<< RfcAbort\n\n");
		} else {
			this.rfcAbort(message);
			if(this.trace) Trc.ab_rfctrc("<* RfcAbort *>\n\n");
		}
	}

	/**
	 * This method will be called by the RFC Invoker from a server when a
	 * session is to be terminated. No further message exchange should be
	 * effected via this connection. No exception will be reported if the remote
	 * connection close fails.
	 * 
	 */
	public void RfcClose() {
		// Does no handle validation, and ab_rfcclose throws no checked exception, so this call
		// never reports a failed close.
		if(this.trace) Trc.TRfcApiStart(this, "RfcClose");
		this.ab_rfcclose();
		if(this.trace) Trc.ab_rfctrc("<* RfcClose*>\n");
	}

	/**
	 * The method RfcCall is used by outbound RFC connections, i.e. those which
	 * have been opened by calling RfcOpen or RfcAccept from a client. It will
	 * transmit the specified function call over the specified RFC connection.
	 * Parameters have to be supplied as lists of RfcParameter objects. 
	 * 
	 * @param function	The RFC function name for the call
	 * @param exporting	The array of RfcParameter objects which have to be sent to the server (import parameters)
	 * @param importing	The array of RfcParameter objects where to store received parameter values (export parameters)
	 * @param changing	The array of RfcParameter objects which have to be sent to the server and for it's additional values
	 * @param tables	The array of RfcTable objects which have to be sent to the server and for it's additional values
	 */
	public void RfcCall(String function, IRfcParameter[] exporting, IRfcParameter[] importing, IRfcParameter[] changing, IRfcTable[] tables, boolean supportsASXML) throws RfcException {
		if(this.trace) Trc.TRfcApiStart(this, "RfcCall");
		// The handle is validated and the pending-call count raised before anything is sent. On
		// accepted handles, inCallback stays true until RfcReceive finishes. If sending fails, the
		// count stays raised.
		this.RfcIsValidHandle();
		this.ab_rfccount(1);
		if(this.accepted) inCallback = true;

		if(this.trace) Trc.TRfcCall(this.hrfc, function, exporting, changing, tables);

		try {
			RfcCall.ab_rfccxt2(this, function, exporting, importing, changing, tables, supportsASXML);
		} catch (RfcIoException ioEx) {
			if(this.trace) Trc.TRfcApiEnd("RfcCall", false);
			throw new RfcException(ioEx);
		}

		if(this.trace) Trc.TRfcApiEnd("RfcCall", true);
	}

	/**
	 * The method RfcReceive is used by outbound RFC connections, i.e. those
	 * which have been opened by calling RfcOpen or RfcAccept from a client. It
	 * will wait for the reception of the result of a function call which has
	 * been previously triggered by calling RfcCall.
	 * 
	 * @param importing	The array of RfcParameter objects where to store received parameter values
	 * @param changing	The array of RfcParameter objects for received additional values
	 * @param tables	The array of RfcTable objects for received additional values
	 */
	public void RfcReceive(IRfcParameter[] importing, IRfcParameter[] changing, IRfcTable[] tables) throws RfcException {
		// Receive failures are mapped case by case. A callback dispatches the requested local
		// function and then receives again recursively. The finally block lowers the pending count
		// except on that callback path, so one RfcCall with a callback lowers the count once, in
		// the inner receive.
		int rfc_rc = 0;

		if(this.trace) Trc.TRfcApiStart(this, "RfcReceive");

		try {
			RfcRcv.ab_rfcreceive(this, importing, null, changing, tables);
		} catch (RfcGetException getEx) {
			if(this.trace) Trc.TRfcApiEnd("RfcReceive", false);
			switch (getEx.getRc()) {
			case RfcGetErrorCode.RFCGET_O_K:
				break;

			// Message errors close the connection before the error is rethrown.
			case RfcGetErrorCode.RFCGET_ERROR_MESSAGE:
				this.ab_rfcclose();
				throw new RfcException(getEx, this.hrfc);

			// For an ABAP-style exception, the rest of the input is flushed. If that flush fails,
			// the connection is closed and RFC_CLOSED is thrown instead.
			case RfcGetErrorCode.RFCGET_ERROR_EXCEPTION:
				try {
					this.ab_rfcflush();
				} catch (RfcIoException ioEx) {
					this.ab_rfcclose();
					throw new RfcException(RfcRc.RFC_CLOSED, "Flush io buffer failed", ioEx.getErrorGroup(), this.hrfc, true, ioEx);
				}
				throw new RfcException(getEx, this.hrfc);

			case RfcGetErrorCode.RFCGET_CALL_BACK:
				int rc = 0;
				rfc_rc = RfcRc.RFC_CALL;
				RfcGetName.ab_RfcDispatchLoc(this);
				if(rc != 0) {
					ab_rfcreset();
				} else {
					RfcReceive(importing, changing, tables);
				}
				break;

			// These codes are mapped to RFC return codes; closed and unknown codes also close the
			// connection first.
			case RfcGetErrorCode.RFCGET_CLOSED:
				this.ab_rfcclose();
				rfc_rc = RfcRc.RFC_CLOSED;
				break;

			case RfcGetErrorCode.RFCGET_MEMORY_INSUFFICIENT:
				rfc_rc = RfcRc.RFC_MEMORY_INSUFFICIENT;
				break;

			case RfcGetErrorCode.RFCGET_INVALID_PARAMETER:
				rfc_rc = RfcRc.RFC_INVALID_PARAMETER;
				break;

			case RfcGetErrorCode.RFCGET_ERROR_CONVERSION:
				rfc_rc = RfcRc.RFC_CONVERSION;
				break;

			default:
				this.ab_rfcclose();
				rfc_rc = RfcRc.RFC_SYS_EXCEPTION;
				break;
			}
			if(rfc_rc != RfcRc.RFC_CALL) {
				throw new RfcException(rfc_rc, getEx.getMessage(), getEx.getErrorGroup(), this.hrfc, true, getEx);
			}
		} finally {
			if(this.trace) Trc.TRfcReceive(this.hrfc, importing, changing, tables);
			if(this.inCallback) this.inCallback = false;
			// Table ids for the next call start after the last id handed out during this call.
			this.dmStartCounter = this.dmCounter+1;
			if(rfc_rc != RfcRc.RFC_CALL) this.ab_rfccount(2);
		}

		if(this.trace) Trc.TRfcApiEnd("RfcReceive", true);
	}

	/**
	 * This method performs the combined operations of calling RfcCall and
	 * RfcReceive. These should only be used therefore if there is no other
	 * processing to be done during their separation.
	 * 
	 * @param function	The RFC function name for the call
	 * @param exporting	The array of RfcParameter objects which have to be sent to the server (import parameters)
	 * @param importing	The array of RfcParameter objects where to store received parameter values (export parameters)
	 * @param changing	The array of RfcParameter objects which have to be sent to the server and for it's additional values
	 * @param tables	The array of RfcTable objects which have to be sent to the server and for it's additional values
	 */
	public final void RfcCallReceive(String function, IRfcParameter[] exporting, IRfcParameter[] importing, IRfcParameter[] changing, IRfcTable[] tables) throws RfcException {
		// The receive is skipped when the call fails. Either exception is held back so the trace
		// end entry can be written, and the trace closed after SYSTEM_RESET_RFC_SERVER, before the
		// exception is rethrown.
		RfcException rfcExc = null;
		if(this.trace) Trc.TRfcApiStart(this, "RfcCallReceive");
		this.RfcIsValidHandle();
		try {
			this.RfcCall(function, exporting, importing, changing, tables, false);
			this.RfcReceive(importing, changing, tables);
		} catch(RfcException ex) {
			rfcExc = ex;
		}
		if(this.trace) {
			Trc.TRfcApiEnd("RfcCallReceive", rfcExc == null);
			if(function.equals("SYSTEM_RESET_RFC_SERVER")) {
				Trc.closeTrace();
			}
		}
		if(rfcExc != null) throw rfcExc;
	}

	public final void RfcIsValidHandle() throws RfcException {
		// Checks run in order: zero handle, unused handle, then closed or close pending. The first
		// two report a program error with handle 0.
		if(this.hrfc == 0L) {
			throw new RfcException(RfcRc.RFC_INVALID_HANDLE, "Invalid RFC handle 0 is encountered", RfcRc.RFC_ERROR_PROGRAM, 0L, true );
		}
		if(!this.isUsed()) {
			throw new RfcException(RfcRc.RFC_INVALID_HANDLE, "Invalid RFC handle: handle " + this.hrfc + " is not referenced", RfcRc.RFC_ERROR_PROGRAM, 0L, true);
		}
		if(this.closed || this.close_pending) {
			throw new RfcException(RfcRc.RFC_CLOSED, "Handle close pending", RfcRc.RFC_ERROR_CANCELLED, this.hrfc, true );
		}
	}

	public void clearRfcConnection() {
		if(this.trace) {
			Trc.TRfcApiStart(this, "clearRfcConnection");
			Trc.rfctrace(this, "CLEAR", null, 0);
		}
		// Only the driver reference is dropped; nothing is closed. Channel-based methods then need
		// open_channel again.
		this.channel = null;
		if(this.trace) Trc.ab_rfctrc("<* clearRfcConnection*>\n");		
	}
	
	/**
	 * Inserts this function call into the given queue.
	 */
	public final void RfcQueueInsert(String function, IRfcParameter[] exporting, IRfcTable[] tables, String qname, String tid, boolean supportsASXML) throws RfcException {
		// Validates the handle, then delegates the queued call to TRfc.rfcQueueInsert, writing
		// trace end entries on both success and failure.
		if(this.trace) Trc.TRfcApiStart(this, "RfcQueueInsert");
		this.RfcIsValidHandle();
		try
		{
			TRfc.rfcQueueInsert(this, function, exporting, tables, qname, tid, supportsASXML);
		}
		catch(RfcException ex)
		{
			if(this.trace) Trc.TRfcApiEnd("RfcQueueInsert", false);
			throw ex;
		}

		if(this.trace) Trc.TRfcApiEnd("RfcQueueInsert", true);
	}

	public final void RfcConfirmTransId(String tid) throws RfcException {
		if(this.trace) Trc.TRfcApiStart(this, "RfcConfirmTransId");
		this.RfcIsValidHandle();
		// The TID goes out as a 24-character field, so tid must be non-null. Tag 1299 is queued
		// before the call, so it precedes the API_CLEAR_TID call data.
		IRfcParameter[] out = new IRfcParameter[1];
		RfcChars out_tid = new RfcChars(this, "TID", 24);
		out_tid.setChars(tid.toCharArray());
		out[0] = out_tid;

		try {
			RfcPut.ab_rfcput(this, 1299);
		} catch (RfcIoException ioEx) {
			if(this.trace) Trc.TRfcApiEnd("RfcConfirmTransId", false);
			throw new RfcException(ioEx);
		}

		try {
			this.RfcCallReceive("API_CLEAR_TID", out, null, null, null);
		} catch(RfcException ex) {
			if(this.trace) Trc.TRfcApiEnd("RfcConfirmTransId", false);
			throw ex;
		}

		if(this.trace) Trc.TRfcApiEnd("RfcConfirmTransId", true);
	}

	public final String RfcCreateTransID() throws RfcException {
		if(this.trace) Trc.TRfcApiStart(this, "RfcCreateTransID");
		this.RfcIsValidHandle();
		// The 24-character TID field is filled by the API_CREATE_TID reply, and its text is
		// returned.
		IRfcParameter[] in = new IRfcParameter[1];
		RfcChars tid = new RfcChars(this, "TID", 24);
		in[0] = tid;

		try {
			this.RfcCallReceive("API_CREATE_TID", null, in, null, null);
		} catch(RfcException ex) {
			if(this.trace) Trc.TRfcApiEnd("RfcCreateTransID", false);
			throw ex;
		}

		if(this.trace) Trc.TRfcApiEnd("RfcCreateTransID", true);
		return tid.toString();
	}

	public final int RfcListen(int timeout) throws RfcException {
		int ioRc = 0;
		int rfc_rc = -1;
		// The old name is cleared first, so RfcGetName never returns a name left over from an
		// earlier request.
		this.functionName = null;
		
		try {
			ioRc = this.ab_rfclisten(timeout);
		} catch(RfcIoException ioEx) {
			throw new RfcException(ioEx);
		}

		// The listen result is mapped with rfcIOtoRC. Only 0 leads to dispatch, and a null name
		// from dispatch is reported as RFC_RETRY.
		rfc_rc = RfcException.rfcIOtoRC(ioRc);

		if(rfc_rc == 0) {
			String function = RfcGetName.ab_RfcDispatchLoc(this);
			if(function == null) {
				if(this.trace) Trc.TRfcApiEnd("RfcListen got system function", true);
				return RfcRc.RFC_RETRY;
			}
			this.functionName = function;
			return 0;
		} 

		return rfc_rc;
	}

	public final String RfcGetName() throws RfcException {
		if(this.trace) Trc.TRfcApiStart(this, "RfcGetName");

		String result = null;
		// Returns the name found by RfcListen if there is one; otherwise the name is read from the
		// connection.
		if(this.functionName != null) {
			result = this.functionName;
		} else {
				result = RfcGetName.ab_RfcGetName(this);
		}

		if(this.trace) {
			Trc.ab_rfctrc("    Got function name: " + result + "\n");
			Trc.TRfcApiEnd("RfcGetName", true);
			}
		
		return result;
	}

	public final void RfcSendData(IRfcParameter[] exporting, IRfcParameter[] changing, IRfcTable[] tables) throws RfcException {
		// No handle validation is done here. Reply data is written without a flush, and
		// flushServerConnection later ends the message.
		if(this.trace) Trc.TRfcApiStart(this, "RfcSendData");

		if(this.trace) Trc.TRfcSendData(this.hrfc, exporting, changing, tables);

		try {
			RfcCall.ab_rfcbxt_withoutFlush(this, exporting, changing, tables);
		} catch (RfcIoException ioEx) {
			if(this.trace) Trc.TRfcApiEnd("RfcSendData", false);
			throw new RfcException(ioEx);
		}

		if(this.trace) Trc.TRfcApiEnd("RfcSendData", true);
	}

	public final void flushServerConnection() throws RfcException {
		if(this.trace) Trc.TRfcApiStart(this, "Flush and Listen");

		try {
			// ab_rfcend finishes the message; usebASXML is cleared whether or not it succeeds.
			RfcPut.ab_rfcend(this); // Doing it this way we don't need to call flush now!
		} 
		catch(RfcIoException ioEx) 
		{	if(this.trace) Trc.TRfcApiEnd("Flush and Listen", false); 
			throw new RfcException(ioEx);
		}
		finally
		{
			this.usebASXML = false;
		}
		if(this.trace) Trc.TRfcApiEnd("Flush and Listen", true);
	}

	public final void RfcGetData(IRfcParameter[] importing, IRfcParameter[] exporting, IRfcParameter[] changing, IRfcTable[] tables) throws RfcException {
		if(this.trace) Trc.TRfcApiStart(this, "RfcGetData");

		if(this.trace) Trc.TRfcGetData(this.hrfc, importing, changing, tables);

		// Conversion errors become RFC_CONVERSION and every other receive error becomes
		// RFC_FAILURE. The connection is left open in both cases.
		try {
			RfcRcv.ab_rfcreceive(this, importing, exporting, changing, tables);
		} 
		catch (RfcGetException getEx) {
			if(this.trace) Trc.TRfcApiEnd("RfcGetData", false);
			switch (getEx.getRc()) {
			case RfcGetErrorCode.RFCGET_ERROR_CONVERSION:
				throw new RfcException(RfcRc.RFC_CONVERSION, getEx.getMessage(), getEx.getErrorGroup(), this.hrfc, true, getEx);
			
			default:
				throw new RfcException(RfcRc.RFC_FAILURE, getEx.getMessage(), getEx.getErrorGroup(), this.hrfc, true, getEx);
			}
		}

		if(this.trace) Trc.TRfcApiEnd("RfcGetData", true);
	}

	public final byte[] RfcSncPartnerAclKey() throws RfcException {
		if(this.trace) Trc.TRfcApiStart(this, "RfcSncPartnerAclKey");
	
		this.RfcIsValidHandle();
	
		// A null key from the driver is reported as RFC_FAILURE.
		byte[] aclKey = this.getSncPartnerAclKey();
			
		if(aclKey == null) {
			throw new RfcException(RfcRc.RFC_FAILURE, "Could not get SNC Partner Acl key", RfcRc.RFC_ERROR_SYSTEM_FAILURE, this.hrfc, true);			
		}
	
		if(this.trace) Trc.TRfcApiEnd("RfcSncPartnerAclKey", true);
	
		return aclKey;
	}
	
	public final String RfcSncPartnerName() throws RfcException {	
		if(this.trace) Trc.TRfcApiStart(this, "RfcSncPartnerName");
		
		this.RfcIsValidHandle();
		
		// A null partner name from the driver is reported as RFC_FAILURE.
		String partnerName = this.getSncPartnerName();
		
		if(partnerName == null) {
			throw new RfcException(RfcRc.RFC_FAILURE, "Could not get SNC PartnerName", RfcRc.RFC_ERROR_SYSTEM_FAILURE, this.hrfc, true);			
		}
	
		if(this.trace) Trc.TRfcApiEnd("RfcSncPartnerName", true);
	
		return partnerName;
	}
	
	public final boolean RfcSncMode() throws RfcException {
		if(this.trace) Trc.TRfcApiStart(this, "RfcSncMode");
		
		this.RfcIsValidHandle();
		// The answer comes straight from the channel once the handle is valid.
		boolean sncMode = this.isSncMode();
			
		if(this.trace) Trc.TRfcApiEnd("RfcSncMode", true);
	
		return sncMode;
	}
	
	public final byte[] RfcGetClientId() throws RfcException {
		if(this.trace) Trc.TRfcApiStart(this, "RfcGetClientId");
	
		this.RfcIsValidHandle();
	
		// Tracing only; the stored passport is returned as it is and may be null or empty.
		if(this.trace) {
			if ((this.th_client_id != null) && (this.th_client_id.length != 0)) {
				Trc.ab_rfctrc("Got passport with length " + this.th_client_id.length + '\n');
				Trc.TRfcApiEnd("RfcGetClientID", true);
			}
			else {
				Trc.ab_rfctrc("No passport received " + this.hrfc + "\n");
				Trc.ab_rfctrc("<* RfcGetClientId [" + this.hrfc + "] *>\n");
			}
		}

		return this.th_client_id;
	}

	public final void RfcSetClientId(byte[] passport) throws RfcException {
		if(this.trace) Trc.TRfcApiStart(this, "RfcSetClientId");
	
		this.RfcIsValidHandle();
	
		// A null passport is rejected. An empty one is accepted but keeps the previous passport. A
		// non-empty array is stored by reference, not copied.
		if (passport == null) {
			throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "Passport is null", RfcRc.RFC_ERROR_PROGRAM, this.hrfc, false);
		}
		if ( passport.length > 0) {
			this.th_client_id = passport;
			if(this.trace) Trc.ab_rfctrc("Set passport with length " + passport.length + '\n');
		}

		// Clearing identified makes the next ab_rfcwrite run ab_rfcid again.
		this.identified = false;
		
		if(this.trace) Trc.TRfcApiEnd("RfcSetClientID", true);
	}

	public final void RfcRaiseErrorMessage(String exception, String errorMessage, String messageClass, char messageType, String messageNumber, String[] messageParameters) throws RfcException {
		if(this.trace) Trc.TRfcApiStart(this, "RfcRaiseErrorMessage");
		this.RfcIsValidHandle();

		// With a message class and number, the system message carries the given parameters, and a
		// non-null parameter array needs at least four entries. Otherwise, non-blank text that
		// differs from the exception name is sent as a generic message. RfcRaise always follows.
		if (messageClass != null && messageNumber != null) {
			if(this.trace) Trc.TRfcRaiseErrorMessage(this.hrfc, exception, messageClass, messageType, messageNumber, messageParameters);

			try {
				if(messageParameters == null)
					RfcPut.ab_RfcPutSyMsg(this, messageClass, messageType, messageNumber, null, null, null, null);
				else
					RfcPut.ab_RfcPutSyMsg(this, messageClass, messageType, messageNumber, messageParameters[0], messageParameters[1], messageParameters[2], messageParameters[3]);
			} catch (RfcIoException ioEx) {
				if(this.trace) Trc.TRfcApiEnd("RfcRaiseErrorMessage", false);
				throw new RfcException(ioEx);
			}
		} else if (errorMessage != null && errorMessage.trim().length() > 0 && !errorMessage.equalsIgnoreCase(exception)) {
			// split the message into four parts of at most 50 characters
			String[] messageParts = new String[4];
			// The text is cut into four parts of at most 50 characters. A 120-character message
			// gives parts of 50, 50, 20 and "", and anything beyond 200 characters is dropped.
			int erLen = errorMessage.length();
			for (int i = 0; i < 4; i++) {
				if (erLen > 50) {
					messageParts[i] = errorMessage.substring(0, 50);
					errorMessage = errorMessage.substring(50);
					erLen = errorMessage.length();
				} else {
					messageParts[i] = errorMessage;
					errorMessage = "";
					erLen = 0;
				}
			}

			// Free text is always sent with class "00", type 'E' and number "001".
			if(this.trace) Trc.TRfcRaiseErrorMessage(this.hrfc, exception, "00", 'E', "001", messageParts);

			try {
				RfcPut.ab_RfcPutSyMsg(this, "00", 'E', "001", messageParts[0], messageParts[1], messageParts[2], messageParts[3]);
			} catch (RfcIoException ioEx) {
				if(this.trace) Trc.TRfcApiEnd("RfcRaiseErrorMessage", false);
				throw new RfcException(ioEx);
			}
		}

		try {
			this.RfcRaise(exception);
		} catch(RfcException ex) {
			if(this.trace) Trc.TRfcApiEnd("RfcRaiseErrorMessage", false);
			throw ex;
		}

		if(this.trace) Trc.TRfcApiEnd("RfcRaiseErrorMessage", true);
	}

	public final void RfcRaise(String text) throws RfcException {
		if(this.trace) Trc.TRfcApiStart(this, "RfcRaise");
		this.RfcIsValidHandle();

		if(this.trace) Trc.TRfcRaise(this.hrfc, text);

		// Queues tag 1280 and the exception name, then ends the message. An I/O error closes the
		// connection before it is rethrown.
		try {
			RfcPut.ab_rfcput(this, 1280);
			RfcPut.ab_rfcput_string(this, 1025, text);
			RfcPut.ab_rfcend(this);
		} catch (RfcIoException ioEx) {
			this.ab_rfcclose();
			if(this.trace) Trc.TRfcApiEnd("RfcRaise", false);
			throw new RfcException(ioEx);
		}

		if(this.trace) Trc.TRfcApiEnd("RfcRaise", true);
	}
	
	/**
	 * Increments before returning, so the first id after a reset is 1.
	 */
	int getNextTableId() {
		this.dmCounter++;
		return this.dmCounter;
	}
	
	/**
	 * The first table id belonging to the current call.
	 */
	int getFirstTableId() {
		return this.dmStartCounter;
	}

	/**
	 * Static, shared by all handles, in seconds, with a default of 60.
	 */
	private static int m_clientConnectTimeout = 60;
	
	public static int getClientConnectTimeout() {
		return RfcIoOpenCntl.m_clientConnectTimeout;
	}
	
	public static void setClientConnectTimeout(int seconds) {
		RfcIoOpenCntl.m_clientConnectTimeout = seconds;
	}
		
}
