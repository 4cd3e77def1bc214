package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.Properties;

/**
 * The layer below the runtime that opens connections and carries the calls. The runtime works
 * only through the interfaces declared here.
 */
public abstract class JCoMiddleware {

    /**
     * With a package-private constructor, only classes in this package can extend the middleware.
     */
    JCoMiddleware() {
    }

    public abstract Client getClientInterface();

    public abstract Server getServerInterface();

    public abstract ServerGroup getListenerGroupInterface();

    public abstract Dispatcher getDispatcherInterface();

    /**
     * Default maximum delay in seconds between two attempts to start a server connection.
     */
    protected abstract int getMaxStartupDelay();

    /**
     * JCoRuntime reaches these through getMiddlewarePropertyValue and setMiddlewarePropertyValue,
     * for example with the key jco.middleware.monitoring.
     */
    public abstract String getProperty(String key);

    public abstract void setProperty(String key, String value);

    /**
     * Operations every middleware connection supports.
     */
    public interface Connection {

        boolean isAlive(AbstractConnection connection);

        void disconnect(AbstractConnection connection);
    }

    /**
     * The client side of a connection.
     */
    public interface Client extends Connection {

        void initialize(Properties properties) throws JCoException;

        String[][] getPropertyInfo();

        Client createCopy();

        void connect(ClientConnection client) throws JCoException;

        void reset(ClientConnection client) throws JCoException;

        void free(ClientConnection client);

        void abort(ClientConnection client, String message);

        String createTID(ClientConnection client) throws JCoException;

        void confirmTID(ClientConnection client, String tid) throws JCoException;

        void execute(ClientConnection client, String name, DefaultParameterList imports, DefaultParameterList importTables,
                     DefaultParameterList changings, DefaultParameterList exports, String tid, String queueName,
                     boolean supportsASXML) throws JCoException;

        /**
         * The state is an opaque Object to the runtime. It is only handed back unchanged to
         * restoreConnection.
         */
        Object getConnectionState(ClientConnection client) throws JCoException;

        void restoreConnection(ClientConnection client, Object connectionState) throws JCoException;
    }

    /**
     * The server side of a connection: registering at the gateway, receiving and answering
     * calls.
     */
    public interface Server {

        void accept(ServerConnection connection) throws JCoException;

        /**
         * Waits for one request on the worker's connection and handles it.
         */
        void listen(ServerWorker worker) throws JCoException;

        void disconnect(ServerConnection connection);

        void abort(ServerWorker worker, String message);

        /**
         * Calls the partner of the worker's connection back while it waits for the answer of its
         * call.
         */
        void execute(ServerWorker worker, String name, DefaultParameterList imports, DefaultParameterList importTables,
                     DefaultParameterList changings, DefaultParameterList exports, boolean supportsASXML) throws JCoException;

        /**
         * The ID of a session that starts on the connection.
         */
        String createSessionId(ServerConnection connection);
    }

    /**
     * The connection parameters shared by all connections of one server.
     */
    public interface ServerGroup {

        /**
         * Takes the server properties and returns a readable form of the connection parameters.
         */
        String initialize(Properties properties);

        Object getAcceptParameters();
    }

    /**
     * Waits for requests on all server connections that are registered at a gateway.
     */
    public abstract static class Dispatcher {

        /**
         * The constructor is protected, so a dispatcher exists only as a subclass provided by a
         * middleware.
         */
        protected Dispatcher() {
        }

        /**
         * Waits up to the given time for a request.
         *
         * @return 1 if a request is pending, otherwise 0
         */
        protected abstract int waitForRequest(int timeout);

        /**
         * Returns the next connection with a pending request, or null.
         */
        protected abstract ServerConnection getNextListener();

        /**
         * Checks the server settings at the gateway and returns the number of registered
         * connections.
         */
        public abstract int getNumServerConnections(Properties properties) throws JCoException;
    }
}
