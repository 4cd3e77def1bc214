/*
 * Checks that record field iterators walk a structure, a table's current row and an import
 * parameter list in declaration order. It also checks that a value set through a returned field
 * lands in the record behind it. The walk helper prints name=value pairs while setting one named
 * field, so a single assertion covers both the order and the write-through.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

public class FieldIteratorTest {

	/** The names and values of the walked fields; the field named in set takes the value "7". */
	private static String walk(JCoRecordFieldIterator fields, String set) {
		StringBuilder sb = new StringBuilder();
		while (fields.hasNextField()) {
			JCoRecordField field = fields.nextField();
			// The value is set before getString, so the appended text shows the new value and not
			// the old one.
			if (field.getName().equals(set))
				field.setValue("7");
			sb.append(field.getName()).append('=').append(field.getString()).append('|');
		}
		return sb.toString();
	}

	@Test
	public void theFieldsOfARecordAreWalkedInOrderAndSetThroughIt() throws Exception {
		JCoFunction function = FunctionDataFixture.filledFunction();
		JCoParameterList imp = function.getImportParameterList();
		// ADDR is declared right after the scalar imports, so its index equals the number of
		// scalar rows.
		JCoStructure addr = imp.getStructure(FunctionDataFixture.SCALARS.length);
		// ZIP is a NUM field of length 5, so the "7" set through the iterator is read back
		// zero-padded as "00007".
		assertEquals("STREET=Main Street|ZIP=00007|NO=17|", walk(addr.getRecordFieldIterator(), "ZIP"));
		assertEquals("00007", addr.getString(1));

		JCoTable items = function.getTableParameterList().getTable(0);
		// The iterator works on the current row, so only the second item's TEXT changes; reading
		// row 0 below shows the first row kept "row 1".
		items.setRow(1);
		assertEquals("POS=2|TEXT=7|AMOUNT=2.25|DAY=20240102|", walk(items.getRecordFieldIterator(), "TEXT"));
		assertEquals("7", items.getString(1));
		items.setRow(0);
		assertEquals("row 1", items.getString(1));

		StringBuilder names = new StringBuilder();
		JCoParameterFieldIterator parameters = imp.getParameterFieldIterator();
		while (parameters.hasNextField()) {
			JCoRecordField field = parameters.nextField();
			names.append(field.getName());
			if (field.getName().equals("DFLT"))
				field.setValue("XYZ");
		}
		// Every import is yielded in declaration order: the fixture's scalar names, then ADDR,
		// then DFLT.
		assertEquals("CNDTPIBSFXGYAEADDRDFLT", names.toString());
		assertEquals("XYZ", imp.getString("DFLT"));
	}
}
