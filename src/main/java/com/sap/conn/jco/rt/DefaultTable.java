package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTable;

import java.util.Arrays;

public class DefaultTable extends AbstractRecord implements JCoTable {

	static final long serialVersionUID = 3000120080918L;

	/**
	 * Per-row opcode bytes use these values. Delta codes pack the operation into the top 3 bits
	 * (OP_OPCODE_MASK, shifted by OP_SHIFT) and a value of up to 29 bits below it.
	 */
	protected static final byte OP_NOOP = 0x00;
	protected static final byte OP_APPEND = 0x01;
	protected static final byte OP_INSERT = 0x02;
	protected static final byte OP_DELETE = 0x03;
	protected static final byte OP_UPDATE = 0x04;
	protected static final byte OP_CLEAR  = 0x05;

	protected static final int OP_SHIFT = 29;
	protected static final int OP_OPCODE_MASK = 0xE0000000;
	protected static final int OP_VALUE_MASK = 0x1FFFFFFF;

	/**
	 * An increment of zero or less selects proportional growth. num_init_rows counts rows already
	 * prepared and may exceed numRows.
	 */
	private int row_capacity_increment = 0;
	private int row_capacity = 0;
	private int num_init_rows = 0;
	private char[] template_data = null;
	private Object[] template_odata = null;

	protected DefaultTable(JCoRecordMetaData metaData) {
		super(4, metaData);
	}

	protected DefaultTable(DefaultTable value) {
		super(4, value.getRecordMetaData());
		copyContent(value);
	}

	/**
	 * Builds a one-row table holding the structure's raw content.
	 */
	protected DefaultTable(DefaultStructure value) {
		this(value.getRecordMetaData());
		appendRow();
		copyRaw(value);
	}

	public DefaultRecordMetaData getRecordMetaData() {
		return (DefaultRecordMetaData)metaData;
	}

	/**
	 * The increment is set before super.copyContent runs. Rows up to src.numRows count as
	 * prepared. Template arrays are cloned, not shared with the source.
	 */
	protected void copyContent(DefaultTable src) {
		row_capacity_increment = src.row_capacity_increment;
		super.copyContent(src);
		row_capacity = src.row_capacity;
		num_init_rows = src.numRows;
		if (src.template_data != null)
			template_data = src.rowLength > 0 ? src.template_data.clone() : JCoRuntime.EMPTY_CHAR_ARRAY;
		if (src.template_odata != null)
			template_odata = src.metaData.numOdata > 0 ? src.template_odata.clone() : JCoRuntime.EMPTY_OBJ_ARRAY;
	}

	protected static void copyRaw(DefaultStructure src, DefaultTable dest) {
		dest.copyRaw(src);
	}

	/**
	 * Saves and restores dest.row because the instance copy writes at the current row.
	 */
	protected static void copyRaw(DefaultTable src, int srcrow, DefaultTable dest, int destrow) {
		if (srcrow < 0 || srcrow >= src.numRows || destrow < 0 || destrow >= dest.numRows)
			throw new IllegalArgumentException("Illegal row number in source or destination table.");
		int save_destrow = dest.row;
		dest.row = destrow;
		dest.copyRaw(src, srcrow);
		dest.row = save_destrow;
	}

	protected void copyRaw(DefaultStructure src) {
		copyRaw(src, 0);
	}

	/**
	 * Copies rowLength chars from the source's row array for tables, or from its flat data for
	 * structures. Nested records and byte arrays are cloned so the two records don't share mutable
	 * values; other objects are shared. The target row is then marked modified.
	 */
	private void copyRaw(AbstractRecord src, int srcrow) {

		int ioffset = this.metaData.boffset[0];
		int src_ioffset = src.metaData.boffset[0];

		if (src.rowLength > 0)
			System.arraycopy(
				src.recType == 4 ? src.tableDataRows[srcrow] : src.data,
				src_ioffset,
				this.recType == 4 ? this.tableDataRows[this.row] : data,
				ioffset,
				rowLength);

		if (src.metaData.numOdata > 0) {
			int src_offset = srcrow * src.metaData.numOdata;
			for (int i = 0; i < src.metaData.numOdata; i++) {
				Object o = src.odata[i + src_offset];
				if (o != null) {
					if (o instanceof JCoRecord)
						o = ((AbstractRecord)o).clone();
					else if (o instanceof byte[]) {
						o = ((byte[])o).clone();
					}
				}
				this.odata[this.row * this.metaData.numOdata + i] = o;
			}
		}

		setModified(row);
	}

