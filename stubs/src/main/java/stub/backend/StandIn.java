// Stand-in for the remote system: starts the gateway stand-in and the back-end stand-in together.
package stub.backend;

import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;
import stub.cpic.Frame;
import stub.gateway.Gateway;

/**
 * <code>java stub.backend.StandIn [server [data file]]</code>, started in the project's folder:
 * reads the server's settings from <code>&lt;server&gt;.jcoServer</code> in
 * <code>jco.destinations.dir</code> (by default <code>stubs</code> here, server <code>BackEnd</code>),
 * starts the gateway on the server's gateway service for its program ID, then the back-end, which
 * answers from the data file (by default <code>stubs/data/metricas.txt</code>). It runs until stopped.
 */
public final class StandIn {

  private StandIn() {
  }

  public static void main(String[] args) throws Exception {
    String serverName = args.length > 0 ? args[0] : "BackEnd";
    String dataFile = args.length > 1 ? args[1] : "stubs/data/metricas.txt";
    if (System.getProperty("jco.destinations.dir") == null)
      System.setProperty("jco.destinations.dir", "stubs");

    JCoServer server = JCoServerFactory.getServer(serverName);
    Gateway gateway = new Gateway(Frame.port(server.getGatewayService()), server.getProgramID()).start();
    System.out.println("gateway " + server.getGatewayService() + " listening on port " + gateway.getPort()
                       + " for program " + server.getProgramID());
    BackEnd.serve(server, dataFile);
    server.start();
    System.out.println("back-end " + serverName + " started with " + server.getConnectionCount()
                       + " connections, data from " + dataFile);
  }
}
