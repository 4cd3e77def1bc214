package com.sap.conn.jco.util;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPut;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends the XML form of a deep parameter over an RFC connection: the bytes go out in items of up
 * to 8 KB with the id XML_DATA, closing writes the item XML_END without data.
 */
public class XRfcOutputStream extends OutputStream {

	/** Item id of a piece of an XML document. */
	public static final int XML_DATA = 0x0211;
	/** Item id that ends an XML document. */
	public static final int XML_END = 0x0212;

	private final RfcIoOpenCntl cntl;
	private final byte[] buffer = new byte[8192];
	private int count = 0;
	private int numBytes = 0;
	private boolean closed = false;

	public XRfcOutputStream(RfcIoOpenCntl cntl) {
		this.cntl = cntl;
	}

	public int getNumBytes() {
		return numBytes;
	}

	@Override
	public void write(int b) throws IOException {
		// Flushed before adding, so every XML_DATA item holds at most 8192 bytes and no empty item
		// is sent.
		if (count == buffer.length)
			flush();
		buffer[count++] = (byte) b;
		// Counts all bytes written, including those still in the buffer.
		numBytes++;
	}

	@Override
	public void flush() throws IOException {
		if (count > 0) {
			RfcPut.ab_rfcput(cntl, XML_DATA, buffer, count, 0);
			count = 0;
		}
	}

	@Override
	public void close() throws IOException {
		if (closed)
			return;
		// If this flush throws, closed stays false and XML_END has not been sent.
		flush();
		RfcPut.ab_rfcput(cntl, XML_END);
		// Set last, so XML_END goes out only once.
		closed = true;
	}
}
