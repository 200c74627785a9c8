package oracle.ias.cache;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Measures object sizes as the length of the serialized form.
 */
class ObjectExaminer {
  /**
   * @return the length in bytes of the serialized form of o; 0 for null or when o cannot be
   * serialized
   */
  static long getEntireObjectSize(Object o, boolean deep) {
    if (o == null) return 0;
    final long[] count = new long[1];
    // This only counts bytes, so no buffer of the object's size is kept.
    OutputStream counter = new OutputStream() {
      public void write(int b) {
        count[0]++;
      }
      public void write(byte[] b, int off, int len) {
        count[0] += len;
      }
    };
    try {
      // The count includes the 4-byte stream header that the constructor writes.
      ObjectOutputStream oos = new ObjectOutputStream(counter);
      oos.writeObject(o);
      oos.close();
    }
    catch (IOException e) {
      return 0;
    }
    return count[0];
  }
}
