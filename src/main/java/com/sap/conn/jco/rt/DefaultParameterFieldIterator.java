package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordField;

/**
 * Walks the parameters of one parameter list, or of the lists of a request or a response one
 * after the other; a list that the function does not have is skipped.
 */
public class DefaultParameterFieldIterator implements JCoParameterFieldIterator
{
  JCoParameterList[] lists;
  int list = 0;
  int index = 0;

  DefaultParameterFieldIterator(DefaultParameterList parameterList)
  {
    lists = new JCoParameterList[] { parameterList };
  }

  DefaultParameterFieldIterator(AbstractRequestResponse requestResponse)
  {
    // The lists are walked in this order. Any of them may be null, and hasNextField then skips it.
    lists = new JCoParameterList[] { requestResponse.oneway, requestResponse.changing, requestResponse.tables };
  }

  /**
   * Moves past the lists that are missing or walked to their end.
   */
  public boolean hasNextField()
  {
    while (list < lists.length && (lists[list] == null || index >= lists[list].getListMetaData().getFieldCount())) {
      list++;
      index = 0;
    }
    return list < lists.length;
  }

  public JCoRecordField nextField()
  {
    // This moves past missing and finished lists. With no field left, list equals lists.length and
    // the next line throws ArrayIndexOutOfBoundsException, so callers check hasNextField first.
    hasNextField();
    JCoParameterList current = lists[list];
    JCoRecordField field = new DefaultRecordField(current, index, current.getListMetaData().getName(index));
    index++;
    return field;
  }
}
