/*
 * Caches function templates and record metadata for one named repository, keeping them in a
 * MetaDataStorage that the runtime factory creates at construction. Lookups, saves and removals
 * all delegate to that storage after stamping lastAccessTimestamp. The lazily created monitor
 * reports that timestamp along with the storage counts. Names passed to the get and remove methods
 * must not be null. destroy() frees the storage only once RepositoryManager no longer returns this
 * repository by name, so the repository must be unregistered first.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.monitor.JCoRepositoryMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The BasicRepository stores and caches all the function templates and
 * structure definitions (record meta data).
 *<p>
 * Clients can flush the cache manually by calling clear() to minimize
 * memory consumption.
 */
public class BasicRepository implements JCoRepository
{
  private static final long serialVersionUID = 210317032004L;
  
  protected String name;
  protected boolean containsUnicodeInfo = false;
  private MetaDataStorage storage = null;

  private BasicRepositoryMonitor monitor = null;
  /**
   * Time in milliseconds of the last call on this repository. It is set at construction and by
   * most methods below, and read by the monitor.
   */
  long lastAccessTimestamp;

  /**
   * localCache is handed to the runtime factory, which picks the storage; every cache method below
   * works on that one storage.
   */
  BasicRepository(String name, boolean localCache) {
    this.name = name;
    storage = JCoRuntimeFactory.getRuntime().createMetaDataStorage(this, name, localCache);
    lastAccessTimestamp = System.currentTimeMillis();
  }

  /**
   * Returns the name of this repository.
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return 000
   */
  public String getMetaDataRelease()
  {
    return "000";
  }
  

  /**
   * Only AbapFunctionTemplate instances can be stored; any other implementation fails the cast and
   * is rejected with a JCoRuntimeException. The result is whatever the storage returns as the
   * replaced entry.
   */
  JCoFunctionTemplate addFunctionTemplate(JCoFunctionTemplate functionTemplate)
  {
    lastAccessTimestamp = System.currentTimeMillis();
    
    AbapFunctionTemplate removed = null;
    try {
      removed = storage.saveFunctionTemplate((AbapFunctionTemplate)functionTemplate);
    }
    catch(ClassCastException ex) {
        throw new JCoRuntimeException(
            131, 
            "JCO_ERROR_ILLEGAL_ARGUMENT",
            "Only function templates created by JCo.createFunctionTemplate(...) can be saved in repository cache");
    }
    
    return removed;
  }

  JCoRecordMetaData addRecordMetaData(JCoRecordMetaData recordMetaData)
  {
    lastAccessTimestamp = System.currentTimeMillis();
    // The metadata is locked before it goes into the cache, so the cached instance is the locked
    // one.
    recordMetaData.lock();

    DefaultRecordMetaData removed = null;
    try {
      removed = storage.saveRecordMetaData((DefaultRecordMetaData)recordMetaData);
    }
    catch(ClassCastException ex) {
        throw new JCoRuntimeException(
            131, 
            "JCO_ERROR_ILLEGAL_ARGUMENT",
            "Only metadata created by JCo.createRecordMetaData(...) can be saved in repository cache");
    }
    
    return removed;
  }


  public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException
  {
    lastAccessTimestamp = System.currentTimeMillis();
    if (functionName == null) {
      throw new IllegalArgumentException("Function name equals null is not allowed.");
    }
    
    return storage.loadFunctionTemplate(functionName);
  }

  public JCoListMetaData getFunctionInterface(String functionName) throws JCoException
  {
    JCoFunctionTemplate template = getFunctionTemplate(functionName);
    // If the lookup yields null, this method and the two below return null as well instead of
    // dereferencing it.
    return template == null ? null : template.getFunctionInterface();
  }

  public JCoFunction getFunction(String functionName) throws JCoException
  {
    JCoFunctionTemplate template = getFunctionTemplate(functionName);
    return template == null ? null : template.getFunction();
  }

  public JCoRequest getRequest(String functionName) throws JCoException
  {
    JCoFunctionTemplate template = getFunctionTemplate(functionName);
    return template == null ? null : template.getRequest();
  }

  public JCoRecordMetaData getRecordMetaData(String recordName) throws JCoException
  {
    lastAccessTimestamp = System.currentTimeMillis();
    if (recordName == null) {
      throw new IllegalArgumentException("Record name equals null is not allowed.");
    }
    return storage.loadRecordMetaData(recordName);
  }

  public JCoRecordMetaData getStructureDefinition(String structureName) throws JCoException
  {
    lastAccessTimestamp = System.currentTimeMillis();
    if (structureName == null) {
      throw new IllegalArgumentException("Structure name equals null is not allowed.");
    }
    // Gives the same result as getRecordMetaData; only the null-name message differs.
    return getRecordMetaData(structureName);
  }

  public void removeFunctionTemplateFromCache(String functionName)
  {
    lastAccessTimestamp = System.currentTimeMillis();
    if (functionName == null) {
      throw new IllegalArgumentException("Function name equals null is not allowed.");
    }
    storage.removeFunctionTemplate(functionName);
  }

