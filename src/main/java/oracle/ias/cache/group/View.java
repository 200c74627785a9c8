package oracle.ias.cache.group;

import java.io.Serializable;
import java.util.Vector;

import oracle.ias.cache.BitMap;

/**
 * The class to record group membership information.
 *
 * @see ViewChange
 * @see ViewInfo
 */

public class View implements Serializable
{

int vid=0;

int cid=-1;

Vector members;

/**
 * Not serialized; it is null after deserialization and rebuilt on first getBitMap.
 */
transient BitMap bm;

/**
 * Constructing View instance.
 *
 * @param vid view id
 * @param cid group coordinator id
 * @param members a collection of members' address
 */
public View(int vid, int cid, Vector members)
{
  bm = null;
  this.vid = vid;
  this.cid = cid;
  this.members = members;
}

/**
 * Obtains group view id.
 *
 * @return group view id
 */
public int getVid() {
  return vid;
}

/**
 * Obtains group coordinator id.
 *
 * @return group coordinator id
 */
public int getCid() {
  return cid;
}

/**
 * Obtains a collection of group members
 *
 * @return group members
 */
public Vector getMembers() {
  return members;
}

/**
 * The number of group members in this view.
 *
 * @return number of group members in this view
 */
public int size() {
  return members == null ? 0 : members.size();
}

/**
 * Obtains BitMap by calculating the positions of group members
 * reported by Address.getPosition().
 *
 * @return BitMap by group members' positions
 */
public BitMap getBitMap() 
{
  // Built once and cached, so members must be non-null and must not change after the first call.
  if (bm == null)
  {
    int max = 0;
    for (int i=0; i < members.size(); i++) {
      if (max < ((Address)members.elementAt(i)).getPosition()) {
        max = ((Address)members.elementAt(i)).getPosition();
      }
    }
    // Positions 0, 3 and 5 give BitMap(6) with bits 0, 3 and 5 set; with no members the size is 1
    // and no bit is set.
    bm = new BitMap(max+1); // Bitmap's size can not be zero.
    for (int i=0; i < members.size(); i++) {
      bm.setBit(((Address)members.elementAt(i)).getPosition());
    }
  }

  // Callers get a copy, so they cannot change the cache.
  return (BitMap)bm.clone();
}

public String toString()
{
  StringBuffer sb = new StringBuffer();

  sb.append("\nView Id: ");
  sb.append(vid);
  sb.append("\nView CId: ");
  sb.append(cid);
  sb.append("\nView Members:\n");
  if (members != null) {
  for (int i=0; i < members.size(); i++) {
    sb.append("#");
    sb.append(i+1);
    sb.append(".\t");
    sb.append(members.elementAt(i));
    sb.append("\n");
  }
  }
  sb.append("\nView BitMap:\n");
  // Prints null if getBitMap has not been called.
  sb.append(bm);
  sb.append("\n");

  return sb.toString();
}

/**
 * Overwrite Object method to compare if two View instances are as same.
 *
 * @param obj the compared instance of View
 * @return true if two Views have the same view id, otherwise false
 */
public boolean equals(Object obj)
{
  boolean result = false;
  
  if (obj == null) return result;

  // Only vid is compared; cid and members are ignored, and an object that is not a View throws
  // ClassCastException.
  if (((View)obj).vid == this.vid)
  {
    result = true;
  }
  return result;
}

}
