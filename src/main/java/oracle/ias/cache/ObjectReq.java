package oracle.ias.cache;

/**
 * Request record passed to Bucket.findSlot and CacheHandle.findObject. loadArgs carries the load
 * arguments, or the new object of a put or replace.
 */
class ObjectReq {
  long type;
  Object name;
  String qualifier;
  String group;
  String parent;
  Object loadArgs;
  int qualId;
  CacheHandle caller;
  Attributes attr;

  /**
   * The record starts empty and is filled later by set or setPut.
   */
  ObjectReq() {
  }

  ObjectReq(long type, Object name, String qualifier, String group,
            Object loadArgs, int qualId) {
    set(type, name, qualifier, group, loadArgs, qualId);
  }

  /**
   * Sets a new request; parent, caller and attr of an earlier request are cleared.
   */
  void set(long type, Object name, String qualifier, String group,
           Object loadArgs, int qualId) {
    this.type = type;
    this.name = name;
    this.qualifier = qualifier;
    this.group = group;
    this.loadArgs = loadArgs;
    this.qualId = qualId;
    // A reused record must not carry the previous request's parent, caller or attributes.
    this.parent = null;
    this.caller = null;
    this.attr = null;
  }

  void set(long type, Object name, String qualifier, String group,
           Object loadArgs, int qualId, String parent) {
    set(type, name, qualifier, group, loadArgs, qualId);
    this.parent = parent;
  }

  void set(long type, Object name, String qualifier, String group,
           Object loadArgs, int qualId, CacheHandle caller, Attributes attr) {
    set(type, name, qualifier, group, loadArgs, qualId);
    this.caller = caller;
    this.attr = attr;
  }

  void setPut(long type, Object name, String qualifier, String group,
              Object obj, int qualId, Attributes attr) {
    set(type, name, qualifier, group, obj, qualId);
    this.attr = attr;
  }

  /**
   * Drops every reference, so a pooled handle keeps no objects alive.
   */
  void reset() {
    set(0, null, null, null, null, 0);
  }
}
