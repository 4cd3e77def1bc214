package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.AbstractConnection;
import com.sap.conn.jco.util.ConnectionInfo;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The handles of this process: each RfcIoOpenCntl in use has a number (hrfc) under which it can
 * be looked up. Opens client handles, accepts server handles and restores saved client handles.
 */
public final class RfcIoControl {

	/**
	 * Guarded by synchronizing on the map itself; lastHandle changes only under the same lock.
	 */
	private static final Map<Long, RfcIoOpenCntl> handles = new HashMap<Long, RfcIoOpenCntl>();
	private static long lastHandle = 0L;
	private static final SecureRandom random = new SecureRandom();

	private RfcIoControl() {
	}

	/** A new handle in use, with a number of its own. */
	static RfcIoOpenCntl allocate() {
		RfcIoOpenCntl cntl = new RfcIoOpenCntl();
		synchronized (handles) {
			// Numbers start at 1 and are not reused. 0 stands for no handle, as ab_rfccntl and
			// RfcIsValidHandle treat it.
			cntl.hrfc = ++lastHandle;
			cntl.used = true;
			handles.put(cntl.hrfc, cntl);
		}
		return cntl;
	}

	/** @return the handle with this number, or null */
	public static RfcIoOpenCntl ab_rfccntl(long hrfc) {
		if (hrfc == 0L) return null;
		synchronized (handles) {
			return handles.get(hrfc);
		}
	}

	public static ConnectionInfo[] getConnectionsInfo() {
		List<RfcIoOpenCntl> list;
		synchronized (handles) {
			// The values are copied under the lock, so the ConnectionInfo objects are built
			// outside it.
			list = new ArrayList<RfcIoOpenCntl>(handles.values());
		}
		ConnectionInfo[] info = new ConnectionInfo[list.size()];
		for (int i = 0; i < info.length; i++) info[i] = new ConnectionInfo(list.get(i));
		return info;
	}

	/** The handle is no longer in use; its number is forgotten. */
	public static void release(RfcIoOpenCntl cntl) {
		synchronized (handles) {
			// The number is removed only if it still maps to this object. This must happen before
			// reset, which sets hrfc to 0.
			if (handles.get(cntl.hrfc) == cntl) handles.remove(cntl.hrfc);
		}
		cntl.reset();
		// reset leaves used alone, so it is cleared here.
		cntl.used = false;
	}

	/**
	 * Opens a client handle: checks the options, connects to the partner and logs on. With the logon
	 * check of the options the partner is called (RFC_PING), so that the logon is carried out at
	 * once.
	 *
	 * @throws RfcException group 101 for wrong options, 102 if the partner cannot be reached
	 */
	public static RfcIoOpenCntl ab_rfcopen(RfcOptions options) throws RfcException {
		// Options are checked before a number is taken, so wrong options leave no handle behind.
		options.checkParameters();
		RfcIoOpenCntl cntl = allocate();
		try {
			cntl.name = options.getDestination();
			cntl.destination = options.getDestination();
			cntl.rfc_role = 'C';
			switch (options.getType()) {
			case 'A':
				cntl.type = RfcIoOpenCntl.RFC_TYPE_DIRECT_CPIC;
				break;
			case 'V':
				cntl.type = RfcIoOpenCntl.RFC_TYPE_VMC_INTERNAL;
				break;
			default:
				cntl.type = RfcIoOpenCntl.RFC_TYPE_EXTERNAL_R3;
				break;
			}
			// This sets trace among other fields, so it must run before the first trace call.
			cntl.rfcio_setopt(options);
			if (cntl.trace) Trc.TRfcApiStart(cntl, "RfcOpen");
			cntl.target = options.getAshost();
			cntl.systnr = options.getSysnr();
			cntl.allocationType = options.getAllocationType();
			cntl.useDeltaManament = options.isDeltaManagementOn();
			// A fresh random 16-byte UUID, sent as item 1300 in the connection header.
			cntl.rfc_uuid = new byte[16];
			random.nextBytes(cntl.rfc_uuid);
			cntl.rfc_uuid_set = true;
			if (cntl.open_channel() != 0) {
				throw new RfcException(RfcRc.RFC_FAILURE, "Connection type " + options.getType() + " (" + Trc.rfctype(cntl.type) + ") is not supported",
						RfcRc.RFC_ERROR_PROGRAM, 0L, true);
			}
			int rc = cntl.channel.open(options);
			if (rc != 0) {
				throw new RfcException(RfcRc.RFC_FAILURE, cntl.channel.getMessage(), RfcRc.RFC_ERROR_COMMUNICATION, 0L, true);
			}
			// signon lets ab_rfccon send the password; opened lets the error path below abort the
			// channel.
			cntl.opened = true;
			cntl.signon = true;
			cntl.updateConvID();
			try {
				cntl.ab_rfccon();
			} catch (RfcIoException ioEx) {
				throw new RfcException(ioEx);
			}
			if (options.executeLogonCheck()) {
				cntl.RfcCallReceive("RFC_PING", null, null, null, null);
			}
			if (cntl.trace) Trc.TRfcApiEnd("RfcOpen", true);
			return cntl;
		} catch (RfcException ex) {
			if (cntl.trace) Trc.TRfcApiEnd("RfcOpen", false);
			// Only an opened channel is aborted; the handle is released on every failure.
			if (cntl.channel != null && cntl.opened) cntl.ab_rfcabort2();
			release(cntl);
			throw ex;
		}
	}

