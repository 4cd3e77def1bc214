package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;

/**
 * One connection of a server, registered at the gateway and serving one conversation at a time.
 */
public class ServerConnection extends AbstractConnection {

    /**
     * Shared by all connections and incremented under the class lock, so IDs are unique in the
     * process: "1", "2", …
     */
    private static int connectionCounter = 0;

    private final DefaultServer server;
    private final String connectionId;
    final JCoMiddleware.Server middleware;

    /**
     * Time the application needed for the last request, in milliseconds.
     */
    long time_handle_request = 0;

    final AuthorizationData authData = new AuthorizationData();

    /**
     * Properties and throughput are taken from the server. The middleware is fetched once, at
     * construction.
     */
    ServerConnection(DefaultServer server) {
        this.server = server;
        this.properties = server.getProperties();
        this.throughput = server.getThroughput();
        this.middleware = JCoRuntimeFactory.getRuntime().getMiddlewareInstance().getServerInterface();
        synchronized (ServerConnection.class) {
            connectionId = Integer.toString(++connectionCounter);
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    DefaultServer getServer() {
        return server;
    }

    String getConnectionId() {
        return connectionId;
    }

    void setThroughput(DefaultThroughput throughput) {
        this.throughput = throughput;
    }

    /**
     * Registers this connection at the gateway.
     */
    void accept() throws JCoException {
        middleware.accept(this);
    }

    /**
     * Removes this connection from its server and closes it.
     */
    void disconnect() {
        middleware.disconnect(this);
        // After the middleware disconnect, the low four bits of the state are cleared and the
        // higher bits are kept.
        state &= ~0xf;
    }

    /**
     * Opens the monitoring records of a call; the middleware calls it when a throughput is set
     * or monitoring is on.
     */
    void beginCall() {
        int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        // Counts every call, also when no monitoring mode is on.
        callCounter++;
        if ((mode & JCoRuntime.MONITOR_JARM) != 0) {
            jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.JCoServer");
            if (jarm_monitor != null)
                jarm_monitor.startComponent("com.sap.conn.jco.JCoServer");
        }
        // A DSR record is opened only when the partner sent passport bytes. The monitor is created
        // once and reused for later calls; if createMonitor gives null, nothing is recorded.
        if ((mode & JCoRuntime.MONITOR_JDSR) != 0 && passport_bytes != null) {
            if (dsr_monitor == null)
                dsr_monitor = Dsr.createMonitor();
            if (dsr_monitor != null)
                dsr_monitor.openDsrRecord(getConnectionHandle(), 0, passport_bytes, start_time);
        }
    }

    /**
     * Closes the monitoring records opened by beginCall.
     */
    void endCall() {
        int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        // The activity timestamp is updated whatever the mode.
        last_active_timestamp = System.currentTimeMillis();
        // Sum reported to JARM, e.g. 1200 bytes sent plus 800 received gives 2000.
        long bytes = num_sent_bytes + num_received_bytes;
        if ((mode & JCoRuntime.MONITOR_JARM) != 0 && jarm_monitor != null) {
            jarm_monitor.setUser(attributes.getUser());
            jarm_monitor.endComponent(bytes);
            jarm_monitor.endRequest(bytes);
            // Cleared so a second endCall does nothing and the next beginCall gets a fresh request
            // monitor.
            jarm_monitor = null;
        }
        if ((mode & JCoRuntime.MONITOR_JDSR) != 0 && dsr_monitor != null && passport_bytes != null)
            dsr_monitor.closeDsrRecord(getConnectionHandle(), 0, rfm_name, time_total, time_middleware,
                                       (int)time_handle_request, num_sent_bytes, num_received_bytes);
    }

    MonitoredConnectionData getMonitoredData() {
        MonitoredConnectionData md = super.getMonitoredData();
        md.connType = MonitoredConnectionData.SERVER;
        // Empty strings stand in for a missing name or program ID.
        md.group = server.getServerName() != null ? server.getServerName() : "";
        md.application = server.getProgramID() != null ? server.getProgramID() : "";
        return md;
    }

    /**
     * The identity of the partner of the current session, as far as the connection tells it:
     * the SNC name and ACL key (type 0) or none (type 1), and an SSO ticket if one was sent.
     * Only the middleware sets it; the server's security handler reads it.
     */
    public static class AuthorizationData {

        /**
         * -1 means no data has been set, so isSNC is false. reset returns to this state.
         */
        private int type = -1;
        private byte[] aclKey = null;
        private String sncName = null;
        private String ssoTicket = null;

        void reset() {
            type = -1;
            aclKey = null;
            sncName = null;
            ssoTicket = null;
        }

        void setSSOTicket(String ticket) {
            ssoTicket = ticket;
        }

        void setAuthorizationData(int type, byte[] aclKey, String sncName) {
            this.type = type;
            // The array is stored as given, not copied; getSNCAclKey returns the same array.
            this.aclKey = aclKey;
            this.sncName = sncName;
        }

        /** Whether the partner was identified through SNC. */
        public boolean isSNC() {
            return type == 0;
        }

        public String getSNCName() {
            return sncName;
        }

        public byte[] getSNCAclKey() {
            return aclKey;
        }

        public String getSSOTicket() {
            return ssoTicket;
        }
    }
}
