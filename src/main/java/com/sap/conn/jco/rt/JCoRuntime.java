/*
 * Holds the shared settings and common behaviour that concrete runtimes inherit behind
 * JCoInterface, and leaves contexts, shared storage, connections and native hooks to subclasses.
 * Settings live in one static Properties table. setPropertyValue first applies whatever side
 * effect a key has (trace, jARM/jDSR switches, session timeout, CPIC limits and keep-alive) and
 * then stores the value. readSystemProperties seeds that table from JVM system properties, in an
 * order that lets keys which depend on each other find their partner already stored. The jcoMode
 * bit set links the monitoring switches to the middleware's monitoring property, and the static
 * helpers reach the active runtime through JCoRuntimeFactory.getRuntime().
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoInterface;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.util.SharedStorage;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * This class must be implemented by the JCo runtime (jrt).
 * It contains methods required by the interface <code>JCoInterface</code>.
 */
public abstract class JCoRuntime extends JCoInterface
{

    /**
     * Keys of the runtime's own settings, used as keys of the static properties table; several of
     * them are also looked up as JVM system properties by readSystemProperties.
     */
    private static final String JCO_VERSION               = "jco.version";
    private static final String JCO_TRACE_LEVEL           = "jco.trace_level";
    private static final String JCO_TRACE_PATH            = "jco.trace_path";

    /**
     * Package-private key; setPropertyValue hands its value unchanged to Dsr.setDsrComponentName,
     * with no validation.
     */
    static final String JCO_JDSR_COMP_NAME                = "jco.jdsr.comp_name";

    /**
     * Both switches accept only the exact strings "0" and "1" in setPropertyValue; "true" or "yes"
     * are rejected there even though findProperty would turn them into "1".
     */
    public  static final String JCO_JDSR                  = "jco.jdsr";
    public  static final String JCO_JARM                  = "jco.jarm";
    /**
     * Read as a number of minutes; setPropertyValue converts it to milliseconds for
     * SessionTimeoutChecker.
     */
    static final String JCO_SESSION_TIMEOUT               = "jco.session_timeout";

    /**
     * Controls bit MONITOR_JDSR_PROVIDER (4) of jcoMode; readSystemProperties gives it the default
     * "0".
     */
    static final String JCO_JDSR_PROVIDER                 = "jco.jdsr_provider";
    /**
     * Controls bit JCO_IGNORE_JDSR_ERROR (16); readSystemProperties defaults it to "1", so a fresh
     * runtime normally starts with that bit set.
     */
    static final String JCO_IGNORE_JDSR_PROVIDER_ERROR    = "jco.ignore_jdsr_error";
    /**
     * setPropertyValue has no branch of its own for this key, so a value set through it is only
     * stored in the properties table.
     */
    static final String JCO_AUTHORIZATION_TRACING         = "jco.authorization_tracing";

    /**
     * setPropertyValue rejects values below 100 before passing the limit to the RFC runtime.
     */
    static final String JCO_CPIC_MAX_CONV                 = "jco.cpic_maxconv";
    /**
     * Keep-alive period and ping timeout are always applied together: each branch in
     * setPropertyValue reads the other's stored value before calling setupRegKeepAlive.
     */
    static final String JCO_CPIC_KEEP_ALIVE_PERIOD        = "jco.cpic_keep_alive_period";
    static final String JCO_CPIC_KEEP_ALIVE_TIMEOUT       = "jco.cpic_keep_alive_timeout";

    /**
     * Both trace toggles are parsed as integers; negative values are stored but not passed on.
     */
    static final String JRFC_TRACE                        = "jrfc.trace";
    static final String CPIC_TRACE                        = "cpic.trace";

    // the array of symbolic names => description
    static final String[][] pinfo =
                        { { JCO_VERSION             , "Version of the Java JCo toolkit" },
                          { JCO_TRACE_LEVEL         , "Level of JCo trace messages" },
                          { JCO_TRACE_PATH          , "Path to the JCo trace file" },
                          { JCO_JDSR_COMP_NAME      , "The component name in jDSR context" },
                          { JCO_JDSR                , "jDSR on/off" },
                          { JCO_JARM                , "jARM on/off" },
                          { JCO_SESSION_TIMEOUT     , "default timeout for the jco client session" },
                          { JCO_AUTHORIZATION_TRACING, "authorization tracing in ABAP backend on/off" },
                          { JCO_CPIC_MAX_CONV       , "max number of conversations/connections handled by CPIC layer" },
                          { JCO_CPIC_KEEP_ALIVE_PERIOD, "idle timeout after which a ping will be sent over registered connections" },
                          { JCO_CPIC_KEEP_ALIVE_TIMEOUT, "ping time for idle registered connections, should not be changed (default 20ms)" },
                          { JRFC_TRACE              , "turn on/off trace of the rfc layer" },
                          { CPIC_TRACE              , "turn on/off trace of the cpic layer" },
                        };

    /**
     * Bit set read by getInternalMode and changed only in setPropertyValue; the flags below give
     * the bit values.
     */
    private int jcoMode = 0;
    /**
     * MONITOR_ON is the mask 1|2|4 of the three monitoring bits; JCO_IGNORE_JDSR_ERROR (16) lies
     * outside it, so that bit never switches middleware monitoring on or off.
     */
    static final int MONITOR_JARM  = 1;
    static final int MONITOR_JDSR  = 2;
    static final int MONITOR_JDSR_PROVIDER = 4;
    static final int MONITOR_ON = 7;
    static final int JCO_IGNORE_JDSR_ERROR = 16;

