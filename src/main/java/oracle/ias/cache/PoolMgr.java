package oracle.ias.cache;

import java.util.Vector;

/**
 * The instances of one cached pool: a free list filled by the factory and a
 * count of the instances handed out. Kept in the pool object's slot.
 */
class PoolMgr {

  private String name;
  private PoolInstanceFactory factory;
  private int max;
  private int inUse;
  private Vector freeList = new Vector();

  /**
   * Creates min instances up front; at most max exist at any time.
   */
  PoolMgr( String name, PoolInstanceFactory factory, int min, int max )
    throws CacheException
  {
    this.name = name;
    this.factory = factory;
    this.max = max;
    // A factory failure here aborts construction, and instances made before it are dropped.
    for( int i = 0; i < min; i++ )
    {
      freeList.addElement( factory.createInstance() );
    }
  }

  /**
   * Returns a free instance, or a new one while fewer than max exist.
   *
   * @exception CacheFullException all max instances are in use.
   */
  synchronized Object getInstance()
    throws CacheException
  {
    Object obj;
    int n = freeList.size();
    // Taking from the end of the Vector makes reuse last in, first out, and no elements shift.
    if( n > 0 )
    {
      obj = freeList.elementAt( n - 1 );
      freeList.removeElementAt( n - 1 );
    }
    else if( inUse >= max )
    {
      throw new CacheFullException( CacheInternal.EXP_FULL + " " + name );
    }
    else
    {
      obj = factory.createInstance();
    }
    ++inUse;
    return obj;
  }

  /**
   * Puts an instance taken with getInstance back on the free list.
   */
  synchronized void returnInstance( Object obj )
  {
    --inUse;
    freeList.addElement( obj );
  }
}
