/*
 * Copies a client handle's connection settings, partner data, flags and counters into
 * package-level fields in one pass of the constructor. The byte-array ids are cloned, and the
 * channel's own state is kept beside them so that a restored handle can take over the
 * conversation.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.RfcConnectionState;

/**
 * The state of a client handle, taken by RfcIoOpenCntl.getRfcConnectionState and given back to
 * RfcIoOpenCntl.restoreState.
 */
public class RfcClientConnectionState implements RfcConnectionState {

	int type;
	String destination;
	String communication_cp;
	char partner_type;
	String partner_rel;
	String kernel_rel;
	byte version;
	byte intformat;
	byte floatformat;
	byte compression;
	String charset;
	String sysid;
	int protocol;
	String target;
	String mandt;
	String lang;
	String userid;
	String alias_user;
	String systnr;
	boolean trace;
	boolean snc;
	byte allocationType;
	boolean input;
	boolean output;
	boolean identified;
	byte pcs;
	byte real_pcs;
	byte ignoreConvErr;
	boolean rfc_uuid_set;
	int access_counter;
	int dmCounter;
	int dmStartCounter;
	byte[] th_client_id;
	byte[] rfc_uuid;
	/** the state of the channel, so that its conversation can be taken over */
	RfcConnectionState driverState;

	/**
	 * All fields are read once here and never refreshed, so the snapshot shows the handle as it
	 * was at this call.
	 */
	RfcClientConnectionState(RfcIoOpenCntl cntl) {
		type = cntl.type;
		destination = cntl.destination;
		communication_cp = cntl.getCommunicationCodepage();
		partner_type = cntl.partner_type;
		partner_rel = cntl.partner_rel;
		kernel_rel = cntl.kernel_rel;
		version = cntl.version;
		intformat = cntl.intformat;
		floatformat = cntl.floatformat;
		compression = cntl.compression;
		charset = cntl.charset;
		sysid = cntl.sysid;
		protocol = cntl.protocol;
		target = cntl.target;
		mandt = cntl.mandt;
		lang = cntl.lang;
		userid = cntl.userid;
		alias_user = cntl.alias_user;
		systnr = cntl.systnr;
		trace = cntl.trace;
		snc = cntl.snc;
		allocationType = cntl.allocationType;
		input = cntl.input;
		output = cntl.output;
		identified = cntl.identified;
		pcs = cntl.pcs;
		real_pcs = cntl.real_pcs;
		ignoreConvErr = cntl.ignoreConvErr;
		rfc_uuid_set = cntl.rfc_uuid_set;
		access_counter = cntl.access_counter;
		dmCounter = cntl.dmCounter;
		dmStartCounter = cntl.dmStartCounter;
		// Cloned so that later changes to the handle's arrays do not reach the snapshot; a null id
		// stays null.
		th_client_id = cntl.th_client_id == null ? null : cntl.th_client_id.clone();
		rfc_uuid = cntl.rfc_uuid == null ? null : cntl.rfc_uuid.clone();
		// Null when the handle has no channel, and also when the channel cannot be taken over,
		// because the base driver's getState returns null.
		driverState = cntl.channel == null ? null : cntl.channel.getState();
	}
}
