package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import stub.cpic.Cpic;

import java.io.UnsupportedEncodingException;

/**
 * Base of the drivers that talk CPIC to a gateway. The CPIC calls (the SAP_CM* and CM* members)
 * go to the CPIC library, which keeps the conversations; this class keeps the state of the current
 * conversation of its handle.
 */
public abstract class CpicDriver extends RfcDriver {

  /** EBCDIC "CONNCPIC": start of a connect header with login data that may precede the first data */
  static final byte[] EBCDIC_CONNCPIC = { (byte) 0xC3, (byte) 0xD6, (byte) 0xD5, (byte) 0xD5,
                                          (byte) 0xC3, (byte) 0xD7, (byte) 0xC9, (byte) 0xC3 };

  /** EBCDIC "TRACE": the trace marker inside a connect header */
  static final byte[] EBCDIC_TRACE = { (byte) 0xE3, (byte) 0xD9, (byte) 0xC1, (byte) 0xC3, (byte) 0xC5 };

  /**
   * These refer to the same arrays as the constants; writing into them changes the arrays for
   * every driver.
   */
  byte[] ebcdic_conncpic = EBCDIC_CONNCPIC;
  byte[] ebcdic_trace = EBCDIC_TRACE;

  /** CPIC handle of the conversation (or of the registration that carries it) */
  int handle = -1;

  /** id of the current conversation */
  byte[] conv_id = new byte[8];

  /** result of the last receive: data received, status received, length */
  int[] cmData = new int[3];
  /**
   * Copies of cmData, set by every receive in coxread.
   */
  int cm_data_received;
  int cm_status_received;
  int cm_retcode;

  /** the partner sent its last data and it is this side's turn */
  boolean all_received;

  /** the conversation is over (or there is none) */
  boolean deallocated = true;

  /** a conversation was just accepted and its first data is not yet read */
  boolean accepted;

  /** the conversation is unusable */
  boolean broken;

  /** this side serves conversations */
  boolean server_mode;

  /** time of the last input or output, in milliseconds */
  long tOfLastIO;

  CpicDriver(RfcIoOpenCntl cntl) {
    super(cntl);
  }

  @Override
  public int write(byte[] buffer, int length, boolean last) {
    // No send after deallocation; 10 reports the conversation as over, as for a normal end by the
    // partner.
    if (deallocated) {
      setMessage("CPIC-CALL: 'CMSEND'\nconversation " + Trc.convIDToString(conv_id) + " is deallocated");
      return 10;
    }
    int rc = Cpic.send(handle, buffer, length, last);
    // Any failed send ends the conversation. A normal deallocation gives 10, every other error 5,
    // with the CPIC error text as message.
    if (rc != 0) {
      deallocated = true;
      get_cpic_error("CMSEND");
      return rc == Cpic.DEALLOCATED_NORMAL ? 10 : 5;
    }
    // Only successful input and output move tOfLastIO.
    tOfLastIO = System.currentTimeMillis();
    return 0;
  }

  /**
   * Receives the next piece of data of the conversation.
   *
   * @return 0 if data arrived (also when the partner deallocated right after it), 10 if the
   *         partner deallocated without data, 5 on other errors
   */
  int coxread(byte[] buffer, int bufsize, int[] bytes_read, int wait) {
    // Cleared first so that every failure path reports 0 bytes.
    bytes_read[0] = 0;
    if (deallocated) {
      setMessage("CPIC-CALL: 'CMRCV'\nconversation " + Trc.convIDToString(conv_id) + " is deallocated");
      return 10;
    }
    int rc = cpic_coxread(wait, buffer, cmData);
    cm_retcode = rc;
    cm_data_received = cmData[0];
    cm_status_received = cmData[1];
    // Set from this receive even when it fails.
    all_received = cmData[1] == 1;
    if (rc == 0) {
      bytes_read[0] = cmData[2];
      tOfLastIO = System.currentTimeMillis();
      return 0;
    }
    // Every nonzero return code ends the conversation, including a normal deallocation that still
    // carried data.
    deallocated = true;
    if (rc == Cpic.DEALLOCATED_NORMAL) {
      // Data that came with the deallocation is returned as a successful read; callers see
      // deallocated set and can tell the two apart.
      if (deallocated_normal_ext(cmData[0], buffer, cmData[2]) == 0) {
        bytes_read[0] = cmData[2];
        tOfLastIO = System.currentTimeMillis();
        return 0;
      }
      setMessage("CPIC-CALL: 'CMRCV'\nconnection closed by the partner");
      return 10;
    }
    get_cpic_error("CMRCV");
    return 5;
  }

