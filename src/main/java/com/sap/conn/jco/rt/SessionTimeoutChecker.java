/*
 * Runs as a periodic job that releases session contexts idle for longer than the timeout. execute
 * copies the shared map's entries under its lock and checks each expired entry. It removes that
 * entry only while it still maps to the same context, and only then releases the session
 * reference, resets the context and drops its server connection.
 */
package com.sap.conn.jco.rt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Releases the contexts of sessions that were not used for longer than the session timeout,
 * together with the connections they hold.
 */
class SessionTimeoutChecker implements AutoJobRunner.AutoJob {

    /**
     * Session timeout in milliseconds, set from jco.session_timeout (given in minutes).
     */
    private static volatile long timeout = 10 * 60 * 1000L;

    private static final long CHECK_PERIOD = 60 * 1000L;

    private final Map<String, Context> contexts;
    private long lastExecutionTime = System.currentTimeMillis();

    SessionTimeoutChecker(Map<String, Context> contexts) {
        this.contexts = contexts;
    }

    static void setTimeout(long milliseconds) {
        timeout = milliseconds;
    }

    public long getLastExecutionTime() {
        return lastExecutionTime;
    }

    /**
     * Checks at least once a minute, and more often when the timeout is shorter; with a 30 s
     * timeout the period is 30 s.
     */
    public long getExecutePeriode() {
        return Math.min(timeout, CHECK_PERIOD);
    }

    public void execute() throws Exception {
        long now = System.currentTimeMillis();
        lastExecutionTime = now;
        List<Map.Entry<String, Context>> entries;
        synchronized (contexts) {
            // Copying under the map's lock lets the loop release contexts without holding it.
            entries = new ArrayList<Map.Entry<String, Context>>(contexts.entrySet());
        }
        for (Map.Entry<String, Context> entry : entries) {
            Context ctx = entry.getValue();
            if (now - ctx.lastAccess <= timeout)
                continue;
            // The two-argument remove fails when the entry was removed or replaced meanwhile, so
            // such an entry is skipped and not released here.
            if (!contexts.remove(entry.getKey(), ctx))
                continue;
            if (Trace.isOn(8))
                Trace.fireTrace(8, "[JCoAPI] session " + entry.getKey() + " timed out after "
                                   + (now - ctx.lastAccess) + " ms, its context is released");
            ctx.removeSessionReference();
            ctx.reset();
            ctx.clearServerConnection();
        }
    }
}
