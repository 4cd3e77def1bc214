package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.Jarm;
import com.sap.jdsr.writer.DsrIPassport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * JCoClient is the public representation of an RFC connection.
 * It is used to connect to a back end system and to execute
 * function modules over this connection.
 *
 * @see com.sap.conn.jco.JCoDestination
 */
public class ClientConnection extends AbstractConnection
{

	/**************************************************************************
	 * 
	 * main members and fields
	 * 
	 *************************************************************************/
	/*first the states*/
	public static final byte STATE_USED = 0x10;

	/*then the members*/
	//the interface for the middleware
	protected JCoMiddleware.Client middleware;

	/**
	 * Trace ID of the authorization trace started on this connection.
	 */
	private String authorizationTraceID = null;

	//the cached info to the state of AUTH_TRACE on the server site
	// -1 means it is not checked before
	// Long.MAX_VALUE means not supported by the partner system
	private boolean authorizationTracingEnabled = false;
	/**
	 * -1 forces a check on the first query. Long.MAX_VALUE stops all further checks.
	 */
	private long lastCheck = -1;
	/**
	 * 30 minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
	 */
	private static long checkInterval = 30 * 60 * 1000;

	/*******************************************************************
	 * METADATA for AUTH_TRACE_ functions for receiving and returning values
	 ******************************************************************/
	protected static final DefaultListMetaData auth_trace_set;
	protected static final DefaultRecordMetaData auth_trace_status_rc;
	protected static final DefaultListMetaData auth_trace_status;

	static {
		//the parameter list for start
		auth_trace_set = new DefaultListMetaData("AUTHTRACESET",2);
		// Metadata for the AUTH_TRACE_SET_SERVICE imports, in the field order used by setValue(0)
		// and setValue(1) below.
		auth_trace_set.add("SERVICE_TYPE",JCoMetaData.TYPE_CHAR,16,32,JCoListMetaData.IMPORT_PARAMETER);
		auth_trace_set.add("SERVICE",JCoMetaData.TYPE_STRING,0,0,JCoListMetaData.IMPORT_PARAMETER);
		auth_trace_set.lock();

		//the result list for status
		auth_trace_status_rc = new DefaultRecordMetaData("AUTHTRACESTATUSRC",1);
		auth_trace_status_rc.add("BOOLE",JCoMetaData.TYPE_CHAR,1,0,2,0);
		auth_trace_status_rc.setRecordLength(1,2);
		auth_trace_status_rc.lock();

		// The status result is a single structure with one one-character flag, read as
		// rc.getString(0).
		auth_trace_status = new DefaultListMetaData("AUTHTRACESTATUS",1);
		auth_trace_status.add("RC",JCoMetaData.TYPE_STRUCTURE,auth_trace_status_rc,JCoListMetaData.EXPORT_PARAMETER);
		auth_trace_status.lock();
	}
	/**
	 * Used by the pool
	 */
	protected ClientFactory pool;

	/**************************************************************************
	 * 
	 * semaphore signature used for synchronizing the access to a connection
	 * 
	 *************************************************************************/
	Object semaphore = new Object();


	/**************************************************************************
	 * 
	 * lifecycle support
	 * 
	 *************************************************************************/

	/**
	 * Creates a not yet connected client.
	 * 
	 * @param props     Connection parameters are stored in this Properties
	 *                  instance.
	 */
	ClientConnection(Properties props)
	{
		properties = props;
		middleware = getClientInterface();
	}

	protected ClientConnection(ClientConnectionState connectionState) throws 
	                                    JCoException
	{
		// A null state is rejected before the middleware is looked up or anything is restored.
		if(connectionState==null)
		{
			throw new NullPointerException("null passed as stored connection state"); 
		}
	
		middleware = getClientInterface();
		restore(connectionState);
	}

	protected ClientConnection(JCoDestination dest)
	{
		// For an RfcDestination all properties are taken, not only the public ones.
		this(dest instanceof RfcDestination ?
			((RfcDestination)dest).getAllProperties() : dest.getProperties());
	}

	protected static JCoMiddleware.Client getClientInterface()
	{
		try
		{
			return JCoRuntimeFactory.getRuntime().getMiddlewareInstance().getClientInterface();
		}
		catch (Exception ex)
		{
			final String msg = "[JCoAPI] JCoClient(): could not get middleware interface";
			Trace.fireTraceCritical(msg, ex);
			// The connection cannot work without the middleware, so it fails here with the cause.
			throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", msg, ex);
		}
	}

