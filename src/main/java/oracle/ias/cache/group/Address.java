package oracle.ias.cache.group;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The address of a group member or of a node listener: an IP address and a
 * port, plus the membership data (position, uid, time stamp) the coordinator
 * assigns. Equality, hash code and order depend on the IP address and the
 * port only.
 */
public class Address implements Serializable, Comparable {
  /**
   * A fixed UID lets peers deserialize each other's addresses.
   */
  static final long serialVersionUID = 4620133962383934321L;

  /**
   * Shared by every Address in this VM. It is read and changed only through the synchronized
   * static methods below.
   */
  private static long gUid = 0; // the last uid handed out in the group

  InetAddress ip;
  int port;
  private int position;
  private long uid;
  private long timeStamp;
  private boolean original;
  private int priorityOrder;
  private Serializable tag;
  private String cacheName;
  private String userDefinedId;

  /**
   * An address on the local host; the IP is null if the local host is unknown.
   */
  public Address(int port) {
    try {
      ip = InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      // The null IP is kept. The getters return null, and equals, hashCode and compareTo accept
      // it.
      ip = null;
    }
    this.port = port;
  }

  public Address(InetAddress ip, int port) {
    this(ip, port, false, 0);
  }

  public Address(InetAddress ip, int port, int priorityOrder) {
    this(ip, port, false, priorityOrder);
  }

  /**
   * @param original marks the node listener address this VM should own.
   */
  public Address(InetAddress ip, int port, boolean original, int priorityOrder) {
    this.ip = ip;
    this.port = port;
    this.original = original;
    // position, uid and timeStamp stay 0 until set.
    this.priorityOrder = priorityOrder;
  }

  public Address(InetAddress ip, int port, Serializable tag) {
    this(ip, port, false, 0);
    this.tag = tag;
  }

  public static synchronized long getGUid() {
    return gUid;
  }

  public static synchronized void setGUid(long id) {
    gUid = id;
  }

  /**
   * Pre-increment: with gUid 5 this returns 6 and leaves 6, so the first uid after 0 is 1.
   */
  public static synchronized long incGUid() {
    return ++gUid;
  }

  public int getPort() {
    return port;
  }

  /**
   * @return the dotted IP address, or null when there is no IP.
   */
  public String getIPString() {
    return (ip == null) ? null : ip.getHostAddress();
  }

  public String getHostName() {
    return (ip == null) ? null : ip.getHostName();
  }

  public String getFullyQualifiedHostName() {
    return (ip == null) ? null : ip.getCanonicalHostName();
  }

  /**
   * @return "ipaddress:port".
   */
  public String getString() {
    // With no IP this gives "null:port", e.g. "null:7000".
    return getIPString() + ":" + port;
  }

  public String toString() {
    return getString() + " position=" + position + " uid=" + uid +
      " timeStamp=" + timeStamp;
  }

  /**
   * @param brief if set, only "ipaddress:port" is returned.
   */
  public String toString(boolean brief) {
    return brief ? getString() : toString();
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public long getUid() {
    return uid;
  }

  public void setUid(long uid) {
    this.uid = uid;
  }

  public long getTimeStamp() {
    return timeStamp;
  }

  public void setTimeStamp(long timeStamp) {
    this.timeStamp = timeStamp;
  }

  public boolean isOriginal() {
    return original;
  }

  public int getPriorityOrder() {
    return priorityOrder;
  }

  public Serializable getTag() {
    return tag;
  }

  public String getCacheName() {
    return cacheName;
  }

  public void setCacheName(String cacheName) {
    this.cacheName = cacheName;
  }

  public String getUserDefinedId() {
    return userDefinedId;
  }

  public void setUserDefinedId(String userDefinedId) {
    this.userDefinedId = userDefinedId;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof Address)) {
      return false;
    }
    Address a = (Address) obj;
    // Only ip and port count. Two addresses with different uid, position or tag are still equal.
    return port == a.port && ((ip == null) ? a.ip == null : ip.equals(a.ip));
  }

  public int hashCode() {
    // Uses the same fields as equals, so equal addresses hash alike.
    return ((ip == null) ? 0 : ip.hashCode()) * 31 + port;
  }

  /**
   * Orders by the IP bytes, compared as unsigned values, then by port; a
   * null IP comes first. The order is the same on every node.
   */
  public int compareTo(Object obj) {
    // A non-Address argument throws ClassCastException.
    Address a = (Address) obj;
    // A null IP gives no bytes, so it sorts before any address with an IP.
    byte[] b1 = (ip == null) ? new byte[0] : ip.getAddress();
    byte[] b2 = (a.ip == null) ? new byte[0] : a.ip.getAddress();
    if (b1.length != b2.length) {
      // Lengths differ only between families: 4-byte IPv4 sorts before 16-byte IPv6.
      return b1.length - b2.length;
    }
    for (int i = 0; i < b1.length; i++) {
      if (b1[i] != b2[i]) {
        // Masked to compare as unsigned: 192 sorts after 10, though as a signed byte it is -64.
        return (b1[i] & 0xff) - (b2[i] & 0xff);
      }
    }
    // For ports in 0..65535 the difference cannot overflow.
    return port - a.port;
  }
}
