/*
 * Declares a server's configuration (gateway host, service, program ID and other properties), its
 * pluggable parts, its listeners for errors, exceptions and state changes, and its lifecycle
 * through start, stop and release. The call handler factory picks the handler for each function
 * name. The TID handler and the security handler decide whether a call may run.
 */
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.monitor.JCoServerMonitor;

/**
 * A server that registers at a gateway under a program ID and handles the calls it receives.
 */
public interface JCoServer {

  String getServerName();

  String getGatewayHost();

  String getGatewayService();

  String getProgramID();

  String getProperty(String key);

  int getConnectionCount();

  void setConnectionCount(int count);

  JCoRepository getRepository();

  void setRepository(JCoRepository repository);

  JCoServerCallHandlerFactory getCallHandlerFactory();

  void setCallHandlerFactory(JCoServerCallHandlerFactory factory);

  JCoServerTIDHandler getTIDHandler();

  void setTIDHandler(JCoServerTIDHandler handler);

  JCoServerSecurityHandler getSecurityHandler();

  void setSecurityHandler(JCoServerSecurityHandler handler);

  JCoServerThreadStarter getServerThreadStarter();

  /**
   * The starter is handed each DefaultServerWorker and decides which thread it runs in.
   */
  void setServerThreadStarter(JCoServerThreadStarter starter);

  void addServerErrorListener(JCoServerErrorListener listener);

  void removeServerErrorListener(JCoServerErrorListener listener);

  void addServerExceptionListener(JCoServerExceptionListener listener);

  void removeServerExceptionListener(JCoServerExceptionListener listener);

  void addServerStateChangedListener(JCoServerStateChangedListener listener);

  void removeServerStateChangedListener(JCoServerStateChangedListener listener);

  void setThroughput(JCoThroughput throughput);

  JCoServerMonitor getMonitor();

  /**
   * Changes of this value reach the state-changed listeners with both the old and the new state.
   */
  JCoServerState getState();

  void start();

  void stop();

  void release();
}
