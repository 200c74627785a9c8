package oracle.ias.cache;

/**
<b>LockMessage</b> asks the other members to give up the ownership of a
synchronized object.
 */
class LockMessage extends Message {

    static final long serialVersionUID = 6170937253436281857L;

    /** name of the owned object */
    Object owner;

    LockMessage(Object name, String qualifier, String group, Object owner,
                long flags, boolean respond) {
        // flags become objectType; the receiver passes owner to findOwner.
        super(name, qualifier, group, flags, respond);
        this.owner = owner;
    }
}
