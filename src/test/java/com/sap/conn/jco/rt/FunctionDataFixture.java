package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoMetaData;

/**
 * Metadata built in code for the function data tests: a function Z_ALL whose imports hold a field
 * of each type and a structure, and whose tables hold a flat table; plus a deep table line.
 */
final class FunctionDataFixture {

	/**
	 * One runtime serves every metadata, template and repository this fixture builds.
	 */
	static final JCoRuntime RT = JCoRuntimeFactory.getRuntime();

	/** Import name, connector's type, non-unicode length, unicode length, decimals, value set, value read. */
	static final Object[][] SCALARS = {
		{ "C", 0, 10, 20, 0, "Hello ü", "Hello ü" },
		{ "N", 6, 5, 10, 0, "42", "00042" },
		{ "D", 1, 8, 16, 0, "2024-02-29", "20240229" },
		{ "T", 3, 6, 12, 0, "12:30:05", "123005" },
		{ "P", 2, 5, 5, 2, "-123.456", "-123.46" },
		{ "I", 8, 4, 4, 0, "-70000", "-70000" },
		{ "B", 10, 1, 1, 0, "255", "255" },
		{ "S", 9, 2, 2, 0, "-300", "-300" },
		{ "F", 7, 8, 8, 0, "1.5E-3", "0.0015" },
		{ "X", JCoMetaData.TYPE_BYTE, 4, 4, 0, "0a0B", "0A0B0000" },
		{ "G", JCoMetaData.TYPE_STRING, 8, 8, 0, "a string & <more>", "a string & <more>" },
		{ "Y", JCoMetaData.TYPE_XSTRING, 8, 8, 0, "CAFE01", "CAFE01" },
		{ "A", JCoMetaData.TYPE_DECF16, 8, 8, 0, "-1.25", "-1.25" },
		{ "E", JCoMetaData.TYPE_DECF34, 16, 16, 0, "123456789012345678901234567890.1234",
			"123456789012345678901234567890.1234" },
	};

	private FunctionDataFixture() {
	}

	/** STREET CHAR 20, ZIP NUM 5, NO INT at their non-unicode and unicode offsets. */
	static DefaultRecordMetaData address() {
		// The add arguments are name, type, non-unicode length and offset, then unicode length and
		// offset. NO starts at 28 and 52, the next multiples of four after 25 and 50. That gives
		// records of 32 and 56 bytes.
		DefaultRecordMetaData md = (DefaultRecordMetaData) RT.createRecordMetaData("ZADDR");
		md.add("STREET", 0, 20, 0, 40, 0);
		md.add("ZIP", 6, 5, 20, 10, 40);
		md.add("NO", 8, 4, 28, 4, 52);
		md.lock();
		return md;
	}

	/** POS INT, TEXT CHAR 10, AMOUNT BCD 5.2, DAY DATE. */
	static DefaultRecordMetaData item() {
		// The fields lie back to back: DAY starts at 19 or 29 and is 8 or 16 long. That gives rows
		// of 27 and 45 bytes.
		DefaultRecordMetaData md = (DefaultRecordMetaData) RT.createRecordMetaData("ZITEM");
		md.add("POS", 8, 4, 0, 4, 0);
		md.add("TEXT", 0, 10, 4, 20, 4);
		// A field with decimals takes the longer add; AMOUNT keeps 2 decimals in its 5 BCD bytes.
		md.add("AMOUNT", 2, 5, 14, 5, 24, 2, null, null, null);
		md.add("DAY", 1, 8, 19, 16, 29);
		md.lock();
		return md;
	}

	/** AMT DECF16 and ADDR structure, with the flat view of a nested type-1 record. */
	static DefaultRecordMetaData type1Line() {
		DefaultRecordMetaData md = (DefaultRecordMetaData) RT.createRecordMetaData("ZTYPE1");
		md.add("AMT", JCoMetaData.TYPE_DECF16, 8, 0, 8, 0);
		md.add("ADDR", JCoMetaData.TYPE_STRUCTURE, 8, 8, address());
		// The flat view is built after ADDR is added, so it names nested fields as ADDR-STREET.
		md.type1MetaData = md.new Type1MetaData();
		md.type1MetaData.constructMetaData();
		md.lock();
		return md;
	}

	/** A deep line: NAME STRING, ADDR structure, ITEMS table, TAGS table of unnamed CHAR lines. */
	static DefaultRecordMetaData deepLine() {
		DefaultRecordMetaData tags = (DefaultRecordMetaData) RT.createRecordMetaData("ZTAGS");
		// A table line can hold a single unnamed field; TAGS rows are read and set by index 0.
		tags.add("", 0, 5, 0, 10, 0);
		tags.lock();
		DefaultRecordMetaData md = (DefaultRecordMetaData) RT.createRecordMetaData("ZDEEP");
		md.add("NAME", JCoMetaData.TYPE_STRING, 8, 0, 8, 0);
		md.add("ADDR", JCoMetaData.TYPE_STRUCTURE, 8, 8, address());
		md.add("ITEMS", JCoMetaData.TYPE_TABLE, 8, 8, item());
		md.add("TAGS", JCoMetaData.TYPE_TABLE, 8, 8, tags);
		md.lock();
		return md;
	}

