/*
 * Runs the RFC engine end to end over loopback. Each test starts a Gateway on a free port for one
 * program id and a single worker thread; serve answers a fixed number of calls on a registered
 * server handle and returns what it saw as Seen objects through a Future, which the test reads
 * after its own calls. Client handles come from RfcApi.RfcOpen with logon properties and are
 * closed after each test. Tables travel as Rows, which keeps blank-padded byte rows of a fixed
 * length. One test reads the raw conversation data through Cpic to check the order of items in a
 * call, and one checks that opening fails when nothing listens on the port.
 */
package com.sap.conn.rfc;

import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.data.RfcChars;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stub.cpic.Cpic;
import stub.gateway.Gateway;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The RFC engine between a client handle and a registered server handle, through the stand-in
 * gateway on a free loopback port.
 */
public class RfcEngineTest {

  private static final String PROGRAM = "RFC_ENGINE_TEST";

  /**
   * A new gateway per test, closed in stop after all handles.
   */
  private Gateway gateway;
  private ExecutorService server;
  /**
   * Client handles from open, closed in stop; server handles are closed by serve's own finally
   * block.
   */
  private final List<RfcIoOpenCntl> handles = new ArrayList<RfcIoOpenCntl>();

  @Before
  public void startGateway() throws Exception {
    gateway = new Gateway(0, PROGRAM).start();
    server = Executors.newSingleThreadExecutor();
  }

  @After
  public void stop() throws Exception {
    // Clients close first, then the worker is interrupted and awaited for up to 10 seconds, and
    // only then is the gateway closed.
    for (RfcIoOpenCntl h : handles) h.RfcClose();
    server.shutdownNow();
    server.awaitTermination(10, TimeUnit.SECONDS);
    gateway.close();
  }

  /** A table of byte rows, as the tests send and receive them. */
  static final class Rows implements IRfcTable {
    final String name;
    final int rowLength;
    final List<byte[]> rows = new ArrayList<byte[]>();
    boolean active;

    Rows(String name, int rowLength, String... values) {
      this.name = name;
      this.rowLength = rowLength;
      // Each value is padded to rowLength with blanks.
      for (String v : values) rows.add(bytes(v, rowLength));
    }

    public String getName() { return name; }
    public int getRowLength() { return rowLength; }
    public int getNumRows() { return rows.size(); }
    public byte[] getBytes(int row) { return rows.get(row); }
    public void setActive() { active = true; }
    public void clear() { rows.clear(); }
    public void appendRow(byte[] row) { rows.add(row); }
  }

  /**
   * Copies value.length() bytes of value.getBytes() into a blank-filled array, which assumes one
   * byte per character and a value no longer than length; bytes("added", 12) gives "added" and 7
   * blanks.
   */
  static byte[] bytes(String value, int length) {
    byte[] b = new byte[length];
    Arrays.fill(b, (byte) ' ');
    System.arraycopy(value.getBytes(), 0, b, 0, value.length());
    return b;
  }

  private RfcOptions clientOptions(int port, boolean logonCheck) throws RfcException {
    Properties p = new Properties();
    p.setProperty("jco.client.type", "A");
    p.setProperty("jco.client.ashost", "localhost");
    p.setProperty("jco.client.sysnr", "00");
    p.setProperty("jco.client.gwserv", Integer.toString(port));
    p.setProperty("jco.client.client", "100");
    p.setProperty("jco.client.user", "tester");
    p.setProperty("jco.client.passwd", "Secret#1");
    p.setProperty("jco.client.lang", "EN");
    // logonCheck switches jco.client.lcheck between "1" and "0".
    p.setProperty("jco.client.lcheck", logonCheck ? "1" : "0");
    RfcOptions options = new RfcOptions();
    // Only keys with the "jco.client." prefix are read.
    options.setProperties(p, "jco.client.");
    options.setDestination("ENGINE_TEST");
    return options;
  }

  private RfcIoOpenCntl open(boolean logonCheck) throws RfcException {
    RfcIoOpenCntl h = RfcApi.RfcOpen(clientOptions(gateway.getPort(), logonCheck));
    handles.add(h);
    return h;
  }

