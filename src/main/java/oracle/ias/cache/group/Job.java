/*
 * Pairs one of four action codes with an argument; toString prints the action name followed
 * directly by the argument's string form, with no separator.
 */
package oracle.ias.cache.group;

public class Job{
    public static final int SEND = 0;
    public static final int TOTALSEND = 1;
    public static final int MULTICAST = 2;
    public static final int TOTALMULTICAST = 3;
    int action;
    Object argument;

    public Job(int action, Object arg){
        this.action = action;
        this.argument = arg;
    }

    public String toString(){
        String member = null;
        switch(action){
            case(SEND):
                member = "SEND";break;
            case(TOTALSEND):
                member = "TOTALSEND";break;
            case(MULTICAST):
                member = "MULTICAST";break;
            case(TOTALMULTICAST):
                member = "TOTALMULTICAST";break;
            // Codes outside 0 to 3 print as an illegal operation instead of failing.
            default:
                member = "ILLEGAL Operation";
        }
        return member+argument.toString();
    }
}
