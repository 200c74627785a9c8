/*
 * Holds one member's flush state: its source address, its received and undeliverable message
 * vectors, and its total ordered message number. The three-argument constructor sets that number
 * to -1, and the four-argument one takes it as given. Both store the vectors by reference, and the
 * object is Serializable, so it can be sent between members.
 */
package oracle.ias.cache.group;

import java.io.Serializable;
import java.util.Vector;

/**
 ** Flush information of a member: its received and undeliverable
 ** message vectors and its total ordered message number.
 **
 **/
class FlushInfo implements Serializable {
    /**
     * Fixed so that serialized FlushInfo objects stay compatible between nodes that hold the same
     * class.
     */
    static final long serialVersionUID = 6840226342000306414L;
    
    Address source;
    Vector receiveVector;
    Vector unDeliverableVector;
    long totalOrderedMsgNumber;

    public FlushInfo(Address source, Vector receiveVector, Vector unDeliverableVector) {
        this.source = source;
        this.receiveVector = receiveVector;
        this.unDeliverableVector = unDeliverableVector;
        // -1 marks that no total ordered message number was supplied.
        totalOrderedMsgNumber = -1;
    }
    
    public FlushInfo(Address source, Vector receiveVector, Vector unDeliverableVector,
                     long totalOrderedMsgNumber) {
        this.source = source;
        this.receiveVector = receiveVector;
        this.unDeliverableVector = unDeliverableVector;
        this.totalOrderedMsgNumber = totalOrderedMsgNumber;
    }
    
    public String toString() {
        return new String("source=" + source + " receiveVector=" + 
                receiveVector + " unDeliverableVector=" + unDeliverableVector +
                " totalOrderedMsgNumber=" + totalOrderedMsgNumber);
    }
}
