/*
 * Writes the outgoing side of an RFC call onto a connection control block as a sequence of
 * numbered records through RfcPut. ab_rfccxt2 runs the full sequence: RfcCallNew writes the
 * header, sendIsSuppliedInfo lists parameter names, then the parameter values are sent and
 * RfcCallEnd closes the call. ab_rfcbxt_withoutFlush sends only a marker record and the parameter
 * values, and does not end the call. Parameter values go either through a bASXML writer or as
 * classic records; in classic mode each table is sent LZ-compressed, trimmed or plain. Every
 * choice is driven by fields read from act_cntl: usebASXML, version, protocol, useDeltaManament,
 * rfc_uuid_set and trace.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.BasXMLWriter;
import com.sap.conn.jco.util.BasXMLOutputStream;
import com.sap.conn.rfc.api.BasXMLAware;
import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.data.ItStream;
import com.sap.conn.rfc.data.LZTable;
import com.sap.conn.rfc.exceptions.RfcIoErrorCode;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.IOException;

public abstract class RfcCall {

	/**
	 * Size limit in bytes (8192) for LZ compression, measured as row count times row length. A
	 * table at or below it is never LZ-compressed, and rfc_table falls back to another encoding.
	 */
	private static int COMPRESSION_MINIMUM_TABLE_SIZE = 8 * 1024;

	/**
	 * Picks bASXML from act_cntl.usebASXML alone, with no header version check, unlike ab_rfccxt2.
	 * RfcCallEnd is not called here, so the caller must finish the call.
	 */
	public static void ab_rfcbxt_withoutFlush(RfcIoOpenCntl act_cntl, IRfcParameter[] ddescr_imp, IRfcParameter[] ddescr_chn, IRfcTable[] tdescr)
		throws RfcIoException {

		RfcPut.ab_rfcput(act_cntl, 1280);

		if (act_cntl.rfc_uuid_set) {
			// send uuid
			RfcPut.ab_rfcput(act_cntl, 1300, act_cntl.rfc_uuid, act_cntl.rfc_uuid.length, 0);
			if (act_cntl.trace) {
				Trc.ab_rfctrc("UUID:  RfcBackNew sent the uuid to the partner:");
				Trc.ab_rfctrc(GUID.toString(act_cntl.rfc_uuid));
				Trc.ab_rfctrc("\n");
			}
		}

		if (act_cntl.usebASXML) {
			send_as_basxml(act_cntl, ddescr_imp, ddescr_chn, tdescr);
		} else {
			rfc_extdata(act_cntl, ddescr_imp, ddescr_chn, tdescr);
		}
	}

	/*
	* function       Send a table ( import, export or in changing )
	*
	* Parameter
	*
	*       *act_cntl      	Connection Control block
	*	Table					Table to be sent
	*
	*/
	public static void rfc_table(RfcIoOpenCntl act_cntl, IRfcTable table) throws RfcIoException {

		// The 8-byte table info holds the row length in bytes 0 to 3 and the row count in bytes 4
		// to 7, each converted by RfcUtilities.intToBytes.
		byte[] tabinfo = new byte[8];
		byte[] tmp = RfcUtilities.intToBytes(table.getRowLength());
		System.arraycopy(tmp, 0, tabinfo, 0, 4);
		tmp = RfcUtilities.intToBytes(table.getNumRows());
		System.arraycopy(tmp, 0, tabinfo, 4, 4);

		RfcPut.ab_rfcput(act_cntl, 770, tabinfo, tabinfo.length, 0);
		// Only the two low protocol bits count. LZ is tried first; if it fails, its bit is cleared
		// so that only the space bit decides between trimmed and plain rows.
		int compress = (act_cntl.protocol & 3);
		int rc = 0;
		if ((compress & RfcIoOpenCntl.RFCPROT_LZ_COMPRESSION) != 0) {
			rc = send_table_lz(act_cntl, table);
			// send_table_lz writes nothing before it returns 1, so falling back after a failure
			// never sends the rows twice.
			if (rc == 0) {
				return;
			}
			// fall through if table could not be sent compressed
			compress &= ~RfcIoOpenCntl.RFCPROT_LZ_COMPRESSION;
		}
		if ((compress & RfcIoOpenCntl.RFCPROT_SPACE_COMPRESSION) != 0) {
			send_table_space(act_cntl, table);
		} else {
			send_table(act_cntl, table, 771);
		}
	}

	private static int send_table_lz(RfcIoOpenCntl act_cntl, IRfcTable table) throws RfcIoException {

		int tsize = 0;
		IRfcTable lzTable = null;
		int rc = 0;

		tsize = table.getNumRows() * table.getRowLength();

		// Example: 100 rows of 80 bytes give 8000, which is at most 8192, so the method returns 1
		// and the rows go uncompressed; 200 rows of 80 bytes give 16000, which is compressed.
		if (tsize <= RfcCall.COMPRESSION_MINIMUM_TABLE_SIZE) {
			return 1;
		}

		lzTable = new LZTable("*LZ*");

		// A nonzero result means the rows could not be compressed into lzTable; nothing has been
		// written to the connection yet.
		rc = ItStream.compress(lzTable, table);
		if (rc != 0) {
			// we could not compress in place
			return 1;
		}

		// The compressed rows go out as 773 records, and an empty 774 record follows them.
		RfcCall.send_table(act_cntl, lzTable, 773);
		RfcPut.ab_rfcput(act_cntl, 774);

		return 0;
	}

	/**
	 * Sends one record per row with the given id, each carrying the full row bytes; a table with
	 * no rows sends nothing.
	 */
	private static void send_table(RfcIoOpenCntl act_cntl, IRfcTable table, int rfcid) throws RfcIoException {

		int i = 0;
		byte[] entry;

		for (i = 0; i < table.getNumRows(); i++) {
			entry = table.getBytes(i);
			RfcPut.ab_rfcput(act_cntl, rfcid, entry, entry.length, 0);
		}
	}

	// sends each row without its run of trailing repeated bytes, keeping one of them
	private static void send_table_space(RfcIoOpenCntl act_cntl, IRfcTable table) throws RfcIoException {

		int leng = table.getRowLength();
		int fill = table.getNumRows();
		int sendleng = 0;
		byte last_byte = 0;
		byte[] entry = null;
		for (int count = 0; count < fill; count++) {
			entry = table.getBytes(count);
			sendleng = 0;
			// Example: with row length 6 and bytes "AB" followed by four spaces, the scan finds
			// 'B' at j=1 and sets sendleng to 3, so "AB " is sent. If every byte in the row is the
			// same, the loop never breaks, sendleng stays 0 and becomes 1.
			last_byte = entry[leng - 1];
			for (int j = leng - 1; j >= 0; j--) {
				if (entry[j] != last_byte) {
					sendleng		 = j + 2;
					break;
				}
				last_byte = entry[j];
			}
			if (sendleng == 0) {
				sendleng = 1;
			}
			RfcPut.ab_rfcput(act_cntl, 772, entry, sendleng, 0);
		}
	}

	/*
	*	function			End Background RFC Call
	*
	*	Parameter
	*
	*	*act_cntl   	Connection Control Block
	*
	*/
	public static void RfcCallEnd(RfcIoOpenCntl act_cntl) throws RfcIoException {
		// ab_rfccxt2 calls this as its last step, after all parameter data has been sent.
		RfcPut.ab_rfcend(act_cntl);
	}

	/*
	*	function			Create new RFC call
	*
	*	Parameter
	*
	*	*act_cntl			Open control blocjk
	*	functionName		function name
	*
	*/

	private static void RfcCallNew(RfcIoOpenCntl act_cntl, String functionName, boolean usebASXML) throws RfcIoException {
		// The release string is fixed and goes as string record 11, ahead of the function name in
		// record 258.
		String saprel = "711";

		RfcPut.ab_rfcput(act_cntl, 1282);
	      
		RfcPut.ab_rfcput_string(act_cntl, 11, saprel);
		RfcPut.ab_rfcput_string(act_cntl, 258, functionName);

		// Record 823 is sent when delta management is off, or when bASXML is requested with header
		// version 4 or later. That second case is the same test ab_rfccxt2 uses to choose bASXML.
		if (!act_cntl.useDeltaManament || (usebASXML && act_cntl.version >= RfcIoOpenCntl.RFCHEADER_VERSION_4) ) {
			RfcPut.ab_rfcput(act_cntl, 823);
		}

		if (act_cntl.rfc_uuid_set) {
			// send uuid
			RfcPut.ab_rfcput(act_cntl, 1300, act_cntl.rfc_uuid, act_cntl.rfc_uuid.length, 0);
			if (act_cntl.trace) {
				Trc.ab_rfctrc("UUID:  RfcCallNew sent the uuid to the partner:");
				Trc.ab_rfctrc(GUID.toString(act_cntl.rfc_uuid));
				Trc.ab_rfctrc("\n");
			}
		}

		// The client id goes out only while the connection is not yet accepted.
		if (act_cntl.th_client_id != null && !act_cntl.accepted) {
			// send thix  handle
			RfcPut.ab_rfcput(act_cntl, 305, act_cntl.th_client_id, act_cntl.th_client_id.length, 0);
		}

	}

	/*
	*	function			Start normal RFC call with external data format.
	*
	*	Parameter
	*
	*	*act_cntl
	*	function
	*	ddescr_exp
	*	ddesrc_imp
	*	ddescr_chn
	*	tdescr
	*
	*/
	public static int ab_rfccxt2(
		RfcIoOpenCntl act_cntl,
		String function,
		IRfcParameter[] ddescr_exp,
		IRfcParameter[] ddesrc_imp,
		IRfcParameter[] ddescr_chn,
		IRfcTable[] tdescr,
		boolean usebASXML)
		throws RfcIoException {

		// Order: header, supplied-name list, data, end. The method always returns 0; failures
		// arrive as RfcIoException.
		RfcCallNew(act_cntl, function, usebASXML);

		sendIsSuppliedInfo(act_cntl, ddesrc_imp, ddescr_chn);

		// If bASXML is requested but the header version is below 4, the classic record format is
		// used instead.
		if (usebASXML && act_cntl.version >= RfcIoOpenCntl.RFCHEADER_VERSION_4) {
			send_as_basxml(act_cntl, ddescr_exp, ddescr_chn, tdescr);
		} else {
			rfc_extdata(act_cntl, ddescr_exp, ddescr_chn, tdescr);
		}

		RfcCallEnd(act_cntl);

		return 0;
	}

	private static void sendIsSuppliedInfo(RfcIoOpenCntl act_cntl, IRfcParameter[] exports, IRfcParameter[] changing) 
		throws RfcIoException {
			
		// Sends a 1298 marker, then one 517 string per name, exports first and changing after. A
		// null array adds no names, and no values are sent here.
		RfcPut.ab_rfcput(act_cntl, 1298);
		
		if (exports != null) {
			for(int i = 0; i < exports.length; i++) {
				RfcPut.ab_rfcput_string(act_cntl, 517, exports[i].getName());	
			}
		}
		if (changing != null) {
			for(int i = 0; i < changing .length; i++) {
				RfcPut.ab_rfcput_string(act_cntl, 517, changing [i].getName());	
			}
		}
	}	

	/*
	*	function	Send List of Parameters
	*				in bASXML format
	*
	*/
	private static int send_as_basxml(
			RfcIoOpenCntl act_cntl,
			IRfcParameter[] ddescr_exp,
			IRfcParameter[] ddescr_chn,
			IRfcTable[] tdescr)
			throws RfcIoException {

			try {
				
				// The connection's LZ protocol bit is passed to BasXMLOutputStream, which applies
				// it to the bASXML bytes.
				boolean enabledForConnection = (act_cntl.protocol & RfcIoOpenCntl.RFCPROT_LZ_COMPRESSION) != 0;
				BasXMLWriter w = new BasXMLWriter(new BasXMLOutputStream(act_cntl, enabledForConnection));

				// we have exporting parameters
				if (ddescr_exp != null) {
					for (int i = 0; i < ddescr_exp.length; i++) {
						// Exporting, changing and table parameters are written in that order.
						// Entries that are not BasXMLAware are skipped, and a warning is written
						// only when tracing.
						if (ddescr_exp[i] instanceof BasXMLAware)
							((BasXMLAware)ddescr_exp[i]).writebASXML(w);
						else {
							if (act_cntl.trace)
								Trc.ab_rfctrc("WARNING bASXML Writer: Ignoring import/export parameter " + ddescr_exp[i].getName() +
									" as it is not bASXML aware (" + ddescr_exp[i].getClass().getName()  + ")\n");
						}
					}
				}
				if (ddescr_chn != null) {
					for (int i = 0; i < ddescr_chn.length; i++) {
						if (ddescr_chn[i] instanceof BasXMLAware)
							((BasXMLAware)ddescr_chn[i]).writebASXML(w);
						else {
                            if (act_cntl.trace)
								Trc.ab_rfctrc("WARNING bASXML Writer: Ignoring changing parameter " + ddescr_chn[i].getName() +
									" as it is not bASXML aware (" + ddescr_chn[i].getClass().getName()  + ")\n");
						}
					}
				}
				if (tdescr != null) {
					for (int i = 0; i < tdescr.length; i++) {
						if (tdescr[i] instanceof BasXMLAware)
							((BasXMLAware)tdescr[i]).writebASXML(w);
						else {
                            if (act_cntl.trace)
								Trc.ab_rfctrc("WARNING bASXML Writer: Ignoring table parameter " + tdescr[i].getName() +
									" as it is not bASXML aware (" + tdescr[i].getClass().getName()  + ")\n");
						}
					}
				}
				// close is reached only if every write succeeded; an exception skips it.
				w.close();
			} 
			catch (RfcIoException rioe) {
				// An RfcIoException passes through unchanged, while any other IOException becomes
				// an internal error carrying its text.
				throw rioe;
			}
			catch (IOException ioe) {
				throw new RfcIoException(RfcIoErrorCode.RFCIO_ERROR_INTERNAL, "bASXML writer failed: " + ioe.toString());
			}
			return 0;
	}
	
	
	/*
	*	function	Send List of Parameters
	*				as 'normal' RFC Parameter
	*
	*/

	private static int rfc_extdata(
		RfcIoOpenCntl act_cntl,
		IRfcParameter[] ddescr_exp,
		IRfcParameter[] ddescr_chn,
		IRfcTable[] tdescr)
		throws RfcIoException {

		int i = 0;

		if (ddescr_exp != null) {

			//
			//	we have importing parameters
			//

			while (i < ddescr_exp.length) {
				// A parameter of type 42 is cast to IRfcComplexParameter and writes its own XML
				// stream. Any other parameter is sent as its name in record 513, followed by its
				// getBytes value in record 515.
				if (ddescr_exp[i].getType() == 42) {
					((IRfcComplexParameter)ddescr_exp[i]).sendXmlDataStream(act_cntl);
				} else {
					RfcPut.ab_rfcput_string(act_cntl, 513, ddescr_exp[i].getName());
					byte[] tmp = ddescr_exp[i].getBytes();
					RfcPut.ab_rfcput(act_cntl, 515, tmp, tmp.length, 0);
				}

				i++;
			}
		}

		if (ddescr_chn != null) {
			//
			//	we have changing parameters
			//

			i = 0;
			// Changing parameters are encoded exactly like the exporting ones and sent after them.
			while (i < ddescr_chn.length) {
				if (ddescr_chn[i].getType() == 42) {
					((IRfcComplexParameter)ddescr_chn[i]).sendXmlDataStream(act_cntl);
				} else {
					RfcPut.ab_rfcput_string(act_cntl, 513, ddescr_chn[i].getName());
					byte[] tmp = ddescr_chn[i].getBytes();
					RfcPut.ab_rfcput(act_cntl, 515, tmp, tmp.length, 0);
				}

				i++;
			}
		}

		if (tdescr != null) {
			//
			//	we have tables
			//
			for (i = 0; i < tdescr.length; i++) {
				RfcPut.ab_rfcput_string(act_cntl, 769, tdescr[i].getName());
				// With delta management, each table gets the next id from act_cntl.getNextTableId,
				// sent as 4 bytes in record 816 between the table name and the table body.
				if (act_cntl.useDeltaManament) {
					int tableId = act_cntl.getNextTableId();
					byte[] objIdBytes = RfcUtilities.intToBytes(tableId);
					RfcPut.ab_rfcput(act_cntl, 816, objIdBytes, objIdBytes.length, 0);
					if (act_cntl.trace)					
						Trc.ab_rfctrc("Send DELTA ID " + tableId + " for table " + tdescr[i].getName() + "\n");
				}
				rfc_table(act_cntl, tdescr[i]);
			}
		}
		return 0;
	}
}
