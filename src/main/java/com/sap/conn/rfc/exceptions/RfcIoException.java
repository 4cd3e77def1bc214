/*
 * Carries an IO return code from RfcIoErrorCode as an IOException and derives an RFC error group
 * and its name from it. The constructor stores the code, runs processIoRC to fill group and key,
 * and by default writes toString to the critical trace. toString names the code via
 * getIoRcAsString, and RfcException and RfcGetException read code, group and key to build their
 * own values.
 */
package com.sap.conn.rfc.exceptions;

import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.rfc.engine.Trc;

import java.io.IOException;

public class RfcIoException extends IOException implements RfcIoErrorCode, RfcRc {

  private static final long serialVersionUID = 300012082005L;

  private int      ioRc;
  private int 	   errorGroup;
	/**
	 * errorGroup and key are always assigned together by processIoRC, so key is the name of
	 * errorGroup.
	 */
	private String   key;

	/**
   * Standard Exception for errors communicating over IO 
   * i.e. socket etc.
   * 
	 * @param iorc  IO related return code
	 * @param message text describing the error
	 */
  public RfcIoException(int iorc, String message) {
	  // This form always traces.
	  this(iorc, message, true);
  }

  public RfcIoException(int iorc, String message, boolean trace) {
    
    // Only null is replaced by "no message received"; an empty string is kept.
    super(message == null ? "no message received" : message);

    this.ioRc       = iorc;
		
		// processIoRC must follow the ioRc assignment, and the trace below reads ioRc through
		// toString.
		processIoRC();
		
		if(trace) Trc.criticalTrace(null, toString());
  }

	/**
	 * @return a string representation of this object
	 */
	public String toString() {
		// The text starts with a line break and ">RfcIoException:" and ends with "<" and a blank
		// line, which brackets the entry in trace output.
		FastStringBuffer buf = new FastStringBuffer(300);

		buf.append("\n>RfcIoException:");
		
		buf.append("\n    message: ");
		buf.append(getMessage());
		buf.append("\n    Return code: ");
		buf.append(getIoRcAsString());
		buf.append("(");
		buf.append(ioRc);
		buf.append(")");
		buf.append("<\n\n");
		
		return buf.toString();
	}
	
	/**
	 * @return iorcString as string
	 */
	public String getIoRcAsString() {
		// Cases use literal numbers equal to the RfcIoErrorCode constants. A code outside 0 to 33
		// is described by its number, so 40 gives "Unknown IORC return code 40".
		switch (ioRc) {
		case 0: return "RFCIO_O_K";
		case 1: return "RFCIO_ERROR_TOOLONG";
		case 2: return "RFCIO_ERROR_NOMEM";
		case 3: return "RFCIO_ERROR_INTERNAL";
		case 4: return "RFCIO_ERROR_NOHANDLE";
		case 5: return "RFCIO_ERROR_SYSERROR";
		case 6: return "RFCIO_ERROR_ALREADY_WAITING";
		case 7: return "RFCIO_ERROR_ENDREAD";
		case 8: return "RFCIO_ERROR_NO_DATA";
		case 9: return "RFCIO_ERROR_ILL_TYPE";
		case 10: return "RFCIO_ERROR_DEALLOCATED";
		case 11: return "RFCIO_ERROR_NO_WAIT";
		case 12: return "RFCIO_ERROR_NO_ABORT";
		case 13: return "RFCIO_ERROR_DRV_NAME";
		case 14: return "RFCIO_ERROR_DRV";
		case 15: return "RFCIO_ERROR_NO_BUFFER";
		case 16: return "RFCIO_ERROR_ILLEGAL_NAME";
		case 17: return "RFCIO_NO_DATA";
		case 18: return "RFCIO_NO_DRIVER";
		case 19: return "RFCIO_ERROR_SAPTEMU_TOO_MUCH";
		case 20: return "RFCIO_ERROR_SAPTEMU_ILLEGAL";
		case 21: return "RFCIO_ERROR_VERSION_MISMATCH";
		case 22: return "RFCIO_ERROR_RFCLG_INTERNAL";
		case 23: return "RFCIO_ERROR_CANCELLED";
		case 24: return "RFCIO_ERROR_BUSY";
		case 25: return "RFCIO_ERROR_CONVERSION";
		case 26: return "RFCIO_ERROR_CONVERSION_REPL";
    case 27: return "RFCIO_ERROR_MESSAGE";
    case 28: return "RFCIO_ERROR_SHM_PLUGIN";
    case 29: return "RFCIO_ERROR_DEALLOCATED_NORMAL";
    case 30: return "RFCIO_ERROR_TH_VMC";
    case 31: return "RFCIO_ERROR_IOCONTROL";
    case 32: return "RFCIO_ERROR_JAVA";
    case 33: return "RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR";
	default: return "Unknown IORC return code " + ioRc;
		}
	}

	public int getIoRc() { return ioRc; }
	

  public String getKey() {
    return key;
  }

  public int getErrorGroup() {
    return errorGroup;  
  }

  private void processIoRC() {
    // Example: RFCIO_ERROR_NOMEM (2) gives RFC_ERROR_RESOURCE. RFCIO_ERROR_TOOLONG (1) and other
    // unlisted codes fall to RFC_ERROR_SYSTEM_FAILURE, which RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR
    // also gets explicitly.
    switch(ioRc) {
      case RFCIO_ERROR_SYSERROR:
        errorGroup = RfcRc.RFC_ERROR_COMMUNICATION;
        key = "RFC_ERROR_COMMUNICATION";
        break;
      case RFCIO_ERROR_NO_DATA:
        errorGroup = RfcRc.RFC_ERROR_PROTOCOL;
        key = "RFC_ERROR_PROTOCOL";
        break; 
      case RFCIO_ERROR_NOMEM:
        errorGroup = RfcRc.RFC_ERROR_RESOURCE;
        key = "RFC_ERROR_RESOURCE";
        break;
      case RFCIO_ERROR_RFCLG_INTERNAL:
      case RFCIO_ERROR_DEALLOCATED_NORMAL:
      case RFCIO_ERROR_DEALLOCATED:
    	  errorGroup = RfcRc.RFC_ERROR_COMMUNICATION;
        key = "RFC_ERROR_COMMUNICATION";
        break;
      case RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR:
        errorGroup = RfcRc.RFC_ERROR_SYSTEM_FAILURE;
        key = "RFC_ERROR_SYSTEM_FAILURE";
        break;
      case RFCIO_ERROR_BUSY:
     	errorGroup = RfcRc.RFC_ERROR_BUSY;
        key = "RFC_ERROR_BUSY";
     	break;
      case RFCIO_ERROR_CANCELLED:
  	    errorGroup = RfcRc.RFC_ERROR_CANCELLED;
        key = "RFC_ERROR_CANCELLED";
  	    break;
      default:
        errorGroup = RfcRc.RFC_ERROR_SYSTEM_FAILURE;
        key = "RFC_ERROR_SYSTEM_FAILURE";
    }
  }
}
