package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.IRfcParameter;

/**
 * A structured parameter sent to the RFC layer: its name, its index in the parameter list and the
 * flags array of that list, whose bit 1 is cleared once a value has been received.
 */
public abstract class StructureParameter implements IRfcParameter
{
  String name;
  int index;
  /**
   * The list's own array, not a copy, so bits changed through it are seen by the list.
   */
  byte[] flags;
  /**
   * False until setActive; nothing here sets it back.
   */
  boolean active = false;

  StructureParameter(String name, int index, byte[] flags)
  {
    this.name = name;
    this.index = index;
    this.flags = flags;
  }

  public String getName()
  {
    return name;
  }

  public int getIndex()
  {
    return index;
  }

  public boolean isActive()
  {
    return active;
  }

  public void setActive()
  {
    active = true;
  }
}