	final void acquireBusyState(String action) throws JCoException
	{
		//mark that the connection is in use
		synchronized (semaphore)
		{
			// Bit 4 is the busy flag. Checking and setting it under the semaphore makes the
			// test-and-set atomic, so a second thread gets JCO_ERROR_CONCURRENT_CALL instead of
			// sharing the connection.
			if ((state&4)!=0)
			{

				long now = System.currentTimeMillis();
				Thread thread = Thread.currentThread();

				StringBuilder messageBuf = 
					new StringBuilder("Concurrent call in detected. Connection [");

				messageBuf.append(getConnectionHandle());
				messageBuf.append("] currently used in another thread:");

				messageBuf.append(threadName);
				messageBuf.append(" [");
				messageBuf.append(threadId).append("] in ");
				messageBuf.append(threadAction);
				messageBuf.append(" since ");
				messageBuf.append(now - start_time).append(" ms.");
				messageBuf.append("Current thread:");
				messageBuf.append(thread.getName());
				messageBuf.append(" [");
				messageBuf.append(thread.getId()).append("], action: ");
				messageBuf.append(action).append(".");

				throw new JCoException(132,
										"JCO_ERROR_CONCURRENT_CALL", 
				                       	messageBuf.toString());
			}
			else{
				state |= 4;
			}
		}

		// The owner fields are written outside the lock. Only the thread that just set bit 4
		// reaches here, and the concurrent-call message reads these fields.
		start_time = System.currentTimeMillis();
		Thread thread = Thread.currentThread();
		threadId = thread.getId();
		threadName = thread.getName();
		threadAction = action;
	}

	final void releaseBusyState()
	{
		// This runs without the semaphore and clears bit 4 whether or not the caller set it. Call
		// it only from the finally block that pairs with a successful acquireBusyState.
		state &= ~4;
		last_active_timestamp = System.currentTimeMillis();
	}

	protected void beginCall()
	{
		int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
		try
		{
			ClientPassportManager pm = RuntimeEnvironment.getClientPassportManager();
			if(pm!=null)
			{
				try{
					DsrIPassport passport = pm.callStarted( System.identityHashCode(this),
											   attributes.getSystemID(),
											   rfm_name
											   );
					// The counter rises on every call that has a passport manager, even when the
					// returned passport is null. disconnect and abort reset it to 0.
					callCounter++;
					if(passport!=null)
					{
						passport.setConnectionCounter(callCounter);
						if(rfcHandle.rfc_uuid_set)
						{
							passport.setConnectionIdBytes(rfcHandle.rfc_uuid);
						}
					}
					setDsrPassport(passport);
				}catch(Throwable th){
					// trace, and rethrow unless the runtime mode says otherwise
					if (Trace.isOn(4))
					{
						String traceMessage = new FastStringBuffer().
							append("[JCoAPI] JCoClient.beginCall(): cannot get jDSR passport for call '").
							append(rfm_name).
							append("', because of ").append(th.toString()).toString();
						Trace.fireTrace(4, traceMessage);
					}
					// Bit 0x10 of the internal mode decides whether a passport failure aborts the
					// call. When the bit is clear, the failure is rethrown unchanged if it is a
					// RuntimeException or an Error, and wrapped otherwise.
					if ((mode&JCoRuntime.JCO_IGNORE_JDSR_ERROR)==0)
					{
						if(th instanceof RuntimeException)
							throw (RuntimeException)th;
						if(th instanceof Error)
							throw (Error)th;
						throw new RuntimeException(th);
					}
				}
			}
			if ((mode&JCoRuntime.MONITOR_JARM)!=0)
			{
				jarm_monitor = Jarm.getRequestMonitor(null,"com.sap.conn.jco.JCoClient");
				if (jarm_monitor!=null)
				{
				  jarm_monitor.startComponent("com.sap.conn.jco.JCoClient");
				}
			}
			if ((mode&JCoRuntime.MONITOR_JDSR)!=0)
			{
				// A DSR record is opened only when a passport is set. endCall checks
				// passport_bytes in the same way before it closes the record.
				if(dsr_monitor==null && passport_bytes!=null)
					dsr_monitor = Dsr.createMonitor();
				if (dsr_monitor!=null && passport_bytes!=null)
					dsr_monitor.openDsrRecord(getConnectionHandle(), 0, passport_bytes, start_time);
			}
		}
		catch (RuntimeException ex)
		{
			StringWriter exw = new StringWriter();
			PrintWriter out = new PrintWriter(exw);
			ex.printStackTrace(out);
			out.flush();

			Trace.fireTraceCritical(
				"[JCoAPI] JCoClient.beginCall() throws exception " + Trace.CRLF + exw.getBuffer());
			
			throw ex;
		}
	}


