package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Gives the properties of a server by its name.
 */
public interface ServerDataProvider {

  /** The properties of the server named. */
  Properties getServerProperties(String serverName);
}
