package com.sap.conn.rfc.driver;

import com.sap.conn.jco.util.IntHashTable;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * CPIC driver for server programs that are registered at an SAP gateway.
 */
public final class RfcTypeRegisterCpic extends CpicDriver {

  protected final static IntHashTable niHandles = new IntHashTable(89, 5);

  protected int[] reg_handle = new int[1];
  protected boolean registered;
  protected boolean tp_accepted;

  private boolean flushed = false;
  private boolean readConvid = false;


  /**
   * @param iocntl  <code>RfcIo</code> instance that controls the IO operations
   */
  public RfcTypeRegisterCpic(RfcIoOpenCntl iocntl) {
    super(iocntl);
  }


  /**
   * Registered server connections cannot be opened actively.
   * 
   * @param options
   * @return 1
   * @see com.sap.conn.rfc.engine.RfcIo#open(
          com.sap.conn.rfc.api.RfcOptions)
   */
  @Override
  public int open(RfcOptions options) {
    return 1; // always fail
  }


  /**
   * Waits for the next request of the partner and receives its data.
   * The connect and trace headers sent by the partner are stripped off
   * and the remaining data is moved to the start of the buffer.
   * 
   * @return 0 on success, otherwise an error code
   */
  @Override
  public synchronized int listen(byte[] buffer, int bufsize, int[] bytes_read, int timeout) {
    int rc = 0;

    if (act_cntl.close_pending) {
      String text = "listen(RfcTypeRegisterCpic) :: Error : (close_pending)";
      if (act_cntl.trace)
        Trc.ab_rfctrc(text);
      Trc.criticalTrace(act_cntl, text);
      return 1;
    }

    int cm_org_data_received = 0;
    int input_size = 0;
    int input_ptr = 0;
    int received_leng = 0;

    if (broken) {
      if (act_cntl.trace)
        Trc.ab_rfctrc("listen :: Error : " + Integer.toString(10) + '\n');
      return 10;
    }

    // The conversation ID is fetched only once per conversation; cosaccepttp and close reset
    // readConvid so the next listen accepts anew.
    if (!readConvid) {
      rc = receiveConversationID(timeout);
      if (rc != 0) return rc;
    }

    rc = cpic_coxread(0, buffer, cmData);
    if (rc == -1) {
      return rc;
    }
    // 10003 from the read is mapped to 17, the same mapping receiveConversationID uses for
    // SAP_CMACCPTP3.
    if (rc == 10003) {
      return 17;
    }

    cm_data_received = cmData[0];
    cm_status_received = cmData[1];
    received_leng = cmData[2];
    cm_org_data_received = cm_data_received;
    all_received = cm_status_received == 1;
    cm_retcode = rc;
    // The data and status codes are kept one above the raw CPIC values, while the unshifted data
    // code stays in cm_org_data_received for deallocated_normal_ext.
    cm_data_received++;
    cm_status_received++;

    if (rc != 0) {
      deallocated = true;
    }
    // 18 means the partner deallocated; that case still carries data and is examined below, any
    // other nonzero code is a receive error.
    if (rc != 0 && rc != 18) {
      get_cpic_error("CMRCV");
      return 5;
    }
    if (rc == 18) {
      int d_rc = deallocated_normal_ext(cm_org_data_received, buffer, received_leng);
      if (d_rc != 0) {
        // A result of 2 from deallocated_normal_ext is reported as 33, every other failure as 10.
        int ret = d_rc == 2 ? 33 : 10;
        if (act_cntl.trace)
          Trc.ab_rfctrc("listen :: Error : " + Integer.toString(ret) + '\n');
        return ret;
      }
    }

    // Capped at the buffer length, so the header checks and the arraycopy below never index past
    // the array even if the partner sent more.
    input_size = Math.min(buffer.length, received_leng);
    input_ptr = 0;

    // Only the first read after a conversation was accepted carries a connect header or a trace
    // flag byte; later reads are passed through unchanged.
    if (accepted) {
      accepted = false;
      if (RfcUtilities.memcmp(buffer, 0, ebcdic_conncpic, 0,
                              Math.min(ebcdic_conncpic.length, input_size)) == 0) {
        // connect header with login data
        if (input_size < 75) {
          broken = true;
          // A connect header shorter than 75 bytes carries no complete login block, so the
          // conversation is marked broken and no data is handed on.
          setMessageTRC("CPIC-CALL: 'CMRCV'\n no login data received\n");
          if (act_cntl.trace)
            Trc.ab_rfctrc("listen :: Error : " + Integer.toString(8) + '\n');
          return 8;
        }
        // Bytes 45 to 49 of the connect header are compared with the trace marker; a match
        // switches tracing on for this connection.
        if (RfcUtilities.memcmp(buffer, 45, ebcdic_trace, 0, 5) == 0) {
          act_cntl.trace = true;
        }
        // The 75-byte connect header is skipped so that only the payload is moved to the buffer
        // start.
        input_size -= 75;
        input_ptr += 75;
      } else if (buffer[input_ptr] != 84 && buffer[input_ptr] != -29) {
        // no trace flag ('T' in ASCII or EBCDIC) from the partner
        if (act_cntl.trace && act_cntl.traceSetByPartner) {
          Trc.generalInfo(act_cntl,
              "trace is turned off by the connection from " + act_cntl.destination);
          act_cntl.trace = false;
        }
      } else {
        if (!act_cntl.trace) {
          String text = "trace is turned on by the connection from " + act_cntl.destination;
          Trc.generalInfo(act_cntl, text);
          Trc.ab_rfctrc(text);
        }
        act_cntl.traceSetByPartner = true;
        act_cntl.trace = true;
        // The single trace flag byte is dropped from the payload, e.g. 100 received bytes become
        // 99 starting at index 1.
        input_size--;
        input_ptr++;
      }
    }

    bytes_read[0] = input_size;
    // Zero bytes left after stripping headers means no request data arrived, which is treated as a
    // broken conversation.
    if (input_size <= 0) {
      broken = true;
      setMessage("CPIC-CALL: 'CMRCV'\n" + getMessage() + '\n');
      if (act_cntl.trace)
        Trc.ab_rfctrc("listen :: Error : " + Integer.toString(8) + '\n');
      return 8;
    }
    if (input_ptr > 0) {
      System.arraycopy(buffer, input_ptr, buffer, 0, input_size);
    }
    tOfLastIO = System.currentTimeMillis();
    return 0;
  }


