package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * The channel of an RFC handle: moves the packets of the handle's buffer to and from the partner.
 * Return codes are the io codes of RfcIoErrorCode, 0 meaning o.k.; the text of the last error is
 * kept for getMessage.
 */
public abstract class RfcDriver {

  /** Size of a packet, and so of the i/o buffer of the handle. */
  protected static final int PACKET_SIZE = 8192;

  /** Protocols this channel offers: no compression, no bASXML. */
  protected static final int SUPPORTED_PROTOCOLS = RfcIoOpenCntl.RFCPROT_VERSION_3;

  /**
   * The handle this channel serves; subclasses read its trace flag and change its connection
   * header state.
   */
  RfcIoOpenCntl act_cntl;

  private String message;

  /**
   * What the channel offers, until proto changes it.
   */
  private int protocols = SUPPORTED_PROTOCOLS;

  protected RfcDriver(RfcIoOpenCntl cntl) {
    this.act_cntl = cntl;
  }

  /** Opens a connection to a partner as client. */
  public abstract int open(RfcOptions options);

  /** Makes the handle ready to take connections from partners, as server. */
  public abstract int accept(RfcAcceptInfo acceptInfo);

  /** Reads the next packet into the buffer; the number of bytes goes into bytes_read[0]. */
  public abstract int read(byte[] buffer, int bufsize, int[] bytes_read);

  /** Sends <code>length</code> bytes; <code>last</code> ends the message, the partner's turn follows. */
  public abstract int write(byte[] buffer, int length, boolean last);

  /**
   * Waits up to <code>timeout</code> seconds for a request and reads its first packet.
   *
   * @return 0 if data arrived, 17 on timeout, else an io code
   */
  public abstract int listen(byte[] buffer, int bufsize, int[] bytes_read, int timeout);

  public abstract void close();

  public abstract void abort();

  /** Completes the output: what is written reaches the partner. */
  public int wflush() {
    return 0;
  }

  /** Ends the input of a message. */
  public int rflush() {
    return 0;
  }

  public int getPacketSize() {
    return PACKET_SIZE;
  }

  /**
   * PROTO_SET proposes protocols: this channel keeps those it offers, and header version 3, which
   * it always offers. PROTO_GET returns them, PROTO_ASSUME takes them as they are.
   *
   * @return the protocols in effect
   */
  public int proto(int mode, int proto) {
    switch (mode) {
      case RfcIoOpenCntl.PROTO_SET:
        // A proposal with other bits, such as compression, comes back as RFCPROT_VERSION_3 alone,
        // since SUPPORTED_PROTOCOLS holds no other bit; a proposal of 0 still yields version 3.
        protocols = (proto | RfcIoOpenCntl.RFCPROT_VERSION_3) & SUPPORTED_PROTOCOLS;
        break;
      case RfcIoOpenCntl.PROTO_ASSUME:
        // Not masked, so an assumed value can hold bits this channel does not offer.
        protocols = proto;
        break;
      // PROTO_GET and unknown modes change nothing.
      default:
        break;
    }
    return protocols;
  }

  /** Copies the id of the current conversation (8 bytes) into <code>conv_id</code>. */
  public void info(byte[] conv_id) {
    // Without a conversation the id reads as all zero, whatever the length of the array.
    java.util.Arrays.fill(conv_id, (byte) 0);
  }

  public String getMessage() {
    return message;
  }

  protected void setMessage(String message) {
    this.message = message;
  }

  /** Secure network communication is not available on these channels. */
  public boolean isSncMode() {
    return false;
  }

  public byte[] getSncPartnerAclKey() {
    return null;
  }

  public String getSncPartnerName() {
    return null;
  }

  /**
   * @return the state from which another handle's channel can take over this channel's
   *         connection, or null if it cannot be taken over
   */
  public RfcConnectionState getState() {
    // By default the connection of this channel cannot be taken over.
    return null;
  }

  /** Takes over the connection of a state returned by getState. */
  public void restoreState(RfcConnectionState state) {
  }
}
