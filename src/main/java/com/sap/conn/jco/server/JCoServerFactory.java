package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.rt.JCoRuntime;

/**
 * Gives the servers by name, configured by the runtime's server data provider (by default the file
 * <code>&lt;name&gt;.jcoServer</code> in <code>jco.destinations.dir</code>).
 */
public final class JCoServerFactory {

  /**
   * Only the static lookup is offered; no instances are made.
   */
  private JCoServerFactory() {
  }

  /** The same instance for a name as long as its configuration does not change. */
  public static JCoServer getServer(String serverName) throws JCoException {
    // The runtime's server manager resolves the configuration for the name.
    return JCoRuntime.getJCoServerManager().getServer(serverName);
  }
}
