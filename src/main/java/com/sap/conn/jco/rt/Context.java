package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.JCoSessionReference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A context represents a sequence of function calls that should be executed
 * on one and the same server connection.<br>
 * <br>
 *
 * Sequences may be started for a single destination or for all destinations.
 * For nested sequences the context remembers the level of nesting. In this case
 * only the last "end" of a sequence will lead to freeing the connection to the backend.
 *
 * @see JCoContext
 */
public class Context extends JCoContext
{
  /**
   * STATEFUL keeps one connection per destination for the sequence; STATELESS takes a pooled
   * connection per call.
   */
  enum ContextState { STATEFUL,  STATELESS };

  private Object monitor = new Object();

  private String currentThreadName; // needed for better error messages
  private long currentThreadId;
  private boolean stateBusy = false;
  protected Map<String, DestinationEntry>        connToDest = null;
  /**
   * Nesting depth of begin/end calls made for all destinations; values above 0 make every
   * destination stateful.
   */
  protected int allDestionationsStatefulMode = 0;

  protected JCoSessionReference sessionRef;

  protected String scopeType;

  String sessionID;

  /**
   * Both stamps start at the construction time.
   */
  long firstAccess, lastAccess; // timestamps of the first and the last access to this context

  protected Context()
  {
    connToDest  = new HashMap<String, DestinationEntry>();
    firstAccess = 
    lastAccess  = System.currentTimeMillis();
  }
  
  void setSessionReference(JCoSessionReference sessionRef, String scopeType)
  {
    // A trace entry is written only when an existing reference with a different ID is replaced.
    // The new reference must be non-null, since its ID is read.
    if (this.sessionRef != null                                                                                   &&
        this.sessionRef.getID().equals(sessionRef.getID()) == false &&
        Trace.isOn(4, true))
    {
      StringBuilder sb = new StringBuilder(100);
      sb.append("[JCoAPI] JCoContext: Switching session from session id [").append(this.sessionRef.getID()).append("] scopeType [").append(this.scopeType).
         append("] to session id [").append(sessionRef.getID()).append("] scopeType [").append(scopeType).append("]");
      Trace.fireTrace(4, sb.toString());
    }
    this.sessionRef = sessionRef;
    this.sessionID  = sessionRef.getID();
    this.scopeType  = scopeType;
  }

  JCoSessionReference getSessionReference()
  {
    return sessionRef;
  }

  String getSessionID()
  {
    return sessionID;
  }

  void removeSessionReference()
  {
    sessionRef = null;
  }
  
  void setLastAccess(long timestamp)
  {
    lastAccess = timestamp;
  }
  
  /**
   * returns the default state value
   */
  ContextState getDefaultState()
  {
    return ContextState.STATELESS;
  }

