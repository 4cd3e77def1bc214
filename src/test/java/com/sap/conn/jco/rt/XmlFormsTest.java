package com.sap.conn.jco.rt;

import static com.sap.conn.jco.rt.FunctionDataFixture.SCALARS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.rfc.api.BasXMLAware;
import com.sap.conn.rfc.exceptions.RfcGetException;

public class XmlFormsTest {

	@Test
	public void deepParameterReadsBackFromItsXmlForm() throws Exception {
		DefaultTable deep = FunctionDataFixture.deepTable();
		String expected = FunctionDataFixture.dump(deep);
		byte[] xml = new ComplexParameter(deep, "DEEP/TAB", 0, new byte[1]).getBytes();
		assertTrue(new String(xml, "UTF-8").contains("<DEEP_-TAB>"));

		DefaultTable back = new DefaultTable(FunctionDataFixture.deepLine());
		back.appendRow(); // replaced by the received rows
		byte[] flags = { 1 };
		new ComplexParameter(back, "DEEP/TAB", 0, flags).setBytes(xml);
		assertEquals(expected, FunctionDataFixture.dump(back));
		assertEquals(0, flags[0]);

		// received in pieces of 5 bytes, split inside multi-byte characters
		DefaultTable streamed = new DefaultTable(FunctionDataFixture.deepLine());
		ComplexParameter receiver = new ComplexParameter(streamed, "DEEP/TAB", 0, new byte[1]);
		receiver.receiveXmlDataStarted();
		for (int i = 0; i < xml.length; i += 5)
			receiver.setXmlBytes(Arrays.copyOfRange(xml, i, Math.min(xml.length, i + 5)));
		receiver.receiveXmlDataFinished();
		assertEquals(expected, FunctionDataFixture.dump(streamed));

		// a document cut short is refused
		ComplexParameter cut = new ComplexParameter(new DefaultTable(FunctionDataFixture.deepLine()), "DEEP/TAB", 0, new byte[1]);
		cut.receiveXmlDataStarted();
		cut.setXmlBytes(Arrays.copyOf(xml, xml.length - 4));
		assertThrows(RfcGetException.class, cut::receiveXmlDataFinished);
	}

	@Test
	public void parameterListReadsBackFromBasXml() throws Exception {
		JCoFunction sent = FunctionDataFixture.filledFunction();
		DefaultParameterList imp = (DefaultParameterList) sent.getImportParameterList();
		DefaultParameterList tab = (DefaultParameterList) sent.getTableParameterList();
		int addr = imp.metaData.indexOf("ADDR");
		DefaultTable deep = FunctionDataFixture.deepTable();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BasXMLWriter writer = new BasXMLWriter(bytes);
		for (int i = 0; i < SCALARS.length; i++)
			new Parameter(imp, i, null).writebASXML(writer);
		new ComplexParameter(imp.getStructure(addr), "ADDR", addr, imp.flags).writebASXML(writer);
		new ComplexParameter(tab.getTable(0), "ITEMS", 0, tab.flags).writebASXML(writer);
		new ComplexParameter(deep, "DEEP", 0, new byte[1]).writebASXML(writer);
		writer.close();

		JCoFunction got = FunctionDataFixture.template().getFunction();
		DefaultParameterList imp2 = (DefaultParameterList) got.getImportParameterList();
		DefaultParameterList tab2 = (DefaultParameterList) got.getTableParameterList();
		DefaultTable deep2 = new DefaultTable(FunctionDataFixture.deepLine());
		HashMap<String, BasXMLAware> parameters = new HashMap<String, BasXMLAware>();
		for (int i = 0; i < SCALARS.length; i++)
			parameters.put((String) SCALARS[i][0], new Parameter(imp2, i, null));
		parameters.put("ADDR", new ComplexParameter(imp2.getStructure(addr), "ADDR", addr, imp2.flags));
		parameters.put("ITEMS", new ComplexParameter(tab2.getTable(0), "ITEMS", 0, tab2.flags));
		parameters.put("DEEP", new ComplexParameter(deep2, "DEEP", 0, new byte[1]));
		BasXMLParser parser = new BasXMLParser(parameters, null, false, false);
		parser.setBytes(bytes.toByteArray());
		parser.parse();
		parser.setFinished();

		for (int i = 0; i < SCALARS.length; i++)
			assertEquals((String) SCALARS[i][0], imp.getString(i), imp2.getString(i));
		assertEquals(FunctionDataFixture.dump(imp.getStructure(addr)), FunctionDataFixture.dump(imp2.getStructure(addr)));
		assertEquals(FunctionDataFixture.dump(tab.getTable(0)), FunctionDataFixture.dump(tab2.getTable(0)));
		assertEquals(FunctionDataFixture.dump(deep), FunctionDataFixture.dump(deep2));
	}
}