	protected void endCall()
	{
		int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
		try
		{

			ClientPassportManager pm = RuntimeEnvironment.getClientPassportManager();
			// callFinished is skipped when setDsrPassport left passport_bytes null, which happens
			// for a null or invalid passport.
			if(pm!=null && passport_bytes!=null)
			{
				try{
					pm.callFinished(System.identityHashCode(this),
									num_sent_bytes,
									num_received_bytes);
				}catch(Throwable th){
					if (Trace.isOn(4))
					{
						String traceMessage = new FastStringBuffer().
							append("[JCoAPI] JCoClient.endCall(): exception within jDSR service: ").
							append(th.toString()).toString();
						Trace.fireTrace(4, traceMessage);
					}
					if ((mode&JCoRuntime.JCO_IGNORE_JDSR_ERROR)==0)
					{
						if(th instanceof RuntimeException)
							throw (RuntimeException)th;
						if(th instanceof Error)
							throw (Error)th;
						throw new RuntimeException(th);
					}
				}
			}
			if ((mode&JCoRuntime.MONITOR_JARM)!=0 && jarm_monitor!=null)
			{
				try{
					jarm_monitor.setUser(attributes!=null?attributes.getUser():null);
					long bytes=num_sent_bytes + num_received_bytes;
					jarm_monitor.endComponent(bytes);
					jarm_monitor.endRequest(bytes);
					// Dropped after each call. beginCall gets a new request monitor.
					jarm_monitor=null; // recreated by the next beginCall
				}catch(Exception x){ 
				    // only trace and then go on
					if (Trace.isOn(4))
					{
						StringWriter exw = new StringWriter();
						x.printStackTrace(new PrintWriter(exw));
						exw.flush();
						Trace.fireTrace(4, new FastStringBuffer().
							append("[JcoAPI] JCoClient.endCall() throws exception ").
							append(Trace.CRLF).append(exw.getBuffer().toString()).toString());
					}
				}
			}
			if ((mode&JCoRuntime.MONITOR_JDSR)!=0 && dsr_monitor!=null && passport_bytes!=null)
				dsr_monitor.closeDsrRecord(getConnectionHandle(), 0,
										   rfm_name, time_total, time_middleware,
										   -1, num_sent_bytes, num_received_bytes);
		}
		catch (RuntimeException ex)
		{
			if (Trace.isOn(4))
			{
				StringWriter exw = new StringWriter();
				ex.printStackTrace(new PrintWriter(exw));
				exw.flush();
				Trace.fireTrace(4, new FastStringBuffer().
					append("[JcoAPI] JCoClient.endCall() throws exception ").
					append(Trace.CRLF).append(exw.getBuffer().toString()).toString());
			}
			throw ex;
		}
	}

	/**
	 * Sets the passport for the current/next call.
	 * @param passport  the passport for the current/next call
	 */
	public void setDsrPassport(DsrIPassport passport) throws Exception
	{
		// This is cleared first, so an invalid or null passport never keeps the bytes of the
		// previous call.
		passport_bytes = null;
		if(passport!=null && passport.isValid())
		{
			passport_bytes = passport.getNetPassport();
		}
		else
		{
			int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
			// Trace level 4 is used when bit 0x10 is set, otherwise level 16.
			int trcSwitch = (mode&JCoRuntime.JCO_IGNORE_JDSR_ERROR)!=0?
								4:16; 
			if (Trace.isOn(trcSwitch))
			{
				StringBuilder traceData = new StringBuilder();
				traceData.append("[JCoAPI] setDsrPassport: ");
				traceData.append(passport==null?
							"Dsr passport equals null.":"Dsr passport is not valid.");
				Trace.fireTrace(trcSwitch, traceData.toString());
			}
		}
		if(Trace.isOn(16))
		{
			String passportStr = passport_bytes==null?"null":Codecs.Hex.encode(passport_bytes);
			Trace.fireTrace(16, new FastStringBuffer().
								   append("[JCoAPI] setDsrPassport for connection with handle ").
                                   append(getConnectionHandle()).append(" passport=[").
                                   append(passportStr).append("]").toString() );
		}
	}


	/**************************************************************************
	 * 
	 * connection handling
	 * 
	 *************************************************************************/

	/**
	 * A copy of the Connection is created. 
	 * The copy has no connection handle and shares the attributes of this
	 * connection. The creator of this clone has to establish its new
	 * connection before it can use it.
	 */
	public ClientConnection clone()
	{
		ClientConnection ret = (ClientConnection)super.clone();
		ret.rfcHandle = null;
		ret.state = 0;
		// Each copy gets its own middleware copy. Only the attributes object is shared.
		ret.middleware = middleware.createCopy();
		ret.attributes = attributes;
		return ret;
	}

	final ClientConnection hide()
	{   
		//overgive the handle and start new
		// The handle passes to the returned connection. Clearing bit 2 here stops this object from
		// treating it as its own connection, so it will not disconnect it.
		ClientConnection ret = (ClientConnection)super.hideConnection();
		ret.middleware = middleware.createCopy();
		
		// do not disconnect, the handle is passed on to the hidden connection
		state &= ~2;

		// the hidden connection shares the current attributes
		ret.attributes = attributes;
		return ret;
	}

	/**
	 * Resets the state of the connection to the starting state.
	 */
	public void reset()
		throws JCoException
	{
		acquireBusyState("reset");
		try{
			internalReset();
		}finally{
			releaseBusyState();
		}
	}

	void internalReset()
		throws JCoException
	{
		if(isAlive()){
			JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
	
			// query the task monitor state only once
			boolean isTaskMonitorOn = runtime.isTaskMonitorOn();
			if(isTaskMonitorOn){
				StringBuilder sb = new StringBuilder();
				sb.append("JCo resetting context [");
				sb.append(attributes.sysid).append('|');
				sb.append(attributes.getPartnerHost()).append('|');
				sb.append(attributes.getCPICConversationID()).append(']');
				runtime.startTask(sb.toString());
			}
			try{
				middleware.reset(this);
			}finally{
				if(isTaskMonitorOn)
					runtime.endTask();
			}
		}
	}

