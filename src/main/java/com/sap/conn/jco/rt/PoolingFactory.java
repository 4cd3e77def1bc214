package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.LimitedList;
import com.sap.conn.jco.util.ObjectList;

import java.util.List;

/**
 * Pooling <code>ClientFactory</code>.
 * <p>
 * A pooling factory keeps a given number of open connections (client connections) for later use.
 * <p>
 * The pool (factory) is initialized with a <code>ClientConnection</code> instance serving as "connection template".
 * 
 */
public class PoolingFactory extends ClientFactory {
	
	private int capacity;
	private int peakLimit;

	protected long nextExpirationCheck;

	private LimitedList<ClientConnection> available;

	private ObjectList<Thread> waitingThreads = null;

	private boolean isInitialized = false;

	/**
	 * Constructor
	 * @param destination
	 * @param repositoryFactory
	 */
	protected PoolingFactory(InternalDestination destination, boolean repositoryFactory) {
		super(destination, repositoryFactory);
		setDestinationProperties(destination);
	}
	
	private void setDestinationProperties(JCoDestination destination) {
		// copy the properties of the destination to the factory
		master = repositoryFactory ? new RepositoryConnection(destination) : new ClientConnection(destination);
		// The template and every clone made from it point back to this factory, so releaseClient
		// returns them here rather than just closing them.
		master.pool = this;
		peakLimit = destination.getPeakLimit();
		expirationCheckPeriod = destination.getExpirationCheckPeriod();
		expirationTime = destination.getExpirationTime();
		maxGetClientTime = destination.getMaxGetClientTime();
		// setCapacity may raise peakLimit, so it must run after peakLimit is read from the
		// destination, or the raise would be overwritten.
		setCapacity(destination.getPoolCapacity());
		if (expirationTime == 0) {
			// A zero expiration time disables reuse: with capacity 0 every released client is
			// disconnected instead of pooled.
			setCapacity(0); //always close connections and don't reuse them
		}
		// Capacity 0 means nothing is ever idle, so expiration is forced to 0 as well; the two
		// settings stay consistent in both directions.
		if (capacity == 0) {
			setExpirationTime(0L);
		}
	}
	
	/**
	 * Reapplies all pool settings; calling setCapacity again shrinks or grows the idle list to the
	 * new limit.
	 */
	final void updateDestination(InternalDestination destionation) {
		super.updateDestination(destionation);
		setDestinationProperties(destionation);
	}

	/**
	 * Initializes the factory
	 * @param destination
	 * @throws JCoException
	 */
	protected void init(InternalDestination destination) throws JCoException {
		synchronized (this) {
			if (isInitialized) {
				return; // avoid double initialization
			}
			// The template must be connected once so partner attributes, including the codepage,
			// can be read before any client is cloned.
			master.connect(); // establish connection to get attributes
			boolean toExtern = master.properties.getProperty("jco.client.type", "3").equals("E");
			if (toExtern) {
				try {
					master.ping();
					String partnerCP = master.getAttributes().getPartnerCodepage();
					master.properties.put("jco.client.codepage", partnerCP);
				} catch (JCoException ex) {
					// Only error group 104 triggers the fallback codepage; any other failure
					// aborts initialization.
					if (ex.getGroup() != 104) {
						throw ex;
					}
					master.properties.put("jco.client.codepage", "4102");
					master.middleware.initialize(master.properties);	//restart rfc lib
					master.connect();
					master.ping();
				}
				// Runs on both the success and fallback paths so the rfc library uses the codepage
				// just stored in the properties.
				master.middleware.initialize(master.properties); //reinitialize rfc lib with the chosen codepage
			}
			setAttributes(master.getAttributes()); // namely read codepage ...
			attributes.cpicConnection = destination;
			
			// The template connection is reused as the first idle client when pooling is enabled;
			// for external partners it is always closed.
			if (available.getLimit() > 0 && !toExtern) {
				available.push(master.hide());
			} else {
				master.disconnect(true);
			}
			if (JCoRuntime.properties.getProperty("jco.client.idle_timeout", null) != null) {
				// The runtime setting is in seconds; 30 becomes 30000 ms and only ever lowers the
				// expiration time, never raises it.
				int idle_timeout = Integer.parseInt(JCoRuntime.properties.getProperty("jco.client.idle_timeout"))*1000;	//seconds to milliseconds
				if (getExpirationTime() > idle_timeout) {
					setExpirationTime(idle_timeout);
				}
			}
			isInitialized = true;
		}
	}

