/*
 * Keeps per-view state for this node: the view, this node's position in its member list, a message
 * buffer, and a cached list of endpoints for the members. A placeholder built from only a view id
 * can later be filled in by init, and equality falls back to the view id while either side lacks a
 * view.
 */
package oracle.ias.cache.group;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The information of group view.
 *
 * @see View
 * @see ViewChange
 */

public class ViewInfo
{

View view;
int viewId;

Vector epList;

int index;

MessageBuffer msgbuf;

/**
 * A zero-length array used only as the monitor that guards lazy building of epList.
 */
byte[] lock = new byte[0]; 

// placeholder without a view, identified only by its view id
public ViewInfo(int vid) 
{
  viewId = vid;
  view = null;
  epList = null;
  index = -1;
  msgbuf = new MessageBuffer();
}

public ViewInfo(View v) 
{
  view = v;
  viewId = v.getVid();
  epList = null;
  // The index is -1 when the local address is not among the view's members.
  index = view.getMembers().indexOf(Transport.getLocalAddress());
  msgbuf = new MessageBuffer(view);
}

public ViewInfo(View v, int i) 
{
  view = v;
  viewId = v.getVid();
  epList = null;
  index = i;
  msgbuf = new MessageBuffer(view);
}

/**
 * viewId and the message buffer are left as they were; only the view, the index, and the cached
 * endpoint list are replaced.
 */
public void init(View v) 
{
  view = v;
  epList = null;
  index = view.getMembers().indexOf(Transport.getLocalAddress());
}

public View getView() {
  return view;
}

public int getViewId() {
  return viewId;
}

public Vector getEPList()
{
  synchronized (lock)
  {
    if (epList != null)
    {
      return epList;
    }

    Vector v = new Vector();
    // Members with no entry in the transport's endpoint table are skipped, so the list can be
    // shorter than the view. It is cached until init clears it.
    Enumeration members = view.getMembers().elements();
    Hashtable endpoints = Transport.getEndPointList();
    while(members.hasMoreElements())
    {
      EndPoint ep = (EndPoint)endpoints.get(members.nextElement());
      if (ep!=null)
      {
        v.addElement(ep);
      }
    }
    epList = v;
    return epList;
  }
}

public int getMyIndex() {
  return index;
}

public MessageBuffer getMessageBuffer() {
  return msgbuf;
}

public boolean equals(Object o) 
{
  // A placeholder matches any ViewInfo with the same view id; otherwise View.equals decides, which
  // also compares view ids.
  ViewInfo vi =(ViewInfo) o;
  // a placeholder has no view yet and is matched by its view id
  if (this.view == null || vi.getView() == null) 
  {
    return viewId == vi.getViewId();
  }
  if (this.view.equals(vi.getView())) 
  {
    return true;
  }
  else 
  {
    return false;
  }
}

void dump()
{
  GroupCommunication.log("--- Begin ViewInfo Dump ---");
  if (view != null) {
    GroupCommunication.log(view.toString());
  }
  msgbuf.dump();
  GroupCommunication.log("--- End ViewInfo Dump ---");
}

}
