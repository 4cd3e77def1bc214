// Stand-in for the native CPIC library: carries the connector's CPIC calls over loopback TCP to the stand-in gateway.
package stub.cpic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The CPIC calls of this process. A handle is either a registration of a server program (one link
 * to the gateway, which carries one conversation at a time) or a client conversation (one link).
 * Data written with the last flag is held until the next call on the handle shows whether the
 * conversation goes on (then it goes out as the last data) or ends (then it goes out together with
 * the deallocation), so the partner learns both at once.
 */
public final class Cpic {

  public static final int OK = 0;
  public static final int DEALLOCATED_ABEND = 17;
  public static final int DEALLOCATED_NORMAL = 18;
  public static final int PRODUCT_SPECIFIC_ERROR = 20;
  /** listen: nothing arrived within the timeout */
  public static final int LISTEN_TIMEOUT = 10001;
  /** accept: no conversation arrived within the timeout */
  public static final int TIMEOUT = 10003;

  /** milliseconds to wait for the connection and the answer of a registration */
  private static final int REGISTER_TIMEOUT = 30000;

  private static final Map<Integer, Link> links = new HashMap<Integer, Link>();
  private static int lastHandle = 0;
  private static final ThreadLocal<String> lastError = new ThreadLocal<String>();
  private static final Object events = new Object();

  private static int maxConversations = 200;
  private static boolean keepAlive = false;
  private static int keepAlivePeriod = 0;
  private static int keepAliveTimeout = 0;
  private static Thread keepAliveThread = null;
  private static int traceLevel = 0;
  private static PrintWriter trace = null;

  private Cpic() {
  }

  /** A link to the gateway. */
  private static final class Link {
    final int handle;
    final boolean registration;
    final String target;
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
    final LinkedList<Frame> frames = new LinkedList<Frame>();
    boolean closed;
    String convId;
    boolean inConversation;
    boolean listening;
    boolean claimed;
    byte[] held;
    byte[] rest;
    int restOffset;
    int restFlags;
    long lastActivity = System.currentTimeMillis();
    long pingSent;

