/*
 * A serializable record of view id, sender index and serial number that names one buffered
 * message, with equals comparing all three fields; MessageBuffer builds these from the packets it
 * holds.
 */
package oracle.ias.cache.group;

import java.io.Serializable;

class MsgInfo implements Serializable {
    	static final long serialVersionUID = -1916228745924479200L ;

        int viewId ;
        int senderIndex ;
        long serialNumber ;

        public MsgInfo(int vid, int index, long val) {
           viewId = vid ;
           senderIndex = index ;
           serialNumber = val ;
        }

	public boolean equals(Object o) {
		MsgInfo t = (MsgInfo)o ;

		if(t.viewId == viewId && t.senderIndex == senderIndex && t.serialNumber == serialNumber) {
			return true ;
		}

           return false ;
	}
}
