/*
 * Callback contract for TTommEventObject: a listener names the event class it wants and receives
 * matching events.
 */
package com.melnoto.netcontrol.Http;

import java.util.EventListener;
import java.util.EventObject;

public abstract interface ITommEvent extends EventListener
{
  public abstract String GetEventArgType();

  public abstract void OnGetEvent(Object sender, EventObject event);
}
