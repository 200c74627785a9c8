package oracle.ias.cache;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Object output stream of the cache; its output is read back with CacheObjectInputStream or a
 * plain ObjectInputStream. Each writeObject call drains its bytes to the target stream.
 */
class CacheObjectOutputStream extends ObjectOutputStream {
  CacheObjectOutputStream(OutputStream out) throws IOException {
    // Written bytes go straight to the given stream.
    super(out);
  }
}
