/*
 * Keeps running totals of call count, several time portions (total, middleware, marshalling,
 * unmarshalling, application handling) and byte counts sent and received. Code elsewhere in the
 * package writes the fields directly, while every public method here reads or clears them under
 * the instance lock.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoThroughput;

/**
 * Counts the calls and the time and bytes they took. The middleware adds to the counters while
 * holding the lock of this object.
 */
public class DefaultThroughput implements JCoThroughput {

    /**
     * Package-visible so other code in the package can add to them; outside readers reach them
     * only through the synchronized getters.
     */
    int num_calls;
    long time_total;
    long time_middleware;
    long time_marshall;
    long time_unmarshall;
    long time_handle_request;
    long num_sent_bytes;
    long num_received_bytes;

    DefaultThroughput() {
    }

    public synchronized int getNumberOfCalls() {
        return num_calls;
    }

    public synchronized long getTotalTime() {
        return time_total;
    }

    public synchronized long getMiddlewareTime() {
        return time_middleware;
    }

    public synchronized long getSerializationTime() {
        return time_marshall;
    }

    public synchronized long getDeserializationTime() {
        return time_unmarshall;
    }

    public synchronized long getApplicationTime() {
        return time_handle_request;
    }

    public synchronized long getSentBytes() {
        return num_sent_bytes;
    }

    public synchronized long getReceivedBytes() {
        return num_received_bytes;
    }

    /**
     * All eight counters are zeroed under the one lock, so no single synchronized getter can see a
     * half-finished reset.
     */
    public synchronized void reset() {
        num_calls = 0;
        time_total = 0;
        time_middleware = 0;
        time_marshall = 0;
        time_unmarshall = 0;
        time_handle_request = 0;
        num_sent_bytes = 0;
        num_received_bytes = 0;
    }

}
