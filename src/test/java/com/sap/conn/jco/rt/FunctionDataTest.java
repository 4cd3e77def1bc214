/*
 * Exercises the function data containers on the fixture's Z_ALL function. Each field type converts
 * values on set and get, and bad input is refused with ConversionException while the field stays
 * as it was. Copies and clones share no buffers, and the set state of parameters follows changes
 * to their content. Further tests pin down table row bookkeeping, raw row copies of deep lines,
 * the flat buffer of type-1 records, and rules for metadata offsets. The last test checks that a
 * function whose nested record cannot be resolved is refused.
 */
package com.sap.conn.jco.rt;

import static com.sap.conn.jco.rt.FunctionDataFixture.RT;
import static com.sap.conn.jco.rt.FunctionDataFixture.SCALARS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;

public class FunctionDataTest {

	@Test
	public void parameterListsTakeAndReturnEveryFieldType() throws Exception {
		JCoFunction function = FunctionDataFixture.filledFunction();
		DefaultParameterList imp = (DefaultParameterList) function.getImportParameterList();
		for (Object[] s : SCALARS)
			assertEquals((String) s[0], s[6], imp.getString((String) s[0]));
		assertEquals(-70000, imp.getInt(imp.metaData.indexOf("I")));
		// DECF16 is stored as IEEE 754-2008 decimal64: sign, biased exponent 396, coefficient 125
		assertArrayEquals(new byte[] { (byte) 0xB1, (byte) 0x80, 0, 0, 0, 0, 0, 125 },
			imp.getByteArray(imp.metaData.indexOf("A")));

		DefaultStructure addr = imp.getStructure(imp.metaData.indexOf("ADDR"));
		// ZIP was set to "1234" and comes back padded to five digits; NO was set through its index
		// as the int 17.
		assertEquals("Main Street|01234|17", addr.getString(0) + '|' + addr.getString(1) + '|' + addr.getInt(2));
		DefaultTable items = ((DefaultParameterList) function.getTableParameterList()).getTable(0);
		// Each fixture row r has POS r, text "row r", amount "r.25" and day "2024010r", and dump
		// visits every row in turn.
		assertEquals("[1|row 1|1.25|20240101|][2|row 2|2.25|20240102|][3|row 3|3.25|20240103|]",
			FunctionDataFixture.dump(items));

		// a default value is there from the start but does not count as set
		int dflt = imp.metaData.indexOf("DFLT");
		assertEquals("ABC", imp.getString(dflt));
		// Holding the default value does not mark the parameter as set.
		assertFalse(imp.isInitialized(dflt));
		// RESULT is never written, so it reads as an empty string.
		assertEquals("", function.getExportParameterList().getString("RESULT"));
	}

	@Test
	public void wrongValuesAreRefused() throws Exception {
		DefaultParameterList imp = (DefaultParameterList) FunctionDataFixture.filledFunction().getImportParameterList();
		// Each value breaks its field's rules: a letter in a numeric field, six digits in a
		// five-digit N, an unpadded date, a four-digit time, and too many digits for the packed
		// field.
		assertThrows(ConversionException.class, () -> imp.setValue("N", "12a"));
		assertThrows(ConversionException.class, () -> imp.setValue("N", "123456"));
		assertThrows(ConversionException.class, () -> imp.setValue("D", "2024-2-29"));
		assertThrows(ConversionException.class, () -> imp.setValue("T", "1230"));
		assertThrows(ConversionException.class, () -> imp.setValue("P", "12345678.9"));
		assertThrows(ConversionException.class, () -> imp.setValue("B", "256"));
		assertThrows(ConversionException.class, () -> imp.setValue("S", "40000"));
		assertThrows(ConversionException.class, () -> imp.setValue("I", "1.5"));
		assertThrows(ConversionException.class, () -> imp.setValue("X", "ABC"));
		assertThrows(ConversionException.class, () -> imp.setValue("ADDR", "x"));
		assertThrows(ConversionException.class, () -> imp.getInt(imp.metaData.indexOf("C")));
		// a refused value leaves the field as it was
		assertEquals("00042", imp.getString("N"));
		// An unknown parameter name is an illegal argument, not a conversion error.
		JCoRuntimeException unknown = assertThrows(JCoRuntimeException.class, () -> imp.setValue("NOPE", "1"));
		assertEquals("JCO_ERROR_ILLEGAL_ARGUMENT", unknown.getKey());
		assertThrows(JCoRuntimeException.class, () -> imp.getString("NOPE"));
		DefaultTable empty = new DefaultTable(FunctionDataFixture.item());
		// A table with no rows has no current row to read from.
		assertThrows(JCoRuntimeException.class, () -> empty.getString(1));
	}

