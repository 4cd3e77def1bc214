/*
 * Runs a JCo server that holds a configured number of worker threads and gateway connections, and
 * passes incoming requests from connections to workers through a FIFO request queue. update
 * validates and clones the properties. start checks the runtime setup, sets STARTED and launches
 * workers through the thread starter. Each worker enters listeners via addListener, which
 * registers the server with the server manager for the first worker and opens one connection
 * through adjustConnectionCount. dispatch queues connections that carry requests, and idle workers
 * wait in getRequest. stop marks workers as stopping and wakes them; once listeners is empty
 * during STOPPING, adjustConnectionCount releases the server and sets STOPPED. The request queue's
 * monitor is taken before the listeners or connections monitors.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerCallHandlerFactory;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerRequestHandlerFactory;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerThreadStarter;
import com.sap.conn.jco.util.ObjectList;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Server implementation of JCo server API
 */
public class DefaultServer implements JCoServer
{
	/**
	 * One runtime shared by every server; it supplies the middleware and the server manager.
	 */
	static final JCoRuntime jcoRuntime = JCoRuntimeFactory.getRuntime();

	/**
	 * Only VALID lets start run; markChanged and markDeleted switch to the other values, after
	 * which start throws with the text from getStateTrace.
	 */
	enum ConfigurationState { VALID, CHANGED, DELETED; }

	private ConfigurationState configurationState = ConfigurationState.VALID;

	/**
	 * The server group below turns the properties into connParams whenever setServerKey or
	 * setTrace calls initialize.
	 */
	private JCoMiddleware middleware = jcoRuntime.getMiddlewareInstance();
	private JCoMiddleware.ServerGroup mwServerGroup = middleware.getListenerGroupInterface();

	/**
	 * Stays null inside JTS because the constructor looks it up only outside JTS; check and start
	 * use it.
	 */
	private DefaultServerManager serverManager;

	private JCoRepository repository;

	private JCoServerThreadStarter runnableStarter;

	private JCoServerTIDHandler tidManager;

	private JCoServerSecurityHandler securityHandler;

	private JCoServerCallHandlerFactory callHandlerFactory;

	/**
	 * Workers that joined through addListener, guarded by this list's own monitor. Its size is the
	 * target in computePending, and destroy requires it to be empty.
	 */
	private List<DefaultServerWorker> listeners = new ArrayList<DefaultServerWorker>();
	/**
	 * Set only through setConnectionCount; start and stop use it as the number of workers to
	 * launch or mark.
	 */
	private int connectionCount = 0;          // configured number of listeners

	/**
	 * Open connections, guarded by this list's monitor, which also guards pendingConnectionsCount.
	 */
	private List<ServerConnection> connections = new ArrayList<ServerConnection>();

	private String name;

	/**
	 * Result of the middleware group's initialize; recomputed when the group key or the trace flag
	 * changes.
	 */
	protected String connParams;
	private Properties properties;

	/**
	 * Seconds to wait after lastRegisterTime before opening or closing more connections.
	 * openConnection sets it to 0 on success and doubles it, capped, after group 129 failures.
	 */
	private int startupDelay;
	/**
	 * -1 means not read yet, -255 means use the middleware default, and any other value is the
	 * parsed property.
	 */
	private int maxStartupDelay = -1;

	/**
	 * Time in milliseconds of the last adjustConnectionCount(int) pass that got past the startup
	 * delay gate.
	 */
	private long lastRegisterTime = 0;

	/**
	 * Shared FIFO of connections waiting for a worker, plus thread counters. Its monitor is also
	 * the lock held by start, stop and the shrinking of connections, and workers block on it in
	 * getRequest.
	 */
	private RequestQueue requestQueue = new RequestQueue();

	// we use a linked list in order to have a FIFO queue
	class RequestQueue {
		/**
		 * A LinkedList keeps removal from the head cheap for FIFO order.
		 */
		private List<ServerConnection> queue = new LinkedList<ServerConnection>();
		/**
		 * Workers waiting in getRequest that processQueuedRequest has not yet woken;
		 * notifyAllListeners resets it to 0.
		 */
		private int currentFreeThreadCount = 0;
		/**
		 * Peak queue length. It is recorded only while no free thread is counted, so queueing that
		 * idle workers will absorb does not raise it.
		 */
		private int maxQueuedRequests = 0;
		private int maxUsedThreadCount = 0;
		/**
		 * Raised when a request is taken with canIncreaseUsedThreadCount; lowered, but not below
		 * zero, each time a caller finds the queue empty and waits.
		 */
		private int usedThreadCount = 0;

		int getMaxQueuedRequestsCount() {
			return maxQueuedRequests;
		}

		int getMaxWorkingThreadsCount() {
			return maxUsedThreadCount;
		}

		/**
		 * Appends and wakes one waiter. Example: with currentFreeThreadCount 0 and the queue
		 * growing from 2 to 3 entries, maxQueuedRequests becomes 3.
		 */
		void addRequest(ServerConnection connRequest) {
			synchronized (this) {
				queue.add(connRequest);
				if (currentFreeThreadCount <= 0) {
					if (queue.size() > maxQueuedRequests)
						maxQueuedRequests = queue.size();
				}
				// Wakes at most one thread waiting on this queue; currentFreeThreadCount is left
				// unchanged here.
				notify();
			}
		}

		/**
		 * Wakes every waiter so that workers marked stopping by stop(int) leave wait and can see
		 * the flag. The free count goes to 0 because all waiters are released.
		 */
		void notifyAllListeners() {
			synchronized (this) {
				currentFreeThreadCount = 0;
				notifyAll();
			}
		}

		/**
		 * Wakes one waiter per queued entry while free threads are counted. Example: free 3 and
		 * queue size 2 give two notify calls and leave free at 1.
		 */
		void processQueuedRequest() {
			synchronized (this) {
				for (int i = 0; currentFreeThreadCount > 0 && i < this.queue.size(); i++) {
					currentFreeThreadCount--;
					notify();
				}
			}
		}