  private RfcIoOpenCntl register() throws RfcException {
    Properties p = new Properties();
    p.setProperty("jco.server.progid", PROGRAM);
    p.setProperty("jco.server.gwhost", "localhost");
    p.setProperty("jco.server.gwserv", Integer.toString(gateway.getPort()));
    // Registers PROGRAM at the gateway's port; the handle is passed to serve, which closes it.
    return RfcApi.RfcAccept(RfcApi.runtime.createAcceptInfo(p), null);
  }

  /** What the server side saw of one call. */
  static final class Seen {
    String function, user, client, language, password, conversation, bank;
    List<String> rows = new ArrayList<String>();
  }

  /**
   * Serves calls on a registered handle: Z_ECHO returns the bank code's name and appends a row to
   * the table, Z_FAIL raises NOT_FOUND with a message.
   */
  private Future<List<Seen>> serve(final RfcIoOpenCntl srv, final int calls) {
    return server.submit(new Callable<List<Seen>>() {
      public List<Seen> call() throws Exception {
        List<Seen> seen = new ArrayList<Seen>();
        try {
          while (seen.size() < calls) {
            // A non-zero result means no call arrived, so the loop polls again; it ends only after
            // calls requests have been recorded.
            if (srv.RfcListen(1) != 0) continue;
            Seen s = new Seen();
            s.function = srv.RfcGetName();
            RfcChars bank = new RfcChars(srv, "BANK", 4);
            RfcChars name = new RfcChars(srv, "NAME", 20);
            Rows tab = new Rows("LINES", 12);
            // BANK, NAME and LINES are read in one RfcGetData, which fills tab with the client's
            // rows.
            srv.RfcGetData(new IRfcParameter[] { bank }, new IRfcParameter[] { name }, null, new IRfcTable[] { tab });
            s.user = srv.userid;
            s.client = srv.mandt;
            s.language = srv.lang;
            s.conversation = srv.getCPICConversationID();
            s.bank = bank.toString();
            // Rows are trimmed of their blank padding so they compare as plain strings.
            for (byte[] r : tab.rows) s.rows.add(new String(r).trim());
            seen.add(s);
            if (s.function.equals("Z_FAIL")) {
              // Z_FAIL sends no data back: the error carries NOT_FOUND, class ZB, type 'E', number
              // 042 and the bank as the first of four message parameters.
              srv.RfcRaiseErrorMessage("NOT_FOUND", null, "ZB", 'E', "042", new String[] { s.bank, null, null, null });
            } else {
              name.setChars(("Bank " + s.bank).toCharArray());
              // One row is added to those received, so three rows sent come back as four.
              tab.appendRow(bytes("added", 12));
              srv.RfcSendData(new IRfcParameter[] { name }, null, new IRfcTable[] { tab });
              // Flushed after RfcSendData so the reply leaves before the next listen.
              srv.flushServerConnection();
            }
          }
        } finally {
          srv.RfcClose();
        }
        return seen;
      }
    });
  }

  @Test
  public void callWithLogonScalarsAndTableArrivesWholeAndReplyComesBack() throws Exception {
    // register runs before the client opens, so the program is registered at the gateway when the
    // first call arrives.
    Future<List<Seen>> served = serve(register(), 2);
    RfcIoOpenCntl client = open(true);

    // Two calls on the same client handle.
    for (String bank : new String[] { "0042", "0043" }) {
      RfcChars in = new RfcChars(client, "BANK", 4);
      in.setChars(bank.toCharArray());
      RfcChars out = new RfcChars(client, "NAME", 20);
      Rows tab = new Rows("LINES", 12, "first", "second", "third");
      // tab goes out with three rows and afterwards holds them plus the server's "added" row.
      client.RfcCallReceive("Z_ECHO", new IRfcParameter[] { in }, new IRfcParameter[] { out }, null, new IRfcTable[] { tab });
      assertEquals("Bank " + bank, out.toString());
      assertEquals(4, tab.getNumRows());
      assertArrayEquals(bytes("added", 12), tab.getBytes(3));
    }
    // the partner's own type and release came back with its connection header
    assertEquals('E', client.partner_type);
    assertEquals("711", client.partner_rel);

    // Waits at most 20 seconds for the server to finish both calls.
    List<Seen> seen = served.get(20, TimeUnit.SECONDS);
    for (int i = 0; i < 2; i++) {
      Seen s = seen.get(i);
      assertEquals("Z_ECHO", s.function);
      assertEquals(i == 0 ? "0042" : "0043", s.bank);
      assertEquals(Arrays.asList("first", "second", "third"), s.rows);
      // each conversation of the client carries its logon
      assertEquals("TESTER", s.user);
      assertEquals("100", s.client);
      assertEquals("E", s.language);
    }
    // the registered handle took the conversation that the client opened
    assertEquals(client.getCPICConversationID(), seen.get(1).conversation);
  }

