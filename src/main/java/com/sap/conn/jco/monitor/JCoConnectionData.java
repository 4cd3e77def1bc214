/*
 * Getter-only view of one connection for monitoring: its handle, type, session, state, current
 * function module, last activity, holding thread and remote logon. Destination and server monitors
 * list these objects.
 */
package com.sap.conn.jco.monitor;

/**
 * The state and use of one connection, for monitoring.
 */
public interface JCoConnectionData {

  long getConnectionHandle();

  String getConnectionType();

  String getConvId();

  String getSessionId();

  int getState();

  String getStateAsString();

  String getFunctionModuleName();

  long getLastActivityTimestamp();

  String getThreadName();

  long getThreadId();

  String getAbapHost();

  String getSystemID();

  String getAbapClient();

  String getAbapUser();

  String getAbapLanguage();

  String getApplicationName();

  String getGroupName();

  String getProtocol();

  byte[] getDSRPassport();
}
