package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.ServerConnection;
import com.sap.conn.rfc.driver.RfcTypeRegisterCpic;
import com.sap.conn.rfc.engine.DefaultRfcRuntime;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * Entry points of the RFC engine: open client handles, accept server handles, wait for requests
 * of registered server handles.
 */
public final class RfcApi {

  /** The runtime of the engine: the DefaultRfcRuntime created last. */
  public static RfcRuntime runtime = new DefaultRfcRuntime();

  /**
   * Not instantiable: every entry point is static.
   */
  private RfcApi() {
  }

  public static String RfcGetVersion() {
    return DefaultRfcRuntime.getVersion();
  }

  /**
   * Opens a client connection with the options and logs on.
   *
   * @throws RfcException group 101 for wrong options, 102 if the partner cannot be reached
   */
  public static RfcIoOpenCntl RfcOpen(RfcOptions options) throws RfcException {
    return RfcIoControl.ab_rfcopen(options);
  }

  /**
   * Registers a server handle for the connection <code>conn</code>; its first conversation is
   * taken by RfcListen.
   */
  public static RfcIoOpenCntl RfcAccept(RfcAcceptInfo acceptInfo, ServerConnection conn) throws RfcException {
    return RfcIoControl.ab_rfcaccept(acceptInfo, (Object) conn);
  }

  /**
   * Waits for a request on any registered server handle of this process.
   *
   * @param timeout milliseconds
   * @return 4 if a request is pending, 7 if none came within the timeout, 1 on error
   */
  public static int RfcWaitForCpicRequest(int timeout) {
    return RfcTypeRegisterCpic.waitForRequest(timeout);
  }

  /**
   * @return a registered server handle with a pending request (which is then claimed for the
   *         caller), or null if there is none
   */
  public static RfcIoOpenCntl RfcGetNextListener() {
    return RfcTypeRegisterCpic.getNextListener();
  }
}
