package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoResponse;

/**
 * The answer of a request: the function's export, changing and table lists after the call.
 */
public class DefaultResponse extends AbstractRequestResponse implements JCoResponse
{
  static final long serialVersionUID = 3000120080918L;

  /**
   * Only code in this package builds responses; the name, the three parameter lists and the
   * exceptions go unchanged to the shared base constructor.
   */
  DefaultResponse(String name, JCoParameterList exports, JCoParameterList changing, JCoParameterList tables,
                  AbapException[] exceptions)
  {
    super(name, 16, exports, changing, tables, exceptions);
  }

  public JCoParameterFieldIterator getParameterFieldIterator()
  {
    return new DefaultParameterFieldIterator(this);
  }
}