  /**
   * The function handles an incoming ACCEPT request received from an RFC client 
   * program.
   * It waits for a server connection initiated by a partner system. 
   * If the CPIC call was successful the connection is established 
   * and the function returns 0.  
   * 
   * @param   acceptInfo      a <code>RfcRegisterInfo</code> object
   * @return  0 on success,
   *          5 if the registration or the accept at the gateway failed
   */
  @Override
  public synchronized int accept(RfcAcceptInfo acceptInfo) {

    RfcRegisterInfo register_info = (RfcRegisterInfo)acceptInfo;
    int rc = 0;    
    rc = registerConnection(register_info);

    if (rc != 0) {
      return rc;
    }

    accepted = false;

    // set the time of last io
    tOfLastIO = System.currentTimeMillis();
    // The handle is entered before waiting for the first conversation so getNextListener can map a
    // gateway handle back to this control object.
    synchronized (niHandles) {
      niHandles.put(reg_handle[0], act_cntl);  // register in our monitor
    }  

    rc = cosaccepttp(-2);

    if (rc != 0) {
      // close unregisters the handle and removes it from niHandles, so a failed accept leaves no
      // stale listener entry.
      close();
      if (act_cntl.trace) 
        Trc.ab_rfctrc("accept(RfcTypeRegisterCpic) :: Error : " + rc);
      get_rg_info("Connect to SAP gateway failed", register_info);
      return 5;   
    }
    return 0;
  }

  /**
   * The function registers a server program at the 
   * SAP gateway without waiting for an incoming connection. Thereby the
   * corresponding registration is verified.
   * 
   * @param   acceptInfo      a <code>RfcRegisterInfo</code> object
   * @return  0 on success,
   *          5 if the registration at the gateway failed
   */
  public int check(RfcAcceptInfo acceptInfo) {
    int rc = 0;    
    rc = registerConnection(acceptInfo); 
                                            
    if (rc == 0) {
      // A successful registration is undone at once; check only verifies that the gateway accepts
      // the registration.
      close();
    }

    return rc;
  }


