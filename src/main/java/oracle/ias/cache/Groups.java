package oracle.ias.cache;

import java.io.Serializable;

/**
 * Group name carried in an UpdateMessage.
 */
class Groups implements Serializable {
  /**
   * Travels inside an UpdateMessage, hence Serializable.
   */
  String name;
}
