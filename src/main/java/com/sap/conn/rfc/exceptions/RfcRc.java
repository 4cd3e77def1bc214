/*
 * Integer codes of two kinds: RFC return codes 0 to 23, named by RfcException.getRcAsString, and
 * error groups 101 to 110, named by RfcException's getKey. The two ranges do not overlap.
 * RfcGetException and RfcIoException implement this interface, which makes the constants members
 * of those classes.
 */
package com.sap.conn.rfc.exceptions;

public interface RfcRc {

public static final int RFC_OK                    = 0 ;
public static final int RFC_FAILURE               = 1 ;
public static final int RFC_EXCEPTION             = 2 ;
public static final int RFC_SYS_EXCEPTION         = 3 ;
public static final int RFC_CALL                  = 4 ;
public static final int RFC_INTERNAL_COM          = 5 ;
public static final int RFC_CLOSED                = 6 ;
public static final int RFC_RETRY                 = 7 ;
public static final int RFC_NO_TID                = 8 ;
public static final int RFC_EXECUTED              = 9 ;
public static final int RFC_SYNCHRONIZE           = 10 ;
public static final int RFC_MEMORY_INSUFFICIENT   = 11 ;
public static final int RFC_VERSION_MISMATCH      = 12 ;
public static final int RFC_NOT_FOUND             = 13 ;
public static final int RFC_CALL_NOT_SUPPORTED    = 14 ;
public static final int RFC_NOT_OWNER             = 15 ;
public static final int RFC_NOT_INITIALIZED       = 16 ;
public static final int RFC_SYSTEM_CALLED         = 17 ;
public static final int RFC_INVALID_HANDLE        = 18 ;
public static final int RFC_INVALID_PARAMETER     = 19 ;
/**
 * RFC_CANCELED (20) is a return code, while RFC_ERROR_CANCELLED (109) is a group. RfcIoException
 * assigns that group for RFCIO_ERROR_CANCELLED, yet rfcIOtoRC turns that IO code into RFC_FAILURE,
 * not 20.
 */
public static final int RFC_CANCELED              = 20 ;
public static final int RFC_CONVERSION            = 21 ;
public static final int RFC_INVALID_PROTOCOL      = 22 ;
public static final int RFC_TIMEOUT               = 23 ;

/**
 * Error groups: getKey returns each constant's own name for these ten values, and "UNKNOWN_" plus
 * the number for anything else.
 */
public static final int RFC_ERROR_PROGRAM                 = 101;
public static final int RFC_ERROR_COMMUNICATION           = 102;
public static final int RFC_ERROR_LOGON_FAILURE           = 103;
public static final int RFC_ERROR_SYSTEM_FAILURE          = 104;
public static final int RFC_ERROR_APPLICATION_EXCEPTION   = 105;
public static final int RFC_ERROR_RESOURCE                = 106;
public static final int RFC_ERROR_PROTOCOL                = 107;
public static final int RFC_ERROR_INTERNAL                = 108;
public static final int RFC_ERROR_CANCELLED               = 109;
public static final int RFC_ERROR_BUSY                    = 110;
}