  /** Registers at the gateway.
   * 
   */
  private int registerConnection(RfcAcceptInfo acceptInfo) {

    RfcRegisterInfo register_info = (RfcRegisterInfo)acceptInfo;
    int rc = 0;    

    // The flags are reset first so a later close knows nothing is allocated yet; registered is
    // cleared again if registration fails.
    accepted = false;
    deallocated = true;
    registered = true;
    tp_accepted = false;
   
    act_cntl.snc = register_info.usesSNC();

    StringBuilder gwhost = new StringBuilder(256); 
    String sapRouter = register_info.getSAPRouter();
    // A SAProuter string is prefixed to the gateway host, separated by "/H/" unless the router
    // string already ends with it.
    if (sapRouter != null && sapRouter.length() > 0) {
      gwhost.append(sapRouter);
      if (!sapRouter.endsWith("/H/")) gwhost.append("/H/");
    }
    gwhost.append(register_info.getGatewayHost());              
    rc = SAP_CMREGTP3( register_info.getProgramID(),
                       gwhost.toString(),
                       register_info.getGatewayService(),
                       reg_handle,
                       register_info.getSNCMyName(),
                       register_info.getSNCLibrary(),
                       register_info.getSNCQuality(),
                       register_info.usesSNC());   
    if (rc != 0) {
      registered = false;
      if (act_cntl.trace) 
        Trc.ab_rfctrc("accept(RfcTypeRegisterCpic) :: Error : " + rc);
      get_rg_info("Connect to SAP gateway failed", register_info);
      return 5;   
    }
    return 0;
  }

  /**
   * Receives data from a partner system.
   * 
   * @see com.sap.conn.rfc.engine.RfcIo#read(byte[], int, int[])
   */
  @Override
  public synchronized int read(byte[] buffer, int bufsize, int[] bytes_read) {
    int rc = 0; // assume everything is OK

    if (act_cntl.close_pending) {
      if (act_cntl.trace) 
        Trc.ab_rfctrc("wflush(RFCTypeRegisterCpic) :: read : (close_pending)");

      return 1; 
    }

    if (rc != 0) return rc;
    
    return coxread(buffer, bufsize, bytes_read, 0);
  }

  /**
   * @see com.sap.conn.rfc.driver.CpicDriver#write(byte[], int, boolean)
   */
  @Override
  public synchronized int write(byte[] buffer, int buffersize, boolean last) {
    // Any new output makes the next wflush issue SAP_CMLISTEN3 again instead of skipping it.
    flushed = false;
    return super.write(buffer, buffersize, last);
  }
  
  /**
   * Deallocates the conversation and waits for the next one, or
   * listens on the gateway if the conversation has to be kept.
   * 
   * @return 0 on success, otherwise an error code
   */
  @Override
  public synchronized int wflush() {

    int rc = 0;

    if (!deallocated && server_mode) {
      // dealloc only if the connection is not stateful, not exclusive and
      // no unresponded call is pending, or if a close is pending
      if ( (!act_cntl.isStateful() && !act_cntl.reg_exclusiv && act_cntl.unresp_call == 0 )
             || act_cntl.close_pending ) {
        // Wflush : dealloc
        rc = CMDEAL();
        if (rc != 0) {
          if (act_cntl.trace)
            Trc.ab_rfctrc("wflush(RFCTypeRegisterCpic) in CMDEAL:: Error : " + rc);
          return rc;
        }
        deallocated = true;
        tp_accepted = false;
        accepted    = false;
        act_cntl.identified = false;
        // After deallocation the driver immediately waits for the next conversation on the same
        // registered handle.
        rc = cosaccepttp(-2);
        if (rc != 0) {
          if (act_cntl.trace)
            Trc.ab_rfctrc("wflush(RFCTypeRegisterCpic) in cosaccepttp:: Error : " + rc);
          return rc;
        }           
      } else if (!act_cntl.inCallback && !flushed) {

        // Listen      
        rc = SAP_CMLISTEN3();
        if (rc != 0) {
          if (act_cntl.trace)
            Trc.ab_rfctrc("wflush(RFCTypeRegisterCpic) in SAP_CMLISTEN3:: Error : " 
                          + Integer.toString(rc));
          return rc;
        }
        flushed = true;
      }
    }
    return 0;
  }
  
