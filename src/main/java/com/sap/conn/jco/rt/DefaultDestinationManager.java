/*
 * Caches client destinations by name and keeps them in step with a pluggable
 * DestinationDataProvider. Lookups go through getDestinationInstance, which returns the fixed
 * "BACK" destination or calls searchDestination. searchDestination serves the cache and calls
 * update whenever the entry is missing or the provider sends no events. update reads and validates
 * the provider's properties, and compare turns the difference from the cached properties into bit
 * flags: throw and delete, rebuild the object, update its factories in place, or reset its
 * repository. Provider callbacks (deleted, updated) and provider replacement drive the same update
 * and removeFromCache path, while the ID queries read ConnectionManager's factory list and the
 * cache.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.FastStringBuffer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class DefaultDestinationManager extends JCoDestinationManager implements DestinationDataEventListener {

  /**
   * Bit flags that compare combines and update tests; each is a distinct power of two, so several
   * can be set at once, e.g. REMOVE_OLD | CREATE_NEW = 3.
   */
  private static final int REMOVE_OLD = 1;
  private static final int CREATE_NEW = 2;
  private static final int UPDATE_OLD = 4;
  private static final int CHANGE_REP = 8;
  private static final int NOT_FOUND = 16;
  
  /**
   * Handed out for the reserved name "BACK" without consulting the provider or the cache.
   */
  private DestinationBack backDestination = new DestinationBack();

  /**
   * Cache keyed by destination name; entries are added only by update and removed by
   * removeFromCache.
   */
  Hashtable<String, RfcDestination> destinations = new Hashtable<String, RfcDestination>(29);
  /**
   * May be null, in which case searchDestination can only return destinations already cached.
   */
  private DestinationDataProvider provider;
  
  /**
   * Routes through the shared setter so that listener registration also happens at construction;
   * the cache is still empty then, so no refresh takes place.
   */
  DefaultDestinationManager(DestinationDataProvider destinationProvider) {
    updateDestinationDataProvider(destinationProvider);
  }
  

  /**
   * Replaces the provider and re-reads every cached destination from the new one; passing null
   * just clears the provider and leaves the cache untouched.
   */
  final void updateDestinationDataProvider(DestinationDataProvider destinationProvider) {
    provider = destinationProvider;
    if (destinationProvider != null) {
      if (destinationProvider.supportsEvents()) {
        destinationProvider.setDestinationDataEventListener(this);
      }
      // update destination already present in cache
      List<String> cachedDestNames = new ArrayList <String>();
      // The key set is copied first because update and deleted add to and remove from the
      // Hashtable inside the loop, which would break a live key-set iteration.
      cachedDestNames.addAll(destinations.keySet());
      for(String cachedDestName: cachedDestNames){
        try {
          update(cachedDestName, destinations.get(cachedDestName));
        } catch(JCoException e) {
          // Group 106 comes from update when the provider returns no properties, and also from
          // checkAndCopyProperties when jco.client.idle_timeout is invalid, so such a destination
          // is dropped from the cache as well.
          if (e.getGroup() == 106) {
            deleted(cachedDestName);
          } else {
            Trace.fireTraceCritical("[JCoAPI] exception during update of cached destination", e);
          }
        }
      }
    }
  }



  @Override
  public JCoDestination getDestinationInstance(String destinationName, String scopeType) throws JCoException {
    if (Trace.isOn(2, true) && Trace.isOn(16))
      Trace.fireTrace(16, "[JCoAPI] DefaultDestinationManager.getDestinationInstance("
              + (destinationName == null ? "null" : destinationName) + ") calls on provider "
              + (provider == null ? "null" : provider.getClass().getName()));
    // Rejected before the cache lookup, since a Hashtable cannot be queried with a null key.
    if (destinationName == null)
      throw new JCoException(106, "JCO_ERROR_RESOURCE", "Destination name is null when looking up a destination. Please specify a destination name.");
    if (destinationName.equals("BACK"))
      return backDestination;
    return searchDestination(destinationName, scopeType);
  }


  /**
   * Provider callback; the destination is taken out of the cache, its factories and repository are
   * released, and the object is marked deleted.
   */
  public void deleted(String destinationName) {
    if (Trace.isOn(64, true))
      Trace.fireTrace(64, "[JCoAPI] DefaultDestinationManager got event deleted for destination "
                      + (destinationName == null ? "null" : destinationName) + ") ");
    removeFromCache(destinationName, true);
  }
  
  /**
   * wasDeleted selects the mark: true for a destination the provider no longer knows, false when
   * it is being replaced by a new object with changed properties.
   */
  private void removeFromCache(String destinationName, boolean wasDeleted) {
    InternalDestination cachedDestination = destinations.remove(destinationName);
    // Also false when nothing was cached under the name, so unknown names are ignored.
    if (cachedDestination instanceof RfcDestination) {
      RfcDestination destination = (RfcDestination)cachedDestination;
      // remove all factories related to the destination
      ConnectionManager.getConnectionManager().removeFactory(destination);
      // release repository
      RepositoryManager.releaseRepository(destination);
      // mark the destination as deleted or changed
      if (wasDeleted) {
        destination.markDeleted();
      } else {
        destination.markChanged();
      }
    }
  }


  /**
   * Provider callback; only already cached names are refreshed, so an uncached destination is
   * built on its next lookup instead. A JCoException from update, such as the "does not exist"
   * case that has already deleted the entry, is traced and not rethrown.
   */
  public void updated(String destinationName) {
    if (Trace.isOn(64, true))
      Trace.fireTrace(64, "[JCoAPI] DefaultDestinationManager got event updated for destination "
                      + (destinationName == null ? "null" : destinationName) + ") ");
    try {
      RfcDestination destination = destinations.get(destinationName);
      if (destination != null) {
        destination = update(destinationName, destination);
        if (destination == null)
          Trace.fireTrace(8, "[JCoAPI] Destination Provider "
                          + (provider == null ? "null" : provider.getClass().getName())
                          + " returned null on update of destination " + destinationName + " destination");
      }
    } catch (JCoException e) {
      Trace.fireTraceCritical("[JCoAPI] DestinationDataEventListener.updated(" + destinationName + ") called on provider "
                              + (provider == null ? "null" : provider.getClass().getName()) + " throws exception:" + e.toString());
    }
  }
  
  /**
   * Fetches the provider's current properties and reconciles them with the cached object: a null
   * destination means create-and-cache, otherwise the flags from compare choose the action, and
   * the resulting object is returned.
   */
  private RfcDestination update(String destinationName, RfcDestination destination) throws JCoException {
    Properties properties = null;
    RuntimeException destinationProvidersException = null;
    // get destination parameters from Provider
    try {
      properties = provider.getDestinationProperties(destinationName);
      if (Trace.isOn(64)) {
        StringBuilder buf = Trace.bufferForConnectionProperties(properties);
        Trace.fireTrace(64, "[JCoAPI] DefaultDestinationManager.getDestinationInstance("
                        + destinationName + ") got from provider "
                        + (provider == null ? "null" : provider.getClass().getName())
                        + " follow properties " + buf.toString());
      }
      // validate destination parameters reported by Provider 
      properties = checkAndCopyProperties(destinationName, properties);
    } catch (RuntimeException ex) {
      destinationProvidersException = ex;
      properties = null;
    }

    if (destination == null) {
      if (properties == null) {
        if (Trace.isOn(16))
          Trace.fireTrace(16, "[JCoAPI] DefaultDestinationManager.getDestinationInstance(" + destinationName
                          + ") called on provider " + (provider == null ? "null" : provider.getClass().getName())
                          + " returned null on update", destinationProvidersException);
        // Nothing cached and nothing from the provider: the lookup fails with group 106.
        throw new JCoException(106, "JCO_ERROR_RESOURCE", "Destination " + destinationName + " does not exist", destinationProvidersException);
      }
      if (Trace.isOn(32)) {
        StringBuilder buffer = new StringBuilder(100);
        buffer.append("[JCoAPI] DestinationManager.searchDestination(").append(destinationName);
        buffer.append(") CREATE_NEW");                                
        Trace.fireTrace(32, buffer.toString());
      }
      // The provider's class name is stored alongside the properties in the new destination.
      destination = new RfcDestination(destinationName, properties, provider.getClass().getName());
      destinations.put(destinationName, destination);
    } else {     
      int comp = compare(destination, properties);
      if (Trace.isOn(32)) {
        StringBuilder buffer = new StringBuilder(100);
        buffer.append("[JCoAPI] DestinationManager.searchDestination(").append(destinationName);
        buffer.append(") got from provider ").append(provider == null ? "null" : provider.getClass().getName());
        if ((comp & REMOVE_OLD) != 0)
          buffer.append(" REMOVE_OLD");
        if ((comp & NOT_FOUND) != 0)
          buffer.append(" NOT_FOUND");
        if ((comp & CREATE_NEW) != 0)
          buffer.append(" CREATE_NEW");
        if ((comp & UPDATE_OLD) != 0)
          buffer.append(" UPDATE_OLD");
        if ((comp & CHANGE_REP) != 0)
          buffer.append(" CHANGE_REP");
        // Zero flags means the cached object already matches the provider and is returned
        // unchanged.
        if ((comp & (NOT_FOUND | REMOVE_OLD | CREATE_NEW | UPDATE_OLD | CHANGE_REP)) == 0)
          buffer.append(" NO ACTION - properties are not changed");
        Trace.fireTrace(32, buffer.toString());
      }

      // Examples: a changed jco.client.sysnr gives 3 and a new object replaces the old; a missing
      // entry gives 17, which deletes and throws; a changed pool_capacity alone gives 4; a changed
      // repository_destination alone gives 8; both of the last two give 12.
      if ((comp & REMOVE_OLD) != 0) {
        if ((comp & NOT_FOUND) != 0) {
          // deleted also marks the old object, so callers holding it can see that it was removed.
          deleted(destinationName);
          if (Trace.isOn(144))
            Trace.fireTrace(144, "[JCoAPI] DefaultDestinationManager.getDestinationInstance("
                            + destinationName + ") called on provider "
                            + (provider == null ? "null" : provider.getClass().getName()) + " returned null");
          throw new JCoException(106, "JCO_ERROR_RESOURCE", "Destination " + destinationName + " does not exist", destinationProvidersException);
        } else if ((comp & CREATE_NEW) != 0) {
          // remove old object
          removeFromCache(destinationName, false);
  
          // create new object and store in cache
          destination = new RfcDestination(destinationName, properties, provider.getClass().getName());
          destinations.put(destinationName, destination);
        }
      } else {
        if ((comp & UPDATE_OLD) != 0) {
          // Both the normal and the repository factory are fetched before the properties change
          // and each is then handed the updated destination; a null factory is skipped.
          ClientFactory factory       = ConnectionManager.getConnectionManager().getFactory(destination, false, false);
          ClientFactory factoryRepo   = ConnectionManager.getConnectionManager().getFactory(destination, true, false);

          destination.setProperties(properties, provider.getClass().getName());
          
          if (factory != null)
            factory.updateDestination(destination);
          if (factoryRepo != null)
            factoryRepo.updateDestination(destination);
        }
        // Checked independently of UPDATE_OLD, so pool settings and the repository can change in
        // the same pass.
        if ((comp & CHANGE_REP) != 0) {
          RepositoryManager.releaseRepository(destination);
          destination.resetRepository();
        }
      }
    }

    return destination;
  }
  
  
  /**
   * Without a provider only the cache answers. With an event-capable provider a cached entry is
   * returned as is and kept current through updated(); otherwise every lookup re-reads the
   * provider.
   */
  protected JCoDestination searchDestination(String destinationName, String scopeType) throws JCoException {
    RfcDestination destination = destinations.get(destinationName);
    if (provider == null) {
      if (Trace.isOn(4, true))
        Trace.fireTrace(4, "[JCoAPI] DefaultDestinationManager.getDestinationInstance("
                        + destinationName + ") called, but no provider is registered"
                        + (destination == null ? " => throw JCO_ERROR_RESOURCE." : " => return a cached destination"));
      if (destination == null)  // do not exist in cache
        throw new JCoException(106, "JCO_ERROR_RESOURCE", new FastStringBuffer(150).append(
        "Destination ").append(destinationName).append(" cannot be created, because no destination provider is installed").toString());
      return destination; 
    }
    if ((destination == null) || (!provider.supportsEvents()))
      destination = update(destinationName, destination);
    
    // A non-empty scope type returns the scoped variant of the resolved destination instead of the
    // destination itself.
    if(scopeType !=null && scopeType.length()> 0){
      destination= destination.getDestinationForScope(scopeType);
    }
    return destination;
  }
  

  /**
   * Returns REMOVE_OLD | NOT_FOUND for null properties. Any difference in the first key group
   * gives REMOVE_OLD | CREATE_NEW and skips the second group, because a rebuilt object already
   * carries every new value.
   */
  private int compare(RfcDestination cacheddestination, Properties last) {
    int result = 0;
    if (last == null) {
      result |= REMOVE_OLD | NOT_FOUND;
    } else {
      Properties cached = cacheddestination.properties;

      // properties whose change requires a new destination object
      if (!isPropertyValueEqual("jco.client.type", last, cached) ||
          !isPropertyValueEqual("jco.client.saprouter", last, cached) ||
          !isPropertyValueEqual("jco.client.sysnr", last, cached) ||
          !isPropertyValueEqual("jco.client.ashost", last, cached) ||
          !isPropertyValueEqual("jco.client.mshost", last, cached) ||
          !isPropertyValueEqual("jco.client.msserv", last, cached) ||
          !isPropertyValueEqual("jco.client.gwhost", last, cached) ||
          !isPropertyValueEqual("jco.client.gwserv", last, cached) ||
          !isPropertyValueEqual("jco.client.r3name", last, cached) ||
          !isPropertyValueEqual("jco.client.group", last, cached) ||
          !isPropertyValueEqual("jco.client.r3name", last, cached) ||
          !isPropertyValueEqual("jco.client.dest", last, cached) ||
          !isPropertyValueEqual("jco.client.tphost", last, cached) ||
          !isPropertyValueEqual("jco.client.tpname", last, cached) ||
          !isPropertyValueEqual("jco.client.trace", last, cached) ||
          !isPropertyValueEqual("jco.client.client", last, cached) ||
          !isPropertyValueEqual("jco.client.user", last, cached) ||
          !isPropertyValueEqual("jco.client.alias_user", last, cached) ||
          !isPropertyValueEqual("jco.client.lang", last, cached) ||
          !isPropertyValueEqual("jco.destination.repository.passwd", last, cached) ||
          !isPropertyValueEqual("jco.destination.repository.user", last, cached) ||
          !isPropertyValueEqual("jco.client.cpic_trace", last, cached) ||
          !isPropertyValueEqual("jco.client.codepage", last, cached) ||
          !isPropertyValueEqual("jco.client.pcs", last, cached) ||
          !isPropertyValueEqual("jco.client.mysapsso2", last, cached) ||
          !isPropertyValueEqual("jco.client.passwd", last, cached) ||
          !isPropertyValueEqual("jco.client.x509cert", last, cached) ||
          !isPropertyValueEqual("jco.client.snc_partnername", last, cached) ||
          !isPropertyValueEqual("jco.client.snc_qop", last, cached) ||
          !isPropertyValueEqual("jco.client.snc_myname", last, cached) ||
          !isPropertyValueEqual("jco.client.snc_mode", last, cached) ||
          !isPropertyValueEqual("jco.client.snc_lib", last, cached)) {
        // e.g. changing only jco.client.user yields 3, even if jco.destination.peak_limit changed
        // too.
        result |= REMOVE_OLD | CREATE_NEW;
      } else {
        // compare properties affecting connections cache
        if (!isPropertyValueEqual("jco.client.lcheck", last, cached) ||
            !isPropertyValueEqual("jco.destination.peak_limit", last, cached) ||
            !isPropertyValueEqual("jco.destination.pool_capacity", last, cached) ||
            !isPropertyValueEqual("jco.destination.expiration_time", last, cached) ||
            !isPropertyValueEqual("jco.destination.expiration_check_period", last, cached) ||
            !isPropertyValueEqual("jco.destination.max_get_client_time", last, cached) ||
            !isPropertyValueEqual("jco.destination.repository.snc_mode", last, cached) ||
            !isPropertyValueEqual("jco.destination.max_get_client_time", last, cached))
          result |= UPDATE_OLD;

        // check repository-destination property
        if (!isPropertyValueEqual("jco.destination.repository_destination", last, cached))
          result |= CHANGE_REP;
      }
    }
    // Zero when no compared key differs; keys outside both lists never trigger any action.
    return result;
  }

  /**
   * A key missing from both sets counts as equal, while missing on one side only counts as a
   * change; the reference check covers the both-null case.
   */
  private boolean isPropertyValueEqual(String key, Properties actual, Properties cached) {
    String actualValue = actual.getProperty(key); 
    String cachedValue = cached.getProperty(key); 
    return  cachedValue == actualValue || (cachedValue != null && cachedValue.equals(actualValue));
  }


  /**
   * Works on a clone so the provider's object is never altered, and rewrites every value with
   * toString, since Properties.getProperty returns null for non-String values and compare relies
   * on getProperty.
   */
  protected Properties checkAndCopyProperties(String destinationName, Properties properties) throws JCoException {
    Properties copied = (Properties)properties.clone(); 
    Enumeration<Object> keys = properties.keys();
    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      Object value = properties.get(key);
      copied.put(key, value.toString());
    }
    
    // Example: "600" passes; "0", "-5" or "abc" all end as JCoException group 106 naming the bad
    // value.
    if (copied.getProperty("jco.client.idle_timeout", null) != null) {
      // value must be a positive integer
      try {
        int idle_timeout = Integer.parseInt(copied.getProperty("jco.client.idle_timeout"));
        if (idle_timeout <= 0)
          throw new NumberFormatException("only positive values are allowed");
      } catch (NumberFormatException ex) {
        throw new JCoException(106, "JCO_ERROR_RESOURCE", "Invalid idle timeout [" +
                                                   copied.getProperty("jco.client.idle_timeout") + "]: " +
                                                   ex.getMessage() + " in the destination properties", ex);
      }
    }
    return copied;
  }
  


  /**
   * returns the IDs of all destinations that have been established so far.<br>
   * Repository destinations are excluded from this list.<br>
   * If no destination has been established so far, an empty list is returned.
   * 
   * @return - list of destination IDs, never <code>null</code>
   * 
   * @see JCoDestination#getDestinationID()
   */
  @Override
  public final List<String> getDestinationIDs()
  {
    // Built from the factories ConnectionManager currently holds, not from this cache, so a cached
    // destination that has no factory yet is not listed.
    ConnectionManager connMan = ConnectionManager.getConnectionManager();
    List<ClientFactory> factories = connMan.getCopyOfAllFactories();
    List<String> destIDs = new ArrayList<String>();
    for (ClientFactory cf : factories)
    {
      // Repository factories are left out; each remaining factory adds its ID, so the list is
      // empty, not null, when none exist.
      if (!cf.repositoryFactory)
      {
        destIDs.add(cf.getDestinationID());
      }
    }
    return destIDs;
  }
  
  /**
   * returns the IDs of the custom destinations that have been established so far
   * for the origin destination with the given ID.
   * 
   * @param destinationID - ID of the origin destination
   * @return - list of custom destination IDs
   * @throws JCoRuntimeException if <code>destinationID</code> is <code>null</code>
   * 
   * @see JCoDestination#getDestinationID()
   */
  @Override
  public final List<String> getCustomDestinationIDs(String destinationID)
  {
    if (destinationID != null)
    {
      List<String> destIDs = new ArrayList<String>();
      ConnectionManager connMan = ConnectionManager.getConnectionManager();
      List<ClientFactory> factories = connMan.getCopyOfAllFactories();
      for (ClientFactory cf : factories)
      {
        // A custom destination shares the origin ID but has its own ID, which excludes the
        // origin's own factory.
        if (destinationID.equals(cf.originDestinationId) && !destinationID.equals(cf.destinationId))
        {
          destIDs.add(cf.getDestinationID());
        }
      }
      return destIDs;
    }
    else
    {
      throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "destination ID equals null is not allowed");
    }
  }

  /**
   * returns the ID of the repository for the destination with given <code>destinationID</code>.<br>
   * The ID is <code>null</code>, if no factory for the repository of this destination is established so far.
   * 
   * @param destinationID - ID of verified destination
   * @return repository destination ID
   * @throws JCoRuntimeException if <code>destinationID</code> is <code>null</code> or
   *         no destination with this ID exists
   * 
   * @see JCoDestination#getDestinationID()
   */
  public final String getRepositoryDestinationID(String destinationID)
  {
    if (destinationID != null)
    {
      // Looked up in this cache by ID; an unknown ID is an argument error rather than a null
      // result.
      InternalDestination dest = getDestinationByID(destinationID);
      if (dest != null)
      {
        String repKey = dest.getRepositoryKey();
        ConnectionManager connMan = ConnectionManager.getConnectionManager();
        List<ClientFactory> factories = connMan.getCopyOfAllFactories();
        for (ClientFactory cf : factories)
        {
          // The repository key is matched against each factory's origin ID and the first hit wins;
          // null means no such factory is present.
          if (repKey.equals(cf.originDestinationId))
          {
            return cf.getDestinationID();
          }
        }
        return null;
      }
      else
      {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
            "destination ID " + destinationID + " does not exist");
      }
    }
    else
    {
      throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "destination ID equals null is not allowed");
    }
  }


  /**
   * returns the monitor of the destination with the specified ID.<br>
   * If the destination is not available, a new {@link RfcDestinationMonitor}
   * for the given ID is returned.
   * 
   * @param destinationID - ID of the destination to be monitored
   * @return monitor of the destination with the specified ID
   * 
   * @see JCoDestination#getDestinationID()
   * @see com.sap.conn.jco.monitor.JCoDestinationMonitor
   */
  @Override
  public final JCoDestinationMonitor getDestinationMonitor(String destinationID) throws JCoRuntimeException
  {
    // An unknown or null ID does not throw: a fresh monitor for that ID is returned instead.
    InternalDestination dest = getDestinationByID(destinationID);
    if(dest != null)
    {
      return dest.getMonitor();
    }
    else
    {
      return new RfcDestinationMonitor(destinationID);
    }
  }

  /**
   * returns the monitor of the repository for the destination with the specified ID.
   *
   * @param destinationID - ID of the destination owning the repository to be monitored
   * @return monitor of the repository destination
   * @throws JCoRuntimeException if destination ID does not refer to an existing destination
   *
   * @see JCoDestination#getDestinationID()
   * @see com.sap.conn.jco.monitor.JCoDestinationMonitor
   */
  @Override
  public final JCoDestinationMonitor getRepositoryDestinationMonitor(String destinationID) throws JCoRuntimeException
  {
    // Unlike getDestinationMonitor, an unknown ID here throws.
    InternalDestination dest = getDestinationByID(destinationID);
    if(dest == null)
    {
      throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
          "Destination with the ID " + destinationID + " is not available.");
    }
    else
    {
      return dest.getRepositoryDestinationMonitor();
    }
  }

  /**
   * Linear scan over a snapshot of the keys that returns the first cached destination whose ID
   * equals the argument, or null; a null ID never matches.
   */
  final InternalDestination getDestinationByID(String destinationID) throws JCoRuntimeException
  {
    InternalDestination dest = null;
    List<String> destKeys = new ArrayList<String>(destinations.keySet());
    for(String destKey : destKeys)
    {
      dest = destinations.get(destKey);
      // A destination deleted since the copy reads as null and is skipped.
      if (dest != null && dest.getDestinationID().equals(destinationID))
      {
        return dest;
      }
    }
    return null;
  }

}
