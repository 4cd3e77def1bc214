package com.sap.conn.jco.rt;

import java.util.ArrayList;
import java.util.List;

/**
 * Closes idle pooled connections and removes pools that were not used for a long time.
 */
class DefaultTimeoutChecker implements AutoJobRunner.AutoJob {

    /**
     * One minute, in milliseconds. Pools with shorter positive periods lower it.
     */
    private static final long DEFAULT_PERIOD = 60 * 1000L;

    private final List<ClientFactory> pools = new ArrayList<ClientFactory>();
    private long lastExecutionTime = System.currentTimeMillis();

    DefaultTimeoutChecker() {
    }

    void addPool(ClientFactory pool) {
        synchronized (pools) {
            // Duplicates are kept out so a pool is checked once per run.
            if (!pools.contains(pool))
                pools.add(pool);
        }
    }

    public long getLastExecutionTime() {
        return lastExecutionTime;
    }

    /**
     * The shortest expiration check period of the pools; each pool limits its own checks to its
     * period.
     */
    public long getExecutePeriode() {
        long period = DEFAULT_PERIOD;
        synchronized (pools) {
            for (ClientFactory pool : pools) {
                long poolPeriod = pool.getExpirationCheckPeriod();
                // A period of zero or less means the pool sets no period and is ignored.
                if (poolPeriod > 0 && poolPeriod < period)
                    period = poolPeriod;
            }
        }
        return period;
    }

    public void execute() throws Exception {
        long now = System.currentTimeMillis();
        lastExecutionTime = now;
        List<ClientFactory> copy;
        synchronized (pools) {
            // The list is copied so the lock is not held while calling into the connection
            // manager.
            copy = new ArrayList<ClientFactory>(pools);
        }
        ConnectionManager manager = ConnectionManager.getConnectionManager();
        for (ClientFactory pool : copy) {
            if (!pool.isTimedOut(now))
                continue;
            // a pool is dropped once the manager no longer holds it
            ClientFactory removed = manager.removeFactory(pool);
            // The pool is dropped when this call removed it, or when the manager no longer has it
            // anyway.
            if (removed != null || !manager.getCopyOfAllFactories().contains(pool)) {
                synchronized (pools) {
                    pools.remove(pool);
                }
                if (Trace.isOn(64))
                    Trace.fireTrace(64, "[JCoAPI] removed unused pool " + pool.getName());
            }
        }
    }
}
