package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.ObjectList;

import java.util.List;

/**
 * Base class of the client connection factories (pools). It provides functions to inspect current statistics
 * and to tune the listed parameters of the client pools:
 * <li> maximal number of used connections (clients)
 * <li> maximal waiting time for new connections
 * <li> clients expiration time for idle connections
 */
public abstract class ClientFactory {

    /**
     * Holds the repository key for repository factories and the destination id otherwise, and can
     * change later through updateDestination.
     */
    protected String destinationId;

    /**
     * Fixed at construction, unlike destinationId, which updateDestination may replace.
     */
    protected String originDestinationId;

    /**
     * Time out for getting a client from the client pool in [ms].
     */
    protected long maxGetClientTime = 30000;

    /**
     * time in milliseconds to check for idle connections
     */
    protected long expirationCheckPeriod = 600000;

    /**
     * Clients currently handed out; its size is the number in use, and access from monitoring is
     * guarded by the master connection's lock.
     */
    protected ObjectList<ClientConnection> allocated = new ObjectList<ClientConnection>(10, 10);

    /**
     * time in milliseconds a client can be idle or unused before it be removed from the pool 
     */
    protected long expirationTime = 0;

    /**
     * Used as the lock object when copying the allocated list.
     */
    ClientConnection master;

    /**
     * Maximal number of clients that this pool ever used since it was created.
     */
    private int maxUsed;

    // attributes of this connection factory 
    protected ConnectionAttributes attributes = null;

    /**
     * caches the trace state
     */
    private boolean isTraceOn = false;

    boolean repositoryFactory;

    private long lastActiveTimestamp;

    /**
     * Counts consecutive isTimedOut checks that found the pool inactive; any allocate or
     * deallocate resets it.
     */
    private int delayedTimeout = 0;


    /**
     * The repository flag must be set before setDestinationId, which chooses between repository
     * key and destination id on it.
     */
    protected ClientFactory(InternalDestination destination, boolean repositoryFactory) {

        this.repositoryFactory = repositoryFactory;
        setDestinationId(destination);
        originDestinationId = destination.getOriginDestinationID(repositoryFactory);
        lastActiveTimestamp = System.currentTimeMillis();
    }

    void updateDestination(InternalDestination destination) {
        setDestinationId(destination);
    }

    private void setDestinationId(InternalDestination destination) {
        if (repositoryFactory) {
            destinationId = destination.getRepositoryKey();
        } else {
            destinationId = destination.getDestinationID();
        }
    }

    protected abstract void init(InternalDestination destination) throws JCoException;


    /**
     * Returns the current value of the cached tracing state. 
     */
    public final boolean getTrace() {
        return isTraceOn;
    }

    /**
     * Enables or disables the pool specific tracing.
     * @param trace set the new tracing state
     */
    protected void setTrace(boolean trace) {

        if (Trace.isOn(64)) {
            Trace.fireTrace(64, new FastStringBuffer(100).append("[JCoAPI] Pool.setTrace(").append(trace ? "true" : "false").append(") on pool ").append(destinationId).toString());
        }

        // Only the cached flag changes; the trace line above is written even when the value stays
        // the same.
        if (getTrace() != trace) {
            isTraceOn = trace;
        }
    }

    /**
     * Returns the pool name
     */
    public final String getName() {
        return destinationId;
    }

    /**
     * Returns the maximal number of connections that this connection factory can hold.
     *
     * @return number of connections allowed.
     */
    protected abstract int getCapacity();

    protected abstract void setCapacity(int capacity);

    /**
     * Returns the maximal number of connections to which this pool can grow.
     *
     * @return number of connections allowed.
     */
    public abstract int getPeakLimit();

    abstract void setPeakLimit(int peakLimit);

    /**
     * Returns the number of static and dynamic clients that are currently in the pool.
     *
     * @return current number of clients in this pool
     */
    public abstract int getCurrentPoolSize();

    /**
     * Returns the number of clients that are currently in the pool and can be used.
     *
     * @return current number of clients in this pool that are unused.
     */
    public int getPooledConnectionCount() {
        // Default for factories that keep no idle clients; pooling subclasses report their own
        // count.
        return 0;
    }


    public final int getMaxUsed() {
        return maxUsed;
    }

    /**
     * Only ever raises the value, keeping a high-water mark; lower counts are ignored.
     */
    protected void setMaxUsed(int currUsed) {

        if (currUsed > maxUsed) {
            maxUsed = currUsed;
        }
    }


    /**
     * Returns the number of clients that are currently used.
     *
     * @return current number of clients in this pool that are in use.
     */
    public final int getNumUsed() {
        return allocated.size();
    }

//end of getNumUsed


    final long getLastActivityTimestamp() {
        return lastActiveTimestamp;
    }

    /**
     * Each allocation marks the pool as active, restarting the idle countdown in isTimedOut.
     */
    protected void allocate(ClientConnection client) {
        allocated.add(client);
        delayedTimeout = 0;
        lastActiveTimestamp = System.currentTimeMillis();
    }

    protected void deallocate(ClientConnection client) {
        allocated.remove(client);
        delayedTimeout = 0;
        lastActiveTimestamp = System.currentTimeMillis();
    }

