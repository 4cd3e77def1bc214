/*
 * Return codes of the get layer, 0 to 14 and then 19 to 21. RfcGetException derives error groups
 * from them, and RfcException.rfcGetToRc maps them to RFC return codes, sending unlisted ones such
 * as 21 to RFC_FAILURE.
 */
package com.sap.conn.rfc.exceptions;

public interface RfcGetErrorCode {

  public static final int 
    RFCGET_O_K                    = 0,
    RFCGET_ERROR_NOHANDLE         = 1,
    RFCGET_ERROR_FORMAT           = 2,
    RFCGET_ERROR_READ             = 3,
    RFCGET_ERROR_ENDCHECK         = 4,
    RFCGET_ERROR_NESTING          = 5,
    RFCGET_ERROR_TREE             = 6,
    RFCGET_ERROR_MESSAGE          = 7,
    RFCGET_ERROR_EXCEPTION        = 8,
    RFCGET_CALL_BACK              = 9,
    RFCGET_EVENT                  = 10,
    RFCGET_CLOSED                 = 11,
    RFCGET_MEMORY_INSUFFICIENT    = 12,
    RFCGET_INVALID_PARAMETER      = 13,
    RFCGET_ERROR_CONVERSION       = 14,
    RFCGET_INVALID_PROTOCOL       = 19,
    RFCGET_HANDLE_NOT_REFERENCED  = 20,
    RFCGET_CLOSED_DUMP            = 21;
}
