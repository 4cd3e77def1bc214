package com.sap.conn.jco;

/**
 * Additional metadata of a field.
 */
public interface JCoExtendedFieldMetaData {
}
