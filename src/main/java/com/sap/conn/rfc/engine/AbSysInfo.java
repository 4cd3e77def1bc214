package com.sap.conn.rfc.engine;

import java.net.InetAddress;
import java.nio.ByteOrder;

/**
 * Facts about this platform that go into the RFC headers: byte order, float format, code page,
 * host name and address, and the names of the header codes for traces.
 */
public class AbSysInfo {

	/**
	 * Taken from the JVM's native byte order; the code page and format codes below derive from it.
	 */
	public static boolean littleEndianPlatform = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

	/** Index into floatFormats: IEEE 754 in the platform's byte order. */
	static byte floatformat = littleEndianPlatform ? (byte) 1 : (byte) 2;

	/** Java keeps its characters in UTF-16, so the platform is a unicode one. */
	static boolean nonUnicodePlatform = false;

	/** The platform's code page: UTF-16 in the platform's byte order. */
	public static String charset = littleEndianPlatform ? "4103" : "4102";

	/**
	 * Host name of this machine, or "localhost" if the local host cannot be resolved.
	 */
	public static String host;

	static String ipAddress;

	/**
	 * Not assigned in this class and stays null.
	 */
	static String ipv6Address = null;

	/** Names of the integer format codes 1 (little endian) and 2 (big endian). */
	static String[] intFormats = { "unknown", "little endian", "big endian" };

	/** Names of the float format codes. */
	static String[] floatFormats = { "unknown", "IEEE little endian", "IEEE big endian" };

	/** Names of the compression codes of the RFC header (RfcIoOpenCntl.RFCHEADER_*). */
	static String[] compressionFormats = { "unknown", "no compression", "compressed", "encrypted",
		"compressed and encrypted", "no compression, unicode 2", "no compression, unicode 4" };

	/** Names of the conversion error behaviours (RfcIoOpenCntl.ignoreConvErr). */
	static String[] conversionErrorBehavior = { "abort", "ignore", "replace" };

	static {
		String name = "localhost";
		String address = "127.0.0.1";
		try {
			// getLocalHost may need a name lookup, so the first use of this class can block until
			// it answers.
			InetAddress local = InetAddress.getLocalHost();
			name = local.getHostName();
			address = local.getHostAddress();
		} catch (Exception ex) {
			// no name service: the loopback names stay
		}
		// Both values are set once, when the class is loaded.
		host = name;
		ipAddress = address;
	}
}