	/**
	 * Returns the maximum number of idle client connections in the pool.
	 * <p>
	 * @return The maximum number of connections to be held in the pool.
	 */
	public final int getCapacity() {
		return capacity;
	}

	/**
	 * Sets the capacity of the connection pool.
	 * <p>
	 * The <code>capacity</code> should be selected high enough
	 * to handle the normal number of totally parallel client requests
	 * the application may face. Requesting a bigger capacity than the so-called peak limit
	 * raises the peak limit to the capacity.
	 * <p>
	 * As many clients are established during the startup phase,
	 * the pool will shrink from peak limit in-use clients to "capacity" idle ones.
	 * It's up the application to design and fit these parameters right.
	 * <p>
	 * As there is no support to change additional parameters of the clients
	 * after the pool has been established, you can choose to close ALL idle
	 * clients in the pool using <code>clear()</code> to provide clients
	 * with the new properties set to the client connection configuration.
	 *
	 * @param capacity The maximum number of connections to be held in the pool.
	 */
	public final void setCapacity(int capacity) {
		
		if (Trace.isOn(64)) {
			Trace.fireTrace(64, 
				new FastStringBuffer(100).append("[JCoAPI] Pool.setMaxPoolSize(").append(capacity).append(
					") on pool ").append(destinationId).toString());
		}
		// Negative capacity is rejected before any idle client is touched.
		if (capacity < 0) {
			throw new IllegalArgumentException(new FastStringBuffer(100).append(
				"capacity [").append(capacity).append("] less than zero").toString());
		}
		// If the new capacity is smaller than the current number of idle clients,
		// disconnect the surplus ones before shrinking the list
		synchronized (master) {
			// available is null during the first call from the constructor, so the list is created
			// here with the requested limit.
			int availableSize = available == null ? 0 : available.size();
			if (capacity < availableSize) {
				int to = availableSize - capacity;
				for (int i=0; i<to; i++) {
					// Surplus clients are removed from the front; with 5 idle and capacity 2,
					// three are disconnected.
					ClientConnection to_close = available.remove(0);
					try {
						to_close.disconnect(true);
					} catch (JCoException je) {
						// Nothing to do here.
						// If we cannot disconnect the client, then we'll simply leave it open.
					}
				}
			}
			if (available == null) {
				available = new LimitedList<ClientConnection>(capacity);
			} else {
				available.setLimit(capacity);
			}
		}
		this.capacity = capacity;
		// Keeps capacity <= peakLimit; setPeakLimit keeps the same rule from the other side.
		if (peakLimit < this.capacity) {
			peakLimit = this.capacity; // capacity should always be <= peak limit
		}
	}

	/**
	 * Returns the maximum number of connections allowed for the pool.
	 * <p>
	 * Every client request used to fetch a connection from a pool with
	 * maximum size number of managed connections will be answered with an <code>Exception</code>.
	 * @return The peak limit / max number of connections allowed for the pool.
	 */
	public final int getPeakLimit() {
		return peakLimit;
	}

	final void setPeakLimit(int newPeakLimit) {
		if (Trace.isOn(64)) {
			Trace.fireTrace(64,
				new FastStringBuffer(100).append("[JCoAPI] Pool.setPeakLimit(").append(newPeakLimit).append(
					") on pool ").append(destinationId).toString());
		}
		peakLimit = newPeakLimit;
		if (getCapacity() > newPeakLimit) {
			setCapacity(newPeakLimit);
		}
	}

