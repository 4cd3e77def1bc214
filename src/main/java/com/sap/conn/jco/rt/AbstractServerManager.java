package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.JCoServer;

/**
 * Gives out the servers of the runtime and keeps track of the running ones.
 */
public abstract class AbstractServerManager {

    /**
     * Package-private, so only classes in this package can subclass the manager.
     */
    AbstractServerManager() {
    }

    /**
     * Returns the server configured under the given name.
     */
    public abstract JCoServer getServer(String serverName) throws JCoException;
}