    /**
     * Static, so one table serves every runtime instance; getPropertyValue, getTracePath and the
     * compare-before-change checks in setPropertyValue all read it.
     */
    protected static Properties properties = new Properties();

    /**
     * Holds the platform line separator taken from the system property, which need not be a CR LF
     * pair.
     */
    public static final String CRLF = System.getProperty("line.separator");
    protected static final long SERIAL_VERSION_UID = 210317032004L;
    /**
     * Zero-length arrays have no elements to change, so one instance of each can be handed out
     * wherever an empty result is needed.
     */
    public static final char[] EMPTY_CHAR_ARRAY = new char[0];
    public static final Object[] EMPTY_OBJ_ARRAY = new Object[0];
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    public static final String[] EMPTY_STR_ARRAY = new String[0];
    public static final Serializable[] EMPTY_SER_ARRAY = new Serializable[0];
    public static final String EMPTY_STRING = ""; // "" in java is immutable
    /**
     * Encoded zeros built once when the class loads: 8 bytes for the 16-digit type and 16 bytes
     * for the 34-digit type, both in big-endian form.
     */
    public static final byte[] DECF16_ZERO = createZeroDecFloat( DecFloatType.DECFLOAT16_BE );
    public static final byte[] DECF34_ZERO = createZeroDecFloat( DecFloatType.DECFLOAT34_BE );
    
    /**
     * Read in setSystemProperty and readSystemProperties: while a native library load failure is
     * flagged, their critical traces are suppressed.
     */
    static boolean authorizationTracingEnabled = true;
    static boolean nativeLibraryLoadFailure = false;
    static String nativeLibraryPath;
    static String nativeLibraryVersionInfo;
    
    // runtime version
    private static final String VERSION = "3.0.2 (2009-03-29)";
    
    /**
     * Null until updateSessionRefProvider is called; the context methods check for null and trace
     * "invalid session" in that case.
     */
    SessionReferenceProvider sessionRefProvider = null;

    /**
     * getMiddlewarePropertyValue and setMiddlewarePropertyValue dereference this directly, so it
     * must be assigned before any property change reaches the middleware, such as a jARM or jDSR
     * switch.
     */
    JCoMiddleware middlewareInstance = null;

    /**
     * Implemented by each concrete runtime.
     */
    protected abstract void initialize();
    
    /**
     * Source of the destination IDs and monitors returned by the delegating methods near the end
     * of the class.
     */
    @Override
    protected abstract DefaultDestinationManager getDestinationManager();
    
    protected JCoMiddleware getMiddlewareInstance() {
        return middlewareInstance;
    }
    
    @Override
    public String getVersion() {
        return VERSION;
    }
    
    /**
     * Static form of getVersion for callers that do not hold a runtime instance.
     */
    static String getRuntimeVersion() {
        return VERSION;
    }

    // the system property (or the given default) is applied when present and returned
    private String setSystemProperty(String key, String defValue)
    {
        // Stays null when System.getProperty throws, so the value returned in that case is null.
        String propertyValue = null;
        try {
            // The JVM property wins over defValue; with no property and a null default nothing is
            // stored, and the key stays absent from the table.
            propertyValue = System.getProperty(key, defValue);
            // Goes through setPropertyValue rather than writing the table directly, so side
            // effects such as trace setup or keep-alive configuration take place. If that call
            // throws, propertyValue has already been assigned and is still returned.
            if (propertyValue != null)
                setPropertyValue(key, propertyValue);
        }
        catch (Throwable t) {
        	// Unless Trace.isOn(2, true) holds, trace level 1 with path "." is set first, so the
        	// critical message below has a trace to go to.
        	if (!Trace.isOn(2, true))
        		setRuntimeTrace(1, "."); // we have only a critical
            // Errors are only traced, never rethrown, so one bad key does not stop
            // readSystemProperties from reading the remaining keys.
            if (!JCoRuntime.nativeLibraryLoadFailure)
        	    Trace.fireTraceCritical("Exception while setting system property to JCo property: " + key + "=" + propertyValue, t);
        }
        return propertyValue;
    }