		/**
		 * Returns the head entry, or null when the queue was empty. In that case the caller is
		 * counted as free and blocks until notified or interrupted, then still gets null and has
		 * to call again. Interrupts are swallowed.
		 */
		ServerConnection getRequest(boolean canIncreaseUsedThreadCount) {
			synchronized (this) {
				ServerConnection connRequestHandle = null;
				if (queue.size() > 0) {
					connRequestHandle = queue.remove(0);
					if (canIncreaseUsedThreadCount) {
						usedThreadCount++;
						if (usedThreadCount > maxUsedThreadCount)
							maxUsedThreadCount = usedThreadCount;
					}
				} else {
					try {
						// A thread coming back to wait moves from the used count to the free
						// count.
						if (usedThreadCount > 0)
							usedThreadCount--;
						currentFreeThreadCount++;
						wait();
					} catch (InterruptedException ex) {
					}
				}
				return connRequestHandle;
			}
		}

		/**
		 * LinkedList.remove throws IndexOutOfBoundsException for an index outside the queue.
		 */
		ServerConnection remove(int i) {
			synchronized (this) {
				return queue.remove(i);
			}
		}

		/**
		 * Returns -1 when absent; getFreeConnection uses it to skip connections that are still
		 * queued.
		 */
		int indexOf(ServerConnection conn) {
			synchronized (this) {
				return queue.indexOf(conn);
			}
		}

		/**
		 * Not synchronized; destroy calls it while holding this monitor.
		 */
		int size() {
			return queue.size();
		}

		/**
		 * Read without the lock; the value is meant for monitoring and may be stale.
		 */
		int getFreeThreadCount() {
			return currentFreeThreadCount;
		}

		int getUsedThreadCount() {
			return usedThreadCount;
		}
	}

	/**
	 * Worker used to abort queued requests when the server is destroyed
	 */
	private DefaultServerWorker controller;

	/**
	 * Connections the server still expects to open (positive) or close (negative). addListener
	 * adds one, each opened connection takes one away, and computePending adds whatever new demand
	 * it finds.
	 */
	private int pendingConnectionsCount = 0;

	private JCoServerState state = JCoServerState.STOPPED;

	/**
	 * setThroughput pushes this object to every open connection.
	 */
	private DefaultThroughput throughput = null;
	private ServerMonitor monitor = null;

	/**
	 * Each listener list is changed and walked under its own monitor, so add and remove wait while
	 * a notification loop is running.
	 */
	private ObjectList<JCoServerExceptionListener> serverExceptionListeners = new ObjectList<JCoServerExceptionListener>();
	private ObjectList<JCoServerErrorListener> serverErrorListeners = new ObjectList<JCoServerErrorListener>();
	private ObjectList<JCoServerStateChangedListener> serverStateChangedListeners = new ObjectList<JCoServerStateChangedListener>();

	/**
	 * update may throw before serverManager is assigned, so a failed construction never reaches
	 * the manager lookup.
	 */
	protected DefaultServer(Properties serverProperties) throws JCoException
	{
		update(serverProperties);
		if (!Environment.inJTS()) {
			serverManager = (DefaultServerManager) jcoRuntime.getJCoServerFactoryInstance();
		}
	}

	/**
	 * checkProperties may change the caller's object, since JTS forces connection_count to 1,
	 * before the clone is taken. The clone is then read for the connection count and the
	 * repository destination.
	 */
	final void update(Properties serverProperties) throws JCoException
	{
		checkProperties(serverProperties);

		properties = (Properties) serverProperties.clone();

		String connCountValue = properties.getProperty("jco.server.connection_count");
		if (connCountValue != null) {
			int connCount = Integer.parseInt(connCountValue);
			setConnectionCount(connCount); // Restart listeners if required
		}

		String repositoryDestination = properties.getProperty("jco.server.repository_destination");
		if (repositoryDestination != null)
		{
			// default repository from global destination
			JCoDestination rDest = JCoDestinationManager.getDestination(repositoryDestination);
			// A missing destination is reported as group 131 instead of returning without a
			// repository.
			if (rDest == null)
				throw new JCoException(131,
									   "JCO_ERROR_ILLEGAL_ARGUMENT",
									   "Unable to find repository destination " + repositoryDestination);
			try {
				setRepository(rDest.getRepository());
			} catch (JCoException e) {
				// Keeps the original group and key and attaches the cause, so listeners can still
				// tell the failure kind apart.
				throw new JCoException(e.getGroup(),
									   e.getKey(),
									   "Unable to get repository",
									   e);
			}
		}
	}

	/**
	 * The key must be stored before initialize so that connParams is built from it.
	 */
	final void setServerKey(String key)
	{
		properties.put("jco.server.group_key", key);
		connParams = mwServerGroup.initialize(properties);
	}

	public final String getServerKey()
	{
		return properties.getProperty("jco.server.group_key");
	}

	/**
	 * Cached on first call; later changes to the property are not seen unless setServerName
	 * overrides the cache.
	 */
	public final String getServerName() {
		if (name == null) {
			name = properties.getProperty("jco.server.name");
		}
		return name;
    }

	final void setServerName(String serverName) {
		name = serverName;
	}

	public String getGatewayHost()
	{
		return properties.getProperty("jco.server.gwhost");
	}

	public String getGatewayService()
	{
		return properties.getProperty("jco.server.gwserv");
	}

	public String getMySncName()
	{
		return properties.getProperty("jco.server.snc_myname");
	}

	public String getProgramID()
	{
		return properties.getProperty("jco.server.progid");
	}

	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	public String getSAPRouterString()
	{
		return properties.getProperty("jco.server.saprouter");
	}

	public String getSncLibrary()
	{
		return properties.getProperty("jco.server.snc_lib");
	}

