package oracle.ias.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Object input stream that resolves classes with the class loader of the region first, then
 * with the thread's context class loader.
 */
class CacheObjectInputStream extends ObjectInputStream {
  private String region;

  CacheObjectInputStream(InputStream in, String region) throws IOException {
    super(in);
    this.region = region;
  }

  protected Class resolveClass(ObjectStreamClass desc)
      throws IOException, ClassNotFoundException {
    // The region's loader comes first and the context loader second; a null loader is skipped.
    ClassLoader[] loaders = {CacheInternal.getUserClassLoader(region),
                             Thread.currentThread().getContextClassLoader()};
    for (int i = 0; i < loaders.length; i++) {
      if (loaders[i] != null) {
        try {
          // initialize is false, so static initializers do not run just because a class is
          // resolved.
          return Class.forName(desc.getName(), false, loaders[i]);
        }
        catch (ClassNotFoundException e) {
        }
      }
    }
    // Falls back to the default resolution when neither loader knows the class.
    return super.resolveClass(desc);
  }
}
