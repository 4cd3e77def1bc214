package com.sap.conn.jco;

/**
 * A copy of a destination whose logon data can be changed before its first use.
 */
public interface JCoCustomDestination extends JCoDestination {

  /**
   * The setters change this custom copy only, not the destination it came from.
   */
  UserData getUserLogonData();

  /** Logon data of a custom destination. */
  interface UserData {

    void setClient(String client);

    void setUser(String user);

    void setPassword(String password);

    void setLanguage(String language);
  }

  /** Secure network settings of a custom destination. */
  interface SncConfigurationData {
  }
}
