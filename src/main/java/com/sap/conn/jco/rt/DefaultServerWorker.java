package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerCallHandlerFactory;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerRequestHandler;
import com.sap.conn.jco.server.JCoServerRequestHandlerFactory;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerTIDHandler;

/**
 * A worker of a DefaultServer: the server's thread starter runs it in a thread of its own, where
 * it takes the requests that the dispatcher queued for the server and handles them one by one.
 */
public class DefaultServerWorker extends ServerWorker implements Runnable {

    private final DefaultServer server;
    private final JCoServerContext context = new ServerCallContext();

    /**
     * Set by the server to make the worker leave its loop.
     */
    volatile boolean stopping = false;

    DefaultServerWorker(DefaultServer server) {
        this.server = server;
    }

    public void run() {
        DefaultServer.RequestQueue queue = server.getRequestQueue();
        try {
            while (true) {
                ServerConnection request;
                // the flag is read under the queue's lock, so a stop cannot come between the
                // check and the wait for a request
                synchronized (queue) {
                    if (stopping)
                        break;
                    request = queue.getRequest(true);
                }
                if (request != null) {
                    // one worker at a time on a connection: it may be offered again while the
                    // last worker still leaves it
                    synchronized (request) {
                        handle(request);
                    }
                    // Handling may have aborted or removed the connection, so the server adjusts
                    // its connection count after each request.
                    server.adjustConnectionCount();
                }
            }
        } finally {
            // This runs also when a listener throws out of handle, so the worker always leaves the
            // server's listener list and its connection is made up for.
            server.removeListener(this);
            server.adjustConnectionCount();
        }
    }

    /**
     * Lets the middleware read and answer one request of the connection. A connection whose
     * request failed in the middleware is aborted, so that the server opens a new one.
     */
    private void handle(ServerConnection request) {
        // conn is set only while this request is handled. The context, the listeners and the TID
        // and session callbacks read it, and between requests the context reports null IDs.
        conn = request;
        try {
            // An invalid connection is skipped without listening. The finally block still clears
            // conn.
            if (!conn.isValid())
                return;
            conn.middleware.listen(this);
        } catch (JCoException ex) {
            fireServerExceptionOccurred(ex);
            // The connection is aborted only when it still has a handle. A JCoException passes its
            // message, while other failures pass toString so that the class name is kept.
            if (conn.rfcHandle != null)
                abort(ex.getMessage());
        } catch (RuntimeException ex) {
            fireServerExceptionOccurred(ex);
            if (conn.rfcHandle != null)
                abort(ex.toString());
        } catch (Error err) {
            fireServerErrorOccurred(err);
            if (conn.rfcHandle != null)
                abort(err.toString());
        } finally {
            conn = null;
        }
    }

    void destroy() {
        stopping = true;
        // The worker sees the stop flag at its next check in run. A request already being handled
        // finishes first.
        conn = null;
    }

    /**
     * The context of the call handled now; it is also passed to the server's exception and error
     * listeners.
     */
    JCoServerContext getContext() {
        return context;
    }

    JCoRepository getRepository() {
        return server.getRepository();
    }

    /**
     * The partner's session on the current connection ends.
     */
    void sessionClosingInternal(String message, boolean error) {
        // The level depends on error. Checking it first avoids building the message when that
        // level is off.
        if (Trace.isOn(error ? 4 : 64))
            Trace.fireTrace(error ? 4 : 64, "[JCoAPI] session on server connection " + conn.getConnectionId()
                                            + " of server " + server.getServerName() + " closed: " + message);
        // Without a session ID, isStateful reports false for this connection.
        conn.sessionId = null;
    }

    void removeConnectionHandle() {
        server.removeConnection(conn);
    }

    void fireServerExceptionOccurred(Exception exception) {
        server.fireServerExceptionOccurred(this, conn, exception);
    }

    void fireServerErrorOccurred(Error error) {
        server.fireServerErrorOccurred(this, conn, error);
    }

    /**
     * Without a TID handler every transaction is executed.
     */
    boolean onCheckTID(String tid) {
        JCoServerTIDHandler handler = server.getTIDHandler();
        return handler == null || handler.checkTID(context, tid);
    }

    void onCommit(String tid) {
        JCoServerTIDHandler handler = server.getTIDHandler();
        if (handler != null)
            handler.commit(context, tid);
    }

    void onRollback(String tid) {
        JCoServerTIDHandler handler = server.getTIDHandler();
        if (handler != null)
            handler.rollback(context, tid);
    }

    void onConfirmTID(String tid) {
        JCoServerTIDHandler handler = server.getTIDHandler();
        if (handler != null)
            handler.confirmTID(context, tid);
    }

    JCoFunction getFunction(String functionName) throws JCoException {
        JCoRepository repository = server.getRepository();
        // A server without a repository fails with the same code as a function without a handler.
        if (repository == null)
            throw new JCoException(123, "JCO_ERROR_FUNCTION_NOT_FOUND", "Server " + server.getServerName() + " has no repository");
        return repository.getFunction(functionName);
    }

    /**
     * Runs the handler that the server's handler factory gives for the function. A request handler
     * gets the call as a request and fills its response, whose lists are the function's own, so
     * the function's exports go back as for a function handler.
     */
    void dispatchRequest(JCoFunction function) throws JCoException {
        JCoServerCallHandlerFactory factory = server.getCallHandlerFactory();
        // The request-handler factory is tested first, so a factory of both kinds is used as a
        // request-handler factory. A factory of neither kind, or a null handler, ends in the
        // exception below.
        if (factory instanceof JCoServerRequestHandlerFactory) {
            JCoServerRequestHandler handler = ((JCoServerRequestHandlerFactory)factory).getCallHandler(context, function.getName());
            if (handler != null) {
                DefaultRequest request = new DefaultRequest(function);
                handler.handleRequest(context, request, request.getResponse());
                return;
            }
        } else if (factory instanceof JCoServerFunctionHandlerFactory) {
            JCoServerFunctionHandler handler = ((JCoServerFunctionHandlerFactory)factory).getCallHandler(context, function.getName());
            if (handler != null) {
                handler.handleRequest(context, function);
                return;
            }
        }
        throw new JCoException(123, "JCO_ERROR_FUNCTION_NOT_FOUND", "No handler for function " + function.getName()
                               + " in server " + server.getServerName());
    }

    /**
     * Asks the server's security handler; without one every call is allowed.
     */
    boolean checkAuthorization(String functionName, ServerConnection.AuthorizationData authorizationData) {
        JCoServerSecurityHandler handler = server.getSecurityHandler();
        return handler == null || handler.checkAuthorization(context, functionName, authorizationData);
    }

    /**
     * The view of the current call that handlers and listeners get.
     */
    private final class ServerCallContext implements JCoServerContext {

        public JCoServer getServer() {
            return server;
        }

        public String getConnectionID() {
            // conn is read once, so the null check and the use see the same value even if the
            // worker clears conn meanwhile.
            ServerConnection current = conn;
            return current == null ? null : current.getConnectionId();
        }

        public String getSessionID() {
            ServerConnection current = conn;
            return current == null ? null : current.getSessionId();
        }

        public void setStateful(boolean stateful) {
            // This needs a current connection, so it is meaningful only during a call. An existing
            // session ID is kept, and a new one is created only when none is set.
            if (!stateful)
                conn.sessionId = null;
            else if (conn.sessionId == null)
                conn.sessionId = conn.middleware.createSessionId(conn);
        }

        public boolean isStateful() {
            return getSessionID() != null;
        }
    }
}
