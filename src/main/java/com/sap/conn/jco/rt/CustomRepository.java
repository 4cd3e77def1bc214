/*
 * A repository whose cache can be filled by hand with function templates and record metadata, and
 * which queries a backend only once a destination is set. setDestination accepts only an
 * InternalDestination and sets it at most once. It opens and releases a client so that connection
 * errors surface at once, and it rejects a system reporting version 0, clearing the destination on
 * either failure. The destination also gates setQueryMode and the two query methods, which return
 * null while it is unset.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;

public class CustomRepository extends AbapRepository implements JCoCustomRepository {
  
  protected CustomRepository(String name) {
    super(name);
  }
  
  public void addFunctionTemplateToCache(JCoFunctionTemplate meta) {
    addFunctionTemplate(meta);
  }
  
  public void addRecordMetaDataToCache(JCoRecordMetaData meta) {
    addRecordMetaData(meta);
  }
  
  /*
   * @throws JCoRuntimeException
   */
  public void setDestination(JCoDestination abapDestination) throws JCoException, JCoRuntimeException {
    // The destination can be set only once; a second call throws even if it passes the same
    // destination.
    if (destination != null)
      throw new JCoRuntimeException(136,"JCO_ERROR_ILLEGAL_STATE", "Repository destination is already set. The repository destination can not be changed");
    if (abapDestination != null && (abapDestination instanceof InternalDestination)) {
      destination = (InternalDestination)abapDestination;
      //try to get a connection for proper exception handling
      ClientConnection client = null;
      try {
          client = ConnectionManager.getConnectionManager().getClient(destination, true);
      } 
      catch (JCoException ex) {
          // Clearing before rethrowing leaves the repository without a destination, so
          // setDestination can be called again.
          destination = null;
          throw ex;
      }
      finally {
        if (client != null) ConnectionManager.getConnectionManager().releaseClient(client);
      }
      // Version 0 is rejected, like a failed connection, and versions above 463 enable unicode
      // layout info.
      int version = getVersion();
      if (version == 0) {
        destination = null;
        throw new JCoRuntimeException(131,"JCO_ERROR_ILLEGAL_ARGUMENT", "Only destinations to an ABAP instance are allowed. The specified system has the version 0");
      }
      containsUnicodeInfo = version > 463;
      return;
    }
    throw new JCoRuntimeException(131,"JCO_ERROR_ILLEGAL_ARGUMENT", (abapDestination == null ? 
       "Destination equals null is not allowed." : "Only JCoDestintations created by JCo are supported. Use JCoDestinationManager,getDestination()."));
  }

  public void setQueryMode(QueryMode queryMode) {
    if (destination == null) {
      throw new JCoRuntimeException(136,"JCO_ERROR_ILLEGAL_STATE", "Destination is not defined yet. Use setDestination() before.");
    }
    // NON_UNICODE_LAYOUT_ONLY turns the unicode layout info off whatever the version.
    // ALL_AVAILABLE_LAYOUTS recomputes it with the same 463 threshold that setDestination uses.
    switch (queryMode) {
      case ALL_AVAILABLE_LAYOUTS:
        containsUnicodeInfo = getVersion() > 463;
        break;
      case NON_UNICODE_LAYOUT_ONLY:
        containsUnicodeInfo = false;
        break;
    }
  }
  
  /**
   * With no destination this returns null instead of delegating to the superclass query.
   */
  protected JCoFunctionTemplate queryFunctionTemplateWithRetry(String function_name) throws JCoException {
    if (destination != null)
      return super.queryFunctionTemplateWithRetry(function_name);
    else
      return null;
  }
  
  protected JCoRecordMetaData queryRecordMetaDataWithRetry(String structure_name) throws JCoException {
    if (destination != null)
      return super.queryRecordMetaDataWithRetry(structure_name);
    else
      return null;
  }
}