    Link(int handle, boolean registration, String target, Socket socket) throws IOException {
      this.handle = handle;
      this.registration = registration;
      this.target = target;
      this.socket = socket;
      this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    void send(Frame f) throws IOException {
      f.write(out);
      lastActivity = System.currentTimeMillis();
    }

    /** Sends held data as the last data of this side's turn, ending the conversation if asked. */
    void releaseHeld(int flags) throws IOException {
      if (held != null) {
        byte[] data = held;
        held = null;
        send(Frame.data(data, data.length, Frame.LAST | flags));
      }
    }

    boolean pending() {
      synchronized (this) {
        if (claimed) return false;
        if (closed) return true;
        if (!inConversation) {
          for (Frame f : frames) if (f.type == Frame.CONV) return true;
          return false;
        }
        return listening && !frames.isEmpty();
      }
    }

    void read() {
      try {
        while (true) {
          Frame f = Frame.read(in);
          lastActivity = System.currentTimeMillis();
          if (f.type == Frame.PONG) {
            pingSent = 0;
            continue;
          }
          synchronized (this) {
            frames.add(f);
            notifyAll();
          }
          synchronized (events) {
            events.notifyAll();
          }
        }
      } catch (IOException e) {
        synchronized (this) {
          closed = true;
          notifyAll();
        }
        synchronized (events) {
          events.notifyAll();
        }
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

  // ---------------------------------------------------------------------------------------------
  // settings

  public static synchronized void setMaxConversations(int max) {
    maxConversations = max;
    trace(1, "setMaxConversations " + max);
  }

  /**
   * When on, an idle registration sends a ping after <code>periodSeconds</code>; without an answer
   * within <code>timeoutMillis</code> it counts as lost.
   */
  public static synchronized void setKeepAlive(boolean on, int periodSeconds, int timeoutMillis) {
    keepAlive = on && periodSeconds > 0;
    keepAlivePeriod = periodSeconds;
    keepAliveTimeout = timeoutMillis;
    trace(1, "setKeepAlive " + keepAlive + " period " + periodSeconds + "s timeout " + timeoutMillis + "ms");
    if (keepAlive && keepAliveThread == null) {
      keepAliveThread = new Thread(new Runnable() {
        public void run() {
          keepAlive();
        }
      }, "CPIC keep-alive");
      keepAliveThread.setDaemon(true);
      keepAliveThread.start();
    }
  }

  /** Level 0 switches the CPIC trace off; otherwise the calls are written to the file. */
  public static synchronized void setTrace(int level, String fileName) {
    if (trace != null) {
      trace.close();
      trace = null;
    }
    traceLevel = level;
    if (level > 0) {
      try {
        trace = new PrintWriter(new FileWriter(fileName, true), true);
      } catch (IOException e) {
        traceLevel = 0;
      }
    }
  }

  private static synchronized void trace(int level, String text) {
    if (trace != null && traceLevel >= level) {
      trace.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + ' ' + Thread.currentThread().getName() + ' ' + text);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // errors

  /** Text of the last error of the calling thread. */
  public static String lastError() {
    return lastError.get();
  }

  public static void setError(String text) {
    lastError.set(text);
    trace(1, "error: " + text);
  }

  private static int fail(String text) {
    setError(text);
    return PRODUCT_SPECIFIC_ERROR;
  }

  // ---------------------------------------------------------------------------------------------
  // links

  private static Socket connect(String host, String service, int timeout) throws IOException {
    int port;
    try {
      port = Frame.port(service);
    } catch (NumberFormatException e) {
      throw new IOException("unknown gateway service '" + service + "'");
    }
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(host, port), timeout);
      socket.setTcpNoDelay(true);
    } catch (IOException e) {
      socket.close();
      throw new IOException("connection to gateway " + host + ':' + service + " (port " + port + ") failed: " + e.getMessage(), e);
    }
    return socket;
  }

  /** Sends the first frame of a link and waits for ACK (returned) or ERR (thrown). */
  private static Frame handshake(Socket socket, DataInputStream in, DataOutputStream out, Frame request, int timeout) throws IOException {
    request.write(out);
    socket.setSoTimeout(timeout);
    Frame answer = Frame.read(in);
    socket.setSoTimeout(0);
    if (answer.type == Frame.ERR) throw new IOException(answer.text());
    if (answer.type != Frame.ACK) throw new IOException("unexpected answer " + answer.type + " from gateway");
    return answer;
  }

  private static Link open(String host, String service, int timeout, Frame request, boolean registration, String[] answer) throws IOException {
    synchronized (Cpic.class) {
      if (links.size() >= maxConversations) {
        throw new IOException("maximum number of conversations (" + maxConversations + ") reached");
      }
    }
    Socket socket = connect(host, service, timeout);
    final Link link;
    try {
      int handle;
      synchronized (Cpic.class) {
        handle = ++lastHandle;
      }
      link = new Link(handle, registration, host + ':' + service, socket);
      answer[0] = handshake(socket, link.in, link.out, request, timeout).text();
    } catch (IOException e) {
      socket.close();
      throw e;
    }
    synchronized (Cpic.class) {
      links.put(link.handle, link);
    }
    Thread reader = new Thread(new Runnable() {
      public void run() {
        link.read();
      }
    }, "CPIC link " + link.handle);
    reader.setDaemon(true);
    reader.start();
    return link;
  }

  private static Link link(int handle) {
    synchronized (Cpic.class) {
      return links.get(handle);
    }
  }

  private static void drop(Link link) {
    link.close();
    synchronized (Cpic.class) {
      links.remove(link.handle);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // server calls

  /**
   * Registers the program at the gateway.
   */
  public static int register(String programID, String host, String service, int[] handle) {
    try {
      Link link = open(host, service, REGISTER_TIMEOUT, new Frame(Frame.REGISTER, programID), true, new String[1]);
      handle[0] = link.handle;
      trace(1, "register " + programID + " at " + host + ':' + service + " -> " + link.handle);
      return OK;
    } catch (IOException e) {
      return fail("registration of " + programID + " failed: " + e.getMessage());
    }
  }

  public static int unregister(int handle) {
    Link link = link(handle);
    if (link == null) return fail("invalid handle " + handle);
    trace(1, "unregister " + handle);
    try {
      link.send(new Frame(Frame.UNREGISTER, (byte[]) null));
    } catch (IOException e) {
      // the link is closed below anyway
    }
    drop(link);
    return OK;
  }

  public static int countRegistrations(String programID, String host, String service, int[] count) {
    try {
      Socket socket = connect(host, service, REGISTER_TIMEOUT);
      try {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        count[0] = Integer.parseInt(handshake(socket, in, out, new Frame(Frame.COUNT, programID), REGISTER_TIMEOUT).text());
        return OK;
      } finally {
        socket.close();
      }
    } catch (IOException e) {
      return fail("query of registrations of " + programID + " failed: " + e.getMessage());
    }
  }

  /**
   * Takes the next conversation handed to the registration.
   *
   * @param wait seconds to wait, -1 without limit, -2 only to check that the registration stands
   *        (the driver is then done with its last conversation, and listen may offer the
   *        registration again)
   * @return OK, TIMEOUT, or PRODUCT_SPECIFIC_ERROR if the registration is lost
   */
  public static int accept(int handle, int wait) {
    Link link = link(handle);
    if (link == null) return fail("invalid handle " + handle);
    if (wait == -2) {
      synchronized (link) {
        link.claimed = false;
        try {
          link.send(new Frame(Frame.READY, (byte[]) null));
        } catch (IOException e) {
          link.closed = true;
        }
      }
      synchronized (events) {
        events.notifyAll();
      }
    }
    long deadline = System.currentTimeMillis() + wait * 1000L;
    synchronized (link) {
      link.held = null;
      link.inConversation = false;
      link.listening = false;
      link.rest = null;
      while (true) {
        if (wait != -2) {
          Iterator<Frame> it = link.frames.iterator();
          while (it.hasNext()) {
            Frame f = it.next();
            it.remove();
            if (f.type == Frame.CONV) {
              link.convId = f.text();
              link.inConversation = true;
              link.claimed = false;
              trace(1, "accept " + handle + " -> conversation " + link.convId);
              return OK;
            }
          }
        }
        if (link.closed) {
          drop(link);
          return fail("registration lost: the connection to the gateway " + link.target + " is closed");
        }
        if (wait == -2) return OK;
        long now = System.currentTimeMillis();
        if (wait >= 0 && now >= deadline) return TIMEOUT;
        try {
          link.wait(wait >= 0 ? deadline - now : 0);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return fail("interrupted while waiting for a conversation");
        }
      }
    }
  }

  /**
   * Keeps the conversation after this side's data: the held data goes out, and the next request
   * on the conversation counts for listen.
   */
  public static int listenConversation(int handle) {
    Link link = link(handle);
    if (link == null) return fail("invalid handle " + handle);
    try {
      synchronized (link) {
        link.releaseHeld(0);
        link.listening = true;
        link.claimed = false;
      }
    } catch (IOException e) {
      return fail("send to gateway " + link.target + " failed: " + e.getMessage());
    }
    synchronized (events) {
      events.notifyAll();
    }
    return OK;
  }

  /**
   * Waits up to <code>timeout</code> milliseconds until a registration of this process has a new
   * conversation or a request on a kept conversation.
   */
  public static int listen(int timeout) {
    long deadline = System.currentTimeMillis() + timeout;
    synchronized (events) {
      while (true) {
        for (Link link : registrations()) {
          if (link.pending()) return OK;
        }
        long now = System.currentTimeMillis();
        if (now >= deadline) return LISTEN_TIMEOUT;
        try {
          events.wait(deadline - now);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return fail("interrupted while listening");
        }
      }
    }
  }

  /** The registration with something pending goes into handle[0] (-1 if none) and is claimed. */
  public static int nextHandle(int[] handle) {
    handle[0] = -1;
    synchronized (events) {
      for (Link link : registrations()) {
        if (link.pending()) {
          synchronized (link) {
            link.claimed = true;
          }
          handle[0] = link.handle;
          break;
        }
      }
    }
    return OK;
  }

  private static List<Link> registrations() {
    List<Link> list = new ArrayList<Link>();
    synchronized (Cpic.class) {
      for (Link link : links.values()) if (link.registration) list.add(link);
    }
    return list;
  }

  // ---------------------------------------------------------------------------------------------
  // client calls

  /**
   * Allocates a conversation through the gateway to the program that the gateway names, waiting up
   * to <code>timeout</code> seconds for the connection and for the conversation.
   */
  public static int allocate(String host, String service, int timeout, int[] handle) {
    try {
      String[] convId = new String[1];
      Link link = open(host, service, timeout * 1000, new Frame(Frame.ALLOCATE, (byte[]) null), false, convId);
      link.convId = convId[0];
      link.inConversation = true;
      handle[0] = link.handle;
      trace(1, "allocate at " + host + ':' + service + " -> " + link.handle + " conversation " + link.convId);
      return OK;
    } catch (IOException e) {
      return fail(e.getMessage());
    }
  }

  // ---------------------------------------------------------------------------------------------
  // conversation calls

  public static String conversationId(int handle) {
    Link link = link(handle);
    return link == null ? null : link.convId;
  }

  /**
   * Sends data on the conversation; with <code>last</code> the data is held until the next call
   * on the handle.
   */
  public static int send(int handle, byte[] buffer, int length, boolean last) {
    Link link = link(handle);
    if (link == null) return fail("invalid handle " + handle);
    trace(2, "send " + handle + " " + length + " bytes" + (last ? " last" : ""));
    synchronized (link) {
      if (!link.inConversation) return fail("no conversation on handle " + handle);
      try {
        link.releaseHeld(0);
        if (last) {
          link.held = new byte[length];
          System.arraycopy(buffer, 0, link.held, 0, length);
        } else {
          link.send(Frame.data(buffer, length, 0));
        }
        return OK;
      } catch (IOException e) {
        link.closed = true;
        if (!link.registration) drop(link);
        return fail("send to gateway " + link.target + " failed: " + e.getMessage());
      }
    }
  }

  /** Sends held data as the last data of this side's turn. */
  public static int flush(int handle) {
    Link link = link(handle);
    if (link == null) return fail("invalid handle " + handle);
    synchronized (link) {
      try {
        link.releaseHeld(0);
        return OK;
      } catch (IOException e) {
        link.closed = true;
        if (!link.registration) drop(link);
        return fail("send to gateway " + link.target + " failed: " + e.getMessage());
      }
    }
  }

  /**
   * Receives the next data of the conversation, waiting for it. cmData gets: data received (2
   * complete, 3 incomplete, 0 none), status received (1 if the partner ended its turn with this
   * data) and the number of bytes.
   *
   * @return OK, DEALLOCATED_NORMAL (with the last data, or without data), DEALLOCATED_ABEND, or
   *         PRODUCT_SPECIFIC_ERROR if the link is lost
   */
  public static int receive(int handle, byte[] buffer, int[] cmData) {
    Link link = link(handle);
    if (link == null) return fail("invalid handle " + handle);
    cmData[0] = 0;
    cmData[1] = 0;
    cmData[2] = 0;
    int rc;
    synchronized (link) {
      try {
        link.releaseHeld(0);
      } catch (IOException e) {
        link.closed = true;
      }
      while (link.rest == null) {
        if (!link.frames.isEmpty()) {
          Frame f = link.frames.removeFirst();
          link.claimed = false;
          link.listening = false;
          if (f.type == Frame.DATA) {
            link.rest = f.payload;
            link.restOffset = 1;
            link.restFlags = f.payload[0];
          } else if (f.type == Frame.DEALLOC) {
            link.inConversation = false;
            boolean abend = f.payload.length > 0 && f.payload[0] != 0;
            trace(1, "receive " + handle + " deallocated" + (abend ? " abnormally" : ""));
            if (abend) setError("conversation " + link.convId + " deallocated abnormally by the partner");
            rc = abend ? DEALLOCATED_ABEND : DEALLOCATED_NORMAL;
            if (!link.registration) drop(link);
            return rc;
          }
          continue;
        }
        if (link.closed) {
          link.inConversation = false;
          if (!link.registration) drop(link);
          return fail("connection to gateway " + link.target + " lost");
        }
        try {
          link.wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return fail("interrupted while receiving");
        }
      }
      int remaining = link.rest.length - link.restOffset;
      int n = Math.min(buffer.length, remaining);
      System.arraycopy(link.rest, link.restOffset, buffer, 0, n);
      link.restOffset += n;
      cmData[2] = n;
      if (n < remaining) {
        cmData[0] = 3;
        return OK;
      }
      cmData[0] = 2;
      cmData[1] = (link.restFlags & Frame.LAST) != 0 ? 1 : 0;
      boolean dealloc = (link.restFlags & Frame.DEALLOCATE) != 0;
      link.rest = null;
      trace(2, "receive " + handle + " " + n + " bytes" + (cmData[1] == 1 ? " last" : "") + (dealloc ? " deallocated" : ""));
      if (!dealloc) return OK;
      link.inConversation = false;
      rc = DEALLOCATED_NORMAL;
    }
    if (!link.registration) drop(link);
    return rc;
  }

  /**
   * Ends the conversation; held data goes out together with the deallocation.
   */
  public static int deallocate(int handle, boolean abend) {
    Link link = link(handle);
    if (link == null) return fail("invalid handle " + handle);
    trace(1, "deallocate " + handle + (abend ? " abend" : ""));
    int rc = OK;
    synchronized (link) {
      try {
        if (link.held != null) {
          link.releaseHeld(Frame.DEALLOCATE);
        } else if (link.inConversation) {
          link.send(new Frame(Frame.DEALLOC, new byte[] { (byte) (abend ? 1 : 0) }));
        }
      } catch (IOException e) {
        link.closed = true;
        rc = fail("send to gateway " + link.target + " failed: " + e.getMessage());
      }
      link.inConversation = false;
      link.listening = false;
      // a registration stays claimed until its driver accepts again, so that listen does not
      // offer it to another thread while the driver still finishes this conversation
      link.claimed = link.registration;
      link.rest = null;
    }
    if (!link.registration) drop(link);
    return rc;
  }

  // ---------------------------------------------------------------------------------------------
  // keep-alive

  private static void keepAlive() {
    while (true) {
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        return;
      }
      boolean on;
      int period;
      int timeout;
      synchronized (Cpic.class) {
        on = keepAlive;
        period = keepAlivePeriod;
        timeout = keepAliveTimeout;
      }
      if (!on) continue;
      long now = System.currentTimeMillis();
      for (Link link : registrations()) {
        synchronized (link) {
          if (link.closed || link.inConversation) continue;
          try {
            if (link.pingSent == 0 && now - link.lastActivity >= period * 1000L) {
              link.send(new Frame(Frame.PING, (byte[]) null));
              link.pingSent = now;
              trace(2, "keep-alive ping " + link.handle);
            } else if (link.pingSent != 0 && now - link.pingSent > timeout) {
              trace(1, "keep-alive: registration " + link.handle + " did not answer");
              link.closed = true;
              link.close();
              link.notifyAll();
            }
          } catch (IOException e) {
            link.closed = true;
            link.notifyAll();
          }
        }
      }
      synchronized (events) {
        events.notifyAll();
      }
    }
  }
}