    /**
     * Order matters. The trace path is stored before the level, because the level branch reads the
     * stored path while the path branch does nothing until a level exists. With both set, the path
     * step only stores the path and the level step then calls setRuntimeTrace(level, path). In the
     * same way the keep-alive timeout ("10") comes before the period ("300"), so the period step
     * finds the stored timeout and calls setupRegKeepAlive(true, false, 300, 10).
     */
    protected void readSystemProperties()
    {
        try {
            setSystemProperty(JCO_TRACE_PATH, null);
            setSystemProperty(JCO_TRACE_LEVEL, null);
            // With an empty table the stored default "0" already matches, so this stores "0"
            // without calling Jarm.setState; jDSR below behaves the same way.
            setSystemProperty(JCO_JARM, "0"); // default: disabled
            setSystemProperty(JCO_JDSR, "0"); // default: disabled
            setSystemProperty(JCO_JDSR_PROVIDER, "0"); // default: disabled
            // The stored value is absent, read as "0", so the "1" default sets bit 16 of jcoMode.
            setSystemProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR, "1"); // default: ignore jDSR provider errors
            setSystemProperty(CPIC_TRACE, null);
            setSystemProperty(JRFC_TRACE, null);
            setSystemProperty(JCO_CPIC_MAX_CONV, null);
            setSystemProperty(JCO_CPIC_KEEP_ALIVE_TIMEOUT, "10"); // default: 10 ms
            setSystemProperty(JCO_CPIC_KEEP_ALIVE_PERIOD, "300"); // default: 300
        } catch (Exception ex) {
            if (!JCoRuntime.nativeLibraryLoadFailure)
                Trace.fireTraceCritical("Exception while reading system properties: ", ex);
        }
    }

    // update the current provider
    void updateSessionRefProvider(SessionReferenceProvider provider) {
        // Replaces the provider used by the context trace output; passing null makes later traces
        // report "invalid session".
        sessionRefProvider = provider;
    }

    SessionReferenceProvider getSessionReferenceProvider() {
        return sessionRefProvider;
    }

    
    /**
     * Only the four DecFloat16/34 types get a length, 8 or 16 bytes; DecFloat.fromString then
     * writes the encoding of "0.0" into the whole array.
     */
    private static byte[] createZeroDecFloat(DecFloatType type) {
        int len = 0;
        if( type == DecFloatType.DECFLOAT16_BE || type == DecFloatType.DECFLOAT16_LE )
            len = 8;
        else
            if( type == DecFloatType.DECFLOAT34_BE || type == DecFloatType.DECFLOAT34_LE )
                len = 16;
        byte[] result = new byte[len];
        DecFloat.fromString(type, "0.0", result, 0, result.length );
        return result;
    }
    
    /////////////////////////////////////////////////////////////////////////////
    //  JCoContext methods                                                     //
    /////////////////////////////////////////////////////////////////////////////
    
    // special method to get the context. Has to be overwritten by runtime.
    protected abstract Context getRuntimeContext(boolean createChild, String scopeType);

    /**
     * Looks a context up by session ID; allowCreation says whether a missing one may be created.
     */
    protected abstract Context getRuntimeContext(String sessionId, boolean allowCreation);
    
    /**
     * Called by endSequence once the context has left its transaction.
     */
    protected abstract void releaseRuntimeContext(Context ctx);
    
    @Override
    protected void beginSequence(JCoDestination destination) {
        // Null is accepted and gives a null scope type; any other implementation is rejected,
        // because the context works only with InternalDestination.
        if (destination != null && !(destination instanceof InternalDestination))
            throw new IllegalArgumentException(destination.getClass().getName() + " is not allowed. Use JCoDestinationManager to obtain a destination instance");
        InternalDestination internalDestination = (InternalDestination)destination;
        String scopeType = internalDestination == null ? null : internalDestination.getScopeType();
        // The session lookup is done only when trace level 64 is on, so the provider is not asked
        // otherwise.
        if (Trace.isOn(64)) {
            JCoSessionReference sessionReference = sessionRefProvider  != null ? sessionRefProvider.getCurrentSessionReference(scopeType) : null;
            Trace.fireTrace(64, "[JCoAPI] JCoContext.begin(" + (internalDestination == null ? "" : internalDestination.getDestinationID()) + ") for "
                                + (scopeType == null ? "" : "scope " + scopeType + " in ")
                                + (sessionReference == null ? "invalid session" : "session ID " + sessionReference.getID()));
        }
        // createChild is true only here; endSequence and isStateful fetch the context with false.
        Context ctx = getRuntimeContext(true, scopeType);
        ctx.beginSequence(internalDestination);
    }

    @Override
    protected void endSequence(JCoDestination destination) throws JCoException {
        if (destination != null && !(destination instanceof InternalDestination))
            throw new IllegalArgumentException(destination.getClass().getName() + " is not allowed. Use JCoDestinationManager to obtain destination instance");
        InternalDestination internalDestination = (InternalDestination)destination;
        String scopeType = internalDestination == null ? null : internalDestination.getScopeType();
        if (Trace.isOn(64)) {
            JCoSessionReference sessionReference = sessionRefProvider  != null ? sessionRefProvider.getCurrentSessionReference(scopeType) : null;
            Trace.fireTrace(64, "[JCoAPI] JCoContext.end("   + (internalDestination == null ? "" : internalDestination.getDestinationID()) + ") for "
                                + (scopeType == null ? "" : "scope " + scopeType + " in ")
                                + (sessionReference == null ? "invalid session" : "session ID " + sessionReference.getID()));
        }
        // Fetches the existing context without creating a child, matching the context that
        // beginSequence prepared.
        Context ctx = getRuntimeContext(false, scopeType);
        try {
            ctx.endSequence(internalDestination);
        } finally {
            // Runs even when ctx.endSequence throws. The context is released only once isInTx() is
            // false, so an end that leaves an outer sequence open keeps it.
            try {
                if (!ctx.isInTx())
                    releaseRuntimeContext(ctx);
            } catch (Throwable th) {
                if (Trace.isOn(2, true))
                    Trace.fireTraceCritical("[JCoAPI] Error in endSequence", th);
            }
        }
    }

    @Override
    protected boolean isStateful(JCoDestination destination) {
        if (destination != null && !(destination instanceof InternalDestination))
            throw new IllegalArgumentException(destination.getClass().getName() + " is not allowed. Use JCoDestinationManager to obtain destination instance");
        boolean isStateful = false;
        InternalDestination internalDestination = (InternalDestination)destination;
        String scopeType = internalDestination == null ? null : internalDestination.getScopeType();
        // Only reads the state: the context is fetched without a child, and the answer is isInTx
        // for this destination.
        Context ctx = getRuntimeContext(false, scopeType);
        isStateful = ctx.isInTx(internalDestination);
        if (Trace.isOn(64)) {
            JCoSessionReference sessionReference = sessionRefProvider != null ? sessionRefProvider.getCurrentSessionReference(scopeType) : null;
            StringBuilder sb = new StringBuilder();
            sb.append("[JCoAPI] JCoContext.isStateful(").append(internalDestination == null ? "" : internalDestination.getDestinationID()).append(")");
            if (scopeType != null) sb.append(") for scope").append(scopeType);
            sb.append(" in ");
            if (sessionReference == null)
                sb.append("invalid session");
            else 
                sb.append("session ID ").append(sessionReference.getID());
            sb.append(" returns ").append(isStateful);
            Trace.fireTrace(64, sb.toString());
        }
        return isStateful;
    }

    /**
     * Returns the raw bit set, for example 17 when jARM is on and jDSR provider errors are ignored
     * (1|16).
     */
    int getInternalMode() {
        return jcoMode;
    }
    
    /////////////////////////////////////////////////////////////////////////////
    //  JCoSharedStorage methods                                               //
    /////////////////////////////////////////////////////////////////////////////
    protected abstract <V extends Serializable> SharedStorage<String,V> createSharedStorage(String name);

    /**
     * Counterpart of createSharedStorage; the boolean result comes from the subclass.
     */
    protected abstract <V extends Serializable> boolean removeSharedStorage(SharedStorage<String,V> storage);
    
    
    /////////////////////////////////////////////////////////////////////////////
    //  metadata storage methods                                               //
    /////////////////////////////////////////////////////////////////////////////
    protected MetaDataStorage createMetaDataStorage(JCoRepository repository, String destinationID, boolean cacheing) {
        // Each call creates a separate storage bound to the repository and destination ID;
        // cacheing is passed through unchanged.
        return new MetaDataStorage(repository, destinationID, cacheing);
    }

    /**
     * The subclass decides how the job is scheduled and reports whether it started.
     */
    abstract boolean startAutoJob(AutoJobRunner.AutoJob job);
    
    protected abstract ConnectionManager createConnectionManager();
    
    protected abstract void updateDestinationDataProvider(DestinationDataProvider destinationDataProvider);
    
    protected abstract void updateServerDataProvider(ServerDataProvider serverDataProvider);
    
    public abstract void startTask(String taskNameOrToken);

    public abstract void endTask();

    /**
     * Defaults to false; a runtime that supports task monitoring can override this method.
     */
    public boolean isTaskMonitorOn() {
        return false;
    }


    //////////////////////////////////////////////////////////////////////////
    //  tracing
    //////////////////////////////////////////////////////////////////////////

    @Override
    protected void addTraceListener(JCoTraceListener listener) {
        // Listener registration is delegated to the static Trace registry, so it holds for the
        // whole JVM and not just this instance.
        Trace.addTracelistener(listener);
    }

    @Override
    protected void removeTraceListener(JCoTraceListener listener) {
        Trace.removeTraceListener(listener);
    }

    @Override
    protected void setRuntimeTrace(int level, String path) {
        // Writes the properties table directly instead of calling setPropertyValue, whose trace
        // branches call this method and would otherwise call it again.
        Trace.setJCoTrace(level);
        JCoRuntime.properties.setProperty(JCO_TRACE_LEVEL, String.valueOf(level));
        // Level 0 drops the path. setRuntimeTrace(0, "x") stores level "0" and removes any stored
        // path.
        if (level == 0) path = null;
        if (path != null) {
            JCoRuntime.properties.setProperty(JCO_TRACE_PATH, path);
        }
        else {
            JCoRuntime.properties.remove(JCO_TRACE_PATH);
        }
    }

    @Override
    protected int getTraceLevel() {
        // Reads Trace's live internal level rather than the stored property and converts it to the
        // external scale.
        return Trace.toExternalTraceLevel(Trace.internalLogLevel);
    }

    @Override
    protected String getTracePath() {
        // Returns null when no path is stored, which includes after trace level 0 was set through
        // setRuntimeTrace.
        return JCoRuntime.properties.getProperty(JCO_TRACE_PATH);
    }


    //////////////////////////////////////////////////////////////////////////
    //  helper methods
    //////////////////////////////////////////////////////////////////////////

    public static String findProperty(String key, Properties props) {
        String value = null;
        // Uses get rather than getProperty, so defaults chained into props are not consulted, and
        // values that are not strings are accepted through toString.
        Object objValue = props.get(key);
        if (objValue == null) {
            // Fallback lookups: first the text after the last dot, then that text in upper case.
            // For "jco.client.user" the keys tried are "jco.client.user", "user" and "USER". A key
            // without a dot is tried as it is twice, then in upper case.
            key = key.substring(key.lastIndexOf('.')+1);
            objValue = props.get(key);
            if (objValue == null) {
                key = key.toUpperCase();
                objValue = props.get(key);
            }
        }
        if (objValue != null) {
            // Normalises yes/no and true/false words to "1"/"0", ignoring case, so callers can
            // test the result with "1".
            value = objValue.toString().trim();
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"))
                value = "1";
            else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"))
                value = "0";
        }
        // A value that is empty after trimming counts as missing and gives null.
        return (value != null && value.length() > 0) ? value : null;
    }

    public static void removeProperty(String key, Properties props) {
        // Uses the same three lookup forms as findProperty and removes only the first form found,
        // so "jco.client.user" and "USER" stored together lose only the first.
        if (props.containsKey(key)) {
            props.remove(key);
        }
        else {
            key = key.substring(key.lastIndexOf('.')+1);
            if (props.containsKey(key)) {
                props.remove(key);
            }
            else {
                key = key.toUpperCase();
                if (props.containsKey(key)) {
                    props.remove(key);
                }
            }
        }
    }

    public static boolean toBoolean(String arg) {
        if (arg == null)
            return false;
        // Trimmed and lower-cased before comparing, so " Yes " counts as true; any other text,
        // such as "2", gives false.
        arg = arg.trim().toLowerCase();
        return arg.equals("1") || arg.equals("true") || arg.equals("yes");
    }


    //////////////////////////////////////////////////////////////////////////
    //  creation of JCo Objects
    //////////////////////////////////////////////////////////////////////////

    // -----------------------------------------------------------------------
    // methods to create JCoCustomRepository
    // -----------------------------------------------------------------------

    @Override
    protected JCoCustomRepository createCustomRepository(String name)
    {
        return new CustomRepository(name);
    }

    // -----------------------------------------------------------------------
    // methods to create DefaultStructure
    // -----------------------------------------------------------------------

    @Override
    protected JCoStructure createStructure(JCoRecordMetaData md)
    {
       return new DefaultStructure(md);
    }

    // copies the given row of the table into a new structure
    @Override
    protected JCoStructure createStructure(JCoTable table, int rowIndex)
    {
        // The table's row cursor is shared with the caller, so the current position is saved and
        // restored around the copy. For example, with the cursor on row 5 and rowIndex 2, the
        // structure receives row 2's fields and the cursor ends on row 5 again.
        int pos = table.getRow();
        DefaultStructure s = new DefaultStructure( table.getRecordMetaData() );
        table.setRow(rowIndex);
        // Copies from the table's current row, which is why setRow(rowIndex) must come first.
        s.copyFrom( table );
        table.setRow(pos);
        return s;
    }

    // -----------------------------------------------------------------------
    // methods to create DefaultTable
    // -----------------------------------------------------------------------

    @Override
    protected JCoTable createTable(JCoRecordMetaData md)
    {
       return new DefaultTable(md);
    }

    @Override
    protected JCoListMetaData createListMetaData(JCoListMetaData recordMetaData) {
        return new DefaultListMetaData(recordMetaData);
    }

    // -----------------------------------------------------------------------
    // methods to create DefaultListMetaData
    // -----------------------------------------------------------------------
    @Override
    protected JCoListMetaData createListMetaData(String name, int initialSize) {
        return new DefaultListMetaData(name, initialSize);
    }

    @Override
    protected JCoListMetaData createListMetaData(String name) {
        return new DefaultListMetaData(name);
    }

    // -----------------------------------------------------------------------
    // methods to create DefaultRecordMetaData
    // -----------------------------------------------------------------------
    @Override
    protected JCoRecordMetaData createRecordMetaData(JCoRecordMetaData recordMetaData) {
        return new DefaultRecordMetaData(recordMetaData);
    }

    @Override
    protected JCoRecordMetaData createRecordMetaData(String name) {
        return new DefaultRecordMetaData(name);
    }

    @Override
    protected JCoRecordMetaData createRecordMetaData(String name, int initialSize) {
        return new DefaultRecordMetaData(name, initialSize);
    }

   // -----------------------------------------------------------------------
    // methods to create AbapFunctionTemplate
    // -----------------------------------------------------------------------

    protected JCoFunctionTemplate createFunctionTemplate(String name,
                                                         JCoListMetaData imp,
                                                         JCoListMetaData exp,
                                                         JCoListMetaData cha,
                                                         JCoListMetaData tab,
                                                         AbapExceptionModel[] excep,
                                                         boolean supportsASXML)
    {
        // A null list counts as locked, so only lists that are present have to be locked. For imp
        // locked, exp null and tab unlocked the result is false, and the exception below is
        // thrown.
        boolean isLocked = (imp == null || imp.isLocked())
                        && (cha == null || cha.isLocked())
                        && (exp == null || exp.isLocked())
                        && (tab == null || tab.isLocked());
        if (isLocked)
            return new AbapFunctionTemplate(name, imp, exp, cha, tab, excep, supportsASXML);
        else
            throw new IllegalArgumentException("The metaData for the parameter list(s) is not locked. Only locked instances are allowed. Use the JCoMetaData.lock() API.");
    }

    @Override
    protected JCoFunctionTemplate createFunctionTemplate(
                        String name,
                        JCoListMetaData listMetaDataImp,
                        JCoListMetaData listMetaDataExp,
                        JCoListMetaData listMetaDataCha,
                        JCoListMetaData listMetaDataTab,
                        AbapException[] exceptions,
                        boolean supportsASXML)
    {
        // Stays null when exceptions is null; an empty array gives an empty model array.
        AbapExceptionModel[] excep = null;
        if (exceptions != null) {
            excep = new AbapExceptionModel[exceptions.length];
            for (int i = 0; i < exceptions.length; i++) {
                // Only the key and the message of each exception are carried into the model, in
                // the same order.
                excep[i] = new AbapExceptionModel(exceptions[i].getKey(), exceptions[i].getMessage());
            }
        }
        // Same lock rule as the overload above: any list that is present and unlocked causes
        // rejection.
        boolean isLocked = (listMetaDataImp == null || listMetaDataImp.isLocked())
                        && (listMetaDataCha == null || listMetaDataCha.isLocked())
                        && (listMetaDataExp == null || listMetaDataExp.isLocked())
                        && (listMetaDataTab == null || listMetaDataTab.isLocked());
        if (isLocked)
            return new AbapFunctionTemplate(name, listMetaDataImp, listMetaDataExp, listMetaDataCha, listMetaDataTab, excep, supportsASXML);
        else
            throw new IllegalArgumentException("The metaData for the parameter list(s) is not locked. Only locked instances are allowed. Use the JCoMetaData.lock() API.");
    }

    @Override
    protected JCoThroughput createThroughput() {
        // Each call returns a new, independent throughput object.
        return new DefaultThroughput();
    }

    
    /////////////////////////////////////////////////////////////////////////////
    //  properties handling
    /////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected String getMiddlewarePropertyValue(String property) {
        // Requires middlewareInstance to be set; no null check is made here.
        return getMiddlewareInstance().getProperty(property);
    }

    @Override
    protected void setMiddlewarePropertyValue(String property, String value) {
        getMiddlewareInstance().setProperty(property, value);
    }

    // the middleware monitors while any of the monitoring bits is set
    private void setMiddlewareMonitoring() {
        // For example, mode 16 gives 16 & 7 = 0 and sends "0", while mode 18 gives 2 and sends
        // "1".
        setMiddlewarePropertyValue("jco.middleware.monitoring", (jcoMode & MONITOR_ON) != 0 ? "1" : "0");
    }
    
    @Override
    protected String getPropertyValue(String property) {
        // Reads only the stored table; a JVM system property that was never routed through
        // readSystemProperties is not seen here.
        return properties.getProperty(property);
    }
    
    @Override
    protected void setPropertyValue(String property, String value) {
        // Any failure, a non-integer or null value as well as an exception from setRuntimeTrace,
        // is reported as error 131 with the "not an integer" text.
        if (property.equals(JCoRuntime.JCO_TRACE_LEVEL)) {
            try {
                // Reuses the stored path, so changing only the level keeps the current trace file.
                String path = properties.getProperty(JCoRuntime.JCO_TRACE_PATH);
                setRuntimeTrace(Integer.parseInt(value), path);
            } catch (Exception ex) {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                              "Value of property " + JCoRuntime.JCO_TRACE_LEVEL + " not an integer.", ex);
            }
        }
        else if (property.equals(JCoRuntime.JCO_TRACE_PATH)) {
            try {
                String traceLevel = properties.getProperty(JCoRuntime.JCO_TRACE_LEVEL);
                // With no level stored yet, the path is only stored by the final step and takes
                // effect when a level is set later.
                if (traceLevel != null) {
                    int traceLevelInt = Integer.parseInt(traceLevel);
                    setRuntimeTrace(traceLevelInt, value);
                }
            } catch (Exception ex) {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                              "Value of property " + JCoRuntime.JCO_TRACE_PATH + " is not a valid path", ex);
            }
        }
        else if (JCO_JARM.equals(property)) {
            // Any other value is rejected before anything changes.
            if (value.equals("0") || value.equals("1")) {
                // Compares with the stored value, read as "0" when absent, so setting the current
                // state again does not call Jarm.setState or touch the middleware.
                if (!properties.getProperty(JCO_JARM, "0").equals(value)) {
                    Jarm.setState(value);
                    // jcoMode is a bit set. Clearing or setting only MONITOR_JARM (1) leaves the
                    // jDSR bits (2, 4) and the ignore-error bit (16) untouched. For example, mode
                    // 3 with jARM off becomes 2, and the middleware keeps monitoring for jDSR.
                    if (value.equals("0"))
                        jcoMode &= ~MONITOR_JARM;
                    else
                        jcoMode |= MONITOR_JARM;
                    setMiddlewareMonitoring();
                }
            }
            else {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                              "Allowed values for " + JCO_JARM + " are 0 or 1.");
            }

        }
        else if (JCO_JDSR.equals(property)) {
            if (value.equals("0") || value.equals("1")) {
                // Same compare-before-change rule as jARM, here for bit MONITOR_JDSR (2).
                if (! properties.getProperty(JCO_JDSR, "0").equals(value)) {
                    Dsr.setState(value);
                    if (value.equals("0"))
                        jcoMode &= ~MONITOR_JDSR;
                    else
                        jcoMode |= MONITOR_JDSR;
                    setMiddlewareMonitoring();
                }
            }
            else {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                              "Allowed values for " + JCO_JDSR + " are 0 or 1.");
            }
        }
        else if (JCO_JDSR_COMP_NAME.equals(property)) {
            // Applied immediately, with no check on the name.
            Dsr.setDsrComponentName(value);
        }
        else if (property.equals(JCoRuntime.JCO_JDSR_PROVIDER)) {
            // Null or "0" clears bit 4 only when "1" was stored, then recomputes middleware
            // monitoring from the remaining bits. Values other than null, "0" and "1" change no
            // bit and raise no error, but are still stored.
            if (value == null || value.equals("0")) {
                if (properties.getProperty(JCO_JDSR_PROVIDER, "0").equals("1")) {
                    jcoMode &= ~MONITOR_JDSR_PROVIDER;
                    setMiddlewareMonitoring();
                }
            }
            else if (value.equals("1")) {
                if (properties.getProperty(JCO_JDSR_PROVIDER, "0").equals("0")) {
                    jcoMode |= MONITOR_JDSR_PROVIDER;
                    // Sets "1" directly: bit 4 is inside MONITOR_ON, so setMiddlewareMonitoring
                    // would give the same result.
                    setMiddlewarePropertyValue("jco.middleware.monitoring", "1");
                }
            }
        }
        else if (property.equals(JCoRuntime.JCO_IGNORE_JDSR_PROVIDER_ERROR)) {
            // Bit 16 is outside MONITOR_ON, so this branch never updates the middleware. Like the
            // provider branch, it acts only when the stored value differs.
            if (value == null || value.equals("0")) {
                if (properties.getProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR, "0").equals("1")) {
                    jcoMode &= ~JCO_IGNORE_JDSR_ERROR;
                }
            }
            else if (value.equals("1")) {
                if (properties.getProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR, "0").equals("0")) {
                    jcoMode |= JCO_IGNORE_JDSR_ERROR;
                }
            }
        }
        else if (property.equals(JCoRuntime.JCO_SESSION_TIMEOUT)) {
            try {
                // The value is in minutes and must be positive. For example, 30 becomes 30*1000*60
                // = 1,800,000 ms. A value that is not positive gets its own error; only a value
                // that does not parse is reported as "not numeric".
                long valueLong = Long.parseLong(value);
                // This JCoRuntimeException is not a NumberFormatException, so the catch below
                // passes it through unchanged.
                if (valueLong <= 0) {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                                  "Value of property " + JCoRuntime.JCO_SESSION_TIMEOUT + " less or equals zero is not allowed.");
                }
                else {
                    // timeout is given in minutes
                    SessionTimeoutChecker.setTimeout(valueLong*1000*60);
                }
            } catch (NumberFormatException ex) {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                              "Value of property " + JCoRuntime.JCO_SESSION_TIMEOUT + " not numeric value.", ex);
            }
        }
        else if (property.equals(JCoRuntime.JCO_CPIC_MAX_CONV)) {
            try {
                // A value below 100 is rejected, for example 99. 100 and above reach the RFC
                // runtime of the factory's current runtime, not necessarily this instance.
                int valueInt = Integer.parseInt(value);
                if (valueInt < 100) {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                                  "Value of property " + JCoRuntime.JCO_CPIC_MAX_CONV + " less 100 is not allowed.");
                }
                else {
                    JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicMaxConv(valueInt);
                }
            } catch (NumberFormatException ex) {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                              "Value of property " + JCoRuntime.JCO_CPIC_MAX_CONV + " not an integer.", ex);
            } catch (Exception ex) {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                              "Value of property " + JCoRuntime.JCO_CPIC_MAX_CONV + " causes " + ex.getMessage(), ex);
            }
        }
        else if (property.equals(JCoRuntime.JCO_CPIC_KEEP_ALIVE_PERIOD)) {
            try {
                // Zero is allowed and turns keep-alive off, because the first argument becomes
                // valueInt > 0. For example, 0 with a stored timeout of 10 calls
                // setupRegKeepAlive(false, false, 0, 10).
                int valueInt = Integer.parseInt(value);
                if (valueInt < 0) {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                                  "Value of property " + JCoRuntime.JCO_CPIC_KEEP_ALIVE_PERIOD + " less 0 is not allowed.");
                }
                else {
                    int keepAliveTimeout = 0;
                    try {
                        // Needs a stored timeout. If none exists, parseInt(null) throws and the
                        // period is rejected, which is why readSystemProperties stores the timeout
                        // first.
                        keepAliveTimeout = Integer.parseInt(properties.getProperty(JCoRuntime.JCO_CPIC_KEEP_ALIVE_TIMEOUT));
                    } catch (Exception e) {
                        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                                      "Value of property " + JCoRuntime.JCO_CPIC_KEEP_ALIVE_TIMEOUT + " causes " + e.getMessage(), e);
                    }
                    // For example, period 300 with timeout 10 calls setupRegKeepAlive(true, false,
                    // 300, 10).
                    JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setupRegKeepAlive(valueInt>0, false, valueInt, keepAliveTimeout);
                }
            } catch (NumberFormatException ex) {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                              "Value of property " + JCoRuntime.JCO_CPIC_KEEP_ALIVE_PERIOD + " not an integer.", ex);
            } catch (Exception ex) {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                              "Value of property " + JCoRuntime.JCO_CPIC_KEEP_ALIVE_PERIOD + " causes " + ex.getMessage(), ex);
            }
        }
        else if (property.equals(JCoRuntime.JCO_CPIC_KEEP_ALIVE_TIMEOUT)) {
            try {
                // Rejects values below 1.
                int valueInt = Integer.parseInt(value);
                if (valueInt < 1) {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                                  "Value of property " + JCoRuntime.JCO_CPIC_KEEP_ALIVE_TIMEOUT + " less 1 ms is not allowed.");
                }
                else {
                    String keepAlivePeriod = properties.getProperty(JCoRuntime.JCO_CPIC_KEEP_ALIVE_PERIOD);
                    // Without a stored period the timeout is only stored, and a later period
                    // change picks it up. With period "0" and timeout 20 the call is
                    // setupRegKeepAlive(false, false, 0, 20).
                    if (keepAlivePeriod != null) {
                        int keepAlivePeriodInt = Integer.parseInt(keepAlivePeriod);
                        JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setupRegKeepAlive(keepAlivePeriodInt>0, false, keepAlivePeriodInt, valueInt);
                    }
                }
            } catch (NumberFormatException ex) {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                              "Value of property " + JCoRuntime.JCO_CPIC_KEEP_ALIVE_TIMEOUT + " not an integer.", ex);
            } catch (Exception ex) {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                              "Value of property " + JCoRuntime.JCO_CPIC_KEEP_ALIVE_TIMEOUT + " causes " + ex.getMessage(), ex);
            }
        }
        else if (property.equals(JCoRuntime.CPIC_TRACE)) {
            try {
                // Negative levels are ignored but still stored. Only NumberFormatException is
                // rewrapped here, so other failures from the RFC layer propagate as they are.
                int cpicTraceInt = Integer.parseInt(value);
                if (cpicTraceInt >= 0) {
                    // Builds a fresh file name from the current time: "CPIC", a six-digit date,
                    // "_", a nine-digit time with milliseconds, then ".trc". Each change of the
                    // setting therefore names a new file.
                    DateFormat fName = new SimpleDateFormat("'CPIC'yyMMdd'_'HHmmssSSS'.trc'");
                    JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicTrace(cpicTraceInt, fName.format(new Date()));
                }
            } catch (NumberFormatException ex) {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                              "Value of property " + JCoRuntime.CPIC_TRACE+ " not an integer.", ex);
            }
        }
        else if (property.equals(JCoRuntime.JRFC_TRACE)) {
            try {
                int rfcTraceInt = Integer.parseInt(value);
                if (rfcTraceInt >= 0) {
                    // Any positive level turns RFC tracing on and 0 turns it off; negative values
                    // change nothing.
                    JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setRfcTrace(rfcTraceInt > 0);
                }
            } catch (NumberFormatException ex) {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                              "Value of property " + JCoRuntime.JRFC_TRACE+ " not an integer.", ex);
            }
        }

        // Every branch above either returns by exception or falls through to here, so the value is
        // stored only after its side effect has been applied. The compare-before-change checks in
        // the monitoring branches read the old value for that reason; moving this store earlier
        // would make them see the new value and skip the switch. A null value, which the jDSR
        // branches accept, removes the stored one.
        if (value == null)
            properties.remove(property);
        else
            properties.setProperty(property, value);
    }

    // reads a profile parameter
    protected abstract String getRuntimeParameter(String parameter);
    
    // reads a profile parameter
    public static String getProfileParameter(String parameter) {
        // Static entry point that resolves the active runtime on each call and asks its subclass
        // implementation.
        return JCoRuntimeFactory.getRuntime().getRuntimeParameter(parameter);
    }

    protected abstract boolean registerNativeMethods(Class<?> clazz);
    
    public static boolean registerNatives(Class<?> clazz) {
        // Uses the factory's current runtime, so the outcome depends on which runtime is
        // installed.
        return JCoRuntimeFactory.getRuntime().registerNativeMethods(clazz);
    }

    public abstract RfcRuntime getRfcRuntimeInstance();
        
    protected abstract AbstractServerManager getJCoServerFactoryInstance();
    
    public static AbstractServerManager getJCoServerManager() {
        // Static access to the server manager of the active runtime.
        return JCoRuntimeFactory.getRuntime().getJCoServerFactoryInstance();
    }

    //////////////////////////////////////////////////////////////////////////
    //  helper methods
    //////////////////////////////////////////////////////////////////////////
    protected static boolean checkAccess(Set<String> friendlyClasses, String className) {
        // inspect the current call stack
        Throwable t = new Throwable();
        // stack[0] is checkAccess itself. The loop stops one frame short, so stack[i+1] stays in
        // range.
        StackTraceElement[] stack = t.getStackTrace();
        for (int i = 0; i < stack.length-1; i++) {
            // Only the first, innermost frame of className counts. The access check then passes
            // only if the frame directly above it belongs to a class in friendlyClasses. For the
            // stack [checkAccess, X.m, Y.n] with className X, the result is whether Y is in the
            // set. Names are compared as fully qualified class names.
            if (stack[i].getClassName().equals(className)) {
                // check if the caller of className is allowed to enter the resource
                return friendlyClasses.contains(stack[i+1].getClassName());
            }
        }
        // Also the result when className does not appear on the current stack.
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  handle runtime initialization
    ///////////////////////////////////////////////////////////////////////////

    static void setRuntimeInterface(JCoInterface runtimeInterface) {
        // Installs the given runtime as the one JCoInterface hands out.
        JCoInterface.setRuntime(runtimeInterface);
    }

    @Override
    protected List<String> getDestinationIDs() {
        // Destination lookups below are delegated to the subclass's destination manager.
        return getDestinationManager().getDestinationIDs();
    }
    
    @Override
    protected List<String> getCustomDestinationIDs(String poolID) {
        return getDestinationManager().getCustomDestinationIDs(poolID);
    }
    
    @Override
    protected String getRepositoryDestinationID(String customDestinationID) {
        return getDestinationManager().getRepositoryDestinationID(customDestinationID);
    }

    @Override
    protected JCoDestinationMonitor getDestinationMonitor(String destinationID) {
        return getDestinationManager().getDestinationMonitor(destinationID);
    }
    
    @Override
    protected JCoRepository getRepository(String repositoryID) {
        // Repository lookups go to the static RepositoryManager, not to the destination manager.
        return RepositoryManager.getRepository(repositoryID);
    }

    @Override
    protected List<String> getRepositoryIDs() {
        return RepositoryManager.getRepositoryIDs();
    }

    /**
     * Supplied by each concrete runtime.
     */
    @Override
    protected abstract ConnectionMonitor getConnectionMonitor();
}
