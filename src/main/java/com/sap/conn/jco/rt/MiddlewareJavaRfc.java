package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.util.Codepage;
import com.sap.conn.jco.util.ConnectionInfo;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.Language;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.data.ARFCSSTATE;
import com.sap.conn.rfc.data.RfcChars;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcGetName;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPlaybackInfo;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcRc;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Default JavaRfc middleware.
 *
 */
public class MiddlewareJavaRfc extends JCoMiddleware
{
	// Constants and static data

	private static final String VERSION                                  = "2.1.1";
	/**
	 * Minimum native layer version, checked with compareVersions in the static initializer. A
	 * lower reported version makes class loading fail in a standalone environment and is only
	 * traced elsewhere.
	 */
	private static final String REQUIRED_NATIVE_VERSION                  = "711.15";
	private static final String NAME                                     = "JavaRfc";
	/**
	 * Stays "not available" when the native call fails outside a standalone environment.
	 * compareVersions then gets a NumberFormatException on that text and returns 0, so no too-old
	 * message is traced in that case.
	 */
	private static String       nativeLayer_version                      = "not available";

	/**
	 * Seconds passed to RfcListen on every listen pass; the field is static, so every server
	 * adapter of this class waits the same time.
	 */
	static int                  wait_for_request_time                    = 2;
	/**
	 * Set only by setProperty for jco.middleware.monitoring. When true, execute and
	 * dispatchRequest count bytes and write per-call timings onto the connection even if the
	 * connection has no throughput object.
	 */
	static boolean              monitorOn                                = false;
	/**
	 * Flag mask for parameters left out of the RFC arrays: 14 = 2 | 4 | 8, so any of these three
	 * bits in a parameter's flags makes getParameter and refetchParameter return null. The flags
	 * |= 3 in dispatchRequest sets bit 2 and therefore falls under this mask.
	 */
	private static final int    IGNORE_PARAMETER                         = 14;

	/**
	 * Value returned by getMaxStartupDelay; it starts at the same 3600 seconds that the static
	 * initializer stores as the property default.
	 */
	private static int          mw_max_startup_delay                     = 3600;

    /**
     * Indexed by an engine return code to print its name in traces, for example
     * rfc_return_codes[rc] in listen. The order must match the numeric codes noted beside each
     * entry, 0 to 24.
     */
    static final String[]       rfc_return_codes                         = {
                                                                             "RFC_OK",                  // 0 
                                                                             "RFC_FAILURE",             // 1 
                                                                             "RFC_EXCEPTION",           // 2 
                                                                             "RFC_SYS_EXCEPTION",       // 3 
                                                                             "RFC_CALL",                // 4 
                                                                             "RFC_INTERNAL_COM",        // 5 
                                                                             "RFC_CLOSED",              // 6 
                                                                             "RFC_RETRY",               // 7 
                                                                             "RFC_NO_TID",              // 8 
                                                                             "RFC_EXECUTED",            // 9 
                                                                             "RFC_SYNCHRONIZE",         // 10 
                                                                             "RFC_MEMORY_INSUFFICIENT", // 11
                                                                             "RFC_VERSION_MISMATCH",    // 12
                                                                             "RFC_NOT_FOUND",           // 13
                                                                             "RFC_CALL_NOT_SUPPORTED",  // 14
                                                                             "RFC_NOT_OWNER",           // 15
                                                                             "RFC_NOT_INITIALIZED",     // 16
                                                                             "RFC_SYSTEM_CALLED",       // 17
                                                                             "RFC_INVALID_HANDLE",      // 18
                                                                             "RFC_INVALID_PARAMETER",   // 19
                                                                             "RFC_CANCELLED",           // 20
                                                                             "RFC_CONVERSION",          // 21
                                                                             "RFC_INVALID_PROTOCOL",    // 22
                                                                             "RFC_IDLE_TIMEOUT",        // 23
                                                                             "RFC_UNKNOWN_EXCEPTION",   // 24
                                                                           };
	
	// Properties

    /** Name of this product ({@value}) */
	protected final static String         JCO_NAME                        = "jco.middleware.name";
    /** Version of this product ({@value}) */
    protected final static String         JCO_VERSION                     = "jco.middleware.version"; 

    /** Version of the native layer ({@value})*/ 
    private final static String         JCO_NATIVE_LAYER_VERSION        = "jco.middleware.native_layer_version"; 

    /** Path to the SNC library ({@value}) */
    private final static String         JCO_SNC_LIB                     = "jco.middleware.snc_lib"; 

    /** Time to wait for an incoming request on behalf of a particular servers ({@value})*/ 
    private final static String         JCO_WAIT_FOR_REQUEST_TIME       = "jco.middleware.wait_for_request_time"; 

    /** Maximum server startup delay time in seconds ({@value}) */
    private final static String         JCO_MW_MAX_STARTUP_DELAY        = "jco.middleware.max_startup_delay"; 

    /** Mode for collecting performance data ({@value}) */
    private final static String         JCO_MONITORING_MODE             = "jco.middleware.monitoring";

    /** Switch for the JRFC trace ({@value}) */
    private final static String         JRFC_TRACE                      = "jrfc.trace";

    /** Switch for the CPIC trace ({@value}) */
    private final static String         CPIC_TRACE                      = "cpic.trace";

    /**
     * Client connect timeout in seconds, limited to 1..3600 ({@value}).
     */
    private final static String         JRFC_CLIENT_CONNECT_TIMEOUT     = "jrfc.client_connect_timeout";

	/**
	 * One static Properties object shared by every instance of this class. getProperties returns
	 * it directly, so callers see, and can change, the same map that setProperty writes.
	 */
	protected final static Properties properties;

    // Client properties

    private final static String[][] pinfo            = new String[][]
                                           {
                                               { JCO_NAME,                         "Name of the middleware implementation"     }, 
                                               { JCO_VERSION,                      "Version of the middleware implementation"  }, 
                                               { JCO_NATIVE_LAYER_VERSION,         "Version of the native layer"               }, 
                                               { JCO_SNC_LIB,                      "Path to SNC library"                       }, 
                                               { JCO_WAIT_FOR_REQUEST_TIME,        "Time in seconds to wait incessantly for incoming requests"   }, 
                                               { JCO_MW_MAX_STARTUP_DELAY,         "Maximum server startup delay time in seconds"  }, 
                                               { JCO_MONITORING_MODE,              "Turns on reporting performance data for each call" }, 
                                             };


    /**
     * Pairs of client property key and description, returned by JavaRfcClient.getPropertyInfo to
     * list the supported logon options.
     */
    static final String[][] pinfoClient      = new String[][]
                                       {
			                                { "jco.client.client",              "Logon client"            },
			                                { "jco.client.user",                "Logon user"              },
			                                { "jco.client.alias_user",          "Alias user name"         },
			                                { "jco.client.passwd",              "Logon password"          },
			                                { "jco.client.lang",                "Logon language"          },
			                                { "jco.client.codepage",            "Initial codepage in SAP notation" },
			                                { "jco.client.sysnr",               "R/3 system number"           },
			                                { "jco.client.ashost",              "R/3 application server"            },
			                                { "jco.client.mshost",              "R/3 message server"          },
			                                { "jco.client.gwhost",              "Gateway host"               },
			                                { "jco.client.gwserv",              "Gateway service"         },
			                                { "jco.client.r3name",              "R/3 name"        },
			                                { "jco.client.group",               "Group of application servers"           },
			                                { "jco.client.msserv",              "R/3 port number of message server"         },
			                                { "jco.client.tpname",              "Program ID of external server program"         },
			                                { "jco.client.tphost",              "Host of external server program"       },
			                                { "jco.client.type",                "Type of remote host 3 = R/3, E = External"        },
			                                { "jco.client.trace",               "Enable/disable RFC trace (0 or 1)"         },
			                                { "jco.client.getsso2",             "Get/Don't get a SSO ticket after logon (1 or 0)"      },
			                                { "jco.client.mysapsso2",           "Use the specified SAP Cookie Version 2 as logon ticket"         },
			                                { "jco.client.lcheck",              "Enable/Disable logon check at open time (1 or 0)"         },
			                                { "jco.client.snc_mode",            "SNC mode, 0 or 1"         },
			                                { "jco.client.snc_partnername",     "SNC partner, e.g. p:CN=B20, O=Example Corp, C=DE"         },
			                                { "jco.client.snc_qop",             "SNC level of security, 1 to 9"         },
			                                { "jco.client.snc_myname",          "SNC name. Overrides default SNC partner"         },
			                                { "jco.client.snc_lib",             "Path to library"         },
			                                { "jco.client.dest",                "R/2 destination"          },
			                                { "jco.client.saplogon_id",         "String defined for SAPLOGON on 32-bit Windows"         },
			                                { "jco.client.extiddata",           "Data for external authentication (PAS)"         },
			                                { "jco.client.extidtype",           "Type of external authentication (PAS)"         },
			                                { "jco.client.x509cert",            "Use the specified X509-certificate as logon ticket"         },
			                                { "jco.client.icce",                "Flags for codepage converters" },
			                                { "jco.client.idle_timeout",        "Idle timeout for the connection" },
			                                { "jco.client.saprouter",           "SAPRouter string" },
			                                { "jco.client.destination",         "Name of the destination being used" }
                                       };


    /**
     * Pairs of server property key and description, returned by JavaRfcServer.getPropertyInfo.
     */
    static final String[][] pinfoServer      = new String[][]
                                       {
                                            { "jco.server.gwhost",              "Gateway host"          },
                                            { "jco.server.gwserv",              "Gateway service"       },
                                            { "jco.server.progid",              "Program ID of the server"          },
                                            { "jco.server.trace",               "Enable/disable RFC trace (1 or 0)"          },
                                            { "jco.server.snc_myname",          "SNC name"          },
                                            { "jco.server.snc_qop",             "SNC level of security, 1 to 9"          },
                                            { "jco.server.snc_lib",             "Path to the SNC library"          },
                                            { "jco.server.max_startup_delay",   "Maximum server startup delay time in seconds" },
                                            { "jco.server.saprouter",           "SAPRouter string" }
                                       };


    /**
     * When this property converts to true, createRfcAcceptInfo and JavaRfcClient.initialize set
     * allocation type 1 on the engine options, and 3 otherwise.
     */
    private final static String               JCO_JRA_CONN = "jco.jra_conn";

    /**
     * Static metadata for the GUI attach calls made by startSAPGui. The static initializer fills
     * and locks the entries, and startSAPGui sets and reads them by position, so the order of the
     * add calls is part of the contract.
     */
    static DefaultListMetaData    systemPrepareAttachGuiImports = new DefaultListMetaData ("IMPORTS", 3);
    static DefaultListMetaData    systemPrepareAttachGuiExports = new DefaultListMetaData ("EXPORTS", 4);
    static DefaultListMetaData    systemFinishAttachGuiImports  = new DefaultListMetaData ("IMPORTS", 3);
	
	/**
	 * Runs once when the class is loaded. It fills property defaults, replaces the native version
	 * with the real one, checks that version, applies the connect timeout system property and
	 * builds the GUI metadata. An ExceptionInInitializerError thrown here leaves the class
	 * unusable for the rest of the JVM's life.
	 */
	static 
	{
		properties = new Properties();

		// set default values
		properties.put (JCO_NAME,                            NAME);
		properties.put (JCO_VERSION,                         VERSION);

		// The defaults are stored before the native call, so the version key holds "not available"
		// even when that call fails.
		properties.put (JCO_WAIT_FOR_REQUEST_TIME,           "2");
		properties.put (JCO_MW_MAX_STARTUP_DELAY,            "3600");
		properties.put (JCO_NATIVE_LAYER_VERSION,            nativeLayer_version);

		// now actually read the version of the native layer from the native layer
		// and check if it is compatible with the JavaRfc
        try
        {
            // RfcGetVersion reaches into the native layer. Any Throwable, including a link error
            // from a missing library, is caught below, and outside standalone mode it does not
            // stop class loading.
            nativeLayer_version = RfcApi.RfcGetVersion();
            properties.put (JCO_NATIVE_LAYER_VERSION,            nativeLayer_version);
            if (Trace.isOn(8))
            {
                Trace.fireTrace(8, "[JCoRFC] Java RFC native layer version: " + nativeLayer_version);
            }
        }
        catch (Throwable e)
        {
            // a missing native layer is only fatal in a standalone environment
            if (Environment.inStandalone())
            {
                // The flag is set on JCoRuntime before the throw, so the runtime keeps a record of
                // the library problem even though this class fails to initialize.
                JCoRuntime.nativeLibraryLoadFailure = true;
                throw new ExceptionInInitializerError ("Error getting the version of the native layer: " + e.toString());
            }
        }
		
		// a too old native layer fails in a standalone environment and is only traced otherwise
		if (compareVersions(nativeLayer_version, REQUIRED_NATIVE_VERSION) < 0)
		{
		    // Example: a reported "711.4" against "711.15" compares 711 with 711, then 4 with 15,
		    // so the result is -1 and this branch runs. "711.15.1" matches on the first two parts
		    // and is longer, so it counts as newer and passes.
		    if (Environment.inStandalone())
		    {
                JCoRuntime.nativeLibraryLoadFailure = true;
		        // The same text is kept in JCoRuntime.nativeLibraryVersionInfo and used as the
		        // message of the error.
		        JCoRuntime.nativeLibraryVersionInfo = "Native library sapjco3 is too old. Found version \"" + nativeLayer_version
		            + "\", but required is at least version \"" + REQUIRED_NATIVE_VERSION + "\".";
		        throw new ExceptionInInitializerError(JCoRuntime.nativeLibraryVersionInfo);
		    }
		    else
		    {
		        if (Trace.isOn(4, true))
		        {
		            // Outside standalone mode the message is fired at level 8 inside JTS and at
		            // level 4 elsewhere, after a level-4 check.
		            Trace.fireTrace(Environment.inJTS() ? 8 : 4,
		            		"Native layer for JCo is too old to guarantee correct behavior. Found version \""
		                    + nativeLayer_version
		                    + "\", but required is at least version \""
		                    + REQUIRED_NATIVE_VERSION + "\".");
		        }
		    }
		}

        // set connect timeout
		String jrfc_clientConnectTimeout = System.getProperty(JRFC_CLIENT_CONNECT_TIMEOUT);
        // The system property is read only here, once. setProperty with the same key can change
        // the timeout later. Example: "0" becomes 1 and "7200" becomes 3600. "abc" throws
        // NumberFormatException, which is only traced at level 8 and leaves the timeout unchanged.
        try 
        {
            if ( jrfc_clientConnectTimeout != null && jrfc_clientConnectTimeout.length() != 0 )
            {
                int seconds = Integer.parseInt(jrfc_clientConnectTimeout);
                if ( seconds < 1 ) seconds = 1;
                else if ( seconds > 3600 ) seconds = 3600;
                RfcIoOpenCntl.setClientConnectTimeout(seconds);
            }
        }
        catch (Throwable e) {
            if (Trace.isOn(8))
                Trace.fireTrace(8, "Could not set jrfc client connect timeout: " + e);
        }


	    // definition of the GUI parameters
        systemPrepareAttachGuiImports.add("DEBUG",    8,   4,  4, 3);
        // Entries go in the order DEBUG, GUI, SNC, which gives positions 0, 1 and 2. Those are the
        // indexes that startSAPGui passes to setValue.
        systemPrepareAttachGuiImports.add("GUI",      8,   4,  4, 3);
        systemPrepareAttachGuiImports.add("SNC",      8,   4,  4, 3);
        systemPrepareAttachGuiImports.lock();
        // Export positions 0 to 3 are read back by startSAPGui with getString(0), getString(1),
        // getString(2) and getInt(3), so the integer SYSTEM_NR entry must stay last.
        systemPrepareAttachGuiExports.add("SAPGUI_ID",            0,    32, 64, 5);
        systemPrepareAttachGuiExports.add("START_GUI_COMMAND",    0,   1024, 2048, 5);
        systemPrepareAttachGuiExports.add("SYSTEM_ID",            0,    32, 64, 5);
        systemPrepareAttachGuiExports.add("SYSTEM_NR",            8,    4, 4, 5);
        systemPrepareAttachGuiExports.lock();
        // Position 0 takes the connect string, 1 the message and 2 the GUI id. startSAPGui fills
        // only one of the first two per call.
        systemFinishAttachGuiImports.add ("CONNECTSTRING",      0, 1024, 2048, 3);
        systemFinishAttachGuiImports.add ("MESSAGE",            0,  128, 256, 3);
        systemFinishAttachGuiImports.add ("SAPGUI_ID",          0,   32, 64, 2);
        systemFinishAttachGuiImports.lock();
	}
	