	@Test
	public void copiesAndClonesAreDeep() throws Exception {
		JCoFunction function = FunctionDataFixture.filledFunction();
		DefaultParameterList imp = (DefaultParameterList) function.getImportParameterList();
		DefaultTable items = ((DefaultParameterList) function.getTableParameterList()).getTable(0);

		// a structure made from row 1 of a table, through JCoRuntime.createStructure
		int current = items.getRow();
		// Row index 1 is the second item, and making a structure from it must leave the table's
		// row pointer where it was.
		JCoStructure row = RT.createStructure(items, 1);
		assertEquals("row 2", row.getString(1));
		assertEquals(current, items.getRow());

		// copyFrom of a table into a table appends its rows, matching fields by name
		DefaultTable more = new DefaultTable(FunctionDataFixture.item());
		more.appendRow();
		more.setValue(1, "first");
		// The return value is the new row count: the one existing row plus the three appended from
		// items, so row 3 holds items' last row.
		assertEquals(4, more.copyFrom(items));
		assertEquals(4, more.getNumRows());
		more.setRow(3);
		assertEquals("row 3", more.getString(1));

		// Changes made to the clone, including inside its nested structure, must not reach the
		// original list.
		DefaultParameterList copy = (DefaultParameterList) imp.clone();
		copy.getStructure(copy.metaData.indexOf("ADDR")).setValue("STREET", "Other");
		copy.setValue("C", "changed");
		assertEquals("Main Street", imp.getStructure(imp.metaData.indexOf("ADDR")).getString(0));
		assertEquals("Hello ü", imp.getString("C"));
		DefaultTable tableCopy = (DefaultTable) items.clone();
		// The clone's row arrays are separate objects, yet its content dumps the same as the
		// original's.
		assertNotSame(items.tableDataRows[0], tableCopy.tableDataRows[0]);
		assertEquals(FunctionDataFixture.dump(items), FunctionDataFixture.dump(tableCopy));
	}

	@Test
	public void changedStructureParameterCountsAsSet() throws Exception {
		// A function taken fresh from the template has no imports set.
		JCoFunction function = FunctionDataFixture.template().getFunction();
		DefaultParameterList imp = (DefaultParameterList) function.getImportParameterList();
		int addr = imp.metaData.indexOf("ADDR");
		// checkIfInitialized re-evaluates the set state; it runs again after ZIP changes, so the
		// structure then counts as set.
		imp.checkIfInitialized();
		assertFalse(imp.isInitialized(addr));
		imp.getStructure(addr).setValue("ZIP", "7");
		imp.checkIfInitialized();
		assertTrue(imp.isInitialized(addr));
		// The template declares no ABAP exceptions, and asking for an unknown name gives null
		// rather than throwing.
		assertNull(function.getException("NONE"));
	}

	@Test
	public void insertedRowPushesDownTheChangeStateOfTheRowsBelow() {
		DefaultTable t = new DefaultTable(FunctionDataFixture.item());
		// The two appended rows are marked OP_APPEND; inserting at 0 shifts those marks down one
		// slot and marks slot 0 as an insert. The first three entries are compared, one per row.
		t.appendRows(2);
		t.insertRow(0);
		assertArrayEquals(new byte[] { DefaultTable.OP_INSERT, DefaultTable.OP_APPEND, DefaultTable.OP_APPEND },
			Arrays.copyOf(t.opcode, 3));
	}

	@Test
	public void trimmedTableTakesNewRows() {
		DefaultTable t = new DefaultTable(FunctionDataFixture.item());
		// Capacity for ten rows is reserved, then trimToRows shrinks it to the one row in use. The
		// append, insert and delete that follow must grow it again, ending with two rows and
		// "kept" still first.
		t.ensureBufferCapacity(10);
		t.appendRow();
		t.setValue(1, "kept");
		t.trimToRows();
		t.appendRow();
		t.insertRow(0);
		t.deleteRow(0);
		assertEquals(2, t.getNumRows());
		t.firstRow();
		assertEquals("kept", t.getString(1));
	}