  /**
   * Accepts the next conversation on the registered handle.
   * 
   * @param waitTime  timeout passed to SAP_CMACCPTP3
   * @return 0 on success, otherwise an error code
   */
  int receiveConversationID(int waitTime) {
    
    int rc = 0;
    int loops = 0;
    do {
      rc = SAP_CMACCPTP3(reg_handle[0], waitTime);
    if (act_cntl.trace) {
      Trc.ab_rfctrc(new StringBuilder(200)
        .append("receiveConversationID: SAP_CMACCPTP3(waitTime=").append(waitTime)
        .append(", conv_id=").append(Trc.convIDToString(conv_id))
        .append(", reg_handle=").append(reg_handle[0])
        .append(") returns: ").append(rc)
        .append("\n")
        .toString());
    }
    }while(rc == 10001 && loops++ < 100);

    if (rc != 0) {
      deallocated = true;
      switch (rc) {          
        // 18 and 20 end the registration; 10003 and other errors keep the handle registered so it
        // can be reused.
        case 18:
          registered = false;
          rc = 23;
          break;
        case 20:
          registered = false;
          get_cpic_error("SAP_CMACCPTP3");
          rc = 5;
          break;
        case 10003:
          registered = true;
          rc = 17;
          break;
        default:
          registered = true;
          get_cpic_error("SAP_CMACCPTP3");
          RfcIoOpenCntl cntl = (RfcIoOpenCntl)niHandles.get(reg_handle[0]); 
          Trc.criticalTrace(act_cntl.hrfc, "ERROR: receiveConversationID: SAP_CMACCPTP3(" 
              + "waitTime=" + waitTime
              + ", reg_handle=" + reg_handle[0] 
              + ") returns: " + rc
              + " after " + loops + " attempts"
              + ": rfc handle is ["
              + (cntl == null ? "null" : String.valueOf(cntl.hrfc)) // cntl may be null
              + "]");
          rc = 3;
          break;
      }
      // drop the handle once it is no longer registered
      if (!registered) {
        synchronized (niHandles) {
          niHandles.remove(reg_handle[0]);
        }
      }
    } else {
      deallocated = false;   
      readConvid = true;
      // On success the new conversation ID is published to the control object.
      act_cntl.updateConvID();
    }

    return rc;
  }

  /* Called by accept and by wflush after the conversation was deallocated.
     Resets the server to a non-identified partner and waits via
     SAP_CMACCPTP3 for the next conversation, if wtime is -2 or no
     conversation has been accepted yet.
     If the SAP_CMACCPTP3 call fails with 18 or 20 the handle is marked as unregistered.
   */
  int cosaccepttp(int wtime) {
    int rc = 0;
 
    // wtime -2 always forces a new accept; any other value accepts only when no conversation has
    // been accepted yet.
    if (wtime == -2 || !tp_accepted) {

      // Partner identity from the previous conversation is cleared so it cannot leak into the next
      // partner's session.
      act_cntl.systnr      = null;
      act_cntl.sysid       = null;
      act_cntl.target      = null;
      act_cntl.kernel_rel  = null;
      act_cntl.partner_rel = null;
      act_cntl.partner_type = (char)0;      
      act_cntl.userid      = null;
      act_cntl.cuserid     = null;
      act_cntl.lang        = null;
      act_cntl.mandt       = null;
      act_cntl.th_client_id= null;
      act_cntl.rfc_uuid_set = false;
      act_cntl.rfc_uuid = null;
  
      deallocated = true;
      readConvid = false;
      do {
        rc = SAP_CMACCPTP3(reg_handle[0], wtime);
        if (act_cntl.trace) {
          Trc.ab_rfctrc("cosaccepttp: SAP_CMACCPTP3(" + "waitTime=" + wtime
                + ", conv_id=" + Trc.convIDToString(conv_id)
                + ", reg_handle=" + reg_handle[0]
                + ") returns: " + rc
                + "\n");
        }
      } while (rc == 10001); 

      if (rc != 0) {
        // 18 (mapped to 23) and 20 end the registration; any other failure keeps the handle
        // registered, so that close unregisters it.
        if (rc == 18 || rc == 20)
          registered = false;
        if (rc == 18) {
          get_cpic_error("SAP_CMACCPTP3");
          return 23;
        } else {
          get_cpic_error("SAP_CMACCPTP3");
          return 5;
        }

      }
      tOfLastIO = System.currentTimeMillis();  // set the time of last io 
      
      server_mode = true;
      accepted = true;
      tp_accepted = true;
    }
    return 0;
  }

  /**
  * Builds an information string related to the begin connect 
  * parameters and the caught CPIC error. 
  *
  * @param   text             String that describes where the error occured.
  * @param   register_info    Information related to the registration at the gateway.
  */

  private String get_rg_info(String text, RfcRegisterInfo register_info) {

    StringBuilder errbuf = new StringBuilder(128);
    String ptr = SAP_CMPERR();
    String msg = null;

    clearMessage();
    errbuf.append(text).append("\nConnect parameters: ");
    errbuf.append(register_info.toParametersString()).append('\n');    

    if (ptr != null) {
      errbuf.append(ptr);
    }
    else {
      errbuf.append("No specific info available");
    }
    msg = errbuf.toString();
    setMessage(msg);
    return msg;
  }

