// Stand-in for the remote system: the back-end program, built with the connector's own server API.
package stub.backend;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the back-end's functions in a custom repository and serves them on a server: the metric
 * function {@value MetricaHandler#FUNCTION}, {@value InterfaceHandler#FUNCTION}, which the
 * client's repository calls to learn a function's interface, and {@value #RESET}, which a client
 * calls before it keeps a connection to an ABAP system for a later use.
 */
public final class BackEnd {

  static final String REPOSITORY = "STANDIN";
  static final String RESET = "SYSTEM_RESET_RFC_SERVER";

  private BackEnd() {
  }

  /**
   * Gives the server the back-end's repository and handlers, and reports its exceptions on
   * stderr. From here on, the server handles of this process announce an ABAP system. The server
   * is started by the caller.
   */
  public static void serve(JCoServer server, String dataFile) {
    new BackEndRfcRuntime();
    JCoCustomRepository repository = createRepository();
    Handlers handlers = new Handlers();
    handlers.put(MetricaHandler.FUNCTION, new MetricaHandler(dataFile));
    handlers.put(InterfaceHandler.FUNCTION, new InterfaceHandler(repository));
    handlers.put(RESET, new JCoServerFunctionHandler() {
      public void handleRequest(JCoServerContext serverCtx, JCoFunction function) {
        // the back-end keeps nothing from one call to the next, so there is no session to reset
      }
    });
    server.setRepository(repository);
    server.setCallHandlerFactory(handlers);
    server.addServerExceptionListener(new JCoServerExceptionListener() {
      public void serverExceptionOccurred(JCoServer srv, String connectionID, JCoServerContext ctx, Exception ex) {
        System.err.println("back-end " + srv.getProgramID() + ", connection " + connectionID + ": " + ex);
      }
    });
  }

  static JCoCustomRepository createRepository() {
    JCoCustomRepository repository = JCo.createCustomRepository(REPOSITORY);

    JCoListMetaData imports = JCo.createListMetaData("INPUT");
    imports.add("BANCO", JCoMetaData.TYPE_CHAR, 2, 4, JCoListMetaData.IMPORT_PARAMETER);
    imports.lock();
    JCoListMetaData exports = JCo.createListMetaData("OUTPUT");
    exports.add("NOMBRE", JCoMetaData.TYPE_CHAR, 80, 160, JCoListMetaData.EXPORT_PARAMETER);
    exports.add("FECHA", JCoMetaData.TYPE_DATE, 8, 16, JCoListMetaData.EXPORT_PARAMETER);
    exports.add("HORA", JCoMetaData.TYPE_TIME, 6, 12, JCoListMetaData.EXPORT_PARAMETER);
    exports.add("MONTO", JCoMetaData.TYPE_CHAR, 15, 30, JCoListMetaData.EXPORT_PARAMETER);
    exports.add("CODRET", JCoMetaData.TYPE_CHAR, 4, 8, JCoListMetaData.EXPORT_PARAMETER);
    exports.lock();
    repository.addFunctionTemplateToCache(JCo.createFunctionTemplate(MetricaHandler.FUNCTION, imports, exports, null, null,
        new AbapException[] { new AbapException(MetricaHandler.NOT_FOUND, "Banco no encontrado") }));

    // the layout the client's repository reads (RFC_FUNINT): name, type, length and offset without
    // and with Unicode
    JCoRecordMetaData funint = JCo.createRecordMetaData("RFC_FUNINT");
    funint.add("PARAMCLASS", JCoMetaData.TYPE_CHAR, 1, 0, 2, 0);
    funint.add("PARAMETER", JCoMetaData.TYPE_CHAR, 30, 1, 60, 2);
    funint.add("TABNAME", JCoMetaData.TYPE_CHAR, 30, 31, 60, 62);
    funint.add("FIELDNAME", JCoMetaData.TYPE_CHAR, 30, 61, 60, 122);
    funint.add("EXID", JCoMetaData.TYPE_CHAR, 1, 91, 2, 182);
    funint.add("POSITION", JCoMetaData.TYPE_INT, 4, 92, 4, 184);
    funint.add("OFFSET", JCoMetaData.TYPE_INT, 4, 96, 4, 188);
    funint.add("INTLENGTH", JCoMetaData.TYPE_INT, 4, 100, 4, 192);
    funint.add("DECIMALS", JCoMetaData.TYPE_INT, 4, 104, 4, 196);
    funint.add("DEFAULT", JCoMetaData.TYPE_CHAR, 21, 108, 42, 200);
    funint.add("PARAMTEXT", JCoMetaData.TYPE_CHAR, 79, 129, 158, 242);
    funint.add("OPTIONAL", JCoMetaData.TYPE_CHAR, 1, 208, 2, 400);
    funint.setRecordLength(216, 404);
    funint.lock();
    JCoListMetaData funintImports = JCo.createListMetaData("FUNINTIMP");
    funintImports.add("FUNCNAME", JCoMetaData.TYPE_CHAR, 30, 60, JCoListMetaData.IMPORT_PARAMETER);
    funintImports.add("NONE_UNICODE_LENGTH", JCoMetaData.TYPE_CHAR, 1, 2,
        JCoListMetaData.IMPORT_PARAMETER | JCoListMetaData.OPTIONAL_PARAMETER);
    funintImports.lock();
    JCoListMetaData funintExports = JCo.createListMetaData("FUNINTEXP");
    funintExports.add("REMOTE_BASXML_SUPPORTED", JCoMetaData.TYPE_CHAR, 1, 2, JCoListMetaData.EXPORT_PARAMETER);
    funintExports.lock();
    JCoListMetaData funintTables = JCo.createListMetaData("FUNINTTAB");
    funintTables.add("PARAMS", JCoMetaData.TYPE_TABLE, funint, 0);
    funintTables.lock();
    repository.addFunctionTemplateToCache(JCo.createFunctionTemplate(InterfaceHandler.FUNCTION, funintImports,
        funintExports, null, funintTables,
        new AbapException[] { new AbapException(InterfaceHandler.NOT_FOUND, "Function not found") }));
    repository.addFunctionTemplateToCache(JCo.createFunctionTemplate(RESET, null, null, null, null, null));
    return repository;
  }

  /** The handler of each function by its name. */
  static final class Handlers implements JCoServerFunctionHandlerFactory {

    private final Map<String, JCoServerFunctionHandler> handlers = new HashMap<String, JCoServerFunctionHandler>();

    void put(String functionName, JCoServerFunctionHandler handler) {
      handlers.put(functionName, handler);
    }

    public JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, String functionName) {
      return handlers.get(functionName);
    }
  }
}
