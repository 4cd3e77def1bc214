/*
 * A connection manager that, on construction, checks through JCoRuntime.checkAccess that it is
 * created from one of a fixed set of classes, and throws otherwise. The first instance, under a
 * lock on ConnectionManager.class, becomes the singleton and starts a timeout checker as a runtime
 * auto job. Each client factory created afterwards is registered with that checker.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.HashSet;

public class DefaultConnectionManager extends ConnectionManager {
  
  private static DefaultTimeoutChecker timeoutChecker = null;
  
  private static DefaultConnectionManager singleton = null;
  
  private static final HashSet<String> friendlyClasses = getFriendlyClasses();
  
  private static HashSet<String> getFriendlyClasses() {
    HashSet<String> friends = new HashSet<String> ();

    friends.add("com.sap.conn.jco.rt.JCoJ2EERuntime");
    friends.add("com.sap.conn.jco.rt.DefaultJCoRuntime");
    friends.add("com.sap.conn.idoc.jco.SAPRepository$ConnectionProvider");

    return friends;
  }

  protected DefaultConnectionManager() {
    if (!JCoRuntime.checkAccess(friendlyClasses, "com.sap.conn.jco.rt.DefaultConnectionManager")) {
      throw new UnsupportedOperationException("It is not allowed to extend the ConnectionManager class");
    }
    // Later instances leave the singleton and the checker unchanged, so at most one checker is
    // started.
    synchronized (ConnectionManager.class) {
      if (singleton == null) {
        singleton = this;
        timeoutChecker = new DefaultTimeoutChecker();
        JCoRuntimeFactory.getRuntime().startAutoJob(timeoutChecker);
      }
    }
  }

  protected ClientFactory createFactory(InternalDestination destination, boolean forRepository) throws JCoException {
    ClientFactory factory = super.createFactory(destination, forRepository);
    if (timeoutChecker != null)
      timeoutChecker.addPool(factory);
    return factory;
  }
  
}
