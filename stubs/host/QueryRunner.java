// Stand-in for the installer host: java host.QueryRunner <query class> name=value ...  ("true"/"false" become Boolean;
// compInstallation=<name> becomes a component installation whose top-level component is <name>)
package host;

import java.util.Vector;

import oracle.sysman.oii.oiic.OiicSessionContext;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQuery;
import oracle.sysman.oii.oiis.OiisCompInstallation;
import oracle.sysman.oii.oiis.OiisVariable;

public class QueryRunner
{

    public static void main(String args[])
        throws Exception
    {
        Vector<Object> inputs = new Vector<Object>();
        for(int i = 1; i < args.length; i++)
        {
            int eq = args[i].indexOf('=');
            String name = args[i].substring(0, eq), value = args[i].substring(eq + 1);
            if(name.equals("compInstallation"))
            {
                OiicSessionContext context = new OiicSessionContext();
                context.setVariable(new OiisVariable(OiicSessionContext.TOPLEVEL_COMPONENT_ID, new OiiiCompInstallID(value)));
                inputs.addElement(new OiilActionInputElement(name, new OiisCompInstallation(context)));
            }
            else
                inputs.addElement(new OiilActionInputElement(name, value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value));
        }
        Object result = ((OiilQuery)Class.forName(args[0]).newInstance()).performQuery(inputs);
        if(result instanceof Object[])
        {
            Object items[] = (Object[])result;
            System.out.println("String[" + items.length + "]");
            for(int i = 0; i < items.length; i++)
                System.out.println(items[i]);
        }
        else
            System.out.println(result == null ? "null" : result.getClass().getName() + ": " + result);
    }
}
