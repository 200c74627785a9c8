package oracle.ias.cache.group;

/**
 * Handler interface for accept request.
 *
 */
interface ServerSocketHandler 
{

/**
 * In ServerSocketReceiver, start comes from Thread and stopit only clears the loop flag.
 */
public void start();
public void stopit();

}
