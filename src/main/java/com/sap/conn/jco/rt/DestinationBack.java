package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;

import java.util.Properties;

/**
 * The destination "BACK": the partner that called the server in the current thread. It has no
 * pool and no properties of its own.
 */
public class DestinationBack implements JCoDestination {

    DestinationBack() {
    }

    public char getType() {
        // The type 'B' marks this destination as the back channel to the caller.
        return 'B';
    }

    /**
     * The repository of the server handling the current call of this thread.
     */
    public JCoRepository getRepository() throws JCoException {
        return currentWorker().getRepository();
    }

    /**
     * Calls the function on the partner of the server call handled in this thread.
     */
    void execute(AbapFunction function) throws JCoException {
        ServerWorker worker = currentWorker();
        // The call runs on the middleware of the connection that carries the current server call,
        // so it goes to the same partner.
        worker.conn.middleware.execute(worker, function.getName(), function.imports, function.tables, function.changing,
                                       function.exports, function.supportsASXML());
    }

    private static ServerWorker currentWorker() throws JCoException {
        ServerWorker worker = ServerWorker.getCurrentWorker();
        if (worker == null)
            throw new JCoException(106, "JCO_ERROR_RESOURCE", "Destination BACK is only available while a server call is handled");
        return worker;
    }

    public int getPeakLimit() {
        // The pool-related getters all return 0 because this destination has no pool.
        return 0;
    }

    public int getPoolCapacity() {
        return 0;
    }

    public long getExpirationCheckPeriod() {
        return 0;
    }

    public long getExpirationTime() {
        return 0;
    }

    public long getMaxGetClientTime() {
        return 0;
    }

    public Properties getProperties() {
        // A new empty Properties object is returned on each call, so changes to it are not kept.
        return new Properties();
    }

    public JCoCustomDestination createCustomDestination() {
        // This is an unchecked exception, thrown for every call.
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "A custom destination cannot be created for the destination BACK");
    }

    /**
     * A callback on this destination is never transactional.
     */
    public String createTID() throws JCoException {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The destination BACK has no transactional calls");
    }

    public void confirmTID(String tid) throws JCoException {
        // Confirming is refused just like creating, since no transaction ID can come from this
        // destination.
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The destination BACK has no transactional calls");
    }
}
