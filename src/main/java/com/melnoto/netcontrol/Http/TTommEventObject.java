/*
 * Keeps a list of ITommEvent listeners and sends each event only to those whose declared argument
 * type matches it. Subclasses call FireEvent to notify, and listeners are added and removed at any
 * time.
 */
package com.melnoto.netcontrol.Http;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

public class TTommEventObject
{
  protected Vector<ITommEvent> FEventList = new Vector();

  public void AddTommEventListener(ITommEvent event)
  {
    this.FEventList.add(event);
  }

  // Notifies every listener whose argument type matches the event's simple class name
  public void FireEvent(EventObject event)
  {
    Enumeration evts = this.FEventList.elements();

    while (evts.hasMoreElements()) {
      ITommEvent obj = (ITommEvent)evts.nextElement();

      // The comparison ignores case and uses the class name without package, and the sender passed
      // is this object, not the event's source.
      if (obj.GetEventArgType().equalsIgnoreCase(event.getClass().getSimpleName()))
        obj.OnGetEvent(this, event);
    }
  }

  public void RemoveTommEventListener(ITommEvent event)
  {
    this.FEventList.remove(event);
  }
}
