/*
 * Builds one call of a function module from its template and sends it to a destination. Each
 * parameter list the template defines gets a new value list of its own, so two functions made from
 * the same template never share values. Exceptions are looked up in the template's exception
 * models and handed out as new AbapException objects. The three execute variants all end in the
 * last one, which decides from the destination's class and the TID where the call goes.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

/**
 * A function module call: fresh parameter lists made from its template.
 */
public class AbapFunction implements JCoFunction
{
  AbapFunctionTemplate template;
  DefaultParameterList imports;
  DefaultParameterList exports;
  DefaultParameterList changing;
  DefaultParameterList tables;

  AbapFunction(AbapFunctionTemplate template)
  {
    this.template = template;
    // A list the template lacks stays null, and its getter then returns null rather than an empty
    // list.
    imports = template.imports == null ? null : new DefaultParameterList(template.imports);
    exports = template.exports == null ? null : new DefaultParameterList(template.exports);
    changing = template.changing == null ? null : new DefaultParameterList(template.changing);
    tables = template.tables == null ? null : new DefaultParameterList(template.tables);
  }

  public String getName()
  {
    return template.name;
  }

  boolean supportsASXML()
  {
    return template.supportsASXML;
  }

  public DefaultParameterList getImportParameterList()
  {
    return imports;
  }

  public DefaultParameterList getExportParameterList()
  {
    return exports;
  }

  public DefaultParameterList getChangingParameterList()
  {
    return changing;
  }

  public DefaultParameterList getTableParameterList()
  {
    return tables;
  }

  public AbapException[] getExceptionList()
  {
    // A null exception array in the template gives null, not an empty array.
    AbapExceptionModel[] models = template.exceptions;
    if (models == null)
      return null;
    // Each call builds new AbapException objects, so callers may keep or throw them without
    // touching the template.
    AbapException[] list = new AbapException[models.length];
    for (int i = 0; i < models.length; i++)
      list[i] = new AbapException(models[i].key, models[i].message);
    return list;
  }

  public AbapException getException(String key)
  {
    AbapExceptionModel[] models = template.exceptions;
    if (models != null) {
      for (int i = 0; i < models.length; i++) {
        // Keys are compared case-sensitively and the first match wins; an unknown or null key
        // gives null.
        if (models[i].key.equals(key))
          return new AbapException(models[i].key, models[i].message);
      }
    }
    return null;
  }

  public void execute(JCoDestination destination) throws JCoException
  {
    execute(destination, null, null);
  }

  public void execute(JCoDestination destination, String tid) throws JCoException
  {
    execute(destination, tid, null);
  }

  public void execute(JCoDestination destination, String tid, String queueName) throws JCoException
  {
    // Only a DestinationBack without a TID takes this path; with a TID the call goes on to the
    // check below.
    if (destination instanceof DestinationBack && tid == null) {
      ((DestinationBack) destination).execute(this);
      return;
    }
    // A null destination is refused too, with "null" as the class name in the message.
    if (!(destination instanceof RfcDestination))
      throw new IllegalArgumentException((destination == null ? "null" : destination.getClass().getName())
          + " is not allowed. Use JCoDestinationManager to obtain a destination instance");
    ((RfcDestination) destination).execute(this, tid, queueName);
  }
}
