/*
 * Sets up the JCo runtime and the services it hands out. initialize() first takes or creates the
 * session-context map in a static, class-wide Hashtable. It then builds the destination manager,
 * RFC runtime, middleware, monitors, server manager, server factory and session reference
 * provider, and starts a timeout job over that same map. getRuntimeContext and
 * releaseRuntimeContext look up, create and drop contexts by session ID. registerNativeMethods
 * loads the native library through loadLibrary, guarded by a static flag, and setRuntimeTrace and
 * addTraceListener switch an internal DefaultTrace listener on and off.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.util.DefaultSharedStorage;
import com.sap.conn.jco.util.DefaultTrace;
import com.sap.conn.jco.util.SapLoggingTrace;
import com.sap.conn.jco.util.SharedStorage;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.conn.rfc.engine.DefaultRfcRuntime;
import com.sap.conn.rfc.engine.Trc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Class is responsible for loading the platform dependent native library and initializing the definite runtime.
 */
public final class DefaultJCoRuntime extends JCoRuntime
{
  DefaultJCoRuntime()
  {
    ;
  }

  /**
   * This method is a default implementation of the
   * {@link com.sap.conn.jco.rt.JCoRuntime#initialize} method
   * of the {@link com.sap.conn.jco.rt.JCoRuntime}. It initializes the middleware and other
   * parts of the JCo runtime.
   */
  protected void initialize()
  {
    // Locking the static storage means instances initialized at the same time agree on one
    // "Contexts" map instead of each putting its own.
    synchronized (globalStorage) {
      contexts = (Map)globalStorage.get("Contexts");
      if (contexts == null) {
        contexts = new Hashtable();
        globalStorage.put("Contexts", contexts);
      }
    }

    // Installs a file-based default destination provider for jco.destinations.dir (default "."),
    // and throws JCoRuntimeException if that directory can't be used.
    destinationManager = createDestinationManager();
    rfcRuntimeInstance = new DefaultRfcRuntime();
    middlewareInstance = new MiddlewareJavaRfc();
    
    createConnectionManager();
    
    connectionMonitor = new ConnectionMonitor();
    // serverManager must be assigned before createServerFactory, which passes it into the
    // StandaloneServerFactory.
    serverManager = new DefaultServerManager();
    serverFactory = createServerFactory();
    // The provider is kept for context lookups here and is also registered as the environment-wide
    // default.
    sessionRefProvider = new SimpleSessionRefProvider();
    RuntimeEnvironment.setDefaultSessionReferenceProvider(sessionRefProvider);

    // The checker gets the live map that getRuntimeContext fills; startAutoJob creates and
    // initializes the job runner on first use.
    startAutoJob(new SessionTimeoutChecker(contexts));
    
    // Holds either the loaded library's path or the failure text set by registerNativeMethods.
    setMiddlewarePropertyValue("jco.middleware.native_layer_path", JCoRuntime.nativeLibraryPath);
    
    if ( Environment.inEclipsePlugin() )
    	SapLoggingTrace.initialize();
  }

  protected JCoMiddleware getMiddlewareInstance()
  {
    return middlewareInstance;
  }

  protected void updateDestinationDataProvider(DestinationDataProvider provider)
  {
    destinationManager.updateDestinationDataProvider(provider);
  }

  protected void updateServerDataProvider(ServerDataProvider provider)
  {
    serverFactory.updateServerDataProvider(provider);
  }

  StandaloneServerFactory getServerFactory()
  {
    return serverFactory;
  }

  StandaloneServerFactory createServerFactory()
  {
    ServerDataProvider provider = RuntimeEnvironment.getServerDataProvider();
    try {
      // A file-based provider is built only when no server data provider is registered; the
      // default "." means the working directory.
      String directory = System.getProperty(PROPERTY_DESTINATION_DIRECTORY, ".");
      if (provider == null)
      {
        provider = new FileDestinationsDataProvider(directory);
      }
    }
    catch (FileNotFoundException ex) {
      throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", ex.toString());
    }
    return new StandaloneServerFactory(provider, serverManager);
  }