	/**
	 * Appends required_rows rows to the arrays holding obsevered data, out-of band data and delta codes.
	 * Additionally, initializes the field flags of the appended rows.
	 * Extra rows initialization depends on single row capacity (rowLength, odata) of the table that are set
	 * during the rows preparation ( this.tableDataRows[irow](as this.data), this.odata[irow*metaData.numOdata+i]
	 * for AbstractRecord.tableDataRows==null only) in the call to this.initializeRow(irow).
	 * In order to reduce memory overhead whole table set into the required_rows rows once ensureBufferCapacity
	 * is called firstly with required_rows. At this time field flags are set as well.
	 * Next calls to ensureBufferCapacity(int) method with smaller values of the required_rows parameter,
	 * have almost no effect.
	 * Note:	Number Of Rows, Row Index, Delta Codes remain untouched.
	 *
	 * @param required_rows Number of table rows that must be available
	 */
	public void ensureBufferCapacity(int required_rows) {
		// Returns at once for zero or negative requests and for requests already covered by
		// prepared rows.
		if (required_rows <= 0)
			return;
		if (num_init_rows >= required_rows)
			return; // noop- allocated and prepaired from previous run
		int old_row_capacity = row_capacity;
		// The first allocation is at least 2 rows. Later growth is 1.2x + 10 (10 -> 22, 100 ->
		// 130), or capacity + increment + 1. The result is never below required_rows.
		if (row_capacity < required_rows) {
			if (row_capacity == 0)
				row_capacity = Math.max(required_rows, 2);
			else {
				if (row_capacity_increment <= 0)
					row_capacity = (int)(row_capacity * 1.2d + 10);
				else
					row_capacity += row_capacity_increment + 1;
				row_capacity = Math.max(required_rows, row_capacity);
			}
			Object[] old_odata = this.odata;
			char[][] old_tableDataRows = this.tableDataRows;
			byte[] old_opcode = this.opcode;
			if (this.metaData.numFields > 0)
				this.rowLength =
					this.metaData.boffset[this.metaData.numFields - 1] + this.metaData.blength[this.metaData.numFields - 1];
			// If an Error such as OutOfMemoryError occurs, the old arrays and capacity are
			// restored before rethrowing.
			try {
				int capacity = row_capacity * this.metaData.numOdata;
				if (this.odata == null || this.odata.length < capacity) {
					this.odata = new Object[capacity];
					if (old_odata != null && old_odata.length > 0)
						System.arraycopy(old_odata, 0, this.odata, 0, old_odata.length);
				}
				if (this.rowLength > 0
					&& (this.tableDataRows == null || this.tableDataRows.length < row_capacity)) {
					this.tableDataRows = new char[row_capacity][];
					if (old_tableDataRows != null && old_tableDataRows.length > 0)
						System.arraycopy(old_tableDataRows, 0, this.tableDataRows, 0, old_tableDataRows.length);
				}
				if (this.opcode == null || this.opcode.length < row_capacity) {
					this.opcode = new byte[row_capacity];
					if (old_opcode != null)
						System.arraycopy(old_opcode, 0, this.opcode, 0, old_opcode.length);
				}
			} catch (Error error) {
				if (old_odata != null)
					this.odata = old_odata;
				if (old_tableDataRows != null)
					this.tableDataRows = old_tableDataRows;
				if (this.opcode == null)
					this.opcode = old_opcode;
				row_capacity = old_row_capacity;
				throw error;
			}
		}

		// Only rows beyond the prepared ones are initialized, so spare rows stay ready for later
		// appends.
		for (int irow = num_init_rows; irow < required_rows; irow++)
			initializeRow(irow);

		num_init_rows = required_rows;
	}

