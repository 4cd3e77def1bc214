package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcRc;

/**
 * Parameters of a playback handle: the table whose rows hold the recorded calls.
 */
public class RfcPlaybackInfo extends RfcAcceptInfo {

	public ARFCSDATA itab_h;

	/**
	 * Checked before playback starts, so a handle without its table of recorded calls fails here
	 * and not partway through.
	 */
	public void checkParameters() throws RfcException {
		if (itab_h == null) {
			throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "no data table to play back", RfcRc.RFC_ERROR_PROGRAM, 0L, true);
		}
	}
}
