package com.sap.conn.jco.ext;

/**
 * The kind of environment the connector runs in. This connector runs as a library of a
 * standalone Java program; it has no application server or startup framework integration.
 */
public final class Environment {

  /**
   * Looked up once when the class loads. The class is only found, not initialized, and any
   * failure, even an Error, counts as absent.
   */
  private static final boolean ECLIPSE_PLUGIN = isClassPresent("org.eclipse.core.runtime.Platform");

  private Environment() {
  }

  /** Inside an application server's engine. */
  public static boolean inJTS() {
    return false;
  }

  /** Inside the dispatcher-worker setup of an application server. */
  public static boolean inDW() {
    return false;
  }

  /** Started by an application server's startup framework. */
  public static boolean inJStartup() {
    return false;
  }

  /**
   * Always true here, since inJTS and inJStartup both return false.
   */
  public static boolean inStandalone() {
    return !inJTS() && !inJStartup();
  }

  /** Loaded as a plug-in of an Eclipse platform. */
  public static boolean inEclipsePlugin() {
    return ECLIPSE_PLUGIN;
  }

  private static boolean isClassPresent(String className) {
    try {
      Class.forName(className, false, Environment.class.getClassLoader());
      return true;
    }
    catch (Throwable t) {
      return false;
    }
  }
}