	public final String[][] getPropertyInfo()
	{
		return middleware.getPropertyInfo();
	}

	public byte getState()
	{
		return super.getState();
	}

	/**
	 * Gets the attributes of this connection.
	 * @throws JCoException if the attributes have not been loaded yet
	 */
	public final ConnectionAttributes getAttributes()
		throws JCoException
	{
		last_active_timestamp = System.currentTimeMillis();
		// This treats initial attributes as an error. A null handle and a valid handle with empty
		// attributes give different error codes.
		if (attributes.isInitial())
		{
			if (!isValid())
			{
				throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfc_handle = NULL encountered");
			}
			else
			{
				throw new JCoException(108, "JCO_ERROR_INTERNAL", "empty attributes on a valid/alive handle");
			}
		}
		return attributes;
	}

	/**
	 * This builds a key from the logon and routing properties, with missing values as empty
	 * strings. For example, client 100, language EN, ashost h1 and sysnr 00 give
	 * "100|EN|AS=[h1|00]". The ashost and mshost parts exclude each other, and ashost wins when
	 * both are set.
	 */
	public String getHashKey(boolean appendUser)
	{
		String value;
		FastStringBuffer sb = new FastStringBuffer();
		//user may be absent
		if (appendUser)
		{
			value = RfcDestination.getProperty(properties,"jco.client.user");
			sb.append(value!=null?value:"");
			sb.append('|');
		}

		// MANDT:
		value = RfcDestination.getProperty(properties,"jco.client.client","");
		sb.append(value);
	    sb.append('|');
		//LANG:
		value = RfcDestination.getProperty(properties,"jco.client.lang","");
		sb.append(value);
	    sb.append('|');

		if (RfcDestination.getProperty(properties,"jco.client.ashost") != null)
		{
			sb.append("AS=[");
			//JCO_ASHOST:
			value = RfcDestination.getProperty(properties,"jco.client.ashost","");
			sb.append(value);
		    sb.append('|');
			//JCO_SYSNR:
			value = RfcDestination.getProperty(properties,"jco.client.sysnr","");
			sb.append(value);
		    sb.append("]");
		}
		else if (RfcDestination.getProperty(properties,"jco.client.mshost") != null)
		{
			sb.append("MS=[");
			//JCO_R3NAME:
			value = RfcDestination.getProperty(properties,"jco.client.r3name","");
			sb.append(value);
		    sb.append('|');
			//JCO_MSHOST:
			value = RfcDestination.getProperty(properties,"jco.client.mshost","");
			sb.append(value);
		    sb.append('|');
			//JCO_GROUP:
			value = RfcDestination.getProperty(properties,"jco.client.group","");
			sb.append(value);
		    sb.append("]");
		}
		if (RfcDestination.getProperty(properties,"jco.client.gwhost") != null)
		{
			sb.append("GW=[");
			//JCO_GWHOST:
			value = RfcDestination.getProperty(properties,"jco.client.gwhost","");
			sb.append(value);
		    sb.append('|');
			//JCO_GWSERV:
			value = RfcDestination.getProperty(properties,"jco.client.gwserv","");
			sb.append(value);
		    sb.append('|');
			//JCO_TPNAME:
			value = RfcDestination.getProperty(properties,"jco.client.tpname","");
			sb.append(value);
		    sb.append("]");
		}

		// The GUI and debug settings are added only when present, so connections that differ only
		// in these get different keys.
		value = RfcDestination.getProperty(properties,"jco.client.use_sapgui");
		if (value != null)
		{
			sb.append('G');
		    sb.append(value);
		    sb.append('|');
		}
		value = RfcDestination.getProperty(properties,"jco.client.abap_debug");
		if (value != null)
		{
			sb.append('D');
		    sb.append(value);
		    sb.append('|');
		}
		return sb.toString();
	}

	/**
	 * Determines whether the connection is still alive.
	 * @return    true if the client is live and connected
	 */
	public boolean isAlive()
	{
		return middleware.isAlive(this);
	}

	/**
	 * Explicitly connect this client to its backend system.
	 * If the client is already connected this method does nothing.
	 * Please be aware that the client automatically connects itself as required.
	 * Use this method only if you need to know the connection details before
	 * you start to use it, e.g. to inspect the CPIC when using tRFC.
	 */
	public void connect()
	throws JCoException
	{
		if(isValid())
			return;
		acquireBusyState("connect");
		try{
			middleware.connect(this);
			
		}catch(JCoException ex){
			if(Trace.isOn(2, true))
			{
				// A clone of the properties is traced, not the live ones.
				Properties props = (Properties)properties.clone();
				
				Trace.fireTrace(2,
					"[JCoAPI] JCoClient.connect {" + Trace.bufferForConnectionProperties(props) +
					"} failed with " + ex.toString());
			}
			throw ex;
		}finally{
			releaseBusyState();
		}

		// Clears the low four state bits and sets only bit 2, so a connect that succeeds always
		// leaves bit 4 off and bit 2 on. This runs after the finally block has released the busy
		// state. It is reached only when the middleware call did not throw.
		state = (byte)(state & ~0xf | 2);

		if(Trace.isOn(64, true))
		{
			Trace.fireTrace(64,
				 "[JCoAPI] JCoClient.connect success with handle [" + getConnectionHandle() + ']');
		}
	}

