/*
 * Wraps a group view together with the view id, member count and this member's index in it, the
 * last three copied when the object is built.
 */
package oracle.ias.cache.group;

import oracle.ias.cache.BitMap;

public class ReplyInfo {

  View v;
  public int viewId;
  public int myId;
  public int size;
   
  public ReplyInfo(View v) {
    this.v = v;
    viewId = v.getVid();
    // Vector.indexOf gives -1 when the local address is not among the view's members.
    myId=v.getMembers().indexOf(Transport.getLocalAddress()); 
    size = v.size();
  }

  public int getViewId() {
    // Reads the id from the wrapped view each call rather than returning the viewId copied in the
    // constructor.
    return v.getVid();
  }

  public BitMap getBitMap() {
    return v.getBitMap();
  }

  public View getView() {
    return v;
  }

  public String toString(){
      return v.toString();
  }
}