	/**
	 * Returns -1, 0 or 1, like a comparator. Worked cases: ("711.15", "711.15") gives 0. ("711",
	 * "711.15") ends the first part at the end of version1 while version2 still has text, giving
	 * -1. (null, "711.15") becomes ("0", "711.15") and gives -1. ("not available", any non-empty
	 * version) throws NumberFormatException in parseInt and gives 0.
	 */
	static private int compareVersions(String version1, String version2)
	{
		try
		{
			// Compares versions made of numbers separated by periods, position by position.
			// A missing or empty version is treated like "0"; versions that cannot be
			// parsed are treated as equal.

			if (version1 == null) 
			{
				if (version2 == null) return 0;
				if (version2.length() == 0 || version2.equals("0")) return -1;
				version1 = "0";
			}
			if (version2 == null) 
			{
				if (version1.length() == 0 || version1.equals("0")) return 1;
				version2 = "0";
			}
			
			if (version1.length () == 0)
			{
				if (version2.length() == 0) return 0;
				if (version2.equals("0")) return -1;
				version1 = "0";
			}
			if (version2.length () == 0)
			{
				if (version1.equals("0")) return 1;
				version2 = "0";
			}
			
			// e1 and e2 hold the index of the dot that ended the previous part. They start at -1,
			// so the first part begins at index 0.
			int e1 = -1;
			int e2 = -1;
			int v1 = 0;
			int v2 = 0;
			do
			{
				int s1 = e1 + 1;
				int s2 = e2 + 1;
				e1 = version1.indexOf('.', s1);
				e2 = version2.indexOf('.', s2);
					
				if (e1 == -1) {e1 = version1.length();}
				if (e2 == -1) {e2 = version2.length();}

				// Each part must be a decimal integer. Letters, an empty part as in "711..15", or
				// a value above Integer.MAX_VALUE throw NumberFormatException, and the whole
				// comparison then yields 0.
				v1 = Integer.parseInt(version1.substring(s1, e1));
				v2 = Integer.parseInt(version2.substring(s2, e2));

				if (v1 > v2) return 1;
				if (v1 < v2) return -1;
				// else equal

			}
			while (e1 < version1.length() && e2 < version2.length());
			
			// the longer version is "larger"
			if (e1 == version1.length() && e2 == version2.length()) {return 0;}
			else 
            {
                // Only one version has run out here, and the one that ended first is the smaller.
                // For example, "1.2" against "1.2.0" matches 1 and 2, then version1 is exhausted,
                // so the result is -1.
                if (e1 == version1.length()) return -1;
                else return 1;
            }
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Returns the static array itself, not a copy, so a change to an element is seen by every
	 * caller.
	 */
	public String[][] getPropertyInfo()
	{
		return MiddlewareJavaRfc.pinfo;
	}
    
    protected int getMaxStartupDelay()
    {
        return mw_max_startup_delay;
    }

    /**
     * Hands out the live static Properties. Writes made through it bypass the checks and engine
     * updates that setProperty performs for the special keys.
     */
    public Properties getProperties()
    {
        return properties;
    }

    public final String getProperty (String key)
    {
        return properties.getProperty (key);
    }


	/**
	 * Four keys are checked and also pushed into the RFC engine before storage: monitoring,
	 * jrfc.trace, cpic.trace and the client connect timeout. Every key then lands in the shared
	 * properties, rewritten where its branch normalizes the value. A null value removes the key,
	 * but for the four special keys null fails parseInt and raises JCO_ERROR_ILLEGAL_ARGUMENT
	 * instead.
	 */
	public void setProperty (String key, String value)
	{
		// some special cases treated first
		if (key == null)
		{
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "key equals null is not allowed in setProperty");
		}
		
		// switch on monitoring mode
		else if (key.equals (JCO_MONITORING_MODE))
        {
			try {
			    // Only 0 and 1 pass: "01" parses to 1 and is stored as "1", while "2" is rejected.
			    // That range error is thrown inside the try, but it is not a
			    // NumberFormatException, so it escapes without being rewrapped.
			    int iv = Integer.parseInt(value);
			    if ( !(iv == 0 || iv == 1) ) {
			        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_MONITORING_MODE + " must be 1 or 0." );
			    }
				monitorOn = iv == 1;
				value = String.valueOf(iv);
			} catch (NumberFormatException e) {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_MONITORING_MODE + " not an integer.", e );
			}
        }

