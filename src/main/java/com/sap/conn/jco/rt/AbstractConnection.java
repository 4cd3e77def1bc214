package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.util.Properties;

/**
 * Common part of client and server connections: the RFC handle, the attributes read from it, the
 * state bits and the data collected for monitoring.
 */
public abstract class AbstractConnection implements Cloneable, ConnectionAttributes.CPICBasedConnection {

    /**
     * Bit 2: connected, bit 4: in use, bit 8: accepted (server); the higher bits belong to the
     * subclasses.
     */
    byte state = 0;

    RfcIoOpenCntl rfcHandle = null;
    ConnectionAttributes attributes = new ConnectionAttributes(this);
    Properties properties = null;
    DefaultThroughput throughput = null;

    String sessionId = null;
    String rfm_name = null;
    byte[] passport_bytes = null;

    long start_time = 0;
    long last_active_timestamp = System.currentTimeMillis();
    long time_total = 0;
    long time_middleware = 0;
    long num_sent_bytes = 0;
    long num_received_bytes = 0;
    int callCounter = 0;

    long threadId = 0;
    String threadName = null;
    String threadAction = null;

    Jarm.Monitor jarm_monitor = null;
    Dsr dsr_monitor = null;

    AbstractConnection() {
    }

    long getConnectionHandle() {
        // Reads the field once, so the null check and the access use the same handle even if
        // hideConnection clears the field in between.
        RfcIoOpenCntl handle = rfcHandle;
        return handle == null ? 0L : handle.hrfc;
    }

    /**
     * A connection is valid while it holds an RFC handle and is marked as connected.
     */
    boolean isValid() {
        return rfcHandle != null && (state & 2) != 0;
    }

    byte getState() {
        return state;
    }

    public String getConversationID() {
        RfcIoOpenCntl handle = rfcHandle;
        // Same single read as in getConnectionHandle; a connection without a handle reports no
        // conversation ID.
        return handle == null ? null : handle.getCPICConversationID();
    }

    /**
     * Returns a copy that takes over the RFC handle and the state; this connection keeps no
     * handle afterwards.
     */
    AbstractConnection hideConnection() {
        AbstractConnection hidden;
        try {
            // A shallow copy: the clone shares attributes, properties, throughput and the monitors
            // with this object.
            hidden = (AbstractConnection)super.clone();
        } catch (CloneNotSupportedException ex) {
            // Cannot happen while the class implements Cloneable.
            throw new InternalError(ex.toString());
        }
        // Cleared only after cloning, so the handle moves to the copy instead of being lost;
        // isValid is false here from now on.
        rfcHandle = null;
        return hidden;
    }

    void restore(ClientConnectionState connectionState) throws JCoException {
        state = connectionState.getState();
        callCounter = connectionState.getCallCounter();
        last_active_timestamp = connectionState.getLastActiveTimestamp();
        throughput = connectionState.getThroughput();
    }

    ClientConnectionState store(ClientConnectionState connectionState) throws JCoException {
        connectionState.setState(state);
        connectionState.setCallCounter(callCounter);
        connectionState.setLastActiveTimestamp(last_active_timestamp);
        connectionState.setThroughput(throughput);
        return connectionState;
    }

    MonitoredConnectionData getMonitoredData() {
        MonitoredConnectionData md = new MonitoredConnectionData();
        // Read once, so the checks and the reads below use the same attributes object.
        ConnectionAttributes attr = attributes;
        if (attr != null && !attr.isInitial()) {
            md.abapClient = attr.getClient();
            md.abapHost = attr.getPartnerHost();
            md.abapSID = attr.getSystemID();
            md.abapUser = attr.getUser();
            md.abapLanguage = attr.getLanguage();
        }
        md.convId = getConversationID();
        md.dsrPassport = passport_bytes;
        md.function = rfm_name;
        md.sessionId = sessionId;
        // bit 1: processing, bit 2: stateful
        md.state = ((state & 4) != 0 ? 1 : 0) | (sessionId != null ? 2 : 0);
        md.lastTimestamp = last_active_timestamp;
        // The thread is reported only while the connection is in use.
        if ((state & 4) != 0) {
            md.threadId = threadId;
            md.threadName = threadName;
        }
        // 0 when the connection holds no handle.
        md.rfcHandle = getConnectionHandle();
        return md;
    }

    /**
     * A field by field copy; ClientConnection.clone() adjusts it to a new unconnected connection.
     */
    protected Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }
}