	/**
	 * Prepares buffers for the current row count, then grows flags to one byte per field, keeping
	 * the existing values.
	 */
	@Override
	protected void ensureBufferCapacity() {
		ensureBufferCapacity(numRows);

		if (flags.length < metaData.numFields) {
			byte newFlags[] = new byte[metaData.numFields];
			if (flags.length > 0)
				System.arraycopy(flags, 0, newFlags, 0, flags.length);
			flags = newFlags;
		}
	}

	/**
	 * initialize the specified row.
	 * Allocates a space to hold row data and prepaires its out-of-band cupabilities.
	 * the method initializes only specified empty row (row==irow). Row count, row index and
	 * old buffer capacity should be arranged by the caller.
	 *
	 * @param irow row to initialize
	 */
	@Override
	protected void initializeRow(int irow) {
		// add data rows
		if (this.template_data == null) {
			// The first row goes through the base initialization and becomes the template. Type
			// 17/99 records and type 30 byte arrays are copied into the template; type 29 objects
			// are kept by reference.
			if (this.rowLength > 0)
				this.tableDataRows[irow] = new char[this.rowLength];
			super.initializeRow(irow);
			this.template_data = this.rowLength > 0 ? this.tableDataRows[irow].clone() : JCoRuntime.EMPTY_CHAR_ARRAY;
			if (this.metaData.numOdata > 0) {
				this.template_odata = new Object[this.metaData.numOdata];
				for (int ifield = 0; ifield < this.metaData.numFields; ifield++) {
					int itype = metaData.type[ifield];
					int idx = this.metaData.oindex[ifield];
					if (idx > -1) {
						Object template = this.odata[irow * this.metaData.numOdata + this.metaData.oindex[ifield]];
						if (template != null) {
							if ((itype == JCoMetaData.TYPE_STRUCTURE || itype == JCoMetaData.TYPE_TABLE) && template instanceof JCoRecord)
								this.template_odata[this.metaData.oindex[ifield]] = ((AbstractRecord)template).clone();
							else if (itype == JCoMetaData.TYPE_XSTRING && template instanceof byte[])
								this.template_odata[this.metaData.oindex[ifield]] = ((byte[])template).clone();
							else if (itype == JCoMetaData.TYPE_STRING)
								this.template_odata[this.metaData.oindex[ifield]] = template;
						}
					}
				}
			}
		}
		else {
			// Later rows are cloned from the template, skipping the base initialization. Records
			// and byte arrays get fresh copies per row; type 29 objects are shared.
			if (this.rowLength > 0)
				this.tableDataRows[irow] = this.template_data.clone();
			if (this.metaData.numOdata > 0) {
				for (int ifield = 0; ifield < this.metaData.numFields; ifield++) {
					int itype = metaData.type[ifield];
					int idx = this.metaData.oindex[ifield];
					if (idx > -1) {
						Object template = this.template_odata[this.metaData.oindex[ifield]];
						if (template != null) {
							if ((itype == JCoMetaData.TYPE_STRUCTURE || itype == JCoMetaData.TYPE_TABLE) && template instanceof JCoRecord)
								this.odata[irow * this.metaData.numOdata + this.metaData.oindex[ifield]] = ((AbstractRecord)template).clone();
							else if (itype == JCoMetaData.TYPE_XSTRING && template instanceof byte[])
								this.odata[irow * this.metaData.numOdata + this.metaData.oindex[ifield]] = ((byte[])template).clone();
							else if (itype == JCoMetaData.TYPE_STRING)
								this.odata[irow * this.metaData.numOdata + this.metaData.oindex[ifield]] = template;
						}
					}
				}
			}
		}
	}