  public void removeRecordMetaDataFromCache(String recordName)
  {
    lastAccessTimestamp = System.currentTimeMillis();
    if (recordName == null) {
      throw new IllegalArgumentException("Record name equals null is not allowed.");
    }
    storage.removeRecordMetaData(recordName);
  }

  /**
   * Clears the metadata cache.
   */
  public void clear()
  {
    lastAccessTimestamp = System.currentTimeMillis();
    storage.clear();
  }

  /**
   * Destroy the repository and all it's internal caches
   *
   */
  protected void destroy() {
    // Only an unregistered repository may be destroyed. While RepositoryManager still returns a
    // repository by this name, a JCoRuntimeException is thrown and the storage is left intact.
    if(RepositoryManager.getRepository(getName()) == null) {
      storage.destroy();
    }
    else {
      throw new JCoRuntimeException(
          136,
          "JCO_ERROR_ILLEGAL_STATE",
          "Repository with ID " + getName() + " is still referenced by the runtime and cann't be removed");
    }
  }
  
  /**
   * Returns an array with all cached function template names.
   * @return array with the name of all cached functions
   */
  public String[] getCachedFunctionTemplateNames()
  {
    lastAccessTimestamp = System.currentTimeMillis();
    Collection<String> names = storage.getCachedFunctionNames();        
    // Copies the storage's names into a new array sized to the collection.
    return names.toArray(new String[names.size()]);
  }

  /**
   * Returns an array with all cached record meta data names.
   * @return array with the name of all cached record meta data
   */
  public String[] getCachedRecordMetaDataNames()
  {
    lastAccessTimestamp = System.currentTimeMillis();
    Collection<String> names = storage.getCachedRecordNames();
    return names.toArray(new String[names.size()]);    
  }
  
  /**
   * @return true if the repository contains Unicode information
   */
  public boolean isUnicode()
  {
    lastAccessTimestamp = System.currentTimeMillis();
    return containsUnicodeInfo;
  }

  protected boolean containsFunctionTemplate(String functionName)
  {
    lastAccessTimestamp = System.currentTimeMillis();
    return storage.containsFunction(functionName); 
  }

  protected boolean containsRecordMetaData(String typeName)
  {
    lastAccessTimestamp = System.currentTimeMillis();
    return storage.containsRecord(typeName); 
  }

  /**
   * Returns false as soon as any field is a STRING, XSTRING or TABLE, descending into child
   * structures whose numOdata is not 0. Fields flagged as nested type 1 structures, and child
   * structures with numOdata 0, are not inspected. Example: a structure with a plain field and a
   * child structure holding a STRING gives false, unless that child has numOdata 0 or is flagged
   * nested.
   */
  protected static boolean checkType1(DefaultRecordMetaData meta)
  {
    for (int i = 0; i < meta.type.length; i++) {
      switch (meta.type[i]) {
        case JCoMetaData.TYPE_STRUCTURE :
          // nested type 1 structures need no further check
          if (meta.isNestedType1Structure(i)) {
            break;
          }

          DefaultRecordMetaData childMeta =
            (DefaultRecordMetaData)meta.getRecordMetaData(i);

          if (childMeta.numOdata != 0
            && !checkType1(childMeta)) {
            return false;
          }
          break;                

        case JCoMetaData.TYPE_STRING :
        case JCoMetaData.TYPE_XSTRING :
        case JCoMetaData.TYPE_TABLE :

          return false;
      }
    }
    return true;
  }
  
  /**
   * Returns the monitor of this repository, creating it on first use.
   * 
   * @return the repository monitor
   */
  public BasicRepositoryMonitor getMonitor() {
    // Creating the monitor under the lock on this stops concurrent first calls from building two
    // monitors. The monitor reads the repository's fields live rather than copying them.
    synchronized(this) {
      if(monitor == null)
        monitor = new BasicRepositoryMonitor();
    }
    return monitor;
  }

  class BasicRepositoryMonitor implements JCoRepositoryMonitor {

    public long getLastAccessTimestamp() {
      return lastAccessTimestamp;
    }

    public long getLastRemoteQueryTimestamp() {
      // Always 0, since nothing in this class queries a remote system.
      return 0;
    }

    public int getFunctionMetaDataCount() {
      return storage.getFunctionMetaDataCount();
    }

    public int getTypeMetaDataCount() {
      return storage.getRecordMetaDataCount();
    }

    public List<String> getDestinationIDs() {
      // Returns a new empty list on each call; in line with this, getRespositoryDestinationMonitor
      // throws for any id.
      return new ArrayList<String>(0);
    }

    public JCoDestinationMonitor getRespositoryDestinationMonitor(String destinationID) {
      throw new JCoRuntimeException(
          131,
          "JCO_ERROR_ILLEGAL_ARGUMENT",
          "The destination with the id " + destinationID + "is not used by this repository " + getName());
    }

    public JCoRepository getRepository() {
      return BasicRepository.this;
    }

  }

}
