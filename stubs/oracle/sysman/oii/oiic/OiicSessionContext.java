// Stand-in for the installer host: the session context holding the installer's variables.
package oracle.sysman.oii.oiic;

import java.util.Hashtable;

import oracle.sysman.oii.oiis.OiisVariable;

public class OiicSessionContext
{

    public static final String TOPLEVEL_COMPONENT_ID = "TOPLEVEL_COMPONENT_ID";
    private Hashtable<String, OiisVariable> variables = new Hashtable<String, OiisVariable>();

    public OiisVariable getVariable(String name)
    {
        return variables.get(name);
    }

    public void setVariable(OiisVariable variable)
    {
        variables.put(variable.getName(), variable);
    }
}