  /**
   * Receives from the conversation of this driver's handle, waiting until data or a deallocation
   * arrives; <code>cmData</code> gets data received, status received and length.
   *
   * @return the CPIC return code
   */
  int cpic_coxread(int wait, byte[] buffer, int[] cmData) {
    // <code>wait</code> is not used here.
    return Cpic.receive(handle, buffer, cmData);
  }

  /**
   * Decides whether data that came together with the partner's deallocation is to be processed.
   *
   * @return 0 if there is data to process, 1 if the deallocation brought no data
   */
  int deallocated_normal_ext(int data_received, byte[] buffer, int length) {
    // Data received 1 with length 0 gives 1, so an empty last piece counts as a plain close.
    return data_received != 0 && length > 0 ? 0 : 1;
  }

  /** Deallocates the current conversation normally; data still held goes out with it. */
  int CMDEAL() {
    // Marked before the call, so the driver counts as deallocated even when the call fails.
    deallocated = true;
    return Cpic.deallocate(handle, false);
  }

  /** Keeps the conversation after this side's data and waits for the partner's next request on it. */
  int SAP_CMLISTEN3() {
    return Cpic.listenConversation(handle);
  }

  /**
   * Accepts the next conversation of the registered handle.
   *
   * @param waitTime seconds to wait, -1 without limit, -2 only to check the registration
   * @return 0, 10003 on timeout, 20 if the registration is gone
   */
  int SAP_CMACCPTP3(int regHandle, int waitTime) {
    int rc = Cpic.accept(regHandle, waitTime);
    // With -2 only the registration is checked, so the conversation id is left as it was.
    if (rc == 0 && waitTime != -2) {
      setConversationId(Cpic.conversationId(regHandle));
    }
    return rc;
  }

  int SAP_CMREGTP3(String programID, String gwhost, String gwserv, int[] regHandle, String sncMyName,
                   String sncLib, int sncQop, boolean snc) {
    // SNC registration is refused before any gateway contact, with the reason set as the CPIC
    // error text.
    if (snc) {
      Cpic.setError("SNC is not available for registration of " + programID);
      return Cpic.PRODUCT_SPECIFIC_ERROR;
    }
    int rc = Cpic.register(programID, gwhost, gwserv, regHandle);
    // Only a successful registration replaces the handle of this driver.
    if (rc == 0) handle = regHandle[0];
    return rc;
  }

  int SAP_CMUNREGTP3(int regHandle) {
    return Cpic.unregister(regHandle);
  }

  /** Number of registrations of the program at the gateway goes into <code>numbers[0]</code>. */
  static int SAP_CMNOREGTP(String programID, String gwhost, String gwserv, int[] numbers) {
    return Cpic.countRegistrations(programID, gwhost, gwserv, numbers);
  }

  /**
   * Waits for a request on any registered handle of this process.
   *
   * @return 0 if one is pending, 10001 if the timeout (milliseconds) elapsed
   */
  static int SAP_CMLISTEN(int timeout) {
    return Cpic.listen(timeout);
  }

  /** The registered handle with a pending request goes into <code>regHandle[0]</code>, -1 if none. */
  static int SAP_CMGETNEXTHDL(int[] regHandle) {
    return Cpic.nextHandle(regHandle);
  }

  /** Text of the last CPIC error of this thread. */
  static String SAP_CMPERR() {
    return Cpic.lastError();
  }

  void get_cpic_error(String call) {
    String text = SAP_CMPERR();
    // A null error text still yields a message.
    setMessage("CPIC-CALL: '" + call + "'\n" + (text == null ? "no specific info available" : text));
  }

  void setMessageTRC(String text) {
    setMessage(text);
    // The message is set either way; it goes to the trace only when the handle's trace is on.
    if (act_cntl.trace) Trc.ab_rfctrc(text);
  }

  void clearMessage() {
    setMessage(null);
  }

  void setConversationId(String id) {
    // Zeroed first, so a shorter or null id leaves no bytes of the previous one; longer ids are
    // cut to 8 bytes.
    java.util.Arrays.fill(conv_id, (byte) 0);
    if (id == null) return;
    try {
      byte[] b = id.getBytes("US-ASCII");
      System.arraycopy(b, 0, conv_id, 0, Math.min(b.length, conv_id.length));
    } catch (UnsupportedEncodingException e) {
      // US-ASCII is always there
    }
  }

  @Override
  public void info(byte[] id) {
    // Only as many bytes as both arrays hold; bytes of a longer <code>id</code> past the eighth
    // stay as they were.
    System.arraycopy(conv_id, 0, id, 0, Math.min(id.length, conv_id.length));
  }
}