	/**
	 * Resize the arrays holding obsevered data, out-of band data and delta codes to the number of rows if required.
	 * This method can be used to conseve memory.
	 *
	 */
	public void trimToRows() {
		// Arrays shrink only when they are longer than numRows needs, which drops spare prepared
		// rows, so only numRows rows count as prepared afterwards. If an Error occurs, every
		// replaced array is put back.
		char[][] old_tableDataRows = null;
		Object[] old_odata = null;
		byte[] old_opcode = null;
		int capacity = numRows * metaData.numOdata;
		if (tableDataRows != null && tableDataRows.length > numRows)
			old_tableDataRows = tableDataRows;
		if (odata != null && odata.length > capacity)
			old_odata = odata;
		if (opcode != null && opcode.length > numRows)
			old_opcode = opcode;
		try {
			if(old_tableDataRows != null) {
				tableDataRows = new char[numRows][];
				System.arraycopy(old_tableDataRows, 0, tableDataRows, 0, numRows);
			}
			if(old_odata != null) {
				odata = new Object[capacity];
				System.arraycopy(old_odata, 0, odata, 0, capacity);
			}
			if(old_opcode != null) {
				opcode = new byte[numRows];
				System.arraycopy(old_opcode, 0, opcode, 0, numRows);
			}
			row_capacity = numRows;
			num_init_rows = numRows;
		}
		catch (Error error) {
			if (old_tableDataRows != null)
				tableDataRows = old_tableDataRows;
			if (old_odata != null)
				odata = old_odata;
			if (old_opcode != null)
				opcode = old_opcode;
			throw error;
		}
	}

	/**
	 * Only an unchanged row becomes OP_UPDATE, so appended or inserted rows keep their opcode.
	 */
	@Override
	protected void setModified(int row) {
		super.setModified(row);
		if(opcode[row] == OP_NOOP)
			opcode[row] = OP_UPDATE;
	}

	/**
	 * Calls the base setModified(0), not the override, so no row opcode changes. Consecutive
	 * appends merge: APPEND 2 then APPEND 3 leaves one code with value 5. Any other operation adds
	 * a new entry, growing the array by one.
	 */
	protected void appendDelta(byte dmOperation, int opvalue) {

		super.setModified(0);
		if (dmOperation == OP_APPEND && delta != null && delta.length > 0) {
			int old_code = delta[delta.length - 1];
			byte old_opcode = (byte)((old_code & OP_OPCODE_MASK) >> OP_SHIFT);
			if (old_opcode == OP_APPEND) {
				opvalue += (old_code & OP_VALUE_MASK);
				delta[delta.length - 1] = (dmOperation << OP_SHIFT) | (opvalue & OP_VALUE_MASK);
				return;
			}
		}
		int[] old_delta = delta;
		delta = new int[(old_delta != null ? old_delta.length : 0) + 1];
		if (old_delta != null)
			System.arraycopy(old_delta, 0, delta, 0, old_delta.length);
		delta[delta.length - 1] = (dmOperation << OP_SHIFT) | (opvalue & OP_VALUE_MASK);
	}
	/**
	 * Copies all rows of the specified record into the current table.
	 *
	 * @param source Source record
	 */
	public int copyFrom(AbstractRecord source) {
		// Rows added by the copy are marked OP_APPEND and logged as one append of source.numRows.
		int old_numRows = numRows;
		int n = super.copyFrom(source);
		appendDelta(OP_APPEND, source.numRows);
		for (int i = old_numRows; i < numRows; i++)
			opcode[i] = OP_APPEND;
		return n;
	}

	/**
	 * Check whether the table is empty, i.e. has no rows.
	 *
	 * @return <code>true</code> if the table is empty, <code>false</code> otherwise.
	 */
	public final boolean isEmpty() {
		return numRows == 0;
	}

	/**
	 * Check whether the table is positioned on first row.
	 *
	 * @return <code>true</code> if it is positioned on first row, <code>false</code> otherwise.
	 */
	public final boolean isFirstRow() {
		return numRows > 0 && row == 0;
	}

	/**
	 * Check whether the table is positioned on last row.
	 *
	 * @return <code>true</code> if it is positioned on last row, <code>false</code> otherwise.
	 */
	public final boolean isLastRow() {
		return numRows > 0 && row == numRows - 1;
	}

	/**
	 * Returns the number of rows in the table.
	 *
	 * @return The number of rows in the table
	 */
	public final int getNumRows() {
		return numRows;
	}

