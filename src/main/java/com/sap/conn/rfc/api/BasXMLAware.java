package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.BasXMLWriter;

import java.io.IOException;

/**
 * A parameter that can write itself in the bASXML form.
 */
public interface BasXMLAware {

  /**
   * Writes this parameter to the given writer; I/O failures reach the caller.
   */
  void writebASXML(BasXMLWriter writer) throws IOException;

  AbstractRecord getParameterRecord();
}
