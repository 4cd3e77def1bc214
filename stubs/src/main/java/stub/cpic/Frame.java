// Stand-in for the native CPIC library: the framing of its loopback link to the stand-in gateway.
package stub.cpic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * One message on a link between the CPIC stand-in and the stand-in gateway: a type byte, a 4-byte
 * length (most significant byte first) and that many bytes of payload.
 */
public final class Frame {

  /** program ID: a server registers (answer ACK or ERR) */
  public static final byte REGISTER = 1;
  /** a client asks for a conversation (answer ACK with the conversation id, or ERR) */
  public static final byte ALLOCATE = 2;
  public static final byte ACK = 3;
  /** error text */
  public static final byte ERR = 4;
  /** conversation id: the gateway hands a conversation to a registration */
  public static final byte CONV = 5;
  /** flags byte (LAST, DEALLOC) and data */
  public static final byte DATA = 6;
  /** kind byte: the sender ends the conversation (0 normal, 1 abend) */
  public static final byte DEALLOC = 7;
  /** a server withdraws its registration */
  public static final byte UNREGISTER = 8;
  /** program ID: number of its registrations (answer ACK with the number as text) */
  public static final byte COUNT = 9;
  /** keep-alive of a registration and its answer */
  public static final byte PING = 10;
  public static final byte PONG = 11;
  /** a registration is done with its last conversation and takes the next one */
  public static final byte READY = 12;

  /** DATA flag: the sender's last data, the partner's turn follows */
  public static final int LAST = 1;
  /** DATA flag: the sender ends the conversation with this data */
  public static final int DEALLOCATE = 2;

  public final byte type;
  public final byte[] payload;

  public Frame(byte type, byte[] payload) {
    this.type = type;
    this.payload = payload == null ? new byte[0] : payload;
  }

  public Frame(byte type, String text) {
    this(type, utf8(text));
  }

  public static Frame data(byte[] buffer, int length, int flags) {
    byte[] p = new byte[length + 1];
    p[0] = (byte) flags;
    System.arraycopy(buffer, 0, p, 1, length);
    return new Frame(DATA, p);
  }

  public String text() {
    try {
      return new String(payload, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static Frame read(DataInputStream in) throws IOException {
    byte type = in.readByte();
    int length = in.readInt();
    if (length < 0) throw new IOException("bad frame length " + length);
    byte[] payload = new byte[length];
    in.readFully(payload);
    return new Frame(type, payload);
  }

  public void write(DataOutputStream out) throws IOException {
    synchronized (out) {
      out.writeByte(type);
      out.writeInt(payload.length);
      out.write(payload);
      out.flush();
    }
  }

  static byte[] utf8(String text) {
    try {
      return text == null ? new byte[0] : text.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Port of a gateway service: sapgwNN is 33NN, a number is itself.
   */
  public static int port(String service) {
    String s = service.trim();
    // A secure service name such as sapgw00s, usually port 4800, makes parseInt throw here.
    if (s.startsWith("sapgw")) return 3300 + Integer.parseInt(s.substring(5));
    return Integer.parseInt(s);
  }
}
