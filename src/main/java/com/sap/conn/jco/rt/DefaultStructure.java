/*
 * Holds a structure record and sets bit 1 in every field flag when it is built. When the metadata
 * reports a nested type-1 structure, it also keeps a Type1Record. That buffer holds the char data
 * of this structure and all its substructures as one flat run in field order. nested2Flat fills
 * the buffer from the nested records, and flat2Nested writes it back and clears bit 1 on the
 * fields it visits. copyContent gives the copy a separate buffer.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;

import java.io.Serializable;

public class DefaultStructure extends AbstractRecord implements JCoStructure {

	static final long serialVersionUID = 3000120080918L;

	// extra buffer to keep nested structure tostring type-1 records data
	protected Type1Record type1Record = null;

	DefaultStructure(JCoRecordMetaData metaData) {
		super(2, metaData);
		if (metaData.isNestedType1Structure())
			type1Record = new Type1Record();

		for (int i = 0; i < this.metaData.numFields; i++) {
			flags[i] |= 1;
		}
	}

	public DefaultRecordMetaData getRecordMetaData() {
		return (DefaultRecordMetaData)metaData;
	}

	/**
	 * The type-1 buffer is copied into a new one of this structure rather than shared. If the
	 * source has none, the current buffer is kept.
	 */
	protected void copyContent(DefaultStructure src) {
		super.copyContent(src);
		if (src.type1Record != null) {
			type1Record = new Type1Record();
			type1Record.copy(src.type1Record);
		}
	}

	public JCoRecordFieldIterator getRecordFieldIterator() {
		return new DefaultRecordFieldIterator(this);
	}

	/**
	 * The constructor reads the enclosing structure's metadata, so a Type1Record can only be
	 * created from a structure whose metadata is a DefaultRecordMetaData.
	 */
	protected class Type1Record implements Cloneable, Serializable{

		static final long serialVersionUID = 3000120080918L;

		protected char[] type1Data = JCoRuntime.EMPTY_CHAR_ARRAY;
		protected int type1RowLength = 0;

		protected DefaultRecordMetaData.Type1MetaData type1MetaData;

		protected Type1Record() {
			this.type1MetaData = ((DefaultRecordMetaData)metaData).type1MetaData;
		}

		@Override
		public Object clone() {
			try {
				// performs a bitwise copy
				Type1Record obj = (Type1Record)super.clone();
				// aditionally copies row data into a buffer of its own
				obj.type1Data = JCoRuntime.EMPTY_CHAR_ARRAY;
				obj.copy(this);
				return obj;
			}
			catch (CloneNotSupportedException ex) {
				return null;
			}
		}

		/**
		 * A null template does nothing. Only the template's used length is copied, so chars beyond
		 * that length in this buffer are left as they were.
		 */
		protected void copy(Type1Record type1TemplateRecord) {
			if (type1TemplateRecord == null)
				return;
			ensureCapacity(type1TemplateRecord.type1RowLength);
			this.type1RowLength = type1TemplateRecord.type1RowLength;
			System.arraycopy(type1TemplateRecord.type1Data, 0, this.type1Data, 0, type1RowLength);
		}

		private void ensureCapacity(int capacity) {
			if (type1Data.length < capacity) {
				char[] old_data = type1Data;
				type1Data = new char[capacity];
				System.arraycopy(old_data, 0, type1Data, 0, old_data.length);
			}
		}

		protected void ensureBufferCapacity() {
			// The row length is derived only while it is still zero: it is the offset of the last
			// type-1 field plus that field's length. For example, an offset of 40 and a length of
			// 10 give 50.
			if (type1RowLength == 0 && type1MetaData.type1NumFields > 0)
				type1RowLength =
					type1MetaData.type1BOffset[type1MetaData.type1NumFields - 1]
						+ type1MetaData.type1BLnegth[type1MetaData.type1NumFields - 1];

			if (type1Data.length < type1RowLength) {
				char[] old_data = type1Data;
				type1Data = new char[type1RowLength];
				System.arraycopy(old_data, 0, type1Data, 0, old_data.length);
			}
		}

		protected void initialize() {
			initializeRow(0);
			nested2Flat();
		}

		/**
		* Fast copying of the structure field data who belongs to any sub-structure
		* to the type1Data array. The type1Data array is used in tostring() conversions.
		*/
		protected void nested2Flat() {
			ensureBufferCapacity();
			nested2Flat(DefaultStructure.this, 0);
		}

		/**
		 * Runs of consecutive non-structure fields are copied with one arraycopy each, from the
		 * offset of the first field in the run to the end of the last. Each structure field
		 * recurses with the running offset. For example, fields A(0,4) and B(4,6) followed by
		 * structure S copy 10 chars, and then S's own fields follow. The method returns the offset
		 * just past the last char written.
		 */
		private final int nested2Flat(DefaultStructure record, int dataOffset) {

			int i = 0;
			int lastCopyIndex = 0;
			for (; i < record.metaData.numFields; i++) {
				if (record.metaData.type[i] == JCoMetaData.TYPE_STRUCTURE) {
					if (i > lastCopyIndex) {
						int startOffset = record.metaData.boffset[lastCopyIndex];
						int dataLength =
							(record.metaData.boffset[i - 1] + record.metaData.blength[i - 1]) - startOffset;
						System.arraycopy(record.data, startOffset, type1Data, dataOffset, dataLength);
						dataOffset += dataLength;
					}
					lastCopyIndex = i + 1;
					dataOffset = nested2Flat(record.getStructure(i), dataOffset);
				}
			}
			// When the loop ends, i equals numFields, so this copies the run of fields after the
			// last structure, or the whole record if it has no structure fields.
			if (i > lastCopyIndex) {
				int startOffset = record.metaData.boffset[lastCopyIndex];
				int dataLength = (record.metaData.boffset[i - 1] + record.metaData.blength[i - 1]) - startOffset;
				System.arraycopy(record.data, startOffset, type1Data, dataOffset, dataLength);
				dataOffset += dataLength;
			}
			return dataOffset;
		}

		protected void flat2Nested() {
			flat2Nested(DefaultStructure.this, 0);
		}

		private final int flat2Nested(DefaultStructure record, int dataOffset) {

			int i = 0;
			int lastCopyIndex = 0;
			for (; i < record.metaData.numFields; i++) {
				if (record.metaData.type[i] == JCoMetaData.TYPE_STRUCTURE) {
					if (i > lastCopyIndex) {
						int startOffset = record.metaData.boffset[lastCopyIndex];
						int dataLength =
							(record.metaData.boffset[i - 1] + record.metaData.blength[i - 1]) - startOffset;
						System.arraycopy(type1Data, dataOffset, record.data, startOffset, dataLength);
						dataOffset += dataLength;
					}
					lastCopyIndex = i + 1;
					dataOffset = flat2Nested(record.getStructure(i), dataOffset);
				}
				// Bit 1 is cleared on every field, structure fields included.
				record.flags[i] &= ~1;
			}
			if (i > lastCopyIndex) {
				int startOffset = record.metaData.boffset[lastCopyIndex];
				int dataLength = (record.metaData.boffset[i - 1] + record.metaData.blength[i - 1]) - startOffset;
				System.arraycopy(type1Data, dataOffset, record.data, startOffset, dataLength);
				dataOffset += dataLength;
			}
			return dataOffset;
		}

		protected void cleanup() {
			// Resetting the length to zero makes the next ensureBufferCapacity derive it again
			// from the metadata.
			this.type1RowLength = 0;
			this.type1Data = JCoRuntime.EMPTY_CHAR_ARRAY;
		}

	}

}
