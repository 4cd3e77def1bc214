package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;

/**
 * Walks the parameters of one parameter list, or of the lists of a request one after the other.
 */
public class DefaultParameterFieldIterator implements JCoParameterFieldIterator
{
  JCoParameterList[] lists;

  DefaultParameterFieldIterator(DefaultParameterList parameterList)
  {
    lists = new JCoParameterList[] { parameterList };
  }

  DefaultParameterFieldIterator(DefaultRequest request)
  {
    lists = new JCoParameterList[] { request.oneway, request.changing, request.tables };
  }
}
