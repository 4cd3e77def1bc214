/*
 * Captures a client connection's state in a serializable object so it can be rebuilt as a new
 * connection later. update() records the pool's destination id, if there is one, and then has the
 * connection write its own state in through the protected setters. restore() creates a fresh
 * ClientConnection from null properties and has it read those fields back. The same snapshot can
 * be updated repeatedly, and when the connection has no pool, destinationId keeps whatever an
 * earlier update stored.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.io.Serializable;
import java.util.Properties;

/**
 * Serializable snapshot of the state of a client connection.
 */
public class ClientConnectionState implements Serializable {

    private static final long serialVersionUID = 210317032004L;

    private byte state;

    private int callCounter;

    private long lastActiveTimestamp;

    private String authorizationTraceID;

    protected DefaultThroughput throughput;

    private Object mwConnectionState = null;

    /**
     * Stays null until fill sees a connection that belongs to a pool.
     */
    private String destinationId = null;


    public int getCallCounter() {
        return callCounter;
    }

    public void setCallCounter(int callCounter) {
        this.callCounter = callCounter;
    }

    /**
     * The destination id is set here, before connection.store(this) fills the remaining fields, so
     * store can already see it.
     */
    private void fill(ClientConnection connection) throws JCoException {

        if (connection.pool != null) {
            destinationId = connection.pool.destinationId;
        }

        connection.store(this);
    }

    /**
     * Returns this rather than a copy, so the caller keeps the same snapshot object across
     * repeated updates.
     */
    public ClientConnectionState update(ClientConnection connection) throws JCoException {

        fill(connection);
        return this;
    }


    public String getDestinationId() {
        return destinationId;
    }

    protected final String getAuthorizationTraceID() {
        return authorizationTraceID;
    }

    protected final void setAuthorizationTraceID(String authorizationTraceID) {
        this.authorizationTraceID = authorizationTraceID;
    }

    protected final long getLastActiveTimestamp() {
        return lastActiveTimestamp;
    }

    protected final void setLastActiveTimestamp(long lastActiveTimestamp) {
        this.lastActiveTimestamp = lastActiveTimestamp;
    }

    protected final Object getMwConnectionState() {
        return mwConnectionState;
    }

    protected final void setMwConnectionState(Object rfcConnectionState) {
        this.mwConnectionState = rfcConnectionState;
    }

    protected final byte getState() {
        return state;
    }

    protected final void setState(byte state) {
        this.state = state;
    }

    protected final DefaultThroughput getThroughput() {
        return throughput;
    }

    protected final void setThroughput(DefaultThroughput throughput) {
        this.throughput = throughput;
    }


    /**
     * The new connection starts with null properties, so its settings come only from this snapshot
     * through client.restore(this).
     */
    public ClientConnection restore() throws JCoException {

        ClientConnection client = new ClientConnection((Properties)null);

        client.restore(this);
        return client;
    }

}
