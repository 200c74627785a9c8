/*
 * Tags an untyped payload with an int code; GroupManager, for example, enqueues a VIEWCHANGE with
 * a ViewChange payload on each receiving queue.
 */
package oracle.ias.cache.group;

/**
 * Carries a packet, a view change or a failure to the receiver.
 */
public class GroupMessage 
{
	public static final int PACKET 		= 0;
	public static final int VIEWCHANGE 	= 1;
	public static final int FAILURE 	= 2;

	public int type;
	public Object messageInfo;
	
	public GroupMessage(int type, Object messageInfo)
	{
		this.type = type;
		this.messageInfo = messageInfo;
	}
	
	public String toString()
	{
		String ret = null;
		
		switch (type) {
			case PACKET:
				ret = "PACKET";
				break;
			case VIEWCHANGE:
				ret = "VIEWCHANGE";
				break;
			case FAILURE:
			    ret = "FAILURE";
				break;
			default:
				ret = "ILLEGAL Operation";
		}
		
		// The type name is joined to the payload with no separator, so a null payload prints as
		// "null" and an unlisted code as "ILLEGAL Operation".
		return ret+messageInfo;
	}
}
