// Stand-in for the gateway: a program of its own that relays conversations between the clients and the registered programs.
package stub.gateway;

import stub.cpic.Frame;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens on the loopback address, keeps the registrations of server programs by program ID and
 * hands each client conversation to an idle registration of the program that its setting names,
 * waiting for one while all are busy. A registration is idle from its registration on, and again
 * once it says that it takes the next conversation (READY). Data and deallocations are relayed both
 * ways as they are; the gateway never looks into the data.
 * <p>
 * Start: <code>java stub.gateway.Gateway [gateway service] [program ID]</code>, the service being
 * sapgwNN (port 33NN) or a port number, by default sapgw00 and program ID JCO_SERVER.
 */
public final class Gateway implements Closeable {

  /** how long an allocation waits for an idle registration, in milliseconds */
  private static final long ALLOCATE_WAIT = 60000;

  /** how long an allocation waits for a program that was registered to register again */
  private static final long REGISTER_WAIT = 5000;

  private final ServerSocket serverSocket;
  private final String programID;
  private final Map<String, List<Peer>> registrations = new HashMap<String, List<Peer>>();
  private final List<Peer> peers = new ArrayList<Peer>();
  private int lastConversation = 0;
  private volatile boolean closed = false;

  /** One link: a registration or a client conversation. */
  private final class Peer {
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
    String registeredAs;
    boolean ready;
    Peer partner;

    Peer(Socket socket) throws IOException {
      this.socket = socket;
      this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    void send(Frame f) {
      try {
        f.write(out);
      } catch (IOException e) {
        close();
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException e) {
        // closed anyway
      }
    }
  }

