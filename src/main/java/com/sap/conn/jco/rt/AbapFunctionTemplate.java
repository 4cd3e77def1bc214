/*
 * Keeps the interface of one function module: its name, its import, export, changing and table
 * list metadata, its exception models and the bASXML flag. getFunction and getRequest each make a
 * new AbapFunction from it, which copies nothing back into the template. getFunctionInterface
 * merges the four lists into one locked list the first time it is asked for and returns that same
 * object afterwards.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRequest;

import java.io.Serializable;

/**
 * The interface of a function module: its four parameter lists, its exceptions and whether it
 * takes bASXML. Functions made from it get their own parameter lists.
 */
public class AbapFunctionTemplate implements JCoFunctionTemplate, Serializable
{
  static final long serialVersionUID = 3000120080918L;

  String name;
  JCoListMetaData imports;
  JCoListMetaData exports;
  JCoListMetaData changing;
  JCoListMetaData tables;
  AbapExceptionModel[] exceptions;
  boolean supportsASXML;
  /**
   * Null until the first call of getFunctionInterface, which builds and caches it.
   */
  private DefaultListMetaData functionInterface = null;

  AbapFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports, JCoListMetaData changing,
                       JCoListMetaData tables, AbapExceptionModel[] exceptions, boolean supportsASXML)
  {
    this.name = name;
    this.imports = imports;
    this.exports = exports;
    this.changing = changing;
    this.tables = tables;
    this.exceptions = exceptions;
    this.supportsASXML = supportsASXML;
  }

  public String getName()
  {
    return name;
  }

  public JCoListMetaData getImportParameterList()
  {
    return imports;
  }

  public JCoListMetaData getExportParameterList()
  {
    return exports;
  }

  public JCoListMetaData getChangingParameterList()
  {
    return changing;
  }

  public JCoListMetaData getTableParameterList()
  {
    return tables;
  }

  public JCoFunction getFunction()
  {
    return new AbapFunction(this);
  }

  /**
   * All parameters in one list: imports, exports, changing and tables, each with its flags.
   */
  public synchronized JCoListMetaData getFunctionInterface()
  {
    // Synchronized with this check, so concurrent first callers build the merged list once and all
    // get the same object.
    if (functionInterface == null) {
      // Fields are appended in this order, so the merged list holds imports first, then exports,
      // changing and tables; a null list is skipped.
      JCoListMetaData[] lists = { imports, exports, changing, tables };
      DefaultListMetaData all = new DefaultListMetaData(name);
      for (JCoListMetaData list : lists) {
        if (list == null)
          continue;
        // Each non-null list must be a DefaultListMetaData, or the cast throws ClassCastException.
        DefaultListMetaData md = (DefaultListMetaData) list;
        // Every field keeps its flags, both byte lengths ([0] non-unicode, [1] unicode), its
        // default, description, record metadata and extended metadata.
        for (int i = 0; i < md.numFields; i++)
          all.add(md.name[i], md.type[i], md.length[0][i], md.length[1][i], md.decimals[i], md.getDefault(i),
                  md.getDescription(i), md.flags[i], md.tabMeta[i], md.getRecordFieldName(i),
                  md.getExtendedFieldMetaData(i));
      }
      // Locked before it is cached, so any later add on the shared list throws
      // UnsupportedOperationException.
      all.lock();
      functionInterface = all;
    }
    return functionInterface;
  }

  public JCoRequest getRequest()
  {
    return new DefaultRequest(getFunction());
  }
}
