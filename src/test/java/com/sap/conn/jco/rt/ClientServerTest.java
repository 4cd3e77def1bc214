/*
 * Drives the connector's client and server runtime against the back-end that BackEndFixture starts
 * in this process. It covers the repository learning function interfaces, pooling and peak limits,
 * contexts that hold one connection, transactional calls through a TID handler, callbacks through
 * BACK, the security handler, throughput and monitors, and server internals: start-up back-off,
 * the request queue and the job runner. All tests share the one back-end server, and several of
 * them change its repository, handler factory, TID handler or security handler, so a function
 * added by one test stays visible to the later ones.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerThreadStarter;
import com.sap.conn.rfc.engine.AbSysInfo;

/** Client calls to the stand-in back-end through the stand-in gateway. */
public class ClientServerTest {

	/**
	 * Built once for the class, because the connector reads its folder settings once per process.
	 */
	private static BackEndFixture backEnd;

	@BeforeClass
	public static void start() throws Exception {
		backEnd = new BackEndFixture();
		backEnd.addDestination("SIMPLE");
		// POOLED keeps one connection in its pool and allows two at once.
		backEnd.addDestination("POOLED", "jco.destination.pool_capacity=1", "jco.destination.peak_limit=2");
		// PEAK has the same limits as POOLED, and a caller waits at most 1000 ms for a free
		// connection.
		backEnd.addDestination("PEAK", "jco.destination.pool_capacity=1", "jco.destination.peak_limit=2",
				"jco.destination.max_get_client_time=1000");
		// SCARCE has a pool of one and a wait time of 0, which the repository test uses to keep a
		// second connection out of reach.
		backEnd.addDestination("SCARCE", "jco.destination.pool_capacity=1", "jco.destination.max_get_client_time=0");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (backEnd != null)
			backEnd.stop();
	}

	/**
	 * Cast to the runtime class, which ConnectionManager, AbapRepository and setThroughput take
	 * here.
	 */
	private static RfcDestination destination(String name) throws JCoException {
		return (RfcDestination) JCoDestinationManager.getDestination(name);
	}

	/**
	 * Each call fetches a new function from the repository, so the exports of one test's call are
	 * not read back by another.
	 */
	private static JCoFunction metrica(JCoDestination destination, String bank) throws JCoException {
		JCoFunction function = destination.getRepository().getFunction("Z_OBTENER_METRICA");
		function.getImportParameterList().setValue("BANCO", bank);
		return function;
	}

	@Test
	public void theRepositoryLearnsTheInterfaceFromTheBackEnd() throws Exception {
		JCoRepository repository = destination("SIMPLE").getRepository();
		assertTrue(repository instanceof AbapRepository);

		JCoFunction function = repository.getFunction("Z_OBTENER_METRICA");
		JCoListMetaData imports = function.getImportParameterList().getListMetaData();
		assertEquals(1, imports.getFieldCount());
		assertEquals("BANCO", imports.getName(0));
		assertEquals(JCoMetaData.TYPE_CHAR, imports.getType(0));
		// BANCO is two characters wide, the bank codes such as "01" used throughout.
		assertEquals(2, imports.getByteLength(0));
		JCoListMetaData exports = function.getExportParameterList().getListMetaData();
		assertEquals(5, exports.getFieldCount());
		assertEquals(Arrays.asList("NOMBRE", "FECHA", "HORA", "MONTO", "CODRET"),
				Arrays.asList(exports.getName(0), exports.getName(1), exports.getName(2), exports.getName(3), exports.getName(4)));
		assertEquals(JCoMetaData.TYPE_DATE, exports.getType(1));
		assertEquals(JCoMetaData.TYPE_TIME, exports.getType(2));
		assertEquals(80, exports.getByteLength(0));
		assertEquals("NO_ENCONTRADO", function.getExceptionList()[0].getKey());

		// a function that the back-end does not have
		assertNull(repository.getFunction("Z_NO_EXISTE"));
	}

