/*
 * Round-trips function data through the wire encoders: a Parameter, FlatStructure, TableParameter
 * or NestedStructure wraps a record with a Converter, getBytes produces its bytes, and setBytes or
 * appendRow on a second record of the same metadata reads them back. Sent data comes from
 * FunctionDataFixture.filledFunction and received data goes into a new function of the same
 * template, so any difference between the two dumps points at the encoding. One test pins exact
 * bytes for characters, packed numbers and integers in either partner byte order. The
 * nested-structure tests check that a reused wrapper and a copied structure each go out with their
 * current values.
 */
package com.sap.conn.jco.rt;

import static com.sap.conn.jco.rt.FunctionDataFixture.SCALARS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.rfc.engine.AbSysInfo;

public class WireFormatTest {

	@Test
	public void recordsReadBackFromTheirWireForm() throws Exception {
		// unicode (UTF-16, unicode offsets) and non-unicode (Latin-1, non-unicode offsets) layouts
		for (String cp : new String[] { "4103", "1100" }) {
			// The same code page on both sides and the platform's own byte order, so only the
			// character layout differs between the two passes.
			Converter conv = new Converter(cp, cp, AbSysInfo.littleEndianPlatform);
			JCoFunction sent = FunctionDataFixture.filledFunction();
			JCoFunction got = FunctionDataFixture.template().getFunction();
			DefaultParameterList a = (DefaultParameterList) sent.getImportParameterList();
			DefaultParameterList b = (DefaultParameterList) got.getImportParameterList();
			for (int i = 0; i < SCALARS.length; i++) {
				// Assumes the first SCALARS.length import parameters are the fixture's scalars in
				// SCALARS order, since the index i addresses both.
				Parameter out = new Parameter(a, i, conv);
				byte[] bytes = out.getBytes();
				// The length a Parameter declares must equal the bytes it actually produces.
				assertEquals(out.getNumBytes(), bytes.length);
				new Parameter(b, i, conv).setBytes(bytes);
				assertEquals(cp + " " + SCALARS[i][0], a.getString(i), b.getString(i));
			}

			int addr = a.metaData.indexOf("ADDR");
			byte[] struct = new FlatStructure(a.getStructure(addr), "ADDR", conv, addr, a.flags).getBytes();
			// The structure's byte length depends on the layout: 56 bytes with the unicode code
			// page, 32 with the other.
			assertEquals(cp.equals("4103") ? 56 : 32, struct.length);
			new FlatStructure(b.getStructure(addr), "ADDR", conv, addr, b.flags).setBytes(struct);
			assertEquals("Main Street", b.getStructure(addr).getString("STREET"));
			// Read by position rather than by name, so the field order of the received structure
			// is checked too.
			assertEquals(17, b.getStructure(addr).getInt(2));

			DefaultTable items = ((DefaultParameterList) sent.getTableParameterList()).getTable(0);
			TableParameter in = new TableParameter(((DefaultParameterList) got.getTableParameterList()).getTable(0), "ITEMS", conv);
			TableParameter out = new TableParameter(items, "ITEMS", conv);
			// Each row is 45 bytes in the unicode layout and 27 in the other.
			assertEquals(cp.equals("4103") ? 45 : 27, out.getRowLength());
			// Each row travels as its own byte array and is appended to the table of the new
			// function, so the received table holds exactly the sent rows.
			for (int r = 0; r < out.getNumRows(); r++)
				in.appendRow(out.getBytes(r));
			assertEquals(FunctionDataFixture.dump(items), FunctionDataFixture.dump(in.table));
		}
	}

	@Test
	public void wireLayoutOfCharactersPackedNumbersAndIntegers() throws Exception {
		DefaultParameterList imp = (DefaultParameterList) FunctionDataFixture.filledFunction().getImportParameterList();
		Converter latin1 = new Converter("1100", "1100", AbSysInfo.littleEndianPlatform);
		Converter utf16 = new Converter("4102", "4102", AbSysInfo.littleEndianPlatform);
		// The value is padded with blanks to 10 characters; with the Latin-1 converter ü is one
		// byte, and with the second converter the expected bytes are big-endian UTF-16, two per
		// character.
		assertArrayEquals("Hello ü   ".getBytes("ISO-8859-1"), new Parameter(imp, 0, latin1).getBytes());
		assertArrayEquals("Hello ü   ".getBytes("UTF-16BE"), new Parameter(imp, 0, utf16).getBytes());
		// BCD 5 bytes: nine digits and the sign nibble D
		assertArrayEquals(new byte[] { 0x00, 0x00, 0x12, 0x34, 0x6D }, new Parameter(imp, 4, latin1).getBytes());

		// an integer arrives in the partner's byte order
		for (boolean partnerLittleEndian : new boolean[] { true, false }) {
			// The same value is encoded in each byte order and the converter is told the partner's
			// order, so getInt(5) must give 123456 both times.
			byte[] wire = ByteBuffer.allocate(4).order(partnerLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN)
				.putInt(123456).array();
			new Parameter(imp, 5, new Converter("1100", "1100", partnerLittleEndian)).setBytes(wire);
			assertEquals(123456, imp.getInt(5));
		}
	}

	@Test
	public void reusedNestedStructureTakesEachNewDecimalFloat() throws Exception {
		Converter conv = new Converter("4103", "4103", AbSysInfo.littleEndianPlatform);
		DefaultStructure sent = new DefaultStructure(FunctionDataFixture.type1Line());
		DefaultStructure got = new DefaultStructure(sent.getRecordMetaData());
		// The same two wrappers are reused for every value, so each pass must pick up the
		// structure's current content and not an earlier one.
		NestedStructure out = new NestedStructure(sent, "S", conv, 0, new byte[1]);
		NestedStructure in = new NestedStructure(got, "S", conv, 0, new byte[1]);
		for (String amount : new String[] { "-1.25", "3" }) {
			sent.setValue("AMT", amount);
			in.setBytes(out.getBytes());
			// Compared through getString, so "3" must come back in whatever form the sent
			// structure reports it.
			assertEquals(sent.getString("AMT"), got.getString("AMT"));
		}
	}

	@Test
	public void copiedNestedStructureGoesOutWithItsOwnValues() throws Exception {
		Converter conv = new Converter("4103", "4103", AbSysInfo.littleEndianPlatform);
		DefaultStructure src = new DefaultStructure(FunctionDataFixture.type1Line());
		src.getStructure(1).setValue("STREET", "Old Road");
		DefaultStructure copy = new DefaultStructure(src.getRecordMetaData());
		// The copy's nested structure is changed after copyContent; the bytes sent for the copy
		// must carry "New Road".
		copy.copyContent(src);
		copy.getStructure(1).setValue("STREET", "New Road");
		DefaultStructure got = new DefaultStructure(src.getRecordMetaData());
		new NestedStructure(got, "S", conv, 0, new byte[1]).setBytes(new NestedStructure(copy, "S", conv, 0, new byte[1]).getBytes());
		assertEquals("New Road", got.getStructure(1).getString("STREET"));
		// src still reads "Old Road", so copyContent gave the copy a nested structure of its own.
		assertEquals("Old Road", src.getStructure(1).getString("STREET"));
	}
}