	/**
	 * Returns the current size of the pool, namely the sum of idle and busy connections.
	 * @return The number of connections in the managed pool.
	 */
	public final int getCurrentPoolSize() {
		// Idle plus in-use connections, read without locking, so the value may be momentarily
		// inconsistent.
		return getNumUsed() + available.size();
	}

	/**
	 * Returns the number of idle connections in the pool.
	 * <p>
	 * @return The count of idle connections in the pool.
	 */
	public final int getPooledConnectionCount() {
		return available.size();
	}

	/**
	 * Returns the number of request threads currently blocked until a connection is available.
	 * @return The number of waiting threads, zero if the pool is not full.
	 */
	public final int getNumWaitingThreads() {
		return (waitingThreads != null ? waitingThreads.size() : 0);
	}

	/**
	 * Closes all unused clients. A connection currently in use by some <code>JCOConnoection</code> will not be closed,
	 * rather it will be closed when the <code>JCOConnection</code> calls
	 * the <code>releaseClient()</code> method to return the client to the pool.
	 */
	protected final void clear() {
		synchronized (master) {
			// Close all available clients
			while (!available.isEmpty()) {
				try {
					available.pop().disconnect(true);
				} catch (JCoException je) {
					// Nothing to do here.
					// If we cannot disconnect the client, then we'll simply leave it open.
				}
			}
			// Wake up the waiting threads
			if (waitingThreads != null && waitingThreads.size() > 0) {
				if (Trace.isOn(4)) {
					Trace.fireTrace(4, new FastStringBuffer(120).append(
						"[JCoAPI] Warning: Pool.clear() was called, although ").append(waitingThreads.size()).append(
						  " threads are still waiting in getClient().").toString());
				}
				// Waiters re-evaluate after the wake-up; with the idle list emptied they either
				// create a new client or keep waiting.
				master.notifyAll();
			}
		}
	}

