package com.sap.conn.jco.rt;

import com.sap.conn.jco.monitor.JCoConnectionData;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the monitoring data of all client connections in the pools and of all connections of
 * the running servers.
 */
public class ConnectionMonitor {

    ConnectionMonitor() {
    }

    /**
     * Client pool data comes first, then server data. Without a manager, no client data is added.
     * Only a DefaultServerManager contributes server data. A new list is returned on each call.
     */
    public List<? extends JCoConnectionData> getConnectionsData() {
        List<MonitoredConnectionData> data = new ArrayList<MonitoredConnectionData>();
        ConnectionManager manager = ConnectionManager.getConnectionManager();
        if (manager != null)
            manager.getMonitoredData(data);
        AbstractServerManager serverManager = JCoRuntime.getJCoServerManager();
        if (serverManager instanceof DefaultServerManager)
            ((DefaultServerManager)serverManager).getMonitoredData(data);
        return data;
    }
}