	@Test
	public void aContextKeepsOneConnection() throws Exception {
		RfcDestination destination = destination("SIMPLE");
		JCoFunction function = metrica(destination, "01");
		JCoDestinationMonitor monitor = destination.getMonitor();
		// The context makes both executions use the same connection until end, which the handle
		// comparison below checks.
		JCoContext.begin(destination);
		try {
			function.execute(destination);
			assertEquals(1, monitor.getConnectionsData().size());
			long handle = monitor.getConnectionsData().get(0).getConnectionHandle();
			function.execute(destination);
			assertEquals(1, monitor.getConnectionsData().size());
			assertEquals(handle, monitor.getConnectionsData().get(0).getConnectionHandle());
			assertTrue(JCoContext.isStateful(destination));
		} finally {
			JCoContext.end(destination);
		}
		// after the context, the destination without a pool keeps no connection
		assertFalse(JCoContext.isStateful(destination));
		assertEquals(0, monitor.getConnectionsData().size());
		// The export values stay in the function object after the context has ended and its
		// connection is gone.
		assertEquals("Banco del Pacifico Sur", function.getExportParameterList().getString("NOMBRE"));
	}

	@Test
	public void aPooledDestinationReusesItsConnection() throws Exception {
		RfcDestination pooled = destination("POOLED");
		JCoFunction function = metrica(pooled, "00");
		JCoDestinationMonitor monitor = pooled.getMonitor();
		function.execute(pooled);
		// Once the call returns, its connection goes back to the pool: one pooled and none in use.
		assertEquals(1, monitor.getPooledConnectionCount());
		assertEquals(0, monitor.getUsedConnectionCount());
		long handle = monitor.getConnectionsData().get(0).getConnectionHandle();
		function.execute(pooled);
		assertEquals(1, monitor.getPooledConnectionCount());
		// The second call took the same pooled connection, not a new one.
		assertEquals(handle, monitor.getConnectionsData().get(0).getConnectionHandle());
		assertEquals("Banca Movil", function.getExportParameterList().getString("NOMBRE"));
	}

	@Test
	public void aTimedOutWaiterLeavesTheQueueAndTheNextTakesAFreedSlot() throws Exception {
		final RfcDestination peak = destination("PEAK");
		final ConnectionManager manager = ConnectionManager.getConnectionManager();
		JCoDestinationMonitor monitor = peak.getMonitor();
		// Both slots of the peak limit of two are taken straight from the manager, without any
		// function call.
		ClientConnection first = manager.getClient(peak, false);
		ClientConnection second = manager.getClient(peak, false);
		try {
			// both slots of the peak limit are in use: a caller whose wait runs out leaves the queue
			try {
				// This third request waits up to the 1000 ms of PEAK and then fails.
				manager.getClient(peak, false);
				fail();
			} catch (JCoException expected) {
				assertEquals("JCO_ERROR_RESOURCE", expected.getKey());
			}
			// Zero waiters shows that the timed-out caller removed itself from the queue.
			assertEquals(0, monitor.getWaitingThreadCount());

			// the next waiter takes the slot that a release frees, above the capacity of one
			FutureTask<ClientConnection> waiter = new FutureTask<ClientConnection>(new Callable<ClientConnection>() {
				public ClientConnection call() throws JCoException {
					return manager.getClient(peak, false);
				}
			});
			new Thread(waiter).start();
			long deadline = System.currentTimeMillis() + 1000;
			// Polling until the waiter is queued ensures that the release below happens while it
			// waits, not before it asks.
			while (monitor.getWaitingThreadCount() == 0) {
				assertTrue("no waiting thread", System.currentTimeMillis() < deadline);
				Thread.sleep(10);
			}
			// Freeing one slot must hand it to the waiting thread, even though the pool capacity
			// is only one.
			manager.releaseClient(first);
			first = waiter.get(); // a failed wait ends after max_get_client_time
		} finally {
			// By now first holds the connection the waiter received, so both slots are given back.
			manager.releaseClient(first);
			manager.releaseClient(second);
		}
	}