	/**
	 * Returns the number of columns in the table.
	 *
	 * @return The number of columns in the table
	 */
	public final int getNumColumns() {
		return metaData.numFields;
	}

	/**
	 * Removes all rows of the underlying table.
	 * The current number of rows becomes zero, the table row pointer
	 * is set to the first row (which doesn't exist).
	 */
	@Override
	public void clear() {
		// Row capacity is kept. num_init_rows is reset so rows are rebuilt from the template when
		// next needed.
		if (numRows == 0)
			return;
		if (tableDataRows != null)
			Arrays.fill(tableDataRows, null);
		Arrays.fill(odata, null);
		Arrays.fill(opcode, OP_NOOP);
		num_init_rows = 0;
		numRows = 0;
		row = 0;
		appendDelta(OP_CLEAR, numRows);
	}

	/**
	 * Deletes all rows in the underlying table.
	 * The current number of rows becomes zero, the table row pointer
	 * is set to the first row (which doesn't exist).
	 */
	public void deleteAllRows() {
		clear();
	}

	/**
	 * Moves the table row pointer to the first row. If the table is empty, this is a noop.
	 */
	public final void firstRow() {
		row = 0;
	}

	/**
	 * Moves to last row in the underlying table. If the table is empty, this is noop.
	 */
	public final void lastRow() {
		row = numRows <= 0 ? 0 : numRows - 1;
	}

	/**
	 * Moves table row pointer to the next row.
	 * Indicates whether the resulting row is valid.
	 * <br>
	 * Note: If the table is empty, the returned value is always <code>false</code>.
	 *
	 * @return <code>true</code> if the new current row is valid, <code>false</code> otherwise
	 */
	public final boolean nextRow() {
		// The pointer never moves past the last row, and stays at 0 in an empty table. Returns false
		// once the move would go past it.
		boolean valid = ++row < numRows;
		if (row >= numRows)
			row = numRows > 0 ? numRows - 1 : 0;
		return valid;
	}

	/**
	 * Moves table row pointer to previous row. Indicates whether the resulting row is valid.
	 * <br>
	 * Note: If the table is empty, the current row is zero and the return value
	 * is always <code>false</code>.
	 *
	 * @return <code>true</code> if the new current row is valid, <code>false</code> otherwise
	 */
	public final boolean previousRow() {
		boolean valid = --row >= 0;
		if (row < 0)
			row = 0;
		return valid;
	}

	/**
	 * Returns the index of the current row in the table. It's between zero and {@link #getNumRows()} - 1.
	 *
	 * @return Row index of the current row in the table
	 */
	public final int getRow() {
		return row;
	}

	/**
	 * Sets the current row to the specified number (between zero and {@link #getNumRows()} - 1).
	 * If the specified number is smaller than 0 it is set to 0 (default position).
	 * If the specified number is greater than {@link #getNumRows()} or equals to {@link #getNumRows()}
	 * it is set to {@link #getNumRows()} - 1 or 0.
	 *
	 * @param pos Row number to be set as current one
	 */
	public void setRow(int pos) {
		row = pos;
		if (row < 0)
			row = 0;
		else if (row >= numRows)
			row = numRows > 0 ? numRows - 1 : 0;
	}

	/**
	 * Adds an empty row at the end of this table and moves the row pointer to it.
	 */
	public void appendRow() {
		appendRows(1);
	}

	/**
	 * The pointer moves to the first new row. Each new row gets OP_APPEND, and one delta entry
	 * covers all of them.
	 */
	public void appendRows(int rowCount) {

		if (rowCount < 1)
			return;
		int old_numRows = numRows;
		// move row pointer to the first appended row
		row = numRows;
		ensureBufferCapacity(numRows + rowCount);
		numRows += rowCount;
		for (int irow = numRows; irow >= old_numRows; irow--) {
			if (irow < numRows) {
				opcode[irow] = OP_APPEND;
			}
		}

		appendDelta(OP_APPEND, rowCount);
	}