   /**
   * Returns a connection to the backend to execute a function call.
   * The state of the connection depends on the state of the context
   * and of the destination.
   *
   * @param destination the server destination to get the connection for
   * @return the allocated client connection
   */
  ClientConnection getConnection(InternalDestination destination) throws JCoException
  {
    ContextState   state = ContextState.STATEFUL;
    DestinationEntry destEntry = connToDest.get(destination.getDestinationID()); // find out whether this destination is in the stateful mode
    ClientConnection client = null;

    // if not all destinations are in the stateful mode right now
    if (allDestionationsStatefulMode <= 0)
    {
      state = getDefaultState();

      // when the default of this context is stateless and
      // the destination is in the stateful mode at the moment,
      // we should go to the stateful mode as well
      if (state == ContextState.STATELESS && destEntry != null)
        state = ContextState.STATEFUL;
    }

    if (Trace.isOn(64))
    { // prepare destination and general states for debug output
      ContextState destState = null, generalState = null;
      if (destEntry != null)
        destState = ContextState.STATEFUL;
      else if (allDestionationsStatefulMode > 0)
        generalState = ContextState.STATEFUL;

      Trace.fireTrace(64, "[JCoAPI] Context.getConnection on destination " + destination.getDestinationName() + " (state: destination = " +
                        (destState     == null ? "null" : destState.toString())    + ", general = " +
                        (generalState  == null ? "null" : generalState.toString()) + ", default = " +
                        getDefaultState().toString() + ")");
    }


    if (state == ContextState.STATEFUL)
    {
      boolean exceptionThrown = true;

      // The busy flag is set under the monitor. A second thread reaching this point throws
      // JCO_ERROR_CONCURRENT_CALL instead of sharing the stateful connection.
      synchronized (monitor)
      {
        checkBusy(true, true);        // use the connection
      }
      try
      {
        if (destEntry == null)
        { // if destination entry doesn't exist currently add one
          // A stateful call without a prior begin creates an entry with counter 1, so the
          // connection is kept until a matching end or reset.
          destEntry = new DestinationEntry();
          connToDest.put(destination.getDestinationID(),            destEntry);
        }

        // now we definitely have destEntry and maybe will get a connection soon
        if (destEntry.conn == null)
        { // no client has been found - we should create a new one and put it into the cache
          client = ConnectionManager.getConnectionManager().getClient(destination, false);
          // The connection is tagged with the session so it can be tied back to it. Without a
          // session reference, a placeholder text is used.
          client.sessionId   = sessionRef != null ? sessionRef.getID() :  "Invalid session ID [no session reference provider]";
          destEntry.conn     = client;

          if (Trace.isOn(64))
          {
            StringBuilder sb = new StringBuilder(100);
            sb.append("[JCoAPI] Context.getConnection on destination ").append(destination.getDestinationName());
            sb.append(" nothing found in the context - got client from ConnectionManager [").append(client.getConnectionHandle());
            if (client.attributes != null)
              sb.append("|").append(client.getConversationID());
            sb.append("]");
            Trace.fireTrace(64, sb.toString());
          }
        }
        else
        { // take this client
          client = destEntry.conn;

          if (Trace.isOn(64))
          {
            StringBuilder sb = new StringBuilder(100);
            sb.append("[JCoAPI] Context.getConnection on destination ").append(destination.getDestinationName());
            sb.append(" found client in the context connections [").append(client.getConnectionHandle());
            if (client.attributes != null)
              sb.append("|").append(client.getConversationID());
            sb.append("]");
            Trace.fireTrace(64, sb.toString());
          }
        }
        // Only when acquisition fails is the busy flag cleared here; on success it stays set until
        // releaseConnection.
        exceptionThrown = false;
      }
      finally
      {
        if (exceptionThrown)
        {
          synchronized (monitor)
          {
            stateBusy = false; // release the connection
          }
        }
      }
    }
    else // STATELESS
    {
      client = ConnectionManager.getConnectionManager().getClient(destination, false);
    }

    client.throughput = destination.getThroughput();

    //return the client to be used
    return client;
  }