	@Test
	public void aRepositoryLearnsItsReleaseAfterAFailedConstruction() throws Exception {
		RfcDestination scarce = destination("SCARCE");
		ConnectionManager manager = ConnectionManager.getConnectionManager();
		// the peak limit is the pool capacity of one, and the one repository connection is taken,
		// so the new repository cannot read the release
		ClientConnection held = manager.getClient(scarce, true);
		AbapRepository repository;
		try {
			// Built inside try so the held connection is released even if the constructor throws.
			repository = new AbapRepository("SCARCE", scarce);
		} finally {
			manager.releaseClient(held);
		}
		// The release could not be read during construction, so the repository starts without
		// Unicode.
		assertFalse(repository.isUnicode());
		// the lookup reads the stand-in's release, which is above 463: Unicode lengths are asked for
		assertEquals("Z_OBTENER_METRICA", repository.getFunction("Z_OBTENER_METRICA").getName());
		assertTrue(repository.isUnicode());
	}

	@Test
	public void theNextDestinationOfARepositoryLeavesTheAlternatives() throws Exception {
		// No destination of its own; only the alternatives added next are used.
		AbapRepository repository = new AbapRepository("ALTERNATIVES", (InternalDestination) null);
		repository.addDestination(destination("SIMPLE"));
		repository.addDestination(destination("POOLED"));
		repository.removeDestination(destination("SIMPLE"));
		// Removing SIMPLE leaves POOLED as the only destination ID.
		assertEquals(Collections.singletonList(destination("POOLED").getDestinationID()),
				repository.getMonitor().getDestinationIDs());
	}

	@Test
	public void aTransactionalCallReachesTheTidHandler() throws Exception {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		// The handler logs each call; checkTID answers false for a TID that has been committed and
		// not yet confirmed, so a repeated TID is not run again.
		backEnd.server.setTIDHandler(new JCoServerTIDHandler() {
			private final Set<String> done = new HashSet<String>();

			public boolean checkTID(JCoServerContext serverCtx, String tid) {
				events.add("check " + tid);
				return !done.contains(tid);
			}

			public void commit(JCoServerContext serverCtx, String tid) {
				events.add("commit " + tid);
				done.add(tid);
			}

			public void rollback(JCoServerContext serverCtx, String tid) {
				events.add("rollback " + tid);
			}

			public void confirmTID(JCoServerContext serverCtx, String tid) {
				events.add("confirm " + tid);
				done.remove(tid);
			}
		});
		// one context for all calls: the back-end keeps the conversation of a transactional call
		// open, and when the client closes it, the back-end registers anew
		JCoDestination destination = JCoDestinationManager.getDestination("SIMPLE");
		JCoContext.begin(destination);
		try {
			String tid = destination.createTID();
			// The created TID is 24 characters long.
			assertEquals(24, tid.length());
			metrica(destination, "01").execute(destination, tid);
			// the same TID again is checked and not run a second time
			metrica(destination, "01").execute(destination, tid);
			destination.confirmTID(tid);
			// check and commit for the first run, only check for the repeat, then confirm, which
			// forgets the TID.
			assertEquals(Arrays.asList("check " + tid, "commit " + tid, "check " + tid, "confirm " + tid), events);

			// a function that raises an exception rolls its transaction back, and the back-end
			// replaces the connection of the failed transaction
			events.clear();
			// The current server connection is noted so the wait below can tell when the back-end
			// has replaced it.
			long connection = backEnd.server.getMonitor().getConnectionsData().get(0).getConnectionHandle();
			String other = destination.createTID();
			try {
				// Bank 99 makes the back-end raise its exception, which reaches the client as a
				// JCoException.
				metrica(destination, "99").execute(destination, other);
				fail();
			} catch (JCoException expected) {
			}
			// The failed call is checked and rolled back, never committed.
			assertEquals(Arrays.asList("check " + other, "rollback " + other), events);
			awaitServerConnectionOtherThan(connection);
		} finally {
			JCoContext.end(destination);
		}
	}

