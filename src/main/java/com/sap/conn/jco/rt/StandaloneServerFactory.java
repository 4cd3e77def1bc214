package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerThreadStarter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Creates the servers from the properties the server data provider gives for a name, and keeps
 * one server instance per name as long as its properties do not change.
 */
class StandaloneServerFactory {

    private ServerDataProvider provider;

    private final Map<String, DefaultServer> servers = new HashMap<String, DefaultServer>();
    private final Map<String, Properties> serverProperties = new HashMap<String, Properties>();

    /**
     * The servers register at the server manager themselves when they start.
     */
    StandaloneServerFactory(ServerDataProvider provider, DefaultServerManager serverManager) {
        this.provider = provider;
    }

    /**
     * Installs a new provider. Servers it describes differently, or not at all, are marked as
     * changed or deleted and are created anew on the next request.
     */
    synchronized void updateServerDataProvider(ServerDataProvider newProvider) {
        // The provider is replaced first; each cached server is then checked against the new one.
        provider = newProvider;
        for (Iterator<Map.Entry<String, DefaultServer>> it = servers.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, DefaultServer> entry = it.next();
            Properties current = null;
            try {
                current = newProvider.getServerProperties(entry.getKey());
            } catch (RuntimeException ex) {
                current = null;
            }
            if (current == null) {
                entry.getValue().markDeleted();
            } else if (!current.equals(serverProperties.get(entry.getKey()))) {
                entry.getValue().markChanged();
            } else {
                continue;
            }
            // Dropped from both maps so the next getServer creates a new instance. The marked
            // instance is not stopped here.
            serverProperties.remove(entry.getKey());
            // Removed through the iterator, since the map is being iterated.
            it.remove();
        }
    }

    synchronized JCoServer getServer(String serverName) throws JCoException {
        Properties properties;
        try {
            properties = provider.getServerProperties(serverName);
        } catch (RuntimeException ex) {
            // Provider failures become a checked JCoException that keeps the cause.
            throw new JCoException(106, "JCO_ERROR_RESOURCE", "Server " + serverName + " does not exist", ex);
        }
        if (properties == null)
            throw new JCoException(106, "JCO_ERROR_RESOURCE", "Server " + serverName + " does not exist");

        DefaultServer server = servers.get(serverName);
        if (server != null) {
            // Unchanged properties return the cached instance, so repeated calls give the same
            // server.
            if (properties.equals(serverProperties.get(serverName)))
                return server;
            server.markChanged();
        }
        // Cloned so later changes to the provider's object alter neither the server nor the
        // comparison basis. The same copy serves both.
        Properties copy = (Properties)properties.clone();
        server = new DefaultServer(copy);
        server.setServerName(serverName);
        server.setServerKey(DefaultServerManager.computeGroupKey(copy));
        server.setServerThreadStarter(new DefaultThreadStarter());
        servers.put(serverName, server);
        serverProperties.put(serverName, copy);
        return server;
    }

    /**
     * Runs each server worker in a new thread of its own.
     */
    static final class DefaultThreadStarter implements JCoServerThreadStarter {

        /**
         * Numbers threads from 1 across all starters.
         */
        private static int threadCounter = 0;

        public void start(DefaultServerWorker worker) {
            int number;
            synchronized (DefaultThreadStarter.class) {
                number = ++threadCounter;
            }
            new Thread(worker, "JCoServerThread-" + number).start();
        }
    }
}
