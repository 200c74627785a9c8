// Stand-in for the installer host: the name of the current platform's folder.
package oracle.sysman.oii.oiix;

public class OiixPlatform
{

    public static String getCurrentPlatformDirectoryName()
    {
        String os = System.getProperty("os.name").toLowerCase();
        return os.startsWith("windows") ? "win32" : os.replace(' ', '_');
    }
}
