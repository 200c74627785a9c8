package oracle.ias.cache;

import java.io.Serializable;

/**
<b>Message</b> is the information a cache Task carries to the other members of
the cache group, and the reply they send back. A reply keeps the messageId of
the request and carries the replying member's cacheId in senderId and its
status in objectType.
 */
class Message implements Serializable {

    static final long serialVersionUID = 3052863744713394176L;

    /** object name, or the command of a CACHEWATCH request */
    Object name;

    /** region of the object */
    String qualifier;

    /** group of the object */
    String group;

    /** request flags, or the status of a reply */
    long objectType;

    /** id of the sender's response slot */
    int messageId;

    /** cache id of the sending member */
    int senderId;

    /** failure reported by a reply */
    Exception exception;

    /** name of the cache that failed */
    String cacheName;

    /** whether the sender waits for a reply */
    boolean respond;

    /** 1 when the sender did not record the disk invalidation itself */
    int excluded;

    /** destroy instead of invalidate */
    boolean destroy;

    Message(Object name, String qualifier, String group, long objectType,
            boolean respond) {
        this.name = name;
        this.qualifier = qualifier;
        this.group = group;
        this.objectType = objectType;
        this.respond = respond;
    }

    /** an invalidate, destroy, enable or disable request */
    Message(Object name, String qualifier, String group, int excluded,
            boolean synchronous, boolean destroy) {
        // These requests carry no flags; synchronous becomes respond.
        this(name, qualifier, group, 0L, synchronous);
        this.excluded = excluded;
        this.destroy = destroy;
    }

    /** turns the message into a reply carrying the status */
    void update(int senderId, long status, boolean respond) {
        // The message itself becomes the reply, so messageId stays as the sender set it and its
        // Response is found by it.
        this.senderId = senderId;
        this.objectType = status;
        this.respond = respond;
    }
}
