package com.sap.conn.jco.rt;

import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.util.Codecs;

import java.util.Calendar;

/**
 * Monitoring data of a connection.
 */
public class MonitoredConnectionData implements JCoConnectionData {
  static final String SERVER = "SERVER (conn)";
  static final String CLIENT = "CLIENT (conn)";
  static final String ACTIVE = "ACTIVE";
  static final String INACTIVE = "IDLE";
  static final String ACTIVE_STATEFUL = "ACTIVE|STATEFUL";
  static final String INACTIVE_STATEFUL = "IDLE|STATEFUL";

  String abapClient;
  String abapHost;
  String abapSID;
  String abapUser;
  String abapLanguage;
  String application;
  String connType;
  String convId;
  byte[] dsrPassport;
  String function;
  String group;
  String sessionId;
  int state;
  long lastTimestamp;
  long threadId;
  String threadName;
  long rfcHandle;

  /**
   * Provider of an ABAP client.
   * @return ABAP client
   */
  public String getAbapClient() {
    return abapClient;
  }

  /**
   * Provider of an ABAP host name.
   * @return The ABAP host name
   */
  public String getAbapHost() {
    return abapHost;
  }

  /**
   * Provider of an SAP system identifier.
   * @return The SAP System identifier
   */
  public String getSystemID() {
    return abapSID;
  }

  /**
   * Provider of an SAP user name.
   * @return The SAP user name
   */
  public String getAbapUser() {
    return abapUser;
  }

  /**
   * Provider of an ABAP language key.
   * @return The ABAP language key
   */
  public String getAbapLanguage() {
    return abapLanguage;
  }

  /**
   * Provider of an RFC application name.
   * @return The RFC Application name
   */
  public String getApplicationName() {
    return application;
  }

  /**
   * Provider of a connection type.
   * @return The connection type
   */
  public String getConnectionType() {
    return connType;
  }

  /**
   * Provider of a conversation identifier.
   * @return The conversation identifier
   */
  public String getConvId() {
    return convId;
  }

  /**
   * Provider of a DSR passport.
   * @return The DSR passport
   */
  public byte[] getDSRPassport() {
    return dsrPassport;
  }

  /**
   * Function Module name provider.
   * @return Function Module name
   */
  public String getFunctionModuleName() {
    return function;
  }

  /**
   * Group name provider.
   * @return Group name
   */
  public String getGroupName() {
    return group;
  }

  /**
   * Provider of used protocol.
   * @return Used protocol
   */
  public String getProtocol() {
    return "RFC";
  }

  /**
   * Session id provider.
   * @return Session id
   */
  public String getSessionId() {
    return sessionId;
  }

  /**
   * Provider of session state.
   * @return Session state
   */
  public int getState() {
    return state;
  }

  /**
   * Timestamp of last activity provider.
   * @return Timestamp of last activity
   */
  public long getLastActivityTimestamp() {
    return lastTimestamp;
  }

  /**
   * Thread id provider.
   * @return Thread id
   */
  public long getThreadId() {
    return threadId;
  }

  /**
   * Thread name provider.
   * @return Thread name
   */
  public String getThreadName() {
    return threadName;
  }

  /**
   * Connection handle provider.
   * @return Connection handle
   */
  public long getConnectionHandle() {
    return rfcHandle;
  }

  /**
   * Resets every field so the object can be filled again for another connection.
   */
  void cleanUp() {
    abapClient = null;
    abapHost = null;
    abapSID = null;
    abapUser = null;
    abapLanguage = null;
    application = null;
    connType = null;
    convId = null;
    dsrPassport = null;
    function = null;
    group = null;
    sessionId = null;
    state = 0;
    lastTimestamp = 0;
    threadId = 0;
    threadName = null;
    rfcHandle = 0;
  }

  /**
   * Provides session state.
   * @return Session state
   */
  public String getStateAsString() {
    // bit 1: processing, bit 2: stateful
    if ((state & 1) != 0) {
      if ((state & 2) != 0) {
        return ACTIVE_STATEFUL;
      }
      return ACTIVE;
    }

    if ((state & 2) != 0) {
      return INACTIVE_STATEFUL;
    }
    return INACTIVE;
  }

  /**
   * DSR passport provider.
   * @return DSR passport
   */
  public String getDSRPassportAsString() {
    // Hex text of the passport, or an empty string when there is none.
    if (dsrPassport != null) {
      return Codecs.Hex.encode(dsrPassport);
    }
    return "";
  }

  /**
   * Provides last activity timestamp.
   * @param calendar 
   * @return Last activity timestamp
   */
  public String getLastActivityTimestampAsString(Calendar calendar) {
    // The caller's calendar is changed by this call and supplies the time zone. The output has the
    // form yyyy-MM-dd|HH:mm:ss.SSS.
    calendar.setTimeInMillis(lastTimestamp);

    StringBuilder sb = new StringBuilder();
    sb.append(calendar.get(Calendar.YEAR)).append('-');

    int i = calendar.get(Calendar.MONTH);
    // Calendar.MONTH is zero-based, so January (0) is written as "01".
    ++i;
    if (i < 10) {
      sb.append('0');
    }
    sb.append(i).append('-');

    i = calendar.get(Calendar.DATE);
    if (i < 10) {
      sb.append('0');
    }
    sb.append(i).append('|');

    i = calendar.get(Calendar.HOUR_OF_DAY);
    if (i < 10) {
      sb.append('0');
    }
    sb.append(i).append(':');

    i = calendar.get(Calendar.MINUTE);
    if (i < 10) {
      sb.append('0');
    }
    sb.append(i).append(':');

    i = calendar.get(Calendar.SECOND);
    if (i < 10) {
      sb.append('0');
    }
    sb.append(i).append('.');

    i = calendar.get(Calendar.MILLISECOND);
    // Milliseconds are padded to three digits: 7 gives "007" and 45 gives "045".
    if (i < 100) {
      sb.append('0');
    }
    if (i < 10) {
      sb.append('0');
    }
    sb.append(i);

    return sb.toString();
  }

  /**
   * Provider of a thread id as a string.
   * @return Thread id
   */
  public String getThreadIdAsString() {
    return String.valueOf(threadId);
  }

  /**
   * Provider of a connection handle.
   * @return Connection handle
   */
  public String getConnectionHandleAsString() {
    return String.valueOf(rfcHandle);
  }

}
