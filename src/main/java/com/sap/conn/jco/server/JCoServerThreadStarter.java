package com.sap.conn.jco.server;

import com.sap.conn.jco.rt.DefaultServerWorker;

/**
 * Starts the threads in which the workers of a server run.
 */
public interface JCoServerThreadStarter {

  /**
   * Must start a thread that runs the worker; otherwise the worker never runs.
   */
  void start(DefaultServerWorker worker);
}