	/**
	 * Any value other than "0" enables SNC, and an absent property counts as "0". checkProperties
	 * validates the QOP only when the value is exactly "1".
	 */
	public boolean getSncMode()
	{
		return !properties.getProperty("jco.server.snc_mode", "0").equals("0");
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the property is absent or not numeric.
	 */
	public int getSncQOP()
	{
		return Integer.parseInt(properties.getProperty("jco.server.snc_qop"));
	}

	public String getRepositoryDestination()
	{
		return properties.getProperty("jco.server.repository_destination");
	}

	/**
	 * Configured count; getCurrentConnectionCount gives the connections actually open.
	 */
	public int getConnectionCount()
	{
		return connectionCount;
	}

	public int getCurrentConnectionCount()
	{
		return connections.size();
	}

	public int getCurrentServerRunnableCount() 
	{
		return listeners.size();
	}

	/**
	 * The same configured value as getConnectionCount, used as the number of worker threads.
	 */
	public int getServeRunnableCount() 
	{
		return getConnectionCount();
	}

	public int getMaxUsedServerRunnableCount() {	
		return requestQueue.getMaxWorkingThreadsCount();
	}

	public int getMaxQueuedRequestsCount() 
	{
		return requestQueue.getMaxQueuedRequestsCount();
	}

	final JCoMiddleware.ServerGroup getMiddlewareInterface()
	{
		return mwServerGroup;
	}


	RequestQueue getRequestQueue()
	{
		return requestQueue;
	}

	/**
	 * Under the listeners lock, the first worker registers the server with the manager. Each
	 * worker then raises pending by one and right away asks adjustConnectionCount(1) to open one
	 * connection for it. The manager is fetched from the runtime here instead of using the
	 * serverManager field.
	 */
	void addListener(DefaultServerWorker listener) 
	{
		DefaultServerManager srvManager = (DefaultServerManager) jcoRuntime.getJCoServerFactoryInstance(); 

		synchronized (listeners) {
			if (listeners.isEmpty()){
				srvManager.addServer(this);
			}

			listeners.add(listener);
			updatePending(-1); // one more listener is for serving
			adjustConnectionCount(1);
		}
	}

	/**
	 * Takes back a worker that could not be started: it leaves listeners, so that the server can
	 * still stop and be destroyed.
	 */
	void releaseListener(DefaultServerWorker listener)
	{
		// Delegates to removeListener, which also destroys the worker. Any connection or pending
		// change made by addListener stays as it is; computePending later works against the
		// smaller listeners size.
		removeListener(listener);
	}

	/**
	 * The worker is destroyed outside the listeners lock. This method does not move the server to
	 * STOPPED; that happens only when adjustConnectionCount() later runs in STOPPING and finds
	 * listeners empty.
	 */
	void removeListener(DefaultServerWorker worker)
	{
		if(Trace.isOn(128)) Trace.fireTrace(128,
											  		"[JCoAPI] JCO.Server.removeListener in " + Thread.currentThread().getName());
		
		synchronized (listeners) {
			listeners.remove(worker);
		}
		worker.destroy();
	}

	// called when a connection is closed
	void removeConnection(ServerConnection conn)
	{
		synchronized (connections) {
			connections.remove(conn);
		}
	}

	/**
	 * Precondition: every worker has left listeners, otherwise group 136 is thrown. Then each
	 * valid queued request is aborted through the controller, waiters are woken, and all remaining
	 * connections are closed.
	 */
	void destroy()
	{
		if(Trace.isOn(8)) Trace.fireTrace(8,
											  	  "[JCoAPI] JCO.Server.destroy group " + this.getServerKey());
		synchronized (listeners) {
			if (listeners.size() > 0) {
					throw new JCoRuntimeException(136,
												  "JCO_ERROR_ILLEGAL_STATE",
												  "jco server can only be released if all workers are stopped [" +
												  listeners.size() + " are still running]");
			}
		}

		synchronized (requestQueue) {
			ServerConnection conn;
			while (requestQueue.size() > 0) {
				conn = this.requestQueue.remove(0);
				if (conn.isValid()) {
					// The single controller is reused for every queued request. Its conn is set
					// before abort so the abort is sent on that connection, and failures are
					// ignored so the remaining requests are still handled.
					this.controller.conn = conn;
					try {
						this.controller.abort("Request cannot be dispatched. All listeners are stopped by the application.");
					} catch (Exception ignore) {
					}
				}
			}
			// Wakes any thread still waiting in getRequest after the queue has been emptied.
			requestQueue.notifyAll();
		}

		ServerConnection conn;
		synchronized (connections) {
			while (!connections.isEmpty()) {
				// Taking from the tail avoids shifting the ArrayList; closeConnection reports
				// disconnect failures instead of throwing, so the loop always empties the list.
				conn = connections.remove(connections.size()-1);
				closeConnection(conn);
			}
		}
	}

	/**
	 * Only the next call to start is affected; a running server keeps running.
	 */
	void markDeleted()
	{
		configurationState = ConfigurationState.DELETED;
	}
	
	void markChanged()
	{
		configurationState = ConfigurationState.CHANGED;
	}

	/**
	 * Returns early on equal states so listeners are told only about real transitions. The method
	 * itself takes no lock; callers hold the request queue monitor where ordering matters.
	 */
	private void setState(JCoServerState newState)
	{
		if (state == newState)
			return;
		JCoServerState oldState = state;
		state = newState;
		fireServerStateChangeOccurred(oldState, newState);
	}

	public void addServerErrorListener(JCoServerErrorListener listener)
	{
		synchronized (serverErrorListeners) {
			serverErrorListeners.add(listener);
		}
	}

	public void addServerExceptionListener(JCoServerExceptionListener listener)
	{
		synchronized (serverExceptionListeners) {
			serverExceptionListeners.add(listener);
		}
	}

	public void addServerStateChangedListener(JCoServerStateChangedListener listener)
	{
		synchronized (serverStateChangedListeners) {
			serverStateChangedListeners.add(listener);
		}
	}

	public void removeServerErrorListener(JCoServerErrorListener listener)
	{
		synchronized (serverErrorListeners) {
			serverErrorListeners.remove(listener);
		}
	}

	public void removeServerExceptionListener(JCoServerExceptionListener listener)
	{
		synchronized (serverExceptionListeners) {
			serverExceptionListeners.remove(listener);
		}
	}

	public void removeServerStateChangedListener(JCoServerStateChangedListener listener)
	{
		synchronized (serverStateChangedListeners) {
			serverStateChangedListeners.remove(listener);
		}
	}

	/**
	 * Any JCoException from the manager's connection count query propagates; the returned count is
	 * discarded.
	 */
	public void check() throws JCoException
	{
		serverManager.getNumServerConnections(properties);
	}

	/**
	 * Inside JTS it only forces connection_count to 1 on the argument. Otherwise it requires a
	 * non-blank gwhost, gwserv and progid and range-checks the optional numeric properties. Only
	 * the first problem is reported, as a JCoRuntimeException with group 131.
	 */
	static void checkProperties(Properties serverProperties)
	{
		if (Environment.inJTS()) {
			serverProperties.setProperty("jco.server.connection_count", "1");
		} else {
			int qop;
			String value;

			// The value is assigned inside the test so the message can tell null from blank; for
			// example "  " is reported as empty.
			if (((value = serverProperties.getProperty("jco.server.gwhost")) == null)  ||
				value.trim().length() == 0)
				throw new JCoRuntimeException(131,
											  "JCO_ERROR_ILLEGAL_ARGUMENT",
											  "gateway host (jco.server.gwhost) is " + ((value==null)?"null":"empty"));

			if (((value = serverProperties.getProperty("jco.server.gwserv")) == null) ||
				value.trim().length() == 0)
				throw new JCoRuntimeException(131,
											  "JCO_ERROR_ILLEGAL_ARGUMENT",
											  "gateway service (jco.server.gwserv) is " + ((value==null)?"null":"empty"));

			if (((value = serverProperties.getProperty("jco.server.progid")) == null) ||
				value.trim().length() == 0)
				throw new JCoRuntimeException(131,
											  "JCO_ERROR_ILLEGAL_ARGUMENT",
											  "program ID (jco.server.progid) is " + ((value==null)?"null":"empty"));

			// The QOP check applies only when snc_mode is exactly "1", and values 0 through 8
			// pass.
			if ("1".equals(value = serverProperties.getProperty("jco.server.snc_mode"))) {
				if ((value = serverProperties.getProperty("jco.server.snc_qop")) != null) {
					qop = 0;
					try {
						qop = Integer.parseInt(value);
					} catch (NumberFormatException nfe) {
						throw new JCoRuntimeException(131,
													  "JCO_ERROR_ILLEGAL_ARGUMENT",
													  "SNC QOP (jco.server.snc_qop) is not a number [" + value + "]");
					}
					if (qop < 0 || qop > 8)
						throw new JCoRuntimeException(131,
													  "JCO_ERROR_ILLEGAL_ARGUMENT",
													  "SNC QOP (jco.server.snc_qop) = " + value + " is not in the valid range [1..8]");
				}
			}

			value = serverProperties.getProperty("jco.server.connection_count");
			int count = -1;
			if (value != null) {

				try {
					count = Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					throw new JCoRuntimeException(131,
												  "JCO_ERROR_ILLEGAL_ARGUMENT",
												  "connection count (jco.server.connection_count) is not a number [" + value + "]");
				}
				if (count < 0 || count > 50)
					throw new JCoRuntimeException(131,
												  "JCO_ERROR_ILLEGAL_ARGUMENT",
												  "invalid connection count (jco.server.connection_count) " +
												   value + ". Valid range is [1..50], recommended value is 2");
			}

			if ((value = serverProperties.getProperty("jco.server.max_startup_delay")) != null) {
				try {
					int maxDelay = Integer.parseInt(value);
					// Negative values are rethrown as NumberFormatException so the same catch
					// builds the error message.
					if(maxDelay < 0)
						throw new NumberFormatException("negative max startup delay is not allowed");
				} catch (NumberFormatException ex) {
					throw new JCoRuntimeException(131,
												  "JCO_ERROR_ILLEGAL_ARGUMENT",
												  "Invalid max startup delay [" + value + "]: " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Collects every problem into one comma-separated message instead of stopping at the first.
	 * The handler factory must implement exactly one of the two factory interfaces, the repository
	 * must be set, and the count must be 1 to 100. The message is traced before group 101 is
	 * thrown.
	 */
	protected void checkRuntimeConfiguration() throws JCoRuntimeException {

		StringBuilder error = new StringBuilder();

		// check handler and repository availability
		if (callHandlerFactory == null)
			error.append("call handler factory is null");
		else if (!(callHandlerFactory instanceof JCoServerFunctionHandlerFactory) &&
				 !(callHandlerFactory instanceof JCoServerRequestHandlerFactory))
			error.append("not supported type of handler factory ")
				 .append(callHandlerFactory.getClass().getName())
				 .append(" is neither JCoServerFunctionHandlerFactory nor JCoServerRequestHandlerFactory");
		else if (callHandlerFactory instanceof JCoServerFunctionHandlerFactory &&
			 	 callHandlerFactory instanceof JCoServerRequestHandlerFactory)
			error.append("not supported type of handler factory ")
				 .append(callHandlerFactory.getClass().getName())
				 .append(" implements both JCoServerFunctionHandlerFactory and JCoServerRequestHandlerFactory");

		if (repository == null) {
			if (error.length() > 0) error.append(", ");
			error.append("repository is null");
		}

		// check valid connection count
		if (this.connectionCount <= 0 || this.connectionCount > 100) {
			if (error.length() > 0) error.append(", ");
			error.append("connection count [").append(connectionCount)
				 .append("] is invalid (allowed range is [1..100])");
		}

		if(Trace.isOn(8)) {
			StringBuilder trc = new StringBuilder();
			trc.append("[JCoAPI] JCoServer.start() on ").append(getServerKey()).append(", connection count ").append(connectionCount);
			if (error.length() > 0)
				trc.append(". Unable to start the server due to wrong configuration:").append(error);
			Trace.fireTrace(8, trc.toString());
		}

		if (error.length() > 0)
			throw new JCoRuntimeException(101,
					"JCO_ERROR_CONFIGURATION",
					error.insert(0, "Unable to start the server, because of ").toString());

	}
	
	/**
	 * Under the request queue lock, start requires STOPPED. It validates the setup, refuses a
	 * second server with the same group key outside JTS, and creates the destroy-time controller
	 * once.
	 */
	public void start()
	{
		if(configurationState != ConfigurationState.VALID) {
			throw new JCoRuntimeException(181,
										  "JCO_ERROR_SERVER_DATA_INVALID",
										  getStateTrace().toString());
		}

		synchronized (getRequestQueue()) {
			if (state == JCoServerState.STOPPED) {
				checkRuntimeConfiguration();
				if (!Environment.inJTS()) {
					// The key is computed from the current properties and compared with servers
					// the manager already has.
					String serverKey = DefaultServerManager.computeGroupKey(properties);
					if(serverManager.isAvailable(serverKey)) {
						throw new JCoRuntimeException(106,
								                      "JCO_ERROR_RESOURCE",
								                      "a server with the same properties is running " + properties.toString());	
					}
					
					if (controller == null)
						this.controller = new DefaultServerWorker(this);
				}

				// STARTED must be set before start(count), because start(int) leaves its loop at
				// once while the state is STOPPED.
				setState(JCoServerState.STARTED);
				start(this.getConnectionCount());
			} else {
				throw new JCoRuntimeException(136,
											  "JCO_ERROR_ILLEGAL_STATE",
											  "JCo server is currently running. Current server state is " + state.toString());
			}
		}
	}

	/**
	 * Any state other than CHANGED is described as removed; start calls this only when the state
	 * is not VALID.
	 */
	private StringBuilder getStateTrace() {
		StringBuilder buf = new StringBuilder("Server configuration ").append(name).append(" was ");
		if(configurationState == ConfigurationState.CHANGED)
			buf.append("changed. Please get an updated instance of the server from the JCoServerFactory.");
		else 
			buf.append("removed. Check your configuration");
		if(Trace.isOn(8)) Trace.fireTrace(8, "[JCoAPI] " + buf.toString());
		return buf;
	}

	/**
	 * Creates and launches up to count workers and stops early if the server begins stopping. If
	 * the starter throws, the worker is taken out of listeners again.
	 */
	private void start(int count)
	{
		// The request queue monitor is reentrant, so calling this from start, which already holds
		// it, is allowed.
		synchronized (this.getRequestQueue()) {
			DefaultServerWorker w;
			for (int i = 0; i < count; i++) {
				if (this.state == JCoServerState.STOPPING ||
					this.state == JCoServerState.STOPPED)
					break;
				// Created through the overridable factory method; addListener runs before the
				// thread starter so the worker is counted and its connection opened even before
				// its thread runs.
				w = this.createServerWorkerInstance();
				w.stopping = false;
				addListener(w);
				try {
					runnableStarter.start(w);
				} catch(Exception ex) {
					fireServerExceptionOccurred(null, null, ex);
					releaseListener(w);
				} catch(Error err) {
					fireServerErrorOccurred(null, null, err);
					releaseListener(w);
				}
			}
		}
	}

	/**
	 * Marks as many workers as the configured count and wakes them, then sets STOPPING. STOPPED is
	 * reached later in adjustConnectionCount once listeners is empty; a second call before then
	 * throws group 136.
	 */
	public void stop()
	{
		if(Trace.isOn(8)) Trace.fireTrace(8,
											  	  "[JCoAPI] JCoServer.stop() on " + getServerKey());

		synchronized (this.getRequestQueue()) {
			if (this.state == JCoServerState.STOPPED ||
				this.state == JCoServerState.STOPPING) {
				throw new JCoRuntimeException(136,
											  "JCO_ERROR_ILLEGAL_STATE",
											  "JCo server is already stopped or wasn't started");
			}
			stop(this.getConnectionCount());
			setState(JCoServerState.STOPPING);
		}
	}

	/**
	 * Walks listeners in order, marking workers that are not yet stopping; already stopping ones
	 * do not use up count. Example: [A stopping, B, C] with count 1 marks only B. Waiters are
	 * woken after both locks are released.
	 */
	private void stop(int count)
	{
		synchronized (this.getRequestQueue()) {
			synchronized (listeners) {
				for (int idx = 0; idx < listeners.size() && count > 0; idx++) {
					DefaultServerWorker worker = this.listeners.get(idx);
					if (!worker.stopping) {
						worker.stopping = true;
						count--;
					}
				}
			}
		}
		this.requestQueue.notifyAllListeners();
	}

	/**
	 * Range 1 to 100. diff is old minus new: a positive diff stops that many workers and a
	 * negative one starts that many. Example: 2 to 5 gives diff -3 and start(3), which does
	 * nothing while the state is STOPPED or STOPPING. The new count is stored last.
	 */
	public void setConnectionCount(int count)
	{
		if (count <= 0 || count > 100)
			throw new JCoRuntimeException(131,
										  "JCO_ERROR_ILLEGAL_ARGUMENT",
										  "only values between 1 and 100 are allowed in JCoServer.setConnectionCount(), passed value " + count);
		if(Trace.isOn(64)) Trace.fireTrace(64,
				                                "[JCoAPI] JCoServer.setConnectionCount(" + count + ")");

		int diff = connectionCount - count;
		if (state != JCoServerState.STOPPED ||
			state != JCoServerState.STOPPING) {
			if (diff > 0)
				stop(diff);
			else if (diff < 0)
				start(-diff);
		}
		this.connectionCount = count;
	}

	/**
	 * Only traces; no resources are freed here.
	 */
	public void release()
	{
		if(Trace.isOn(8)) Trace.fireTrace(8, "[JCoAPI] JCoServer.release on " + getServerKey());
	}

	public int getActualConnectionCount()
	{
		return connectionCount;
	}

	/**
	 * Returns the held Properties object itself, so callers that change it change the server's
	 * configuration.
	 */
	Properties getProperties()
	{
		return properties;
	}

	public boolean getTrace()
	{
		String value = properties.getProperty("jco.server.trace");
		// Only the value "1" counts as enabled.
		return value != null && value.equals("1");
	}

	public void setTrace(boolean trace)
	{
		if(Trace.isOn(128)) Trace.fireTrace(128,
											  	   "[JCoAPI] DefaultServer.setTrace("+trace+"), current state " + getTrace());
		// Returns early so the middleware group is not reinitialized when nothing changes.
		if (getTrace() == trace)
			return;

		properties.setProperty("jco.server.trace", trace?"1":"0");
		connParams = mwServerGroup.initialize(properties);
	}

	/**
	 * The value -255 means "not resolved, use the middleware default". Any other negative value,
	 * as the initial -1, makes the property be parsed; if it is missing, unparsable or negative,
	 * the cached value goes back to -255.
	 */
	private int getMaxStartupDelay()
	{
		if (maxStartupDelay == -255) {
			return middleware.getMaxStartupDelay();
		} else if (maxStartupDelay < 0) {
			String value = properties.getProperty("jco.server.max_startup_delay");
			if (value != null) {
				try {
					// A parsed 0 is a valid cached value and caps the backoff in openConnection at
					// 0 seconds.
					this.maxStartupDelay = Integer.parseInt(value);
				} catch (Exception ex) {
					if(Trace.isOn(4, true)) Trace.fireTrace(4,
							              "[JCoAPI] JCoServer.getMaxStartupDelay: Value of property jco.server.max_startup_delay not an integer.");
					// Reset to -1 so the check below turns it into -255. Example: "abc" gives -1,
					// then -255, and the middleware default from then on; "30" is cached as 30.
					maxStartupDelay = -1;
				}
			}
			if (this.maxStartupDelay < 0) {
				maxStartupDelay = -255;
				return middleware.getMaxStartupDelay();
			}
		}
		return this.maxStartupDelay;
	}

	/**
	 * Appends the connection and wakes one worker waiting in getRequest.
	 */
	void dispatch(ServerConnection conn)
	{
		requestQueue.addRequest(conn);
	}

	/**
	 * Connections with a session id are not counted as available, so each busy session asks for
	 * another connection. delta = listeners - stateless connections - pending, and pending absorbs
	 * delta so only new demand is returned. Example: 3 listeners, 2 connections with 1 stateful,
	 * pending 0 give delta 2 and pending 2; a repeat call then gives 3-1-2 = 0.
	 */
	private int computePending()
	{
		int delta;
		synchronized(connections)
		{
			int stateful = 0;
			for (ServerConnection syncConn : connections)
				if (syncConn.getSessionId() != null)
					stateful++;

			delta = listeners.size() - (connections.size() - stateful);
			delta -= pendingConnectionsCount;
			pendingConnectionsCount += delta;
		}
		return delta;
	}

	/**
	 * Subtracts delta. Callers pass 1 when a connection opened or an expected one is abandoned, -1
	 * to expect one more, and on the delay gate the same delta to undo the earlier change.
	 */
	private void updatePending(int delta)
	{
		synchronized(connections)
		{
			pendingConnectionsCount -= delta;
		}
	}
	
	/**
	 * In STOPPING it only checks whether the last worker is gone and, if so, releases the server
	 * from the manager and sets STOPPED. Otherwise it honors the startup delay, then opens or
	 * closes connections to match computePending. Exceptions are only traced.
	 */
	void adjustConnectionCount()
	{
		if (state == JCoServerState.STOPPING) {
			// try deactivate server
			synchronized(requestQueue) {
				synchronized(listeners) {
					if(listeners.size() != 0) {
						return;
					}
					
					((DefaultServerManager) jcoRuntime.getJCoServerFactoryInstance()).releaseServer(this);
					setState(JCoServerState.STOPPED);
				}
			}
			return;
		}

		long now = System.currentTimeMillis();
		
		// startupDelay is in seconds; with 4 nothing is adjusted until 4000 ms after
		// lastRegisterTime.
		if (now < lastRegisterTime + (startupDelay * 1000)) {
			return;
		}
		
		try {
			int delta = computePending();
			if (delta != 0) {
				adjustConnectionCount(delta);
			}
		} catch (Exception ex) {
			if(Trace.isOn(4)) Trace.fireTrace(4,
					                                    "[JCoAPI] exception in adjustConnectionCount", ex);
		}
	}

	/**
	 * Inside the delay window the change is handed back to pending so that a later computePending
	 * finds the demand again.
	 */
	private void adjustConnectionCount(int delta)
	{
		if (delta == 0)
			return;

		long now = System.currentTimeMillis();
		if (now < lastRegisterTime + (startupDelay * 1000)) {
			updatePending(delta);
			return;
		}
		// Stamped before opening, so a backoff started by a failure in this pass is measured from
		// this attempt.
		lastRegisterTime = now;

		if (delta > 0) {
			ServerConnection conn = null;

			// Each valid connection joins the list and takes one off pending, and the first one
			// moves STARTED or DEAD to ALIVE. A failure with a backoff now set ends the loop; a
			// failure without a backoff gives up only that one connection.
			for (int i=0; i < delta; i++) {
				conn = this.openConnection();
				if (conn.isValid()) {
					synchronized (connections) {
						connections.add(conn);
						updatePending(1);
					}
					if (this.state == JCoServerState.STARTED ||
						this.state == JCoServerState.DEAD)
						setState(JCoServerState.ALIVE);
				} else if (this.startupDelay > 0) {
					// Gives back the attempts not made. Example: delta 3 with the second open
					// failing under backoff gives i = 1 and updatePending(2); together with the
					// earlier success this takes back all 3.
					updatePending(delta - i);
					break;
				} else {
					updatePending(1);
				}
			}
		} else { // delta < 0
			ServerConnection conn = null;

			while (delta < 0) {
				// the request queue first, as everywhere else: getFreeConnection looks into it
				synchronized (requestQueue) {
					synchronized (connections) {
						conn = getFreeConnection(true);
					}
				}
				if (conn != null) {
					synchronized (connections) {
						closeConnection(conn);
						updatePending(-1);
						delta++;
					}
				}
				else {
					// delta is negative here, so pending rises by the closes still owed; with
					// delta -2 and no free connection, pending goes up by 2.
					updatePending(delta);
					if(Trace.isOn(4)) Trace.fireTrace(4,
                                                                "[JCoAPI] Server group: cannot find free handle to disconnect");
					break;
				}
			}
		}
	}

	/**
	 * The caller must hold the connections lock. The first connection in list order that passes
	 * the state bit test, has no session and is not queued is returned, and is removed through the
	 * iterator when remove is true.
	 */
	private ServerConnection getFreeConnection(boolean remove)
	{
		ServerConnection conn = null;

		for (Iterator<ServerConnection> it = connections.iterator(); it.hasNext();) {
			conn = it.next();
			// if connection is not in use, stateless and not queued, then return
			if ((conn.state & 4) == 0 &&
				conn.getSessionId() == null &&
				requestQueue.indexOf(conn) == -1) {
				if(remove) it.remove();
				return conn;
			}
		}
		
		return null;
	}

	/**
	 * Disconnect failures go to the exception listeners instead of propagating, so callers can
	 * continue closing others.
	 */
	private void closeConnection(ServerConnection conn)
	{
		try {
			conn.disconnect();
		} catch (Exception ex) {
			fireServerExceptionOccurred(null, conn, ex);
		}
	}

	/**
	 * Returns the connection object even when accept failed, and callers check isValid. A
	 * successful accept clears the startup backoff.
	 */
	private ServerConnection openConnection()
	{
		String lastErrorMsg = null;
		ServerConnection conn = null;
		try {
			conn = new ServerConnection(this);
			conn.accept();
			startupDelay = 0;

		} catch (JCoException e) {
			JCoException ex = e;
			// Group 101, which the message treats as wrong settings, stops one worker, reports a
			// rewritten exception and moves the server to STOPPING.
			switch (ex.getGroup()) {
				case 101:
					String message = "Server startup failed at " + new Date() + "." + JCoRuntime.CRLF +
							 	     "This is caused by erroneous server settings. Server will be stopped." + JCoRuntime.CRLF +
							 	     ex.getMessage();
					if (Trace.isOn(4))
						Trace.fireTrace(1, "[JCoAPI] " + message);
					// Marks only one worker; the rest are left to the STOPPING transition and
					// later stop calls.
					stop(1);
					ex = new JCoException(ex.getGroup(), ex.getKey(), message);
					fireServerExceptionOccurred(null, conn, ex);
					if (state != JCoServerState.STOPPED &&
						state != JCoServerState.STOPPING)
						setState(JCoServerState.STOPPING);
					break;

				case 129:
					ex = new JCoException(ex.getGroup(), ex.getKey(),
										  "Server startup failed at " + new Date() + "." +
										  JCoRuntime.CRLF +
										  "This is caused by either a) erroneous server settings, b) the backend system has been shutdown, " +
										  "c) network problems." +
										  (startupDelay == 0 ? "" : " Will try next startup in " + startupDelay + " seconds.") + JCoRuntime.CRLF +
										  ex.getMessage(), ex);
					fireServerExceptionOccurred(null, conn, ex);

					synchronized (connections) {
						// Backoff goes 0 to 1 and then doubles, capped. Example with a cap of 60:
						// 1, 2, 4, 8, 16, 32, 60. The cap found is stored in maxStartupDelay, so a
						// middleware default is cached from then on.
						startupDelay = startupDelay == 0 ? 1 : startupDelay * 2;
						maxStartupDelay = getMaxStartupDelay();
						if (startupDelay > maxStartupDelay)
							startupDelay = maxStartupDelay;
					}

					// DEAD is entered only from STARTED or ALIVE, so STOPPING is not overwritten.
					if (state == JCoServerState.STARTED ||
						state == JCoServerState.ALIVE)
						setState(JCoServerState.DEAD);
					break;

				// Other groups reset the backoff so the next adjustment is not delayed.
				default:
					startupDelay = 0;
					fireServerExceptionOccurred(null, conn, ex);
			}
			// Feeds the trace in the finally block.
			lastErrorMsg = new StringBuffer(ex.getKey()).append(": ").append(ex.getMessage()).toString();
		} catch (Exception ex) {
			startupDelay = 0;
			fireServerExceptionOccurred(null, conn, ex);
			lastErrorMsg = ex.toString();
		} catch (Error err) {
			startupDelay = 0;
			fireServerErrorOccurred(null, conn, err);
			lastErrorMsg = err.toString();
		} finally {
			if (lastErrorMsg != null && Trace.isOn(4)) {
				Trace.fireTrace(4, "[JCoApi] JCoServer open connection failed: " + lastErrorMsg);
			}
		}
		return conn;
	}

	final void processQueuedRequests()
	{
		requestQueue.processQueuedRequest();
	}

	/**
	 * True while at least one connection is open.
	 */
	boolean isAlive()
	{
		synchronized (connections) {
			return connections.size() > 0;
		}
	}

	public JCoServerState getState() {
		return state;
	}

	/**
	 * Copies the list under the lock, then gathers data outside it so slow collection does not
	 * block connection changes.
	 */
	void getMonitoredData(List<MonitoredConnectionData> monitoredData)
	{
		ServerConnection[] conns;

		synchronized(connections) {
			conns = new ServerConnection[connections.size()];
			conns = connections.toArray(conns);
		}
		for (int i = 0; i < conns.length; i++) {
			ServerConnection conn = conns[i];
			monitoredData.add(conn.getMonitoredData());
		}
	}

	/**
	 * Live view for monitoring that delegates each query to the enclosing server; nothing is
	 * cached.
	 */
	final class ServerMonitor implements JCoServerMonitor
	{
		public int getCurrentConnectionCount()
		{
			return DefaultServer.this.getCurrentConnectionCount();
		}

		public int getMaximumUsedServerThreadCount() {
			return DefaultServer.this.getMaxUsedServerRunnableCount();
		}

		public int getServerThreadCount() {
			return DefaultServer.this.getServeRunnableCount();
		}

		public int getCurrentServerThreadCount() {
			return DefaultServer.this.getCurrentServerRunnableCount();
		}

		public int getUsedServerThreadCount()
		{
			return DefaultServer.this.getRequestQueue().getUsedThreadCount();
		}

		public int getStatelessConnectionCount()
		{
			// Returns the configured connection count from the enclosing server.
			return DefaultServer.this.getConnectionCount();
		}

		public List<? extends JCoConnectionData> getConnectionsData() {
			List<MonitoredConnectionData> monitoredData = new ArrayList<MonitoredConnectionData>();
			DefaultServer.this.getMonitoredData(monitoredData);
			return monitoredData;
		}

		public JCoServerState getState() {
			return DefaultServer.this.getState();
		}
	}

	/**
	 * Created lazily under this object's lock so concurrent callers share one instance.
	 */
	public JCoServerMonitor getMonitor()
	{
		synchronized(this)
		{
			if (this.monitor == null) {
				monitor = new ServerMonitor();
			}
			return this.monitor;
		}
	}

	/**
	 * The unsynchronized size check skips locking when nobody listens. "[GENERAL]" stands in for
	 * the connection id when none is given, and the context is null without a worker. Throwables
	 * from a listener are traced so the others still run.
	 */
	protected void fireServerExceptionOccurred(DefaultServerWorker worker, ServerConnection conn, Exception exception)
	{
		if (serverExceptionListeners.size() > 0) {
			synchronized(serverExceptionListeners) {
				String connID = conn != null ? conn.getConnectionId() : "[GENERAL]";
				for (int i=0; i < serverExceptionListeners.size(); i++) {
					JCoServerExceptionListener listener = serverExceptionListeners.get(i);
					try {
						listener.serverExceptionOccurred(this,
														 connID,
														 worker != null ? worker.getContext() : null,
														 exception);
					} catch (Throwable th) {
						Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverExceptionOccurred", th);
					}
				}
			}
		}
	}

	protected void fireServerErrorOccurred(DefaultServerWorker worker, ServerConnection conn, Error error)
	{
		if (serverErrorListeners.size() > 0) {
			synchronized(serverErrorListeners) {
				String connID = conn != null ? conn.getConnectionId() : "[GENERAL]";
				for (int i=0; i < serverErrorListeners.size(); i++) {
					JCoServerErrorListener listener = serverErrorListeners.get(i);
					try {
						listener.serverErrorOccurred(this, connID, worker != null ? worker.getContext() : null, error);
					} catch (Throwable th) {
						Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverErrorOccurred", th);
					}
				}
			}
		}
	}

	/**
	 * The outer catch keeps any throwable from reaching setState and its callers.
	 */
	protected void fireServerStateChangeOccurred(JCoServerState oldState, JCoServerState newState)
	{
		try {
			if (serverStateChangedListeners.size() > 0) {
				synchronized(serverStateChangedListeners) {
					for (int i=0; i < serverStateChangedListeners.size(); i++) {
						JCoServerStateChangedListener listener = serverStateChangedListeners.get(i);
						try {
							listener.serverStateChangeOccurred(this, oldState, newState);
						} catch (Throwable th) {
							Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverStateChangeOccurred", th);
						}
					}
				}
			}
		} catch (Throwable th) {
			Trace.fireTraceCritical("throwable in fireServerStateChangeOccurred", th);
		}
	}

	/**
	 * start(int) creates every worker through this method, so a subclass can override it to supply
	 * its own worker type.
	 */
	protected DefaultServerWorker createServerWorkerInstance()
	{
		return new DefaultServerWorker(this);
	}

	public JCoServerCallHandlerFactory getCallHandlerFactory() {
		return callHandlerFactory;
	}

	public JCoServerThreadStarter getServerThreadStarter() 
	{
		return runnableStarter;
	}

	public JCoServerSecurityHandler getSecurityHandler() 
	{
		return securityHandler;
	}

	public JCoServerTIDHandler getTIDHandler()
	{
		return tidManager;
	}

	/**
	 * Assigns the call handler factory for the JCo server.
	 *
	 * @param callHandlerFactory call handler factory
	 */
	public void setCallHandlerFactory(JCoServerCallHandlerFactory callHandlerFactory) {
		this.callHandlerFactory = callHandlerFactory;
	}

	public void setRepository(JCoRepository repository) {
		this.repository = repository;
	}

	public JCoRepository getRepository() {
		return repository;
	}

	/**
	 * Assigns the thread starter for the JCo server.
	 *
	 * @param starter server thread starter
	 */
	public void setServerThreadStarter(JCoServerThreadStarter starter) 
	{
		this.runnableStarter = starter;
	}
	
	/**
	 * Assigns the security manager for the JCo server.
	 *
	 * @param securityManager security handler
	 */
	public void setSecurityHandler(JCoServerSecurityHandler securityManager)
	{
		this.securityHandler = securityManager;
	}
	
	/**
	 * Assigns the tid handler for the JCo server.
	 *
	 * @param tidManager tid handler
	 */
	public void setTIDHandler(JCoServerTIDHandler tidManager)
	{
		this.tidManager = tidManager;
	}

	public DefaultThroughput getThroughput() 
	{
		return throughput;
	}

	public void removeThroughput()
	{
		setThroughput(null);
	}
	
	/**
	 * A null argument passes the cast and clears the throughput, which is how removeThroughput
	 * works; other implementations throw group 131. The value is then set on each open connection.
	 */
	public void setThroughput(JCoThroughput throughput)
	{
		try {
			this.throughput = (DefaultThroughput)throughput;
		} catch (ClassCastException e) {
			throw new JCoRuntimeException(131,
										  "JCO_ERROR_ILLEGAL_ARGUMENT",
										  "Illegal instance passed to setThroughput - use JCo.createThroughput()");
		}

		synchronized(connections)
		{
			for(Iterator<ServerConnection> it = connections.iterator(); it.hasNext() ; )
			{
				ServerConnection conn = it.next();
				conn.setThroughput(this.throughput);
			}
		}
	}
}