	/**
	 * The client belongs to a pool?
	 */
	public boolean isPooled()
	{
		return pool!=null;
	}
	
	/**
	 * Closes the connection to the partner.
	 * @throws JCoException if the client belongs to a pool or closing fails
	 */
	public void disconnect() throws JCoException
	{
		disconnect(false);
	}

	/**
	 * internal disconnect. 
	 * Closes the connection to the partner if it is valid.
	 * @param releaseClient  true if called while releasing a pooled client
	 * @throws JCoException if a pooled client is disconnected directly or closing fails
	 */
	protected void disconnect(boolean releaseClient) throws JCoException
	{
		if(Trace.isOn(64))
		{
			Trace.fireTrace(64,
				"[JCoAPI] JCoClient.disconnect on handle [" + getConnectionHandle() + "]");
		}
		authorizationTraceID = null;
		callCounter = 0;
		// A pooled client must be closed through the pool. Only the release path passes true. The
		// trace ID and call counter are cleared even when this throws.
		if ((!releaseClient)&&(pool!=null))
		{
			throw new JCoException(106,"JCO_ERROR_RESOURCE",
				"A client allocated from pool " + pool.getName() +
				" cannot be disconnected directly." + JCoRuntime.CRLF +
				"Please, use JCo.releaseClient(JCoClient) instead.");
		}
		acquireBusyState("disconnect");
		try{

			// On an invalid handle this returns early, but the finally block still releases the
			// busy state and clears the low state bits.
			if (!isValid())return;

			middleware.disconnect(this);
			
		}finally{
			releaseBusyState();

			//remove the states
			state &= ~0xf;
		}
	}

	protected void free() throws JCoException
	{
		middleware.free(this);
		// After free, the middleware is null. Any later method that uses it fails, so free must
		// come last.
		middleware = null;
		if(pool!=null)
			pool.releaseClient(this);
	}

	/**
	 * Aborts the current call and disconnects the client.
	 * @param errorInfo     String that contains some kind of error information
	 */
	public void abort(String errorInfo)
		throws JCoException
	{
		acquireBusyState("abort");
		callCounter = 0;
		try{
			if(isValid())
				middleware.abort(this,errorInfo);
		}finally{
			releaseBusyState();

			//remove the states
			state &= 0xf0;
		}
	}


	/**************************************************************************
	 * 
	 * transactional RFC
	 * 
	 *************************************************************************/

	/**
	 * Creates a unique transaction id for usage in function module calls.
	 * You should always create a new tid for every transaction.
	 * @return tid     String with the new tid
	 */
	public String createTID()
		throws JCoException
	{
		String ret = null;
		acquireBusyState("createTID");
		try{
			ret = middleware.createTID(this);	
		}finally{
			releaseBusyState();
		}
		return ret;
	}

	/**
	 * Confirms the transaction id in tRFC.
	 * @param tid tid      String with the tid
	 */
	public void confirmTID(String tid)
		throws JCoException
	{
		acquireBusyState("confirmTID");
		try{
			middleware.confirmTID(this,tid);
		}finally{
			releaseBusyState();
		}
	}		

	public void ping()
		throws JCoException
	{
		// RFC_PING is sent with no parameter lists. It goes through the full execute path, so it
		// connects first when needed.
		execute("RFC_PING",null,null,null,null,null,null,false);
	}

	//Methods from here down deals with RFC function calls

	/**
	 * Executes the function over this connection.
	 * @param function  The function to be called.
	 */
	public void execute(JCoFunction function)
		throws JCoException
	{
		execute(function, null, null);
	}

	/**
	 * Executes the function over this connection.
	 */
	public void execute(JCoFunction function, String tid, String queueName)
		throws JCoException
	{
		if(function==null)
		{
			throw new JCoRuntimeException(131,
				"JCO_ERROR_ILLEGAL_ARGUMENT","function is null");
		}
		 execute(function.getName(),
				   (DefaultParameterList)function.getImportParameterList(),
				   (DefaultParameterList)function.getTableParameterList(),
				   (DefaultParameterList)function.getChangingParameterList(),
				   (DefaultParameterList)function.getExportParameterList(),
				    tid,
				    queueName,
				    ((AbapFunction)function).supportsASXML());
	}

	public JCoResponse execute(JCoRequest request, String tid, String queueName)
			throws JCoException
	{
		if(request==null)
		{
			throw new JCoRuntimeException(131,
				"JCO_ERROR_ILLEGAL_ARGUMENT","request is null");
		}
		try{
			this.execute(((DefaultRequest)request).function, tid, queueName);
			return ((DefaultRequest)request).getResponse();
		}catch(ClassCastException ccx){
			throw new JCoRuntimeException(131,
				"JCO_ERROR_ILLEGAL_ARGUMENT","Unexpected type detected "+request.getClass().getName());	
		}
	}

