package oracle.ias.cache;

/**
 * Access to a pool of instances cached under a name in a region; see
 * CacheAccess.createPool and CacheAccess.getPool. The pool stays referenced
 * until close is called.
 */
public class PoolAccess
{
  private CacheHandle handle;
  private PoolMgr poolMgr;

  private PoolAccess( CacheHandle handle, PoolMgr poolMgr )
  {
    this.handle = handle;
    this.poolMgr = poolMgr;
  }

  /**
   * Creates the pool and puts it into the cache as object name.
   *
   * @exception InvalidArgumentException factory is null, or min and max
   * are not 0 &lt;= min &lt;= max and max &gt; 0.
   */
  static void createPool( String region, String group, String name,
                          PoolInstanceFactory factory, Attributes attr,
                          int min, int max )
    throws CacheException
  {
    // For example, min 0 with max 1 is accepted, while min 2 with max 1, or max 0, is rejected.
    if( factory == null || min < 0 || min > max || max <= 0 )
    {
      throw new InvalidArgumentException( CacheInternal.EXP_INVALARG );
    }

    // The min instances are created before the put, so a failing factory leaves no cache entry.
    PoolMgr pm = new PoolMgr( name, factory, min, max );
    CacheHandle h = CacheHandleQ.getHandle();
    try
    {
      h.putObject( name, region, group, pm, attr );
      h.setPoolMgr( pm );
    }
    catch( CacheException ex )
    {
      // Cache exceptions pass through unchanged; anything else is converted by exceptionHandler.
      throw ex;
    }
    catch( Exception ex )
    {
      throw CacheInternal.exceptionHandler( ex );
    }
    finally
    {
      // The handle is always returned, because createPool keeps no reference to it.
      CacheHandleQ.releaseHandle( h );
    }
  }

  /**
   * Finds the pool name in region. No loader is called.
   *
   * @exception ObjectNotFoundException there is no object name.
   * @exception NotAPoolException the object is not a pool.
   */
  static PoolAccess getPool( String region, String name )
    throws CacheException
  {
    CacheHandle h = CacheHandleQ.getHandle();
    PoolMgr pm = null;
    try
    {
      if( h.getNext( name, region ) == null )
      {
        throw new ObjectNotFoundException( CacheInternal.EXP_OBJNFOUND + name );
      }
      pm = h.getPoolMgr();
      if( pm == null )
      {
        throw new NotAPoolException( CacheInternal.EXP_NOTPOOL );
      }
      return new PoolAccess( h, pm );
    }
    finally
    {
      // On success the handle belongs to the new PoolAccess and is released by close. Every
      // failing path leaves pm null and releases it here.
      if( pm == null )
      {
        CacheHandleQ.releaseHandle( h );
      }
    }
  }

  /**
   * Takes an instance from the pool.
   *
   * @exception CacheFullException every instance of the pool is in use.
   */
  public Object get()
    throws CacheException
  {
    return poolMgr.getInstance();
  }

  /**
   * Gives an instance taken with get back to the pool.
   */
  public void returnToPool( Object obj )
  {
    poolMgr.returnInstance( obj );
  }

  /**
   * Releases the reference to the pool object that this access holds.
   */
  public void close()
  {
    if( handle != null )
    {
      CacheHandleQ.releaseHandle( handle );
      // Clearing the handle stops a second close from releasing it again.
      handle = null;
    }
  }
}
