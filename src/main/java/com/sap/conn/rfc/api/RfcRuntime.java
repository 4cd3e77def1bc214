package com.sap.conn.rfc.api;

import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

/**
 * The settings and factories of the RFC engine: drivers, handles, accept parameters.
 */
public interface RfcRuntime {

  /** Sets the maximum number of conversations the CPIC layer keeps open at once. */
  void setCpicMaxConv(int maxConv);

  /**
   * Sets up the keep-alive of registered connections. With <code>timeoutFirst</code> false the
   * numbers are (period in seconds, timeout in milliseconds), otherwise (timeout in seconds, period
   * in seconds).
   */
  void setupRegKeepAlive(boolean on, boolean timeoutFirst, int first, int second);

  /** Sets the trace level of the CPIC layer and the file it writes to. */
  void setCpicTrace(int level, String fileName);

  /** Switches the RFC trace on or off for all handles. */
  void setRfcTrace(boolean on);

  /** Completes a new client handle: codepage, own release, delta management. */
  void initializeHandle(RfcIoOpenCntl cntl);

  /** Creates the driver for the connection type of the handle, or null if there is none. */
  RfcDriver createChannel(RfcIoOpenCntl cntl);

  /**
   * Accept parameters of a server, taken from <code>props</code>.
   */
  RfcAcceptInfo createAcceptInfo(Properties props);

  /**
   * Adjusts <code>props</code> of a client connection according to <code>type</code>.
   */
  void updateClientConnectionProperties(char type, Properties props);

  /**
   * @return the connect string (null if the GUI could not be started) and a message
   */
  String[] launchSapGui(RfcIoOpenCntl cntl, String startCommand, String sapGuiId, String systemID, int systemNr);

  /**
   * Fails with RfcException instead of returning an error count.
   */
  int getNumServerConnections(RfcAcceptInfo acceptInfo) throws RfcException;
}
