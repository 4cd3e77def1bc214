package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the running servers by their group key and runs the dispatcher thread, which waits for
 * requests on the connections of all running servers and queues each request at its server.
 */
public class DefaultServerManager extends AbstractServerManager {

    /**
     * Time in milliseconds the dispatcher waits for a request before it looks at the servers'
     * connections again.
     */
    static final int DISPATCH_WAIT_TIME = 1000;

    /**
     * A LinkedHashMap keeps servers in the order they were added, so the dispatcher and
     * getServerIDs walk them in that order. The map holds one server per group key.
     */
    private final Map<String, DefaultServer> runningServers = new LinkedHashMap<String, DefaultServer>();
    private Thread dispatcherThread = null;

    DefaultServerManager() {
    }

    public JCoServer getServer(String serverName) throws JCoException {
        return ((DefaultJCoRuntime)JCoRuntimeFactory.getRuntime()).getServerFactory().getServer(serverName);
    }

    /**
     * Servers are the same group when they register with the same program ID at the same
     * gateway.
     */
    static String computeGroupKey(Properties properties) {
        StringBuilder key = new StringBuilder();
        // Example: host "h", service "3300" and program ID "P" give "h|3300|P". A missing property
        // becomes empty, as in "||P".
        key.append(properties.getProperty("jco.server.gwhost", "")).append('|');
        key.append(properties.getProperty("jco.server.gwserv", "")).append('|');
        key.append(properties.getProperty("jco.server.progid", ""));
        return key.toString();
    }

    synchronized boolean isAvailable(String groupKey) {
        return runningServers.containsKey(groupKey);
    }

    /**
     * Registers a server when its first worker starts; the dispatcher is started with the first
     * running server.
     */
    synchronized void addServer(DefaultServer server) {
        runningServers.put(server.getServerKey(), server);
        // The dispatcher clears dispatcherThread under this same lock when the map becomes empty.
        // A server added after that therefore starts a new thread and is never left without a
        // dispatcher.
        if (dispatcherThread == null) {
            dispatcherThread = new Thread(new Runnable() {
                public void run() {
                    dispatch();
                }
            }, "JCoServerDispatcher");
            dispatcherThread.setDaemon(true);
            dispatcherThread.start();
        }
    }

    /**
     * Called when the last worker of a stopping server has ended: the server closes its
     * connections and leaves the list of running servers.
     */
    void releaseServer(DefaultServer server) {
        synchronized (this) {
            // The entry is removed only if it is this very server. A newer server stored under the
            // same key by addServer stays registered.
            if (runningServers.get(server.getServerKey()) == server)
                runningServers.remove(server.getServerKey());
        }
        // destroy runs outside the lock, so closing connections does not block other manager
        // calls.
        server.destroy();
    }

    synchronized List<String> getServerIDs() {
        List<String> ids = new ArrayList<String>();
        for (DefaultServer server : runningServers.values())
            ids.add(server.getServerName());
        return ids;
    }

    synchronized JCoServerMonitor getServerMonitor(String serverID) {
        for (DefaultServer server : runningServers.values()) {
            // A null serverID matches no server and gives null.
            if (serverID != null && serverID.equals(server.getServerName()))
                return server.getMonitor();
        }
        return null;
    }

    /**
     * Checks the settings at the gateway without keeping a registration.
     */
    void getNumServerConnections(Properties properties) throws JCoException {
        JCoRuntimeFactory.getRuntime().getMiddlewareInstance().getDispatcherInterface().getNumServerConnections(properties);
    }

    void getMonitoredData(List<MonitoredConnectionData> monitoredData) {
        for (DefaultServer server : copyOfRunningServers())
            server.getMonitoredData(monitoredData);
    }

    private synchronized List<DefaultServer> copyOfRunningServers() {
        return new ArrayList<DefaultServer>(runningServers.values());
    }

    /**
     * The dispatcher loop. It ends when no server is running any more.
     */
    private void dispatch() {
        JCoMiddleware.Dispatcher dispatcher = JCoRuntimeFactory.getRuntime().getMiddlewareInstance().getDispatcherInterface();
        while (true) {
            List<DefaultServer> servers;
            synchronized (this) {
                if (runningServers.isEmpty()) {
                    dispatcherThread = null;
                    return;
                }
                // This is a snapshot of the servers, so the connection adjustments and the wait of
                // up to DISPATCH_WAIT_TIME run without holding the lock that addServer and
                // releaseServer need.
                servers = new ArrayList<DefaultServer>(runningServers.values());
            }
            try {
                // reopens connections that were closed or could not be opened
                for (DefaultServer server : servers)
                    server.adjustConnectionCount();
                // Only a result of 1 drains the queued listeners. Any other result goes straight
                // to the next round.
                if (dispatcher.waitForRequest(DISPATCH_WAIT_TIME) == 1) {
                    ServerConnection conn;
                    while ((conn = dispatcher.getNextListener()) != null)
                        conn.getServer().dispatch(conn);
                }
            } catch (Throwable th) {
                // Every Throwable is traced and the loop goes on, so one failing server does not
                // end dispatching for the others.
                Trace.fireTraceCritical("[JCoAPI] exception in the server dispatcher", th);
            }
        }
    }
}
