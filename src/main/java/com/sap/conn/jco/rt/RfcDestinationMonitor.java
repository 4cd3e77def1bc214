/*
 * Reports pool statistics for one destination ID by looking up the matching client pool in the
 * connection manager on every call, without caching it. Each getter delegates to that pool, or
 * returns 0 when there is no manager or no pool. Because each getter looks the pool up again, two
 * getters called in a row may describe different moments of the pool.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitor of one destination: reads the state of the connection pool that serves the
 * destination ID. Before the first call, when no pool exists yet, all counts are 0.
 */
public class RfcDestinationMonitor implements JCoDestinationMonitor {

    private final String destinationID;

    RfcDestinationMonitor(String destinationID) {
        // Rejected at once, so the lookups never search for a null ID.
        if (destinationID == null)
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "destination ID equals null is not allowed");
        this.destinationID = destinationID;
    }

    private ClientFactory getPool() {
        ConnectionManager manager = ConnectionManager.getConnectionManager();
        // A missing manager is treated exactly like a missing pool.
        return manager == null ? null : manager.getFactoryByDestinationID(destinationID);
    }

    public String getDestinationID() {
        return destinationID;
    }

    public long getLastActivityTimestamp() {
        ClientFactory pool = getPool();
        return pool == null ? 0 : pool.getLastActivityTimestamp();
    }

    public int getUsedConnectionCount() {
        ClientFactory pool = getPool();
        return pool == null ? 0 : pool.getNumUsed();
    }

    public int getPooledConnectionCount() {
        ClientFactory pool = getPool();
        return pool == null ? 0 : pool.getPooledConnectionCount();
    }

    public int getMaxUsedCount() {
        ClientFactory pool = getPool();
        return pool == null ? 0 : pool.getMaxUsed();
    }

    public int getPoolCapacity() {
        ClientFactory pool = getPool();
        return pool == null ? 0 : pool.getCapacity();
    }

    public int getPeakLimit() {
        ClientFactory pool = getPool();
        return pool == null ? 0 : pool.getPeakLimit();
    }

    public int getWaitingThreadCount() {
        ClientFactory pool = getPool();
        return pool == null ? 0 : pool.getNumWaitingThreads();
    }

    public List<? extends JCoConnectionData> getConnectionsData() {
        // A new list on each call; the pool adds its entries to it, and it stays empty when no
        // pool exists.
        List<MonitoredConnectionData> data = new ArrayList<MonitoredConnectionData>();
        ClientFactory pool = getPool();
        if (pool != null)
            pool.getMonitoredData(data);
        return data;
    }
}
