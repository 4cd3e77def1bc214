package com.sap.conn.jco.rt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;

import stub.backend.BackEnd;
import stub.gateway.Gateway;

/**
 * The stand-in gateway and back-end (stub.backend) in this process, on a free loopback port, with
 * the server and destination files in a temporary folder that jco.destinations.dir names and that
 * takes any trace file too (jco.trace_path). The connector reads these settings once a process,
 * so a test class starts its fixture before it uses the connector (surefire runs each test class
 * in a JVM of its own).
 */
public class BackEndFixture {

	public static final String SERVER = "BackEnd";
	public static final String DATA = "stubs/data/metricas.txt";

	private final File folder;
	private final Gateway gateway;
	public final JCoServer server;

	/** Starts the gateway and the back-end, with one registration: the tests call one at a time. */
	public BackEndFixture() throws Exception {
		folder = Files.createTempDirectory("backend").toFile();
		// Both properties are set before the first connector call, because the connector reads
		// them once a process.
		System.setProperty("jco.destinations.dir", folder.getPath());
		System.setProperty("jco.trace_path", folder.getPath());
		// Port 0 takes a free port; the server and destination files then name gateway.getPort().
		gateway = new Gateway(0, "STANDIN_TEST").start();
		JCoServer started = null;
		try {
			// connection_count=1 gives one registration, so the back-end serves one call at a
			// time.
			write(SERVER + ".jcoServer", "jco.server.gwhost=localhost\njco.server.gwserv=" + gateway.getPort()
					+ "\njco.server.progid=STANDIN_TEST\njco.server.connection_count=1\n");
			started = JCoServerFactory.getServer(SERVER);
			// Handlers are in place before start, so no call reaches the server without them.
			BackEnd.serve(started, DATA);
			started.start();
			waitFor(started, JCoServerState.ALIVE);
		} catch (Exception ex) {
			if (started != null)
				started.stop();
			closeGateway();
			throw ex;
		}
		// server is assigned only once the server is alive.
		server = started;
	}

	/** A destination file for the back-end, with the given further lines. */
	public void addDestination(String name, String... lines) throws IOException {
		// Every destination reaches the back-end through the same gateway port; extra lines, such
		// as pool settings, follow the common ones.
		StringBuilder text = new StringBuilder("jco.client.ashost=localhost\njco.client.sysnr=00\njco.client.gwhost=localhost\n")
				.append("jco.client.gwserv=").append(gateway.getPort())
				.append("\njco.client.client=100\njco.client.user=METRICAS\njco.client.passwd=metricas\njco.client.lang=ES\n");
		for (String line : lines)
			text.append(line).append('\n');
		write(name + ".jcoDestination", text.toString());
	}

	public void stop() throws InterruptedException {
		try {
			server.stop();
			waitFor(server, JCoServerState.STOPPED);
			// Released only after the server reports STOPPED.
			server.release();
		} finally {
			closeGateway();
		}
	}

	private void closeGateway() {
		gateway.close();
		// The files go first, because File.delete fails on a folder that is not empty.
		for (File f : folder.listFiles())
			f.delete();
		folder.delete();
	}

	private static void waitFor(JCoServer server, JCoServerState state) throws InterruptedException {
		// Waits up to 10 s, checking every 10 ms, and reports the state actually reached.
		long deadline = System.currentTimeMillis() + 10000;
		while (server.getState() != state) {
			if (System.currentTimeMillis() > deadline)
				throw new IllegalStateException("back-end " + server.getState() + ", not " + state);
			Thread.sleep(10);
		}
	}

	private void write(String name, String content) throws IOException {
		FileWriter out = new FileWriter(new File(folder, name));
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}
}