  /**
   * Releases (or not) a given client connection depending on the state of
   * this context and of the given destination.
   *
   * If the destination is null, then no stateful-stateless decision could be made
   * and the connection is put back to the related connection pool.
   *
   * @param client an instance returned from getConnection method.
   *               MAY BE NULL!!!
   */
  void releaseConnection(InternalDestination destination, ClientConnection client) throws JCoException
  {
    ContextState   state = null;
    if (Trace.isOn(64))
    {
      StringBuilder sb = new StringBuilder(100);
      sb.append("[JCoAPI] Context.releaseConnection on destination ").append(destination == null 
                                                                              ? "null" 
                                                                              : destination.getDestinationName()).append(" [");
      if (client != null)
      {
        sb.append(client.getConnectionHandle());
        if (client.attributes != null)
          sb.append("|").append(client.getConversationID());
      }
      else
        sb.append("not allocated");
      sb.append("]");
      Trace.fireTrace(64, sb.toString());
    }

    synchronized (monitor)
    {
      stateBusy = false;    // release connection use flag
    }

    // release the client
    if (client == null)
      return;   // nothing to be released.

    // The throughput is cleared, matching getConnection, which set it for the duration of one
    // call.
    client.throughput = null; // remove throughput from connection

    // if the destination is'nt there, put the connection back to the pool
    if (destination == null)
    {
      ConnectionManager.getConnectionManager().releaseClient(client);
      return;
    }

    DestinationEntry destEntry = connToDest.get(destination.getDestinationID()); // find out whether this destination is in the stateful mode

    // if destination entry exists,
    if (destEntry != null)
      state = ContextState.STATEFUL;
    else if (allDestionationsStatefulMode > 0)
      state = ContextState.STATEFUL;
    else
      state = getDefaultState();

    // Partner types E and R are never kept in the context. Like dead connections, they drop the
    // stored entry and go back to the manager.
    char partnerType = destination.getAttributes().getPartnerType();
    boolean isExtern = partnerType == 'E' || partnerType == 'R';

    // a living non-external client is kept in the context or returned to the pool
    if (!isExtern && client.isAlive())
    { // return the client back to the connection pool - it may be used again later
      // A living stateful connection stays in destEntry for the next call of the sequence.
      if (state == ContextState.STATELESS)
        ConnectionManager.getConnectionManager().releaseClient(client);
      return;
    }
    // clear recorded client connection
    if (destEntry != null)
      destEntry.conn = null;

    ConnectionManager.getConnectionManager().releaseClient(client);
  }

  /**
   * Releases all client connections held by this context
   * and clears the destination entries.
   *
   * NOTE: does _not_ call reset() method
   */
  protected void closeConnections() throws JCoException
  {
    if (connToDest.isEmpty())
      return;

    String  destKey = null;
    DestinationEntry destEntry = null;
    JCoException exception = null;
    ConnectionManager connManager = ConnectionManager.getConnectionManager();

    // Each release failure is traced and merged into one exception, keeping the group and key of
    // the latest failure, so all destinations are released before it is thrown.
    for (Iterator<String> it = connToDest.keySet().iterator(); it.hasNext();)
    {
      destKey = it.next();
      try
      {
        destEntry = connToDest.get(destKey);
        // release the client associated with this destination
        if (destEntry.conn != null)
          connManager.releaseClient(destEntry.conn);
      }
      catch (JCoException ex) // catch exceptions and make it logged - all other operations must not be broken
      { // update exception entry to have meaningfull information
        Trace.fireTraceCritical("Exception while releasing connections for destination " + destKey, ex);
        if (exception != null)
        {
          exception = new JCoException(ex.getGroup(),
                                       ex.getKey(),
                                       exception.getMessage() + JCoRuntime.CRLF + ex.getMessage());
        }
        else
        {
          exception = ex;
        }
      }
    }

    // clear destination entry info
    connToDest.clear();

    if (exception != null)
      throw exception;
  }


  /**
   * Clears the busy flag and all stateful state regardless of nesting. Release errors are only
   * traced, not thrown.
   */
  void reset()
  {
    stateBusy = false;

    // check if the context is used at the moment
    // if it isn't, return immediatly
    if (connToDest.isEmpty())
      return;

    if (Trace.isOn(64))
      if (Trace.isOn(32))
        Trace.fireTrace(32,  "[JCoCallStack] reset context -> close connections/remove destination states", true);
      else
        Trace.fireTrace(64, "[JCoAPI] reset context -> close connections/remove destination states");


    // release all connections held by the context
    try
    {
      closeConnections();
    }
    catch (Exception ex)
    {
      Trace.fireTraceCritical(ex.toString());
    }

    allDestionationsStatefulMode = 0;
  }