	/**
	 * Returns a <code>ClientConnection</code>.
	 * <p>
	 * If no spare <code>ClientConnection</code> is available in the pool, i.e. the
	 * pool is not full yet the method creates a new <code>ClientConnection</code>
	 * and returns it to the caller. If the pool has reached the maximum size limit,
	 * the maximum number of connections that the pool is allowed to hold, this method
	 * will either throw an exception if no wait time is configured,
	 * or it will wait for a "time out period" until a <code>ClientConnection</code>
	 * becomes available in the pool.
	 * <p>
	 * No matter if the connection was already in use or not, it will be
	 * asked if it is still valid.
	 *
	 * @return The client connection.
	 * @exception JCoException If no <code>ClientConnection</code> instance is available.
	 */
	protected ClientConnection getClient() throws JCoException {

		ClientConnection client = null;
		long duration;
		if (Trace.isOn(64)) {
			Trace.fireTrace(64, 
				new FastStringBuffer(100).append("[JCoAPI] Pool.getClient() on pool ").append(destinationId)
				.append("                 [enter]").toString());
		}

		synchronized (master) {
			// Either take an idle connection, create a new one, or wait for one.
			if (capacity > 0 && !available.isEmpty()) { 
				// Take one of the connections from the list of available ones
				client = available.pop();
				allocate(client);
			} else if (getNumUsed() < peakLimit) {
				// No idle connection, but still under the number of maximum connections:
				// create a new one instead of waiting.
				client = master.clone();
				client.pool = this;
				allocate(client);
			} else if (maxGetClientTime > 0) { // max connections reached, wait for a released one
				if (Trace.isOn(8)) {
					StringBuilder sb = new StringBuilder() 
						.append("[JCoAPI] Pool.getClient() no connections available ")
						.append("[pool size ").append(getCurrentPoolSize())
						.append(", max conns ").append(getPeakLimit()) 
						.append(", waiting threads ").append(getNumWaitingThreads())
						.append(", currently used ").append(getNumUsed())
						.append("]");
					Trace.fireTrace(8, sb.toString());
				}
				duration = maxGetClientTime;
				try {
					if (waitingThreads == null) {
						waitingThreads = new ObjectList<Thread>();
					}
					// Registration order decides which waiter is served first after a wake-up.
					waitingThreads.add(Thread.currentThread());
					while (client == null && duration > 0) {
						long t0 = System.currentTimeMillis();
						// wait until another thread releases a client and notifies, or until the time is up
						master.wait(duration);
						// Only the first threads in the waiting queue may take one of the free slots.
						int num_available = Math.min(peakLimit - getNumUsed(), waitingThreads.size());
						for (int i=0; i<num_available; i++) {
							// Check if the waitingThreads.get(i) is meant to handle our request.
							if (waitingThreads.get(i) != Thread.currentThread()) {
								continue;
							}
							// It is our turn to grab a connection.
							waitingThreads.remove(Thread.currentThread());
							if (waitingThreads.size() == 0) {
								waitingThreads = null;
							}
							if (capacity > 0 && !available.isEmpty()) {
								// Take one of the connections from the list of available ones
								client = available.pop();
								allocate(client);
							} else if (getNumUsed() < peakLimit) {
								// No idle connection, but still under the number of maximum connections:
								// create a new one.
								client = master.clone();
								client.pool = this;
								allocate(client);
							}
							break;
						}
						// We have been awaken, but it is not our turn to grab a connection.
						// Do not wait forever, keep track of the time available for the next wait().
						duration -= (System.currentTimeMillis() - t0);
					}
					if (client == null) {
						// The time is up: leave the waiting list, so later waiters get their turn.
						waitingThreads.remove(Thread.currentThread());
						if (waitingThreads.size() == 0) {
							waitingThreads = null;
						}
					}
				} catch (InterruptedException ex) {
					// Handle an interrupt event, remove our thread from the waitingThreads list.
					waitingThreads.remove(Thread.currentThread());
					if (waitingThreads.size() == 0) {
						waitingThreads = null;
					}
					// Pack the interrupted exception in JCoException and rethrow it to the part that will handle the error.
					if (Trace.isOn(4)) {
						Trace.fireTrace(4,
							new FastStringBuffer(100).append("[JCoAPI] Pool.getClient(): wait(")
							.append(duration).append(") caused ").append(ex.toString()).toString());
					}
					throw new JCoException(106, "JCO_ERROR_RESOURCE", ex.toString(), ex);
				}
			}

			if (client == null) {
				// Only raise an exception if all reuse trials failed.
				JCoException ex = new JCoException(106, "JCO_ERROR_RESOURCE",
				"Connection pool "+destinationId+" is exhausted. The current pool size limit is "+
				peakLimit+" connections."+JCoRuntime.CRLF+describeAllocatedClients(allocated));
				
				if (Trace.isOn(4)) {
					Trace.fireTrace(4, 
						new FastStringBuffer(100).append("[JCoAPI] Pool.getClient(): No clients available. ").append( 
							ex.toString()).toString());
				}			
				throw ex;				
			}
			// Check if we reached a new maximum, and if yes, store it.
			setMaxUsed(getNumUsed());
		} // synchronized (master)
		try {
		  // Liveness check and connect run outside the pool lock, so slow network calls do not
		  // block other threads.
		  if (client.isValid() && !client.middleware.isAlive(client)) {
			  client.disconnect(true);
		  }
		  if ((client.state & 2) == 0) { // not connected
			  client.connect();
		  }
		} catch (JCoException ex) {
			//close connection incl. clean-up
			synchronized (master) {
				// On failure the slot is given back and waiters are woken, so a failed connect
				// does not permanently consume peak capacity.
				deallocate(client);
				master.notifyAll();
			}
			if (Trace.isOn(4)) {
				Trace.fireTrace(4,			
						new FastStringBuffer(100).append("[JCoAPI] Pool.getClient(): ").append(ex.toString()).toString());
				 }
			throw ex;
		}

	  // The busy flag is what releaseClient and detachFromPool check; only clients returned from
	  // here carry it.
	  client.state |= ClientConnection.STATE_USED; // mark as busy
		if (Trace.isOn(64)) {
			Trace.fireTrace(64, 
				"[JCoAPI] Pool.getClient() returns [" + client.getConnectionHandle() + "]     [leave]");
		} 
		return client;
	}

