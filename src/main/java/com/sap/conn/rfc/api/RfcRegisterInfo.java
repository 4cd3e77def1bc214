/*
 * Extends the accept parameters with gateway, router and SNC settings. setProperties reads them
 * after the base class has set destination and trace. checkParameters must run after that, to
 * reject a missing program ID, gateway host or gateway service, or an unusable SNC quality.
 * toString appends the trace flag to the parameter string.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

/**
 * Parameters of a server program that registers at a gateway under a program ID.
 */
public class RfcRegisterInfo extends RfcAcceptInfo {

  private String programID;
  private String gatewayHost;
  private String gatewayService;
  private String sapRouter;
  private boolean snc;
  private String sncMyName;
  private String sncLibrary;
  /**
   * Default quality of protection, kept when no snc_qop property is given; -1 marks a value that
   * could not be parsed.
   */
  private int sncQuality = 8;

  @Override
  public void setProperties(Properties props) {
    super.setProperties(props);
    // The program ID is read again here, whether or not the base class used it as the destination.
    programID = JCoRuntime.findProperty("jco.server.progid", props);
    gatewayHost = JCoRuntime.findProperty("jco.server.gwhost", props);
    gatewayService = JCoRuntime.findProperty("jco.server.gwserv", props);
    sapRouter = JCoRuntime.findProperty("jco.server.saprouter", props);
    snc = JCoRuntime.toBoolean(JCoRuntime.findProperty("jco.server.snc_mode", props));
    sncMyName = JCoRuntime.findProperty("jco.server.snc_myname", props);
    sncLibrary = JCoRuntime.findProperty("jco.server.snc_lib", props);
    String qop = JCoRuntime.findProperty("jco.server.snc_qop", props);
    if (qop != null) {
      try {
        // Trimming lets a padded value such as " 9 " parse as 9.
        sncQuality = Integer.parseInt(qop.trim());
      } catch (NumberFormatException e) {
        // A non-numeric snc_qop such as "high" becomes -1, which checkParameters rejects only when
        // SNC is on.
        sncQuality = -1;
      }
    }
  }

  /**
   * @throws RfcException (group 101) if program ID, gateway host or gateway service is missing
   */
  public void checkParameters() throws RfcException {
    // The checks run in this order, so only the first missing value is reported.
    if (programID == null || programID.length() == 0) {
      throw new RfcException(19, "'progid' missing", 101, 0L, true);
    }
    if (gatewayHost == null || gatewayHost.length() == 0) {
      throw new RfcException(19, "'gwhost' missing", 101, 0L, true);
    }
    if (gatewayService == null || gatewayService.length() == 0) {
      throw new RfcException(19, "'gwserv' missing", 101, 0L, true);
    }
    if (snc && sncQuality == -1) {
      throw new RfcException(19, "'snc_qop' missing or invalid", 101, 0L, true);
    }
  }

  public String getSAPRouter() {
    return sapRouter;
  }

  public boolean usesSNC() {
    return snc;
  }

  public String getGatewayHost() {
    return gatewayHost;
  }

  public String getProgramID() {
    return programID;
  }

  public String getGatewayService() {
    return gatewayService;
  }

  public String getSNCMyName() {
    return sncMyName;
  }

  public String getSNCLibrary() {
    return sncLibrary;
  }

  public int getSNCQuality() {
    return sncQuality;
  }

  public String toParametersString() {
    StringBuilder buf = new StringBuilder(128);
    buf.append("PROGID=").append(programID).append(" GWHOST=").append(gatewayHost).append(" GWSERV=").append(gatewayService);
    if (sapRouter != null) buf.append(" SAPROUTER=").append(sapRouter);
    // SNC details appear only when snc_mode is on, and a quality of -1 then prints as SNC_QOP=-1.
    if (snc) buf.append(" SNC_MODE=1 SNC_QOP=").append(sncQuality);
    return buf.toString();
  }

  @Override
  public String toString() {
    return toParametersString() + (trace ? " TRACE=1" : "");
  }
}
