/*
 * Round-trips function data through its XML forms. ComplexParameter turns a table or structure
 * into XML and back, either in one piece through setBytes or fed chunk by chunk between
 * receiveXmlDataStarted and receiveXmlDataFinished. BasXMLWriter and BasXMLParser carry several
 * parameters at once: the parser gets a map from parameter name to the BasXMLAware wrapper that
 * receives it, takes bytes through setBytes, reads them with parse, may be fed more buffers and
 * ends with setFinished. Results are checked by comparing FunctionDataFixture dumps of the sent
 * and received data.
 */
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
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.rfc.api.BasXMLAware;
import com.sap.conn.rfc.exceptions.RfcGetException;

public class XmlFormsTest {

	@Test
	public void deepParameterReadsBackFromItsXmlForm() throws Exception {
		DefaultTable deep = FunctionDataFixture.deepTable();
		String expected = FunctionDataFixture.dump(deep);
		// The element name for "DEEP/TAB" is expected as DEEP_-TAB, so the slash is escaped in the
		// tag.
		byte[] xml = new ComplexParameter(deep, "DEEP/TAB", 0, new byte[1]).getBytes();
		assertTrue(new String(xml, "UTF-8").contains("<DEEP_-TAB>"));

		DefaultTable back = new DefaultTable(FunctionDataFixture.deepLine());
		// A row present before setBytes; the dump comparison below shows the received rows replace
		// it.
		back.appendRow(); // replaced by the received rows
		// Starts at 1, and the assertion below expects setBytes to have set it to 0.
		byte[] flags = { 1 };
		new ComplexParameter(back, "DEEP/TAB", 0, flags).setBytes(xml);
		assertEquals(expected, FunctionDataFixture.dump(back));
		assertEquals(0, flags[0]);

		// received in pieces of 5 bytes, split inside multi-byte characters
		DefaultTable streamed = new DefaultTable(FunctionDataFixture.deepLine());
		ComplexParameter receiver = new ComplexParameter(streamed, "DEEP/TAB", 0, new byte[1]);
		receiver.receiveXmlDataStarted();
		// Chunks of 5 bytes, the last one shorter through Math.min; a 23-byte document would go as
		// 5, 5, 5, 5 and 3.
		for (int i = 0; i < xml.length; i += 5)
			receiver.setXmlBytes(Arrays.copyOfRange(xml, i, Math.min(xml.length, i + 5)));
		receiver.receiveXmlDataFinished();
		assertEquals(expected, FunctionDataFixture.dump(streamed));

		// a document cut short is refused
		ComplexParameter cut = new ComplexParameter(new DefaultTable(FunctionDataFixture.deepLine()), "DEEP/TAB", 0, new byte[1]);
		cut.receiveXmlDataStarted();
		// Without its last 4 bytes the document never closes; taking the bytes does not fail, only
		// receiveXmlDataFinished does.
		cut.setXmlBytes(Arrays.copyOf(xml, xml.length - 4));
		assertThrows(RfcGetException.class, cut::receiveXmlDataFinished);
	}

