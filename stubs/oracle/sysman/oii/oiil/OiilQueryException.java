// Stand-in for the installer host: the failure a query reports, a message key and its text.
package oracle.sysman.oii.oiil;

public class OiilQueryException extends Exception
{

    private String id;

    public OiilQueryException(String id, String message)
    {
        super(message);
        this.id = id;
    }

    public String getID()
    {
        return id;
    }
}
