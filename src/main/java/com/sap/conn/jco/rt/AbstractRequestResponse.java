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
  /**
   * Fixes the serialized form; changing it makes earlier serialized instances fail to deserialize
   * with an InvalidClassException.
   */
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

  /**
   * Equal when the other object is of the same class and each of its lists has the same content,
   * compared in the lists' XML form.
   */
  @Override
  public boolean equals(Object obj)
  {
    // Requires the exact same class, so instances of two different subclasses never compare equal.
    if (obj == null || obj.getClass() != getClass())
      return false;
    AbstractRequestResponse other = (AbstractRequestResponse) obj;
    return content().equals(other.content());
  }

  @Override
  public int hashCode()
  {
    // Built from the same content string as equals, so equal objects always get equal hash codes;
    // each call renders all three lists to XML.
    return content().hashCode();
  }

  private String content()
  {
    StringBuilder sb = new StringBuilder();
    // A null list adds nothing; every other list must be an AbstractRecord, or the cast throws
    // ClassCastException.
    for (JCoParameterList list : new JCoParameterList[] { oneway, changing, tables })
      sb.append(list == null ? "" : ((AbstractRecord) list).toXML());
    return sb.toString();
  }
}
