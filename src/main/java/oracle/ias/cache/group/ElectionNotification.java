package oracle.ias.cache.group;

import java.io.Serializable;

/**
* This class represents a formal class to exchange notification for
* coordinator election.
*/
class ElectionNotification implements Serializable {
  /**
   * A fixed UID lets peers deserialize each other's votes even when their class files differ.
   */
  static final long serialVersionUID = -6626053967013800780L;
  private Address nominee_ = null;
  private boolean isWinner_ = false;

  /**
  * @param nominee is this member in the notification.
  * @param isWinner tells whether this nominee has won the election.
  */
  ElectionNotification(Address nominee, boolean isWinner){
    nominee_ = nominee;
    isWinner_ = isWinner;
  }

  Address getNominee(){return nominee_;}
  boolean istheWinner(){return isWinner_;}

  public String toString(){
    StringBuffer strbuf = new StringBuffer();
    // Winner votes print as "Confirm Norminee=..."; nominations lack the prefix.
    if(isWinner_) strbuf.append("Confirm ");
    strbuf.append("Norminee=");
    strbuf.append(nominee_);
    return strbuf.toString();
  }
}
