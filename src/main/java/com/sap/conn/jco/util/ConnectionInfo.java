/*
 * Copies the fields of an RfcIoOpenCntl handle into final fields at construction, so the snapshot
 * keeps the values of that moment even if the handle changes later. toString renders them as one
 * line of label and value pairs.
 */
package com.sap.conn.jco.util;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * A snapshot of an RFC connection of the middleware, for monitoring.
 */
public class ConnectionInfo {

	private final long handle;
	private final char role;
	private final boolean open;
	private final String destination;
	private final String partnerHost;
	private final String systemID;
	private final String client;
	private final String user;
	private final String conversationID;
	private final String functionName;

	/**
	 * Takes the values of the handle as they are now.
	 */
	public ConnectionInfo(RfcIoOpenCntl cntl) {
		handle = cntl.hrfc;
		role = cntl.rfc_role;
		// A handle counts as open only if it was opened or accepted and has not been closed since,
		// so a handle that was opened and then closed reads as closed.
		open = (cntl.opened || cntl.accepted) && !cntl.closed;
		destination = cntl.destination;
		partnerHost = cntl.target;
		systemID = cntl.sysid;
		client = cntl.mandt;
		user = cntl.userid;
		conversationID = cntl.getCPICConversationID();
		functionName = cntl.functionName;
	}

	@Override
	public String toString() {
		// A null field prints as the text null, because FastStringBuffer.append substitutes it.
		return new FastStringBuffer(160).append("handle ").append(handle).append(" role ").append(role)
				.append(open ? " open" : " closed").append(" destination ").append(destination)
				.append(" partner ").append(partnerHost).append(" system ").append(systemID)
				.append(" client ").append(client).append(" user ").append(user)
				.append(" conversation ").append(conversationID).append(" function ").append(functionName)
				.toString();
	}
}