	@Test
	public void parameterListReadsBackFromBasXml() throws Exception {
		JCoFunction sent = FunctionDataFixture.filledFunction();
		DefaultParameterList imp = (DefaultParameterList) sent.getImportParameterList();
		DefaultParameterList tab = (DefaultParameterList) sent.getTableParameterList();
		int addr = imp.metaData.indexOf("ADDR");
		// values of 256 bytes and more
		char[] text = new char[300];
		Arrays.fill(text, 'g');
		imp.setValue("G", new String(text));
		byte[] xstring = new byte[300];
		Arrays.fill(xstring, (byte) 0xAB);
		imp.setValue(imp.metaData.indexOf("Y"), xstring);
		DefaultTable deep = FunctionDataFixture.deepTable();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BasXMLWriter writer = new BasXMLWriter(bytes);
		for (int i = 0; i < SCALARS.length; i++)
			new Parameter(imp, i, null).writebASXML(writer);
		new ComplexParameter(imp.getStructure(addr), "ADDR", addr, imp.flags).writebASXML(writer);
		new ComplexParameter(tab.getTable(0), "ITEMS", 0, tab.flags).writebASXML(writer);
		new ComplexParameter(deep, "DEEP", 0, new byte[1]).writebASXML(writer);
		// Closed before toByteArray so everything the writer still holds reaches the stream.
		writer.close();

		JCoFunction got = FunctionDataFixture.template().getFunction();
		DefaultParameterList imp2 = (DefaultParameterList) got.getImportParameterList();
		DefaultParameterList tab2 = (DefaultParameterList) got.getTableParameterList();
		DefaultTable deep2 = new DefaultTable(FunctionDataFixture.deepLine());
		// The keys must be the names the writer used: each SCALARS name, ADDR, ITEMS and DEEP, so
		// the parser can hand each element to its wrapper.
		HashMap<String, BasXMLAware> parameters = new HashMap<String, BasXMLAware>();
		for (int i = 0; i < SCALARS.length; i++)
			parameters.put((String) SCALARS[i][0], new Parameter(imp2, i, null));
		parameters.put("ADDR", new ComplexParameter(imp2.getStructure(addr), "ADDR", addr, imp2.flags));
		parameters.put("ITEMS", new ComplexParameter(tab2.getTable(0), "ITEMS", 0, tab2.flags));
		parameters.put("DEEP", new ComplexParameter(deep2, "DEEP", 0, new byte[1]));
		BasXMLParser parser = new BasXMLParser(parameters, null, false, false);
		parser.setBytes(bytes.toByteArray());
		parser.parse();
		// setFinished follows parse so the parser knows no more bytes come.
		parser.setFinished();

		for (int i = 0; i < SCALARS.length; i++)
			assertEquals((String) SCALARS[i][0], imp.getString(i), imp2.getString(i));
		assertEquals(FunctionDataFixture.dump(imp.getStructure(addr)), FunctionDataFixture.dump(imp2.getStructure(addr)));
		assertEquals(FunctionDataFixture.dump(tab.getTable(0)), FunctionDataFixture.dump(tab2.getTable(0)));
		assertEquals(FunctionDataFixture.dump(deep), FunctionDataFixture.dump(deep2));
	}

	@Test
	public void unknownFieldsOfARecordAreSkipped() throws Exception {
		// ADDR as a newer partner sends it: a long NOTE and 120 more fields first, then ZADDR's fields
		DefaultRecordMetaData md = (DefaultRecordMetaData) FunctionDataFixture.RT.createRecordMetaData("ZADDR");
		// W1 to W120 follow NOTE at 8-byte steps, so W120 sits at 960 and STREET starts at 968;
		// ZIP then starts at 988 or 1008 and NO at 996 or 1020, ZIP's end (993 or 1018) rounded up
		// to a multiple of 4.
		md.add("NOTE", JCoMetaData.TYPE_STRING, 8, 0, 8, 0);
		for (int i = 1; i <= 120; i++)
			md.add("W" + i, JCoMetaData.TYPE_STRING, 8, 8 * i, 8, 8 * i);
		md.add("STREET", 0, 20, 968, 40, 968);
		md.add("ZIP", 6, 5, 988, 10, 1008);
		md.add("NO", 8, 4, 996, 4, 1020);
		md.lock();
		DefaultStructure wide = new DefaultStructure(md);
		char[] note = new char[200];
		Arrays.fill(note, 'n');
		wide.setValue("NOTE", new String(note));
		wide.setValue("STREET", "Main Street");
		wide.setValue("ZIP", "1234");
		wide.setValue("NO", "17");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BasXMLWriter writer = new BasXMLWriter(bytes);
		// The writer emits every field of the wide record, including the 121 the receiver does not
		// know.
		new ComplexParameter(wide, "ADDR", 0, new byte[1]).writebASXML(writer);
		writer.close();

		// The receiver has only the fixture's address fields, so NOTE and W1 to W120 have no
		// target and must be skipped.
		DefaultStructure addr = new DefaultStructure(FunctionDataFixture.address());
		HashMap<String, BasXMLAware> parameters = new HashMap<String, BasXMLAware>();
		parameters.put("ADDR", new ComplexParameter(addr, "ADDR", 0, new byte[1]));
		BasXMLParser parser = new BasXMLParser(parameters, null, false, false);
		// received in two buffers, split inside the value of NOTE
		byte[] xml = bytes.toByteArray();
		// ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset; 100 bytes past
		// the first "nnnn" lies inside the 200-character NOTE value.
		int split = new String(xml, "ISO-8859-1").indexOf("nnnn") + 100;
		parser.setBytes(Arrays.copyOf(xml, split));
		parser.parse();
		parser.setBytes(Arrays.copyOfRange(xml, split, xml.length));
		parser.parse();
		parser.setFinished();
		// STREET, ZIP zero-padded to five digits and NO arrive, and the skipped fields leave
		// nothing behind.
		assertEquals("[Main Street|01234|17|]", FunctionDataFixture.dump(addr));
	}
}