	/**
	 * Executes the function module with the given parameter lists,
	 * connecting the client first if necessary.
	 * @param fmName    Name of the FM to be executed.
	 * @param imp       import parameters
	 * @param tab       table parameters
	 * @param comb      changing parameters
	 * @param target    export parameters, which will be filled.
	 */
	void execute(String fmName,DefaultParameterList imp,DefaultParameterList tab,
									 DefaultParameterList comb,DefaultParameterList target,
									 String tid,
									 String queueName,
									 boolean supportsASXML )
		throws JCoException
	{
		JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
		// This connects outside the busy state, because connect takes and releases the busy state
		// itself.
		if(!isValid()){
			connect();	
		}
		acquireBusyState("execute");
		boolean isTaskMonitorOn = runtime.isTaskMonitorOn();
		try{
			rfm_name = fmName;
	
			// beginCall and endCall run only when one of the low three internal mode bits is set.
			// Both check the mode again with the same test, so they stay paired.
			if ((runtime.getInternalMode()&JCoRuntime.MONITOR_ON)!=0)
				beginCall();
	
			//try to start a task monitor as fast as possible
			if(isTaskMonitorOn)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("JCo executing ").append(fmName).append(" [");
				sb.append(attributes.sysid).append('|');
				sb.append(attributes.getPartnerHost()).append('|');
				sb.append(attributes.getCPICConversationID()).append(']');
				runtime.startTask(sb.toString());
			}
		
			//check if all parameters are initialized and flag inactive ones
			if(imp!=null){
				imp.checkIfInitialized();
				int fCount = imp.getMetaData().getFieldCount();
				for ( int i = 0;i<fCount;i++){
					if(!imp.isActive(i) || !imp.isInitialized(i))
					{	
						imp.flags[i] |= 8;
					}
				}
			}
			
			if(tab!=null){
				int fCount = tab.getMetaData().getFieldCount();
				for ( int i = 0;i<fCount;i++){
					if(!tab.isActive(i))
					{
						tab.flags[i] |= 8;
					}
				}
			}
			
			if(comb!=null){
				comb.checkIfInitialized();
				int fCount = comb.getMetaData().getFieldCount();
				for ( int i = 0;i<fCount;i++){
					if(!comb.isActive(i))
					{
						comb.flags[i] |= 8;
					}
				}
			}
			
			if(target!=null){
				int fCount = target.getMetaData().getFieldCount();
				for ( int i = 0;i<fCount;i++){
					if(!target.isActive(i))
					{
						target.flags[i] |= 8;
					}
				}
			}
			
			try
			{
				if (Trace.isOn(88))
				{
					FastStringBuffer buf = new FastStringBuffer(120)
						.append("[JCoAPI] JCoClient before execute (").append(fmName).append(") on handle ")
						.append('[').append(getConnectionHandle()).append(']');
					if (Trace.isOn(16))
					{
						Trace.dumpFunction(buf, true, true, false, fmName, imp, comb, target, tab, tab, supportsASXML);
					}
					Trace.fireTrace(88, buf.toString());
				}
	
				middleware.execute(this,fmName,imp,tab,comb,target,tid,queueName,supportsASXML);
				if (Trace.isOn(88))
				{
					FastStringBuffer buf = new FastStringBuffer(200)
						.append("[JCoAPI] JCoClient after execute (").append(fmName).append(')');
					buf.append(" on handle [").append(getConnectionHandle());
					buf.append("] returns after ").append(System.currentTimeMillis()-start_time).append(" ms");
					if (Trace.isOn(16))
					{
						Trace.dumpFunction(buf, false, false, true, fmName, imp, comb, target, tab, tab, supportsASXML);
					}
					Trace.fireTrace(88, buf.toString());
				}
			}catch(AbapException ax){
				if (Trace.isOn(72))
					Trace.fireTrace(72,
						new FastStringBuffer(120)
							.append("[JCoAPI] JCoClient.execute (").append(fmName)
							.append(") threw an ABAP exception: ").append(ax.toString()).toString() );
				throw ax;
			}catch(JCoException tx){
			
				if (Trace.isOn(76))
					Trace.fireTrace(76,
						new FastStringBuffer(120)
							.append("[JCoAPI] JCoClient.execute (").append(fmName)
							.append(") threw a NON-ABAP exception: ").append(tx.toString()).toString() );
	
				// A non-ABAP failure leaves the connection unusable. Bit 2 is cleared and the
				// middleware disconnects, so the next execute reconnects through isValid.
				state &= ~2;
				middleware.disconnect(this);
	
				//the connection has been closed
				throw tx;
			}catch(Exception ex){
			
				if (Trace.isOn(76))
					Trace.fireTrace(76,
						new FastStringBuffer(120)
							.append("[JCoAPI] JCoClient.execute (").append(fmName)
							.append(") threw a NON-ABAP exception: ").append(ex.toString()).toString() );
	
				state &= ~2;
				middleware.disconnect(this);
	
				//the connection has been closed
				throw new JCoException(108,
								   "JCO_ERROR_INTERNAL",
								   ex.toString(),
								   ex);
			}finally{
	
	            //reset flags
				if(imp!=null){
					int fCount = imp.getMetaData().getFieldCount();
					for ( int i = 0;i<fCount;i++){
						imp.flags[i] &= ~8;
					}
				}
	
				if(tab!=null){
					int fCount = tab.getMetaData().getFieldCount();
					for ( int i = 0;i<fCount;i++){
						tab.flags[i] &= ~8;
					}
				}
	
				if(comb!=null){
					int fCount = comb.getMetaData().getFieldCount();
					for ( int i = 0;i<fCount;i++){
						comb.flags[i] &= ~8;
					}
				}
	
				if(target!=null){
					int fCount = target.getMetaData().getFieldCount();
					for ( int i = 0;i<fCount;i++){
						target.flags[i] &= ~8;
					}
				}
	
			}
		}finally{
			releaseBusyState();
			//try to stop a task monitor as last thing to do
			if(isTaskMonitorOn)
				runtime.endTask();

			if ((runtime.getInternalMode()&JCoRuntime.MONITOR_ON)!=0)
				endCall();
		}
	}

	
	/**************************************************************************
	 * 
	 * Serialization support
	 * 
	 *************************************************************************/
                           	                      
	void restore(ClientConnectionState connectionState)
		throws JCoException
	{
		acquireBusyState("restore");
		try{
			super.restore(connectionState);
			// Restored before the middleware state, inside the busy state, like store below.
			authorizationTraceID = connectionState.getAuthorizationTraceID();
			//restore the middleware state
			middleware.restoreConnection(this,connectionState.getMwConnectionState());
		}finally{
			releaseBusyState();
		}
	}
	
	ClientConnectionState store(ClientConnectionState connectionState) throws JCoException
	{
		acquireBusyState("store");
		try{
			super.store(connectionState);
			connectionState.setAuthorizationTraceID(authorizationTraceID);
			connectionState.setMwConnectionState(middleware.getConnectionState(this));
			
			return connectionState;
		}finally{
			releaseBusyState();
		}
	}
	
	public void startAuthorizationTracing(String traceId,String serviceType) throws JCoException
	{
		if(Trace.isOn(64))
		{
			Trace.fireTrace(64,
				new FastStringBuffer(120).append("[JCoAPI] startAuthorizationTracing (").
				append(traceId).append(", ").append(serviceType).append(") ").append(
				"for client with handle ").append(getConnectionHandle()).append(
				" auth trace is ").append(isAuthorizationTracingEnabled()?"enabled ":"disabled ").append(
				" ").append(" [enter]").toString());
		}
		//1. check if tracing enabled
		if(!isAuthorizationTracingEnabled()) return;
		//2. check if client is connected, otherwise don't issue RFC call
		if(!isValid())
		{
			throw new JCoException(102,"JCO_ERROR_COMMUNICATION", 
										 "JCoClient not connected, which is required for enabling authorization tracing");
		}
		//3. call AUTH_TRACE_SET_SERVICE IMP: SERVICE_TYPE = serviceType ,  SERVICE = traceID 
		try {
			if(attributes.isInitial())getAttributes();	
			if(attributes.getPartnerReleaseNumber() >= 620) {
				DefaultParameterList imports = new DefaultParameterList(auth_trace_set);
				imports.setValue(0,serviceType);
				imports.setValue(1,traceId);
				execute("AUTH_TRACE_SET_SERVICE",imports,null,null,null,null,null,false);
				// The ID is recorded only after the backend call succeeds. A failure is only
				// traced, so the caller learns of it only through getAuthorizationTraceID
				// returning null.
				authorizationTraceID = traceId;
			}
		} catch(AbapException jae) {
			if(Trace.isOn(4))Trace.fireTrace(4,
				new FastStringBuffer(120).append("[JCoAPI] startAuthorizationTracing (").
				append(traceId).append(", ").append(serviceType).append(") ").append(
				"for client with handle ").append(getConnectionHandle()).append(
				"  failed in backend: ").append(jae.getMessage()).toString());
		} catch(Exception ex) {
			if(Trace.isOn(4))Trace.fireTrace(4,
				new FastStringBuffer(120).append("[JCoAPI] startAuthorizationTracing (").
				append(traceId).append(", ").append(serviceType).append(") ").append(
				"for client with handle ").append(getConnectionHandle()).append(
				"  failed: ").append(ex.getMessage()).toString());
		}
		//4. trace
		if(Trace.isOn(64))
		{
			Trace.fireTrace(64,
				new FastStringBuffer(120).append("[JCoAPI] startAuthorizationTracing ").
				append("for client with handle ").append(getConnectionHandle()).append(
				"  [leave]").toString());
		}
	}

	public boolean isAuthorizationTracingEnabled() throws JCoException
	{
		boolean ret = false;
		ClientConnection masterClient = null;
		if(pool instanceof PoolingFactory) {
			masterClient = pool.master;
		} 
		//1. check if the setting of the VM is set to enabled, if not return false
		if(JCoRuntime.authorizationTracingEnabled)
		{
			if(Trace.isOn(64))
			{
				Trace.fireTrace(64,
					new FastStringBuffer(200).append("[JCoAPI] isAuthorizationTracingEnabled ").
					append("for client with handle ").append(getConnectionHandle()).append(
					"  [enter]").toString());
			}
			//2. check if the cache is still valid, 
			boolean check = false;
			long now = System.currentTimeMillis();
			if(masterClient!=null) {
				// A pooled client shares the cached status of the pool's master client. Otherwise
				// it uses its own cache. The check is repeated when more than checkInterval (30
				// minutes) has passed since lastCheck. At the start lastCheck is -1, so the first
				// call always checks.
				check = (now - masterClient.lastCheck) > checkInterval;
				if(!check) {
					ret = masterClient.authorizationTracingEnabled;
				}
			} else {
				check = (now - lastCheck) > checkInterval;
				if(!check) {
					ret = authorizationTracingEnabled;
				}
			}
			//3. if it is invalid ask the server, which requires a connected client
			if(check)
			{
				if(!isValid())
				{
					throw new JCoException(102,"JCO_ERROR_COMMUNICATION", 
											"Client not connected, which is required for setting authorization tracing");
				}
				try {
					if(attributes.isInitial())getAttributes();	
					if(attributes.getPartnerReleaseNumber() >= 620) {
						DefaultParameterList exports = new DefaultParameterList(auth_trace_status);//get result list
						execute("AUTH_TRACE_GET_STATUS",null,null,null,exports,null,null,false);
						JCoStructure rc = exports.getStructure(0);
						// Tracing counts as enabled only when the returned flag is exactly "X".
						ret = "X".equals(rc.getString(0));
						if(masterClient!=null) {
							masterClient.lastCheck = now;
							masterClient.authorizationTracingEnabled = ret;
						}
						lastCheck = now;
						authorizationTracingEnabled = ret;
					} else {
						if(masterClient!=null) {
							// Long.MAX_VALUE makes now - lastCheck negative, so the server is
							// never asked again. This is used for partners below release 620.
							masterClient.lastCheck = Long.MAX_VALUE;
							masterClient.authorizationTracingEnabled = false;
						}
						lastCheck = Long.MAX_VALUE;
						authorizationTracingEnabled = false;
					}
				} catch(Exception ex) {
					//on failure treat tracing as disabled until the next check
					if(masterClient!=null) {
						masterClient.lastCheck = now;
						masterClient.authorizationTracingEnabled = false;
					} 
					lastCheck = now;
					authorizationTracingEnabled = false;
					if(Trace.isOn(4))Trace.fireTrace(4,
						new FastStringBuffer(200).append("[JCoAPI] isAuthorizationTracingEnabled for client ").
						append("with handle ").append(getConnectionHandle()).append(
						"  failed: ").append(ex.getMessage()).toString());
				}
			}
			
			if(Trace.isOn(64))
			{
				Trace.fireTrace(64,
					new FastStringBuffer(200).append("[JCoAPI] isAuthorizationTracingEnabled for client ").
					append("with handle ").append(getConnectionHandle()).append(
					"  [leave]").toString());
			}
		}
		return ret; 
	}

	public String getAuthorizationTraceID()
	{
		return authorizationTraceID;
	}
	
	public void endAuthorizationTracing()
	{
		if(Trace.isOn(64))
		{
			Trace.fireTrace(64,
				new FastStringBuffer(120).append("[JCoAPI] endAuthorizationTracing").
				append("() for client with handle ").append(getConnectionHandle()).append(
				" authorizationTraceID =").append(((authorizationTraceID==null)? " null ":
				authorizationTraceID)).append("  [enter]").toString());
		}
		//1. check if tracing has been started, otherwise return
		if(authorizationTraceID!=null)
		{
			//2. check if client is connected, otherwise don't issue RFC call
			authorizationTraceID = null;
			if(isValid())
			{
				//3. call AUTH_TRACE_RESET
				try {
					if(attributes.isInitial())getAttributes();	
					if(attributes.getPartnerReleaseNumber() >= 620) {
						execute("AUTH_TRACE_RESET",null,null,null,null,null,null,false);
					}
				} catch(Exception ex) {
					if(Trace.isOn(4))Trace.fireTrace(4,
						new FastStringBuffer(120).append("[JCoAPI] endAuthorizationTracing").
						append("() for client with handle ").append(getConnectionHandle()).append(
					  	"  failed with ").append(ex.toString()).toString());
				}
			}
			if(Trace.isOn(64))
			{
				Trace.fireTrace(64,
					new FastStringBuffer(120).append("[JCoAPI] endAuthorizationTracing").
					append("() for client with handle ").append(getConnectionHandle()).append(
					"  [leave]").toString());
			}
		}
	}

	/**
	 * @return data set for monitoring.
	 */
	MonitoredConnectionData getMonitoredData() {
		MonitoredConnectionData md = super.getMonitoredData();
		// set some property-based info
		md.application = JCoRuntime.findProperty("jco.client.application",properties);
		// Null becomes an empty string, so monitoring data never has a null application.
		md.application=(md.application!=null)?md.application:"";
		md.connType=MonitoredConnectionData.CLIENT;
		md.group = (pool!=null)?pool.destinationId:"";
		return md;
	}

	protected String getProperty(String name)
	{
		return properties.getProperty(name);
	}
    	
}
