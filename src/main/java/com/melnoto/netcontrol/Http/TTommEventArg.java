/*
 * Event argument base class that keeps the sender passed at construction for GetSource to return.
 */
package com.melnoto.netcontrol.Http;

import java.util.EventObject;

public class TTommEventArg extends EventObject
{
  protected Object FObject = null;

  public TTommEventArg(Object sender)
  {
    super(sender);
    this.FObject = sender;
  }

  public Object GetSource()
  {
    return this.FObject;
  }
}