	/**
	 * Makes a server handle ready to take connections, for the connection reference
	 * <code>connRef</code> (the ServerConnection).
	 *
	 * @throws RfcException group 101 for wrong parameters, 102 if the gateway cannot be reached
	 */
	public static RfcIoOpenCntl ab_rfcaccept(RfcAcceptInfo info, Object connRef) throws RfcException {
		// Only these two info types have their parameters checked.
		if (info instanceof RfcRegisterInfo) ((RfcRegisterInfo) info).checkParameters();
		if (info instanceof RfcPlaybackInfo) ((RfcPlaybackInfo) info).checkParameters();
		RfcIoOpenCntl cntl = allocate();
		try {
			cntl.type = info instanceof RfcPlaybackInfo ? RfcIoOpenCntl.RFC_TYPE_PLAYBACK : RfcIoOpenCntl.RFC_TYPE_REGISTER_CPIC;
			cntl.setAcceptInfo(info);
			cntl.name = info.getDestination();
			cntl.rfc_role = 'S';
			cntl.accepted = true;
			cntl.own_rel = DefaultRfcRuntime.RELEASE;
			cntl.setCodepage(AbSysInfo.charset);
			cntl.connRef = connRef;
			if (cntl.trace) Trc.TRfcApiStart(cntl, "RfcAccept");
			if (cntl.open_channel() != 0) {
				throw new RfcException(RfcRc.RFC_FAILURE, "No driver for connection type " + Trc.rfctype(cntl.type), RfcRc.RFC_ERROR_INTERNAL, 0L, true);
			}
			int rc = cntl.channel.accept(info);
			if (rc != 0) {
				throw new RfcException(RfcRc.RFC_FAILURE, cntl.channel.getMessage(), RfcRc.RFC_ERROR_COMMUNICATION, 0L, true);
			}
			if (cntl.trace) Trc.TRfcApiEnd("RfcAccept", true);
			return cntl;
		} catch (RfcException ex) {
			if (cntl.trace) Trc.TRfcApiEnd("RfcAccept", false);
			// There is no channel abort here, since opened is never set on this path.
			release(cntl);
			throw ex;
		}
	}

	/**
	 * Accepts a handle that works on behalf of <code>orgCntl</code> (a playback of recorded calls).
	 *
	 * @return the handle, or null if it could not be made ready
	 */
	public static RfcIoOpenCntl ab_rfcaccept(RfcAcceptInfo info, RfcIoOpenCntl orgCntl) {
		try {
			return ab_rfcaccept(info, orgCntl == null ? null : orgCntl.getConnectionReference());
		} catch (RfcException ex) {
			// A failure is only traced, and the caller gets null.
			Trc.criticalTrace(orgCntl, "accept of a handle failed: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * A new client handle in the saved state, which takes over the saved connection.
	 */
	public static RfcIoOpenCntl restoreConnection(RfcConnectionState state, AbstractConnection conn) throws RfcException {
		RfcIoOpenCntl cntl = allocate();
		try {
			// restoreState sets connRef to null, so the connection is set after it.
			cntl.restoreState(state);
			cntl.connRef = conn;
			return cntl;
		} catch (RfcException ex) {
			release(cntl);
			throw ex;
		}
	}
}
