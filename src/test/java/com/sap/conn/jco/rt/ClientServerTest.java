package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoContext;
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
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerTIDHandler;

/** Client calls to the stand-in back-end through the stand-in gateway. */
public class ClientServerTest {

	private static BackEndFixture backEnd;

	@BeforeClass
	public static void start() throws Exception {
		backEnd = new BackEndFixture();
		backEnd.addDestination("SIMPLE");
		backEnd.addDestination("POOLED", "jco.destination.pool_capacity=1", "jco.destination.peak_limit=2");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (backEnd != null)
			backEnd.stop();
	}

	private static RfcDestination destination(String name) throws JCoException {
		return (RfcDestination) JCoDestinationManager.getDestination(name);
	}

	private static AbapFunction metrica(RfcDestination destination, String bank) throws JCoException {
		JCoFunction function = destination.getRepository().getFunction("Z_OBTENER_METRICA");
		function.getImportParameterList().setValue("BANCO", bank);
		return (AbapFunction) function;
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
		AbapFunction function = metrica(destination, "01");
		JCoDestinationMonitor monitor = destination.getMonitor();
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
		assertEquals("Banco del Pacifico Sur", function.getExportParameterList().getString("NOMBRE"));
	}

	@Test
	public void aPooledDestinationReusesItsConnection() throws Exception {
		RfcDestination pooled = destination("POOLED");
		AbapFunction function = metrica(pooled, "00");
		JCoDestinationMonitor monitor = pooled.getMonitor();
		function.execute(pooled);
		assertEquals(1, monitor.getPooledConnectionCount());
		assertEquals(0, monitor.getUsedConnectionCount());
		long handle = monitor.getConnectionsData().get(0).getConnectionHandle();
		function.execute(pooled);
		assertEquals(1, monitor.getPooledConnectionCount());
		assertEquals(handle, monitor.getConnectionsData().get(0).getConnectionHandle());
		assertEquals("Banca Movil", function.getExportParameterList().getString("NOMBRE"));
	}

	@Test
	public void aTransactionalCallReachesTheTidHandler() throws Exception {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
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
		RfcDestination destination = destination("SIMPLE");
		JCoContext.begin(destination);
		try {
			String tid = destination.createTID();
			assertEquals(24, tid.length());
			destination.execute(metrica(destination, "01"), tid, null);
			// the same TID again is checked and not run a second time
			destination.execute(metrica(destination, "01"), tid, null);
			destination.confirmTID(tid);
			assertEquals(Arrays.asList("check " + tid, "commit " + tid, "check " + tid, "confirm " + tid), events);

			// a function that raises an exception rolls its transaction back, and the back-end
			// replaces the connection of the failed transaction
			events.clear();
			long connection = backEnd.server.getMonitor().getConnectionsData().get(0).getConnectionHandle();
			String other = destination.createTID();
			try {
				destination.execute(metrica(destination, "99"), other, null);
				fail();
			} catch (JCoException expected) {
			}
			assertEquals(Arrays.asList("check " + other, "rollback " + other), events);
			awaitServerConnectionOtherThan(connection);
		} finally {
			JCoContext.end(destination);
		}
	}

	private static void awaitServerConnectionOtherThan(long handle) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			List<? extends JCoConnectionData> data = backEnd.server.getMonitor().getConnectionsData();
			if (data.size() == 1 && data.get(0).getConnectionHandle() != handle)
				return;
			assertTrue("no new server connection", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	@Test
	public void theMonitorsCountTheCalls() throws Exception {
		RfcDestination destination = destination("SIMPLE");
		AbapFunction function = metrica(destination, "01");
		JCoThroughput client = JCo.createThroughput();
		JCoThroughput server = JCo.createThroughput();
		destination.setThroughput(client);
		backEnd.server.setThroughput(server);
		long before = System.currentTimeMillis();
		function.execute(destination);
		function.execute(destination);
		destination.setThroughput(null);

		assertEquals(2, client.getNumberOfCalls());
		assertTrue(client.getSentBytes() > 0 && client.getReceivedBytes() > client.getSentBytes());
		assertEquals(2, server.getNumberOfCalls());
		assertTrue(server.getReceivedBytes() > 0 && server.getSentBytes() > server.getReceivedBytes());

		JCoDestinationMonitor monitor = JCo.getDestinationMonitor(destination.getDestinationID());
		assertTrue(monitor.getLastActivityTimestamp() >= before);
		assertEquals(1, monitor.getMaxUsedCount());
		JCoServerMonitor serverMonitor = backEnd.server.getMonitor();
		assertEquals(1, serverMonitor.getCurrentConnectionCount());
		assertTrue(serverMonitor.getMaximumUsedServerThreadCount() >= 1);
	}

	@Test
	public void theServersTraceSettingIsTheOneItReads() {
		DefaultServer server = (DefaultServer) backEnd.server;
		server.setTrace(true);
		assertTrue(server.getTrace());
		server.setTrace(false);
		assertFalse(server.getTrace());
	}
}