  protected Context getRuntimeContext(boolean create, String scopeType)
  {
    Context ctx = null;
    // A context is created for an unknown session ID whatever the create flag says; a missing
    // session reference is traced as critical and raised as JCoRuntimeException.
    JCoSessionReference sessionRef = sessionRefProvider.getCurrentSessionReference(scopeType);
    if (sessionRef != null) {
      ctx = contexts.get(sessionRef.getID());
      if (ctx != null) {
        // The current reference is reattached on every lookup, so a cached context follows the
        // session's latest reference object.
        ctx.setSessionReference(sessionRef, null);
      }
      else {
        ctx = new Context();
        ctx.setSessionReference(sessionRef, null);
        contexts.put(sessionRef.getID(), ctx);
      }
      ctx.setLastAccess(System.currentTimeMillis());
    }
    else {
      String msg = "session reference is null. SessionReferenceProvider: " + sessionRefProvider.getClass().getName()
                   + ", scope type:" + scopeType;
      Trace.fireTraceCritical(msg, true);
      throw new JCoRuntimeException(153, "JCO_ERROR_SESSION_REF_NOT_VALID", msg);
    }
    return ctx;
  }
  
  /**
   * Unlike the scope-based lookup, this returns null for an unknown ID when create is false, and
   * it sets no session reference or access time.
   */
  protected Context getRuntimeContext(String sessionId, boolean create)
  {
    Context ctx = contexts.get(sessionId);
    if (ctx == null && create) {
      ctx = new Context();
      contexts.put(sessionId, ctx);
    }
    return ctx;
  }
  
  protected void releaseRuntimeContext(Context ctx)
  {
    // With a null ctx the context of the current session (scope null) is removed; otherwise ctx is
    // removed by its own ID, detached and reset. The removed entry is reset as well, so the same
    // object can be reset twice.
    Context cached = null;
    if (ctx == null) {
      JCoSessionReference sessionRef = sessionRefProvider.getCurrentSessionReference(null);
      if (sessionRef != null) {
        String sessionID = sessionRef.getID();
        if (sessionID != null) {
          cached = contexts.remove(sessionID);
        }
      }
    }
    else {
      String sessionID = ctx.getSessionID();
      if (sessionID != null) {
        cached = contexts.remove(ctx.getSessionID());
      }
      ctx.removeSessionReference();
      ctx.reset();
    }
    
    if (cached != null) {
      cached.reset();
    }
  }
  
  protected DefaultDestinationManager getDestinationManager()
  {
    return destinationManager;
  }

  private DefaultDestinationManager createDestinationManager()
  {
    try {
      String directory = System.getProperty(PROPERTY_DESTINATION_DIRECTORY, ".");
      DestinationDataProvider defProvider = new FileDestinationsDataProvider(directory);
      RuntimeEnvironment.setDefaultDestinationDataProvider(defProvider);
    }
    catch (FileNotFoundException ex) {
      throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", ex.toString());
    }
    DestinationDataProvider provider = RuntimeEnvironment.getDestinationDataProvider();
    return new DefaultDestinationManager(provider);
  }

  protected <V extends Serializable> SharedStorage<String, V> createSharedStorage(String name)
  {
    // Double-checked lookup: the unlocked get serves the common case, and the recheck under the
    // lock ensures two threads asking for one name share a single storage.
    @SuppressWarnings("unchecked")
    DefaultSharedStorage<String, V> storage = (DefaultSharedStorage<String, V>)globalStorage.get(name);
    if (storage == null) {
      synchronized (globalStorage) {
        storage = (DefaultSharedStorage<String, V>)globalStorage.get(name);
        if (storage == null) {
          storage = new DefaultSharedStorage<String, V>(name);
          globalStorage.put(name, storage);
        }
      }
    }
    return storage;
  }

  @SuppressWarnings("unchecked")
  protected <V extends Serializable> boolean removeSharedStorage(SharedStorage<String, V> sharedStorage)
  {
    boolean removed = false;
    if (sharedStorage != null) {
      synchronized (globalStorage) {
        // Removal is by name, so this returns true whenever any entry existed under that name.
        removed = globalStorage.remove(sharedStorage.getName()) != null;
      }
    }
    return removed;
  }

  protected ConnectionManager createConnectionManager()
  {
    return new DefaultConnectionManager();
  }