	/**
	 * Adds an empty row in the underlying table at the
	 * specified position (between zero and {@link #getNumRows()}) and moves the
	 * row pointer to it.
	 *
	 * @param pos Row number where the new row is to be inserted
	 */
	public void insertRow(int pos) {
		// The mode is chosen before clamping, so any pos at or beyond numRows is an append and a
		// negative pos inserts at 0.
		byte mode = pos >= numRows ? OP_APPEND : OP_INSERT;
		pos = Math.min(Math.max(pos, 0), numRows);
		ensureBufferCapacity(this.numRows + 1);
		this.row = pos;
		if (pos < this.numRows) {

			// The spare row at index numRows, prepared by ensureBufferCapacity, is reused as the
			// new empty row after the following rows shift down by one.
			char[] initial_row_data = null;
			Object[] initial_row_odata = null;

			if (this.rowLength > 0)
				initial_row_data = this.tableDataRows[this.numRows];

			if (this.metaData.numOdata > 0) {
				initial_row_odata = new Object[this.metaData.numOdata];
				System.arraycopy(
					this.odata,
					this.numRows * this.metaData.numOdata,
					initial_row_odata,
					0,
					this.metaData.numOdata);
			}

			// shift rows of underlying table
			for (int irow = this.numRows; irow > pos; irow--) {
				if (this.rowLength > 0)
					this.tableDataRows[irow] = this.tableDataRows[irow - 1];
				if (this.metaData.numOdata > 0) {
					System.arraycopy(
						this.odata,
						(irow - 1) * this.metaData.numOdata,
						this.odata,
						irow * this.metaData.numOdata,
						this.metaData.numOdata);
				}
				opcode[irow] = opcode[irow - 1];
			}

			if (this.rowLength > 0)
				this.tableDataRows[pos] = initial_row_data;
			if (this.metaData.numOdata > 0) {
				System.arraycopy(
					initial_row_odata,
					0,
					this.odata,
					pos * this.metaData.numOdata,
					this.metaData.numOdata);
			}
		}
		this.numRows++;
		// An append delta carries the count 1; an insert delta carries the position.
		if (mode == OP_APPEND) {
			opcode[pos] = OP_APPEND;
			appendDelta(OP_APPEND, 1);
		} else {
			opcode[pos] = OP_INSERT;
			appendDelta(OP_INSERT, pos);
		}
	}

	/**
	 * Deletes the current row.
	 */
	public void deleteRow() {
		deleteRow(row);
	}

	/**
	 * Deletes the row the specified row from the underlying table (between zero and
	 * {@link #getNumRows()}).
	 *
	 * @param pos Number of the row that is to be deleted
	 */
	public void deleteRow(int pos) {
		if (pos < 0 || pos >= numRows)
			return;
		// Shifts every prepared row after pos up by one, spares past numRows included, then frees
		// the last prepared slot.
		for (int i = pos + 1; i < num_init_rows; i++) {
			if (rowLength > 0)
				tableDataRows[i - 1] = tableDataRows[i];
			if (metaData.numOdata > 0)
				System.arraycopy(odata, i * metaData.numOdata, odata, (i - 1) * metaData.numOdata, metaData.numOdata);
			opcode[i-1] = opcode[i];
		}
		appendDelta(OP_DELETE, pos);
		num_init_rows--;
		numRows--;
		row = Math.max(Math.min(row, numRows - 1), 0);
		// release the last unused row to garbage collector
		if (rowLength > 0)
			tableDataRows[num_init_rows] = null;
		if (metaData.numOdata > 0) {
			for (int i = 0; i < metaData.numOdata; i++)
				odata[i + num_init_rows * metaData.numOdata] = null;
		}
	}

	/**
	 * Returns a {@link com.sap.conn.jco.JCoRecordFieldIterator} that points to the first
	 * {@link com.sap.conn.jco.JCoRecordField} of the <code>JCoTable</code> and provides sequential access to all
	 * fields in the <code>JCoTable</code>.
	 *
	 * @return an {@link com.sap.conn.jco.JCoRecordFieldIterator} for the <code>JCoTable</code>
	 */
	public JCoRecordFieldIterator getRecordFieldIterator() {
		return new DefaultRecordFieldIterator(this);
	}

	@Override
	public boolean isInitialized(int index) {
		return modified;
	}
}