		// switch on JRFC trace
		else if (key.equals(JRFC_TRACE))
		{
			try
			{
				// Any value above 0 turns the general trace on, and 0 or a negative value turns it
				// off. The stored text is re-formatted from the number, so "007" is kept as "7".
				int jrfcTrace = Integer.parseInt(value);
				RfcIoOpenCntl.setGeneralTrace(jrfcTrace > 0);
				value = String.valueOf(jrfcTrace);
			}
			catch (Exception e)
			{
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JRFC_TRACE + " not an integer.", e );
			}
		}

		// switch on CPIC trace
		else if (key.equals(CPIC_TRACE))
		{
			try
			{
				// A negative level leaves the engine untouched, yet the value is still stored
				// exactly as given. Each call builds a new trace file name from the current time:
				// CPIC, then yyMMdd, an underscore, HHmmssSSS and ".trc".
				int cpicTrace = Integer.parseInt(value);
				if (cpicTrace >= 0)
				{
					DateFormat fName = new SimpleDateFormat("'CPIC'yyMMdd'_'HHmmssSSS'.trc'");
					RfcApi.runtime.setCpicTrace(cpicTrace, fName.format(new Date()));
				}
			}
			catch (Exception e)
			{
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + CPIC_TRACE + " not an integer.", e );
			}
		}

        // set connect timeout
        else if (key.equals(JRFC_CLIENT_CONNECT_TIMEOUT))
        {
            try
            {
                // Uses the same clamp as the static initializer, and the clamped number is what
                // gets stored: "5000" is saved as "3600", and "-3" as "1".
                int seconds = Integer.parseInt(value);
                if ( seconds < 1 ) seconds = 1;
                else if ( seconds > 3600 ) seconds = 3600;
                RfcIoOpenCntl.setClientConnectTimeout(seconds);
                value = String.valueOf(seconds);
            }
            catch (Exception e)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JRFC_CLIENT_CONNECT_TIMEOUT + " not an integer.", e );
            }
        }
		
		// Reached for every key, including the special ones once their branch has succeeded.
		if (value != null) {
			properties.put(key, value);
        }
		else { 
			properties.remove(key);
        }
	}

	/**
	 * Removes at most one entry, trying three spellings in order and stopping at the first one
	 * present. Example: for "jco.client.ashost" it tries that key, then "ashost", then "ASHOST".
	 * Locale.ENGLISH keeps the upper-casing independent of the default locale.
	 */
	protected void removeProperty(String key, Properties props)
	{
		// try direct removal
		if (props.containsKey(key))
		{
			props.remove(key);
		}
		else
		{
			// retry by not using the prefix
			key = key.substring(key.lastIndexOf('.') + 1);
			// For a key without a dot, lastIndexOf gives -1, so the substring is the whole key and
			// this test repeats the first one.
			if (props.containsKey(key))
			{
				props.remove(key);
			}
			else
			{
				// retry by using key in upper case
				key = key.toUpperCase(Locale.ENGLISH);
				if (props.containsKey(key))
				{
					props.remove(key);
				}
			}
		}
	}

    public final String getName()
    {
        return properties.getProperty (JCO_NAME);
    }

    public final String getVersion()
    {
        return properties.getProperty (JCO_VERSION);
    }   

    /**
     * Returns an array describing the connections currently handled by the middleware.
     * 
     * @return Array describing all opened connections.
     */
    public static ConnectionInfo[] getConnectionsInfo() {
		return RfcIoControl.getConnectionsInfo();
	}	
	
	/**
	 * Each call returns a new adapter, so converter, logon options and flags are not shared
	 * between clients obtained here. Only createCopy shares logonParams between adapters.
	 */
	public Client getClientInterface()
	{
		return new JavaRfcClient();
	}
	
	public Server getServerInterface()
	{
		return new JavaRfcServer();
	}

	public ServerGroup getListenerGroupInterface()
	{
		return new JavaRfcServerGroup();
	}
	
    public Dispatcher getDispatcherInterface()
    {
        return new JavaRfcDispatcher();
    }
    
    /**
     * Normalizes the server properties in place and builds the engine's accept info from them. A
     * router prefix in jco.server.gwhost moves to jco.server.saprouter, a missing SNC library is
     * filled from jco.middleware.snc_lib, and the allocation type follows jco.jra_conn. Because
     * params itself is changed, later readers of the same Properties see the split host and
     * router. Both the server group and the dispatcher call this.
     */
    static RfcAcceptInfo createRfcAcceptInfo (Properties params)
    {
        String routerString = JCoRuntime.findProperty ("jco.server.saprouter", params);
        String gwhost = JCoRuntime.findProperty ("jco.server.gwhost", params);
        // without a saprouter property, a router prefix of gwhost is moved
        // into the saprouter property
        if (routerString == null)
        {
            // Example: a gwhost of "/H/r1/S/3299/H/gw1" yields the router "/H/r1/S/3299", cut
            // before the last "/H/". getPlainHost then starts 3 characters past the router's
            // length and returns "gw1". An explicit saprouter property skips this split entirely.
            routerString = extractRouterString(gwhost);
            if (routerString != null) 
            {
                JCoRuntime.removeProperty ("jco.server.gwhost", params);
                params.put("jco.server.gwhost", getPlainHost(gwhost, routerString.length() + 3));
                params.put("jco.server.saprouter", routerString);
            }
        }
        
        // if SNC param is set, and SNC library is not set, 
        // use the one set via property jco.middleware.snc_lib
        if (JCoRuntime.toBoolean(JCoRuntime.findProperty("jco.server.snc_mode", params))
        && JCoRuntime.findProperty("jco.server.snc_lib", params) == null)
        {
        	// The path is read from the static middleware properties, not from the server's own
        	// params.
        	String pathToSncLib = properties.getProperty(JCO_SNC_LIB);
        	if (pathToSncLib != null) params.put("jco.server.snc_lib", pathToSncLib);
        }

        RfcAcceptInfo acceptParams = RfcApi.runtime.createAcceptInfo(params);
        
        acceptParams.setProperties(params);
        // The allocation type is set after createAcceptInfo, so it overrides whatever the runtime
        // derived from params.
        acceptParams.setAllocationType (JCoRuntime.toBoolean(JCoRuntime.findProperty(JCO_JRA_CONN, params)) ?
                (byte) 1 : (byte) 3);

        return acceptParams;
    }

    /**
     * Turns an engine exception into the public JCoException, keeping error group, key, message
     * and the engine exception as cause. Only RFC_SYS_EXCEPTION also carries message class, type,
     * number and parameters; every other return code drops them. Trace level 16 logs the engine
     * exception first.
     */
    protected JCoException generateJCoException (RfcException re)
    {
        if (Trace.isOn(16))
            Trace.fireTrace(16, re.toString(), true);

        if (re.getRc() == RfcRc.RFC_SYS_EXCEPTION) {
            return new JCoException(    re.getErrorGroup(),
                                        re.getKey(),
                                        re.getMessage(),
                                        re.getMessageClass(),
                                        re.getMessageType(),
                                        re.getMessageNumber(),
                                        re.getMessageParameters(),
                                        re );
        } else {
            return new JCoException (re.getErrorGroup(),
                                     re.getKey(),
                                     re.getMessage(),
                                     re );
        }
    }

    /**
     * Returns everything before the last "/H/" in host, or null when host is null or has no "/H/"
     * after index 0. A host starting with its only "/H/", such as "/H/gw1", gives null because
     * lastIndexOf returns 0 and the test needs more than 0.
     */
    protected static String extractRouterString (String host)
    {
        if (host == null) { return null; }
        String routerString = null;
        int where = host.lastIndexOf("/H/");
        if (where > 0) routerString = host.substring(0, where);
        return routerString;
    }

    /**
     * Strips the router prefix by starting at hostNameOffset, and cuts at the first "/S/" after
     * it, which drops any service part. Example: "/H/r1/H/gw1/S/3300" with offset 8 (router
     * "/H/r1" is 5 characters, plus 3) gives "gw1". Callers pass the router length plus 3 so the
     * "/H/" in front of the host is skipped as well.
     */
    protected static String getPlainHost (String host, int hostNameOffset)
    {
        if (host == null) { return null; }
        String realHost = null;
        int where = host.indexOf("/S/", hostNameOffset);
        if (where > 0) realHost = host.substring(hostNameOffset, where);
        else realHost = host.substring(hostNameOffset);
        return realHost;
    }
    
    /**
     * Picks the codepage map for data received from the partner in three steps. It tries the
     * partner's codepage name first. Only when partner_pcs is 1 does it then try a map looked up
     * by the ISO logon language, and last it falls back to the fixed codepage 4102. Example: an
     * unknown partner codepage with partner_pcs 2 skips the language step and ends at 4102.
     */
    protected Codepage.CPMap getCodepage( String partner_codepage, int partner_pcs, String isoLanguage )
    {
        if (Trace.isOn(128))
            Trace.fireTrace (128, "[JCoRFC] getCodepage trying codepage " + partner_codepage);

        Codepage.CPMap cpmap = Codepage.getCPMap( partner_codepage );

        if ( cpmap == null && partner_pcs == 1 )
        {
            if (Trace.isOn(4))
                Trace.fireTrace (4, "[JCoRFC] getCodepage trying logon language " + isoLanguage);
            cpmap = Codepage.getCPMap( isoLanguage );
        }

        if ( cpmap == null )
        {
            if (Trace.isOn(4))
                Trace.fireTrace (4, "[JCoRFC] getCodepage using default codepage 4102");
            cpmap = Codepage.getCPMap( "4102" );
        }
        if (Trace.isOn(128))
            Trace.fireTrace (128, "[JCoRFC] getCodepage returns partner codepage " + cpmap.codepage);
        return cpmap;
    }

    /**
     * Computes the byte count used for throughput and monitoring: the byte counts of the
     * parameters plus, for each table, rows times row length. Example: parameters of 10 and 6
     * bytes and one table of 3 rows of 20 bytes give 16 + 60 = 76. A null array adds nothing.
     */
    protected long countBytes(IRfcParameter[] paramList, IRfcParameter[] changings, IRfcTable[] tables) {
        long numBytes = 0;
        if (paramList != null) for (int i = 0; i < paramList.length; i++) numBytes += paramList[i].getNumBytes();
        if (changings != null) for (int i = 0; i < changings.length; i++) numBytes += changings[i].getNumBytes();
        if ( tables != null ) for (int i = 0; i < tables.length; i++) numBytes += tables[i].getNumRows() * tables[i].getRowLength();
        return numBytes;
    }


    // THE JCO CONNECTION CLASS
    
    class JavaRfcConnection implements Connection, Cloneable
    {
        /**
         * Converter that getAttributes builds from the partner and own codepages and that every
         * parameter wrapper receives. It is null until the first getAttributes call, and execute
         * uses that null to trigger attribute loading. createCopy clears it, so a copy never
         * shares one with its source.
         */
        Converter converter;
        /**
         * Set by getAttributes when the handle reports a codepage change or a unicode header, or
         * when partner data could not be read yet. After data has been received, execute and
         * dispatchRequest then call getAttributes again. The flag also lets getAttributes query a
         * server-side partner, and each run clears it before deciding anew.
         */
        boolean changeAttributes;

        JavaRfcConnection()
        {
            this.changeAttributes = false;
        }
        
        /**
         * Tests liveness by asking the handle to validate itself; RfcIsValidHandle reports failure
         * only by throwing. An RFC_CLOSED result also closes and releases the handle, leaving
         * conn.rfcHandle null, so later calls return false without touching the engine. Any other
         * failure returns false but keeps the handle.
         */
        public boolean isAlive (AbstractConnection conn)
        {
            if (conn.rfcHandle != null)
            {
                try
                {
                    conn.rfcHandle.RfcIsValidHandle();
                    return true;
                }
                catch (RfcException re)
                {
                    int exrc = re.getRc();
                    if (exrc == RfcRc.RFC_CLOSED)
                    {
                        // the partner closed the session, so the handle is closed and released
                        conn.rfcHandle.RfcClose();
                        releaseHandle(conn);
                    }
                    return false;
                }
            }
            else
            {
                // if not yet opened, it is not alive
                return false;
            }
        }

        /**
         * Sends RfcAbort with the message over an open handle. The finally block releases the
         * handle whether or not the abort succeeds, so the connection holds no handle afterwards.
         * A null handle makes this a no-op.
         */
        public void abort (AbstractConnection conn, String message) throws JCoException
        {
            if (conn.rfcHandle != null)
            {
                try
                {
                    long handle = conn.getConnectionHandle();
                    if (Trace.isOn(128))
                        Trace.fireTrace (128, "[JCoRFC] Abort before RfcAbort(" + handle + ", " + message +')');
                    conn.rfcHandle.RfcAbort(message);
                    if (Trace.isOn(128))
                        Trace.fireTrace (128, "[JCoRFC] Abort after RfcAbort(" + handle + ", " + message +')');
                }
                catch (RfcException e)
                {
                    throw generateJCoException(e);
                }
                finally
                {
                    releaseHandle(conn);
                }
            }
        }

        /**
         * Closes and releases the handle, timing only RfcClose as middleware time and the whole
         * method as total time. If RfcClose throws, finally still releases the handle, but the
         * throughput update below is skipped. The counters are updated under the throughput
         * object's lock, like every other writer in this class.
         */
        public void disconnect (AbstractConnection conn)
        {
            long tstart = 0;
            long ttotal = 0;
            long tmiddleware = 0;
            
            ttotal = System.currentTimeMillis();
            if (conn.rfcHandle != null)
            {
                try
                {
                    if (Trace.isOn(128))
                        Trace.fireTrace (128, "[JCoRFC] Disconnect before RfcClose(" + conn.getConnectionHandle() +')');
                    tstart = System.currentTimeMillis();
                    conn.rfcHandle.RfcClose();
                    tmiddleware = System.currentTimeMillis() - tstart;
                    if (Trace.isOn(128))
                        Trace.fireTrace (128, "[JCoRFC] Disconnect after RfcClose(" + conn.getConnectionHandle() +')');
                }
                finally
                {
                    releaseHandle(conn);
                }
            }
            ttotal = System.currentTimeMillis() - ttotal;
            if (conn.throughput != null)
            {
                synchronized (conn.throughput)
                {
                    conn.throughput .time_middleware  += tmiddleware;
                    conn.throughput.time_total += ttotal;
                }
            }
        }

        /**
         * Wraps field i of a parameter list in an engine parameter type, or returns null when a
         * flag bit of IGNORE_PARAMETER is set; callers drop the nulls. Types 5 and 42, tables, and
         * structures with object fields become a ComplexParameter over the record in odata.
         * Structures whose metadata reports isNestedType1Structure become NestedStructure, and
         * other structures without object fields become FlatStructure. Any remaining type is a
         * simple Parameter that reads the list directly.
         */
        protected IRfcParameter getParameter(DefaultParameterList parameterList, int i)
        {
        	if ((parameterList.flags[i] & IGNORE_PARAMETER) != 0) return null;

            switch (parameterList.metaData.type[i]) {
            case 5:
            case 42:
            case JCoMetaData.TYPE_TABLE:
                // handled as complex parameters below
                break;

            case JCoMetaData.TYPE_STRUCTURE:
                DefaultStructure struct = (DefaultStructure) parameterList.odata[parameterList.metaData.oindex[i]];
                boolean isNestedType1 = struct.getRecordMetaData().isNestedType1Structure();
                if (isNestedType1)
                {
                    return new NestedStructure(struct, parameterList.metaData.name[i], converter, i, parameterList.flags);
                }
                // With no entries in odata the structure takes the flat path; otherwise it falls
                // through to ComplexParameter after the switch.
                if (struct.odata.length == 0) {
                    return new FlatStructure(struct, parameterList.metaData.name[i], converter, i, parameterList.flags);
                }
                // structures containing structures are handled as complex parameters below
                break;
                
            default: // all simple types
                return new Parameter(parameterList, i, converter);
            }
            return new ComplexParameter((AbstractRecord) parameterList.odata[parameterList.metaData.oindex[i]], parameterList.metaData.name[i], i, parameterList.flags);
        }

        /**
         * Rebinds a parameter built by getParameter to the record object the list holds now, so a
         * reply carries whatever object the application left there. Simple types come back
         * unchanged. A FlatStructure gets setStructure, and any other structure or complex type is
         * cast to ComplexParameter and gets setRecord. It returns null when the flags now carry an
         * IGNORE_PARAMETER bit, which is how dispatchRequest drops exports it marked inactive.
         */
        protected IRfcParameter refetchParameter(DefaultParameterList parameterList, IRfcParameter parameter)
        {
            // The index stored when the wrapper was built points back into the same list's flags,
            // types and odata.
            int i = parameter.getIndex();
            
        	if ((parameterList.flags[i] & IGNORE_PARAMETER) != 0) return null;

            switch (parameterList.metaData.type[i]) {
            case 5:
            case 42:
            case JCoMetaData.TYPE_TABLE:
                break;
            case JCoMetaData.TYPE_STRUCTURE:
                if (parameter instanceof FlatStructure) {
                    FlatStructure flatstruct = (FlatStructure) parameter;
                    flatstruct.setStructure((DefaultStructure) parameterList.odata[parameterList.metaData.oindex[i]]);
                    return parameter;
                } 
                break;
            default:
                // nothing to be done
                return parameter;
            }
            
            ((ComplexParameter) parameter).setRecord((AbstractRecord) parameterList.odata[parameterList.metaData.oindex[i]]);
            return parameter;
        }

        /**
         * Copies the handle's logon and partner data into conn.attributes and derives the
         * codepages and the converter from them. When the partner release is still unknown, it
         * either queries the partner with RfcSystemInfo right away or sets changeAttributes so a
         * later call tries again. It ends by creating or updating the converter, which every
         * wrapper built afterwards uses. A null handle fails with JCO_ERROR_NULL_HANDLE before
         * anything changes.
         */
        protected void getAttributes (AbstractConnection conn) throws JCoException
        {
            if (conn.rfcHandle == null)
            {
                throw new JCoException (121, "JCO_ERROR_NULL_HANDLE", "Invalid rfc_handle = NULL encountered");
            }

            RfcIoOpenCntl handleAttributes = conn.rfcHandle;
            
            // The ticket is written only when the handle has one, so a ticket stored by an earlier
            // run survives.
            if (handleAttributes.mysapsso2 != null) conn.attributes.sso_ticket = handleAttributes.mysapsso2;

            // createSubHandle sets htRFC on playback sub-handles, pointing at the original handle,
            // whose destination is reported instead.
            if (handleAttributes.htRFC != null)
            {
                conn.attributes.dest = handleAttributes.htRFC.destination;
            }
            else
            {
                conn.attributes.dest = handleAttributes.destination;
            }
            conn.attributes.own_host         = AbSysInfo.host;
            conn.attributes.partner_host     = handleAttributes.target == null ? "UNKNOWN" : handleAttributes.target;
            conn.attributes.systnr           = handleAttributes.systnr;
            if (handleAttributes.sysid != null) conn.attributes.sysid = handleAttributes.sysid;
            conn.attributes.client           = handleAttributes.mandt;
            conn.attributes.user             = handleAttributes.userid;
            if (conn.attributes.user == null) conn.attributes.user = "";
            conn.attributes.language         = handleAttributes.lang;
            // An unknown language is stored as one space. When no ISO code is known, the raw
            // language plus a space is used, so a one-character language L becomes "L ".
            if (conn.attributes.language == null) conn.attributes.language = " ";
            conn.attributes.ISO_language     = Language.getISOLanguage(conn.attributes.language);
            if (conn.attributes.ISO_language == null) conn.attributes.ISO_language = conn.attributes.language + ' ';
            conn.attributes.own_rel          = handleAttributes.own_rel;
            
            boolean updateAttributes = false;
            
            if (handleAttributes.partner_rel == null)
            {
                // The partner is queried only for partner type '3', and only when this side has
                // role 'C' or an earlier run asked for a refresh. Otherwise updateAttributes
                // requests another try after the next call.
                if ((changeAttributes || handleAttributes.rfc_role == 'C') && handleAttributes.partner_type == '3')
                {
                    // read attributes from the partner system
                    RfcIoOpenCntl communicationHandle = handleAttributes;
                    // On a playback sub-handle the query runs over the original handle in htRFC,
                    // and the results are then copied onto both handles.
                    if (handleAttributes.htRFC != null)
                    {
                        communicationHandle = handleAttributes.htRFC; // query via the original handle
                    }
                    try
                    {
                        DefaultStructure rfcsi = new RfcSystemInfo().clientExecute(communicationHandle);
                        communicationHandle.kernel_rel = rfcsi.getString("RFCKERNRL");
                        communicationHandle.partner_rel = rfcsi.getString("RFCSAPRL");
                        // An empty RFCDATABS field sets partner type 'E'; any other value sets
                        // '3'.
                        communicationHandle.partner_type = rfcsi.getString("RFCDATABS").length() == 0 ? 'E' : '3';
                        handleAttributes.kernel_rel = communicationHandle.kernel_rel;
                        handleAttributes.partner_rel = communicationHandle.partner_rel;
                        handleAttributes.partner_type = communicationHandle.partner_type;
                    } 
                    catch (RfcException re)
                    {
                    	// A failed query is only traced. partner_rel stays null, so the release
                    	// fields set below are null as well.
                    	Trc.criticalTrace("RfcException while querying missing attributes on [" + handleAttributes.hrfc + "]", re);
                    }
                }
                else
                {
                    // the attributes cannot be queried now, so update them later
                    updateAttributes = true;
                }

            }
            
            conn.attributes.partner_rel      = handleAttributes.partner_rel;
            conn.attributes.kernel_rel       = handleAttributes.kernel_rel;            
            
            // Cleared before the checks below may set it again, so after this run the flag
            // reflects only the state seen now.
            changeAttributes = false;
            if (handleAttributes.partner_type == '\0')
            {
                // partner type unknown: treat as external
                conn.attributes.partner_type = 'E';
                // For a client handle without a charset, the pool's stored attributes stand in for
                // what the handle cannot supply. If the connection is not a ClientConnection, or
                // reading the pool fails, the exception is swallowed and the attributes stay as
                // set above.
                if (handleAttributes.charset == null && handleAttributes.rfc_role == 'C') {
                    try {
                        ClientConnection client = (ClientConnection) conn;
                        
                        // Without pool attributes only the system id is set, to "EXTERN".
                        if (client.pool.getAttributes() != null) {
                    
                            handleAttributes.charset = client.pool.attributes.partner_codepage;
                            if (handleAttributes.getCommunicationCodepage() == null) {
                                handleAttributes.setCommunicationCodepage(client.pool.attributes.partner_codepage);
                            }
                            conn.attributes.dest             = client.pool.attributes.dest;
                            conn.attributes.partner_host     = client.pool.attributes.partner_host;
                            conn.attributes.systnr           = client.pool.attributes.systnr;
                            conn.attributes.sysid            = "EXTERN";
                            conn.attributes.own_codepage = client.pool.attributes.own_codepage;
                            conn.attributes.own_charset = client.pool.attributes.own_charset;
                            conn.attributes.own_encoding = client.pool.attributes.own_encoding;
                            conn.attributes.own_bytes_per_char = client.pool.attributes.own_bytes_per_char;
                            conn.attributes.partner_codepage = client.pool.attributes.partner_codepage;
                            conn.attributes.partner_charset = client.pool.attributes.partner_charset;
                            conn.attributes.partner_encoding = client.pool.attributes.partner_encoding;
                            conn.attributes.partner_bytes_per_char = client.pool.attributes.partner_bytes_per_char;
                            conn.attributes.partner_rel = client.pool.attributes.partner_rel;
                            conn.attributes.partner_rel_number = client.pool.attributes.partner_rel_number;
                            conn.attributes.partner_type = client.pool.attributes.partner_type;
                            conn.attributes.trace            = client.pool.attributes.trace;
                            conn.attributes.rfc_role         = client.pool.attributes.rfc_role;
                            conn.attributes.own_type         = client.pool.attributes.own_type;
                        } else {
                            conn.attributes.sysid            = "EXTERN";
                        }
                    } catch (Exception e) {
                        // no info available, keep the attributes as they are
                    }
                }
                // An unknown partner type always asks for another read after the next call.
                updateAttributes = true;
            }
            else
            {
                conn.attributes.partner_type = handleAttributes.partner_type;
            }

            conn.attributes.own_codepage     = handleAttributes.pcs == 2 ? handleAttributes.getCodepage() : handleAttributes.getCommunicationCodepage(); // 2 bytes partner -> 2 bytes own, else 1 bytes partner -> 1 bytes own
            
            // remember the previous partner codepage
            String cachedPartnerCodepage = conn.attributes.partner_codepage;
            
            // The previous partner codepage was saved just above, so a change can be detected
            // further down.
            conn.attributes.partner_codepage = handleAttributes.getCommunicationCodepage();
            conn.attributes.trace            = handleAttributes.trace ? 'X' : ' ';
            conn.attributes.rfc_role         = handleAttributes.rfc_role;
            conn.attributes.own_type         = handleAttributes.own_type;
            
            // Any of these three conditions makes the next execute or dispatch re-read the
            // attributes after it has received data.
            if (handleAttributes.changeComm_cp || handleAttributes.unicodeHeader != null || updateAttributes) {
                changeAttributes = true;
            } 

            // The receive map uses the fallback chain of getCodepage. The send map is a direct
            // lookup with no fallback, so own_codepage must name a codepage known to
            // Codepage.getCPMap.
            Codepage.CPMap receiveCodepage = getCodepage( conn.attributes.partner_codepage, handleAttributes.pcs, conn.attributes.ISO_language );
            Codepage.CPMap sendCodepage = Codepage.getCPMap( conn.attributes.own_codepage );
            
            conn.attributes.own_charset      = sendCodepage.encoding;
            conn.attributes.own_encoding     = sendCodepage.mimeCharset;
            // A 2-byte codepage gives 2 bytes per character and every other codepage gives 1, on
            // both the own and the partner side.
            conn.attributes.own_bytes_per_char    = (byte) (sendCodepage.is2byte ? 2 : 1);
            conn.attributes.partner_charset  = receiveCodepage.encoding;
            conn.attributes.partner_encoding = receiveCodepage.mimeCharset;
            conn.attributes.partner_bytes_per_char    = (byte) (receiveCodepage.is2byte ? 2 : 1);
            
            // If the handle had no communication codepage, the codepage of the chosen receive map
            // is recorded, for example 4102 after a full fallback.
            if (conn.attributes.partner_codepage == null) {
                conn.attributes.partner_codepage = receiveCodepage.codepage;
            }
            
            // for external client partners a changed partner codepage is stored
            // in the property jco.client.codepage
            if (conn.attributes.rfc_role == 'C' && (conn.attributes.partner_type == 'E' || conn.attributes.partner_type == 'R')) {
                if ( ! conn.attributes.partner_codepage.equals(cachedPartnerCodepage)) 
                    conn.properties.put("jco.client.codepage", conn.attributes.partner_codepage);
            }
            
            // The existing Converter object is kept and updated rather than replaced, so wrappers
            // that already hold it refer to the refreshed one. The flag is true when intformat is
            // 1.
            if (converter != null) {
                converter.update( receiveCodepage.codepage, sendCodepage.codepage, (1 == handleAttributes.intformat));
            } else {
                converter = new Converter( receiveCodepage.codepage, sendCodepage.codepage, (1 == handleAttributes.intformat) );
            }
        }

        /**
         * Returns the engine's state object for the open handle; restoreConnection expects exactly
         * such an RfcConnectionState back.
         */
        public Object getConnectionState (AbstractConnection conn)
            throws JCoException
        {
            if (conn.rfcHandle == null)
            {
                throw new JCoException (121, "JCO_ERROR_NULL_HANDLE", "null handle in getConnectionState");
            }
            return conn.rfcHandle.getRfcConnectionState();
        }

        /**
         * Rebuilds conn.rfcHandle from a saved state object. A state of any other class fails with
         * JCO_ERROR_ILLEGAL_ARGUMENT, and engine errors keep their group, key and message.
         */
        public void restoreConnection (AbstractConnection conn, Object connectionState)
            throws JCoException
        {
            try
            {
                conn.rfcHandle = RfcIoControl.restoreConnection((RfcConnectionState)connectionState, conn);
            }
            catch (RfcException e)
            {
                throw new JCoException (e.getErrorGroup(), e.getKey(), e.getMessage(), e);
            }
            catch (ClassCastException e)
            {
                throw new JCoException (131, "JCO_ERROR_ILLEGAL_ARGUMENT", "stored state of the middleware connection is not instance of RfcConnectionState", e);
            }

        }

        /**
         * Clears the engine's session data and releases the handle even when the clearing throws.
         * The handle must be non-null on entry, since it is used before any check.
         */
        public void free (AbstractConnection conn)
        {
            try
            {
                conn.rfcHandle.clearRfcConnection();
            }
            finally
            {
                releaseHandle(conn);
            }
        }

        /**
         * Hands the handle back to RfcIoControl and nulls the field in finally, so even a failed
         * release leaves the connection without a handle. A second call is harmless because it
         * sees null.
         */
        public final void releaseHandle (AbstractConnection conn)
        {
            if (conn.rfcHandle != null)
            {
                try
                {
                    RfcIoControl.release (conn.rfcHandle);
                }
                finally
                {
                    conn.rfcHandle = null;
                }
            }
        }

        /**
         * Makes a shallow copy with Object.clone. converter is cleared so the copy builds its own
         * in getAttributes, and changeAttributes starts false. Since the class implements
         * Cloneable, Object.clone does not throw here.
         */
        public Connection createCopy()
        {
            try
            {
                JavaRfcConnection copy = (JavaRfcConnection) super.clone();
                // the copy creates its own converter in getAttributes
                copy.converter = null;
                copy.changeAttributes = false;
                return copy;
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }
    

    // THE JCO CLIENT CLASS
    
    class JavaRfcClient extends JavaRfcConnection implements Client
    {
        /**
         * Logon options built by initialize and used by connect. They stay null until initialize
         * has run with non-null params; connect then initializes from the connection's own
         * properties. createCopy gives the copy this same object.
         */
        RfcOptions logonParams;
        /**
         * Set by startSAPGui when mode 2 was requested. From then on, each synchronous call on
         * this adapter ends with SYSTEM_INVISIBLE_GUI.
         */
        private boolean invokeInvisibleGui = false;
	

        JavaRfcClient()
        {
            super();
        }
        
		public String[][] getPropertyInfo()
		{
			return pinfoClient;
		}

		/**
		 * Turns client properties into RfcOptions. It first normalizes params in place: it sets
		 * jco.client.type from the logon kind, moves a router prefix out of the host property into
		 * jco.client.saprouter, and adds SNC defaults. The options are then read from every key
		 * under "jco.client.". A null params is only traced, leaving logonParams unchanged.
		 */
		public void initialize(Properties params) throws JCoException {
			if (params == null) {
				Trace.fireTraceCritical("[JCoRFC] initialze was invoked with params == null.");
				return;
			}

			if (Trace.isOn(128)) {
				// The trace works on a clone, so formatting the trace does not touch the caller's
				// properties.
				Properties p = (Properties) params.clone();

				Trace.fireTrace(128, "[JCoRFC] initialize client with parameters: " + Trace.bufferForConnectionProperties(p));
			}

			logonParams = new RfcOptions();
			
			String value = JCoRuntime.findProperty ("jco.client.type", params);
			String routerString = JCoRuntime.findProperty ("jco.client.saprouter", params);
			// Recorded before the switch, because routerString may be filled later by a host
			// split, and only then is a new saprouter property written.
			boolean noRouterProperty = routerString == null; 
			
			// A missing type defaults to "3", which is handled by the first branch.
			if ( value == null ) {
				value = "3";
			}
				
			switch (value.charAt(0)) {
			case '3' :
				// With jco.client.r3name set, the type becomes "B" and the router prefix is taken
				// from mshost. Without it, the type becomes "A" and the prefix comes from ashost.
				String r3name = JCoRuntime.findProperty ("jco.client.r3name", params);
				if (r3name != null) {
					// load balanced logon
					params.put ("jco.client.type", "B");
					
					// a router prefix of mshost is moved into the router string
					String mshost = JCoRuntime.findProperty ("jco.client.mshost", params);
					if (mshost != null && routerString == null) {
						routerString = extractRouterString(mshost);
						if (routerString != null) {
							// removeProperty drops whichever spelling of the key is present before
							// the plain host is stored under the full key. This leaves no prefixed
							// value behind under a short or upper-case key.
							MiddlewareJavaRfc.this.removeProperty ( "jco.client.mshost", params );
							params.put ("jco.client.mshost", getPlainHost(mshost, routerString.length() + 3));
						}
					}
				} else {
					// direct logon to an application server
					String ashost = JCoRuntime.findProperty ("jco.client.ashost", params);
					if (routerString == null) {
						routerString = extractRouterString(ashost);
						if (routerString != null) {
							MiddlewareJavaRfc.this.removeProperty ("jco.client.ashost", params);
							params.put ("jco.client.ashost", getPlainHost(ashost, routerString.length() + 3));
						}
					}

					params.put ("jco.client.type", "A");
				}
				break;
				
			// The runtime completes the properties for this type first; afterwards the type is cut
			// to its first character.
			case 'V' :
                // let the runtime complete the properties for this connection type
                RfcApi.runtime.updateClientConnectionProperties('V', params);
				// keep only the first character of the type
				if ( value.length() > 0 ) {
					params.put ("jco.client.type", value.substring(0, 1));
				}
                break;
		
			// Every other type takes its router split from gwhost and is also cut to one
			// character, so "E" and any longer value starting with E both become "E".
			default :
				// a router prefix of gwhost is moved into the router string
				String gwhost = JCoRuntime.findProperty ("jco.client.gwhost", params);
				if (routerString == null) {
					routerString = extractRouterString (gwhost);
					if (routerString != null) {
						MiddlewareJavaRfc.this.removeProperty ("jco.client.gwhost", params);
						params.put ("jco.client.gwhost", getPlainHost(gwhost, routerString.length() + 3));
					}
				}
				
				if ( value.length() > 0 ) {
					params.put("jco.client.type", value.substring(0,1));
				}
			}
				
			// now set the value from routerString. Any other occurance of the router string has been 
			// successfully removed from the host value.
			if (noRouterProperty && routerString != null) {
				// Written only when the caller gave no saprouter; routerString can be non-null
				// here only if one of the host splits found a prefix.
				params.put ("jco.client.saprouter", routerString);
			}
			  
			String destinationName = JCoRuntime.findProperty ("jco.client.destination", params);
			// Without jco.client.destination, the options carry the fixed name "<Java Rfc
			// client>".
			logonParams.setDestination(destinationName==null ? "<Java Rfc client>" : destinationName); 
					
			
			// Defaults apply only when snc_mode is exactly "1": a missing QOP becomes "8", and a
			// missing library comes from jco.middleware.snc_lib. Other spellings get no defaults,
			// unlike createRfcAcceptInfo, which converts snc_mode with toBoolean.
			String snc_mode = JCoRuntime.findProperty("jco.client.snc_mode", params);
			
			// set defaults for snc_qop and snc_lib if snc is enabled
			if (snc_mode != null && snc_mode.equals("1"))
			{
				if (JCoRuntime.findProperty("jco.client.snc_qop", params) == null)
				{
					params.put("jco.client.snc_qop", "8");
				}
				if (JCoRuntime.findProperty("jco.client.snc_lib", params) == null)
				{
					String middlewareValue = MiddlewareJavaRfc.this.getProperty("jco.middleware.snc_lib");
					if (middlewareValue != null) 
						params.put("jco.client.snc_lib", middlewareValue);
				}
			}
		
            try
            {
				// Invalid logon properties raise an RfcException here, which is converted to
				// JCoException before any handle exists.
				logonParams.setProperties (params, "jco.client.");
            }
			catch (RfcException re)
			{
                throw generateJCoException (re);
            }
		
			logonParams.setAllocationType (JCoRuntime.toBoolean(JCoRuntime.findProperty(JCO_JRA_CONN, params)) ?
					(byte) 1 : (byte) 3);

        }

        /**
         * Opens a new handle with the logon options, loads its attributes and, if the options ask
         * for it, attaches a GUI. The order matters: getAttributes must run before startSAPGui,
         * because the execute calls there wrap parameters with the converter. A null handle from
         * RfcOpen is reported as JCO_ERROR_LOGON_FAILURE.
         */
        public void connect(ClientConnection client) throws JCoException
        {
            long tstart = 0;
            long ttotal = 0;
            long tmiddleware = 0;
            
            ttotal = System.currentTimeMillis();
            if (Trace.isOn(128))
                Trace.fireTrace (128, "[JCoRFC] Connect before RfcOpen(" + logonParams + ')');    

            // tstart is taken before the lazy initialize, so time spent building the options is
            // counted as middleware time.
            tstart = System.currentTimeMillis();
			// initialize lazily if the logon parameters are not yet set
			if (logonParams == null) initialize(client.properties);
			try
			{
				client.rfcHandle = RfcApi.RfcOpen(logonParams);
			}
			catch (RfcException re)
			{
				// Logon failures get an extra level-4 trace that includes the options; every error
				// group is converted and thrown.
				if (Trace.isOn(4, true))
				{
					if (re.getErrorGroup() == RfcRc.RFC_ERROR_LOGON_FAILURE)
						Trace.fireTrace(4, "[JCoRFC] Connect failed during logon in RfcOpen(" + logonParams + ")");
				}
				throw generateJCoException(re);
			}
            if (Trace.isOn(128))
                Trace.fireTrace (128, "[JCoRFC] Connect after RfcOpen(" + logonParams + ")=" + client.getConnectionHandle());    
            tmiddleware = System.currentTimeMillis() - tstart;

            if (client.rfcHandle == null)
			{
				throw new JCoException ( 103, "JCO_ERROR_LOGON_FAILURE", "Could not get a connection handle" );
			}
			getAttributes(client);
			if ( logonParams.getUseSAPGui() != 0 ) {
				startSAPGui(client, logonParams.getUseSAPGui());
			}

            ttotal = System.currentTimeMillis() - ttotal;
            if (client.throughput != null)
            {
                synchronized (client.throughput)
                {
                    client.throughput.time_middleware += tmiddleware;
                    client.throughput.time_total += ttotal;
                }
            }
        }
    
        /**
         * Wraps the base abort and discards its JCoException, so aborting a client never throws
         * the checked exception. The base finally block still releases the handle.
         */
        public void abort (ClientConnection client, String message)
        {
            try
            {
                super.abort (client, message);
            }
            catch (JCoException re)
            {
                // do nothing
            }
        }

        /**
         * Returns a client connection to a fresh session. A pending close simply disconnects.
         * Partners of type '3' running with pcs 2 or reporting release 463 or above get a context
         * reset through SYSTEM_RESET_RFC_SERVER on the same handle. Every other partner is
         * disconnected and logged on again with connect. A null handle means there is nothing to
         * reset.
         */
        public void reset(ClientConnection client) throws JCoException
        {
            if (client.rfcHandle == null) return; 
            // A handle already marked close_pending is not reused; it is only closed and released.
            if (client.rfcHandle.close_pending)
            {
                super.disconnect (client);
                return;
            }
            
            char partnerType = client.rfcHandle.partner_type;
            int kernelRel = client.attributes.getPartnerReleaseNumber();
            if (partnerType == '3' && (client.rfcHandle.pcs == 2 || kernelRel >= 463))
            {
                client.rfcHandle.ab_rfcreset_send();
             
                try
                {
                    if (Trace.isOn(128))
                        Trace.fireTrace (128, "[JCoRFC] Reset before RfcCleanupContext(" + client.getConnectionHandle() + ')');
                    // The reset call sends and receives no parameters or tables.
                    client.rfcHandle.RfcCallReceive("SYSTEM_RESET_RFC_SERVER", null, null, null, null);
                    if (Trace.isOn(128) )
                        Trace.fireTrace (128, "[JCoRFC] Reset after RfcCleanupContext(" + client.getConnectionHandle() + ')');
                    // the client id is not valid for the succeeding session
                    client.rfcHandle.identified = false;
                    client.rfcHandle.th_client_id = null;
                }
                catch (RfcException re) 
                {
                    // A partner that closed the session (return code 6) is disconnected here. Any
                    // other error is thrown.
                    if (re.getRc() == RfcRc.RFC_CLOSED)
                    {
                        // After disconnect the handle is null, so the next execute fails with
                        // JCO_ERROR_NULL_HANDLE until connect runs again.
                        super.disconnect(client);
                    } 
                    else {
                        throw generateJCoException(re);
                    }
                }
            }
            else
            {
                // the context cannot be reset for this partner,
                // so disconnect and logon again
                super.disconnect(client);
                // connect reuses the existing logonParams. Properties changed since initialize,
                // such as jco.client.codepage written by getAttributes, are not read again here.
                connect(client);
            }
        }
    
        public void getAttributes (ClientConnection client) throws JCoException
        {
            super.getAttributes(client);
        }

        /**
         * Runs one client call in one of three modes chosen by tid and qname. With a qname it
         * inserts into that queue; with only a tid it inserts a transactional call; otherwise it
         * makes a synchronous RfcCall followed by RfcReceive. RFC_EXCEPTION from the partner
         * becomes AbapException. Throughput and monitoring figures are written in finally, even
         * when the call fails.
         */
        public void execute (ClientConnection client, String name, DefaultParameterList imp, DefaultParameterList imptab, DefaultParameterList chn, DefaultParameterList exp, String tid, String qname, boolean supportsASXML) throws JCoException
        {
            long tstart = 0;
            long ttotal = 0;
            long tmiddleware = 0;
            long tmarshall = 0;
            long tunmarshall = 0;
            long temp = 0;
            long receivedBytes = 0;
            long sentBytes = 0;
            // A tid or qname counts only when non-empty, and both are limited to 24 characters
            // below.
            boolean isTransactional = tid != null && tid.length() > 0;
            boolean isQueued = qname != null && qname.length() > 0;
            boolean isTraceOn = Trace.isOn (64);
            if (isTraceOn && Trace.isOn(64))
                Trace.fireTrace (64, "[JCoRFC] Executing " + name + " for handle " + client.getConnectionHandle());
            
            ttotal = System.currentTimeMillis();
            if (client.rfcHandle == null)
            {
                throw new JCoException (121, "JCO_ERROR_NULL_HANDLE", "Invalid rfc_handle = NULL encountered");
            }
            
            // Example: a 25-character tid fails here with JCO_ERROR_INTERNAL before any data is
            // wrapped.
            if (isTransactional && (tid == null || tid.length() > 24))
            {
                throw new JCoException (108, "JCO_ERROR_INTERNAL", "Incorrect size of TID encountered");
            }
            
            // A queue name always needs a tid as well.
            if (isQueued)
            {
                if (!isTransactional) 
                {
                    throw new JCoException (108, "JCO_ERROR_INTERNAL", "Missing TID in queued transaction processing");
                }
                if (qname == null || qname.length() > 24)
                {
                    throw new JCoException (108, "JCO_ERROR_INTERNAL", "Incorrect size of queue name encountered");
                }
            }

            try
            {
                // getParameter hands the converter to every wrapper, so attributes are loaded on
                // this adapter's first use, before any wrapping.
                if (converter == null)
                {
                    getAttributes(client);
                }
                tstart = System.currentTimeMillis();
                
                IRfcParameter[] imports_rfc = null;
                IRfcParameter[] changings_rfc = null;
                IRfcParameter[] exports_rfc = null;
                TableParameter[] tables_rfc = null;
                
                if (imp != null)
                {
                    // Parameters whose flags hit IGNORE_PARAMETER come back null and are skipped.
                    // If every entry is skipped, imports_rfc stays null rather than becoming an
                    // empty array.
                    ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
                    for (int i = 0; i < imp.metaData.numFields; i++)
                    {
                        IRfcParameter param = this.getParameter(imp, i);
                        if (param != null) imports.add(param);
                    }
                    if (imports.size() > 0)
                    {
                        imports_rfc = new IRfcParameter[imports.size()];
                        imports_rfc = imports.toArray(imports_rfc);
                    }
                }

                if (chn != null)
                {
                    ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);
                    
                    for (int i = 0; i < chn.metaData.numFields; i++)
                    {
                        IRfcParameter param = this.getParameter(chn, i);
                        if (param != null) changings.add(param);
                    }
                    if (changings.size() > 0)
                    {
                        changings_rfc = new IRfcParameter[changings.size()];
                        changings_rfc = changings.toArray(changings_rfc);
                    }
                }
                
                // Tables come only from imptab, and a table is sent unless its flags carry bit 8
                // or bit 2.
                if ( imptab != null )
                {
                    ArrayList<TableParameter> importTables = new ArrayList<TableParameter>(imptab.metaData.numFields);
                    for (int i = 0; i < imptab.metaData.numFields; i++)
                    {
                        if ((imptab.flags[i] & 8) == 0
                        &&  (imptab.flags[i] & 2) == 0)
                        {
                            importTables.add(new TableParameter((DefaultTable) imptab.odata[imptab.metaData.oindex[i]], imptab.metaData.name[i], converter));
                        }
                    }
                    if (importTables.size() > 0)
                    {
                        tables_rfc = new TableParameter[importTables.size()];
                        tables_rfc = importTables.toArray(tables_rfc);
                    }
                }
                
                // Transactional and queued calls get no exports: both inserts take no export or
                // changing array, and no RfcReceive follows them.
                if (!isTransactional && exp != null)  // no export parameters for transactional calls
                {
                    ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exp.metaData.numFields);
                    
                    for (int i = 0; i < exp.metaData.numFields; i++)
                    {
                        IRfcParameter param = this.getParameter(exp, i);
                        if (param != null) exports.add(param);
                    }
                    if (exports.size() > 0) {
                        exports_rfc = new IRfcParameter[exports.size()];
                        exports_rfc = exports.toArray(exports_rfc);
                    }
                }
                
                // Everything since tstart counts as marshalling time; tstart then moves on, so the
                // engine call is timed separately.
                temp = System.currentTimeMillis();
                tmarshall = temp - tstart;
                tstart = temp;

                // A passport held on the connection is attached before the call, whichever of the
                // three modes follows.
                if (client.passport_bytes != null)
                {
                    if (isTraceOn && Trace.isOn(128))
                        Trace.fireTrace (128, "[JCoRFC] Execute before RfcSetClientId(" +  client.getConnectionHandle() + ", " + client.passport_bytes.length + ')');
                    client.rfcHandle.RfcSetClientId(client.passport_bytes);
                    if (isTraceOn && Trace.isOn(128))
                        Trace.fireTrace (128, "[JCoRFC] Execute after RfcSetClientId(" + client.getConnectionHandle() + ", " + client.passport_bytes.length + ')');
                }
                
                if (isQueued )
                {
                    if (isTraceOn && Trace.isOn(128))
                    {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("[JCoRFC] Execute before RfcQueueInsert(").append(client.getConnectionHandle()).append(", "); 
                        buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                        buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
                        buf.append(", ").append(qname).append(", ").append(tid).append(')');
						Trace.fireTrace (128, buf.toString());
						if (imports_rfc != null && Trace.isOn(16))
						{
						    for (int i = 0; i < imports_rfc.length; i++)
						    	Trace.fireTrace (16, "[JCoRFC] Sent Parameter " +  imports_rfc[i].getName());
						}
						if (tables_rfc != null && Trace.isOn(16))
						{
						    for (int i = 0; i < tables_rfc.length; i++)
						    	Trace.fireTrace (16, "[JCoRFC] Sent Table " +  tables_rfc[i].getName());
						}

                    }
                    // changings_rfc is built but not passed to either insert, so sentBytes counts
                    // only imports and tables here.
                    client.rfcHandle.RfcQueueInsert(name, imports_rfc, tables_rfc, qname, tid, supportsASXML);
                    if ( client.throughput != null || monitorOn ) sentBytes = countBytes(imports_rfc, null, tables_rfc);
                    if (isTraceOn && Trace.isOn(128))
                    {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("[JCoRFC] Execute after RfcQueueInsert(").append(client.getConnectionHandle()).append(", "); 
                        buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                        buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
                        buf.append(", ").append(qname).append(", ").append(tid).append(')');
						Trace.fireTrace (128, buf.toString());
                    }
                }
                else if (isTransactional)
                {
                    if (isTraceOn && Trace.isOn(128))
                    {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("[JCoRFC] Execute before RfcIndirectCall(").append(client.getConnectionHandle()).append(", "); 
                        buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                        buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
                        buf.append(", ").append(tid).append(')');
						Trace.fireTrace (128, buf.toString());
						if (imports_rfc != null && Trace.isOn(16))
						{
						    for (int i = 0; i < imports_rfc.length; i++)
						    	Trace.fireTrace (16, "[JCoRFC] Sent Parameter " +  imports_rfc[i].getName());
						}
						if (tables_rfc != null && Trace.isOn(16))
						{
						    for (int i = 0; i < tables_rfc.length; i++)
						    	Trace.fireTrace (16, "[JCoRFC] Sent Table " +  tables_rfc[i].getName());
						}
                    }
                    // The same insert as the queued branch, with a null queue name.
                    client.rfcHandle.RfcQueueInsert(name, imports_rfc, tables_rfc, null, tid, supportsASXML);
                    if ( client.throughput != null || monitorOn ) sentBytes = countBytes(imports_rfc, null, tables_rfc);
                    if (isTraceOn && Trace.isOn(128))
                    {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("[JCoRFC] Execute after RfcIndirectCall(").append(client.getConnectionHandle()).append(", "); 
                        buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                        buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
                        buf.append(", ").append(tid).append(')');
						Trace.fireTrace (128, buf.toString());
                    }
                }
                else    // standard RFC
                {
                    if (isTraceOn && Trace.isOn(128))
                    {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("[JCoRFC] Execute before RfcCall(").append(client.getConnectionHandle()).append(", "); 
                        buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                        buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                        buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
						Trace.fireTrace (128, buf.toString());
						if (imports_rfc != null && Trace.isOn(16))
						{
						    for (int i = 0; i < imports_rfc.length; i++)
						    	Trace.fireTrace (16, "[JCoRFC] Sent Parameter " +  imports_rfc[i].getName());
						}
						if (tables_rfc != null && Trace.isOn(16))
						{
						    for (int i = 0; i < tables_rfc.length; i++)
						    	Trace.fireTrace (16, "[JCoRFC] Sent Table " +  tables_rfc[i].getName());
						}
                    }
                    // Synchronous call: imports, changings and tables go out here, and the export
                    // array names the results that RfcReceive fills.
                    client.rfcHandle.RfcCall(name, imports_rfc, exports_rfc, changings_rfc, tables_rfc, supportsASXML);
                    if ( client.throughput != null || monitorOn ) sentBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);
                    if (isTraceOn && Trace.isOn(128))
                    {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("[JCoRFC] Execute after RfcCall(").append(client.getConnectionHandle()).append(", "); 
                        buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                        buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                        buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
						Trace.fireTrace (128, buf.toString());

                        buf.reset();
                        buf.append("[JCoRFC] Execute before RfcReceive(").append(client.getConnectionHandle()).append(", "); 
                        buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                        buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                        buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                        Trace.fireTrace (128, buf.toString());
						if (exports_rfc != null && Trace.isOn(16))
						{
						    for (int i = 0; i < exports_rfc.length; i++)
						    	Trace.fireTrace (16, "[JCoRFC] Expecting Parameter " +  exports_rfc[i].getName());
						}
						if (tables_rfc != null && Trace.isOn(16))
						{
						    for (int i = 0; i < tables_rfc.length; i++)
						    	Trace.fireTrace (16, "[JCoRFC] Expecting Table " +  tables_rfc[i].getName());
						}
						
                    }
                    // Receive follows RfcCall immediately on the same handle. Attributes are
                    // refreshed only when changeAttributes was set by an earlier read.
                    client.rfcHandle.RfcReceive(exports_rfc, changings_rfc, tables_rfc);
                    
                    if (changeAttributes) getAttributes (client);
                    
                    if (client.throughput != null || monitorOn) receivedBytes = countBytes(exports_rfc, changings_rfc, tables_rfc);
                    if (Trace.isOn(128))
                    {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("[JCoRFC] Execute after RfcReceive(").append(client.getConnectionHandle()).append(", "); 
                        buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                        buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                        buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                        Trace.fireTrace (128, buf.toString());
                    }
                    // Each received table's row position is set back to 0 after the call.
                    if (tables_rfc != null) for (int i = 0; i < tables_rfc.length; i++)
                    {
                        tables_rfc[i].table.row = 0;
                    }
					// Only synchronous calls check this flag; queued and transactional calls never
					// send SYSTEM_INVISIBLE_GUI.
					if (invokeInvisibleGui) { // generate the invisibility command if requested
                        if (Trace.isOn(128))
                        {
                            FastStringBuffer buf = new FastStringBuffer();
                            buf.append("[JCoRFC] Execute before hiding SAPGui(").append(client.getConnectionHandle()).append(')'); 
                            Trace.fireTrace (128, buf.toString());
                        }
                        client.rfcHandle.RfcCallReceive("SYSTEM_INVISIBLE_GUI", null, null, null, null);
                        if (Trace.isOn(128))
                        {
                            FastStringBuffer buf = new FastStringBuffer();
                            buf.append("[JCoRFC] Execute after hiding SAPGui(").append(client.getConnectionHandle()).append(')'); 
                            Trace.fireTrace (128, buf.toString());
                        }
					}
                }

                tmiddleware = System.currentTimeMillis() - tstart;
            }
            catch (RfcException re)
            {
                JCoException ex;
                // Only RFC_EXCEPTION becomes an AbapException with message class, type, number and
                // parameters; every other code goes through generateJCoException.
                switch (re.getRc()) {
                case RfcRc.RFC_EXCEPTION :
                    ex = new AbapException( re.getMessage(),
                                            re.getMessageClass(),
                                            re.getMessageType(),
                                            re.getMessageNumber(),
                                            re.getMessageParameters() );
                    break;
                default :
                    ex = generateJCoException(re);
                }
                throw ex;
            }
            finally
            {
                // Runs on success and on failure. Steps that were never reached add 0 to their
                // timings, while num_calls still grows by 1.
                ttotal = System.currentTimeMillis() - ttotal;
                if (client.throughput != null)
                {
                    synchronized (client.throughput)
                    {
                        client.throughput.num_calls += 1;
                        client.throughput.time_marshall += tmarshall;
                        client.throughput.time_middleware += tmiddleware;
                        client.throughput.time_unmarshall += tunmarshall;
                        client.throughput.time_total += ttotal;
                        client.throughput.num_sent_bytes += sentBytes;
                        client.throughput.num_received_bytes += receivedBytes;
                    }
                }
                // Monitoring overwrites the per-call fields on the connection instead of adding to
                // them, so they describe only the latest call.
                if ( monitorOn ) {
                    client.time_middleware = tmiddleware;
                    client.time_total = ttotal;
                    client.num_sent_bytes = sentBytes;
                    client.num_received_bytes = receivedBytes;
                }
            }
        }

        /**
         * Sends RfcConfirmTransId for tid on the open handle. A null handle fails before the
         * engine is called, and engine errors become JCoException.
         */
        public void confirmTID (ClientConnection client, String tid) throws JCoException
        {
            if (client.rfcHandle == null)
            {
                throw new JCoException (121, "JCO_ERROR_NULL_HANDLE", "Invalid rfc_handle = NULL encountered");
            }
            try
            {
                if (Trace.isOn(128))
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("[JCoRFC] ConfirmTid before RfcConfirmTransId(").append(client.getConnectionHandle());
                    buf.append(", ").append(tid).append(')'); 
                    Trace.fireTrace (128, buf.toString());
                }
                client.rfcHandle.RfcConfirmTransId(tid);
                if (Trace.isOn(128))
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("[JCoRFC] ConfirmTid after RfcConfirmTransId(").append(client.getConnectionHandle());
                    buf.append(", ").append(tid).append(')'); 
                    Trace.fireTrace (128, buf.toString());
                }
            }
            catch (RfcException re)
            {
                throw generateJCoException(re);
            }
        }

        /**
         * Asks the engine for a new transaction id on the open handle. A null handle fails first,
         * and engine errors become JCoException.
         */
        public String createTID (ClientConnection client) throws JCoException
        {
            if (client.rfcHandle == null)
            {
                throw new JCoException (121, "JCO_ERROR_NULL_HANDLE", "Invalid rfc_handle = NULL encountered");
            }
            try
            {
                if (Trace.isOn(128))
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("[JCoRFC] CreateTID before RfcCreateTransId(").append(client.getConnectionHandle()); 
                    buf.append(')'); 
                    Trace.fireTrace (128, buf.toString());
                }
                String tid = client.rfcHandle.RfcCreateTransID();
                if (Trace.isOn(128))
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("[JCoRFC] CreateTID after RfcCreateTransId(").append(client.getConnectionHandle()); 
                    buf.append(")=").append(tid); 
                    Trace.fireTrace (128, buf.toString());
                }
                return tid;
            }
            catch (RfcException re)
            {
                throw generateJCoException(re);
            }
        }

        public Object getConnectionState (ClientConnection client)
            throws JCoException
        {
            return super.getConnectionState(client);
        }

        public void restoreConnection (ClientConnection client, Object connectionState)
            throws JCoException
        {
            super.restoreConnection (client, connectionState);
        }

        public void free (ClientConnection client)
        {
            super.free (client);
        }
        
        /**
         * The copy shares logonParams by reference, so its connect logs on with the same options
         * object; invokeInvisibleGui is carried over as it stands.
         */
        public Client createCopy()
        {
            JavaRfcClient copy = (JavaRfcClient) super.createCopy();
            copy.logonParams = this.logonParams;
            return copy;
        }
        
        /**
         * Attaches a GUI to the freshly opened session. It calls SYSTEM_PREPARE_ATTACH_GUI with
         * the requested mode and the debug and SNC switches, launches through the runtime with the
         * returned id and command, and then calls SYSTEM_FINISH_ATTACH_GUI with either the connect
         * string or the failure message. The finish call runs even after a failed launch, and only
         * then is JCO_ERROR_ILLEGAL_STATE thrown. A null array from the launcher throws before the
         * finish call.
         */
        private void startSAPGui( ClientConnection client, int useSAPGui ) throws JCoException {

			DefaultParameterList importsPrepare = new DefaultParameterList(systemPrepareAttachGuiImports);
			// Positions follow the metadata order: 0 DEBUG, 1 GUI, 2 SNC. DEBUG and SNC are set to
			// 1 only when the logon options enable them.
			importsPrepare.setValue(1, useSAPGui);
			if ( logonParams.usesAbapDebug() ) importsPrepare.setValue(0, 1);
			if ( logonParams.getSnc_mode() > 0 ) importsPrepare.setValue(2, 1);
			DefaultParameterList exportsPrepare = new DefaultParameterList(systemPrepareAttachGuiExports);
			execute(client, "SYSTEM_PREPARE_ATTACH_GUI", importsPrepare, null, null, exportsPrepare, null, null, false);
			String sapGuiId = exportsPrepare.getString(0);
			String startCommand = exportsPrepare.getString(1);
			String systemID = exportsPrepare.getString(2);
			int systemNr = exportsPrepare.getInt(3);
			
			String sapRouter = logonParams.getSaprouter();
			// A router string ending in "/H/" loses those 3 characters before it is put in front
			// of the start command; for example, "/H/r1/H/" becomes "/H/r1".
			if ( sapRouter != null ) {
				if ( sapRouter.endsWith("/H/") ) sapRouter = sapRouter.substring(0, sapRouter.length() - 3);
				startCommand = sapRouter + startCommand;
			}
			
            String[] connectStringAndMessage = RfcApi.runtime.launchSapGui(client.rfcHandle, startCommand, sapGuiId, systemID, systemNr);
			
            if (connectStringAndMessage == null) {
                throw new JCoException( 108, "JCO_ERROR_INTERNAL", "Critical error in native layer when trying to start SAP GUI: Check native traces." );
            }
			DefaultParameterList importsFinish = new DefaultParameterList(systemFinishAttachGuiImports);
			// The launcher's array holds the connect string at index 0 and a message at index 1. A
			// null connect string means failure, and the message goes to position 1 of the finish
			// call instead.
			if ( connectStringAndMessage[0] != null ) {
			    importsFinish.setValue(0, connectStringAndMessage[0]);
			} else { 
			    importsFinish.setValue(1, connectStringAndMessage[1]);
			}
			importsFinish.setValue(2, sapGuiId);
			execute(client, "SYSTEM_FINISH_ATTACH_GUI", importsFinish, null, null, null, null, null, false);
			if ( connectStringAndMessage[0] == null ) {
			    throw new JCoException( 136, "JCO_ERROR_ILLEGAL_STATE", "Launching SAP GUI failed, though it was requested (error message: "+connectStringAndMessage[1]+")");
			}
			// Mode 2 makes every later synchronous execute on this adapter send
			// SYSTEM_INVISIBLE_GUI; any other mode clears the flag.
			invokeInvisibleGui = (useSAPGui == 2);
		}
    }
   
    
    // THE JCO DISPATCHER CLASS
    
    class JavaRfcDispatcher extends Dispatcher
    {
        /**
         * Takes the next handle with pending work from the engine and returns the ServerConnection
         * registered on it, or null when none is ready. A reference of another class is traced as
         * critical and yields null.
         */
        protected ServerConnection getNextListener () {
            RfcIoOpenCntl cntl = RfcApi.RfcGetNextListener();
            if (cntl != null) {
                ServerConnection sc;
                try {
                    sc = (ServerConnection) cntl.getConnectionReference();
                } catch (ClassCastException e) {
                    sc = null;
                    Trc.criticalTrace(cntl, "Connection reference on the RFC handle has " + cntl.getConnectionReference().getClass().getName() + " instead of ServerConenction");
                }
                return sc;
            } else {
                return null;
            }
        }
        
        /**
         * Maps the engine result to 1 only for RFC_CALL; every other code, RFC_RETRY included,
         * gives 0.
         */
        protected int waitForRequest (int timeout)
        {
            int rc = RfcApi.RfcWaitForCpicRequest(timeout);
            if (rc == RfcRc.RFC_CALL) { return 1; }
            else if (rc == RfcRc.RFC_RETRY) { return 0; }
            else { return 0; }
        }

        /**
         * Builds accept info from props, which also applies createRfcAcceptInfo's in-place
         * normalization to props, then asks the runtime how many server connections match.
         */
        public int getNumServerConnections (Properties props)
            throws JCoException
        {
            RfcAcceptInfo acceptParams = MiddlewareJavaRfc.createRfcAcceptInfo(props);
            try
            {
                return RfcApi.runtime.getNumServerConnections(acceptParams);
            }
            catch (RfcException ex)
            {
                throw new JCoException(ex.getErrorGroup(), ex.getKey(), ex.getMessage());
            }
        }
    }

    // THE JCO LISTENER CLASS
    
    class JavaRfcServerGroup implements ServerGroup
    {
        RfcAcceptInfo acceptParams;
        /**
         * Builds the accept info once per group. JavaRfcServer.accept later fetches it through
         * getAcceptParameters, so initialize must run before any accept. The return value is the
         * accept info's own text form.
         */
        public String initialize (Properties params)
        {
            if (Trace.isOn(128))
                Trace.fireTrace (128, "[JCoRFC] initialize server with parameters: " + params.toString());
			
            this.acceptParams = MiddlewareJavaRfc.createRfcAcceptInfo (params);

            return this.acceptParams.toString(); 
        }

        public Object getAcceptParameters()
        {
            return acceptParams;
        }
    }
    
    // THE JCO SERVER CLASS
    
    class JavaRfcServer extends JavaRfcConnection implements Server
    {
        RfcAcceptInfo acceptParams;
        /**
         * Holds the engine failure of a callback made by execute during a dispatched call. While
         * it is set, execute refuses further callbacks, and dispatchRequest closes the session
         * when the handler returns. accept and dispatchRequest clear it.
         */
        private RfcException callbackException = null;
        
        JavaRfcServer()
        {
            super();
        }
        
		public String[][] getPropertyInfo()
		{
			return pinfoServer;
		}
        
        /**
         * Waits for an inbound connection with RfcAccept, using the group's accept info, and
         * stores the handle on conn. Program errors map to JCO_ERROR_PROGRAM; every other failure,
         * including a non-RFC Throwable, maps to JCO_ERROR_SERVER_STARTUP.
         */
        public void accept (ServerConnection conn) throws JCoException
        {
            DefaultServer group = conn.getServer();
            // The state starts at 2 here and gains bit 8 only after a successful RfcAccept.
            conn.state = 2;
            callbackException = null;
            // A handle still marked as used is released before a new one is accepted into this
            // connection.
            if (conn.rfcHandle != null && conn.rfcHandle.isUsed()) {
                releaseHandle(conn);
            }
            if (Trace.isOn(128,true))
                Trace.fireTrace (128, "[JCoRFC] Accept before RfcAccept(" + group.connParams +')');
            try
            {
                conn.rfcHandle = RfcApi.RfcAccept((RfcAcceptInfo) group.getMiddlewareInterface().getAcceptParameters(), conn);
            }
            catch (RfcException re) 
            {
            	if (Trace.isOn(2, true))
            		Trace.fireTrace(2, "Accept in RfcAccept(" + group.connParams + ") throws " + re.toString());
            	int excGroup = 129;
            	String key = "JCO_ERROR_SERVER_STARTUP";
            	if (re.getErrorGroup() == RfcRc.RFC_ERROR_PROGRAM) {
            		excGroup = 101;
            		key = "JCO_ERROR_PROGRAM";
            	}
                throw new JCoException( excGroup, key, "Could not start server: " + re.getMessage(), re );
            }
            catch (Throwable t) 
            {
                throw new JCoException( 129, "JCO_ERROR_SERVER_STARTUP", "Could not start server: "+t.getMessage(), t );
            }
            if (Trace.isOn(128,true))
                Trace.fireTrace (128, "[JCoRFC] Accept after RfcAccept(" + group.connParams + ")=" + conn.rfcHandle.hrfc); 
            // listen checks bit 8 before it dispatches any call on this connection.
            conn.state |= 8;
        }

        /**
         * Runs one listen pass. It waits up to wait_for_request_time seconds for a call, then
         * dispatches it, closes the session on a closing result, or returns so the caller can
         * loop. A peer-closed session is closed with the flag false; cancellation and system
         * failure use true. Calls are routed by name: ARFC_DEST_SHIP to tRFC playback,
         * ARFC_DEST_CONFIRM and API_CLEAR_TID to TID confirmation, and any other name to
         * dispatchRequest.
         */
        public void listen (ServerWorker server) throws JCoException
        {
            if (server.conn.rfcHandle == null)
            {
                throw new JCoException (133, "JCO_ERROR_INVALID_HANDLE", "Handle equals RFC_HANDLE_NULL encountered in listen.");
            }
            
            int rc = 0;
            
            try
            {
                // Blocks for at most wait_for_request_time seconds; the static value is shared by
                // all server adapters.
                rc = server.conn.rfcHandle.RfcListen(wait_for_request_time);
                if (Trace.isOn(256))
                    Trace.fireTrace(32, "[JCoRFC] RfcListen(" + server.conn.getConnectionHandle() + ", " + wait_for_request_time + ") = " + rfc_return_codes[rc]);
            }
            catch (RfcException re)
            {
                int exrc = re.getRc();
                switch (exrc) {
                
                // OK and RETRY arriving as exception codes end the pass quietly.
                case RfcRc.RFC_OK:
                case RfcRc.RFC_RETRY:
                    // nothing to be done
                    return;
                    
                case RfcRc.RFC_CLOSED:
                    // sessionClosingInternal runs before the handle is removed, closed and
                    // released, so handlers see the close while the handle still exists.
                    server.sessionClosingInternal("Session was closed by peer", false);
                    server.removeConnectionHandle();
                    server.conn.rfcHandle.RfcClose();
                    // the partner already closed this session,
                    // so no good-bye is sent at this place 
                    releaseHandle(server.conn);
                    return;

                case RfcRc.RFC_SYS_EXCEPTION:
                // Cancellation and system failure close with the flag true and the engine's
                // message, unlike the peer close above.
                case RfcRc.RFC_CANCELED:
                    server.sessionClosingInternal(re.getMessage(), true);
                    server.removeConnectionHandle();
                    server.conn.rfcHandle.RfcClose();
                    releaseHandle(server.conn);
                    return;
                
                default:
                	if (Trace.isOn(4)) Trace.fireTrace(4, "[JCoRFC] Listen in exception: return code " + rfc_return_codes[exrc]);
                    throw generateJCoException(re);
                }
            }
            catch (Throwable t)
            {
                if (Trace.isOn(4)) Trace.fireTrace(4, "[JCoRFC] Error during communication: " + t.getMessage(), t);            
                // Any other Throwable from RfcListen becomes JCO_ERROR_COMMUNICATION. Exceptions
                // thrown inside the catch clauses above do not reach this one.
                throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Error during communication: " + t.getMessage(), t);
            }

            // Calls are handled only on a handle that accept has finished, that is, when
            // conn.state has bit 8.
            if (rc == RfcRc.RFC_OK && (server.conn.state & 8) != 0)
            {
                // we received an RFC call

                String functionModule = null;
                try
                {
                    functionModule = server.conn.rfcHandle.RfcGetName();
                }
                catch (RfcException re)
                {
                    int exrc = re.getRc();
                    switch (exrc) {
                    
                    case RfcRc.RFC_CLOSED:
                        server.removeConnectionHandle();
                        server.sessionClosingInternal("Session was closed by peer", false);
                        server.conn.rfcHandle.RfcClose(); 
                        // the partner already closed this session,
                        // so no good-bye is sent at this place 
                        releaseHandle(server.conn);
                        return;
                    
                    case RfcRc.RFC_OK:
                    case RfcRc.RFC_RETRY:
                        break;
                    
                    default:
                    	if (Trace.isOn(4)) Trace.fireTrace(4, "[JCoRFC] Listen in exception: return code " + rfc_return_codes[exrc]);
                        throw generateJCoException(re);
                    }
                }
                
                // A missing function name cannot be routed, so the pass fails with
                // JCO_ERROR_COMMUNICATION and the name is traced.
                if (functionModule == null)
                {
                    JCoException exc = new JCoException(102,
                                 "JCO_ERROR_COMMUNICATION",
                                 "Listen received null function module for " + server.conn.getConnectionHandle());
                	if (Trace.isOn(4)) Trace.fireTrace(4, exc.getMessage());
                    throw exc;
                }

                // Bit 4 of the server state marks a call in progress; the outer finally clears it
                // whatever happens.
                server.setState((byte) (server.getState() | 4));
                
                try {
                    // callStartedInternal runs before the authorization data and thread are
                    // recorded, and its counterpart callFinishedInternal runs in the inner
                    // finally.
                    server.callStartedInternal();
                    try {
                        
                        // Authorization data is rebuilt only when sessionId is null; with a
                        // session id, the existing authData is kept unchanged.
                        if (server.conn.sessionId == null) {

                            server.conn.authData.reset();
                            server.conn.authData.setSSOTicket(server.conn.attributes.getSSOTicket());

                            if (Trace.isOn(128))
                                Trace.fireTrace(128, "[JCoRFC] DispatchRequest before RfcSncMode(" + server.conn.getConnectionHandle() +')');
                            boolean sncMode = server.conn.rfcHandle.RfcSncMode();
                            if (Trace.isOn(128))
                                Trace.fireTrace(128, "[JCoRFC] DispatchRequest after RfcSncMode(" + server.conn.getConnectionHandle() + ")=" + (sncMode ? "on" : "off"));

                            // With SNC, the partner's name and ACL key are stored with kind 0;
                            // without it, kind 1 is stored with no data.
                            if (sncMode) {
                                String sncPartnerName = server.conn.rfcHandle.RfcSncPartnerName();
                                byte[] sncPartnerAclKey = server.conn.rfcHandle.RfcSncPartnerAclKey();
                                server.conn.authData.setAuthorizationData(0, sncPartnerAclKey, sncPartnerName);
                            } else {
                                server.conn.authData.setAuthorizationData(1, null, null);
                            }
                        }
                        
                        // The id and name of the thread handling this call are recorded on the
                        // connection before routing.
                        Thread currentThread = Thread.currentThread(); // register the thread handling this call
                        server.conn.threadId = currentThread.getId();
                        server.conn.threadName = currentThread.getName(); 

                        try {

                            // Attributes are refreshed before routing, so playback, confirmation
                            // and normal dispatch all start with a converter that matches the
                            // handle.
                            getAttributes(server.getConnection());
                            if (functionModule.equals("ARFC_DEST_SHIP"))
                            {
                                if (Trace.isOn(128))
                                    Trace.fireTrace(128, "[JCoRFC] Listen calling handletRfcRequest(" + server.conn.getConnectionHandle()+'/'+server.conn.getConversationID()+')');
                                handletRfcRequest(server);
                                if (Trace.isOn(128))
                                    Trace.fireTrace(128, "[JCoRFC] Listen after handletRfcRequest(" + server.conn.getConnectionHandle()+'/'+server.conn.getConversationID()+')');
                            }
                            else if (functionModule.equals("ARFC_DEST_CONFIRM") 
                                 ||  functionModule.equals("API_CLEAR_TID"))
                            {
                                if (Trace.isOn(128))
                                    Trace.fireTrace(128, "[JCoRFC] Listen calling handletRfcConfirm(" + server.conn.getConnectionHandle()+'/'+server.conn.getConversationID()+')');
                                handletRfcConfirm(server);
                                if (Trace.isOn(128))
                                    Trace.fireTrace(128, "[JCoRFC] Listen after handletRfcConfirm(" + server.conn.getConnectionHandle()+'/'+server.conn.getConversationID()+')');
                            } else {
                                if (Trace.isOn(128))
                                    Trace.fireTrace(128, "[JCoRFC] Listen calling dispatchRequest(" + server.conn.getConnectionHandle()+'/'+server.conn.getConversationID()+", "+functionModule+')');
                                dispatchRequest (server, functionModule);
                                    if (Trace.isOn(128))
                                        Trace.fireTrace(128, "[JCoRFC] Listen after dispatchRequest(" + server.conn.getConnectionHandle()+'/'+server.conn.getConversationID()+", "+functionModule+')');
                            }
                        } finally {
                            try {
                                // callFinishedInternal runs after every routed call, even a failed
                                // one. Its own exceptions and errors are only traced, so they
                                // never hide the call's outcome.
                                server.callFinishedInternal();
                            } 
                            catch (Throwable th) {
                                Trace.fireTrace(4, "[JCoRFC] listen caught an application exception in endCall " + th.toString(), th);          
                                if (th instanceof Exception) {
                                    Trc.criticalTrace("Application thrown an exception from endCall ", (Exception) th);
                                } else {
                                    Trc.criticalTrace("Application thrown an exception from endCall ", (Error) th);
                                }
                            }
                        }
                        
                        // The flush happens only when routing ended without an exception; every
                        // catch below skips it.
                        server.conn.rfcHandle.flushServerConnection();
                    } catch (DispatchException de) {
                                // nothing to do, the failure has already been handled
                    } catch (RfcException re) {
                    // For an RfcException from routing or flushing, RFC_CLOSED closes the session
                    // as in the listen step and OK or RETRY are ignored. Any other code is
                    // rethrown as JCoException once the outer finally has cleared bit 4.
                    int exrc = re.getRc();
                        switch  ( exrc ) {
                        case RfcRc.RFC_CLOSED :
                            server.removeConnectionHandle();
                            server.sessionClosingInternal("Session was closed by peer", false);
                            server.conn.rfcHandle.RfcClose();
                            // the partner already closed this session,
                            // so no good-bye is sent at this place 
                            releaseHandle(server.conn);
                            break ;
                    
                        case RfcRc.RFC_OK:
                        case RfcRc.RFC_RETRY:
                            break;
                            
                        default:
                        	if (Trace.isOn(4)) Trace.fireTrace(4, "[JCoRFC] Listen in exception: return code " + rfc_return_codes[exrc]);
                            throw generateJCoException(re);
                        }
                    } catch (Exception e) {
                        // Any other exception is reported through fireServerExceptionOccurred,
                        // traced, and ends the session through abort with its message; it is not
                        // thrown on.
                        server.fireServerExceptionOccurred(e);
                        String message = e.getMessage();
                        if (message == null) message = e.toString();
                        Trace.fireTrace(4, "[JCoRFC] dispatchRequest caught an exception: " + message);
                        Trc.criticalTrace("Exception thrown in JCo Server", e);
                        abort(server, message);
                    } catch (Error e) {
                        server.fireServerErrorOccurred(e);
                        String message = e.getMessage();
                        if (message == null) message = e.toString();
                        Trace.fireTraceCritical("[JCoRFC] dispatchRequest caught an error: " + message);
                        Trc.criticalTrace("Error thrown in JCo Server", e);
                        abort(server, message);
                    }
                } finally {
                    server.setState((byte) (server.getState() & ~4));
                }
            }
            else
            {
                // A non-call result that means the session ended cleans up the handle. RETRY and
                // any other code leave the handle for the next pass.
                if (rc == RfcRc.RFC_CLOSED || rc == RfcRc.RFC_CANCELED || rc == RfcRc.RFC_SYS_EXCEPTION)
                {
                    // the connection is closed
                    server.removeConnectionHandle();
                    if (rc == RfcRc.RFC_CLOSED)
                    {
                        // the other side disconnected, i.e. no good-bye is necessary
                        server.sessionClosingInternal("Session was closed by peer", false);
                        server.conn.rfcHandle.RfcClose();
                    }
                    else if (rc == RfcRc.RFC_CANCELED || rc == RfcRc.RFC_SYS_EXCEPTION)
                    {
                        server.sessionClosingInternal("Connection closed by partner", true);
                        server.conn.rfcHandle.RfcClose();
                    }
                    releaseHandle(server.conn);
                }
            }
        }

        /**
         * Unregisters the connection from its server before its handle is closed and released.
         */
        public void disconnect (ServerConnection conn)
        {
            conn.getServer().removeConnection(conn);
            super.disconnect(conn);
        }

        /**
         * Signals session closing before the handle is removed and aborted. Failures are reported
         * through fireServerExceptionOccurred instead of being thrown.
         */
        public void abort (ServerWorker server, String message)
        {
            server.sessionClosingInternal(message, true);
            try
            {
                server.removeConnectionHandle();
                super.abort(server.getConnection(), message);
            }
            catch (Exception e) 
            {
                server.fireServerExceptionOccurred(e);
            }
        }
        
        public void getAttributes (ServerConnection conn) throws JCoException
        {
            super.getAttributes(conn);
        }
 
        /**
         * Handles ARFC_DEST_SHIP: reads the DATA and STATE tables of a tRFC package, plays the
         * recorded calls back, and answers with the same two tables. When STATE is present, dwFlag
         * 3 sets bit 1 (take user and TID from STATE) and bit 2 (check the TID, then commit or
         * roll back through the server). Without STATE, dwFlag stays 0.
         */
        protected void handletRfcRequest (ServerWorker server) throws RfcException
        {
            int dwFlag = 0;
        
            TableParameter tables[] = new TableParameter[2];
            
            ARFCSDATA data = new ARFCSDATA(server.conn.rfcHandle, "DATA");
            ARFCSSTATE state = new ARFCSSTATE(server.conn.rfcHandle, "STATE");
        
            tables[0] = data;
            tables[1] = state;
        
            server.conn.rfcHandle.RfcGetData(
                null,      // no import parameters
                    null,      // no export parameters
                    null,      // no changing parameters
                    tables);
            
            server.conn.rfcHandle.ab_rfccount(1);
        
            if (state.isActive()) // STATE is there
            {
                dwFlag = 3; // with state and TID check
            }
            
            playbackTRfc(server.conn.rfcHandle, data, dwFlag, state, server);
            
            server.conn.rfcHandle.RfcSendData(null, null, tables);
        }
        
        /**
         * Executes a tRFC package. Bit 1 of dwFlag takes user and TID from the first STATE row
         * (columns 8 and 0); bit 2 asks onCheckTID whether to run and calls onCommit or onRollback
         * afterwards. The package runs on a sub-handle swapped into server.conn.rfcHandle, with
         * server state bit 0x10 set, so dispatchRequest sends no reply data and turns failures
         * into RfcException. Example: onCheckTID returning false skips the package silently, an
         * exception from it aborts with "Cannot lock transaction", and a failing call rolls back
         * and rethrows.
         */
        protected void playbackTRfc(RfcIoOpenCntl act_cntl, ARFCSDATA data, 
                                    int dwFlag, ARFCSSTATE state, ServerWorker server /** 
                                    only for transaction handling */
                                    )
            throws RfcException
        {
            int         lastrow;
            String arfcUser = null;
            String arfcTid = null;
            
            // first analyse state table if we have a status
            if ((dwFlag & 1) != 0)
            {
                if (!state.isActive())
                {
                    throw new RfcException(1, "With/Without state", 108, act_cntl.hrfc, true);
                }
                
                // user and TID are taken from the state record
                DefaultTable table = state.getTable();
                try {
                    // A ConversionException leaves user and TID null; a null user later falls back
                    // to the handle's user.
                    table.firstRow();
                    arfcUser = table.getString(8);
                    arfcTid = table.getString(0);
                } catch (ConversionException e) {
                    
                }
            }
            else
            {
                // use values provided by RfcAccept()
                arfcUser = act_cntl.userid;
                // Bit 2 needs a TID, and only STATE can supply one.
                if ((dwFlag & 2) != 0) {
                    throw new RfcException(1, "No State+NoTID+CheckTID", 108, act_cntl.hrfc, true);
                } else {
                    // no TID available, use an initial one
                    arfcTid = "000000000000000000000000";
                }
            }
            
            // ok, now look if there is something to play back
            if (!data.isActive())
            {
                // no DATA table received: nothing to do
                return ;
            }

            int skipTransaction = 0;
            
            // An active DATA table with no rows is rejected as an empty package.
            lastrow = data.getNumRows();
            if (lastrow == 0) /* look if at least one entry exists */
            {
                throw new RfcException(1, "Empty LUW", 108, act_cntl.hrfc, true);
            }

            try
            {
                // Bit 0x10 is set from conn.state and cleared in the finally, bracketing the whole
                // TID check, playback and commit.
                server.setState((byte) (server.conn.state | 0x10));
                
                if ((dwFlag & 2) != 0) {
                    try
                    {
                        if (Trace.isOn(128))
                            Trace.fireTrace (128, "[JCoRFC] playbackTRfc calling onCheckTID(" + server.conn.getConnectionHandle() + ", " + arfcTid + ")");
                        // true means run (0), false means skip (1), and an exception becomes -1,
                        // which fails just below.
                        skipTransaction = (server.onCheckTID(arfcTid) ? 0 : 1);
                        if (Trace.isOn(128))
                            Trace.fireTrace (128, "[JCoRFC] playbackTRfc after onCheckTID(" + server.conn.getConnectionHandle() + ", " + arfcTid + ")=" + skipTransaction);
                    } catch (Exception e) {
                        skipTransaction = -1;
                    }
                } else {
                    skipTransaction = 0;
                }
                if (skipTransaction != 0) {
                    if (skipTransaction < 0) {
                        // onCheckTID failed, the transaction could not be locked
                        throw new RfcException(1, "COMMUNICATION_FAILURE Cannot lock transaction", 108, act_cntl.hrfc, true);
                    } 
                    // else the transaction has already been executed and is skipped
                    
                } else {

                    try
                    {
                        // info carries the DATA table and is checked before the sub-handle is
                        // created from it.
                        RfcPlaybackInfo    info = new RfcPlaybackInfo();
                        RfcIoOpenCntl tRfcHandle = null;
                        info.itab_h = data;
                        info.checkParameters();
                        
                        // The original handle is kept so the finally below can put it back.
                        // Meanwhile dispatchRequest reads and replies through the sub-handle
                        // stored in server.conn.
                        RfcIoOpenCntl origCntl = server.conn.rfcHandle;

                        // This also copies act_cntl.th_client_id to the new handle
                        tRfcHandle = createSubHandle(server.conn.rfcHandle, info);
                        server.conn.rfcHandle = tRfcHandle;

                        //dispatch every call of the TRFC_DATA-table
                        
                        if (arfcUser != null && arfcUser.length() > 0)
                            tRfcHandle.userid = arfcUser;
                        else
                            tRfcHandle.userid= act_cntl.userid;
                        // executePlayback leaves only by exception. RFC_CLOSED counts as the
                        // normal end of the package and lets commit run; any other code is traced
                        // and rethrown into the rollback path.
                        try {
                            executePlayback(tRfcHandle, server);
                        } catch (RfcException ex) {
                            if (ex.getRc() == RfcRc.RFC_CLOSED) {
                                // a closed connection ends the playback without error
                            } else {
                                if ( origCntl.trace ) {
                                    Trc.ab_rfctrc("TRFC Error> playback ["+origCntl.hrfc+"] exited with: " + ex.toString() + ". \n>>>>Abort.\n");
                                }
                                throw ex;
                            }
                        } finally {
                            
                            // Order matters: the sub-handle in server.conn is closed and released,
                            // and releaseHandle nulls the field, before the original handle is put
                            // back. Restoring first would release the original instead.
                            server.conn.rfcHandle.RfcClose();
                            releaseHandle(server.conn);
                            server.conn.rfcHandle = origCntl;
                        }
                        
                        // Commit happens only when the TID was checked. A failing onCommit is
                        // traced with its stack when tracing is on, and becomes a "Commit fault"
                        // RfcException.
                        if ((dwFlag & 2) != 0) {
                            try {
                                if (Trace.isOn(128))
                                    Trace.fireTrace (128, "[JCoRFC] playbackTRfc calling onCommit(" + server.conn.getConnectionHandle() + ", " + arfcTid + ")");
                                server.onCommit(arfcTid);
                            } catch (Throwable th) {
                                if (act_cntl.trace) {
                                    // write the application failure to the control trace
                                    StringWriter sw = new StringWriter();
                                    PrintWriter pw = new PrintWriter(sw);
                                    th.printStackTrace(pw);
                                    pw.flush();
                                    FastStringBuffer text = new FastStringBuffer(120);
                                    text.append("TRFC Error> server.onCommit(");
                                    text.append(arfcTid).append(
                                            ") failed with application exception \n   ");
                                    text.append(sw.getBuffer().toString());
                                    if (act_cntl.trace) Trc.ab_rfctrc ( text.toString() );
                                }
                                String message = th.getMessage();
                                throw new RfcException(1, "Commit fault: " + (message == null ? th.toString() : message), 
                                    108, act_cntl.hrfc, true);
                            }
                        }
                    } catch ( RfcException ex) {
                        // Rollback runs for every failure except a closed connection, including
                        // the Commit fault thrown just above. A failing onRollback replaces the
                        // original exception with a "Rollback fault"; otherwise the original is
                        // rethrown.
                        if ( ex.getRc() != RfcRc.RFC_CLOSED ) {
                        	try {
                                if (Trace.isOn(128))
                                    Trace.fireTrace (128, "[JCoRFC] playbackTRfc calling onRollback(" + server.conn.getConnectionHandle() + ", " + arfcTid + ")");
                        		server.onRollback(arfcTid);
                        	} catch (Exception e) {
                        		if (act_cntl != null && act_cntl.trace) {
                        			// write the application failure to the control trace
                        			StringWriter sw = new StringWriter();
                        			PrintWriter pw = new PrintWriter(sw);
                        			e.printStackTrace(pw);
                        			pw.flush();
                        			FastStringBuffer text = new FastStringBuffer(120);
                        			text.append("TRFC Error> server.onRollback(");
                        			text.append(arfcTid).append(") failed with application exception \n   ");
                        			text.append(sw.getBuffer().toString());
                        			if (act_cntl.trace) Trc.ab_rfctrc ( text.toString() );
                        		}
                        		String message = e.getMessage();
                        		throw new RfcException(1, "Rollback fault: " + (message == null ? "no message" : message), 
                        				108, act_cntl != null ? act_cntl.hrfc : 0, true);
                        	}
                        }
                        throw ex;
                    }     
                } 
            } finally {
                // Clears the playback bit even when the check, playback or commit threw.
                server.setState((byte) (server.conn.state &~ 0x10));
            }
        }
        
        
        /**
         * True when the handle reports that the partner sent is-supplied information;
         * dispatchRequest marks inactive exports only then. Without a handle the answer is false.
         */
        boolean clientSupportsIsSupplied(ServerConnection conn) {
            if (conn.rfcHandle != null) {
                return conn.rfcHandle.receivedIsSupplied;
            } else 
                return false;
        }

        /**
         * Creates the playback handle from the package info and copies session data from the
         * original: destination, conversation id, client, language, codepages, integer format,
         * trace switch, releases, types, role, target and SSO ticket. htRFC links back to the
         * original, which getAttributes uses for partner queries. A null result is traced when
         * tracing is on and fails with an RfcException.
         */
        private RfcIoOpenCntl createSubHandle(RfcIoOpenCntl orgCntl, RfcAcceptInfo info) throws RfcException {
            RfcIoOpenCntl rfcHandle = RfcIoControl.ab_rfcaccept(info, orgCntl);
        
                if (rfcHandle == null) {
                    if ( orgCntl.trace )
                        Trc.ab_rfctrc ( "Error> Could not open playback handle\n" );
                
                    throw new RfcException(1, "Error> ab_rfcaccept failed\n", 108, orgCntl.hrfc, true);
                }
                
            rfcHandle.destination = orgCntl.destination;
            orgCntl.copyRawCPICConversationID(rfcHandle);
        
            rfcHandle.mandt= orgCntl.mandt;
            rfcHandle.lang = orgCntl.lang;
            rfcHandle.setCodepage( orgCntl.getCodepage() );
            rfcHandle.intformat = orgCntl.intformat;
            rfcHandle.setCommunicationCodepage(orgCntl.getCommunicationCodepage());
            rfcHandle.pcs = orgCntl.pcs;
            rfcHandle.real_pcs = orgCntl.real_pcs;
            rfcHandle.trace= orgCntl.trace;
            rfcHandle.htRFC= orgCntl;
            rfcHandle.th_client_id = orgCntl.th_client_id;
            rfcHandle.kernel_rel = orgCntl.kernel_rel;
            rfcHandle.partner_rel = orgCntl.partner_rel;
            rfcHandle.partner_type = orgCntl.partner_type;
            rfcHandle.own_type = orgCntl.own_type;
            rfcHandle.own_rel = orgCntl.own_rel;
            rfcHandle.rfc_role = orgCntl.rfc_role;
            rfcHandle.target= orgCntl.target;
            rfcHandle.mysapsso2= orgCntl.mysapsso2;
            
            return rfcHandle;
        }

        /**
         * Takes one recorded call at a time from the sub-handle and dispatches it; a null name
         * starts the next round. Any Throwable from dispatchRequest is wrapped in an RfcException
         * that carries it as cause and reaches playbackTRfc's error path.
         */
        private void executePlayback(RfcIoOpenCntl cntl, ServerWorker server) throws RfcException {
            
            // runs until ab_RfcDispatchLoc or a dispatched call throws
            while (true) {
                String funcName = null;
                try {
                    funcName = RfcGetName.ab_RfcDispatchLoc(cntl);
                }
                catch (RfcException ex)
                {
                    if (cntl.trace) Trc.ab_rfctrc("TRFC> RfcGetName.ab_RfcDispatchLoc[" + cntl.hrfc + "] ex.getRC returned " + ex.getRc() + "\n" );
                    throw ex;
                }
                if (funcName != null) {
                    if (cntl.trace) {
                        Trc.ab_rfctrc("TRFC> Call [" + cntl.hrfc + "] dispatched to: " + funcName + "\n");
                    }
                    try {
                        dispatchRequest (server, funcName);
                    } catch (Throwable e) {
                        String message = e.getMessage();
                        throw new RfcException (1, message == null ? e.toString() : message,
                            104, server.conn.getConnectionHandle(), false, e);
                    } 
                }
            }
        }

        /**
         * Handles ARFC_DEST_CONFIRM and API_CLEAR_TID. It reads the 24-character CALLID and TID
         * imports, confirms CALLID when it is non-empty and TID otherwise, then sends an empty
         * reply. Runtime exceptions and errors from onConfirmTID are traced and rethrown before
         * any reply; checked ones are traced and the reply still goes out. Engine failures are
         * only traced.
         */
        protected void handletRfcConfirm (ServerWorker server)
        {
            IRfcParameter[] parameters = new IRfcParameter[2];
            RfcChars callid = new RfcChars(server.conn.rfcHandle, "CALLID", 24);
            RfcChars tid = new RfcChars(server.conn.rfcHandle, "TID", 24);
            parameters[0] = callid;
            parameters[1] = tid;
            
            try
            {
                server.conn.rfcHandle.RfcGetData(
                    parameters, // parameters
                    null,       // no export parameters
                    null,       // no changing parameters
                    null);      // no tables
            
                try
                {
                    if (Trace.isOn(128))
                        Trace.fireTrace (128, "[JCoRFC] handletRfcConfirm calling onConfirm(" + server.conn.getConnectionHandle() + ", " + (callid.getLength() == 0 ? tid.toString() : callid.toString()) + ")");
                    server.onConfirmTID(callid.getLength() == 0 ? tid.toString() : callid.toString());
                }
                catch (Throwable t)
                {
                    Trace.fireTraceCritical("[JCoRFC] onConfirm failed: " + t.toString(), t);
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    } else if (t instanceof Error) {
                        throw (Error) t;
                    }
                }
            
                server.conn.rfcHandle.ab_rfccount(0);
                server.conn.rfcHandle.RfcSendData(null, null, null);
            } catch (RfcException e) {
                Trace.fireTraceCritical("[JCoRFC] onConfirm failed: " + e.toString());
            }
        }

        /**
         * Serves one incoming call: refreshes attributes, checks authorization, looks the function
         * up, receives parameters with RfcGetData, runs the handler through server.dispatchRequest
         * and sends exports, changings and tables back with RfcSendData. Handler failures are
         * answered on the wire where possible, as an error message for AbapException or through
         * RfcRaise for a declared exception, then signalled with DispatchException; other failures
         * abort the session. During a playback (bit 0x10) failures become RfcException and no
         * reply data is sent.
         */
        protected void dispatchRequest (ServerWorker server, String functionModule) throws RfcException, Exception, DispatchException
        {
            long tstart = 0;
            long ttotal = 0;
            long tmiddleware = 0;
            long tmarshall = 0;
            long tunmarshall = 0;
            long temp = 0;
            long trequest = 0;
            long receivedBytes = 0;
            long sentBytes = 0;
            JCoFunction function = null;
            
            ttotal = System.currentTimeMillis();
            try
            {
                if (Trace.isOn(128))
                    Trace.fireTrace (128, "[JCoRFC] Dispatching request for " + server.conn.getConnectionHandle() + ": " + functionModule);
                    
                getAttributes(server.getConnection());

                // Authorization and lookup failures are JCoExceptions; the outer catch reports
                // them through fireServerExceptionOccurred and rethrows them.
                boolean authorized = server.checkAuthorization(functionModule, server.conn.authData);
                if (!authorized) {
                    throw new JCoException(120, "JCO_ERROR_EXTENSION", "Not authorized to execute " + functionModule);
                }

                try {
                    function = server.getFunction(functionModule);
                } catch (Exception e) {
                    String message = "Server repository could not create function template for '" + functionModule + "' caused by: " + e.toString();
                    Trc.criticalTrace(message, e);
                    Trace.fireTraceCritical(message);
                    throw new JCoException(123, "JCO_ERROR_FUNCTION_NOT_FOUND", message, e);
                }
                if (function == null)
                {
                    String message = "'" + functionModule + "' could not be found in the server repository.";
                    Trace.fireTraceCritical(message);
                    throw new JCoException(123, "JCO_ERROR_FUNCTION_NOT_FOUND", message);
                }
                
                tstart = System.currentTimeMillis();
                DefaultParameterList imp = (DefaultParameterList) function.getImportParameterList();
                DefaultParameterList chn = (DefaultParameterList) function.getChangingParameterList();
                DefaultParameterList exp = (DefaultParameterList) function.getExportParameterList();
                DefaultParameterList tab = (DefaultParameterList) function.getTableParameterList();

                IRfcParameter[] imports_rfc = null;
                IRfcParameter[] changings_rfc = null;
                IRfcParameter[] exports_rfc = null;
                TableParameter[] tables_rfc = null;
                
                if (imp != null)
                {
                    ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
                    for (int i = 0; i < imp.metaData.numFields; i++)
                    {
                        IRfcParameter param = this.getParameter(imp, i);
                        if (param != null) imports.add(param);
                    }
                    if (imports.size() > 0)
                    {
                        imports_rfc = new IRfcParameter[imports.size()];
                        imports_rfc = imports.toArray(imports_rfc);
                    }
                }

                if (chn != null)
                {
                    ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);
                    
                    for (int i = 0; i < chn.metaData.numFields; i++)
                    {
                        IRfcParameter param = this.getParameter(chn, i);
                        if (param != null) changings.add(param);
                    }
                    if (changings.size() > 0)
                    {
                        changings_rfc = new IRfcParameter[changings.size()];
                        changings_rfc = changings.toArray(changings_rfc);
                    }
                }

                if (exp != null)
                {
                    ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exp.metaData.numFields);
                    
                    for (int i = 0; i < exp.metaData.numFields; i++)
                    {
                        IRfcParameter param = this.getParameter(exp, i);
                        if (param != null) exports.add(param);
                    }
                    if (exports.size() > 0)
                    {
                        exports_rfc = new IRfcParameter[exports.size()];
                        exports_rfc = exports.toArray(exports_rfc);
                    }
                }

                if (tab != null)
                {
                    ArrayList<TableParameter> tables = new ArrayList<TableParameter>(tab.metaData.numFields);
                    
                    for (int i = 0; i < tab.metaData.numFields; i++)
                    {
                        // Same bit 8 and bit 2 rule as on the client side. The index i is stored
                        // in each wrapper so flags and odata can be found again after the call.
                        if ((tab.flags[i] & 8) == 0
                        &&  (tab.flags[i] & 2) == 0)
                        {
                            tables.add(new TableParameter((DefaultTable) tab.odata[tab.metaData.oindex[i]], tab.metaData.name[i], converter, i));
                        }
                    }
                    if (tables.size() > 0)
                    {
                        tables_rfc = new TableParameter[tables.size()];
                        tables_rfc = tables.toArray(tables_rfc);
                    }
                }

                temp = System.currentTimeMillis();
                tmarshall = temp - tstart;
                tstart = temp;
                
                if (Trace.isOn(128))
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("[JCoRFC] DispatchRequest before RfcGetData(").append(server.conn.getConnectionHandle()).append(", "); 
                    buf.append(functionModule).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                    buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                    buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                    Trace.fireTrace (128, buf.toString());
                }
                
                // exports_rfc is passed in as well; after this call their isActive state decides
                // which exports are marked below.
                server.conn.rfcHandle.RfcGetData(imports_rfc, exports_rfc, changings_rfc, tables_rfc);
                
                if (Trace.isOn(128))
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("[JCoRFC] DispatchRequest after RfcGetData(").append(server.conn.getConnectionHandle()).append(", "); 
                    buf.append(functionModule).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                    buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                    buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                    Trace.fireTrace (128, buf.toString());
                }

                // A refresh here keeps the previous SSO ticket when the new read brings none.
                if (changeAttributes)
                {
                    String savedTicket = server.conn.attributes.sso_ticket;
                    getAttributes(server.conn);
                    if (server.conn.attributes.sso_ticket == null && savedTicket != null)
                        server.conn.attributes.sso_ticket = savedTicket;
                }

                temp = System.currentTimeMillis();
                tmiddleware = temp - tstart;
                tstart = temp;
                
                
                // now we mark all optional parameters in the export and table parameter list 
                // that have no value
                if (exports_rfc != null && clientSupportsIsSupplied(server.conn)) {
                    // flags |= 3 sets bits 1 and 2. Bit 2 is part of IGNORE_PARAMETER, so
                    // refetchParameter later drops these exports from the reply.
                    for (int i = 0; i < exports_rfc.length; i++) {
                        if (!exports_rfc[i].isActive()) exp.flags[exports_rfc[i].getIndex()] |= 3;
                    }
                }
                
                // and now the very same for the received tables;
                // empty tables are marked and kept in the list
                if (tables_rfc != null)
                {
                    // Example with three tables: an inactive one gets flags |= 3 and leaves the
                    // array, an active empty one gets bit 1 and stays, and an active filled one
                    // loses bit 1 and stays. tables_rfc thus shrinks to two entries.
                    ArrayList<TableParameter> tables = new ArrayList<TableParameter>(tab.metaData.numFields);
                    
                    for (int i = 0; i < tables_rfc.length; i++)
                    {
                        if (!tables_rfc[i].isActive()) 
                        {
                            tab.flags[tables_rfc[i].getIndex()] |= 3;
                        }
                        else if (tables_rfc[i].getNumRows() == 0)  // empty table must be made available to the function module
                        {
                            tab.flags[tables_rfc[i].getIndex()] |= 1;
                            tables.add(tables_rfc[i]);
                        }
                        else
                        {
                            tables.add(tables_rfc[i]);
                            tab.flags[tables_rfc[i].getIndex()] &= ~1;
                        }
                    }
                    if (tables.size() > 0)
                    {
                        tables_rfc = new TableParameter[tables.size()];
                        tables_rfc = tables.toArray(tables_rfc);
                    }
                    else
                    {
                        // When every table is inactive the array becomes null, so neither
                        // countBytes nor RfcSendData sees tables.
                        tables_rfc = null;  // no more tables 
                    }
                
                }
                
				if (server.conn.throughput != null || monitorOn) {
					receivedBytes = countBytes(imports_rfc, changings_rfc,
							tables_rfc);
				}
                if (Trace.isOn(128))
                    Trace.fireTrace (128, "[JCoRFC] DispatchRequest before RfcGetClientId(" + server.conn.getConnectionHandle() + ')');

                // The passport received with the call is kept on the connection; execute attaches
                // it to callbacks made from the handler.
                server.conn.passport_bytes = server.conn.rfcHandle.RfcGetClientId(); 
                if (Trace.isOn(128))
                    Trace.fireTrace (128, "[JCoRFC] DispatchRequest after RfcGetClientId(" + server.conn.getConnectionHandle() + "), received " + (server.conn.passport_bytes == null ? "no passport" : "passport with length " + server.conn.passport_bytes.length ));
                server.conn.rfm_name = functionModule;
                // ttotal still holds the start time in milliseconds at this point, so start_time
                // is the moment the dispatch began.
                server.conn.start_time = ttotal;
				if ( server.conn.throughput != null || monitorOn )
					server.conn.beginCall();
                
                // call dispatchRequest and trap exceptions and errors
                if (Trace.isOn(128))
                    Trace.fireTrace (128, "[JCoRFC] DispatchRequest before JCO.Server.dispatchRequest " + functionModule);
                try {
                    // A callbackException set by a failed callback is thrown here even when the
                    // handler caught the callback's JCoException.
                    server.dispatchRequest (function);
                    if (callbackException != null) throw callbackException;
                } catch (Exception e) {
                    // A failed callback wins over the handler's own exception. The session is
                    // closed with the flag true, the handle removed and the field cleared before
                    // DispatchException ends the call.
                    if (callbackException != null) {
                        if (Trace.isOn(4))
                            Trace.fireTrace(4, "[JCoRFC] dispatchRequest: due to exception during the callback (" + callbackException.getCause().toString() + ") request is canceled");  
                        server.sessionClosingInternal("Connection closed due to exception during a callback", true);
                        server.removeConnectionHandle();
                        callbackException = null;
                        throw new DispatchException();
                    }
                    String message = e.getMessage();
                    if (message == null) message = e.toString();
                    // Inside a playback the exception goes back as RfcException, so
                    // executePlayback and playbackTRfc roll the package back.
                    if ((server.getState() & 0x10) != 0) {
                        if (Trace.isOn(4)) {
                            Trace.fireTrace(4, 
                                    "[JCoRFC] dispatchRequest caught an application exception: " + message + " thrown within the background transaction.");
                            Trc.criticalTrace("Exception thrown by application running in JCo Server", e);
                        }
                        throw new RfcException(1, message, 104,
                            server.conn.getConnectionHandle(), false, e);
                    } else if (e instanceof AbapException) {
                        AbapException jae = (AbapException) e;
                        if (Trace.isOn(128))
                            Trace.fireTrace (128, "[JCoRFC] dispatchRequest caught an application ABAP exception: " + jae.getMessage());
                        try {
                            server.conn.rfcHandle.RfcRaiseErrorMessage(jae.getKey(), jae.getMessage(), jae.getMessageClass(),
                                jae.getMessageType(), jae.getMessageNumber(), jae.getMessageParameters());
                        } catch (RfcException re) {
                            Trace.fireTrace (4, "[JCoRFC] dispatchRequest: RaiseErrorMessage failed: " + re);
                        }
                        throw new DispatchException();
                    }
                    
                    // A message that names a declared exception of the function is raised to the
                    // caller under that name. Example: a handler throwing with message NOT_FOUND
                    // on a function that declares NOT_FOUND leads to RfcRaise("NOT_FOUND").
                    if (function.getException(message) != null) {
                        if (Trace.isOn(128))
                            Trace.fireTrace (128, "[JCoRFC] dispatchRequest caught an application exception: " + e.toString());
                        try {
                            server.conn.rfcHandle.RfcRaise(message);
                        } catch (RfcException re) {
                            Trace.fireTrace (4, "[JCoRFC] dispatchRequest: Raise failed: " + re);
                        }
                        throw new DispatchException();
                    } else {
                        if (Trace.isOn(4))
                            Trace.fireTrace(4, 
                                "[JCoRFC] dispatchRequest caught an application non-abap exception: " + message);
                        Trc.criticalTrace("Exception thrown by application running in JCo Server", e);
                        // Any other exception aborts the session with its message before
                        // DispatchException is thrown.
                        abort(server, message);
                        throw new DispatchException();
                    }
                } catch (Error e) {
                    String message = e.getMessage();
                    Trace.fireTrace (4, "[JCoRFC] dispatchRequest caught an application error: " + (message == null ? e.toString() : message));
                    Trc.criticalTrace("Error thrown by application running in JCo Server", e);
                    // An Error during playback is also returned as RfcException; outside playback
                    // it aborts the session.
                    if ((server.getState() & 0x10) != 0) {
                        throw new RfcException(
                            1,
                            (message == null ? e.toString() : message),
                            104,
                            server.conn.getConnectionHandle(),
                            false,
                            e);
                    }
                    abort(server, (message == null ? e.toString() : message));
                    throw new DispatchException();
                }
                if (Trace.isOn(128))
                    Trace.fireTrace (128, "[JCoRFC] DispatchRequest after JCO.Server.dispatchRequest " + functionModule);

                temp = System.currentTimeMillis();
                trequest = temp - tstart;
                tstart = temp;

                // during a tRFC playback no data is sent back
                if ((server.conn.state & 0x10) == 0) {
                    // build new arrays of the exported and changing parameters
                    if (exports_rfc != null) {
                        // Outside playback, the replies are rebuilt from the lists' current
                        // objects through refetchParameter, and each table wrapper is pointed at
                        // the table now in odata. A result with no entries becomes null.
                        ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exports_rfc.length);
                        for (int i = 0; i < exports_rfc.length; i++) {
                            IRfcParameter param = this.refetchParameter(exp, exports_rfc[i]);
                            if (param != null) exports.add(param);
                        }
                        if (exports.size() > 0) {
                            exports_rfc = new IRfcParameter[exports.size()];
                            exports_rfc = exports.toArray(exports_rfc);
                        } else {
                            exports_rfc = null;
                        }
                    }
                    
                    if (changings_rfc != null) {
                        ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(changings_rfc.length);
                        for (int i = 0; i < changings_rfc.length; i++) {
                            IRfcParameter param = this.refetchParameter(chn, changings_rfc[i]);
                            if (param != null) changings.add(param);
                        }
                        if (changings.size() > 0) {
                            changings_rfc = new IRfcParameter[changings.size()];
                            changings_rfc = changings.toArray(changings_rfc);
                        } else {
                            changings_rfc = null;
                        }
                    }
                    
                    if (tables_rfc != null) {
                        for (int i = 0; i < tables_rfc.length; i++) {
                            tables_rfc[i].setTable((DefaultTable) tab.odata[tab.metaData.oindex[tables_rfc[i].getIndex()]]);
                        }
                    }
                    temp = System.currentTimeMillis();
                    tmarshall += (temp - tstart);
                    tstart = temp;
                } else {
                    // During playback all three arrays are nulled, so RfcSendData sends a reply
                    // without data.
                    tables_rfc = null;
                    changings_rfc = null;
                    exports_rfc = null;
                }
                    
                if (Trace.isOn(128))
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("[JCoRFC] DispatchRequest before RfcSendData(").append(server.conn.getConnectionHandle()).append(", "); 
                    buf.append(functionModule).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                    buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                    buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                    Trace.fireTrace (128, buf.toString());
                }
                // The reply goes out on the handle in server.conn, which during playback is the
                // sub-handle.
                server.conn.rfcHandle.RfcSendData(exports_rfc, changings_rfc, tables_rfc);
				if ( server.conn.throughput != null || monitorOn )
					sentBytes = countBytes(exports_rfc, changings_rfc, tables_rfc); 
                if (Trace.isOn(128))
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("[JCoRFC] DispatchRequest after RfcSendData(").append(server.conn.getConnectionHandle()).append(", "); 
                    buf.append(functionModule).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                    buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                    buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                    Trace.fireTrace (128, buf.toString());
                }
                tmiddleware += System.currentTimeMillis() - tstart;
            }
            catch (DispatchException de) {
                // A DispatchException is passed on without listener notification; its failure was
                // already handled above.
                throw de; // just rethrow
            } 
            catch (RfcException re)
            {
                throw re; // just rethrow
            }
            catch (Exception e)
            {
                // Any other exception, such as the authorization or lookup JCoException, is
                // reported and rethrown unchanged.
                server.fireServerExceptionOccurred(e);
                String message; 
                if (Trace.isOn(4))
                {
                    message = e.getMessage();
                    Trace.fireTrace (4, "[JCoRFC] dispatchRequest caught an exception: " + (message == null ? e.toString() : message));
                }
                throw e;
            }
            catch (Error e)
            {
                server.fireServerErrorOccurred(e);
                String message;
                if (Trace.isOn(4))
                {
                    message = e.getMessage();
                    Trace.fireTraceCritical("[JCoRFC] dispatchRequest caught an error: " + (message == null ? e.toString() : message));
                }
                throw e;
            }
            finally
            {
                // endCall fires at most once per dispatch. It fires under the throughput lock when
                // only throughput is kept, and after the monitoring fields are written when
                // monitorOn is set. With neither, it does not fire.
                ttotal = System.currentTimeMillis() - ttotal;
				if (server.conn.throughput != null) {
					synchronized (server.conn.throughput) {
						server.conn.throughput.num_calls += 1;
						server.conn.throughput.time_marshall += tmarshall;
						server.conn.throughput.time_unmarshall += tunmarshall;
						server.conn.throughput.time_middleware += tmiddleware;
						server.conn.throughput.time_handle_request += trequest;
						server.conn.throughput.time_total += ttotal;
						server.conn.throughput.num_sent_bytes += sentBytes;
						server.conn.throughput.num_received_bytes += receivedBytes;
						if (!monitorOn) {
						    fireEndCall(server);
						}
					}
				}
				if (monitorOn) {
					server.conn.time_handle_request = trequest;
					server.conn.time_middleware = tmiddleware;
					server.conn.time_total = ttotal;
					server.conn.num_sent_bytes = sentBytes;
					server.conn.num_received_bytes = receivedBytes;
					fireEndCall(server);
				}
            }
            
        }

		/**
		 * Calls endCall on the connection and only traces what it throws, so a failing endCall
		 * never changes the outcome of the dispatch.
		 */
		private void fireEndCall(ServerWorker server) {
			try {
				server.conn.endCall();
			} catch (Throwable th) {
                Trace.fireTrace(4, "[JCoRFC] listen caught an exception or error of endCall() " + th.toString(),
				        th);
				if (th instanceof Exception) {
					Trc.criticalTrace("Application has thrown an exception in endCall() ", (Exception) th);
				} else {
					Trc.criticalTrace("Application has thrown an error in endCall() ", (Error) th);
				}
			}
		}

        /**
         * Makes a callback to the calling partner over the same handle from inside a dispatched
         * call. It wraps parameters as the client's synchronous path does, then runs RfcCall and
         * RfcReceive, with no tid, queue or GUI handling. RFC_EXCEPTION becomes AbapException and
         * does not set callbackException. Any other engine failure is stored there, so later
         * callbacks fail at once and dispatchRequest closes the session when the handler returns.
         */
        public void execute (ServerWorker server, String name, DefaultParameterList imp, DefaultParameterList imptab, DefaultParameterList chn, DefaultParameterList exp, boolean supportsASXML) throws JCoException
        {
            long tstart = 0;
            long ttotal = 0;
            long tmiddleware = 0;
            long tmarshall = 0;
            long tunmarshall = 0;
            long temp = 0;
            long receivedBytes = 0;
            long sentBytes = 0;

            if (Trace.isOn (64))
                Trace.fireTrace (64, "[JCoRFC] Executing " + name + " for handle " + server.conn.getConnectionHandle());
            
            ttotal = System.currentTimeMillis();
            // A stored callback failure refuses every later callback with JCO_ERROR_COMMUNICATION,
            // carrying the stored exception as cause.
            if (callbackException != null)
            {
                throw new JCoException (102, "JCO_ERROR_COMMUNICATION", "connection closed due to the previous failure", callbackException);
            }

            if (server.conn.rfcHandle == null)
            {
                throw new JCoException (121, "JCO_ERROR_NULL_HANDLE", "Invalid rfc_handle = NULL encountered");
            }

            try
            {
                if (converter == null)
                {
                    getAttributes(server.conn);
                }
                tstart = System.currentTimeMillis();
                
                IRfcParameter[] imports_rfc = null;
                IRfcParameter[] changings_rfc = null;
                IRfcParameter[] exports_rfc = null;
                TableParameter[] tables_rfc = null;
                
                if (imp != null)
                {
                    ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
                    for (int i = 0; i < imp.metaData.numFields; i++)
                    {
                        IRfcParameter param = this.getParameter(imp, i);
                        if (param != null) imports.add(param);
                    }
                    if (imports.size() > 0)
                    {
                        imports_rfc = new IRfcParameter[imports.size()];
                        imports_rfc = imports.toArray(imports_rfc);
                    }
                }
                
                
                if (chn != null)
                {
                    ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);
                    
                    for (int i = 0; i < chn.metaData.numFields; i++)
                    {
                        IRfcParameter param = this.getParameter(chn, i);
                        if (param != null) changings.add(param);
                    }
                    if (changings.size() > 0)
                    {
                        changings_rfc = new IRfcParameter[changings.size()];
                        changings_rfc = changings.toArray(changings_rfc);
                    }
                }

                if ( imptab != null )
                {
                    ArrayList<TableParameter> importTables = new ArrayList<TableParameter>(imptab.metaData.numFields);
                    for (int i = 0; i < imptab.metaData.numFields; i++)
                    {
                        if ((imptab.flags[i] & 8) == 0
                        &&  (imptab.flags[i] & 2) == 0)
                        {
                            importTables.add(new TableParameter((DefaultTable) imptab.odata[imptab.metaData.oindex[i]], imptab.metaData.name[i], converter));
                        }
                    }
                    if (importTables.size() > 0)
                    {
                        tables_rfc = new TableParameter[importTables.size()];
                        tables_rfc = importTables.toArray(tables_rfc);
                    }
                }
                
                if (exp != null)
                {
                    ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exp.metaData.numFields);
                    
                    for (int i = 0; i < exp.metaData.numFields; i++)
                    {
                        IRfcParameter param = this.getParameter(exp, i);
                        if (param != null) exports.add(param);
                    }
                    if (exports.size() > 0) {
                        exports_rfc = new IRfcParameter[exports.size()];
                        exports_rfc = exports.toArray(exports_rfc);
                    }
                }
                
                temp = System.currentTimeMillis();
                tmarshall = temp - tstart;
                tstart = temp;

                if (server.conn.passport_bytes != null)
                {
                    if (Trace.isOn(128))
                        Trace.fireTrace (128, "[JCoRFC] Execute before RfcSetClientId(" +  server.conn.getConnectionHandle() + ", " + server.conn.passport_bytes.length + ')');
                    server.conn.rfcHandle.RfcSetClientId(server.conn.passport_bytes);
                    if (Trace.isOn(128))
                        Trace.fireTrace (128, "[JCoRFC] Execute after RfcSetClientId(" + server.conn.getConnectionHandle() + ", " + server.conn.passport_bytes.length + ')');
                }
                
                if (Trace.isOn(128))
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("[JCoRFC] Execute before RfcCall(").append(server.conn.getConnectionHandle()).append(", "); 
                    buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                    buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                    buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
					Trace.fireTrace (128, buf.toString());
					if (imports_rfc != null && Trace.isOn(16))
					{
					    for (int i = 0; i < imports_rfc.length; i++)
					    	Trace.fireTrace (16, "[JCoRFC] Sent Parameter " +  imports_rfc[i].getName());
					}
					if (tables_rfc != null && Trace.isOn(16))
					{
					    for (int i = 0; i < tables_rfc.length; i++)
					    	Trace.fireTrace (16, "[JCoRFC] Sent Table " +  tables_rfc[i].getName());
					}

                }
                server.conn.rfcHandle.RfcCall(name, imports_rfc, exports_rfc, changings_rfc, tables_rfc, supportsASXML);
				 if ( server.conn.throughput != null || monitorOn ) 
					sentBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);
                if (Trace.isOn(128))
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("[JCoRFC] Execute after RfcCall(").append(server.conn.getConnectionHandle()).append(", "); 
                    buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                    buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                    buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
					Trace.fireTrace (128, buf.toString());

                    buf.reset();
                    buf.append("[JCoRFC] Execute before RfcReceive(").append(server.conn.getConnectionHandle()).append(", "); 
                    buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                    buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                    buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                    Trace.fireTrace (128, buf.toString());
					if (exports_rfc != null && Trace.isOn(16))
					{
					    for (int i = 0; i < exports_rfc.length; i++)
					    	Trace.fireTrace (16, "[JCoRFC] Expecting Parameter " +  exports_rfc[i].getName());
					}
					if (tables_rfc != null && Trace.isOn(16))
					{
					    for (int i = 0; i < tables_rfc.length; i++)
					    	Trace.fireTrace (16, "[JCoRFC] Expecting Table " +  tables_rfc[i].getName());
					}
					
                }
                server.conn.rfcHandle.RfcReceive(exports_rfc, changings_rfc, tables_rfc);
                
                if (changeAttributes) getAttributes (server.conn);
				if ( server.conn.throughput != null || monitorOn )
					receivedBytes = countBytes(exports_rfc, changings_rfc, tables_rfc);
                if (Trace.isOn(128))
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("[JCoRFC] Execute after RfcReceive(").append(server.conn.getConnectionHandle()).append(", "); 
                    buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                    buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                    buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                    Trace.fireTrace (128, buf.toString());
                }
                if (tables_rfc != null) for (int i = 0; i < tables_rfc.length; i++)
                {
                    tables_rfc[i].table.row = 0;
                }
                
                tmiddleware = System.currentTimeMillis() - tstart;
            }
            catch (RfcException re)
            {
                JCoException ex;
                switch (re.getRc()) {
                case RfcRc.RFC_EXCEPTION :
                    ex = new AbapException( re.getMessage(),
                                            re.getMessageClass(),
                                            re.getMessageType(),
                                            re.getMessageNumber(),
                                            re.getMessageParameters() );
                    break;
                default :
                    callbackException = re;
                    ex = generateJCoException(re);
                }
                // Both mapped forms are reported through fireServerExceptionOccurred before being
                // thrown.
                server.fireServerExceptionOccurred(ex);
                throw ex;
            }
            finally
            {
                ttotal = System.currentTimeMillis() - ttotal;
                if (server.conn.throughput != null)
                {
                    synchronized (server.conn.throughput)
                    {
                        server.conn.throughput.num_calls += 1;
                        server.conn.throughput.time_marshall += tmarshall;
                        server.conn.throughput.time_middleware += tmiddleware;
                        server.conn.throughput.time_unmarshall += tunmarshall;
                        server.conn.throughput.time_total += ttotal;
                        server.conn.throughput.num_sent_bytes += sentBytes;
                        server.conn.throughput.num_received_bytes += receivedBytes;
                    }
                }
                
            }
        }

        /**
         * Derives the session id from the handle's rfc_uuid in GUID text form, so it is the same
         * for every call on that handle. Without a handle it throws JCO_ERROR_INVALID_HANDLE as a
         * runtime exception.
         */
        public String createSessionId(ServerConnection conn)
        {
            if (conn.rfcHandle == null)
            {
                throw new JCoRuntimeException(133, "JCO_ERROR_INVALID_HANDLE", "Handle 0 encountered in setSessionId");
            }

            return GUID.toString(conn.rfcHandle.rfc_uuid);
        }
    }
    
    /**
     * Private marker thrown by dispatchRequest after a failure has already been answered on the
     * wire or the session aborted. listen catches it and does nothing further, and
     * dispatchRequest's own catch rethrows it untouched.
     */
    private class DispatchException extends Exception {
        static final long serialVersionUID = 3000120080918L;
        DispatchException() {
            super("foo");
        }
    }

}
