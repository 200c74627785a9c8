package oracle.ias.cache;

/**
<b>UpdateMessage</b> carries an object to or from another member: an update
of a distributed object, or the result of a search. The object travels
serialized as a byte[], or as the name of the file attached to the packet
when objectType marks a disk-only or stream object.
 */
class UpdateMessage extends Message {

    /**
     * Fixed, so members can deserialize each other's messages.
     */
    static final long serialVersionUID = -2785934158012246512L;

    Groups[] groups;

    /** the object, serialized for the wire */
    Object updateObj;

    long createTime;

    long ttlInterval;

    long idleTime;

    UpdateMessage(Object name, String qualifier, String group, Groups[] groups,
                  long flags, Object obj, long createTime, boolean respond) {
        super(name, qualifier, group, flags, respond);
        this.groups = groups;
        this.updateObj = obj;
        // ttlInterval and idleTime are not set here and stay 0 until assigned.
        this.createTime = createTime;
    }
}