  /**
   * Returns the control object of the next registered handle with a pending request.
   * 
   * @return the control object, or <code>null</code> if none is available
   */
  public static RfcIoOpenCntl getNextListener() {
    int[] regHandle = new int[1];
    int rc = SAP_CMGETNEXTHDL(regHandle);

    if (rc == 0) {
      RfcIoOpenCntl cntl = null;
      // -1 means no handle has a pending request, and null is returned without a trace entry.
      if (regHandle[0] != -1) {
        synchronized (niHandles) {
          cntl = (RfcIoOpenCntl)niHandles.get(regHandle[0]);
        }
        // A handle unknown to niHandles is traced and returned as null.
        if (cntl == null) {
          Trc.criticalTrace(null, "handle null for SAP_CMGETNEXTHDL("
                             + regHandle[0] + ")");  
        }
      }  
      return cntl;
    }
    Trc.criticalTrace(null, "rc " + rc + " from SAP_CMGETNEXTHDL");
    return null;
  }

  /**
   * Waits the specified timeout for incoming requests from all connections
   * that were registered at different gateways.
   * 
   * @param timeout timeout passed to SAP_CMLISTEN
   * 
   * @return 4 if a request is pending,
   * 7 if nothing happened during the specified timeout,
   * 1 on error
   */
  public static int waitForRequest(long timeout) {
    int rc = SAP_CMLISTEN((int) timeout);
    // 0 from SAP_CMLISTEN means a request is pending, 10001 means the timeout elapsed.
    switch (rc) {
      case 0:
        return 4;
      case 10001:
        return 7;
      default:
        return 1;
    }
  }

  /* Deallocates the conversation, unregisters the handle at the
     gateway and removes it from the listener table.
   */
  @Override
  public synchronized void close() {
    int rc = 0;
    
    // Deallocation and unregistration failures are only traced; the flags are reset regardless so
    // close can be called repeatedly.
    if (!deallocated) {
      rc = CMDEAL();
      if (rc != 0) {
        Trc.criticalTrace(act_cntl, "Returned " + rc + " from CMDEAL");
      }
      deallocated = true;
    }   
    readConvid = false;

    if (registered) {
      rc = SAP_CMUNREGTP3(reg_handle[0]);
      if (rc != 0) {
        Trc.criticalTrace(act_cntl, "Returned " + rc + " from SAP_CMUNREGTP3");
      }
      registered = false;
    }  

    // Removal is unconditional so the table never keeps an entry for a closed driver.
    synchronized (niHandles) {
      niHandles.remove(reg_handle[0]);
    }  

    // set the time of last io
    tOfLastIO = System.currentTimeMillis();
  }


  /**
   * Aborts all operations of the driver and frees all resources.
   * 
   * @see com.sap.conn.rfc.engine.RfcIo#abort()
   */
  @Override
  public synchronized void abort() {
    close();
  }
  
  /** Retrieves number of server connection handles for the specified 
      registration information. 
   * @param   acceptInfo      <code>RfcRegisterInfo</code> object  
   */
  public static int getNumServerConnections(RfcAcceptInfo acceptInfo) 
                               throws RfcException {

    RfcRegisterInfo register_info = (RfcRegisterInfo)acceptInfo;
    register_info.checkParameters();
    // Only the first of the four slots is returned as the connection count.
    int[] numberRegTPs = new int[4];
    int rc = 0;    

    StringBuilder gwhost = new StringBuilder(256);
    String sapRouter = register_info.getSAPRouter();
    if (sapRouter != null && sapRouter.length() > 0) {
      gwhost.append(sapRouter);
      if (!sapRouter.endsWith("/H/")) gwhost.append("/H/");
    }
    gwhost.append(register_info.getGatewayHost());                
    rc = SAP_CMNOREGTP(register_info.getProgramID(),
                       gwhost.toString(),
                       register_info.getGatewayService(),
                       numberRegTPs); 
    if (rc != 0) {
      String message = null;
      int group = 0;
      // rc 1 is reported as a JNI failure in group 108, other codes with the CPIC error text in
      // group 102.
      if (rc == 1) {
        message = "Error in JNI operation. See default error log";
        group = 108;
      }  
      else {
        message = SAP_CMPERR();
        group = 102;
      }                   
      throw new RfcException(1, message,
                             group, 0L, false, null);
    }   
    return numberRegTPs[0];
  }
}