	@Test
	public void rowCopyTakesObjectFieldsFromTheGivenRow() {
		DefaultTable deep = FunctionDataFixture.deepTable();
		DefaultTable dest = new DefaultTable(FunctionDataFixture.deepLine());
		dest.appendRow();
		// the source's row pointer stays on its last row
		DefaultTable.copyRaw(deep, 0, dest, 0);
		assertEquals("<Zoë & \"Co\">", dest.getString("NAME"));
		assertEquals("Street 0", dest.getStructure(1).getString(0));
	}

	@Test
	public void copiedStructureHasItsOwnFlatBuffer() {
		DefaultStructure src = new DefaultStructure(FunctionDataFixture.type1Line());
		src.getStructure(1).setValue("STREET", "Old Road");
		// The source's flat buffer is filled before copyContent; refilling it after another change
		// must leave the copy's type1Data unchanged, which holds only if the two records keep
		// separate arrays.
		src.type1Record.nested2Flat();
		DefaultStructure copy = new DefaultStructure(src.getRecordMetaData());
		copy.copyContent(src);
		char[] copied = copy.type1Record.type1Data.clone();
		src.getStructure(1).setValue("STREET", "New Road");
		src.type1Record.nested2Flat();
		assertArrayEquals(copied, copy.type1Record.type1Data);
	}

	@Test
	public void fieldWithNegativeOffsetFollowsThePreviousField() {
		DefaultRecordMetaData md = (DefaultRecordMetaData) RT.createRecordMetaData("ZNEXT");
		// An offset of -1 places the field right after the previous one. A takes 3 non-unicode and
		// 6 unicode bytes from 0, so B starts at 3 and at 6.
		md.add("A", 0, 3, -1, 6, -1);
		md.add("B", 8, 4, -1, 4, -1);
		assertEquals(0, md.getByteOffset(0));
		assertEquals(3, md.getByteOffset(1));
		assertEquals(6, md.getUnicodeByteOffset(1));
	}

	@Test
	public void copiedListMetaDataKeepsRecordFieldNames() {
		DefaultListMetaData list = (DefaultListMetaData) RT.createListMetaData("TAB");
		// The record field name "POS" is passed in the metadata, and the copy constructor must
		// carry it over.
		list.add("REF", JCoMetaData.TYPE_TABLE, 0, 0, 0, null, null, 0, "ZITEM", "POS", null);
		list.lock();
		assertEquals("POS", new DefaultListMetaData(list).getRecordFieldName(0));
	}

	@Test
	public void clonedFlatViewDoesNotShareItsArrays() {
		DefaultRecordMetaData.Type1MetaData view = FunctionDataFixture.type1Line().type1MetaData;
		DefaultRecordMetaData.Type1MetaData copy = (DefaultRecordMetaData.Type1MetaData) view.clone();
		// Index 1 of the flat view is ADDR's STREET, prefixed with the structure's name; changing
		// the clone's arrays must leave the original's name and offset as they were.
		assertEquals("ADDR-STREET", copy.type1Name[1]);
		copy.type1Name[1] = "OTHER";
		copy.type1BOffset[1] = 99;
		assertEquals("ADDR-STREET", view.type1Name[1]);
		assertEquals(4, view.type1BOffset[1]);
	}

	@Test
	public void functionWithAnUnresolvableNestedRecordIsRefused() throws Exception {
		DefaultRecordMetaData outer = (DefaultRecordMetaData) RT.createRecordMetaData("ZOUTER");
		// IN names the record "ZMISSING" only by name, with no metadata object, and the repository
		// holds no record of that name.
		outer.add("IN", JCoMetaData.TYPE_STRUCTURE, 8, 0, 8, 0, 0, null, "ZMISSING", null);
		outer.lock();
		DefaultListMetaData imp = (DefaultListMetaData) RT.createListMetaData("IMP");
		imp.add("S", JCoMetaData.TYPE_STRUCTURE, outer, 2);
		imp.lock();
		CustomRepository repository = (CustomRepository) RT.createCustomRepository("UNRESOLVED");
		repository.addFunctionTemplateToCache(
			RT.createFunctionTemplate("Z_OUTER", imp, null, null, null, (AbapException[]) null, false));
		// Adding the template to the cache succeeds; it is the lookup that refuses it, with the
		// program error key.
		JCoRuntimeException refused = assertThrows(JCoRuntimeException.class, () -> repository.getFunctionTemplate("Z_OUTER"));
		assertEquals("JCO_ERROR_PROGRAM", refused.getKey());
	}
}