  @Test
  public void exceptionOfTheServerArrivesAsClientError() throws Exception {
    Future<List<Seen>> served = serve(register(), 1);
    RfcIoOpenCntl client = open(false);
    RfcChars in = new RfcChars(client, "BANK", 4);
    in.setChars("9999".toCharArray());
    try {
      client.RfcCallReceive("Z_FAIL", new IRfcParameter[] { in }, new IRfcParameter[] { new RfcChars(client, "NAME", 20) }, null, null);
      fail("no exception");
    } catch (RfcException ex) {
      // The server's message, class, number and first parameter must arrive unchanged in the
      // client's RfcException.
      assertEquals(2, ex.getRc());
      assertEquals(105, ex.getErrorGroup());
      assertEquals("NOT_FOUND", ex.getMessage());
      assertEquals("ZB", ex.getMessageClass());
      assertEquals("042", ex.getMessageNumber());
      assertEquals("9999", ex.getMessageParameters()[0]);
    }
    // The server still recorded the call before raising the error.
    assertEquals("Z_FAIL", served.get(20, TimeUnit.SECONDS).get(0).function);
  }

  @Test
  public void itemsOfACallGoOutInTheFixedOrder() throws Exception {
    // a registration without engine: the raw data that the client sends
    int[] reg = new int[1];
    // Fills reg[0] with the registration's handle and returns 0 on success.
    assertEquals(0, Cpic.register(PROGRAM, "localhost", Integer.toString(gateway.getPort()), reg));
    RfcIoOpenCntl client = open(false);
    RfcChars in = new RfcChars(client, "BANK", 4);
    in.setChars("0042".toCharArray());
    // Only sends the call; no server handle exists to answer it, and the bytes are read below
    // through Cpic.
    client.RfcCall("Z_ECHO", new IRfcParameter[] { in }, new IRfcParameter[] { new RfcChars(client, "NAME", 20) }, null,
        new IRfcTable[] { new Rows("LINES", 12, "a", "b") }, false);

    assertEquals(0, Cpic.accept(reg[0], 10));
    java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int[] cm = new int[3];
    // cm[2] holds the number of bytes received into buffer; reading goes on until cm[1] is 1.
    do {
      assertEquals(0, Cpic.receive(reg[0], buffer, cm));
      data.write(buffer, 0, cm[2]);
    } while (cm[1] != 1);
    Cpic.unregister(reg[0]);

    List<Integer> ids = new ArrayList<Integer>();
    byte[] b = data.toByteArray();
    // Each item is a 2-byte big-endian id, a 4-byte big-endian length and that many data bytes;
    // bytes 01 01 00 00 00 04 give id 257 with 4 data bytes, so the next item starts 10 bytes
    // later.
    for (int i = 0; i < b.length; ) {
      ids.add(((b[i] & 0xff) << 8) | (b[i + 1] & 0xff));
      int len = ((b[i + 2] & 0xff) << 24) | ((b[i + 3] & 0xff) << 16) | ((b[i + 4] & 0xff) << 8) | (b[i + 5] & 0xff);
      i += 6 + len;
    }
    assertEquals(Arrays.asList(
        257, 259, 262, 7, 17, 18, 19, 8, 6, 1300,   // connection header
        273, 279, 276, 277, 1281,                   // logon
        1282, 11, 258, 1300, 1298, 517,             // call: function, the parameters asked for
        513, 515,                                   // BANK
        769, 816, 770, 771, 771,                    // table LINES with delta id and two rows
        0xFFFF), ids);
  }

  @Test
  public void connectToAPortWithoutGatewayFails() throws Exception {
    // Port 0 gives a free port, which is released again so nothing listens there when the client
    // connects.
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    try {
      RfcApi.RfcOpen(clientOptions(port, true));
      fail("no exception");
    } catch (RfcException ex) {
      // The failed connect surfaces from RfcOpen as an RfcException in error group 102.
      assertEquals(102, ex.getErrorGroup());
      assertTrue(ex.getMessage(), ex.getMessage().contains("Connect to SAP gateway failed"));
    }
  }
}
