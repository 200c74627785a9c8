package oracle.ias.cache.group;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads the packets that members send each other, accepting only the classes they carry: those
 * of the group layer and of the cache (oracle.ias.cache), boxed primitives, strings, exceptions
 * of java.lang, java.io, java.net and java.util, Vector, ArrayList, InetAddress and arrays of
 * these or of primitives. Classes of other application messages are accepted when named in the
 * system property oracle.ias.cache.group.allowedClasses: a comma list of class names and of
 * package names ending with a dot. Proxy classes are rejected.
 */
class PacketInputStream extends ObjectInputStream {

  static final String ALLOWED_CLASSES = "oracle.ias.cache.group.allowedClasses";

  /**
   * Read once at class load, so later changes to the property have no effect. An unset property
   * yields one blank entry, which the length check below skips.
   */
  static final String[] ALLOWED = System.getProperty(ALLOWED_CLASSES, "").split(",");

  /**
   * The surrounding spaces make the lookup below match whole names only: "java.lang.Lo" does not
   * match inside " java.lang.Long ".
   */
  static final String CLASSES = " java.lang.Object java.lang.String java.lang.Number java.lang.Boolean"
      + " java.lang.Byte java.lang.Character java.lang.Short java.lang.Integer java.lang.Long"
      + " java.lang.Float java.lang.Double java.lang.Throwable java.lang.StackTraceElement"
      + " java.util.Vector java.util.ArrayList java.util.Collections$EmptyList"
      + " java.net.InetAddress java.net.Inet4Address java.net.Inet6Address ";

  PacketInputStream(InputStream in) throws IOException {
    super(in);
  }

  protected Class resolveClass(ObjectStreamClass desc)
      throws IOException, ClassNotFoundException {
    // Checked before super.resolveClass, so this stream never loads a rejected class.
    if (!isPacketClass(desc.getName())) {
      throw new InvalidClassException(desc.getName(), "unexpected class in a group packet");
    }
    return super.resolveClass(desc);
  }

  protected Class resolveProxyClass(String[] interfaces)
      throws IOException, ClassNotFoundException {
    throw new InvalidClassException("unexpected proxy class in a group packet");
  }

  static boolean isPacketClass(String name) {
    if (name.startsWith("[")) {
      // an array of primitives, or of accepted classes
      int i = name.lastIndexOf('[') + 1;
      // A single letter after the brackets is a primitive element type, e.g. "[[I".
      return name.length() == i + 1
          || (name.charAt(i) == 'L' && isPacketClass(name.substring(i + 1, name.length() - 1)));
    }
    // Any class under oracle.ias.cache. is accepted, the group layer included.
    if (name.startsWith("oracle.ias.cache.") || CLASSES.indexOf(" " + name + " ") >= 0) {
      return true;
    }
    // The package keeps its trailing dot. A name without a dot gives an empty package.
    String pkg = name.substring(0, name.lastIndexOf('.') + 1);
    // Direct members only: java.util.zip.ZipException has package java.util.zip. and is not
    // accepted here.
    if ((name.endsWith("Exception") || name.endsWith("Error")) && (pkg.equals("java.lang.")
        || pkg.equals("java.io.") || pkg.equals("java.net.") || pkg.equals("java.util."))) {
      return true;
    }
    for (int i = 0; i < ALLOWED.length; i++) {
      String a = ALLOWED[i].trim();
      // An entry ending with a dot accepts that package and its subpackages by prefix. Other
      // entries must equal the name.
      if (a.length() > 0 && (a.equals(name) || (a.endsWith(".") && name.startsWith(a)))) {
        return true;
      }
    }
    return false;
  }
}
