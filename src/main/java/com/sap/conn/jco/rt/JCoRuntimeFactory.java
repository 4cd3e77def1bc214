package com.sap.conn.jco.rt;

/**
 * Creates the process-wide connector runtime on first use.
 */
public final class JCoRuntimeFactory {

    private static volatile JCoRuntime runtime = null;

    /**
     * The runtime under construction. Code run by initialize() in the creating thread asks for
     * the runtime again and gets this instance; other threads wait on the class lock until the
     * runtime is complete.
     */
    private static JCoRuntime creating = null;

    private JCoRuntimeFactory() {
    }

    public static JCoRuntime getRuntime() {
        // The volatile field is read once into a local. The lock is taken only while no runtime is
        // published, so later calls never synchronize.
        JCoRuntime rt = runtime;
        return rt != null ? rt : createRuntime();
    }

    private static synchronized JCoRuntime createRuntime() {
        if (runtime != null)
            return runtime;
        if (creating != null)
            return creating;
        DefaultJCoRuntime rt = new DefaultJCoRuntime();
        creating = rt;
        try {
            JCoRuntime.setRuntimeInterface(rt);
            rt.initialize();
            rt.readSystemProperties();
            // The runtime is published only after initialize() and readSystemProperties() both
            // return. A reader in getRuntime() therefore never gets a partly set up runtime.
            runtime = rt;
        } finally {
            creating = null;
            // a runtime whose initialization failed is not left registered
            if (runtime == null)
                JCoRuntime.setRuntimeInterface(null);
        }
        return rt;
    }
}
