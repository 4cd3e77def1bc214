/*
 * Keeps one process-wide map of client factories, keyed by destination ID or by repository key,
 * and lends connections out of them. getClient finds or lazily creates the factory for a
 * destination and borrows a connection from it, and releaseClient hands that connection back to
 * its pool or disconnects it. clearClient and restoreClient detach a connection from its pool and
 * reattach it. internalExecute wraps one call in borrow, execute and release, and execute retries
 * a repository call once on another destination. Every read or write of the shared map happens
 * inside a block synchronized on the map itself.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

abstract class ConnectionManager {
	
  /**
   * Holds the first instance constructed; later instances never replace it.
   */
  private static ConnectionManager singleton = null;
	/**
	 * Static, so all instances share these factories; code that touches it must lock on the map.
	 */
	private static HashMap<String, ClientFactory> mFactories = new HashMap<String, ClientFactory>();
  private static final HashSet<String> friendlyClasses = getFriendlyClasses();

  private static HashSet<String> getFriendlyClasses()
  {
      HashSet<String> friends = new HashSet<String>();
      friends.add("com.sap.conn.jco.rt.JCoJ2EERuntime");
      friends.add("com.sap.conn.jco.rt.DefaultJCoRuntime");
      friends.add("com.sap.conn.jco.rt.JCoVMCRuntime");
      friends.add("com.sap.conn.jco.rt.VMCConnectionManager");
      friends.add("com.sap.conn.jco.rt.DefaultConnectionManager");
      friends.add("com.sap.conn.idoc.jco.SAPRepository$ConnectionProvider");
      return friends;
  }

  /**
   * Construction is refused unless JCoRuntime.checkAccess accepts the friend list, which limits
   * which subclasses can exist.
   */
  ConnectionManager() {
      if (!JCoRuntime.checkAccess(friendlyClasses, "com.sap.conn.jco.rt.ConnectionManager"))
          throw new UnsupportedOperationException("It is not allowed to extend the ConnectionManager class");
		synchronized (ConnectionManager.class) {
			if (singleton == null)
				singleton = this;
		}
	}

	/**
	 * When no instance is registered yet, the runtime is requested first; whatever singleton holds
	 * afterwards is returned, which is still null if nothing was constructed.
	 */
	static ConnectionManager getConnectionManager() {
		if (singleton == null)
			JCoRuntimeFactory.getRuntime();
		return singleton;
	}

	protected final ClientConnection getClient(InternalDestination destination, boolean forRepository) throws JCoException {
    try
    {
  		ClientFactory factory = getFactory(destination, forRepository, true);
  		return factory.getClient();
  	}
    catch(ClassCastException ex)
    {
        // A destination of an unexpected class fails with a ClassCastException inside getFactory;
        // it is reported as error 131 instead.
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                "Unsupported class " + destination.getClass().getName() + " encountered. Use DestinationManager to obtain destination instances");        
    }      
	}

	protected final void releaseClient(ClientConnection client) throws JCoException {
		if (client == null) {
			Trace.fireTraceCritical("client is null in releaseClient", true);
			return;
		}

		// The session marker is cleared before the connection goes back, so a pooled connection
		// carries no earlier session ID.
		client.sessionId = null;
		ClientFactory pool = client.pool;
		// A connection with no owning pool cannot be reused, so it is disconnected if it is still
		// alive.
		if (pool == null) {
			if (client.isAlive())
				client.disconnect();
		} else {
			pool.releaseClient(client);
		}
	}

	protected final void clearClient(ClientConnection client) throws JCoException {
		if (client == null) {
			Trace.fireTraceCritical("client is null in clearClient", true);
			return;
		}
		ClientFactory pool = client.pool;
		if (pool != null) {
			pool.detachFromPool(client);
		}
		// The connection is detached before free() runs, so its pool no longer tracks it.
		client.free();
	}

	protected final void restoreClient(ClientConnection client, String destinationId, boolean allocate) throws JCoException {
		if (client == null) {
			Trace.fireTraceCritical("client is null in restoreClient", true);
			return;
		}
		ClientFactory factory = null;
		synchronized (mFactories) {
			// Only destination IDs are looked up here. If no factory is registered under the ID,
			// the client is left unattached.
			factory = mFactories.get(destinationId);
		}
		if (factory != null) {
			factory.attachToPool(client, allocate);
		}
	}

	ClientFactory getFactory(InternalDestination destination, boolean forRepository, boolean create) throws JCoException {
		String key = forRepository ? destination.getRepositoryKey() : destination.getDestinationID();
		ClientFactory factory = null;

		// The lookup and the creation run under one lock, so two threads asking for the same key
		// get the same factory. If createFactory throws, nothing is stored.
		synchronized (mFactories) {
			factory = mFactories.get(key);

			if (factory == null && create) {
				factory = createFactory(destination, forRepository);
				mFactories.put(key, factory);
			}
		}
		return factory;
	}

	protected ClientFactory createFactory(InternalDestination destination, boolean forRepository) throws JCoException {
		// By default every factory is a PoolingFactory, initialised with the destination before
		// first use.
		ClientFactory factory = new PoolingFactory(destination, forRepository);
		factory.init(destination);
		return factory;
	}

	/**
	 * Both the destination-ID entry and the repository-key entry are removed, and both factories
	 * are cleared.
	 */
	ClientFactory removeFactory(InternalDestination destination) {
    ClientFactory removed = null;
    ClientFactory removedRepository = null;
    synchronized (mFactories) {
      removed = mFactories.remove(destination.getDestinationID());
      removedRepository = mFactories.remove(destination.getRepositoryKey());
    }
    if (removed != null) {
      removed.clear();
    }
    if (removedRepository != null) {
      removedRepository.clear();
    }
		return removed;
	}

	ClientFactory removeFactory(ClientFactory factory) {
    Object destinationKey = null;
		ClientFactory removed = null;
		boolean found = false;
		synchronized (mFactories) {
			Iterator<String> it = mFactories.keySet().iterator();
			// The scan stops at the first key whose value equals the factory; values are assumed
			// non-null.
			while (it.hasNext() && !found) {
				destinationKey = it.next();
				if (mFactories.get(destinationKey).equals(factory)) {
					found = true;
					break;
				}
			}

			// A factory that still holds pooled connections stays mapped, and the method then
			// returns null.
			if (found && factory.getCurrentPoolSize() == 0)
				removed = mFactories.remove(destinationKey);
		}
		return removed;
	}

	/**
	 * The old factory is looked up under the lock. The mapping is rekeyed only when both
	 * destinations are equal; otherwise nothing changes.
	 */
	final void updateFactory(RfcDestination oldDestination, RfcDestination newDestination) {
		
		ClientFactory oldFactory;
		synchronized (mFactories) {
			oldFactory = mFactories.get(oldDestination.getDestinationID());
		}
		if( null == oldFactory)
		{
		    // Error 108 is raised when the old destination ID has no factory, even when the two
		    // destinations differ.
		    throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", 
		                "error in ConnectionManager.updateFactory: no factory found for the given destination");
		}

		if(oldDestination.equals(newDestination))
		{
			synchronized(mFactories)
			{
				mFactories.remove(oldDestination.getDestinationID());
				mFactories.put(newDestination.getDestinationID(),oldFactory);
			}
			
			// The destination is updated outside the lock, after the factory has been rekeyed.
			oldFactory.updateDestination(newDestination);
		}
	}
	
  protected final void internalExecute(JCoFunction function, InternalDestination destination, boolean repositoryCall) 
      throws JCoException {

    ClientConnection client = null;
    if (destination == null){
      throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "call cannot be executed because the destination is null.");
    }

    try{
      // If getClient throws, client stays null and the finally block releases nothing.
      client = ConnectionManager.getConnectionManager().getClient(destination, repositoryCall);

      client.execute(function);
    }
    finally{
      // The connection is released even when execute throws, so a failed call does not keep it out
      // of the pool.
      if(client !=null)
        ConnectionManager.getConnectionManager().releaseClient(client);
    }
  }
	
	 public void execute(JCoFunction ddicFunction, AbapRepository repository) throws JCoException {
		  try {
	            internalExecute(ddicFunction, repository.destination, true);
	        } catch (JCoException first_ex) {
	            switch (first_ex.getGroup()) {
	                // Groups 102 and 104 allow one retry, and only after changeDestination returns
	                // true. For example, a first failure in group 104 followed by a failed retry
	                // still throws the first exception, because any exception from the retry is
	                // swallowed.
	                case 102:
	                case 104:
	                    try {
	                        if (repository.changeDestination())
	                            internalExecute(ddicFunction, repository.destination, true);
	                        else
	                            throw first_ex;
	                    } catch (Exception ex) {
	                        throw first_ex;
	                    }
	                    break;
	                default:
	                    throw first_ex;
	            }
	        }
	    }
	 
	 void getMonitoredData(List<MonitoredConnectionData> monitoredData) {

	    Collection<ClientFactory> factories = new ArrayList<ClientFactory>();

	    // get a copy of all factories
	    synchronized (mFactories) {
	      // Factories are copied under the lock and queried afterwards, so collecting their data
	      // does not hold the map lock.
	      factories.addAll(mFactories.values());
	    }

	    Iterator<ClientFactory> it = factories.iterator();
	    while(it.hasNext())
	      it.next().getMonitoredData(monitoredData);
	  }

	  /**
	   * Returns all current factories for client connections
	   * @return all current cached factories in a new List
	   */
	  List<ClientFactory> getCopyOfAllFactories() {

	    List<ClientFactory> factories = new ArrayList<ClientFactory>();

	    // get a copy of all factories
	    synchronized (mFactories) {
	      factories.addAll(mFactories.values());
	    }
	    return factories;
	  }

	  /**
	   * Returns the factory for client connections for a given
	   * destination id
	   * 
	   * @param destinationID destination id for which the method should return the factory
	   * @return cached factory for the given destinationID
	   */
	  ClientFactory getFactoryByDestinationID(String destinationID) {
	    // A null ID returns null without locking.
	    if (destinationID != null) {
	      ClientFactory clientFactory;

	      // get the factory for the destination id
	      synchronized (mFactories) {
	        clientFactory = mFactories.get(destinationID);
	      }

	      return clientFactory;
	    } else {
	      return null;
	    }
	  }
}
