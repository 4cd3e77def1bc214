/*
 * Gives each thread its own session reference, created on that thread's first call and reused on
 * its later calls. Its ID joins a counter shared by all threads with the thread ID.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionReferenceProvider;

/**
 * The default session provider: each thread is one session.
 */
public class SimpleSessionRefProvider implements SessionReferenceProvider {

    /**
     * Read and written only in the synchronized nextSessionID, under the class lock.
     */
    private static int sessionCounter = 0;

    private final ThreadLocal<JCoSessionReference> threadSession = new ThreadLocal<JCoSessionReference>() {
        protected JCoSessionReference initialValue() {
            return new ThreadSessionReference(nextSessionID());
        }
    };

    SimpleSessionRefProvider() {
    }

    /**
     * The scope type is not used; a thread has one session for all destinations.
     */
    public JCoSessionReference getCurrentSessionReference(String scopeType) {
        return threadSession.get();
    }

    private static synchronized String nextSessionID() {
        // The counter keeps IDs distinct even where thread IDs are reused; the third session,
        // created on thread 12, gets jco_thread_session_3_12.
        return "jco_thread_session_" + (++sessionCounter) + "_" + Thread.currentThread().getId();
    }

    private static final class ThreadSessionReference implements JCoSessionReference {

        private final String id;

        ThreadSessionReference(String id) {
            this.id = id;
        }

        public String getID() {
            return id;
        }

        public void contextStarted() {
        }

        public void contextFinished() {
        }
    }
}
