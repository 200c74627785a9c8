// Stand-in for the installer host: java host.QueryRunner <query class> name=value ...  ("true"/"false" become Boolean)
package host;

import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQuery;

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
            inputs.addElement(new OiilActionInputElement(name, value.equals("true") || value.equals("false") ? (Object)Boolean.valueOf(value) : value));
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