    /**
     * The header count comes from the live allocated list while the lines come from the passed
     * list, so the two can differ. Null slots are skipped but still consume an index number.
     */
    protected String describeAllocatedClients(ObjectList<ClientConnection> allocatedClients) {

        long now = System.currentTimeMillis();
        FastStringBuffer buffer = new FastStringBuffer(100);

        buffer.append("Pool ").append(getName());
        buffer.append(" created ").append(getNumUsed()).append(" clients").append(JCoRuntime.CRLF);

        for (int i = 0; i < allocatedClients.size(); i++) {

            ClientConnection c = allocatedClients.get(i);

            if (c != null) {

                byte state = c.getState();
                long lastUsed = c.last_active_timestamp;
                long lastCall = c.start_time;

                buffer.append(i + 1);
                buffer.append(" client [").append(c.getConnectionHandle()).append("]");

                // A start time of zero means the client has never issued a call.
                if (lastCall > 0) {

                    // state bit 4 marks a client that is currently executing a call
                    if ((state & 4) != 0) {
                        buffer.append(" is calling since ");
                    } else {
                        buffer.append(" is idle since ").append(now - lastUsed);
                        buffer.append(" ms, since last call ");
                    }

                    buffer.append(now - lastCall).append(" ms, function ").append(c.rfm_name);

                } else {
                    buffer.append(" was allocated, but no calls are performed");
                }

                buffer.append(JCoRuntime.CRLF);
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the number of threads currently waiting for a client from this pool.
     *
     * @return current number of threads waiting
     */
    public abstract int getNumWaitingThreads();


    /**
     * Sets the maximum time that a thread can wait for a client from this pool
     * (in milliseconds). Negative values are ignored.
     *
     * @param maxGetClientTime max wait time in milliseconds
     */
    public final void setMaxGetClientTime(long maxGetClientTime) {

        if (Trace.isOn(64)) {
            Trace.fireTrace(64, new FastStringBuffer(100).append("[JCoAPI] Pool.maxGetClientTime(").append(maxGetClientTime).append(") on pool ").append(destinationId).toString());
        }

        // Negative values are ignored silently, unlike setExpirationCheckPeriod, which throws.
        if (maxGetClientTime >= 0) {
            this.maxGetClientTime = maxGetClientTime;
        }
    }

    /**
     * Returns the maximum time that a thread can wait for a client from this pool
     * (in milliseconds).
     *
     * @return max wait time in milliseconds
     */
    public final long getMaxWaitTime() {
        return maxGetClientTime;
    }

//end of getMaxWaitTime


    /**
     * Returns the time after which unused or idle client will be automatically closed (in milliseconds).
     * 
     * @return the expiration time in milliseconds
     */
    public final long getExpirationTime() {
        return expirationTime;
    }

    /**
     * Sets the time after which the unused or idle clients will be closed.
     */
    public final void setExpirationTime(long expirationTime) {

        if (Trace.isOn(64)) {
            Trace.fireTrace(64, new FastStringBuffer(100).append("[JCoAPI] Pool.setExpirationTime(").append(expirationTime).append(") on pool ").append(destinationId).toString());
        }

        // No range check is made; a negative value shortens the inactivity threshold in
        // isTimedOut.
        this.expirationTime = expirationTime;
    }

//end of setExpirationTime


    /**
     * Returns the time between checks on the state of the connected clients
     * in milliseconds (600000 by default).
     *
     * @return the timeout check period value.
     * @see #setExpirationCheckPeriod
     */
    public final long getExpirationCheckPeriod() {
        return expirationCheckPeriod;
    }

    /**
     * Sets the time period in milliseconds between checks for unused and idle client connections in pools.
     *
     * @param expirationCheckPeriod period in milliseconds.
     * @throws IllegalArgumentException if the period is negative
     * @see #getExpirationCheckPeriod
     */
    public void setExpirationCheckPeriod(long expirationCheckPeriod) {

        if (Trace.isOn(64)) {
            Trace.fireTrace(64, new FastStringBuffer(100).append("[JCoAPI] Pool.setExpirationCheckPeriod(").append(expirationCheckPeriod).append(") on pool ").append(destinationId).toString());
        }

        if (expirationCheckPeriod < 0) {
            throw new IllegalArgumentException(new FastStringBuffer(100).append("timeout_check_period ").append(expirationCheckPeriod).append(" must be greater than or equal to zero.").toString());
        }

        this.expirationCheckPeriod = expirationCheckPeriod;
    }


    protected abstract void clear();


    /*
     * This functions should be implemented to do the real work
     * on getting and releasing a client.
     */

    protected abstract ClientConnection getClient() throws JCoException;

    protected abstract void releaseClient(ClientConnection client) throws JCoException;

    /**
     * The pool counts as timed out after three consecutive checks without activity and without used clients.
     */
    protected boolean isTimedOut(long now) {

        // Example: with the 600000 ms period and 0 expiration, a pool idle since t is counted only
        // after t+600000 and reported on the third consecutive such check. Exactly 3 is returned,
        // so a fourth check returns false again unless the caller acts.
        if ((now > lastActiveTimestamp + expirationCheckPeriod + expirationTime) && getNumUsed() == 0) {
            delayedTimeout++;
        } else {
            delayedTimeout = 0;
        }

        return delayedTimeout == 3;
    }

    protected void setAttributes(ConnectionAttributes attributes) {
        this.attributes = attributes;
    }

    protected ConnectionAttributes getAttributes() {
        return attributes;
    }


    protected abstract void detachFromPool(ClientConnection connection) throws JCoException;

    protected abstract void attachToPool(ClientConnection connection, boolean allocate) throws JCoException;

    void getMonitoredData(List<MonitoredConnectionData> monitoredData) {

        ObjectList<ClientConnection> allocatedCopy;
        // The list is copied under the lock and drained outside it, so slow monitoring calls do
        // not block allocation; the copy is emptied by pop.
        synchronized (master) {
            allocatedCopy = allocated.clone();
        }

        for (ClientConnection conn = allocatedCopy.pop(); conn != null; conn = allocatedCopy.pop()) {
            monitoredData.add(conn.getMonitoredData());
        }
    }

    final String getDestinationID() {
        return destinationId;
    }

    final String getOriginDestinationID() {
        return originDestinationId;
    }

}