  protected String getRuntimeParameter(String parameter)
  {
    return System.getProperty(parameter);
  }

  /**
   * Loads the native JCo library once.
   * Returns false if the library could not be loaded.
   */
  protected boolean registerNativeMethods(Class<?> clazz)
  {
    boolean ret = true;
    // The flag is set only on success, so after a failure a later call tries to load again; once
    // loaded, this returns true at once.
    if (!initializedDLL) {
      try {
        JCoRuntime.nativeLibraryPath = loadLibrary("sapjco3");
        initializedDLL = true;
      }
      catch (UnsatisfiedLinkError ule) {
          JCoRuntime.nativeLibraryPath = "not loaded, caused by " + ule.toString();
          ule.printStackTrace();
          Trc.criticalTrace("Could not load DLL with native parts of JCo, when trying to load class " + clazz.getName(), ule);
          ret = false;
       }
    }
    return ret;
  }

/**
 * Load native parts of JCo.
 */
  private static String loadLibrary(String libname)
  {
    String path = null;
    // mapLibraryName gives the platform file name, for example libsapjco3.so on Linux or
    // sapjco3.dll on Windows.
    String syslib = System.mapLibraryName(libname);

    String platform = System.getProperty("os.name", "unknown").toLowerCase();
    // first, try the folder this class was loaded from
    // (resolving Eclipse bundle resources to their real location)
    try {
        Class myClass = DefaultJCoRuntime.class;
        String myResourceName = myClass.getName().replace('.', '/') + ".class";
        URL myUrl = myClass.getClassLoader().getResource(myResourceName);
        String myUrlProtocol = myUrl.getProtocol();
        // Eclipse bundle URLs are turned into real URLs through a reflective call to the static
        // Platform.resolve, so no compile-time Eclipse dependency is needed.
        if ("bundleresource".equals(myUrlProtocol)) {
           Class classPlatform = myClass.getClassLoader().loadClass("org.eclipse.core.runtime.Platform");
           Method methodResolve = classPlatform.getDeclaredMethod("resolve",
                  new Class[] {URL.class});
           myUrl = (URL)methodResolve.invoke(classPlatform, new Object[] {myUrl});
           myUrlProtocol = myUrl.getProtocol();
        }
        if ("jar".equals(myUrlProtocol) || "file".equals(myUrlProtocol)) {
           try {
              path = URLDecoder.decode(myUrl.getFile(), "UTF-8");
           } catch (UnsupportedEncodingException uee) {
              // UTF-8 is always supported
           }
           if (path == null)
              path = myUrl.getFile();
           // Strips the resource name and the slash before it. A file URL path
           // "/opt/app/classes/com/sap/conn/jco/rt/DefaultJCoRuntime.class" becomes
           // "/opt/app/classes". A jar URL file
           // "file:/opt/lib/x.jar!/com/.../DefaultJCoRuntime.class" becomes "/opt/lib/x.jar!"
           // after the prefix is removed, and the jar branch cuts that to "/opt/lib".
           path = path.substring(0, path.length() - myResourceName.length() - 1);
           if (path.startsWith("jar:")) path = path.substring(4);
           if (path.startsWith("file:")) path = path.substring(5);
           if (java.io.File.separatorChar != '/')
              path = path.replace(java.io.File.separatorChar, '/');
           if ("jar".equals(myUrlProtocol)) {
              int index = path.lastIndexOf('/');
              if (index > 0)
                 path = path.substring(0, index);
              else
                 path = "";
           }
           File file = new File(path + "/" + syslib);
           // On platforms whose name starts with os/400, the file only has to exist rather than be
           // a regular file.
           if  (file.isFile() || platform.startsWith("os/400") && file.exists()) {
              if (file.canRead()) {
                 path = file.getCanonicalPath();
                 System.load(path);
                 return path;
              }
              // fall thru
           }
        }
    } catch (Throwable ex) {
       // fall thru
    }

    // Second, try the directories listed in java.library.path.
    try {
        // Any Throwable in the first attempt, including reflection failures or an unreadable file,
        // ends up here.
        path = System.getProperty("java.library.path", "");
        // Empty path entries are skipped; a failure on one entry moves on to the next.
        StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);
        while(tokenizer.hasMoreTokens()){
           try {
             path = tokenizer.nextToken();
             if (path != null &&  path.length() != 0) {
                File file = new File(path + File.separator + syslib);
                if (file.isFile() && file.canRead()) {
                   path = file.getCanonicalPath();
                   System.load(path);
                   return path;
                }
             }
           } catch (Throwable ex) {
             // fall thru
           }
        }
    } catch (Throwable ex) {
       // fall thru
    }
	
