/*
 * Static methods that pass their byte arrays on to Digests.digest or Digests.hash. Some of them
 * reorder the arguments or pass only some of them. Two native methods are declared alongside.
 */
package oracle.security.misc;

public class Checksum
{
  public static byte[] MD5(byte data1[], byte data2[])
    throws Exception
  {
    return Digests.digest(data1, data2);
  }
  
  public static byte[] MD2(byte data1[], byte data2[], byte data3[])
    throws Exception
  {
    // The second and third arguments reach Digests.hash in swapped order.
    return Digests.hash(data1, data3, data2);
  }
  
  public static byte[] SHA(byte data1[], byte data2[])
    throws Exception
  {
    return Digests.hash(data1, data2, null);
  }
  
  native static int obc();
  native static byte[] opd(int val, byte data1[]);

  public static byte[] MD4(byte data1[], byte data2[], byte data3[])
    throws Exception
  {
    return Digests.digest(data1, data3);
  }
}