  /**
   * begins a group of calls that have to be executed on the same server
   * session when they belong to the same context.
   * If called for a context, that has already been marked with this mark for
   * the given destination, then a nested group is initiated. The corresponding
   * 'end' call will not lead to combining the calls into a group. This logical group will
   * take place on the 'last' 'end' call for the same destination on the same context.
   *
   * @param destination the destination to be used for the group calls, or null for all destinations
   */
  protected void beginSequence(InternalDestination destination)
  {
    DestinationEntry destEntry = null;

    synchronized (monitor)
    {
      // The session is notified only on the transition from no stateful scope to the first one.
      if (!isInTx() && sessionRef != null)
      {
        try
        {
          if (Trace.isOn(64))
            Trace.fireTrace(64, "[JCoAPI] Started context for session " + sessionRef.getID());

          sessionRef.contextStarted();
        }
        catch (RuntimeException re)
        {
          Trace.fireTrace(2, "Exception in contextStarted()", re);
          throw re;
        }
        catch (Error e)
        {
          Trace.fireTrace(2, "Error in contextStarted()", e);
          throw e;
        }
      }

      // if the destination is null, increase the session wide counter
      if (destination == null)
          allDestionationsStatefulMode++;
      else // update the entry
      {
        destEntry = connToDest.get(destination.getDestinationID());
        if (destEntry == null)
        {
          // A new entry starts at 1, so the first begin needs no increment.
          destEntry = new DestinationEntry(); // state counter initiated to 1
          connToDest.put(destination.getDestinationID(), destEntry);
        }
        else
          destEntry.stateCounter++;   // increment destination state
      }

      if (Trace.isOn(64))
      {
        StringBuilder sb = new StringBuilder(200);
        sb.append("[JCoAPI] JCoContext.begin/beginSequence on ");
        if (destination == null)
          sb.append("all destinations");
        else
          sb.append(destination.getDestinationName()).append(" (").append(destination.getDestinationID()).append(")  destination");
        if (sessionRef != null)
          sb.append(" on the context with id ").append(sessionRef.getID());
        else
          sb.append(" on context without id");
        sb.append(" current state counter ");
        if (destination == null)
          sb.append(allDestionationsStatefulMode);
        else if (destEntry != null)
          sb.append(destEntry.stateCounter);
        else
          sb.append(" error (destination entry was not found)");
        Trace.fireTrace(64, sb.toString());
      }
      // Runs without setting the busy flag or throwing; it only traces use by another thread.
      checkBusy(false, false);    // we'd need the context and not connection usage flag
    }
  }

  /**
   * ends the groupping of calls into a sequence.
   *
   * @param destination reference to the destination to be used to get the connection and
   *        server session to execute this call.
   */
  protected void endSequence(InternalDestination destination) throws JCoException
  {
    DestinationEntry destEntry = null;
    // isInTx is read before the counters change, so contextFinished fires only on the transition
    // from stateful to not stateful.
    boolean wasInTx = isInTx();

    synchronized (monitor)
    {

      if (destination == null)
      {
        // An unmatched end can drive the counter negative, so it is reset to 0 after closing.
        allDestionationsStatefulMode--;
        if (allDestionationsStatefulMode <= 0)
        {
          closeConnections();
          allDestionationsStatefulMode = 0;
        }
      }
      else // update the counter and, maybe, release the connection
      {
        destEntry = connToDest.get(destination.getDestinationID());
        // An end for a destination without an entry is ignored, apart from the trace.
        if (destEntry != null) // destination has been put into the stateful mode
        {
          destEntry.stateCounter--;
          if (destEntry.stateCounter <= 0)             // no more nested states, close the connection and remove the entry from the map
          {
            if (destEntry.conn != null)
              ConnectionManager.getConnectionManager().releaseClient(destEntry.conn);
            connToDest.remove(destination.getDestinationID());
          }
        }
      }

      if (wasInTx && !isInTx() && sessionRef != null)
      {
        // the context is no longer in use, so the session reference
        // is notified that the context has finished
        if (Trace.isOn(64))
          Trace.fireTrace(64, "[JCoAPI] Finished context for session " + sessionRef.getID());

        sessionRef.contextFinished();
      }
      if (Trace.isOn(64))
      {
        StringBuilder sb = new StringBuilder(200);
        sb.append("[JCoAPI] JCoContext.end/endSequence on ");
        if (destination == null)
          sb.append("all destinations");
        else
          sb.append(destination.getDestinationName()).append(" (").append(destination.getDestinationID());
        sb.append(") destination");
        if (sessionRef != null)
          sb.append(" on the context with id ").append(sessionRef.getID());
        else
          sb.append(" on context without id");
        sb.append(" current state counter ");
        if (destination == null)
          sb.append(allDestionationsStatefulMode);
        else if (destEntry != null)
          sb.append(destEntry.stateCounter);
        else
          sb.append("error - destination wasn't stateful");
        Trace.fireTrace(64, sb.toString());
      }

      checkBusy(false,false);   // only check if the context is in use...
    }
  }

