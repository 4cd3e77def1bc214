package com.sap.conn.jco.util;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPut;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Sends a bASXML document over an RFC connection in items of up to 8 KB: BASXML_DATA for plain
 * bytes, or BASXML_COMPRESSED for bytes deflated without zlib header (as the parser inflates
 * them); closing writes the item BASXML_END without data.
 */
public class BasXMLOutputStream extends OutputStream {

	/** Item id of a piece of a plain bASXML document. */
	public static final int BASXML_DATA = 0x0213;
	/** Item id of a piece of a compressed bASXML document. */
	public static final int BASXML_COMPRESSED = 0x0214;
	/** Item id that ends a bASXML document. */
	public static final int BASXML_END = 0x0215;

	private final RfcIoOpenCntl cntl;
	private final Deflater deflater;
	private final byte[] buffer = new byte[8192];
	private final byte[] compressed;
	private int count = 0;
	private boolean closed = false;

	public BasXMLOutputStream(RfcIoOpenCntl cntl, boolean compress) {
		this.cntl = cntl;
		this.deflater = compress ? new Deflater(Deflater.DEFAULT_COMPRESSION, true) : null;
		this.compressed = compress ? new byte[8192] : null;
	}

	@Override
	public void write(int b) throws IOException {
		// A full buffer is sent only when one more byte arrives, so the last full buffer always
		// goes out at close.
		if (count == buffer.length)
			send(false);
		buffer[count++] = (byte) b;
	}

	private void send(boolean finish) throws IOException {
		if (deflater == null) {
			if (count > 0)
				RfcPut.ab_rfcput(cntl, BASXML_DATA, buffer, count, 0);
		} else {
			deflater.setInput(buffer, 0, count);
			if (finish)
				deflater.finish();
			// Without finish, deflate only until the input is taken in, as the deflater may hold
			// output back; with finish, until the last bytes are out.
			while (finish ? !deflater.finished() : !deflater.needsInput()) {
				int n = deflater.deflate(compressed);
				if (n > 0)
					RfcPut.ab_rfcput(cntl, BASXML_COMPRESSED, compressed, n, 0);
			}
		}
		count = 0;
	}

	@Override
	public void close() throws IOException {
		// A second close would use the ended deflater and send a second BASXML_END.
		if (closed)
			return;
		// The rest is deflated and sent before end() frees the deflater.
		send(true);
		if (deflater != null)
			deflater.end();
		RfcPut.ab_rfcput(cntl, BASXML_END);
		closed = true;
	}
}
