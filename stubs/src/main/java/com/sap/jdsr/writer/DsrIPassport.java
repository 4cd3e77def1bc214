// Stand-in for the distributed statistics library's passport (com.sap.jdsr.writer), which cannot be had here.
package com.sap.jdsr.writer;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A passport that travels with a call to the partner system: the ID of the root context it was
 * created for, the ID of the connection and the number of the call on that connection.
 * getNetPassport gives it in its wire form: a version byte, the 16 bytes of the root context ID,
 * the 16 bytes of the connection ID and the 4-byte call counter (big endian).
 */
public class DsrIPassport {

	private static final byte VERSION = 1;
	private static final int ID_LENGTH = 16;

	private final byte[] rootContextId;
	private byte[] connectionId = new byte[ID_LENGTH];
	private int connectionCounter;

	public DsrIPassport() {
		UUID id = UUID.randomUUID();
		rootContextId = ByteBuffer.allocate(ID_LENGTH).putLong(id.getMostSignificantBits())
				.putLong(id.getLeastSignificantBits()).array();
	}

	/**
	 * True when the connection ID has the length of an ID and the counter is not negative.
	 */
	public boolean isValid() {
		return connectionId != null && connectionId.length == ID_LENGTH && connectionCounter >= 0;
	}

	public void setConnectionCounter(int counter) {
		connectionCounter = counter;
	}

	public void setConnectionIdBytes(byte[] id) {
		connectionId = id == null ? null : id.clone();
	}

	/**
	 * @throws IllegalStateException for a passport that is not valid
	 */
	public byte[] getNetPassport() {
		if (!isValid())
			throw new IllegalStateException("invalid passport");
		return ByteBuffer.allocate(1 + 2 * ID_LENGTH + 4).put(VERSION).put(rootContextId).put(connectionId)
				.putInt(connectionCounter).array();
	}
}
