// Stand-in for the remote system's interface lookup: RFC_GET_FUNCTION_INTERFACE of the back-end stand-in.
package stub.backend;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;

/**
 * Answers RFC_GET_FUNCTION_INTERFACE from the back-end's own repository: one PARAMS row for each
 * parameter and each exception of the function asked for.
 */
class InterfaceHandler implements JCoServerFunctionHandler {

  static final String FUNCTION = "RFC_GET_FUNCTION_INTERFACE";
  static final String NOT_FOUND = "FU_NOT_FOUND";

  // the fields of a PARAMS row (RFC_FUNINT), in the order of BackEnd.createRepository
  private static final int PARAMCLASS = 0;
  private static final int PARAMETER = 1;
  private static final int TABNAME = 2;
  private static final int EXID = 4;
  private static final int POSITION = 5;
  private static final int OFFSET = 6;
  private static final int INTLENGTH = 7;
  private static final int DECIMALS = 8;
  private static final int DEFAULT = 9;
  private static final int PARAMTEXT = 10;
  private static final int OPTIONAL = 11;

  private final JCoRepository repository;

  InterfaceHandler(JCoRepository repository) {
    this.repository = repository;
  }

  public void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException {
    String name = function.getImportParameterList().getString("FUNCNAME").trim();
    JCoFunctionTemplate template;
    try {
      template = repository.getFunctionTemplate(name);
    }
    catch (JCoException ex) {
      template = null;
    }
    if (template == null)
      throw new AbapException(NOT_FOUND, "Function " + name + " not found");

    JCoFunction described = template.getFunction();
    JCoTable params = function.getTableParameterList().getTable(0);
    addParameters(params, 'I', described.getImportParameterList());
    addParameters(params, 'E', described.getExportParameterList());
    addParameters(params, 'C', described.getChangingParameterList());
    addParameters(params, 'T', described.getTableParameterList());
    AbapException[] exceptions = described.getExceptionList();
    if (exceptions != null) {
      for (AbapException exception : exceptions) {
        params.appendRow();
        params.setValue(PARAMCLASS, "X");
        params.setValue(PARAMETER, exception.getKey());
        params.setValue(PARAMTEXT, exception.getMessage());
      }
    }
  }

  private static void addParameters(JCoTable params, char paramClass, JCoParameterList list) {
    if (list == null)
      return;
    JCoListMetaData meta = list.getListMetaData();
    int offset = 0;
    for (int i = 0; i < meta.getFieldCount(); i++) {
      params.appendRow();
      params.setValue(PARAMCLASS, String.valueOf(paramClass));
      params.setValue(PARAMETER, meta.getName(i));
      int type = meta.getType(i);
      if (type == JCoMetaData.TYPE_STRUCTURE || type == JCoMetaData.TYPE_TABLE)
        params.setValue(TABNAME, meta.getRecordTypeName(i));
      params.setValue(EXID, String.valueOf(typeLetter(type)));
      params.setValue(POSITION, i + 1);
      params.setValue(OFFSET, offset);
      params.setValue(INTLENGTH, meta.getByteLength(i));
      params.setValue(DECIMALS, meta.getDecimals(i));
      if (meta.getDefault(i) != null)
        params.setValue(DEFAULT, meta.getDefault(i));
      if (meta.getDescription(i) != null)
        params.setValue(PARAMTEXT, meta.getDescription(i));
      if (meta.isOptional(i))
        params.setValue(OPTIONAL, "X");
      offset += meta.getByteLength(i);
    }
  }

  /** The ABAP type letter of the types that the back-end's functions use. */
  private static char typeLetter(int type) {
    switch (type) {
      case JCoMetaData.TYPE_CHAR:
        return 'C';
      case JCoMetaData.TYPE_DATE:
        return 'D';
      case JCoMetaData.TYPE_TIME:
        return 'T';
      case JCoMetaData.TYPE_STRUCTURE:
        return 'u';
      case JCoMetaData.TYPE_TABLE:
        return 'h';
      default:
        throw new IllegalArgumentException("type " + type + " is not described by this stand-in");
    }
  }
}
