package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

/**
 * The runtime's view of a destination: the identifiers the pools, contexts and repositories are
 * keyed by, and the throughput that counts the calls made through it.
 */
public abstract class InternalDestination implements JCoDestination, ConnectionAttributes.CPICBasedConnection {

    /**
     * Because this is transient, the throughput is not serialized and is null again after
     * deserialization.
     */
    private transient DefaultThroughput throughput = null;

    InternalDestination() {
    }

    public abstract String getDestinationID();

    public abstract String getDestinationName();

    /**
     * ID of the destination this one was derived from, or of its repository.
     */
    public abstract String getOriginDestinationID(boolean repositoryFactory);

    abstract String getRepositoryKey();

    abstract String getScopeType();

    abstract String getSystemID() throws JCoException;

    public abstract ConnectionAttributes getAttributes() throws JCoException;

    public abstract JCoDestinationMonitor getMonitor();

    public abstract JCoDestinationMonitor getRepositoryDestinationMonitor();

    DefaultThroughput getThroughput() {
        return throughput;
    }

    /**
     * Attaches a throughput that counts every call made through this destination; null removes
     * it.
     */
    public void setThroughput(JCoThroughput throughput) {
        // Only DefaultThroughput instances pass, so the cast below cannot fail. Null skips the
        // check and detaches the throughput.
        if (throughput != null && !(throughput instanceof DefaultThroughput))
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                          "Illegal instance passed to setThroughput - use JCo.createThroughput()");
        this.throughput = (DefaultThroughput)throughput;
    }

    /**
     * A destination is not a conversation of its own.
     */
    public String getConversationID() {
        return null;
    }
}
