package com.sap.conn.rfc.api;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

/**
 * A parameter that travels as an XML stream (parameter type 42).
 */
public interface IRfcComplexParameter {

  /**
   * Sends the XML of this parameter over the connection; send failures come as RfcIoException.
   */
  void sendXmlDataStream(RfcIoOpenCntl act_cntl) throws RfcIoException;

  /** Called by the receiver before the first XML bytes of this parameter arrive. */
  void receiveXmlDataStarted();

  /** Called by the receiver with each piece of XML bytes. */
  void setXmlBytes(byte[] xmlBytes) throws RfcGetException;

  /** Called by the receiver after the last XML bytes of this parameter. */
  void receiveXmlDataFinished() throws RfcGetException;
}
