/*
 * Abstract runtime that the static entry points of the API forward to through getRuntime. A
 * subclass registers itself with setRuntime and implements the destination manager, call
 * sequences, trace, metadata and repository factories, properties and monitors. JCo,
 * JCoDestinationManager and JCoContext only delegate to it.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.rt.JCoRuntimeFactory;

import java.util.List;

/**
 * The runtime behind the static entry points of the API ({@link JCo}, {@link JCoDestinationManager},
 * {@link JCoContext}).
 */
public abstract class JCoInterface {

  /**
   * Volatile, so a runtime set by one thread is seen by every thread that later calls getRuntime.
   */
  private static volatile JCoInterface runtime;

  protected JCoInterface() {
  }

  protected static void setRuntime(JCoInterface runtimeInterface) {
    runtime = runtimeInterface;
  }

  /**
   * The runtime that was set. The factory creates and sets it on first use, and makes other
   * threads wait while it is being created.
   */
  static JCoInterface getRuntime() {
    // The factory is called before the field is read, so the field is read only after the factory
    // has had its chance to set it. A runtime already set through setRuntime wins over the one the
    // factory returns.
    JCoInterface created = JCoRuntimeFactory.getRuntime();
    JCoInterface current = runtime;
    return current != null ? current : created;
  }

  public abstract String getVersion();

  /**
   * Used by JCoDestinationManager.getDestination to find destinations.
   */
  protected abstract JCoDestinationManager getDestinationManager();

  protected abstract Object getConnectionMonitor();

  /**
   * Backs JCoContext.begin and end, which keep one connection over several calls.
   */
  protected abstract void beginSequence(JCoDestination destination);

  protected abstract void endSequence(JCoDestination destination) throws JCoException;

  protected abstract boolean isStateful(JCoDestination destination);

  protected abstract void addTraceListener(JCoTraceListener listener);

  protected abstract void removeTraceListener(JCoTraceListener listener);

  /**
   * Backs JCo.setTrace, with level and path passed unchanged.
   */
  protected abstract void setRuntimeTrace(int level, String path);

  protected abstract int getTraceLevel();

  protected abstract String getTracePath();

  protected abstract JCoCustomRepository createCustomRepository(String name);

  protected abstract JCoStructure createStructure(JCoRecordMetaData metaData);

  protected abstract JCoStructure createStructure(JCoTable table, int row);

  protected abstract JCoTable createTable(JCoRecordMetaData metaData);

  protected abstract JCoListMetaData createListMetaData(JCoListMetaData metaData);

  protected abstract JCoListMetaData createListMetaData(String name);

  protected abstract JCoListMetaData createListMetaData(String name, int initialSize);

  protected abstract JCoRecordMetaData createRecordMetaData(JCoRecordMetaData metaData);

  protected abstract JCoRecordMetaData createRecordMetaData(String name);

  protected abstract JCoRecordMetaData createRecordMetaData(String name, int initialSize);

  /**
   * JCo.createFunctionTemplate always passes false for supportsASXML.
   */
  protected abstract JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports,
                                                                JCoListMetaData exports, JCoListMetaData changing,
                                                                JCoListMetaData tables, AbapException[] exceptions,
                                                                boolean supportsASXML);

  protected abstract JCoThroughput createThroughput();

  protected abstract String getMiddlewarePropertyValue(String property);

  protected abstract void setMiddlewarePropertyValue(String property, String value);

  protected abstract String getPropertyValue(String property);

  /**
   * Backs JCo.getProperty and JCo.setProperty.
   */
  protected abstract void setPropertyValue(String property, String value);

  /**
   * Backs JCo.getDestinationIDs, whose IDs can be passed to getDestinationMonitor.
   */
  protected abstract List<String> getDestinationIDs();

  protected abstract List<String> getCustomDestinationIDs(String destinationID);

  protected abstract String getRepositoryDestinationID(String customDestinationID);

  protected abstract JCoDestinationMonitor getDestinationMonitor(String destinationID);

  protected abstract JCoRepository getRepository(String repositoryID);

  protected abstract List<String> getRepositoryIDs();
}