  /**
   * Returns whether this context is currently in a stateful scope.
   */
  boolean isInTx()
  {
    // Stateful if any destination has an entry or a begin for all destinations is still open.
    boolean inTx = !connToDest.isEmpty() ||  allDestionationsStatefulMode > 0;
    if (Trace.isOn(32))
    {
      StringBuilder sb = new StringBuilder(200);
      sb.append("[JCoAPI] Context.isInTx() returns ").append(inTx).append(" conn map is");
      if(!connToDest.isEmpty())
          sb.append(" not");
      sb.append(" empty and general state counter is ").append(allDestionationsStatefulMode);
      Trace.fireTrace(32, sb.toString());
    }
    return inTx;
  }
  /**
   * Returns whether this context is currently in a stateful scope for the given destination.
   */
  boolean isInTx(InternalDestination destination)
  {
    return connToDest.containsKey(destination.getDestinationID());
  }

  /*
   * Check if the context is used from another thread
   *
   * @param setBusy        whether set the busy flag
   * @param throwException whether to throw an exception if the context is used by another thread
   */
  private void checkBusy(boolean setBusy, boolean throwException) throws JCoRuntimeException
  {
    // Another thread holding the flag is reported. The owning thread may re-enter, and the flag is
    // taken only when it is free or already owned.
    if (stateBusy && currentThreadId != Thread.currentThread().getId())
    {
      StringBuilder sb = new StringBuilder(200);
      sb.append("The context ");
      if (sessionRef == null)
        sb.append("[thread-local without session id]");
      else
        sb.append("with the session id [").append(sessionRef.getID()).append("] scope type [").append(scopeType);
      sb.append("] is currently used in thread ").append(currentThreadName);
      sb.append(" [0x").append(Long.toHexString(currentThreadId)).append("].");
      Thread thread = Thread.currentThread();
      sb.append("Current thread is ").append(thread.getName());
      sb.append(" [0x").append(Long.toHexString(thread.getId())).append("].");
      if (Trace.isOn(2,true))
        Trace.fireTrace(2,  "[JCoAPI] " + sb.toString(), true);

      if (throwException)
        throw new JCoRuntimeException(132, "JCO_ERROR_CONCURRENT_CALL",
                                sb.toString());
    }
    else if (setBusy)
    {
      stateBusy = true;
      currentThreadName = Thread.currentThread().getName();
      currentThreadId = Thread.currentThread().getId();
    }
  }

  // Keeps associated server session for servers
  private ServerConnection serverConnection;

  void setServerConnection(ServerConnection serverConnection)
  {
    this.serverConnection = serverConnection;
  }

  void clearServerConnection()
  {
    // On a disconnect failure, the reference is kept, because it is cleared only after a
    // successful disconnect.
    if (serverConnection != null)
    {
      try
      {
        serverConnection.disconnect();
        serverConnection = null;
      }
      catch (Exception ex)
      {
        Trace.fireTraceCritical(ex.toString());
      }
    }
  }

  /**
   * The entry stores for a destination the state counter and the used client
   * connection, if there is one used.
   */
  static class DestinationEntry
  {
    ClientConnection conn;
    int stateCounter;

    DestinationEntry()
    {
        stateCounter = 1;
    }

    DestinationEntry(ClientConnection conn)
    {
      this.conn = conn;
      stateCounter = 1;
    }
  }
}
