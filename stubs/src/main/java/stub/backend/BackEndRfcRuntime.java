// Stand-in for the remote system's RFC layer: the back-end stand-in announces itself as an ABAP system ('3').
package stub.backend;

import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.engine.DefaultRfcRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * The engine's runtime, except that registered server handles say in their connection header
 * that they belong to an ABAP system (type '3'), as the system that the back-end stands in for
 * does. Client handles stay as they are. Created after the connector's runtime, it is the one the
 * engine uses.
 */
final class BackEndRfcRuntime extends DefaultRfcRuntime {

  static final char ABAP_SYSTEM = '3';

  @Override
  public RfcDriver createChannel(RfcIoOpenCntl cntl) {
    if (cntl.type == RfcIoOpenCntl.RFC_TYPE_REGISTER_CPIC)
      cntl.own_type = ABAP_SYSTEM;
    return super.createChannel(cntl);
  }
}