	/**
	 * Close the <code>ClientConnection</code> instance or returns it to the pool.
	 * <p>
	 * This method is only called when the <code>JCOConnection</code> instance
	 * on top of the <code>ClientConnection</code> closes, or encounters a fatal error.
	 * <p>
	 * If the pool contains idle connection, and is not at its maximum size, the
	 * Client will be returned to this pool. Otherwise, it will be closed, and removed.
	 * @param client
	 */
	protected final void releaseClient(ClientConnection client) throws JCoException {
		if (client != null && Trace.isOn(64)) {
			Trace.fireTrace(64, 
				new FastStringBuffer(100).append("[JCoAPI] Pool.releaseClient([").append(client.getConnectionHandle())
				.append("]) in pool ").append(destinationId).append(
				" [pool size ").append(getCurrentPoolSize()).append(", max connections ").append(
				getPeakLimit()).append(", waiting threads ").append(getNumWaitingThreads()).append(
				", currently used ").append(getNumUsed()).append("]").toString());
		}
		
		if (client == null) {
			return; // No connection to release.
		}

		if (client.pool == null) {
			// Client is not attached to a pool; just close it.
			client.disconnect(false);
			return;
		}

		// Release may be called more than once; only busy clients are released.
		synchronized (client) {
			// Releasing twice is harmless: the second call sees the busy flag cleared and returns.
			if ((client.state & ClientConnection.STATE_USED) == 0) {
				return; // don't pool already idle clients to avoid zombies in pool.available
			}
			client.acquireBusyState("release");
			client.state &= ~ClientConnection.STATE_USED;
		}
		try {

		  // Call RFC reset on clients, except for external clients and repository clients.
		  char partnerType = getAttributes().getPartnerType();
		  // Only non-external, non-repository partners are reset and kept open; all others are
		  // disconnected and not reused.
		  if (capacity > 0 && partnerType != 'E' && partnerType != 'R' && client.isAlive()) {
			  try {
				  client.internalReset();
			  } catch (JCoException ex) {
				  // The reset failed; disconnect the client.
				  if (Trace.isOn(4)) {
					  Trace.fireTrace(4,
						new FastStringBuffer(100).append("[JCoAPI] Pool.releaseClient [")
						.append(client.getConnectionHandle())
						.append("] failed with ").append(ex.toString()).toString());
				  }
				  client.middleware.disconnect(client);
				  throw ex;
			  }
		  } else {
			  // Clears the connected flag so a later getClient reconnects this client.
			  client.state &= ~2;
			  client.middleware.disconnect(client);
		  }

		} finally {
			// Runs even if the reset threw, so the slot is always freed and waiters always
			// notified.
			client.releaseBusyState();

			synchronized (master) {
				// Send notify() so that any threads waiting in getClient can proceed.
				deallocate(client);
				if (client.isValid()) {
					// Return the client to the idle list if it may hold connections
					if (available.getLimit() > 0) {
						// push returns the client back when the list is full, in which case it is
						// disconnected below.
						client = available.push(client);
					}
					if (client != null) {					
						// The pool is full, so we have to close this connection.
						try { client.middleware.disconnect(client); } catch (Exception ex) {}
					}
				} 
				master.notifyAll();
			}
		}
	}

