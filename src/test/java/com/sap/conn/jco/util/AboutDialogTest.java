/*
 * Tests AboutDialog's text report and its lookup of the folder a class was loaded from. The first
 * test adds a section with one entry and prints the report to a string; the second copies this
 * test's own class file into a temporary folder whose name has spaces and loads it through a class
 * loader that sees only that folder.
 */
package com.sap.conn.jco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AboutDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theReportCarriesTheAddedSections() {
		AboutDialog about = new AboutDialog("Poller");
		AboutDialog.Section section = new AboutDialog.Section("Poller");
		section.addEntry("Destino", "GeneradorMetricas");
		about.addSection(section);
		StringWriter out = new StringWriter();
		about.printTo(new PrintWriter(out));
		String text = out.toString();
		// The Java runtime section always comes first; added sections follow it.
		assertTrue(text, text.indexOf("Java Runtime:") < text.indexOf("Poller:"));
		assertTrue(text, text.contains(" Destino:") && text.contains("GeneradorMetricas"));
	}

	@Test
	public void aClassFolderWithASpaceIsFound() throws Exception {
		File dir = tmp.newFolder("clases con espacio");
		// The class file's resource path, e.g. com/sap/conn/jco/util/AboutDialogTest.class.
		String rsc = getClass().getName().replace('.', '/') + ".class";
		File copy = new File(dir, rsc);
		copy.getParentFile().mkdirs();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(rsc)) {
			Files.copy(in, copy.toPath());
		}
		// With a null parent the class can only come from the copied file; toURI escapes the
		// spaces in the URL, yet the lookup must return the folder's canonical path as written.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, null)) {
			assertEquals(dir.getCanonicalPath(), AboutDialog.getFilePathToClass(loader.loadClass(getClass().getName())));
		}
	}
}
