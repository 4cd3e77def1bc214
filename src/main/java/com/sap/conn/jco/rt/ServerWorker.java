package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;

/**
 * Handles the requests of server connections. The middleware works on the connection in
 * <code>conn</code> and calls back into the worker for everything the application decides.
 */
public abstract class ServerWorker {

    /**
     * Binds a worker to a thread only between callStartedInternal and callFinishedInternal.
     */
    private static final ThreadLocal<ServerWorker> currentWorker = new ThreadLocal<ServerWorker>();

    /**
     * The connection whose request is handled now.
     */
    ServerConnection conn;

    ServerWorker() {
    }

    /**
     * The worker handling a call in the current thread, or null.
     */
    static ServerWorker getCurrentWorker() {
        return currentWorker.get();
    }

    ServerConnection getConnection() {
        return conn;
    }

    /**
     * The state bits of the current connection.
     */
    int getState() {
        // Requires conn to be set.
        return conn.state;
    }

    void setState(byte state) {
        conn.state = state;
    }

    /**
     * Aborts the current connection and closes its session.
     */
    void abort(String message) {
        conn.middleware.abort(this, message);
    }

    /**
     * Marks the current thread as handling a call for this worker.
     */
    void callStartedInternal() {
        // Both start and finish refresh the timestamp, so idle time counts from the end of the
        // last call.
        currentWorker.set(this);
        conn.last_active_timestamp = System.currentTimeMillis();
    }

    void callFinishedInternal() {
        // Removed rather than set to null, so a reused thread keeps no reference to the worker.
        currentWorker.remove();
        conn.last_active_timestamp = System.currentTimeMillis();
    }

    abstract JCoRepository getRepository() throws JCoException;

    abstract void sessionClosingInternal(String message, boolean error);

    /**
     * Takes the current connection out of the server's list of connections.
     */
    abstract void removeConnectionHandle();

    abstract void fireServerExceptionOccurred(Exception exception);

    abstract void fireServerErrorOccurred(Error error);

    abstract boolean onCheckTID(String tid);

    abstract void onCommit(String tid);

    abstract void onRollback(String tid);

    abstract void onConfirmTID(String tid);

    abstract JCoFunction getFunction(String functionName) throws JCoException;

    abstract void dispatchRequest(JCoFunction function) throws JCoException;

    abstract boolean checkAuthorization(String functionName, ServerConnection.AuthorizationData authorizationData);
}
