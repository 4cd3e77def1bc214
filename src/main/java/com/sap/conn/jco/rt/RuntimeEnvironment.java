/*
 * Keeps process-wide provider references in static fields guarded by the class lock, and passes
 * every change on to the runtime. Registering stores the provider and hands it to the runtime.
 * Unregistering acts only when the given instance is the one registered, then hands the runtime a
 * fallback: the default destination provider, a new file provider, or the default session
 * reference provider. The runtime calls happen outside the lock, and getRuntime() may create the
 * runtime on first use.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;

import java.io.FileNotFoundException;

/**
 * Holds the providers of the runtime: the defaults installed by the runtime itself and the ones
 * an application registers, which take precedence.
 */
public final class RuntimeEnvironment {

    /**
     * Set by the runtime itself; used only while no application provider is registered.
     */
    private static DestinationDataProvider defaultDestinationDataProvider = null;
    private static DestinationDataProvider destinationDataProvider = null;
    private static ServerDataProvider serverDataProvider = null;
    private static SessionReferenceProvider defaultSessionReferenceProvider = null;
    private static SessionReferenceProvider sessionReferenceProvider = null;
    private static ClientPassportManager clientPassportManager = null;

    private RuntimeEnvironment() {
    }

    static synchronized void setDefaultDestinationDataProvider(DestinationDataProvider provider) {
        defaultDestinationDataProvider = provider;
    }

    /**
     * Returns the registered provider, or the runtime's default one when none is registered.
     */
    static synchronized DestinationDataProvider getDestinationDataProvider() {
        // Example: after registering P this returns P; after unregistering P it returns the
        // default again, which may be null.
        return destinationDataProvider != null ? destinationDataProvider : defaultDestinationDataProvider;
    }

    public static void registerDestinationDataProvider(DestinationDataProvider provider) {
        synchronized (RuntimeEnvironment.class) {
            destinationDataProvider = provider;
        }
        // Passes the effective provider rather than the argument, so registering null also makes
        // the runtime fall back to the default.
        JCoRuntimeFactory.getRuntime().updateDestinationDataProvider(getDestinationDataProvider());
    }

    public static void unregisterDestinationDataProvider(DestinationDataProvider provider) {
        synchronized (RuntimeEnvironment.class) {
            // Identity check: unregistering an instance that is not the registered one does
            // nothing, and the runtime is not updated.
            if (destinationDataProvider != provider)
                return;
            destinationDataProvider = null;
        }
        JCoRuntimeFactory.getRuntime().updateDestinationDataProvider(getDestinationDataProvider());
    }

    /**
     * Returns the registered server data provider, or null; the runtime then falls back to its
     * file based provider.
     */
    static synchronized ServerDataProvider getServerDataProvider() {
        return serverDataProvider;
    }

    public static void registerServerDataProvider(ServerDataProvider provider) {
        synchronized (RuntimeEnvironment.class) {
            serverDataProvider = provider;
        }
        // Unlike destinations, the argument itself goes to the runtime, so registering null passes
        // null instead of a fallback.
        JCoRuntimeFactory.getRuntime().updateServerDataProvider(provider);
    }

    public static void unregisterServerDataProvider(ServerDataProvider provider) {
        synchronized (RuntimeEnvironment.class) {
            if (serverDataProvider != provider)
                return;
            serverDataProvider = null;
        }
        // back to the file based provider the runtime starts with
        ServerDataProvider fileProvider;
        try {
            // The directory comes from the system property, or the current directory when it is
            // unset; it is read again at each unregister.
            fileProvider = new FileDestinationsDataProvider(System.getProperty(DefaultJCoRuntime.PROPERTY_DESTINATION_DIRECTORY, "."));
        } catch (FileNotFoundException ex) {
            // A missing directory surfaces as code 106 after the registered provider has already
            // been cleared, so the runtime keeps its old provider.
            throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", ex.toString());
        }
        JCoRuntimeFactory.getRuntime().updateServerDataProvider(fileProvider);
    }

    static synchronized void setDefaultSessionReferenceProvider(SessionReferenceProvider provider) {
        defaultSessionReferenceProvider = provider;
    }

    public static void registerSessionReferenceProvider(SessionReferenceProvider provider) {
        synchronized (RuntimeEnvironment.class) {
            sessionReferenceProvider = provider;
        }
        // Registering null passes null to the runtime, whereas unregistering passes the default
        // provider.
        JCoRuntimeFactory.getRuntime().updateSessionRefProvider(provider);
    }

    public static void unregisterSessionReferenceProvider(SessionReferenceProvider provider) {
        SessionReferenceProvider def;
        synchronized (RuntimeEnvironment.class) {
            if (sessionReferenceProvider != provider)
                return;
            sessionReferenceProvider = null;
            // Read under the same lock that cleared the registration, so the value handed to the
            // runtime matches that state.
            def = defaultSessionReferenceProvider;
        }
        JCoRuntimeFactory.getRuntime().updateSessionRefProvider(def);
    }

    static synchronized ClientPassportManager getClientPassportManager() {
        return clientPassportManager;
    }

    /**
     * Only stored; the runtime is not notified, and package code reads it through
     * getClientPassportManager.
     */
    public static synchronized void registerClientPassportManager(ClientPassportManager manager) {
        clientPassportManager = manager;
    }
}
