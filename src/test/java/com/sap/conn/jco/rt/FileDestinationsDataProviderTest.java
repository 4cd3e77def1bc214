/*
 * Tests the provider that reads connection properties from files named "<name>.jcoDestination" or
 * "<name>.jcoServer" in a given directory. A name whose file is absent fails with a
 * JCoRuntimeException carrying the resource key, and a directory that does not exist fails at
 * construction with FileNotFoundException. The second test checks that the same error reaches
 * callers of JCoDestinationManager as a checked JCoException whose cause names the missing file.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;

public class FileDestinationsDataProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The file goes under the rule's temporary folder, which JUnit creates before each test and
	 * deletes afterwards, so every test starts from an empty directory.
	 */
	private void write(String name, String content) throws IOException {
		FileWriter out = new FileWriter(new File(tmp.getRoot(), name));
		out.write(content);
		out.close();
	}

	@Test
	public void readsDestinationsAndServersFromTheirFiles() throws Exception {
		write("ABC.jcoDestination", "jco.client.ashost=localhost\njco.client.sysnr=00\n");
		write("SRV.jcoServer", "jco.server.progid=PROG\njco.server.connection_count=2\n");
		// The provider is built on the directory path, and each lookup adds the suffix for its
		// kind to the requested name.
		FileDestinationsDataProvider provider = new FileDestinationsDataProvider(tmp.getRoot().getPath());

		Properties dest = provider.getDestinationProperties("ABC");
		assertEquals("localhost", dest.getProperty("jco.client.ashost"));
		assertEquals("00", dest.getProperty("jco.client.sysnr"));
		Properties srv = provider.getServerProperties("SRV");
		assertEquals("PROG", srv.getProperty("jco.server.progid"));

		// a name without its file fails with the resource error
		try {
			// No NONE.jcoDestination was written, so this lookup must throw before fail() is
			// reached.
			provider.getDestinationProperties("NONE");
			fail();
		} catch (JCoRuntimeException ex) {
			assertEquals(106, ex.getGroup());
			assertEquals("JCO_ERROR_RESOURCE", ex.getKey());
			assertTrue(ex.getMessage(), ex.getMessage().contains("NONE.jcoDestination"));
		}

		try {
			// A missing directory is refused when the provider is constructed, not on the first
			// lookup.
			new FileDestinationsDataProvider(new File(tmp.getRoot(), "missing").getPath());
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void aDestinationWithoutAFileFailsWithTheResourceError() {
		try {
			// No file for this name is written here, so the lookup must fail with a checked
			// exception.
			JCoDestinationManager.getDestination("NO_SUCH_DESTINATION");
			fail();
		} catch (JCoException ex) {
			// The checked exception carries the same group and key as the provider's runtime
			// error, and its cause's message names the missing file.
			assertEquals(106, ex.getGroup());
			assertEquals("JCO_ERROR_RESOURCE", ex.getKey());
			assertTrue(ex.getMessage(), ex.getMessage().contains("NO_SUCH_DESTINATION"));
			assertTrue(String.valueOf(ex.getCause()), ex.getCause().getMessage().contains("NO_SUCH_DESTINATION.jcoDestination"));
		}
	}
}