	/** Export parameters of 88 characters each, for the functions of the tests' own. */
	private static JCoListMetaData exports(String... names) {
		// Each export takes 88 characters and 176 bytes, two bytes per character; 88 is also the
		// length of RFCSI_EXPORT.
		JCoListMetaData exports = JCo.createListMetaData("EXPORTS");
		for (String name : names)
			exports.add(name, JCoMetaData.TYPE_CHAR, 88, 176, JCoListMetaData.EXPORT_PARAMETER);
		exports.lock();
		return exports;
	}

	/**
	 * Adds a function of the test's own to the back-end's repository, where the client's repository
	 * learns it, and has the handler, if one is given, serve it; the back-end serves the rest.
	 */
	private static void addFunction(final String name, JCoListMetaData exports, final JCoServerFunctionHandler handler) {
		((JCoCustomRepository) backEnd.server.getRepository())
				.addFunctionTemplateToCache(JCo.createFunctionTemplate(name, null, exports, null, null, null));
		// Without a handler the function only becomes known to the repository; calls to it go to
		// the factory already in place.
		if (handler == null)
			return;
		// The current factory is kept and asked for every other name, so handlers added by earlier
		// tests keep working after this one is wrapped around them.
		final JCoServerFunctionHandlerFactory others = (JCoServerFunctionHandlerFactory) backEnd.server.getCallHandlerFactory();
		backEnd.server.setCallHandlerFactory(new JCoServerFunctionHandlerFactory() {
			public JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, String functionName) {
				return functionName.equals(name) ? handler : others.getCallHandler(serverCtx, functionName);
			}
		});
	}

	@Test
	public void aHandlerKeepsItsSessionUntilTheClientEndsIt() throws Exception {
		// a handler that makes its connection stateful and counts the calls of each session
		final Map<String, Integer> calls = new HashMap<String, Integer>();
		addFunction("Z_CONTAR", exports("LLAMADA", "SESION"), new JCoServerFunctionHandler() {
			public void handleRequest(JCoServerContext serverCtx, JCoFunction function) {
				// Only the first call of a session switches it to stateful; later calls find it
				// already so.
				if (!serverCtx.isStateful())
					serverCtx.setStateful(true);
				String session = serverCtx.getSessionID();
				Integer before = calls.get(session);
				// The per-session counter starts at 1 and is returned as text along with the
				// session ID.
				calls.put(session, before == null ? 1 : before + 1);
				function.getExportParameterList().setValue(0, String.valueOf(calls.get(session)));
				function.getExportParameterList().setValue(1, session);
			}
		});
		JCoDestination destination = JCoDestinationManager.getDestination("SIMPLE");
		JCoFunction function = destination.getRepository().getFunction("Z_CONTAR");
		List<String> counted = new ArrayList<String>();
		JCoContext.begin(destination);
		try {
			// Three calls in one context share one session and count 1, 2 and 3.
			for (int i = 0; i < 3; i++) {
				function.execute(destination);
				counted.add(function.getExportParameterList().getString(0) + " " + function.getExportParameterList().getString(1));
			}
		} finally {
			JCoContext.end(destination);
		}
		// The session of the last call in the context, which the list must show for all three.
		String session = function.getExportParameterList().getString(1);
		assertEquals(Arrays.asList("1 " + session, "2 " + session, "3 " + session), counted);

		// After the context has ended the call gets a new session, so the counter starts again at
		// 1.
		function.execute(destination);
		assertEquals("1", function.getExportParameterList().getString(0));
		assertFalse(session.equals(function.getExportParameterList().getString(1)));
	}

	@Test
	public void aHandlerCallsItsCallerBackThroughTheDestinationBack() throws Exception {
		// Registers only the interface of RFC_SYSTEM_INFO, with one 88-character export, so that
		// BACK's repository can build the function; the client side answers it.
		addFunction("RFC_SYSTEM_INFO", exports("RFCSI_EXPORT"), null);
		// the handler asks the client for its system information, and for a function that the
		// client does not serve
		addFunction("Z_DEVOLVER", exports("INFO", "ERROR"), new JCoServerFunctionHandler() {
			public void handleRequest(JCoServerContext serverCtx, JCoFunction function) {
				try {
					// BACK reaches the client of the server call that is running in this thread.
					JCoDestination back = JCoDestinationManager.getDestination("BACK");
					JCoFunction info = back.getRepository().getFunction("RFC_SYSTEM_INFO");
					info.execute(back);
					function.getExportParameterList().setValue("INFO", info.getExportParameterList().getString("RFCSI_EXPORT"));
					try {
						// The client serves no Z_DEVOLVER, so this raises an AbapException whose
						// key goes into ERROR.
						back.getRepository().getFunction("Z_DEVOLVER").execute(back);
					} catch (AbapException notServed) {
						function.getExportParameterList().setValue("ERROR", notServed.getKey());
					}
				} catch (JCoException ex) {
					// handleRequest cannot throw a checked JCoException, so it is wrapped.
					throw new IllegalStateException(ex);
				}
			}
		});
		JCoDestination destination = JCoDestinationManager.getDestination("SIMPLE");
		JCoFunction function = destination.getRepository().getFunction("Z_DEVOLVER");
		function.execute(destination);
		// RFCHOST: characters 32 to 63 of RFCSI_EXPORT
		assertTrue(function.getExportParameterList().getString("INFO").substring(32).startsWith(AbSysInfo.host + " "));
		assertEquals("CALL_FUNCTION_NOT_FOUND", function.getExportParameterList().getString("ERROR"));

		// outside a server call there is no partner to call back
		try {
			metrica(destination, "00").execute(JCoDestinationManager.getDestination("BACK"));
			fail();
		} catch (JCoException expected) {
			assertEquals("JCO_ERROR_RESOURCE", expected.getKey());
		}
	}

	@Test
	public void theSecurityHandlerIsAskedBeforeEachCall() throws Exception {
		// Z_PROHIBIDO has no handler; the security handler must refuse it before any handler is
		// looked for.
		addFunction("Z_PROHIBIDO", exports("NADA"), null);
		JCoDestination destination = JCoDestinationManager.getDestination("SIMPLE");
		JCoFunction refused = destination.getRepository().getFunction("Z_PROHIBIDO");
		JCoFunction allowed = metrica(destination, "00");
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		backEnd.server.setSecurityHandler(new JCoServerSecurityHandler() {
			public boolean checkAuthorization(JCoServerContext serverCtx, String functionName,
					ServerConnection.AuthorizationData authorizationData) {
				// Name, SNC flag and SNC name are logged; over this plain loopback connection they
				// are expected to be false and null.
				asked.add(functionName + " " + authorizationData.isSNC() + " " + authorizationData.getSNCName());
				return !functionName.equals("Z_PROHIBIDO");
			}
		});
		try {
			// The server connection in use before the refused call, so its replacement can be
			// recognised.
			long connection = backEnd.server.getMonitor().getConnectionsData().get(0).getConnectionHandle();
			try {
				refused.execute(destination);
				fail();
			} catch (JCoException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("Not authorized to execute Z_PROHIBIDO"));
			}
			// the refused call aborts its server connection, and the back-end replaces it
			awaitServerConnectionOtherThan(connection);
			allowed.execute(destination);
			assertEquals("Banca Movil", allowed.getExportParameterList().getString("NOMBRE"));
			// The handler was asked once for each call, in the order the calls were made.
			assertEquals(Arrays.asList("Z_PROHIBIDO false null", "Z_OBTENER_METRICA false null"), asked);
		} finally {
			// The handler is removed in finally so that later tests are not refused.
			backEnd.server.setSecurityHandler(null);
		}
	}

	/**
	 * Waits until the back-end again has exactly one connection with a handle other than the given
	 * one; the fixture configures a connection count of one.
	 */
	private static void awaitServerConnectionOtherThan(long handle) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			List<? extends JCoConnectionData> data = backEnd.server.getMonitor().getConnectionsData();
			// Both conditions matter: the old connection may still be listed, or no new one may
			// exist yet.
			if (data.size() == 1 && data.get(0).getConnectionHandle() != handle)
				return;
			assertTrue("no new server connection", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	@Test
	public void theMonitorsCountTheCalls() throws Exception {
		RfcDestination destination = destination("SIMPLE");
		JCoFunction function = metrica(destination, "01");
		JCoThroughput client = JCo.createThroughput();
		JCoThroughput server = JCo.createThroughput();
		destination.setThroughput(client);
		backEnd.server.setThroughput(server);
		long before = System.currentTimeMillis();
		function.execute(destination);
		function.execute(destination);
		// Detaching the client throughput before the assertions keeps the counts at the two calls
		// made here.
		destination.setThroughput(null);

		assertEquals(2, client.getNumberOfCalls());
		// The client receives more than it sends because the exports are larger than the one
		// import; on the server side this is reversed.
		assertTrue(client.getSentBytes() > 0 && client.getReceivedBytes() > client.getSentBytes());
		assertEquals(2, server.getNumberOfCalls());
		assertTrue(server.getReceivedBytes() > 0 && server.getSentBytes() > server.getReceivedBytes());

		JCoDestinationMonitor monitor = JCo.getDestinationMonitor(destination.getDestinationID());
		assertTrue(monitor.getLastActivityTimestamp() >= before);
		// The two calls run one after the other, so at most one connection was in use at a time.
		assertEquals(1, monitor.getMaxUsedCount());
		JCoServerMonitor serverMonitor = backEnd.server.getMonitor();
		assertEquals(1, serverMonitor.getCurrentConnectionCount());
		assertTrue(serverMonitor.getMaximumUsedServerThreadCount() >= 1);
	}

	/**
	 * A server of its own beside the back-end, with the back-end's repository and handlers, at the
	 * given gateway service.
	 */
	private static DefaultServer otherServer(String name, String gwserv, String... lines) throws Exception {
		// The server file goes into the same folder as the fixture's, which getServer reads from.
		StringBuilder text = new StringBuilder("jco.server.gwhost=localhost\njco.server.gwserv=").append(gwserv)
				.append("\njco.server.progid=").append(name).append("\njco.server.connection_count=1\n");
		for (String line : lines)
			text.append(line).append('\n');
		FileWriter out = new FileWriter(new File(System.getProperty("jco.destinations.dir"), name + ".jcoServer"));
		try {
			out.write(text.toString());
		} finally {
			out.close();
		}
		DefaultServer server = (DefaultServer) JCoServerFactory.getServer(name);
		// Shares the back-end's repository and handler factory, so it can serve the same
		// functions.
		server.setRepository(backEnd.server.getRepository());
		server.setCallHandlerFactory(backEnd.server.getCallHandlerFactory());
		return server;
	}

	private static void awaitState(JCoServer server, JCoServerState state) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (server.getState() != state) {
			assertTrue("server " + server.getState() + ", not " + state, System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	@Test
	public void aServerWhoseWorkerCouldNotStartStillStops() throws Exception {
		DefaultServer server = otherServer("SIN_HILOS", backEnd.server.getGatewayService());
		// Every attempt to start a worker thread throws.
		server.setServerThreadStarter(new JCoServerThreadStarter() {
			public void start(DefaultServerWorker worker) {
				throw new IllegalStateException("no thread for " + worker);
			}
		});
		server.start();
		// Stopping must still reach STOPPED and leave no runnables or connections behind.
		server.stop();
		awaitState(server, JCoServerState.STOPPED);
		assertEquals(0, server.getCurrentServerRunnableCount());
		assertEquals(0, server.getCurrentConnectionCount());
	}

	@Test
	public void theConfiguredMaxStartupDelayBoundsTheBackOff() throws Exception {
		// Binding and closing a socket gives a port on which nothing listens, so every gateway
		// connection fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// With max_startup_delay=0, the back-off between failed starts is bounded by zero seconds.
		DefaultServer server = otherServer("SIN_GATEWAY", Integer.toString(closed.getLocalPort()), "jco.server.max_startup_delay=0");
		final List<String> failures = Collections.synchronizedList(new ArrayList<String>());
		server.addServerExceptionListener(new JCoServerExceptionListener() {
			public void serverExceptionOccurred(JCoServer jcoServer, String connectionId, JCoServerContext serverCtx, Exception error) {
				failures.add(error.getMessage());
			}
		});
		server.start();
		try {
			long deadline = System.currentTimeMillis() + 10000;
			// Two failures are needed because the second message shows whether a delay came before
			// the retry.
			while (failures.size() < 2) {
				assertTrue("no second attempt", System.currentTimeMillis() < deadline);
				Thread.sleep(10);
			}
			// with a maximum of 0 seconds, the server tries again without a delay
			assertFalse(failures.get(1), failures.get(1).contains("Will try next startup"));
		} finally {
			server.stop();
			awaitState(server, JCoServerState.STOPPED);
		}
	}

	@Test
	public void queuedRequestsWakeOneIdleWorkerEach() throws Exception {
		// The queue of a server that is never started; the test drives it directly.
		final DefaultServer.RequestQueue queue = otherServer("COLA", backEnd.server.getGatewayService()).getRequestQueue();
		for (int i = 0; i < 4; i++) {
			Thread idle = new Thread() {
				public void run() {
					// getRequest(false) blocks, counting this thread as a free worker until a
					// request is handed to it.
					queue.getRequest(false);
				}
			};
			idle.setDaemon(true);
			idle.start();
		}
		long deadline = System.currentTimeMillis() + 10000;
		// Waits until all four threads are parked, so the counts below start from four.
		while (queue.getFreeThreadCount() < 4) {
			assertTrue("workers not idle", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		// one request for four idle workers wakes one of them
		queue.addRequest(null);
		// One queued request for four idle workers must wake exactly one.
		queue.processQueuedRequest();
		assertEquals(3, queue.getFreeThreadCount());
		// three requests more, four in all, wake the other three
		queue.addRequest(null);
		queue.addRequest(null);
		queue.addRequest(null);
		// Three more requests wake the three remaining workers, one each.
		queue.processQueuedRequest();
		assertEquals(0, queue.getFreeThreadCount());
	}

	@Test
	public void aJobThatThrowsRunsAgainAtItsPeriod() throws Exception {
		final List<Long> runs = Collections.synchronizedList(new ArrayList<Long>());
		AutoJobRunner runner = new AutoJobRunner();
		runner.initialize();
		try {
			runner.addJob(new AutoJobRunner.AutoJob() {
				private long last = 0;

				public long getLastExecutionTime() {
					return last;
				}

				public long getExecutePeriode() {
					// A 20 ms period keeps the wait for the second run short.
					return 20;
				}

				public void execute() {
					last = System.currentTimeMillis();
					runs.add(last);
					// Only the first run throws; the loop below waits for a second run, showing
					// the runner keeps a job after it throws.
					if (runs.size() == 1)
						throw new IllegalStateException("first run fails");
				}
			});
			long deadline = System.currentTimeMillis() + 10000;
			while (runs.size() < 2) {
				assertTrue("the job did not run again", System.currentTimeMillis() < deadline);
				Thread.sleep(10);
			}
		} finally {
			// The runner is stopped in finally so its thread does not outlive the test.
			runner.stop();
		}
	}

	@Test
	public void theServersTraceSettingIsTheOneItReads() {
		DefaultServer server = (DefaultServer) backEnd.server;
		// Setting trace to true and then false checks that getTrace returns the value just set,
		// not one cached from the configuration.
		server.setTrace(true);
		assertTrue(server.getTrace());
		server.setTrace(false);
		assertFalse(server.getTrace());
	}
}
