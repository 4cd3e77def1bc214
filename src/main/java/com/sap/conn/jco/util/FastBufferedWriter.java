package com.sap.conn.jco.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * An unsynchronized buffered writer: characters are collected in a buffer of the given size and
 * passed to the underlying writer when the buffer is full, on flush and on close.
 */
public class FastBufferedWriter extends Writer {

	private Writer out;
	private char[] buffer;
	private int count;

	public FastBufferedWriter(OutputStreamWriter out, int size) {
		this.out = out;
		// A size below 1 becomes 1 so the full-buffer checks always make progress.
		this.buffer = new char[size < 1 ? 1 : size];
	}

	private void flushBuffer() throws IOException {
		if (out == null)
			throw new IOException("Writer closed");
		if (count > 0) {
			out.write(buffer, 0, count);
			count = 0;
		}
	}

	@Override
	public void write(int c) throws IOException {
		if (count == buffer.length)
			flushBuffer();
		buffer[count++] = (char)c;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Buffered characters go out first so the output keeps its order.
		if (len >= buffer.length) {
			// longer than the buffer: write through
			flushBuffer();
			out.write(cbuf, off, len);
			return;
		}
		if (len > buffer.length - count)
			flushBuffer();
		System.arraycopy(cbuf, off, buffer, count, len);
		count += len;
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		// Fills the buffer in chunks: size 8, count 6 and len 5 copy 2, flush, then copy 3.
		while (len > 0) {
			if (count == buffer.length)
				flushBuffer();
			int n = Math.min(len, buffer.length - count);
			str.getChars(off, off + n, buffer, count);
			count += n;
			off += n;
			len -= n;
		}
	}

	@Override
	public void flush() throws IOException {
		// After close, out is null, so flushBuffer throws IOException before out.flush is reached.
		flushBuffer();
		out.flush();
	}

	/**
	 * Writes the buffered characters and closes the underlying writer; closing twice does nothing.
	 */
	@Override
	public void close() throws IOException {
		if (out == null)
			return;
		try {
			flushBuffer();
			out.close();
		}
		finally {
			// Reset in finally, so a failed close still counts as closed and a second close
			// returns at once.
			out = null;
			buffer = null;
		}
	}
}
