/*
 * Tests the trace settings of a DefaultJCoRuntime, which are set through string properties and
 * take effect on the static listener list in Trace. Because Trace is static, tearDown sets the
 * level back to 0, removes the test listener and the default listener and clears the default
 * trace, so no test inherits another's listeners or trace target. The tests check which messages
 * reach a listener at a given level, that a trace file is written under the trace path, and how
 * the ignore flag follows its own property.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.util.DefaultTrace;

public class TraceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final DefaultJCoRuntime runtime = new DefaultJCoRuntime();
	/**
	 * Filled as "level:message", so each assertion sees the level the listener was handed as well
	 * as the text.
	 */
	private final List<String> received = new ArrayList<String>();
	private final JCoTraceListener listener = new JCoTraceListener() {
		public void trace(int traceLevel, String message) {
			received.add(traceLevel + ":" + message);
		}
	};

	@After
	public void tearDown() {
		runtime.setPropertyValue("jco.trace_level", "0");
		Trace.removeTraceListener(listener);
		Trace.removeTraceListener(DefaultTrace.getListener());
		((DefaultTrace)DefaultTrace.getListener()).setTrace(0, null);
	}

	@Test
	public void aListenerGetsWhatItsLevelLetsThrough() {
		runtime.setPropertyValue("jco.trace_path", "stdout");
		runtime.setPropertyValue("jco.trace_level", "3");
		assertEquals(3, runtime.getTraceLevel());
		// the internal trace on standard output gives way to the user's listener
		runtime.addTraceListener(listener);
		// Only the user's listener is counted; the standard-output trace set up through
		// jco.trace_path is no longer among them.
		assertEquals(1, Trace.getTraceListenerCount());

		Trace.fireTraceCritical("critical");
		// Per the assertions below, at trace level 3 the calls with 4 and 76 reach the listener as
		// level 3, while the call with 16 is not delivered at all.
		Trace.fireTrace(4, "level 3");
		Trace.fireTrace(76, "bits 4|8|64");
		Trace.fireTrace(16, "level 5");
		// The cause's message must appear in the delivered text after "with cause".
		Trace.fireTrace(2, "with cause", new IllegalStateException("boom"));
		assertEquals(4, received.size());
		assertEquals("1:critical", received.get(0));
		assertEquals("3:level 3", received.get(1));
		assertEquals("3:bits 4|8|64", received.get(2));
		assertTrue(received.get(3), received.get(3).startsWith("2:with cause") && received.get(3).contains("boom"));

		// level 0 lets nothing through, not even critical messages
		runtime.setPropertyValue("jco.trace_level", "0");
		Trace.fireTraceCritical("dropped");
		assertEquals(4, received.size());
	}

	@Test
	public void theTraceFileIsWritten() throws Exception {
		File dir = new File(tmp.getRoot(), "trc");
		runtime.setPropertyValue("jco.trace_path", dir.getPath());
		runtime.setPropertyValue("jco.trace_level", "2");
		// With the level set to 2, only the first of these two messages may reach the file.
		Trace.fireTrace(2, "[JCoAPI] written");
		Trace.fireTrace(4, "[JCoAPI] above the level");

		// listFiles returns null when the directory was never created, so a missing trace
		// directory fails here with a NullPointerException rather than a count mismatch.
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().startsWith("CONN") && files[0].getName().endsWith(".trc"));
		String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		assertTrue(text, text.contains("[JCoAPI] written"));
		assertFalse(text, text.contains("above the level"));
	}

	@Test
	public void theIgnoreErrorFlagFollowsItsOwnSettingWithTheProviderOn() {
		// Uses the factory's runtime rather than the test's own; the ignore bit is isolated by
		// masking getInternalMode with JCO_IGNORE_JDSR_ERROR, so it reads 0 for "0" and the flag's
		// value for "1".
		JCoRuntime jco = JCoRuntimeFactory.getRuntime();
		jco.setPropertyValue("jco.jdsr_provider", "1");
		jco.setPropertyValue("jco.ignore_jdsr_error", "0");
		assertEquals(0, jco.getInternalMode() & JCoRuntime.JCO_IGNORE_JDSR_ERROR);
		jco.setPropertyValue("jco.ignore_jdsr_error", "1");
		assertEquals(JCoRuntime.JCO_IGNORE_JDSR_ERROR, jco.getInternalMode() & JCoRuntime.JCO_IGNORE_JDSR_ERROR);
	}
}
