package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoParameterList;

import java.io.Serializable;

/**
 * The parameter lists of one direction of a call: the one-way list (imports of a request,
 * exports of a response), the changing and the table parameters.
 */
public abstract class AbstractRequestResponse implements Serializable
{
  static final long serialVersionUID = 3000120080918L;

  JCoParameterList oneway;
  JCoParameterList changing;
  JCoParameterList tables;

  AbstractRequestResponse(String name, int capacity, JCoParameterList oneway, JCoParameterList changing,
                          JCoParameterList tables, AbapException[] exceptions)
  {
    this.oneway = oneway;
    this.changing = changing;
    this.tables = tables;
  }
}
