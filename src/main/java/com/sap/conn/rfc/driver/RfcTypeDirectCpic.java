package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import stub.cpic.Cpic;

/**
 * CPIC driver for client connections to an application server (ashost and sysnr): it allocates
 * conversations at the gateway of that server, gwhost/gwserv if set, else ashost and sapgw&lt;sysnr&gt;.
 * When the partner ends a conversation after its reply, the next write allocates a new one, and the
 * handle sends its connection header again.
 */
public final class RfcTypeDirectCpic extends CpicDriver {

  private String gatewayHost;
  private String gatewayService;

  public RfcTypeDirectCpic(RfcIoOpenCntl cntl) {
    super(cntl);
  }

  @Override
  public int open(RfcOptions options) {
    // Only a missing gwhost or gwserv is replaced; a given one is used even when ashost differs.
    gatewayHost = options.getGwhost() != null ? options.getGwhost() : options.getAshost();
    gatewayService = options.getGwserv() != null ? options.getGwserv() : "sapgw" + options.getSysnr();
    return allocate();
  }

  private int allocate() {
    int[] h = new int[1];
    // On failure the handle, id and flags stay as they were, and 5 is returned with the gateway
    // and CPIC text in the message.
    int rc = Cpic.allocate(gatewayHost, gatewayService, RfcIoOpenCntl.getClientConnectTimeout(), h);
    if (rc != 0) {
      setMessage("Connect to SAP gateway failed\nConnect parameters: GWHOST=" + gatewayHost + " GWSERV=" + gatewayService
                 + "\n" + SAP_CMPERR());
      return 5;
    }
    handle = h[0];
    // The new conversation gets its own id; the flags are reset so that write and read take it up.
    setConversationId(Cpic.conversationId(handle));
    deallocated = false;
    broken = false;
    tOfLastIO = System.currentTimeMillis();
    return 0;
  }

  /** Clients do not accept connections. */
  @Override
  public int accept(RfcAcceptInfo acceptInfo) {
    setMessage("a client driver does not accept connections");
    return 1;
  }

  @Override
  public int write(byte[] buffer, int length, boolean last) {
    // broken rules out a new conversation after a failed read, close or abort; only a clean end by
    // the partner leads to one.
    if (deallocated && !broken) {
      // the partner ended the last conversation after its reply: this request starts a new one
      int rc = allocate();
      if (rc != 0) return rc;
      // Only after a successful allocation.
      act_cntl.updateConvID();
    }
    return super.write(buffer, length, last);
  }

  @Override
  public int read(byte[] buffer, int bufsize, int[] bytes_read) {
    int rc = coxread(buffer, bufsize, bytes_read, 0);
    if (rc == 0 && deallocated) {
      // the partner ended the conversation with this data: a new conversation needs the whole
      // connection header again
      act_cntl.identified = false;
      act_cntl.send_conn_header_info = true;
    } else if (rc != 0) {
      // A failed read marks the driver broken, so the next write reports the deallocated
      // conversation (10) instead of allocating a new one.
      broken = true;
    }
    return rc;
  }

  /** A client waits for data only within a call, so listening is reading. */
  @Override
  public int listen(byte[] buffer, int bufsize, int[] bytes_read, int timeout) {
    // <code>timeout</code> is not used.
    return read(buffer, bufsize, bytes_read);
  }

  @Override
  public int wflush() {
    // After the conversation has ended there is nothing to flush, and 0 is returned.
    if (deallocated) return 0;
    int rc = Cpic.flush(handle);
    if (rc != 0) {
      get_cpic_error("CMFLUSH");
      return 5;
    }
    return 0;
  }

  @Override
  public void close() {
    if (!deallocated) {
      CMDEAL();
    }
    // Set so that a later write does not allocate a new conversation.
    broken = true;
  }

  @Override
  public void abort() {
    if (!deallocated) {
      // Marked before the deallocation call, as in CMDEAL.
      deallocated = true;
      Cpic.deallocate(handle, true);
    }
    broken = true;
  }

  @Override
  public RfcConnectionState getState() {
    // The state carries the same CPIC handle, so after restoreState both drivers refer to one
    // conversation.
    return new State(this);
  }

  @Override
  public void restoreState(RfcConnectionState state) {
    // A state of another driver type is ignored, and this driver stays as it was.
    if (!(state instanceof State)) return;
    State s = (State) state;
    gatewayHost = s.gatewayHost;
    gatewayService = s.gatewayService;
    handle = s.handle;
    deallocated = s.deallocated;
    broken = s.broken;
    // Always 8 bytes, the size of both arrays.
    System.arraycopy(s.conv_id, 0, conv_id, 0, conv_id.length);
    if (deallocated) {
      // the next request opens a new conversation, which needs the whole connection header
      act_cntl.identified = false;
      act_cntl.send_conn_header_info = true;
    }
  }

  /** The conversation of a client handle, which a restored handle takes over. */
  static final class State implements RfcConnectionState {
    final String gatewayHost;
    final String gatewayService;
    final int handle;
    final boolean deallocated;
    final boolean broken;
    final byte[] conv_id;

    State(RfcTypeDirectCpic driver) {
      gatewayHost = driver.gatewayHost;
      gatewayService = driver.gatewayService;
      handle = driver.handle;
      deallocated = driver.deallocated;
      broken = driver.broken;
      // Cloned so that later changes to the driver's id do not reach the state.
      conv_id = driver.conv_id.clone();
    }
  }
}
