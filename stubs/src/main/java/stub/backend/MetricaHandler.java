// Stand-in for the remote system's metric function: Z_OBTENER_METRICA of the back-end stand-in.
package stub.backend;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Answers Z_OBTENER_METRICA from the data file, one bank a line: code;name;amount. The date and time
 * are those of the call; the amount goes out in cents, 15 characters, with a trailing '-' when negative.
 */
class MetricaHandler implements JCoServerFunctionHandler {

  static final String FUNCTION = "Z_OBTENER_METRICA";
  static final String NOT_FOUND = "NO_ENCONTRADO";
  static final String RETURN_OK = "0000";

  private final String dataFile;

  MetricaHandler(String dataFile) {
    this.dataFile = dataFile;
  }

  public void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException {
    String bank = function.getImportParameterList().getString("BANCO");
    String[] line = find(bank);
    if (line == null)
      throw new AbapException(NOT_FOUND, "Banco " + bank + " no encontrado");
    Date now = new Date();
    JCoParameterList exports = function.getExportParameterList();
    exports.setValue("NOMBRE", line[1]);
    exports.setValue("FECHA", new SimpleDateFormat("yyyyMMdd").format(now));
    exports.setValue("HORA", new SimpleDateFormat("HHmmss").format(now));
    exports.setValue("MONTO", cents(line[2]));
    exports.setValue("CODRET", RETURN_OK);
  }

  /** The fields of the bank's line, or null when the file has no line for it. */
  private String[] find(String bank) {
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
      String line;
      while ((line = in.readLine()) != null) {
        if (line.trim().length() == 0 || line.startsWith("#"))
          continue;
        String[] fields = line.split(";", -1);
        if (fields.length == 3 && fields[0].trim().equals(bank))
          return new String[] { fields[0].trim(), fields[1].trim(), fields[2].trim() };
      }
      return null;
    }
    catch (IOException ex) {
      throw new IllegalStateException("Cannot read " + dataFile + ": " + ex.getMessage(), ex);
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException ignore) {
        }
      }
    }
  }

  /** 1234.5 gives 000000000123450, -1234.5 gives 00000000123450-. */
  static String cents(String amount) {
    BigDecimal value = new BigDecimal(amount).movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP);
    String digits = value.abs().toPlainString();
    boolean negative = value.signum() < 0;
    StringBuilder sb = new StringBuilder(15);
    for (int i = digits.length() + (negative ? 1 : 0); i < 15; i++)
      sb.append('0');
    sb.append(digits);
    if (negative)
      sb.append('-');
    return sb.toString();
  }
}
