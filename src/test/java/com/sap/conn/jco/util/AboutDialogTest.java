package com.sap.conn.jco.util;

import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class AboutDialogTest {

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
}
