package oracle.ias.cache;

import java.io.Serializable;
import java.net.InetAddress;

import oracle.ias.cache.group.Address;

/**
 * <p>Title: Cache</p>
 * <p>Description: A wrapper for the internal
 * Address class
 * </p>
 * @see Address
*/


public class CacheAddress implements Serializable{

  /**
   * Package-private so classes in this package can reach the wrapped address without the public
   * API exposing it.
   */
  Address addr;
  
  public CacheAddress(InetAddress inetAddr, int port, int priorityOrder) {
   addr = new Address(inetAddr, port, priorityOrder);   
  }
  
  public CacheAddress(InetAddress inetAddr, int port) {
    addr = new Address(inetAddr, port);
  }
  
  
  CacheAddress(Address addr) {
    this.addr = addr;
  }
  
  Address getAddress() {
    return addr;  
  }

  public String getString()  {
    return addr.getString();
  }

  /**
   * Two wrappers are equal when their wrapped addresses are equal; a non-CacheAddress or null
   * argument is never equal.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof CacheAddress)) return false;
    
    return addr.equals(((CacheAddress)obj).getAddress());
  }

  /** Equal wrappers hash alike, as their wrapped addresses do. */
  public int hashCode() {
    return addr.hashCode();
  }

  public boolean isOriginal() {
    return addr.isOriginal();  
  }
  
  public String toString() {
    return addr.toString();  
  }
}