	/**
	 * Disconnects the <code>ClientConnection</code> instance from the pool.
	 * <p>
	 * @param client The <code>ClientConnection</code> to disconnect from the pool.
	 * @exception JCoException If the client cannot be disconnected fro the pool.
	 */
	public void detachFromPool(ClientConnection client) throws JCoException {
		if (client == null || client.pool == null) {
			return;
		}
		if ((client.state & ClientConnection.STATE_USED) == 0) {
			JCoException ex = new JCoException(106, "JCO_ERROR_RESOURCE", 
				new FastStringBuffer(100).append(
					"A client that is not allocated from pool cannot be detached."
				).append(JCoRuntime.CRLF).append(
					"Please, use JCO.getClient(String pool) first."
				).toString());
			if (Trace.isOn(4)) {
				Trace.fireTrace(4,				
					new FastStringBuffer(100).append("[JCoAPI] PoolManager.detachFromPool(): ").append(
				   		ex.toString()).toString()
				);
			}
			throw ex;
		} else if (client.pool != this) {
			JCoException ex = new JCoException(106, "JCO_ERROR_RESOURCE", 
				"A client allocated from pool "+client.pool.getName()+" cannot be detached from "+getName()+"."
			);
			if (Trace.isOn(4)) {
				Trace.fireTrace(4,				
					new FastStringBuffer(100).append("[JCoAPI] PoolManager.detachFromPool(): ").append(
				   		ex.toString()).toString()
				);
			}
			throw ex;
		}
		synchronized (master) {
			deallocate(client);
			// After detaching, the client no longer counts against the pool and a later release
			// only closes it.
			client.pool = null;
			client.state &= ~ClientConnection.STATE_USED;
		}
	}

	/**
	 * Attach the <code>ClientConnection</code> instance to the pool.
	 * <p>
	 * @param client The <code>ClientConnection</code> to attach to the desired pool.
	    * @throws JCoException 
	 */
	protected void attachToPool(ClientConnection client, boolean allocate) throws JCoException {
		client.pool = this;
		synchronized (master) {
			if (allocate) {
				allocate(client);
			} else {
				// Attaching without allocation hands the client straight to the idle list or
				// closes it via the release path.
				releaseClient(client);
			}
		}
	}

	protected final boolean isTimedOut(long now) {
		// Limits scanning to once per check period, regardless of how often this is called.
		if (now < nextExpirationCheck) {
			return false; // don't check again before nextExpirationCheck
		}
		boolean isTimedOut = super.isTimedOut(now);
		synchronized (master) {
			int availableSize = available.size();
			if (availableSize > 0) {
				int i = 0;
				while (i < availableSize) {
					ClientConnection conn = available.get(i);
					// An idle client older than expirationTime ms since its last activity is
					// disconnected and dropped.
					if (now - conn.last_active_timestamp > expirationTime) {
						available.remove(i);
						availableSize--;
						try {
							conn.disconnect(true);
						} catch (Exception ex) {
							if (Trace.isOn(4)) {
								Trace.fireTrace(4, 
									new StringBuilder(100).append("[JCoAPI] Pool.CheckforTimeout: disconnect caused ").append(
										ex.toString()).toString());
							}
						}
					} else {
						i++;
					}
				}
				// A pool still holding idle clients never reports itself timed out, even if the
				// base check says so.
				isTimedOut = false;
			}
		}
		nextExpirationCheck = now + getExpirationCheckPeriod();
		return isTimedOut;
	}

	void getMonitoredData(List<MonitoredConnectionData> monitoredData) {
		super.getMonitoredData(monitoredData);
		if (available.size() <= 0) {
			return;
		}
		LimitedList<ClientConnection> availableCopy;
		synchronized (master) {
			// Copied under the lock so monitoring data is gathered without holding it.
			availableCopy = available.clone();
		}
		for (ClientConnection conn = availableCopy.pop(); conn != null; conn = availableCopy.pop()) {
			monitoredData.add(conn.getMonitoredData());
		}
	}

}