  /**
   * @param port port to listen on, 0 for any free one
   * @param programID program that takes the client conversations
   */
  public Gateway(int port, String programID) throws IOException {
    this.programID = programID;
    serverSocket = new ServerSocket();
    // Only local links can reach this stub, while a real gateway also takes links from other
    // hosts.
    serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  /** Starts accepting links in a thread of its own. */
  public Gateway start() {
    Thread t = new Thread(new Runnable() {
      public void run() {
        acceptLinks();
      }
    }, "gateway " + getPort());
    t.setDaemon(true);
    t.start();
    return this;
  }

  public void close() {
    closed = true;
    try {
      serverSocket.close();
    } catch (IOException e) {
      // closed anyway
    }
    List<Peer> all;
    synchronized (this) {
      all = new ArrayList<Peer>(peers);
      notifyAll();
    }
    for (Peer p : all) p.close();
  }

  private void acceptLinks() {
    while (!closed) {
      try {
        final Socket socket = serverSocket.accept();
        socket.setTcpNoDelay(true);
        Thread t = new Thread(new Runnable() {
          public void run() {
            serve(socket);
          }
        }, "gateway link " + socket.getPort());
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        if (!closed) System.err.println("gateway: " + e);
      }
    }
  }

  private void serve(Socket socket) {
    Peer peer;
    try {
      peer = new Peer(socket);
    } catch (IOException e) {
      return;
    }
    synchronized (this) {
      peers.add(peer);
    }
    try {
      Frame first = Frame.read(peer.in);
      switch (first.type) {
        case Frame.REGISTER:
          register(peer, first.text());
          break;
        case Frame.ALLOCATE:
          if (!allocate(peer)) return;
          break;
        case Frame.COUNT:
          peer.send(new Frame(Frame.ACK, Integer.toString(count(first.text()))));
          return;
        default:
          peer.send(new Frame(Frame.ERR, "unexpected request " + first.type));
          return;
      }
      relay(peer);
    } catch (IOException e) {
      // the link is gone
    } finally {
      disconnect(peer);
    }
  }

  private synchronized void register(Peer peer, String program) {
    peer.registeredAs = program;
    peer.ready = true;
    List<Peer> list = registrations.get(program);
    if (list == null) {
      list = new ArrayList<Peer>();
      registrations.put(program, list);
    }
    list.add(peer);
    peer.send(new Frame(Frame.ACK, (byte[]) null));
    notifyAll();
  }

  private synchronized int count(String program) {
    List<Peer> list = registrations.get(program);
    return list == null ? 0 : list.size();
  }

  /**
   * Pairs the client with an idle registration, waiting for one while all are busy, or for a
   * while when the program closed its registrations, as it does to register anew.
   */
  private synchronized boolean allocate(Peer client) {
    long start = System.currentTimeMillis();
    long deadline = start + ALLOCATE_WAIT;
    while (!closed) {
      List<Peer> list = registrations.get(programID);
      if (list == null) {
        client.send(new Frame(Frame.ERR, "program " + programID + " is not registered"));
        return false;
      }
      for (Peer reg : list) {
        if (reg.partner == null && reg.ready) {
          String id = String.format("%08d", ++lastConversation);
          reg.ready = false;
          reg.partner = client;
          client.partner = reg;
          reg.send(new Frame(Frame.CONV, id));
          client.send(new Frame(Frame.ACK, id));
          return true;
        }
      }
      long now = System.currentTimeMillis();
      long until = list.isEmpty() ? start + REGISTER_WAIT : deadline;
      if (now >= until) {
        client.send(new Frame(Frame.ERR, list.isEmpty() ? "program " + programID + " is not registered"
            : "all registrations of program " + programID + " are busy"));
        return false;
      }
      try {
        wait(until - now);
      } catch (InterruptedException e) {
        return false;
      }
    }
    client.send(new Frame(Frame.ERR, "gateway is shutting down"));
    return false;
  }

  /** Relays the frames of a link until it ends. */
  private void relay(Peer peer) throws IOException {
    while (true) {
      Frame f = Frame.read(peer.in);
      switch (f.type) {
        case Frame.DATA: {
          if ((f.payload[0] & Frame.DEALLOCATE) != 0) {
            endConversation(peer, f);
          } else {
            Peer partner = partnerOf(peer);
            if (partner != null) partner.send(f);
          }
          break;
        }
        case Frame.DEALLOC:
          endConversation(peer, f);
          break;
        case Frame.READY:
          ready(peer);
          break;
        case Frame.PING:
          peer.send(new Frame(Frame.PONG, (byte[]) null));
          break;
        case Frame.UNREGISTER:
          return;
        default:
          break;
      }
    }
  }

  private synchronized void ready(Peer registration) {
    registration.ready = true;
    notifyAll();
  }

  private synchronized Peer partnerOf(Peer peer) {
    return peer.partner;
  }

  /**
   * Relays the frame that ends the conversation and unpairs both sides in one step, so that the
   * partner's reaction to it (closing its link) and the next allocation of the registration both
   * come after the end, and the end goes out before the next conversation.
   */
  private synchronized void endConversation(Peer peer, Frame last) {
    Peer partner = peer.partner;
    if (partner != null) {
      partner.send(last);
      partner.partner = null;
    }
    peer.partner = null;
    notifyAll();
  }

  /** A link ended: its registration goes, and its partner learns that the conversation ended. */
  private void disconnect(Peer peer) {
    synchronized (this) {
      peers.remove(peer);
      if (peer.registeredAs != null) {
        List<Peer> list = registrations.get(peer.registeredAs);
        if (list != null) list.remove(peer);
      }
      Peer partner = peer.partner;
      if (partner != null) {
        partner.send(new Frame(Frame.DEALLOC, new byte[] { 1 }));
        partner.partner = null;
      }
      peer.partner = null;
      notifyAll();
    }
    peer.close();
  }

  public static void main(String[] args) throws IOException {
    String service = args.length > 0 ? args[0] : "sapgw00";
    String program = args.length > 1 ? args[1] : "JCO_SERVER";
    Gateway gateway = new Gateway(Frame.port(service), program);
    System.out.println("gateway " + service + " listening on port " + gateway.getPort() + " for program " + program);
    gateway.acceptLinks();
  }
}
