package com.sap.conn.jco;

/**
 * Static entry points of the connector: version, metadata and repositories built in code, throughput.
 */
public final class JCo {

  private JCo() {
  }

  public static String getVersion() {
    return JCoInterface.getRuntime().getVersion();
  }

  public static JCoCustomRepository createCustomRepository(String name) {
    return JCoInterface.getRuntime().createCustomRepository(name);
  }

  public static JCoListMetaData createListMetaData(String name) {
    return JCoInterface.getRuntime().createListMetaData(name);
  }

  public static JCoRecordMetaData createRecordMetaData(String name) {
    return JCoInterface.getRuntime().createRecordMetaData(name);
  }

  /** The metadata given must be locked. */
  public static JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports,
                                                           JCoListMetaData changing, JCoListMetaData tables,
                                                           AbapException[] exceptions) {
    return JCoInterface.getRuntime().createFunctionTemplate(name, imports, exports, changing, tables, exceptions, false);
  }

  public static JCoThroughput createThroughput() {
    return JCoInterface.getRuntime().createThroughput();
  }
}