    // Fallback: let the JVM resolve the library itself.
    System.loadLibrary(libname);
    // loadLibrary throws UnsatisfiedLinkError if the JVM can't find the library, and
    // registerNativeMethods catches it; on success no real path is known, so descriptive text is
    // returned.
    return "System-defined path to " + syslib;
 }

  protected DefaultServerManager getJCoServerFactoryInstance()
  {
    return serverManager;
  }
  
  public RfcRuntime getRfcRuntimeInstance()
  {
    return rfcRuntimeInstance;
  }
  
  /**
   * After a listener has been added, the JCo internal DefaultTrace writing to standard output is switched off.
   * @param listener the registered listener
   */
  protected void addTraceListener(JCoTraceListener listener)
  {
    super.addTraceListener(listener);
    // The internal trace is removed only when it writes to standard output, so a file-writing
    // internal trace keeps running beside the new listener.
    if (jcoTrace != null && jcoTrace.isStandardOutputOn())
    {
      Trace.removeTraceListener(jcoTrace);
      jcoTrace = null;
    }
  }
  
  /**
   * Removes the given trace listener.
   * @param listener the trace listener to remove
   */
  protected void removeTraceListener(JCoTraceListener listener)
  {
    super.removeTraceListener(listener);
  }
  
  private DefaultTrace jcoTrace = null;
  
  /**
   * Level 0 removes the internal trace. A nonzero level creates it only when no listener is
   * registered, so registered listeners take precedence; an existing internal trace just gets the
   * new level and directory.
   */
  protected void setRuntimeTrace(int traceLevel, String traceDir)
  {
    super.setRuntimeTrace(traceLevel, traceDir);
    if (traceLevel == 0)
    {
      if (jcoTrace != null)
      {
        Trace.removeTraceListener(jcoTrace);
        jcoTrace = null;
      }
    }
    else
    {
      if (jcoTrace == null)
      {
        if (Trace.getTraceListenerCount() == 0)
        {
          jcoTrace = (DefaultTrace)DefaultTrace.getListener();
          Trace.addTracelistener(jcoTrace);
          jcoTrace.setTrace(traceLevel, traceDir);
        }
      }
      else
        jcoTrace.setTrace(traceLevel, traceDir);
    }
  }

  boolean startAutoJob(AutoJobRunner.AutoJob job)
  {
    // Only the lazy creation is locked; addJob is called outside the lock on the shared runner.
    synchronized (this) {
      if (autoJobRunner == null) {
        autoJobRunner = new AutoJobRunner();
        autoJobRunner.initialize();
      }
    }
    
    return autoJobRunner.addJob(job);
  }
  
  protected List<String> getServerIDs()
  {
    return getJCoServerFactoryInstance().getServerIDs();
  }

  protected JCoServerMonitor getServerMonitor(String serverID)
  {
    return getJCoServerFactoryInstance().getServerMonitor(serverID);
  }

  protected ConnectionMonitor getConnectionMonitor()
  {
    return connectionMonitor;
  }
  
  static final String PROPERTY_DESTINATION_DIRECTORY = "jco.destinations.dir";

  /**
   * Static, so every instance of this class shares it; the "Contexts" map and named shared
   * storages live side by side here, keyed by name.
   */
  private static Hashtable<String, Object> globalStorage = new Hashtable<String, Object>();
  private static boolean initializedDLL = false;
  private Map<String, Context> contexts = null;
  private RfcRuntime  rfcRuntimeInstance = null;
  private ConnectionMonitor connectionMonitor = null;
  private DefaultDestinationManager destinationManager = null;
  private StandaloneServerFactory serverFactory = null;
  private DefaultServerManager serverManager = null;
  private AutoJobRunner autoJobRunner = null;
  
  public void endTask() {
  }

  public void startTask(String monitorEntry) {
  }
}