	static JCoFunctionTemplate template() {
		DefaultListMetaData imp = (DefaultListMetaData) RT.createListMetaData("IMP");
		for (Object[] s : SCALARS)
			imp.add((String) s[0], (Integer) s[1], (Integer) s[2], (Integer) s[3], (Integer) s[4], null, null, 2, null, null);
		imp.add("ADDR", JCoMetaData.TYPE_STRUCTURE, address(), 2);
		// The quoted 'ABC' becomes DFLT's starting value ABC, but the parameter does not count as
		// set.
		imp.add("DFLT", 0, 3, 6, 0, "'ABC'", null, 3, null, null);
		imp.lock();
		DefaultListMetaData exp = (DefaultListMetaData) RT.createListMetaData("EXP");
		exp.add("RESULT", 0, 10, 20, 4);
		exp.lock();
		DefaultListMetaData tab = (DefaultListMetaData) RT.createListMetaData("TAB");
		tab.add("ITEMS", JCoMetaData.TYPE_TABLE, item(), 0);
		tab.lock();
		return RT.createFunctionTemplate("Z_ALL", imp, exp, null, tab, (AbapException[]) null, false);
	}

	/** Z_ALL from a repository built in code, with every import set and three item rows. */
	static JCoFunction filledFunction() throws Exception {
		// The template is put into a custom repository's cache, so getFunction builds Z_ALL from
		// the metadata above.
		CustomRepository repository = (CustomRepository) RT.createCustomRepository("FIXTURE");
		repository.addFunctionTemplateToCache(template());
		JCoFunction function = repository.getFunction("Z_ALL");
		DefaultParameterList imp = (DefaultParameterList) function.getImportParameterList();
		for (Object[] s : SCALARS)
			imp.setValue((String) s[0], (String) s[5]);
		DefaultStructure addr = imp.getStructure(imp.metaData.indexOf("ADDR"));
		addr.setValue("STREET", "Main Street");
		// ZIP reads back as 01234, zero-padded to its five digits.
		addr.setValue("ZIP", "1234");
		// NO is set by its position in ZADDR.
		addr.setValue(2, 17);
		DefaultTable items = ((DefaultParameterList) function.getTableParameterList()).getTable(0);
		// Row n holds POS n, TEXT "row n", AMOUNT n.25 and DAY 2024010n, so row 2 gives 2|row
		// 2|2.25|20240102.
		for (int row = 1; row <= 3; row++) {
			items.appendRow();
			items.setValue(0, row);
			items.setValue(1, "row " + row);
			items.setValue(2, row + ".25");
			items.setValue(3, "2024010" + row);
		}
		return function;
	}

	/** Z_ALL's deep counterpart: two rows of ZDEEP with strings, structures and nested tables. */
	static DefaultTable deepTable() {
		DefaultTable deep = new DefaultTable(deepLine());
		// Row r gets r + 1 item rows and one tag, so the rows differ in nested table size. Row 1's
		// NAME is empty.
		for (int r = 0; r < 2; r++) {
			deep.appendRow();
			deep.setValue("NAME", r == 0 ? "<Zoë & \"Co\">" : "");
			deep.getStructure(1).setValue("STREET", "Street " + r);
			deep.getStructure(1).setValue(2, r);
			DefaultTable items = deep.getTable(2);
			for (int i = 0; i <= r; i++) {
				items.appendRow();
				items.setValue(0, i);
				items.setValue(1, "item " + i);
			}
			deep.getTable(3).appendRow();
			deep.getTable(3).setValue(0, "tag" + r);
		}
		return deep;
	}

	/** Every field of a record, nested records and all table rows included, as text. */
	static String dump(AbstractRecord record) {
		StringBuilder sb = new StringBuilder();
		// A record of type 4 is dumped row by row; any other record is dumped once.
		int rows = record.recType == 4 ? record.numRows : 1;
		// The row pointer is set directly and restored afterwards, so a dump leaves the table's
		// current row unchanged.
		int saved = record.row;
		for (int r = 0; r < rows; r++) {
			record.row = r;
			sb.append('[');
			for (int i = 0; i < record.getFieldCount(); i++) {
				Object value = record.getValue(i);
				// Nested structures and tables are dumped recursively inside their own brackets.
				sb.append(value instanceof AbstractRecord ? dump((AbstractRecord) value) : record.getString(i)).append('|');
			}
			sb.append(']');
		}
		record.row = saved;
		return sb.toString();
	}
}
