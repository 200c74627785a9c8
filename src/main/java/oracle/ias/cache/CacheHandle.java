package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.ias.cache.group.Address;
import oracle.ias.cache.group.Channel;

/**
 * A handle holds at most one locked slot at a time (slot, objid, object), plus one request, the
 * pending responses and the ownership locks of its user. Nothing here synchronizes on the handle,
 * so one handle serves one thread at a time.
 */
class CacheHandle
{
  /**
   * Milliseconds (five minutes). Used for the ownership requests and network searches that
   * findObject starts.
   */
  static final int DEFAULT_NET_TIMEOUT = 300000;
  static final int DEFAULT_LOCKSLEEP = 200;
  /**
   * Single bits, so a set of operations can be tested with one mask, as in (type & (OP_INVALIDATE
   * | OP_DESTROY)).
   */
  static final int OP_INVALIDATE = 0x01;
  static final int OP_DISABLE    = 0x02;
  static final int OP_ENABLE     = 0x04;
  static final int OP_DESTROY    = 0x08;
  private static int s_lockSleep = DEFAULT_LOCKSLEEP;
  private final static String LOCKSLEEP_PROP = "oracle.ias.cache.locksleep";

  /**
   * Capability id of the held slot, 0 when none is held; see makeid.
   */
  long objid;
  Mdslot slot;
  Object object;
  ObjectReq objReq;
  /**
   * True while the handle holds no slot lock. release() does nothing then.
   */
  boolean released;
  boolean free;
  Response resp;
  ResponseList respList;
  int regionNumber;
  CacheHandle next;
  Flag gFlag;
  /**
   * Set by createStream and used by closeOutStream after the loader returns.
   */
  CacheOutputStream outStream;
  /**
   * Ownership locks held by this handle: owner name mapped to the owning Mdslot, or to the
   * destroyed marker string.
   */
  Hashtable lockTable;
  ListObject listObject;
  /**
   * Non-null only while loadList runs.
   */
  ListLoadInfo listLoad;
  /**
   * Owner name taken by findObject for a synchronized load. While releaseLock is true, the finally
   * in findObject releases it.
   */
  Object lockName;
  boolean releaseLock;
  /**
   * True only while remoteSearch runs findObject, so loaders can check isRemoteRequest.
   */
  boolean remote;
  /**
   * The cache instance at creation time. finalize compares it with the current one.
   */
  int cacheInstance;

  static
  {
    // Read once, when the class loads. A value that does not parse as an int leaves the 200 ms
    // default.
    String prop = System.getProperty(LOCKSLEEP_PROP);
    if (prop != null)
    {
      try
      {
        s_lockSleep = Integer.parseInt(prop);
      }
      catch (Exception exc)
      {
        s_lockSleep = DEFAULT_LOCKSLEEP;
      }
    }
  }

  /**
   * Constructor
   *
   */
  CacheHandle()
  {
    objReq        = new ObjectReq();
    // A new handle holds nothing, so the first findObject has no slot to release.
    released      = true;
    resp          = null;
    respList      = null;
    gFlag         = new Flag();
    listLoad      = null;
    lockName      = null;
    releaseLock   = false;
    remote        = false;
    objid         = 0;
    object        = null;
    cacheInstance = CacheInternal.cacheInstance;
  }

  /**
   * Registers the specified name and qualifier,
   * and sets the specified attributes in the specified bucket.
   *
   * @param name String that uniquely identifies an object.
   *
   * @param qualifier String that uniquely identifies a region in the cache.
   *
   * @param group String that identifies the objects group.
   *
   * @param attr Attributes, a set of user defined or default criteria.
   *
   * @exception ObjectExistsException the specified qualifier and name
   * combination already exists in the cache.
   *
   * @exception CacheException cache is not available.
   *
   * @exception IOException an I/O problem occurred loading the object.
   *
   * @exception InterruptedException the cache was interrupted.
   */
  void register( Object name,
                 String qualifier,
                 String group,
                 Attributes attr )
    throws CacheException,
           IOException,
           InterruptedException
  {
    Attributes attributes = new Attributes();
    Flag flag = new Flag();

    int hnum = CacheInternal.hashName( name );
    Bucket bucket = CacheInternal.hashtab[hnum % CacheInternal.HASHSIZE ];

    // Result 0 allows the definition. Result 1 allows a redefinition only when the new attributes
    // have DISTRIBUTE. Any other result is rejected.
    switch( bucket.canDefine( name, qualifier, regionNumber, hnum ))
    {
    case 0:
      break;

    case 1:
      if ( attr == null || ( attr.flags & Attributes.DISTRIBUTE ) == 0 )
        throw new ObjectExistsException
          ( CacheInternal.EXP_REDEFINELOCAL + " " + name );
      break;

    default:
      throw new ObjectExistsException
        ( CacheInternal.EXP_ATTRSET + " " + name );
    }

    // clone the attr, the clone will be used for object creation

    Attributes temp = null;
    if( attr != null )
    {
      temp = (Attributes)attr.clone();
    }

    // register the name & qualifier in the hashtable

    objReq.set( CacheInternal.OBJECT_MEMORY | CacheInternal.OBJECT_WRITEONLY |
                CacheInternal.OBJECT_LOADER,
                name,
                qualifier,
                group,
                temp,
                0 );

    // With WRITEONLY and LOADER, the clone is stored as the slot's object. This is why attribute
    // slots are cast to Attributes elsewhere.
    findObject();

    // create the ownerInfo for this slot if requested by the attributes

    if(temp != null &&
       (temp.flags & (Attributes.SYNCHRONIZE | Attributes.SYNCHRONIZE_DEFAULT)) !=0 )
    {
      // Owner info can be attached only after findObject has set slot.
      slot.ownerInfo = new OwnerInfo( slot );
    }

    // The stored slot keeps ORIGINAL and, of the caller's flags, only DISTRIBUTE.
    attributes.setFlags( Attributes.ORIGINAL |
                         ( temp != null ? temp.flags & Attributes.DISTRIBUTE : 0 ));
    setAttributes(attributes);

    // The handle holds nothing when register returns.
    release();
  }

  /**
   * Adds user defined attributes to an existing object region.
   *
   * @param name String that uniquely identifies an object.
   *
   * @param qualifier String that uniquely identifies a region in the cache.
   *
   * @param attr Attributes, a set of user defined or default criteria.
   *
   * @exception InvalidArgumentException attr == null
   *
   * @exception CacheException cache is not available.
   *
   * @exception IOException an I/O problem occurred loading the object.
   */
  void resetAttributes( Object name, String qualifier, Attributes attr )
    throws CacheException, IOException
  {
    if( attr == null )
    {
      throw new InvalidArgumentException();
    }

    Attributes attributes = (Attributes)attr.clone();
    // flagsSet false and a null loader keep setRegAttrs from changing the sync setup or replacing
    // the loader.
    attributes.flagsSet = false;
    attributes.loader = null;

    try
    {
      objReq.set( CacheInternal.OBJECT_FINDONLY,
                  name,
                  qualifier,
                  null,
                  null,
                  regionNumber );

      findObject();
      // A slot still marked not defined has no attributes to change.
      if (( slot.state & CacheInternal.OBJECT_NOTDEFINED ) == 0 )
      {
        setRegAttrs( attributes );
      }

      release();
    }
    catch (ObjectNotFoundException ex)
    {
      // There is no object slot, so the stored region attributes are changed instead. If they do
      // not exist either, the call does nothing.
      try
      {
        objReq.set( CacheInternal.OBJECT_MEMORY | CacheInternal.OBJECT_FINDONLY |
                    CacheInternal.OBJECT_LOADER,
                    name,
                    qualifier,
                    null,
                    null,
                    0 );

        findObject();
        Attributes oldAttr = (Attributes)slot.object;
        // oldAttr is the Attributes object held by the attributes slot, so later lookups see the
        // change.
        oldAttr.reset( attributes );
      }
      catch (ObjectNotFoundException ex2) {}

      release();
      return;
    }
  }

  /**
   * Determines the current region of this handle.
   *
   * @exception InvalidHandleException The handle has not
   * been properly initialized.
   *
   * @exception RegionNotFoundException The specified region does not exist.
   */
  void setRegionNumber()
    throws InvalidHandleException, RegionNotFoundException
  {
    if( slot == null )
    {
      throw new InvalidHandleException
        ( CacheInternal.EXP_INVALHDL );
    }

    // Region number 0 means the slot has none yet. The bucket assigns one, and it is read back
    // from the slot below.
    if( slot.regionNumber == 0 )
    {
      // look into hashtable for region info

      int hnum = findBucket( objid );
      Bucket bucket = CacheInternal.hashtab[ hnum ];
      int regN = CacheInternal.getRegionNumber();
      regionNumber = bucket.setRegionNumber( slot, regN );
    }

    regionNumber = slot.regionNumber;
  }


  //*****   Internal Routines   *************************************

  /**
   * Sets the attributes in the current slot.
   *
   */
  private void setRegAttrs( Attributes attributes )
    throws CacheException, IOException
  {
    int hnum = findBucket( slot.objid );
    int snum = findSlot( slot.objid );
    Bucket bucket = CacheInternal.hashtab[ hnum ];

    // Null values leave the current loader and class loader in place.
    if( attributes.loader != null )
    {
      slot.loader = attributes.loader;
    }

    if( attributes.userClassLoader != null )
    {
      slot.userClassLoader = attributes.userClassLoader;
      CacheInternal.setUserClassLoader( slot.qualifier,
                                        attributes.userClassLoader );
    }

    if( attributes.attrSet )
    {
      bucket.setAttributes( snum, slot.objid, attributes );

      RegionCount rc;
      // Capacity is checked only when a count or size limit is set. Eviction starts from this
      // slot's id.
      if((attributes.maxCount > 0 || attributes.maxSize > 0) &&
         (rc = bucket.checkCapacity( slot )) != null )
      {
        regionOverflow( slot.objid,
                        slot.objStatus.priority,
                        rc,
                        null );
      }
    }

    // Sync attributes apply only to groups. SYNCHRONIZE_DEFAULT also gets a lock table of
    // per-owner locks; SYNCHRONIZE gets a single owner.
    if( attributes.flagsSet && (slot.state & CacheInternal.OBJECT_GROUP) != 0 )
    {
      if( (attributes.flags & Attributes.SYNCHRONIZE_DEFAULT) != 0 )
      {
        slot.lockTable = new Hashtable();
        slot.ownerInfo = new OwnerInfo( slot );
      }
      else if ((attributes.flags & Attributes.SYNCHRONIZE) != 0 )
      {
        slot.ownerInfo = new OwnerInfo( slot );
      }
    }
  }

  /***********************************************************************
   * Sets the pool manager in the slot.
   * 
   */
  void setPoolMgr( PoolMgr pmgr )
  {
    slot.poolMgr = pmgr;
  }

  /***********************************************************************
   * Gets the pool manager in the slot.
   * 
   * @exception CacheException Cache not available.
   * 
   */
  PoolMgr getPoolMgr()
    throws CacheException
  {
    if( slot != null )
    {
      return slot.poolMgr;
    }

    throw new ObjectNotFoundException( CacheInternal.EXP_OBJNFOUND );
  }

  /**
   * Puts an object in the cache.
   *
   * @param name String that identifies an object.
   *
   * @param qualifier String that identifies an object's region.
   *
   * @param group String that specifies the objects group.
   *
   * @param obj Object, the specified cached object.
   *
   * @param attr Attributes, a set of user defined or default criteria.
   *
   * @return Object, the specified cached object.
   *
   * @exception CacheException
   * <br>
   * cache is not available.<br>
   * the object was not found,<br>
   * the object is not synchronized,<br>
   * the spooling failed.
   * <br>
   *
   * @exception IOException
   * <br>
   * an I/O problem occurred loading the object.
   * <br>
   *
   * @exception InterruptedException
   * <br>
   * The task was interrupted by another task using this handle.
   * <br>
   *
   */
  Object putObject( Object name,
                    String qualifier,
                    String group,
                    Object obj,
                    Attributes attr )
    throws CacheException,
           IOException,
           InterruptedException
  {
    // look for object in the local cache

    objReq.setPut( CacheInternal.OBJECT_MEMORY | CacheInternal.OBJECT_WRITEONLY,
                   name,
                   qualifier,
                   group,
                   obj,
                   regionNumber,
                   attr );

    findObject();
    // An entry holding the null placeholder is replaced when a real object is put. It is
    // invalidated with removal, and the put runs again.
    if( object.equals( CacheInternal.NULL_OBJECT ) && obj != null )
    {
      invalidate( objid, true, false, true );
      // The slot was removed, so the handle is cleared rather than released.
      clearHandle();

      objReq.setPut( CacheInternal.OBJECT_MEMORY | CacheInternal.OBJECT_WRITEONLY,
                     name,
                     qualifier,
                     group,
                     obj,
                     regionNumber,
                     attr );

      findObject();
    }

    return object;
  }

  /**
   * Replaces an object in the cache.
   *
   * @param name String that identifies an object.
   *
   * @param qualifier String that identifies an object's region.
   *
   * @param group String that specifies the objects group.
   *
   * @param obj Object, the specified cached object.
   *
   * @return Object, the specified cached object.
   *
   * @exception CacheException
   * <br>
   * cache is not available.
   * <br>
   *
   * @exception IOException
   * <br>
   * an I/O problem occurred loading the object.
   * <br>
   *
   * @exception InterruptedException
   * <br>
   * the object was interrupted.
   * <br>
   *
   */
  Object replaceObject( Object name,
                        String qualifier,
                        String group,
                        Object obj )
    throws CacheException,
           IOException,
           InterruptedException
  {
    // OBJECT_REPLACE makes findObject store obj without calling a loader, and then run
    // finishUpdate.
    objReq.set( CacheInternal.OBJECT_MEMORY | CacheInternal.OBJECT_REPLACE,
                name,
                qualifier,
                group,
                obj,
                regionNumber,
                this,
                null );

    findObject();
    return object;
  }

  /**
   * Updates an object on a remote system.
   *
   * @param name String that identifies an object.
   *
   * @param qualifier String that identifies an object's region.
   *
   * @param group String that specifies the objects group.
   *
   * @param obj Object, the specified cached object.
   *
   * @param caddr CacheAddress, the physical node or virtual machine within
   * a cluster of nodes or virtual machines on which the specified cache
   * resides.
   *
   * @exception CacheException
   * <br>
   * cache is not available,
   * <br>
   * the remote cache was not found or the response failed.
   * <br>
   *
   * @exception IOException
   * <br>
   * an I/O problem occurred loading the object.
   * <br>
   *
   * @exception InterruptedException
   * <br>
   * the object was interrupted.
   * <br>
   *
   */
  void replaceRemoteObject( Object name,
                            String qualifier,
                            String group,
                            Object obj,
                            CacheAddress caddr )
    throws CacheException,
           IOException,
           InterruptedException
  {
    Groups[] gList = null;
    long flags = CacheInternal.OBJECT_MEMORY;

    // If the address is my own then do a regular replace

    Address addr = caddr.getAddress();
    if( addr != null && addr.equals( Net.getLocalAddressObject() ) )
    {
      // OBJECT_DISTRIBUTE keeps finishUpdate from broadcasting, so a replace addressed to this
      // cache stays local.
      objReq.set( CacheInternal.OBJECT_DISTRIBUTE | CacheInternal.OBJECT_MEMORY |
                  CacheInternal.OBJECT_REPLACE,
                  name,
                  qualifier,
                  group,
                  obj,
                  regionNumber,
                  this,
                  null );

      findObject();
      return;
    }

    // A null address is rejected only here, after the local test has dealt with non-null ones.
    if( addr == null )
    {
      throw new InvalidArgumentException( "CacheAddress" );
    }

    if( CacheInternal.isDistributed() == false )
    {
      throw new RemoteCacheNotFoundException
        ( CacheInternal.EXP_REMCACHENFOUND + caddr );
    }

    // Sent with synchronous set, so the code below waits for a response.
    UpdateMessage message = new UpdateMessage( name,
                                               qualifier,
                                               group,
                                               gList,
                                               flags,
                                               obj,
                                               0,
                                               true );
    Task net_task = new Task( Task.REMOTEUPDATE, message, false );
    Net.send( net_task, obj, addr, this );

    try
    {
      // Waits up to 600000 ms (ten minutes). Any status other than 1 is a failure.
      resp.waitFor( 600000 );
      if( resp.status != 1 )
      {
        if( resp.exception == null )
          throw new ResponseFailedException( CacheInternal.EXP_RESPFAIL );
        else
          throw new ResponseFailedException( CacheInternal.EXP_RESPFAIL,
                                             resp.getException(),
                                             resp.cacheName );
      }
    }
    finally
    {
      // The response slot is freed whether the wait succeeded or threw.
      CacheInternal.respQ.freeRespSlot( resp.id );
      resp = null;
    }
  }

  /**
   * Asynchronously loads an object in the cache.
   *
   * @param name String that identifies an object.
   *
   * @param qualifier String that identifies an object's region.
   *
   * @param group String that identifies an object's group.
   *
   * @param loadArgs Object, arguments associated with the load.
   *
   * @exception CacheException
   * <br>
   * cache is not available,
   * <br>
   * the specified region does not exist,
   * <br>
   * objects can not be preloaded in the specified region.
   * <br>
   *
   * @exception IOException
   * <br>
   * an I/O problem occurred loading the object.
   * <br>
   *
   */
  void preLoadObject( Object name,
                      String qualifier,
                      String group,
                      Object loadArgs )
    throws CacheException,
           RegionNotFoundException,
           IOException,
           ObjectNotFoundException,
           InterruptedException
  {
    // Also sets regionNumber for the requests below.
    if( !getRegionNumber( qualifier ))
    {
      throw new RegionNotFoundException();
    }

    objReq.set( CacheInternal.OBJECT_FINDONLY | CacheInternal.OBJECT_LOADER,
                name,
                qualifier,
                null,
                null,
                regionNumber );

    try
    {
      // determine if the object or its group has a loader,
      // if there is no loader, don't preLoad

      findObject();
      // This ObjectNotFoundException is caught just below. So when a group is given, a name
      // without its own loader falls back to the group's loader.
      if( ((Attributes)slot.object).loader == null )
      {
        release();
        throw new ObjectNotFoundException( CacheInternal.EXP_NOLOAD );
      }
    }
    catch (ObjectNotFoundException ex)
    {
      if( group == null )
      {
        throw ex;
      }

      // find the group, try again
      objReq.set( CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_FINDONLY,
                  group,
                  qualifier,
                  null,
                  null,
                  regionNumber );

      findObject();
      if( slot.loader == null )
      {
        release();
        throw new ObjectNotFoundException( CacheInternal.EXP_NOLOAD );
      }
    }

    // Released before queueing, so the asynchronous load can lock the slot.
    release();

    // The queued ASYNCLOAD task carries this request. The caller gets no result and no error from
    // the load.
    ObjectReq req = new ObjectReq( CacheInternal.OBJECT_MEMORY | CacheInternal.OBJECT_NOWAIT,
                                   name,
                                   qualifier,
                                   group,
                                   loadArgs,
                                   regionNumber );
    Task task = new Task( Task.ASYNCLOAD, req );
    CacheInternal.asyncTaskQ.putTask( task );
  }

  /**
   * Loads an object in the cache.
   *
   */
  void asyncLoad( ObjectReq req )
  {
    // A task that runs after the cache has stopped is dropped.
    if(( CacheInternal.flags & CacheInternal.CACHE_READY ) == 0 )
      return;

    // The queued request replaces this handle's request.
    objReq = req;
    try
    {
      // load the object

      findObject();
      // Load conflicts and missing objects are ignored. Other errors are only logged.
      release();
    }
    catch (LoadConflictException ex) {}
    catch (ObjectNotFoundException ex) {}
    catch (Exception ex)
    {
      CacheInternal.exceptionLog( "[Mem] ", ex );
    }
  }

  /**
   * Returns an instance of the specified object in the cache as identified
   * by the object name and region qualifier.
   *
   * @param name String that identifies an object.
   *
   * @param qualifier String that identifies an object's region.
   *
   * @param group String that identifies an object's group.
   *
   * @param loadArgs Object, arguments associated with the load.
   *
   * @return Object, an instance of the specified object in the cache.
   *
   * @exception CacheException
   * <br>
   * cache is not available,
   * <br>
   * the specified region does not exist.
   * <br>
   *
   * @exception IOException
   * <br>
   * an I/O problem occurred loading the object.
   * <br>
   *
   * @exception InterruptedException
   * <br>
   * the object was interrupted.
   * <br>
   *
   */
  Object locateObject( Object name,
                       String qualifier,
                       String group,
                       Object loadArgs )
    throws CacheException,
           IOException,
           InterruptedException
  {
    if( !getRegionNumber( qualifier ))
    {
      throw new RegionNotFoundException();
    }

    // Type 0 runs the full lookup and calls the loader if needed.
    objReq.set( 0, name, qualifier, group, loadArgs, regionNumber );
    try
    {
      findObject();
      objReq.reset();
      return object;
    }
    catch (ObjectNotFoundException pex)
    {
      if( group == null )
      {
        objReq.reset();
        throw pex;
      }
      // The object was not found. The group's ALLOWNULL flag decides whether null may be returned
      // instead.
      objReq.set( 0,
                  group,
                  qualifier,
                  null,
                  null,
                  regionNumber );
      findObject();

      objReq.reset();
      if(( slot.state & CacheInternal.OBJECT_ALLOWNULL ) != 0 )
      {
        // not found, and null allowed
        return null;
      }
      else
      {
        throw pex;
      }
    }
    catch (ObjectExistsException ex)
    {
      // Retried once. A second ObjectExistsException goes to the caller.
      findObject();
      objReq.reset();
      return object;
    }
  }


  /*
   * Loads a list of objects into the cache.
   *
   * @param list <code>Object[]</code> of objects to load
   *
   * @param qualifier <code>String</code> that defines the region the
   *        objects belong to.
   *
   * @param group <code>String</code> that identifies the objects' group.
   *
   * @param args Arguments associated with the load.
   *
   * @exception RegionNotFoundException cache region does not yet exist.
   *
   * @exception CacheException cache is not available.
   *
   * @exception InterruptedException loadList was interrupted.
   *
   */
  void loadList( Object[] list,
                 String qualifier,
                 String group,
                 Object loadArgs )
    throws CacheException,
           IOException,
           InterruptedException
  {
    long loadTime = 0;
    CacheListLoader listLoader = null;
    boolean lastLoadFailed = false;
    int listCount = 0;
    boolean batchLoad = true;
    CacheException cEx = null;

    if( !getRegionNumber( qualifier ))
    {
      throw new RegionNotFoundException();
    }

    // lock the objects

    listLoad = new ListLoadInfo( list, this );
    // This local array shadows the lockName field. Each entry keeps the ownership name that
    // findObject left in this.lockName for one locked slot, so the last pass can release it.
    Object[] lockName = new Object[ list.length ];

    // First pass: lock every name. With OBJECT_LISTLOAD, findObject returns right after taking
    // ownership and leaves the slot in the loading state for the passes below.
    for( int i=0; i<list.length; i++ )
    {
      if( batchLoad )
      {
        objReq.set( CacheInternal.OBJECT_LISTLOAD,
                    list[i],
                    qualifier,
                    group,
                    loadArgs,
                    regionNumber );
      }
      else
      {
        objReq.set( 0,
                    list[i],
                    qualifier,
                    group,
                    loadArgs,
                    regionNumber );
      }

      try
      {
        findObject();
        // once batchLoad is off, findObject has loaded the object itself
        if(( gFlag.mask & CacheInternal.OBJECT_NEEDLOAD ) != 0 &&
           ( objReq.type & CacheInternal.OBJECT_LISTLOAD ) != 0 )
        {
          if( slot.loader != null &&
              slot.loader instanceof CacheListLoader &&
              (listLoader == null ||
               slot.loader == listLoader ) )
          {
            // Batch loading needs one CacheListLoader shared by every slot that needs loading. The
            // first slot with a different loader, or with a plain loader, turns batchLoad off for
            // the rest of the call. Slots collected before that are then loaded one by one in the
            // last pass.
            listLoader = (CacheListLoader)slot.loader;
          }
          else
          {
            batchLoad = false;
          }

          lockName[listCount] = this.lockName;
          listLoad.slotList[listCount++] = slot;
          // The slot stays locked and in the loading state. The handle only forgets it, so the
          // next findObject does not release it.
          slot = null;
          released = true;
        }
        else
        {
          // the object has already been loaded

          release();
        }
      }
      catch (TimeoutException ex)
      {
        // A timeout is only logged and does not count as a failure of the list.
        CacheInternal.exceptionLog( "[Mem] ", ex );
      }
      catch (CacheException ex)
      {
        // Only the last failure is kept. The remaining names are still processed before it is
        // thrown.
        lastLoadFailed = true;
        cEx = ex;
        CacheInternal.exceptionLog( "[Mem] ", ex );
      }
    }

    // loadList using the user defined loader
    // on first object of the list

    if( listCount > 0 && batchLoad )
    {
      // Batch case: the list loader is called once, with the handle pointing at the first slot,
      // and it fills every slot in listLoad.
      long startTime = System.currentTimeMillis();
      slot = listLoad.slotList[0];
      try
      {
        listLoader.loadList( this, loadArgs );
      }
      catch (CacheException ex)
      {
        lastLoadFailed = true;
        cEx = ex;
        CacheInternal.exceptionLog( "[Mem] ", ex );
      }

      loadTime = System.currentTimeMillis() - startTime;
    }

    // if there was no common list loader load the objects
    // individually, otherwise locate each of the loaded
    // objects and release them

    listLoad.loadFromList = true;
    // With loadFromList set, findObject skips the bucket search that would fill gFlag. NEEDLOAD is
    // set here so findObject takes its load branch.
    gFlag.mask = CacheInternal.OBJECT_NEEDLOAD;
    for( int j=0; j<listCount; j++ )
    {
      slot = listLoad.slotList[j];
      objid = slot.objid;
      released = false;
      this.lockName = lockName[j];

      // The lock name is handed back so that the finally in findObject releases the ownership
      // taken in the first pass.
      if( lockName[j] != null )
      {
        releaseLock = true;
      }

      try
      {
        if( !batchLoad )
        {
          // Without a shared list loader, each slot is loaded by its own loader through
          // listLoad.listLoader.
          listLoad.listLoader = listLoad.slotList[j].loader;
          objReq.set( 0,
                      listLoad.slotList[j].name,
                      qualifier,
                      group,
                      loadArgs,
                      regionNumber );

          findObject();
        }
        else
        {
          // The object the list loader stored in the slot is passed in as loadArgs.
          objReq.set( 0,
                      listLoad.slotList[j].name,
                      qualifier,
                      group,
                      listLoad.slotList[j].object,
                      regionNumber );

          findObject();
          // Every object of the batch gets the full batch time, not a share of it.
          slot.objStatus.loadTime = loadTime;
        }

        release();
      }
      catch( TimeoutException ex )
      {
        CacheInternal.exceptionLog( "[Mem] ", ex );
      }
      catch( CacheException ex )
      {
        lastLoadFailed = true;
        cEx = ex;
        CacheInternal.exceptionLog( "[Mem] ", ex );
      }
    }

    // clean up

    objReq.reset();
    listLoad = null;  // loadList finished, clear it

    // One failed name makes the whole call throw, even though the other names were loaded and
    // released.
    if( lastLoadFailed )
    {
      throw cEx;
    }
  }

  /**
   * Finds and returns an object that matches the specified parameters.
   * If the object is not found the user defined loader associated
   * with the specified object is called to load the object.<p>
   *
   * If the group argument is not null the group is found and
   * added to the objects definition.
   *
   * @exception CacheException cache is not available.
   *
   * @exception IOException IO exception in the cache.
   *
   */
  void findObject()
    throws CacheException, IOException
  {
    boolean doload = true;
    boolean releaseable = false;

    // make sure cache is available

    cacheReady();

    int hnum = CacheInternal.hashName( objReq.name );
    Bucket bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];

    // the slots of a list load are already locked

    if( listLoad == null || !listLoad.loadFromList )
    {
      Mdslot slottmp;
      // findSlot also fills gFlag with the load state of the slot, and the branches below read it.
      if(( slottmp = bucket.findSlot( objReq, hnum, gFlag )) == null )
      {
        throw new ObjectNotFoundException
          ( CacheInternal.EXP_OBJNFOUND + objReq.name );
      }

      // if the object expired try again to find the object.

      if( checkTtl( slottmp, false, true ))
      {
        // checkTtl has invalidated the expired entry, so this second search returns a new slot or
        // none. An expired group without TTLDESTROY makes checkTtl return false, and the group is
        // used as found.
        slottmp = bucket.findSlot( objReq, hnum, gFlag );

        if( slottmp == null )
        {
          throw new ObjectNotFoundException
            ( CacheInternal.EXP_OBJNFOUND + objReq.name );
        }
      }

      // The handle holds at most one slot lock at a time, and the checks below keep it that way.
      if( !released )
      {
        if(( object != null ) && ( slottmp.objid == this.objid ))
        {
          // same object, the slot is double locked.

          bucket.deccounts( slottmp );
          if(( slot.state & CacheInternal.OBJECT_STREAM ) != 0 )
          {
            object = getInStream( objReq );    // a read stream is used up
          }
          return;
        }

        // not the same object, release the other

        release();
      }

      slot = slottmp;
      objid = slot.objid;
      released = false;
    }

    // On success this LOADED bit is OR'd into the slot state in the finally below. A failure sets
    // it to 0, so the slot is never marked loaded.
    long state = CacheInternal.OBJECT_LOADED;

    // only the slot data was asked for, return now.

    if(( objReq.type & (CacheInternal.OBJECT_REPLACE | CacheInternal.OBJECT_FINDONLY) ) ==
        CacheInternal.OBJECT_FINDONLY )
    {
      // A FINDONLY request without REPLACE ends here without loading, and the handle keeps the
      // slot locked. FINDONLY together with REPLACE, as sent by updateRemote, goes on to the
      // replace.
      if(( slot.state & CacheInternal.OBJECT_STREAM ) != 0 )
      {
        // Return an input stream

        object = getInStream( objReq );
      }
      else
      {
        object = slot.object;
      }

      return;
    }

    // gFlag says what findSlot saw. LOADED skips to the group step at the end. LOADING waits for
    // the other loader below. In every other case this handle must do the load.
    if(( gFlag.mask & CacheInternal.OBJECT_LOADED ) == 0 )
    {
      if(( gFlag.mask & CacheInternal.OBJECT_LOADING ) == 0 )
      {
        // A slot that is neither loaded, loading nor marked for load is inconsistent. It is
        // invalidated and removed, and the handle is cleared.
        if(( gFlag.mask & CacheInternal.OBJECT_NEEDLOAD ) == 0 )
        {
          invalidate( objid, true, false, true );
          clearHandle();
          throw new CacheException( CacheInternal.EXP_INTERNAL );
        }

        try
        {
          // Replace, write-only and attribute (OBJECT_LOADER) requests carry their value in
          // loadArgs, so no loader runs for them.
          if((( slot.state & CacheInternal.OBJECT_GROUP ) == 0 ) &&
             (( objReq.type & (CacheInternal.OBJECT_REPLACE | CacheInternal.OBJECT_WRITEONLY |
                               CacheInternal.OBJECT_LOADER) ) != 0 ))
          {
            // the object is supplied by the request, don't load it

            doload = false;

            // The destroyed marker in this handle's lock table fails the write with
            // SyncObjectDestroyedException. The marker is removed, so only the first such write
            // fails.
            if( lockTable != null && "000DESTROYED$$".equals( lockTable.get( slot.name )))
            {
              lockTable.remove( slot.name );
              throw new SyncObjectDestroyedException( CacheInternal.EXP_SYNCDESTROYED + slot.name );
            }
          }

          // have a group but don't have a parent definition
          // for the object
          if(( slot.group == null ) && ( objReq.group != null ))
          {
            String parentName;

            if( objReq.parent != null )
            {
              parentName = objReq.parent;
              // A region created under a parent gets a fresh region number here and joins the
              // parent. Otherwise the group is looked up in the object's own region.
              slot.regionNumber = CacheInternal.getRegionNumber();
            }
            else
              parentName = objReq.qualifier;

            ObjectReq groupReq = new ObjectReq( CacheInternal.OBJECT_GROUP |
                                                CacheInternal.OBJECT_FINDONLY,
                                                objReq.group,
                                                parentName,
                                                null,
                                                null,
                                                objReq.qualId );

            findGroup( groupReq, slot );
          }

          // check for attributes in the region

          if(( slot.state & (CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_LOADER) ) == 0 )
          {
            // Plain objects pick up the loader, owner info, group and attribute values from the
            // attributes slot of the same name. A group taken from there is joined at the end of
            // this method.
            findRegAttrs( objReq );
          }

          // A group is complete once it is created. Its Attributes, if any, arrive in loadArgs.
          if(( slot.state & CacheInternal.OBJECT_GROUP ) != 0 )
          {
            slot.objStatus.createTime = System.currentTimeMillis();
            slot.state |= CacheInternal.OBJECT_INMEMORY;
            slot.state &= ~CacheInternal.OBJECT_WRITEONLY;

            if( objReq.loadArgs != null )
            {
              Attributes attributes = (Attributes)objReq.loadArgs;
              setRegAttrs( attributes );
            }
          }
          else if(( slot.state & CacheInternal.OBJECT_ONDISK ) != 0 )
          {
            // DISKONLY objects stay on disk and the others are read back into memory. Either way
            // the slot takes the handle's region number.
            if(( slot.state & CacheInternal.OBJECT_DISKONLY ) == 0 )
            {
              readDiskObject( slot );
            }
            slot.regionNumber = regionNumber;
            slot.state &= ~CacheInternal.OBJECT_NOTDEFINED;
          }
          else
          {
            // The old size is saved before the load replaces the object and its size.
            slot.oldSize = slot.objStatus.size;
            // A synchronized object needs ownership unless the request carries OBJECT_DISTRIBUTE
            // or this handle already holds the lock. A slot whose state has REPLACE or WRITEONLY
            // set is refused outright instead of waiting for ownership.
            if( (( slot.state & (CacheInternal.OBJECT_SYNCUP |
                                 CacheInternal.OBJECT_SYNCDEF) ) != 0 ) &&
                (( objReq.type & CacheInternal.OBJECT_DISTRIBUTE ) == 0 ) &&
                slot.ownerInfo.lockHolder != this )
            {
              if( (( slot.state & CacheInternal.OBJECT_REPLACE ) != 0 ) ||
                  (( slot.state & CacheInternal.OBJECT_WRITEONLY ) != 0 ))
              {
                throw new NotOwnerException( CacheInternal.EXP_NOTOWNER + slot.name );
              }

              // get the ownership, the owner is retained in the lock name.

              lockName = getOwnership( slot.name, slot.qualifier, slot.group, DEFAULT_NET_TIMEOUT );
              // The owner name in lockName and this flag make the finally below release the
              // ownership when the load is done.
              releaseLock = true;
            }

            // The first pass of loadList stops here. The slot stays locked in the loading state,
            // with ownership still held, until loadList comes back for it.
            if(( objReq.type & CacheInternal.OBJECT_LISTLOAD ) != 0 )
              return;

            if( doload && slot.loader != null )
            {
              // load the object

              try
              {
                long startTime = System.currentTimeMillis();

                // In the last pass of loadList the loader comes from listLoad instead of the slot.
                if( listLoad != null && listLoad.loadFromList )
                {
                  slot.object = listLoad.listLoader.load( this, objReq.loadArgs );
                }
                else
                {
                  slot.object = slot.loader.load( this, objReq.loadArgs );
                }

                // Milliseconds spent in the loader, including any stream or disk writes it made.
                slot.objStatus.loadTime = System.currentTimeMillis() - startTime;
                // A loader that wrote through createStream leaves its data in outStream, and
                // closeOutStream moves it into the slot. DISKONLY loads point the slot at its disk
                // file.
                if(( slot.state & CacheInternal.OBJECT_STREAM ) != 0 )
                {
                  closeOutStream( bucket );
                }
                else if(( slot.state & CacheInternal.OBJECT_DISKONLY ) != 0 )
                {
                  closeDiskLoad( bucket );
                }
              }
              catch (ObjectExistsException oex)
              {
              }

              // The ObjectExistsException caught just above comes from getDiskFile, which has
              // already filled the slot from the existing file. If the object lost OBJECT_VALID
              // during the load, listeners are told here.
              if(( slot.state & CacheInternal.OBJECT_VALID ) == 0 )
              {
                bucket.setEvent( slot, CacheEvent.OBJECT_INVALIDATED );
              }
            }
            else if( doload )
            {
              // Without a loader, a distributed object is fetched from the other caches. A local
              // one becomes null and then fails below unless null is allowed.
              if( CacheInternal.isDistributedObject( slot ))
              {
                slot.object = netSearch( DEFAULT_NET_TIMEOUT );
              }
              else
              {
                slot.object = null;
              }
            }
            else
            {
              // Set the attributes if they have been passed in

              if( objReq.attr != null )
              {
                setAttributes( objReq.attr );
              }
              // Write and replace requests store the supplied value as it is.
              slot.object = objReq.loadArgs;
            }

            if(( slot.state & CacheInternal.OBJECT_MEASURESIZE ) != 0 )
            {
              // The measured size feeds the region counts and the cache count checked below.
              slot.objStatus.size = ObjectExaminer.getEntireObjectSize( slot.object, true );
            }

            // A null value is stored as the NULL_OBJECT placeholder, so slot.object is null only
            // while no value is present. The waiting branch below relies on this and treats null
            // as a failed load.
            if( slot.object == null )
            {
              if(( slot.state & CacheInternal.OBJECT_ALLOWNULL ) == 0 )
              {
                throw new NullObjectException( CacheInternal.EXP_NULLOBJ );
              }
              else
              {
                slot.object = CacheInternal.NULL_OBJECT;
              }
            }

            // Objects kept as files do not count as in memory, so they skip the capacity checks
            // below.
            if( !slot.isFile )
            {
              slot.state |= CacheInternal.OBJECT_INMEMORY | CacheInternal.OBJECT_MEMORY;
            }
          }

          // A replace broadcasts the value, updates the group and fires the update event, all
          // after the value is stored.
          if(( objReq.type & CacheInternal.OBJECT_REPLACE ) != 0 )
          {
            finishUpdate( slot, objReq );
          }

          // Group slots get no time to live here. A create time that is already set is kept, for
          // example one set by netSearch with refresh.
          if(( slot.state & CacheInternal.OBJECT_GROUP ) == 0 )
          {
            // start the objects time to live

            if( slot.objStatus.createTime == 0 )
            {
              slot.objStatus.createTime = System.currentTimeMillis();
            }

            if( slot.ttlInterval > 0 )
            {
              // ttlInterval is in seconds. A create time of 1,000,000 ms with ttlInterval 60 gives
              // a timeToLive of 1,060,000 ms.
              slot.timeToLive = slot.objStatus.createTime +
                                ( slot.ttlInterval * 1000 );
            }
          }

          // Groups and attribute slots do not count against region or cache limits.
          if(( slot.state & (CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_LOADER) ) == 0 )
          {
            // A disabled object is invalidated as soon as it is loaded, without removing its slot.
            if(( slot.state & CacheInternal.OBJECT_DISABLED ) != 0 )
            {
              invalidate( objid, false, false, true );
            }

            // check that the object fits in the region and the cache

            if(( slot.state & CacheInternal.OBJECT_INMEMORY ) != 0 )
            {
              // checkRegionCount adds this object to every region count and evicts, and returns
              // true if a region is still over its limit. A write is then refused and a load is
              // invalidated.
              if( checkRegionCount( slot ))
              {
                if(( objReq.type & (CacheInternal.OBJECT_REPLACE |
                                    CacheInternal.OBJECT_WRITEONLY) ) != 0 )
                {
                  throw new RegionFullException( CacheInternal.EXP_RFULL );
                }

                invalidate( objid, false, false, true );
              }

              // If the cache-wide count is full, a diskable serializable object is spooled to
              // disk. Otherwise a write is refused and a load is invalidated.
              if( !CacheInternal.incrCurCnt( slot ))
              {
                if((( slot.state & CacheInternal.OBJECT_DISKABLE ) != 0 ) &&
                    (CacheInternal.rootDiskPath != null) &&
                    (slot.object instanceof Serializable))
                {
                  // spool object to disk

                  bucket.spoolToDisk( slot );
                }
                else
                {
                  if(( objReq.type & (CacheInternal.OBJECT_REPLACE |
                                      CacheInternal.OBJECT_WRITEONLY) ) != 0 )
                  {
                    throw new CacheFullException( CacheInternal.EXP_FULL );
                  }

                  invalidate( objid, false, false, true );
                }
              }
            }
          }
        }
        catch (Exception ex)
        {
          // Any failure removes the half-loaded object unless the handle is already released.
          // Errors from that invalidation are dropped, so the original exception is the one
          // thrown.
          if( !released )
          {
            // failed to load, invalidate the object.

            try
            {
              invalidate( objid, true, false, true );
            }
            catch (Exception ee)
            {
            }
          }

          // state 0 keeps LOADED off. releaseable makes the finally clear the handle after the
          // waiters have been woken.
          state = 0;
          releaseable = true;
          throw CacheInternal.exceptionHandler( ex );
        }
        finally
        {
          // A list-load first pass keeps the slot in the loading state and keeps the ownership
          // held for loadList.
          if(( objReq.type & CacheInternal.OBJECT_LISTLOAD ) == 0 )
          {
            if( releaseLock )
            {
              // The fields are cleared before the call, so a failing release does not leave the
              // handle marking the lock as held.
              Object temp = lockName;
              lockName = null;
              releaseLock = false;

              // A timeout of -1 releases at once, without waiting for outstanding update
              // responses.
              releaseOwnership( temp, objReq.qualifier, -1 );
            }

            // LOADING and NEEDVERIFY are cleared and waiters are woken under loadLock, which pairs
            // with the wait loop below. If this step is skipped, other handles stay blocked on the
            // slot.
            synchronized (slot.loadLock)
            {
              slot.state |= state;
              slot.state &= ~(CacheInternal.OBJECT_LOADING | CacheInternal.OBJECT_NEEDVERIFY);
              slot.loadLock.notifyAll();
            }
          }

          // clearHandle sets slot to null, so it has to run after the loadLock block above.
          if( releaseable )
          {
            clearHandle();
          }
        }
      }
      else if(( objReq.type & CacheInternal.OBJECT_LISTLOAD ) == 0 )
      {
        // Another handle is loading this slot. A list-load first pass does not wait.
        try
        {
          // wait for pending load to complete

          synchronized (slot.loadLock)
          {
            // The loop tests the state again after every wakeup, because notifyAll wakes every
            // waiter.
            while(( slot.state & CacheInternal.OBJECT_LOADING ) != 0 )
            {
              slot.loadLock.wait();
            }
          }
        }
        catch (InterruptedException ex)
        {
          // An interrupted wait removes the object and clears the handle before rethrowing.
          invalidate( objid, true, false, true );
          clearHandle();
          throw CacheInternal.exceptionHandler( ex );
        }

        // After the wait, a null object means the other load failed, and the lock is released.
        if( slot.object == null )
        {
          release();
          throw new ObjectNotFoundException
            ( CacheInternal.EXP_OBJNFOUND + slot.name );
        }
      }
    }

    // Objects found already loaded, and objects whose group came only from their attributes, are
    // joined to the group here.
    if( slot.group == null && objReq.group != null )
    {
      // add the object to its group

      ObjectReq groupReq = new ObjectReq( CacheInternal.OBJECT_GROUP |
                                          CacheInternal.OBJECT_FINDONLY,
                                          objReq.group,
                                          objReq.qualifier,
                                          null,
                                          null,
                                          objReq.qualId );

      findGroup( groupReq, slot );
    }

    // With a parent, the handle keeps the parent's region number rather than the new region's.
    if( objReq.parent == null )
    {
      regionNumber = slot.regionNumber;
    }

    // Streams get a new InputStream on every call, over the file or over the byte array.
    if(( slot.state & CacheInternal.OBJECT_STREAM ) != 0 )
    {
      // Return an input stream

      object = getInStream( objReq );
    }
    else
    {
      object = slot.object;
    }
  }

  /**
   * Search the hashtable for the specified group, if found store the
   * group information in the specified slot.
   *
   * @param groupReq ObjectReq, the object parameters
   *
   * @param slot Mdslot, the slot to store the group information
   *
   * @exception CacheException cache searching exception
   *
   * @exception SecurityException security problem prevents search
   *
   * @exception IOException IO exception in the cache
   *
   */
  private void findGroup( ObjectReq groupReq, Mdslot slot )
    throws CacheException, SecurityException, IOException
  {
    Flag flag = new Flag();

    int hnum = CacheInternal.hashName( groupReq.name );
    Bucket bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];

    Mdslot slotgrp;
    if(( slotgrp = bucket.findSlot( groupReq, hnum, flag )) == null )
    {
      // A name equal to its qualifier is the region itself, so its absence is reported as a
      // missing region.
      if( groupReq.qualifier.equals( groupReq.name ))
      {
        throw new RegionNotFoundException
          ( CacheInternal.EXP_NOREGION + ": \"" + groupReq.qualifier + "\"" );
      }

      throw new ObjectNotFoundException
        ( CacheInternal.EXP_NOGROUP + ": \"" + groupReq.name + "\"" );
    }

    // An expired group counts as not found. With lock false, it is invalidated but not removed.
    if( checkTtl( slotgrp, false, false ))
    {
      throw new ObjectNotFoundException();
    }

    try
    {
      bucket.addChild( slotgrp, slot );
    }
    finally
    {
      // always release the group slot

      bucket.objRelease( findSlot( slotgrp.objid ), slotgrp.objid, true );
    }
  }

  /**
   * Find the region attributes for the specified object.
   *
   * @param req ObjectReq, the object request for which to find the region
   *        attributes.
   *
   * @exception CacheException cache searching exception
   *
   * @exception SecurityException security problem prevented search
   *
   * @exception IOException IO exception in the cache
   */
  private void findRegAttrs( ObjectReq req )
    throws CacheException, SecurityException, IOException
  {
    Flag flag = new Flag();
    // The attributes slot has the object's name and OBJECT_LOADER, and is searched in the handle's
    // region.
    ObjectReq regReq = new ObjectReq( CacheInternal.OBJECT_FINDONLY |
                                      CacheInternal.OBJECT_LOADER,
                                      req.name,
                                      req.qualifier,
                                      null,
                                      null,
                                      regionNumber );

    // get the objects region attributes

    int hnum = CacheInternal.hashName( req.name );
    Bucket bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];

    Mdslot mdslot;
    Attributes attributes;

    int snum = findSlot( objid );
    // Without an attributes slot, the object keeps its own settings.
    if(( mdslot = bucket.findSlot( regReq, hnum, flag )) == null )
    {
      // no attributes found, return

      return;
    }

    attributes = (Attributes)mdslot.object;
    if( attributes.loader != null )
    {
      // set the loader for later use

      slot.loader = attributes.loader;
    }

    // Also pick up ownerinfo slot

    if( mdslot.ownerInfo != null )
    {
      // The object shares its OwnerInfo with the attributes slot, so one lock covers both.
      slot.ownerInfo = mdslot.ownerInfo;
    }

    // get the objects parent (group)

    if((attributes.group != null) && ( req.group == null ))
    {
      // A group named in the request takes precedence over the group in the attributes.
      req.group = attributes.group;
    }

    // put the non-null attributes in the real slot

    if( attributes.attrSet )
    {
      bucket.setAttributes( snum, objid, attributes );
    }

    // loaderInherit marks an object that took nothing from its attributes. manipulateCascade then
    // leaves those attributes alone.
    if(( attributes.loader == null ) &&
       ( attributes.handlers == null ) &&
       !( attributes.attrSet ))
    {
      slot.loaderInherit = true;
    }

    // The attributes slot was locked by findSlot and is released with its own id.
    release( mdslot, mdslot.objid, true );
  }


  //*****   Invalidation methods   **********************************

  /**
   * Disables an object in the specified region.
   *
   * @param name String that identifies an object.
   *
   * @param qualifier String that identifies an object's region.
   *
   * @exception CacheException
   * <br>
   * cache is not available,
   * <br>
   * object or group not found,
   * <br>
   * distributed cache error.
   * <br>
   *
   * @exception IOException
   * <br>
   * an I/O problem occurred loading the object.
   * <br>
   *
   * @exception InterruptedException
   * <br>
   * the object was interrupted.
   * <br>
   *
   */
  void disable( Object name, String qualifier )
    throws CacheException,
           IOException,
           InterruptedException
  {
    manipulateObject( OP_DISABLE, name, qualifier, true, false, false );
    return;
  }

  /**
   * Enables an object in the specified region.
   *
   * @param name String that identifies an object.
   *
   * @param qualifier String that identifies an object's region.
   *
   * @exception CacheException
   * <br>
   * cache is not available,
   * <br>
   * object or group not found,
   * <br>
   * distributed cache error.
   * <br>
   *
   * @exception IOException
   * <br>
   * an I/O problem occurred loading the object.
   * <br>
   *
   * @exception InterruptedException
   * <br>
   * the object was interrupted.
   * <br>
   *
   */
  void enable( Object name, String qualifier )
    throws CacheException,
           IOException,
           InterruptedException
  {
    manipulateObject( OP_ENABLE, name, qualifier, true, false, false );
    return;
  }

  /**
   * Returns true if the object is disabled else false.
   *
   * @param name String that uniquely identifies an object.
   *
   * @param qualifier String that uniquely identifies a region.
   *
   * @return boolean true if the object is disabled else false.
   *
   * @exception CacheException Cache is not available
   *
   * @exception ObjectNotFoundException Object not found
   *
   * @exception IOException IO exception in the cache
   */
  boolean isDisabled( Object name, String qualifier )
    throws CacheException, ObjectNotFoundException, IOException
  {
    Object obj = null;
    Object slottmp = null;
    Flag flag = new Flag();
    ObjectReq request = new ObjectReq();
    long state = 0;
    boolean disabled = false;

    request.set( CacheInternal.OBJECT_FINDONLY,
                 name,
                 qualifier,
                 null,
                 null,
                 0 );

    int hnum = CacheInternal.hashName( name );
    Bucket bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];

    Mdslot mdslot;
    // An existing object answers from its state. Otherwise the DISABLED flag of its attributes
    // slot decides.
    if(( mdslot = bucket.findSlot( request, hnum, flag )) == null )
    {
      // look at the region attributes

      request.set( CacheInternal.OBJECT_FINDONLY | CacheInternal.OBJECT_LOADER,
                   name,
                   qualifier,
                   null,
                   null,
                   0 );

      if(( mdslot = bucket.findSlot( request, hnum, flag )) == null )
      {
        throw new ObjectNotFoundException
          ( CacheInternal.EXP_OBJNFOUND + " \"" + name + "\"" );
      }

      Attributes attributes = (Attributes)mdslot.object;

      // The slot is released before the flag test; the reference to its attributes was taken
      // first.
      bucket.objRelease( findSlot( mdslot.objid ), mdslot.objid, true );

      if(( attributes.flags & Attributes.DISABLED ) != 0 )
      {
        disabled = true;
      }
    }
    else
    {
      // The state is copied before the release.
      state = mdslot.state;
      bucket.objRelease( findSlot( mdslot.objid ), mdslot.objid, true );
      if(( state & CacheInternal.OBJECT_DISABLED ) != 0 )
      {
        disabled = true;
      }
    }

    return disabled;
  }

  /**
   * Invalidates the specified object in the cache.
   *
   * @param name String that uniquely identifies an object.
   *
   * @param qualifier String that uniquely identifies a region.
   *
   * @exception CacheException Cache is not available
   *
   * @exception IOException IO exception in the cache
   *
   * @exception InterruptedException Thread was interrupted
   */
  void invalidate( Object name, String qualifier )
    throws CacheException, IOException, InterruptedException
  {
    manipulateObject( OP_INVALIDATE, name, qualifier, true, false, false );
    return;
  }

  /**
   * Invalidates the specified object in the cache.
   *
   * @param name String that uniquely identifies an object.
   *
   * @param qualifier String that uniquely identifies a region.
   *
   * @param forceLocal boolean indicates the the distributed object
   *        should only be invalidated in the local system.
   *
   * @exception CacheException Cache is not available
   *
   * @exception IOException IO exception in the cache
   *
   * @exception InterruptedException Thread was interrupted
   */
  void invalidate( Object name, String qualifier, boolean forceLocal )
    throws CacheException, IOException, InterruptedException
  {
    // forceLocal turns off the broadcast.
    manipulateObject( OP_INVALIDATE, name, qualifier, forceLocal ? false : true, false, false );
    return;
  }

  /**
   * Destroys the specified object in the cache.
   *
   * @param name String that uniquely identifies an object.
   *
   * @param qualifier String that uniquely identifies a region.
   *
   * @exception CacheException Cache is not available
   *
   * @exception IOException IO exception in the cache
   *
   * @exception InterruptedException Thread was interrupted
   */
  void destroy( Object name, String qualifier )
    throws CacheException, IOException, InterruptedException
  {
    manipulateObject( OP_DESTROY, name, qualifier, true, false, false );
    return;
  }

  /**
   * Destroys the specified object in the cache.
   *
   * @param name String that uniquely identifies an object.
   *
   * @param qualifier String that uniquely identifies a region.
   *
   * @param forceLocal boolean indicates the the distributed object
   *        should only be destroyed in the local system.
   *
   * @exception CacheException Cache is not available
   *
   * @exception IOException IO exception in the cache
   *
   * @exception InterruptedException Thread was interrupted
   */
  void destroy( Object name, String qualifier, boolean forceLocal )
    throws CacheException, IOException, InterruptedException
  {
    manipulateObject( OP_DESTROY, name, qualifier, forceLocal ? false : true, false, false );
    return;
  }


  /**
   * Invalidates the specified objects from the specified region in the cache.
   *
   * @param names Object[] that uniquely identifies objects.
   *
   * @param qualifier String that uniquely identifies a region.
   *
   * @param forceLocal boolean indicates the the distributed object
   *        should only be invalidated in the local system.
   *
   * @exception CacheException Cache is not available
   *
   * @exception IOException IO exception in the cache
   *
   * @exception InterruptedException Thread was interrupted
   */
  void invalidate( Object[] names, String qualifier, boolean forceLocal )
    throws CacheException, IOException, InterruptedException
  {
    int len = names.length;
    for( int i=0; i<len; i++ )
    {
      // Null names are skipped. An exception on one name stops the rest of the array.
      if( names[i] != null )
        manipulateObject( OP_INVALIDATE, names[i], qualifier, forceLocal ? false : true, false, false );
    }
    return;
  }

  /**
   * Destroys the specified objects in the cache.
   *
   * @param names Object[] that uniquely identifies objects.
   *
   * @param qualifier String that uniquely identifies a region.
   *
   * @param forceLocal boolean indicates the the distributed object
   *        should only be destroyed in the local system.
   *
   * @exception CacheException Cache is not available
   *
   * @exception IOException IO exception in the cache
   *
   * @exception InterruptedException Thread was interrupted
   */
  void destroy( Object[] names, String qualifier, boolean forceLocal )
    throws CacheException, IOException, InterruptedException
  {
    int len = names.length;
    for( int i=0; i<len; i++ )
    {
      if( names[i] != null )
        manipulateObject( OP_DESTROY, names[i], qualifier, forceLocal ? false : true, false, false );
    }
    return;
  }


  /**
   * Invalidates or destroys the specified object in the cache.
   * Only called on the remote system to perform the invalidation.
   *
   * @param name String that uniquely identifies an object.
   *
   * @param qualifier String that uniquely identifies a region.
   *
   * @param hard boolean destroy if true
   *
   * @exception CacheException Cache is not available
   *
   * @exception IOException IO exception in the cache
   *
   * @exception InterruptedException Thread was interrupted
   */
  void remoteInvalidate( Object name, String qualifier, boolean hard, boolean forced )
    throws CacheException, IOException, InterruptedException
  {
    // Requests that arrive while the cache is not available are ignored.
    try
    {
      // The handle may have served another region, so 0 forces a fresh lookup.
      regionNumber = 0;
      // If the region is unknown here, there is nothing to change.
      if( !getRegionNumber( qualifier ))
        return;

      if( hard )
      {
        // remote is true and distribute is false, so only distributed objects are touched and
        // nothing is broadcast again.
        manipulateObject( OP_DESTROY, name, qualifier, false, true, forced );
      }
      else
      {
        manipulateObject( OP_INVALIDATE, name, qualifier, false, true, forced );
      }
    }
    catch (CacheNotAvailableException ex) {}
    return;
  }

  /**
   * Enables the specified object in the cache.
   * Only called on the remote system to perform the enable.
   *
   * @param name String that uniquely identifies an object.
   *
   * @param qualifier String that uniquely identifies a region.
   *
   * @exception CacheException Cache is not available
   *
   * @exception IOException IO exception in the cache
   *
   * @exception InterruptedException Thread was interrupted
   */
  void remoteEnable( Object name, String qualifier, boolean forced )
    throws CacheException, IOException, InterruptedException
  {
    try
    {
      regionNumber = 0;
      if( !getRegionNumber( qualifier ))
        return;

      manipulateObject( OP_ENABLE, name, qualifier, false, true, forced );
    }
    catch (CacheNotAvailableException ex) {}
    return;
  }

  /**
   * Disables the specified object in the cache.
   * Only called on the remote system to perform the disable.
   *
   * @param name String that uniquely identifies an object.
   *
   * @param qualifier String that uniquely identifies a region.
   *
   * @exception CacheException Cache is not available
   *
   * @exception IOException IO exception in the cache
   *
   * @exception InterruptedException Thread was interrupted
   */
  void remoteDisable( Object name, String qualifier, boolean forced )
    throws CacheException, IOException, InterruptedException
  {
    try
    {
      regionNumber = 0;
      if( !getRegionNumber( qualifier ))
        return;

      manipulateObject( OP_DISABLE, name, qualifier, false, true, forced );
    }
    catch (CacheNotAvailableException ex) {}
    return;
  }

  // Local method for object invalidation

  private void manipulateObject( int type,
                                 Object name,
                                 String qualifier,
                                 boolean distribute,
                                 boolean remote,
                                 boolean forced )
    throws CacheException, IOException, InterruptedException
  {
    // Applies one OP_ code to an object, or to its attributes slot when the object does not exist,
    // and broadcasts the change when distribute is set. remote marks a request received from
    // another cache.
    Mdslot mdslot;
    boolean distributed = false;

    int hnum = CacheInternal.hashName( name );
    Bucket bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];

    // Look for an object at the named location

    objReq.set( CacheInternal.OBJECT_FINDONLY, name, qualifier, null, null, regionNumber );
    if(( mdslot = bucket.findSlot( objReq, hnum, gFlag )) != null )
    {
      // A remote request never changes a local object that is not distributed.
      if( remote && (( mdslot.state & CacheInternal.OBJECT_DISTRIBUTE ) == 0 ))
      {
        release( mdslot, mdslot.objid, true );
        return;
      }

      if( CacheInternal.isDistributedObject( mdslot ))
      {
        if( distribute )
        {
          broadcastManipulation( type, mdslot, false );
        }
        else if((( mdslot.state & CacheInternal.OBJECT_ONDISK ) != 0 ) &&
                (( type & (OP_INVALIDATE | OP_DISABLE | OP_DESTROY) ) != 0 ))
        {
          // On the receiving side, the invalidation of a disk-spooled object is recorded. It is
          // spooled only when forced or when this cache is the disk leader.
          boolean spool = ( forced || CacheInternal.isDiskLeader ) ? true : false;
          CacheInternal.addInvalidation( mdslot, spool );
        }
        distributed = true;
      }

      // distributed true tells manipulate that no further broadcast is needed.
      if( !distribute )
      {
        distributed = true;
      }
    }
    else
    {
      // look for the region attributes

      objReq.set( CacheInternal.OBJECT_FINDONLY | CacheInternal.OBJECT_LOADER,
                  name, qualifier, null, null, regionNumber );
      if(( mdslot = bucket.findSlot( objReq, hnum, gFlag )) == null )
      {
        // look for the region itself

        int regHnum = CacheInternal.hashName( qualifier );
        Bucket regBucket = CacheInternal.hashtab[ regHnum % CacheInternal.HASHSIZE ];

        Mdslot slot;

        // There is neither an object nor attributes, so the region is looked up only to forward
        // the request to the other caches.
        objReq.set( CacheInternal.OBJECT_FINDONLY,
                    qualifier, qualifier, null, null, regionNumber );
        slot = regBucket.findSlot( objReq, regHnum, gFlag );

        if( slot != null )
        {
          // region found

          if(( CacheInternal.isDistributedObject( slot )) &&
             ( distribute ))
          {
            // objReq is set back to the object's name, because broadcastManipulation takes the
            // names from objReq when it gets no slot.
            objReq.set( CacheInternal.OBJECT_FINDONLY,
                        name, qualifier, null, null, regionNumber );
            broadcastManipulation( type,
                                   null,
                                   false );
            distributed = true;
          }
          release( slot, slot.objid, true );
        }
        // Nothing is changed locally in this case.
        return;
      }

      // Attributes with DISTRIBUTE are changed in the other caches too.
      if( distribute && CacheInternal.distributed )
      {
        if((((Attributes)mdslot.object).flags & Attributes.DISTRIBUTE) != 0 )
        {
          broadcastManipulation( type, null, false );
          distributed = true;
        }
      }

      // set the attributes

      if( type == OP_DISABLE )
      {
        ((Attributes)(mdslot.object)).setFlags(((Attributes)(mdslot.object)).flags |
                                               Attributes.DISABLED );
      }
      else if( type == OP_ENABLE )
      {
        ((Attributes)(mdslot.object)).setFlags(((Attributes)(mdslot.object)).flags &
                                               ~Attributes.DISABLED );
      }

      // only destroy continues with the attributes slot

      if( type != OP_DESTROY )
      {
        release( mdslot, mdslot.objid, true );
        return;
      }

      // A remote destroy removes the attributes only when they are distributed.
      if( remote && ((((Attributes)mdslot.object).flags & Attributes.DISTRIBUTE) == 0 ))
      {
        release( mdslot, mdslot.objid, true );
        return;
      }
    }

    // invalidate the object/region itself

    manipulate( type, mdslot.objid, true, distributed );
  }

  // Invalidate the specified object id and all objects which are children
  // of the specified object id.
  //
  void invalidate( long objId, boolean removeObj, boolean destroy, boolean distribute )
    throws CacheException, IOException
  {
    if( destroy )
    {
      manipulate( OP_DESTROY, objId, removeObj, distribute );
    }
    else
    {
      manipulate( OP_INVALIDATE, objId, removeObj, distribute );
    }
  }

  // Called from local invalidate methods and findObject to invalidate
  // an object and its children.

  void manipulate( int type, long objId, boolean removeObj, boolean distribute )
    throws CacheException, IOException
  {
    GroupInfo group = manipulateCascade( type, objId, removeObj, distribute );

    // release the group returned by the cascade

    if( group != null )
    {
      // The group collected by the cascade is released in the bucket given by its id.
      int gnum = findBucket( group.id );
      int gsnum = findSlot( group.id );
      CacheInternal.hashtab[ gnum ].objReleaseGroup( gsnum, group, objId );
    }
  }

  /**
   * Applies type to objId, then to every child depth first, then to the attributes slot of each
   * changed object. distribute true means no broadcast is needed. Returns the group of objId for
   * the caller to release.
   */
  GroupInfo manipulateCascade( int type, long objId, boolean removeObj, boolean distribute )
    throws CacheException, IOException
  {
    int snum;
    Bucket bucket;
    int hnum;
    int qnum = 0;
    long[] objlist = null;
    String childQualifier = null;
    Object childName = null;
    Mdslot mdslot;
    GroupInfo group = null;

    // find the slot

    hnum = findBucket( objId );
    snum = findSlot( objId );
    bucket = CacheInternal.hashtab[hnum];

    try
    {
      mdslot = bucket.getSlot( snum, objId, false );
    }
    catch (InvalidObjectException ex)
    {
      // A vanished slot is an error only when removeObj is true. Children are called with false,
      // so a vanished child is skipped.
      if( removeObj )
      {
        throw ex;
      }
      return( null );
    }

    // A local change to a distributed object is still broadcast, once. Children then inherit
    // distribute true and do not broadcast again.
    if( !distribute && CacheInternal.isDistributedObject( mdslot ))
    {
      distribute = true;
      broadcastManipulation( type, mdslot, true );
    }

    // if the object has children, put the children ids in a list

    if(( mdslot.state & CacheInternal.OBJECT_GROUP ) != 0 )
    {
      // Disabling a group marks the group slot itself. Its children are handled by the cascade
      // below.
      if( type == OP_DISABLE )
      {
        mdslot.state |= CacheInternal.OBJECT_DISABLED;
      }
      else if( type == OP_ENABLE )
      {
        mdslot.state &= ~CacheInternal.OBJECT_DISABLED;
      }

      if( mdslot.children != null )
      {
        objlist = bucket.clearChildList( mdslot, (type == OP_DESTROY) );
      }
    }

    // save the name and qualifier to find the attributes later

    if(( type & (OP_DISABLE | OP_ENABLE | OP_DESTROY) ) != 0 )
    {
      // The attributes slot of an object marked loaderInherit is left alone.
      if( !mdslot.loaderInherit )
      {
        childName = mdslot.name;
        childQualifier = mdslot.qualifier;
        qnum = mdslot.regionNumber;
      }
    }

    // save the group if there is one to release

    if((( type & (OP_INVALIDATE | OP_DISABLE) ) != 0 &&
        ( mdslot.state & (CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_LOADER) ) == 0 ) ||
       ( type == OP_DESTROY ))
    {
      // Invalidate and disable release the group of plain objects only. Destroy releases it for
      // every slot.
      if( mdslot.groupId != 0 )
      {
        group = new GroupInfo( mdslot.groupId, mdslot.mygId );
      }
    }

    // Enable never invalidates. Attribute slots are invalidated only by destroy.
    if((((( type & (OP_INVALIDATE | OP_DISABLE) ) != 0 ) &&
         (( mdslot.state & CacheInternal.OBJECT_LOADER ) == 0 )) ||
        ( type == OP_DESTROY ))
      )
    {
       bucket.objInvalidate( snum, objId, removeObj, (type == OP_DESTROY) );
    }

    // manipulate all child objects, walking down tree
    if( objlist != null )
    {
      for( int i=0; i<objlist.length; i++ )
      {
        // Zero entries are empty places in the child list.
        if( objlist[i] != 0 )
        {
          manipulateCascade( type, objlist[i], false, distribute );
        }
      }
    }

    // update the attributes of the object

    if( childName != null )
    {
      // This overwrites the handle's objReq.
      objReq.set( CacheInternal.OBJECT_FINDONLY | CacheInternal.OBJECT_LOADER,
                  childName,
                  childQualifier,
                  null,
                  null,
                  qnum );
      hnum = CacheInternal.hashName( childName );
      bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];
      Flag flag = new Flag();

      if(( mdslot = bucket.findSlot( objReq, hnum, flag )) != null )
      {
        if( type == OP_DESTROY )
        {
          // Destroy removes the attributes slot too, without another broadcast.
          manipulateCascade( type, mdslot.objid, true, true );
        }
        else if( type == OP_DISABLE )
        {
          ((Attributes)(mdslot.object)).setFlags(((Attributes)(mdslot.object)).flags |
                                                 Attributes.DISABLED );
        }
        else if( type == OP_ENABLE )
        {
          ((Attributes)(mdslot.object)).setFlags(((Attributes)(mdslot.object)).flags &
                                                 ~Attributes.DISABLED );
        }
        // After a destroy the attributes slot is gone, so only the other cases release it.
        if( type != OP_DESTROY )
        {
          release( mdslot, mdslot.objid, true );
        }
      }
    }

    return group;
  }

  /**
   * Sends a broadcast to other members of the cache to notify them of a
   * invalidate, enable, disable, destroy.
   *
   * @exception NetworkException if there is a problem with the
   *            network when broadcasting the network.
   */
  void broadcastManipulation( int type, Mdslot mdslot, boolean change_attr )
    throws NetworkException
  {
    Task net_task;
    // Only objects with REPLY wait for answers, and never for broadcasts made from the cascade
    // (change_attr true).
    boolean synchronous = !change_attr && mdslot != null &&
                          (mdslot.state & CacheInternal.OBJECT_REPLY) != 0;
    int excluded = 1;

    // record the invalidation of disk spooled objects

    if(( type & (OP_INVALIDATE | OP_DISABLE | OP_DESTROY) ) != 0 )
    {
      if(( mdslot != null ) && (( mdslot.state & CacheInternal.OBJECT_ONDISK ) != 0 ))
      {
        CacheInternal.addInvalidation( mdslot, true );
        // excluded is 0 in the message when this cache recorded the invalidation of a disk-spooled
        // object, and 1 otherwise.
        excluded = 0;
      }
    }

    // Send a broadcast to other members of the cache group
    //

    Message message;
    if( mdslot != null )
    {
      message = new Message( mdslot.name,
                             mdslot.qualifier,
                             mdslot.group,
                             excluded,
                             synchronous,
                             type == OP_DESTROY );
    }
    else
    {
      // Without a slot, the names come from objReq, which callers set before calling.
      message = new Message( objReq.name,
                             objReq.qualifier,
                             objReq.group,
                             excluded,
                             synchronous,
                             type == OP_DESTROY );
    }

    if(( type & (OP_INVALIDATE | OP_DESTROY) ) != 0 )
    {
      // Destroy goes out as an INVALIDATE task; the destroy flag in the message tells the two
      // apart.
      net_task = new Task( Task.INVALIDATE, message );
    }
    else if( type == OP_DISABLE )
    {
      net_task = new Task( Task.DISABLE, message );
    }
    else
    {
      net_task = new Task( Task.ENABLE, message );
    }

    Net.broadcast( net_task, this, Channel.ATOMIC );

    // save the responses in the respList

    if( synchronous )
    {
      // Responses collect in respList for waitForAllResponse. resp is handed over and cleared.
      if( respList == null )
      {
        respList = new ResponseList();
      }

      respList.addToReplyList( resp );
      resp = null;
    }
  }

  /**
   * Sends the new value of slot to the other caches. With REPLY set, the response is kept on the
   * lock when this handle owns the slot, so releaseOwnership can wait for it; otherwise it goes to
   * respList.
   */
  void broadcastUpdate( Object obj, Mdslot slot )
    throws IOException,
           InvalidObjectException,
           NetworkException
  {
    Groups[] groups = null;
    boolean session = false;
    int cmd = Task.UPDATE;
    // Only the type bits of the request travel with the update.
    long flags = ( objReq.type & CacheInternal.OBJECT_TYPES );
    boolean synchronous = (( slot.state & CacheInternal.OBJECT_REPLY ) != 0 );

    UpdateMessage message = new UpdateMessage( slot.name,
                                               slot.qualifier,
                                               slot.group,
                                               groups,
                                               flags,
                                               obj,
                                               slot.objStatus.createTime,
                                               synchronous );
    Task net_task = new Task( cmd, message, session );
    Net.broadcast( net_task, this, Channel.ATOMIC );

    if( synchronous )
    {
      // keep the response to wait for the update

      if(( slot.ownerInfo != null ) &&
         ( slot.ownerInfo.lockHolder == this ))
      {
        slot.ownerInfo.addResponse( resp );
        resp = null;
      }
      else
      {
        if( respList == null )
        {
          respList = new ResponseList();
        }
        respList.addToReplyList( resp );
        resp = null;
      }
    }
  }

  /**
   * Cancels the response to a broadcast
   */
  void cancelResponse()
  {
    // Nothing to do when no response is pending.
    if( resp == null )
    {
      return;
    }

    CacheInternal.respQ.freeRespSlot( resp.id );
    resp = null;
  }

  /**
   * Decrements counts on the specified object to allow invalidation
   * or disk spooling.
   *
   */
  void release( Mdslot slot, long objid, boolean slotchg )
    throws CacheException
  {
    GroupInfo group;
    int hnum = findBucket( objid );
    int snum = findSlot( objid );
    Bucket bucket = CacheInternal.hashtab[ hnum ];

    // close the input stream of disk spooled objects

    if((( slot.state & CacheInternal.OBJECT_STREAM ) != 0 ) &&
       (( object instanceof InputStream )))
    {
      // An InputStream handed out for a stream object is closed before its slot is released.
      closeInStream();
    }

    group = bucket.objRelease( snum, objid, slotchg );

    // objRelease may also hand back a group to release, which lives in the bucket given by the
    // group's id.
    if( group != null )
    {
      int gnum = findBucket( group.id );
      int gsnum = findSlot( group.id );
      CacheInternal.hashtab[ gnum ].objReleaseGroup( gsnum, group, objid );
    }
  }

  /**
   * Releases a cache handle.
   *
   * @exception CacheException the cache is not available or an IO problem occurred
   */
  void release()
    throws CacheException
  {
    // A pending response is cancelled even when no slot is held.
    if( resp != null )
    {
      // cancel any pending responses

      cancelResponse();
    }

    if( released )
      return;

    // clearHandle also resets regionNumber.
    release( slot, objid, true );
    clearHandle();
  }

  /**
   * Clears the lock table and cancels all outstanding locks.
   */
  void clearLockTable()
  {
    if( lockTable == null )
      return;

    if( !lockTable.isEmpty() )
    {
      Enumeration enumx = lockTable.keys();
      while( enumx.hasMoreElements() )
      {
        // release the ownership

        try
        {
          // A failing release is ignored, so every lock is tried.
          Object key = enumx.nextElement();
          Object obj = lockTable.get( key );

          // Destroyed markers have no lock to release.
          if(( obj != null ) && !( "000DESTROYED$$".equals( obj )))
          {
            releaseOwnership( key, ((Mdslot)obj).qualifier, -1 );
          }
        }
        catch (Exception ex) {}
      }

      lockTable.clear();
    }

    lockTable = null;
  }

  /**
   * Releases a cache handle
   */
  void releaseHandle()
  {
    try
    {
      // Order: the slot first, then responses, then ownership locks, then the request.
      release();
      regionNumber = 0;
      cancelAllResponse();
      clearLockTable();
      objReq.reset();
    }
    catch( Exception exc )
    {
      // Errors are passed to exceptionHandler and not rethrown.
      CacheInternal.exceptionHandler( exc );
    }
  }

  /***********************************************************************
   * Get the current attributes of an object or its region from the cache
   *
   * @exception CacheException Cache is not available
   *
   * @exception ObjectNotFoundException Object not found
   *
   * @exception IOException IO exception in the cache
   *
   */
  Attributes getAttributes( Object name, String qualifier )
    throws CacheException, ObjectNotFoundException, IOException
  {
    Object obj = null;
    Object slottmp = null;
    Flag flag = new Flag();
    ObjectReq request = new ObjectReq();

    request.set( CacheInternal.OBJECT_FINDONLY,
                 name,
                 qualifier,
                 null,
                 null,
                 0 );

    Attributes attributes;
    int hnum = CacheInternal.hashName( name );
    Bucket bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];

    Mdslot mdslot;
    if(( mdslot = bucket.findSlot( request, hnum, flag )) != null )
    {
      attributes = getAttributes( mdslot );
      // The attributes are built from the slot before its lock is dropped.
      bucket.objRelease( findSlot( mdslot.objid ), mdslot.objid, true );
    }
    else
    {
      // try getting the attributes of the region

      request.set( CacheInternal.OBJECT_FINDONLY | CacheInternal.OBJECT_LOADER,
                   name,
                   qualifier,
                   null,
                   null,
                   0 );

      if(( mdslot = bucket.findSlot( request, hnum, flag )) == null )
      {
        throw new ObjectNotFoundException
          ( CacheInternal.EXP_OBJNFOUND + name );
      }

      Attributes regAttr = (Attributes)mdslot.object;
      bucket.objRelease( findSlot( mdslot.objid ), mdslot.objid, true );
      // A clone, so callers cannot change the stored region attributes.
      attributes = (Attributes)regAttr.clone();
    }

    return attributes;
  }

  /***********************************************************************
   * Get the current attributes of the slot
   *
   */
  Attributes getAttributes( Mdslot mdslot )
  {
    // Only the state bits tested below become Attributes flags; no other state bits are reported.
    Attributes attr = new Attributes();
    long ttl = 0;
    long flags = 0;

    if( mdslot.ttlInterval > 0 )
    {
      attr.ttl = mdslot.ttlInterval;
    }

    if(( mdslot.state & CacheInternal.OBJECT_DISTRIBUTE ) != 0 )
    {
      flags |= Attributes.DISTRIBUTE;
    }

    if(( mdslot.state & CacheInternal.OBJECT_REPLY ) != 0 )
    {
      flags |= Attributes.REPLY;
    }

    if(( mdslot.state & CacheInternal.OBJECT_SYNCUP ) != 0 )
    {
      flags |= Attributes.SYNCHRONIZE;
    }

    if(( mdslot.state & CacheInternal.OBJECT_DISKABLE ) != 0 )
    {
      flags |= Attributes.SPOOL;
    }

    if(( mdslot.state & CacheInternal.OBJECT_TTLDESTROY ) != 0 )
    {
      flags |= Attributes.GROUP_TTL_DESTROY;
    }

    if(( mdslot.state & CacheInternal.OBJECT_ORIGINAL ) != 0 )
    {
      flags |= Attributes.ORIGINAL;
    }

    if(( mdslot.state & CacheInternal.OBJECT_ALLOWNULL ) != 0 )
    {
      flags |= Attributes.ALLOWNULL;
    }

    if(( mdslot.state & CacheInternal.OBJECT_MEASURESIZE ) != 0 )
    {
      flags |= Attributes.MEASURE;
    }

    attr.flags          = flags;
    attr.version        = mdslot.version;
    attr.ttl            = mdslot.ttlInterval;
    attr.idleTime       = mdslot.idleTime;
    attr.createTime     = mdslot.objStatus.createTime;
    attr.defaultTtl     = mdslot.ttlDefaultInterval;
    attr.userAttrs      = mdslot.userAttrs;
    attr.priority       = mdslot.objStatus.priority;
    // maxCount is the limit of the last entry in regionCount, or 0 when there are no counts.
    attr.maxCount       = ( mdslot.regionCount == null ) ?
                          0 : mdslot.regionCount[mdslot.regionCount.length-1].max;

    if( mdslot.eventHandlers != null )
    {
      // Up to six event handlers are copied. A handler that setCacheEventListener rejects is left
      // out.
      for( int i=0; i<6; i++ )
      {
        if( mdslot.eventHandlers[i] != null )
        {
          try
          {
            attr.setCacheEventListener( i,
                                        mdslot.eventHandlers[i],
                                        mdslot.eventDefault[i] );
          }
          catch (InvalidArgumentException iex) {}
        }
      }
    }

    return attr;
  }

  /**
   * Sets the attributes of the object held by this handle.
   *
   * @param attr Attributes
   *
   * @exception InvalidHandleException specified cache handle is invalid.
   *
   * @exception IOException An I/O problem occurred loading the object.
   *
   * @exception CantSynchronizeGroupException object group can not be synchronized
   */
  void setAttributes( Attributes attr )
    throws InvalidHandleException,
           IOException,
           CantSynchronizeGroupException,
           InvalidObjectException
  {
    // Throws unless the handle holds a slot.
    checkHandle();

    int hnum = findBucket( objid );
    int snum = findSlot( objid );
    CacheInternal.hashtab[ hnum ].setAttributes( snum, objid, attr );
  }

  /**
   * Gets the current object status information from the cache
   *
   * @param name String that uniquely identifies an object.
   *
   * @param qualifier String that uniquely identifies a region.
   *
   * @return ObjectStatus object's status information
   *
   * @exception CacheException Cache is not available
   *
   * @exception ObjectNotFoundException Object not found
   *
   * @exception IOException IO exception in the cache
   *
   */
  ObjectStatus getStatus( Object name, String qualifier )
    throws CacheException, ObjectNotFoundException, IOException
  {
    ObjectStatus osn = null;
    Flag flag = new Flag();
    ObjectReq request = new ObjectReq();

    request.set( CacheInternal.OBJECT_FINDONLY,
                 name,
                 qualifier,
                 null,
                 null,
                 0 );

    int hnum = CacheInternal.hashName( name );
    Bucket bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];

    Mdslot mdslot;
    if(( mdslot = bucket.findSlot( request, hnum, flag )) != null )
    {
      // The slot's own ObjectStatus object is returned and is read after the slot was released.
      // The result is null when the name is not found.
      osn = mdslot.objStatus;
      bucket.objRelease( findSlot( mdslot.objid ), mdslot.objid, true );
    }

    return osn;
  }

  /**
   * Gets the current region aggregate status information
   * from the cache.
   *
   * @param name String that uniquely identifies an object.
   *
   * @param qualifier String that uniquely identifies a region.
   *
   * @return AggregateStatus status information for
   *         the specified region or subregion.
   *
   * @exception CacheException Cache is not available
   *
   * @exception IOException IO exception in the cache
   *
   */
  AggregateStatus getAggregateStatus( Object name, String qualifier )
    throws CacheException, ObjectNotFoundException, IOException
  {
    AggregateStatus agNode = null;
    Flag flag = new Flag();
    ObjectReq request = new ObjectReq();

    request.set( CacheInternal.OBJECT_FINDONLY,
                 name,
                 qualifier,
                 null,
                 null,
                 0 );

    int hnum = CacheInternal.hashName( name );
    Bucket bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];

    Mdslot mdslot;
    if(( mdslot = bucket.findSlot( request, hnum, flag )) != null )
    {
      // Only groups have an aggregate status; other names give null.
      if(( mdslot.state & CacheInternal.OBJECT_GROUP ) != 0 )
        agNode = mdslot.aggStatus;

      bucket.objRelease( findSlot( mdslot.objid ), mdslot.objid, true );
    }

    return agNode;
  }

  /**
   * Gets ownership of the specified object.  This routine blocks until
   * ownership has been granted for the specified object or the timeout
   * has expired.
   *
   * @param name Object name of the object to lock.
   *
   * @param qualifier String to identify the objects region.
   *
   * @param group String the group the object's in.
   *
   * @param timeout int number of milliseconds to wait for the response.
   *
   * @return Object the name of the owning object.
   *
   * @exception InvalidHandleException Invalid handle
   *
   * @exception ObjectNotFoundException Object not found
   *
   * @exception InvalidObjectException Object was destroyed
   *
   * @exception ObjectNotSynchronizedException Object not marked sync'd
   *
   * @exception ResponseFailedException The response failed
   *
   * @exception TimeoutException getOwnership timed out
   *
   * @exception InterruptedException getOwnership was interrupted
   *
   * @exception IOException IO exception in the cache
   */
  Object getOwnership( Object name, String qualifier, String group, int timeout )
    throws InvalidHandleException,
           ObjectNotFoundException,
           InvalidObjectException,
           ObjectNotSynchronizedException,
           ResponseFailedException,
           TimeoutException,
           InterruptedException,
           IOException,
           CacheException,
           NetworkException
  {
    Object obj = null;
    Object owner = null;
    Flag flag = new Flag();
    ObjectReq request = new ObjectReq();
    boolean established = false;

    // look for the given object, its attributes and its group

    owner = name;

    // The lock is searched in this order: the name's attributes slot with owner info, then a
    // synchronized group with that name, then the named group. Each miss releases the slot it
    // found. On a hit, mdslot stays locked until the finally below.
    request.set( CacheInternal.OBJECT_FINDONLY | CacheInternal.OBJECT_LOADER,
                 name, qualifier, null, null, 0 );

    int hnum = CacheInternal.hashName( name );
    Bucket bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];

    Mdslot mdslot;
    if(( mdslot = bucket.findSlot( request, hnum, flag )) != null )
    {
      if((( mdslot.state & CacheInternal.OBJECT_NOTDEFINED ) == 0 ) &&
         ( mdslot.ownerInfo != null ))
      {
        owner = mdslot.ownerInfo.slot.name;
        established = true;
      }
      else
      {
        bucket.objRelease( findSlot( mdslot.objid ), mdslot.objid, true );
      }
    }

    if( !established )
    {
      request.set( CacheInternal.OBJECT_FINDONLY,
                   name,
                   qualifier,
                   null,
                   null,
                   0 );

      hnum = CacheInternal.hashName( name );
      bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];

      if(( mdslot = bucket.findSlot( request, hnum, flag )) != null )
      {
        if(( mdslot.state & (CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_SYNCUP) ) ==
            (CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_SYNCUP) )
        {
          owner = mdslot.ownerInfo.slot.name;
          established = true;
        }
        else
        {
          bucket.objRelease( findSlot( mdslot.objid ), mdslot.objid, true );
        }
      }
    }

    if( !established && group != null )
    {
      request.set( CacheInternal.OBJECT_FINDONLY,
                   group,
                   qualifier,
                   null,
                   null,
                   0 );

      hnum = CacheInternal.hashName( group );
      bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];

      if(( mdslot = bucket.findSlot( request, hnum, flag )) != null )
      {
        if(( mdslot.state & CacheInternal.OBJECT_GROUP ) != 0 )
        {
          // A SYNCDEF group gives each owner name its own lock, so the owner stays the requested
          // name. A SYNCUP group has one owner for the whole group.
          if(( mdslot.state & CacheInternal.OBJECT_SYNCDEF ) != 0 )
          {
            established = true;
          }
          else if(( mdslot.state & CacheInternal.OBJECT_SYNCUP ) != 0 )
          {
            established = true;
            owner = mdslot.ownerInfo.slot.name;
          }
          else
          {
            bucket.objRelease( findSlot( mdslot.objid ), mdslot.objid, true );
          }
        }
        else
        {
          bucket.objRelease( findSlot( mdslot.objid ), mdslot.objid, true );
        }
      }
    }

    // No synchronized owner was found, and nothing is held at this point.
    if( established == false )
    {
      throw new ObjectNotSynchronizedException
        ( CacheInternal.EXP_OBJNOSYNC + name );
    }

    // now mdslot contains the locked object/region
    // owner contains the name of the owning object that we want the lock on.

    try
    {
      getOwnership( timeout, mdslot, owner );
    }
    finally
    {
      // mdslot is released whether or not the lock was granted.
      bucket.objRelease( findSlot( mdslot.objid ), mdslot.objid, true );
    }
    // The returned owner name, which may differ from the requested name, is the key that
    // releaseOwnership needs.
    return( owner );
  }

  /**
   * Takes the lock for owner through mdslot, first locally and then by asking the group. On
   * success the owner is recorded in lockTable with the owning slot. The caller keeps mdslot
   * locked.
   */
  private void getOwnership( int timeout,
                             Mdslot mdslot,
                             Object owner )
    throws ObjectNotFoundException,
           ObjectNotSynchronizedException,
           InvalidObjectException,
           CacheException,
           ResponseFailedException,
           TimeoutException,
           InterruptedException,
           NetworkException
  {
    // Timeouts below 3000 ms are raised to 3000 ms.
    int minTimeout = 3000;

    OwnerInfo info;
    Mdslot mdslot_obj;
    boolean local;

    // For a group with SYNCDEF, the group's lockTable keeps one OwnerInfo per owner name, created
    // on first use. Any other group can only be locked under the name of its own owner slot.
    if(( mdslot.state & CacheInternal.OBJECT_GROUP ) != 0 )
    {
      mdslot_obj = mdslot.ownerInfo.slot;

      // Slots that are not distributed are locked locally only.
      local = (CacheInternal.isDistributedObject(mdslot) == true ? false : true);

      if(( mdslot.state & CacheInternal.OBJECT_SYNCDEF ) != 0 )
      {
        if(( info = (OwnerInfo)mdslot.lockTable.get( owner )) == null )
        {
          info = new OwnerInfo( mdslot_obj );
          mdslot.lockTable.put( owner, info );
        }
      }
      else
      {
        if( !owner.equals( mdslot_obj.name ))
          throw new ObjectNotSynchronizedException
            ( CacheInternal.EXP_OBJNOSYNC + owner );
        else
          info = mdslot.ownerInfo;
      }
    }
    else
    {
      Attributes attr = (Attributes)mdslot.object;
      info = mdslot.ownerInfo;
      local = (CacheInternal.isDistributedObject(mdslot) == true ? false : true);
      mdslot_obj = mdslot;
    }

    int hnum = findBucket( mdslot_obj.objid );
    int snum = findSlot( mdslot_obj.objid );  // snum is not used
    Bucket bucket = CacheInternal.hashtab[ hnum ];

    if( info == null )
    {
      throw new ObjectNotSynchronizedException
        ( CacheInternal.EXP_OBJNOSYNC + mdslot_obj.name );
    }

    // set the actual timeout

    if( timeout < minTimeout )
      timeout = minTimeout;

    // loop until we get ownership of the specified object

    long beforeTime;
    // afterTime marks the last time the remaining timeout was charged. Each charge subtracts the
    // elapsed milliseconds, so with 3000 ms left, a retry that took 250 ms leaves 2750 ms.
    long afterTime = System.currentTimeMillis();
    while( timeout > 0 )
    {
      // A lock granted locally needs no broadcast.
      if( bucket.getLock( mdslot, info, this, local, timeout ))
      {
        if( lockTable == null )
          lockTable = new Hashtable();

        lockTable.put( owner, mdslot_obj );
        return;
      }

      long flags = (mdslot_obj.state & CacheInternal.OBJECT_TYPES);
      LockMessage message = new LockMessage( mdslot_obj.name,
                                             mdslot_obj.qualifier,
                                             mdslot_obj.group,
                                             owner,
                                             flags,
                                             true );

      Task net_task = new Task( Task.GETLOCK, message );

      // on retry give it a short rest

      if( info.retry )
      {
        // A retry first sleeps s_lockSleep ms. The loop then stops once the time left is negative.
        try
        {
          Thread.sleep( s_lockSleep );
        }
        catch (InterruptedException ex) {}

        beforeTime = System.currentTimeMillis();
        timeout -= (int)(beforeTime - afterTime);
        afterTime = beforeTime;
        if( timeout < 0 )
          break;
      }

      // The request carries the time left.
      net_task.setWaitTime( timeout );

      // broadcast the lock request to the group

      Net.broadcast( net_task, this, Channel.TOTAL );

      int stat;
      Exception failExc = null;
      String failCacheName = null;
      try
      {
        resp.waitFor( timeout );
        // The answer is applied to info before the status is read, and the response slot is freed
        // before the status is acted on.
        bucket.checkOwnershipResponse( info, resp );

        stat = resp.status;
        if( resp.exception != null )
        {
          failExc = resp.getException();
          failCacheName = resp.cacheName;
        }
        CacheInternal.respQ.freeRespSlot( resp.id );
        resp = null;

        // Status 1 grants the lock.
        if( stat == 1 )
        {
          if( lockTable == null )
            lockTable = new Hashtable();

          lockTable.put( owner, mdslot_obj );
          return;
        }

        // Status 7 retries. It sleeps only when no local lock holder is recorded, and the elapsed
        // time is charged to the timeout.
        if( stat == 7 )
        {
          // delay and try again

          if( info.lockHolder == null )
          {
            try
            {
              Thread.sleep( s_lockSleep );
            }
            catch (InterruptedException ie) {}
          }

          beforeTime = System.currentTimeMillis();
          timeout -= (int)(beforeTime - afterTime);
          afterTime = beforeTime;
          continue;
        }
      }
      catch (CacheException cex)
      {
        // On a failed wait, the response is still applied and its slot freed before the exception
        // goes up.
        bucket.checkOwnershipResponse( info, resp );
        CacheInternal.respQ.freeRespSlot( resp.id );
        resp = null;
        throw cex;
      }

      // response failed

      if(( stat != 6 ) &&
         (( mdslot.state & CacheInternal.OBJECT_VALID ) != 0 ))
      {
        // Any other status ends the loop without a retry. It throws ResponseFailedException if the
        // status is not 6 and the slot is still valid, and InvalidObjectException otherwise.
        if( failExc == null )
        {
          throw new ResponseFailedException( CacheInternal.EXP_RESPFAIL );
        }
        else
        {
          throw new ResponseFailedException( CacheInternal.EXP_RESPFAIL,
                                             failExc,
                                             failCacheName );
        }
      }

      throw new InvalidObjectException( CacheInternal.EXP_INVALOBJ );
    }

    // Reached only when retries have used up the timeout.
    throw new TimeoutException();
  }

  /**
   * Releases ownership on the specified object.
   *
   * @param name Object name of the object owned.
   *
   * @param timeout int time to wait for outstanding responses
   *        before releasing ownership.
   *
   * @exception NotOwnerException This handle does not own the object
   *
   * @exception IOException IO exception in the cache
   *
   * @exception CacheException General cache exception
   */
  void releaseOwnership( Object name, String qualifier, int timeout )
    throws NotOwnerException, IOException, CacheException
  {
    // no locks held in this handle

    if( lockTable == null )
    {
      // Every case where this handle is not the recorded holder throws NotOwnerException.
      throw new NotOwnerException( CacheInternal.EXP_NOTOWNER + name );
    }

    // not an owner of specified resource

    Object obj = lockTable.get( name );
    if( obj == null )
    {
      throw new NotOwnerException( CacheInternal.EXP_NOTOWNER + name );
    }

    // A destroyed marker throws SyncObjectDestroyedException and stays in the table.
    // clearLockTable skips such markers.
    if( "000DESTROYED$$".equals( obj ))
    {
      throw new SyncObjectDestroyedException( CacheInternal.EXP_SYNCDESTROYED
                                              + name );
    }

    Mdslot mdslot = (Mdslot)obj;
    OwnerInfo info;

    // An owner name equal to the slot's name uses the slot's OwnerInfo. Any other name was locked
    // as a sub-owner in the group's lock table.
    if( name.equals( mdslot.name ))
    {
      info = mdslot.ownerInfo;
    }
    else
    {
      // sub object owns the object

      info = (OwnerInfo)mdslot.lockTable.get( name );
    }

    // An entry whose state is 3 counts as not owned.
    if(( info == null ) || ( info.state == 3 ))
    {
      throw new NotOwnerException( CacheInternal.EXP_NOTOWNER + name );
    }

    if( info.lockHolder != this )
    {
      throw new NotOwnerException( CacheInternal.EXP_NOTOWNER + name );
    }

    // find the bucket that holds the owner info

    int hnum = findBucket( mdslot.objid );
    int snum = findSlot( mdslot.objid );
    Bucket bucket = CacheInternal.hashtab[ hnum ];

    // Only a positive timeout waits for the update responses that broadcastUpdate attached to the
    // lock.
    if( timeout > 0 )
    {
      if( info.respList != null )
      {
        try
        {
          info.respList.waitForAll( timeout );
        }
        catch (TimeoutException tex)
        {
          // A timeout leaves the lock held and the entry in lockTable.
          throw tex;
        }
        catch (Exception exc)
        {
          // cancel the responses

          info.respList.cancelAll();
          // Other failures cancel the responses and give up the lock, but the entry stays in
          // lockTable.
          bucket.releaseLock( info, this );
          throw CacheInternal.exceptionHandler( exc );
        }
      }
    }

    bucket.releaseLock( info, this );
    // The entry is removed only after the bucket has released the lock.
    lockTable.remove( name );
    return;
  }

  /**
   * Receives an update broadcast for a 'distributed' object.
   *
   * @param message UpdateMessage contains all information about the object
   *
   * @param cmd int the command that distributed the object
   *
   * @exception CacheException Cache is not available
   *
   * @exception IOException IO exception in the cache
   *
   * @exception NetworkException Failure over the network.
   */
  void updateRemote( UpdateMessage message, int cmd ) throws CacheException,
    IOException,
    NetworkException,
    InterruptedException,
    ClassNotFoundException
  {
    Groups[] groups = message.groups;
    String group;

    // get the object

    Object obj = null;
    // The update carries the object in serialized form, and it is read through the region's
    // CacheObjectInputStream.
    if( message.updateObj != null )
    {
      // reconstitute an object

      ByteArrayInputStream bis =
        new ByteArrayInputStream( (byte[])( message.updateObj ));
      CacheObjectInputStream ois =
        new CacheObjectInputStream( bis, message.qualifier );

      try
      {
        obj = ois.readObject();
      }
      catch (ClassNotFoundException cnfE)
      {
        // Don't have the class at this end, ignore the update.

        if( CacheInternal.shouldLog( CacheLogger.WARNING ))
        {
          CacheInternal.exceptionLog( "[Mem] ", cnfE );
        }
        // When the class is missing, the update is dropped and logged only at WARNING level.
        return;
      }
    }

    if( groups != null )
    {
      // Only the first group of the list is used.
      group = groups[0].name;
    }
    else
    {
      group = message.group;
    }

    // Updates for a region unknown here are ignored.
    if( !getRegionNumber( message.qualifier ))
    {
      return;
    }

    // OBJECT_DISTRIBUTE keeps finishUpdate from broadcasting the update again. A REMOTEUPDATE sent
    // to this cache leaves out FINDONLY; a broadcast UPDATE includes it.
    if( cmd == Task.REMOTEUPDATE )
    {
      objReq.set( CacheInternal.OBJECT_DISTRIBUTE | CacheInternal.OBJECT_MEMORY |
                  CacheInternal.OBJECT_REPLACE | CacheInternal.OBJECT_NOWAIT,
                  message.name,
                  message.qualifier,
                  group,
                  obj,
                  0 );
    }
    else
    {
      objReq.set( CacheInternal.OBJECT_DISTRIBUTE | CacheInternal.OBJECT_MEMORY |
                  CacheInternal.OBJECT_REPLACE | CacheInternal.OBJECT_FINDONLY |
                  CacheInternal.OBJECT_NOWAIT,
                  message.name,
                  message.qualifier,
                  group,
                  obj,
                  0 );
    }
    try
    {
      findObject();
    }
    catch (CacheFullException ce)
    {
      // Found remotely but not cached here.
      // Invalidate in the caches.

      manipulateObject( OP_INVALIDATE, message.name, message.qualifier, false, true, false );
      // If the object cannot be cached here, it is invalidated locally only and the error is
      // passed on.
      release();
      throw ce;
    }

    release();
  }

  /**
   * Attempts to spool the object.
   */
  void spool( Object name, String qualifier )
    throws CacheException, IOException, InterruptedException
  {
    objReq.set( CacheInternal.OBJECT_FINDONLY,
                name,
                qualifier,
                null,
                null,
                regionNumber );

    // A missing object or a load conflict makes spool do nothing.
    try
    {
      findObject();
    }
    catch (ObjectNotFoundException nfEx)
    {
      return;
    }
    catch (LoadConflictException lcEx)
    {
      return;
    }

    // call spoolDisk from an asynchronous thread

    Task task = new Task( Task.TODISK, slot, slot.objid );
    CacheInternal.asyncTaskQ.putTask( task );

    // The lock must be released after asyncTaskQ.putTask()
    // or the slot could get spooled before the async task starts.

    release();
  }

  /**
   * Saves the object and its children to the disk cache.
   */
  void saveObject( Object name, String qualifier )
    throws CacheException, IOException, InterruptedException
  {
    objReq.set( CacheInternal.OBJECT_FINDONLY | CacheInternal.OBJECT_NOWAIT,
                name,
                qualifier,
                null,
                null,
                regionNumber );

    try
    {
      findObject();
    }
    catch (ObjectNotFoundException nfEx)
    {
      return;
    }
    catch (LoadConflictException lcEx)
    {
      return;
    }

    // The object stays locked while its tree is written.
    saveCascade( objid );
    release();
  }

  /**
   * Writes the object and its children to disk.
   */
  private void saveCascade( long objid )
  {
    int hnum = findBucket( objid );
    int snum = findSlot( objid );
    Bucket bucket = CacheInternal.hashtab[ hnum ];

    try
    {
      Mdslot slot = bucket.getSlot( snum, objid, false );

      // Objects already on disk, objects still loading and attribute slots are skipped.
      if((( slot.state & CacheInternal.OBJECT_ONDISK ) != 0 ) ||
         (( slot.state & CacheInternal.OBJECT_LOADING ) != 0 ) ||
         (( slot.state & CacheInternal.OBJECT_LOADER ) != 0 ))
      {
        return;
      }

      // Groups are not written themselves; their children are, recursively.
      if(( slot.state & CacheInternal.OBJECT_GROUP ) != 0 )
      {
        if( slot.children != null )
        {
          long[] objlist = bucket.getChildIdList( slot );
          for( int i=0; i<objlist.length; i++ )
          {
            if( objlist[i] != 0 )
            {
              saveCascade( objlist[i] );
            }
          }
        }
      }
      else
      {
        long flags = bucket.checkDiskSlot( slot );
        if( flags == -1 )
        {
          throw new DiskCacheException( CacheInternal.EXP_DISKCACHE
                                        + " " + this.slot.name );
        }

        // Only a slot that checkDiskSlot reports as needing a write is written. The other caches
        // are then told.
        if( flags == CacheInternal.OBJECT_NEEDLOAD )
        {
          writeDiskObject( slot );
          bucket.updateDiskSlot( slot );

          if( CacheInternal.isDistributedObject( slot ))
          {
            DiskMessage message = new DiskMessage( slot.name,
                                                   null,
                                                   null,
                                                   0,
                                                   0 );

            Task net_task = new Task( Task.DISKUPDATE, message );

            // broadcast disk update
            //
            try
            {
              Net.broadcast( net_task, this, Channel.ATOMIC );
            }
            catch (NetworkException nex)
            {
              // A failed broadcast is only logged, and the local write stands.
              CacheInternal.exceptionLog( "[Mem] ", nex );
            }
          }
        }
        else
        {
          // A slot that needs no write only has refcount decremented.
          slot.refcount--;
        }
      }
    }
    catch (InvalidObjectException ex) 
    {
    }
    catch (Exception ex)
    {
      // Errors go to exceptionHandler and are not rethrown, so saveObject does not see them.
      CacheInternal.exceptionHandler( ex );
    }
  }

  /**
   * Increments the region counts of the object and returns true if a
   * region is still over its limit after the overflow handling.
   */
  private boolean checkRegionCount( Mdslot mdslot )
  {
    RegionCount rc = null;

    RegionCount[] regionCounts = mdslot.regionCount;
    if( regionCounts == null )
    {
      return false;
    }

    // Every enclosing region count takes the object's size. rc ends up as the last one found over
    // its limit.
    for( int i=0; i<regionCounts.length; i++ )
    {
      if( (regionCounts[i].incNcheck( mdslot.objStatus.size ))== true )
      {
        rc = regionCounts[i];
      }
    }

    if( rc == null )
    {
      return false;
    }

    // Eviction starts from that region. The result is true when the region is still over its limit
    // after eviction.
    return regionOverflow( rc.getId(), mdslot.objStatus.priority, rc, null );
  }

  /**
   * Removes objects from an overflowing region and returns the result of
   * the region count check.
   * This routine will recur if a child region is populated.
   * @param objid long, the current object id in the region
   * @param priority int,  the highest priority of objects to remove
   * @param rc RegionCount, the list we want to control
   */
  private boolean regionOverflow( long objid,
                                  int priority,
                                  RegionCount rc,
                                  AggregateStatus stats )
  {
    int snum;
    int hnum;
    Bucket bucket;
    Mdslot slot;
    Mdslot[] tmprem;

    hnum = findBucket( objid );
    snum = findSlot( objid );
    bucket = CacheInternal.hashtab[ hnum ];

    try
    {
      // getSlot with true locks the region slot, and deccounts below gives the lock back.
      slot = bucket.getSlot( snum, objid, true );

      // Nested calls pass the top region's aggregate status down.
      if( stats == null )
      {
        stats = slot.aggStatus;
      }

      // get a list of the children

      CleanLists tmplists = bucket.getChildList( slot );
      tmprem = tmplists.slots;
      long[] objlist = tmplists.ids;

      long now = System.currentTimeMillis();

      // The scan stops as soon as rc is back under its limit.
      for( int i=0; (i<tmprem.length && rc.check() ); i++ )
      {
        // An id that no longer matches its slot was reused after the list was taken, and is
        // skipped.
        if(( objlist[i] != 0 ) && (objlist[i] == tmprem[i].objid ))
        {
          if( (tmprem[i].state & CacheInternal.OBJECT_GROUP) != 0 )
          {
            regionOverflow( objlist[i], priority, rc, stats );  // recur
          }
          else if( tmprem[i].objStatus.priority <= priority )
          {
            // Only objects whose priority is less than or equal to priority can be removed.
            foundVictim( tmprem[i], objlist[i], priority, stats, now );
          }
        }
      }
      bucket.deccounts( slot );
    }
    catch (InvalidObjectException ex) {}
    // True if the region is still over its limit.
    return rc.check();
  }

  /**
   * Removes mdslot to make room if its state, its references and its capacity policy allow. Errors
   * are ignored and leave the object in place.
   */
  private void foundVictim( Mdslot mdslot,
                            long objid,
                            int priority,
                            AggregateStatus agNode,
                            long timeStamp )
  {
    try
    {
      // Invalid slots, loading slots and attribute slots are never removed.
      if((( mdslot.state & CacheInternal.OBJECT_VALID ) == 0 ) ||
         (( mdslot.state & (CacheInternal.OBJECT_LOADING |
                            CacheInternal.OBJECT_LOADER) ) != 0 ))
      {
        return;
      }

      // An object still referenced by a handle is kept.
      if( mdslot.refcount > 0 )
      {
        return;
      }

      // spool to disk if possible, never invalidate

      if(( mdslot.state & CacheInternal.OBJECT_ORIGINAL ) != 0 )
      {
        // ORIGINAL objects are never invalidated. They are spooled, and only when there is a disk
        // path, SPOOL is set and the value is serializable.
        if(( CacheInternal.rootDiskPath != null ) &&
           (( mdslot.state & CacheInternal.OBJECT_DISKABLE ) != 0 ) &&
           ( mdslot.object instanceof Serializable ) )
        {
          int rnum = findBucket( mdslot.groupId );
          Bucket bucket = CacheInternal.hashtab[ rnum ];
          bucket.spoolToDisk( mdslot );
        }
        return;
      }

      // Without a capacity policy, every candidate is removed. EVENT_INV_REMOVED records the
      // reason.
      if( mdslot.capacityPolicy == null )
      {
        mdslot.state |= CacheInternal.EVENT_INV_REMOVED;
        invalidate( objid, false, false, true );
        return;
      }

      // The policy sees the victim, the aggregate status, the scan time and the slot held by this
      // handle, and may keep the object.
      if( !mdslot.capacityPolicy.policy( mdslot, agNode, timeStamp, this.slot ))
      {
        return;
      }

      mdslot.state |= CacheInternal.EVENT_INV_REMOVED;
      invalidate( objid, false, false, true );
    }
    catch (CacheException ex) {}
    catch (IOException ex) {}
  }

  /**
   * Performs a network search for all instances of this object and returns
   * a vector of those instances.
   *
   * @exception CacheException Cache is not available
   *
   * @exception IOException An IO exception occurred in the cache.
   */
  protected Vector netSearchList( Object name, String region, int timeout, boolean allow_exc )
    throws CacheException, NetworkException, InterruptedException, IOException
  {
    // Collects the local value and the values returned by the other caches. A local hit leaves its
    // slot held by this handle.
    Vector ret = new Vector();
    boolean inMem = true;
    boolean freeResp = true;

    // Release the handle, also resets the handle

    release();

    byte[] sobj;
    long flags = CacheInternal.OBJECT_MEMORY;

    Message message = new Message( name, region, null, flags, true );
    Task net_task = new Task( Task.NETSEARCHLIST, message, false );

    // Without a distributed cache nothing is sent and resp stays null, which ends the search after
    // the local lookup.
    if( CacheInternal.isDistributed() )
    {
      Net.broadcast( net_task, this, Channel.NORMAL );
    }

    objReq.set( CacheInternal.OBJECT_FINDONLY, name, region, null, null, 0 );
    try
    {
      findObject();
    }
    catch (ObjectNotFoundException ex)
    {
      inMem = false;
    }

    // The null placeholder becomes a null element.
    if( inMem && object != null )
    {
      if( object instanceof NullObj )
      {
        ret.add( null );
      }
      else
      {
        ret.add( object );
      }
    }

    if( resp == null )
    {
      return ret;    // not distributed: nothing was broadcast
    }

    try
    {
      resp.waitFor( timeout );
      Vector v = (Vector)resp.retObj;
      Exception e = resp.getException();
      // With allow_exc false, an error reported by another cache fails the whole search.
      if( !allow_exc && e != null )
      {
        throw new ResponseFailedException( CacheInternal.EXP_RESPFAIL, e );
      }

      if( v != null )
      {
        // Stream and disk results are paths to remote spool files. The response is kept, and a
        // later release or cancelResponse frees it.
        if( resp.isStream )
        {
          // input streams from remote disk spool

          freeResp = false;

          for( int k=0; k<v.size(); k++ )
          {
            String path = (String)v.get( k );
            ret.add( new FileInputStream( path ));
          }
        }
        else if( resp.isDisk )
        {
          freeResp = false;

          for( int iCnt = 0; iCnt < v.size(); iCnt++ )
          {
            ret.add( (String)v.get( iCnt ));
          }
        }
        else
        {
          for( int j=0; j<v.size(); j++ )
          {
            sobj = (byte[])v.get( j );
            // A value that fails to deserialize is left out.
            try
            {
              ByteArrayInputStream bis = new ByteArrayInputStream( sobj );
              CacheObjectInputStream ois =
                new CacheObjectInputStream( bis, region );
              Object o = ois.readObject();

              if( o instanceof NullObj )
              {
                o = null;
              }
              ret.add( o );
            }
            catch (Exception zex) {}
          }
        }
      }
    }
    finally
    {
      if( freeResp )
      {
        cancelResponse();
      }
    }
    return ret;
  }

  /**
   * Performs a network search for an object.
   *
   * @exception CacheException Cache is not available
   *
   * @exception CallbackException The object is not being loaded
   *
   */
  protected Object netSearch( int timeout )
    throws CallbackException, ObjectNotFoundException,
      CacheException, CachePermissionsException, NetworkException
  {
    return netSearch( timeout, false );
  }

  /**
   * Performs a network search for an object.
   *
   * @exception CacheException Cache is not available
   *
   * @exception CallbackException The object is not being loaded
   *
   */
  protected Object netSearch( int timeout, boolean refresh )
    throws CallbackException,
           ObjectNotFoundException,
           CacheException,
           CachePermissionsException,
           NetworkException
  {
    Object obj = null;
    byte[] sobj = null;
    long flags = ( objReq.type & CacheInternal.OBJECT_TYPES );

    Message message =
      new Message( objReq.name, objReq.qualifier, objReq.group, flags, true );
    Task net_task = new Task( Task.NETSEARCH, message, false );

    // Valid only from a loader: the slot must be in the loading state.
    if(( slot.state & CacheInternal.OBJECT_LOADING ) == 0 )
    {
      throw new CallbackException();
    }

    if( !CacheInternal.isDistributed() )
    {
      // local caches don't participate in network search

      throw new ObjectNotFoundException( CacheInternal.EXP_OBJNFOUND +
                                         objReq.name );
    }

    // broadcast search request to group

    Net.broadcast( net_task, this, Channel.NORMAL );

    try
    {
      resp.waitFor( timeout );
    }
    catch (Exception ex)
    {
      // A failed or timed-out wait is reported as not found, with the cause in the message.
      cancelResponse();
      throw new ObjectNotFoundException
        ( CacheInternal.EXP_OBJNFOUND + objReq.name + ", " + ex.toString() );
    }

    UpdateMessage retObj = (UpdateMessage)resp.retObj;
    if( retObj != null )
    {
      sobj = (byte[])retObj.updateObj;
    }

    // The response is freed before the value is deserialized.
    cancelResponse();
    if( sobj == null )
    {
      throw new ObjectNotFoundException
        ( CacheInternal.EXP_OBJNFOUND + objReq.name );
    }

    // refresh copies the create time, TTL and idle time from the remote copy, so the local time to
    // live follows the remote one.
    if( refresh == true )
    {
      // Sync the TTL with the remote object.
      //
      slot.objStatus.createTime = retObj.createTime;
      slot.ttlInterval = retObj.ttlInterval;
      slot.idleTime = retObj.idleTime;
    }

    // found the object, deserialize it

    try
    {
      ByteArrayInputStream bis = new ByteArrayInputStream( sobj );
      CacheObjectInputStream ois =
        new CacheObjectInputStream( bis, retObj.qualifier );
      obj = ois.readObject();
      if( obj instanceof NullObj )
      {
        obj = null;
      }
    }
    catch (Exception ex)
    {
      throw new ObjectNotFoundException( CacheInternal.EXP_OBJNFOUND +
                                         objReq.name,
                                         ex );
    }
    return obj;
  }

  /**
   * Attempts to get an object from the specified remote cache.
   *
   * @param caddr CacheAddress, the physical node or virtual machine within
   *        a cluster of nodes or virtual machines on which the specified
   *        cache resides. Must not be the local cache.
   *
   * @exception CallbackException The object is not being loaded
   *
   * @exception ObjectNotFoundException  If the object does not exist
   *
   * @exception CacheException General caching error (See Message)
   *
   * @exception CachePermissionsException Security Exception
   *
   * @exception NetworkException General network error
   */
  protected Object getFromRemote( CacheAddress caddr,
                                  int timeout,
                                  boolean refresh )
    throws CallbackException,
           ObjectNotFoundException,
           CacheException,
           CachePermissionsException,
           NetworkException
  {
    Object obj = null;
    long flags = CacheInternal.OBJECT_MEMORY;

    Message message =
      new Message( objReq.name, objReq.qualifier, objReq.group, flags, true );
    Task net_task = new Task( Task.REMOTEREQUEST, message, false );

    if(( slot.state & CacheInternal.OBJECT_LOADING ) == 0 )
    {
      throw new CallbackException();
    }

    // The address must name another cache.
    if( caddr == null || caddr.equals( CacheInternal.getLocalAddressObject() ))
    {
      throw new InvalidArgumentException( "CacheAddress" );
    }

    if( !CacheInternal.isDistributed() )
    {
      throw new ObjectNotFoundException( CacheInternal.EXP_OBJNFOUND +
                                         objReq.name );
    }

    // send get request to specific address

    Net.send( net_task, null, caddr.getAddress(), this );

    try
    {
      resp.waitFor( timeout );
    }
    catch (Exception ex)
    {
      cancelResponse();
      throw new ObjectNotFoundException
        ( CacheInternal.EXP_OBJNFOUND + objReq.name, ex );
    }

    UpdateMessage retObj = (UpdateMessage)resp.retObj;
    // retObj is taken off the response before the response is freed.
    resp.retObj = null;
    Exception exception = resp.getException();
    String cacheName = resp.cacheName;

    cancelResponse();

    if(( retObj != null ) && ( retObj.updateObj != null ))
    {
      if( refresh == true )
      {
        // Sync the TTL with the remote object.

        slot.objStatus.createTime = retObj.createTime;
        slot.ttlInterval = retObj.ttlInterval;
        slot.idleTime = retObj.idleTime;
      }

      try
      {
        // A stream arrives as a transfer file. It is copied into a new disk stream, and the
        // transfer file is deleted even if the copy fails.
        if( retObj.objectType == CacheInternal.OBJECT_STREAM )
        {
          // Object transferred as a file, copy it into a new stream.

          FileInputStream fis = null;
          byte inBytes[] = new byte[ 4096 ];
          int bAmount = 0;
          String diskPath = (String)retObj.updateObj;

          File copyFile = new File( diskPath );
          try
          {
            // createStream leaves outStream open; findObject closes it after the loader returns.
            obj = createStream();
            fis = new FileInputStream( copyFile );
            while(( bAmount = fis.read( inBytes )) > 0 )
            {
              outStream.write( inBytes, 0, bAmount );
            }
          }
          finally
          {
            if( fis != null )
            {
              fis.close();
            }
            copyFile.delete();  // cleanup
          }
          return( obj );
        }
        else if( retObj.objectType == CacheInternal.OBJECT_DISKONLY )
        {
          String diskPath = (String)retObj.updateObj;
          File xferFile = new File( diskPath );
          slot.state |= CacheInternal.OBJECT_DISKONLY;

          // Move the transfered file to the cache directory

          File cacheFile = getDiskFile();
          // renameTo can fail, for example across file systems, and the data is then copied
          // instead.
          if( xferFile.renameTo( cacheFile ) == false )
          {
            // rename failed, try copying the file manually

            moveFile( xferFile, cacheFile );
          }

          slot.object = cacheFile.getAbsolutePath();
          return slot.object;
        }

        // object found, deserialize it

        byte[] bSA = (byte[])retObj.updateObj;
        ByteArrayInputStream bis = new ByteArrayInputStream( bSA );
        CacheObjectInputStream ois =
          new CacheObjectInputStream( bis, retObj.qualifier );
        obj = ois.readObject();
        ois.close();
        if( obj instanceof NullObj )
        {
          obj = null;
        }
        return obj;
      }
      catch (ObjectExistsException ex)
      {
        // ObjectExistsException from getDiskFile passes through unchanged. Other failures become
        // not found.
        throw ex;
      }
      catch (Exception ex)
      {
        throw new ObjectNotFoundException
          ( CacheInternal.EXP_OBJNFOUND + objReq.name, ex );
      }
    }

    // search failed, throw wrapped exception back to caller

    if( exception != null )
    {
      throw new ResponseFailedException
        ( CacheInternal.EXP_RESPFAIL, exception, cacheName );
    }

    throw new ObjectNotFoundException
      ( CacheInternal.EXP_OBJNFOUND + objReq.name );
  }

  /**
   * Copies the contents of one file to another.
   *
   * @param src File, source file (to copy from).
   * @param dest File, destination file (to copy to).
   */
  private void moveFile( File src, File dest )
    throws IOException
  {
    FileInputStream fis = null;
    FileOutputStream fos = null;
    byte inBytes[] = new byte[ 2048 ];
    int bAmount = 0;

    try
    {
      fis = new FileInputStream( src );
      fos = new FileOutputStream( dest );
      while(( bAmount = fis.read( inBytes )) >= 0 )
      {
        fos.write( inBytes, 0, bAmount );
      }
    }
    finally
    {
      if( fis != null )
      {
        fis.close();
      }
      if( fos != null )
      {
        fos.close();
      }
    }
  }

  /**
   * Performs a search for a remote request.
   *
   * @param name Object, the name of the object
   * @param qual String, the name of the object's region
   * @param group String, the name of the object's group
   * @param flags int, request flags
   * @param full boolean, if false the request is marked as a remote request
   * @return Mdslot, the slot if successful, null if not found
   */
  Mdslot remoteSearch( Object name, String qual, String group, int flags, boolean full )
  {
    // With full false, FINDONLY is added, so no loader runs for the remote request.
    if( full )
      objReq.set( flags, name, qual, group, null, 0 );
    else
      objReq.set( flags | CacheInternal.OBJECT_FINDONLY, name, qual, group, null, 0 );
    // remote is true only during this findObject, for isRemoteRequest.
    remote = true;

    try
    {
      findObject();
    }
    catch (Exception ex)
    {
      remote = false;
      return null;
    }
    remote = false;
    // On success the slot stays held by this handle, and the caller releases it.
    return slot;
  }

  /**
   * Determines if this request is for a remote request.
   * @return boolean, true if a remote request, false if a local one.
   */
  boolean isRemoteRequest()
  {
    return remote;
  }

  /**
   * Performs the local end of an ownership exchange
   */
  int findOwner( Object name,
                 String qual,
                 String group,
                 Task task,
                 Object owner )
  {
    OwnerInfo info = null;
    int respStatus;

    // The attributes slot is tried first, then an object slot, which must be a group.
    objReq.set( task.taskType | (CacheInternal.OBJECT_FINDONLY | CacheInternal.OBJECT_LOADER),
                name,
                qual,
                group,
                null,
                0 );

    try
    {
      findObject();
    }
    catch (ObjectNotFoundException ex)
    {
      try
      {
        objReq.set( task.taskType | CacheInternal.OBJECT_FINDONLY,
                    name,
                    qual,
                    group,
                    null,
                    0 );

        findObject();
        // A non-group object gives 4.
        if(( slot.state & CacheInternal.OBJECT_GROUP ) == 0 )
        {
          release();
          return 4;
        }
      }
      catch (ObjectNotFoundException exi)
      {
        return 4;
      }
      catch (Exception exi)
      {
        CacheInternal.exceptionLog( "[Mem] ", exi );
        // Other errors are logged and give 2.
        return( 2 );
      }
    }
    catch (CacheNotAvailableException caEx)
    {
      return( 4 );
    }
    catch (Exception ex)
    {
      CacheInternal.exceptionLog( "[Mem] ", ex );
      return( 2 );
    }

    int hnum = findBucket( objid );
    int snum = findSlot( objid );
    Bucket bucket = CacheInternal.hashtab[ hnum ];

    // An owner equal to the slot name uses the slot's OwnerInfo. Any other owner is looked up in
    // the group's lock table.
    if( owner.equals( slot.name ))
    {
      info = slot.ownerInfo;
    }
    else
    {
      if( slot.lockTable != null )
      {
        info = (OwnerInfo)slot.lockTable.get( owner );
      }
    }

    // No lock for this owner gives 4. Otherwise the bucket decides whether to give up ownership
    // and supplies the status.
    if( info == null )
    {
      return( 4 );
    }
    else
    {
      // determine if the ownership can be made available

      respStatus = bucket.giveupOwnership( info, task );
    }

    return( respStatus );
  }

  // Finishes an update: broadcasts it, updates the group and fires the event

  private void finishUpdate( Mdslot slot, ObjectReq objReq )
    throws IOException, CacheException
  {
    int bnum;
    int snum;
    Bucket bucket;
    boolean synchronous = false;

    // Updates that came from the network carry OBJECT_DISTRIBUTE and are not broadcast again.
    if( CacheInternal.isDistributedObject( slot ) &&
        (( objReq.type & CacheInternal.OBJECT_DISTRIBUTE ) == 0 ))
    {
      synchronous = (( slot.state & CacheInternal.OBJECT_REPLY ) != 0 );

      broadcastUpdate( slot.object, slot );
    }

    // The group slot, found through groupId, is told about the change.
    if( slot.group != null )
    {
      bnum = findBucket( slot.groupId );
      snum = findSlot( slot.groupId );
      bucket = CacheInternal.hashtab[ bnum ];

      bucket.setGroup( snum, slot );
    }

    // if there is an event, trigger it

    if( slot.eventHandlers != null &&
        slot.eventHandlers[CacheEvent.OBJECT_UPDATED_SYNC] != null )
    {
      CacheEvent event = new CacheEvent( CacheEvent.OBJECT_UPDATED_SYNC,
                                         slot.name,
                                         slot.qualifier,
                                         slot.object,
                                         slot.eventHandlers[CacheEvent.OBJECT_UPDATED_SYNC] );
      // The synchronous update listener runs on the calling thread, before the replace returns.
      event.listener.handleEvent( event );
    }
  }

  /**
   * Returns true if the object is present in the cache else false.
   *
   * @param name String that uniquely identifies an object.
   *
   * @param qualifier String that uniquely identifies a region.
   *
   * @return boolean true if the object is present false if it is not.
   *
   * @exception CacheNotAvailableException The cache is not available.
   * 
   * @exception NullObjectNameException The region name specified is null.
   * 
   */
  boolean isPresent( Object name, String qualifier )
    throws CacheNotAvailableException, NullObjectNameException
  {
    cacheReady();

    // A missing region reports false rather than throwing.
    if( !getRegionNumber( qualifier ))
    {
      return false;
    }

    int hnum = CacheInternal.hashName( name );
    Bucket bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];
    return bucket.isPresent( name, qualifier, regionNumber, hnum );
  }

  /**
   * Determine if the specified region exists in the handles cache.
   *
   * @param qualifier The qualifier to the global region mapping.
   * 
   * @exception NullObjectNameException The region name specified is null.
   */
  boolean getRegionNumber( String qualifier )
    throws NullObjectNameException
  {
    // A region number already on the handle is reused, and the qualifier argument is then ignored.
    // Callers that switch regions set regionNumber to 0 first, as remoteInvalidate and createGroup
    // do; clearHandle resets it too.
    if( regionNumber > 0 )
    {
      return true;
    }

    int hnum = CacheInternal.hashName( qualifier );
    regionNumber = CacheInternal.hashtab[hnum % CacheInternal.HASHSIZE ].
        getRegionNumber( qualifier, hnum );

    if( regionNumber <= 0 )
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * Return the number of elements in the specified region, or 0
   * if the region name is null.
   *
   * @param qualifier The qualifier to the global region mapping.
   * 
   */
  int getRegionCount( String qualifier )
  {
    try
    {
      int hnum = CacheInternal.hashName( qualifier );
      return( CacheInternal.hashtab[hnum % CacheInternal.HASHSIZE ].
              getRegionCount( qualifier, hnum ));
    }
    catch (NullObjectNameException ex)
    {
      // A null region name gives 0.
      return( 0 );
    }
  }

  /**
   * Get the parent region for the specified region.
   *
   * @param qualifier The qualifier to the global region mapping..
   *
   * @exception RegionNotFoundException The specified region does not exist.
   * 
   * @exception NullObjectNameException The region name specified is null.
   * 
   */
  String getParent( String qualifier )
    throws RegionNotFoundException,
           NullObjectNameException
  {
    int hnum = CacheInternal.hashName( qualifier );
    return( CacheInternal.hashtab[hnum % CacheInternal.HASHSIZE ].
             getParent( qualifier, hnum ));
  }

  /**
   * Checks to see if the specified object exists in the specified region.
   *
   */
  static boolean regionExists( Object key, String qualifier )
    throws CacheNotAvailableException, NullObjectNameException
  {
    int hnum;

    cacheReady();
    hnum = CacheInternal.hashName( key );
    return( CacheInternal.hashtab[hnum % CacheInternal.HASHSIZE ].
            isPresent( key, qualifier, 0, hnum ));
  }

  // Invalidates the slot if its time to live expired. Returns true if
  // the slot was invalidated and has to be searched again.

  private boolean checkTtl( Mdslot slot, boolean setId, boolean lock )
    throws CacheException, IOException
  {
    boolean destroy = false;
    boolean ret = true;

    // A timeToLive of 0 means no expiry.
    if( slot.timeToLive > 0 && slot.timeToLive <= System.currentTimeMillis() )
    {
      if(( slot.state & CacheInternal.OBJECT_GROUP ) != 0 )
      {
        // Expired groups without TTLDESTROY are invalidated without removal, and false is
        // returned, so the caller keeps using them.
        if(( slot.state & CacheInternal.OBJECT_TTLDESTROY ) == 0 )
        {
          lock = false;
          ret = false;
        }
        else
        {
          // With TTLDESTROY the expired group is destroyed.
          destroy = true;
        }
      }

      // invalidate object

      try
      {
        // Records timeout as the reason for the invalidation event.
        slot.state |= CacheInternal.EVENT_INV_TIMEOUT;
        // distribute false lets the cascade broadcast the expiry of distributed objects.
        invalidate( slot.objid, lock, destroy, false );
      }
      catch (InvalidObjectException ex) {}

      // setId also clears the handle.
      if( setId )
      {
        clearHandle();
      }
      return ret;
    }
    return false;
  }

  /**
   * Prepares the CacheHandle to write to disk
   *
   */
  OutputStream createStream()
    throws ObjectExistsException, DiskCacheException, CacheException
  {
    // The slot is marked for streaming before the file is created.
    slot.state |= CacheInternal.OBJECT_DISKABLE | CacheInternal.OBJECT_STREAM;
    try
    {
      File dFile = getDiskFile();
      FileOutputStream fos = new FileOutputStream( dFile );
      outStream = new CacheOutputStream( dFile, fos );
    }
    catch (ObjectExistsException ex)
    {
      // ObjectExistsException passes through unchanged. It means the file already existed, and
      // getDiskFile has filled the slot from it.
      throw ex;
    }
    catch (Exception ex)
    {
      throw CacheInternal.exceptionHandler( ex );
    }
    return outStream;
  }

  /**
   * Finishes updating the bucket and assigning values when the
   * output stream is closed.
   *
   */
  private void closeOutStream( Bucket bucket )
    throws IOException, DiskCacheException
  {
    slot.object = outStream.getObject();
    slot.isFile = outStream.isFile();
    slot.objStatus.size = outStream.getSize();
    // Stream data kept in memory must fit the cache count. Otherwise it is written to disk and
    // counts as 0 bytes.
    if(( slot.isFile != true ) &&
       ( CacheInternal.incrCurCnt( slot ) == false ))
    {
      // doesn't fit in memory, write the data to disk

      slot.objStatus.size = 0;
      slot.isFile = true;

      outStream.forceToDisk();
      slot.object = outStream.getObject();
    }

    outStream.close();
    outStream = null;

    // The disk slot record is updated after the stream is closed.
    bucket.updateDiskSlot( slot );
  }

  /**
   * Finishes updating the bucket and assigning values after a disk load.
   *
   */
  private void closeDiskLoad( Bucket bucket )
    throws IOException, DiskCacheException
  {
    bucket.updateDiskSlot( slot );
    // The object becomes the path of its disk file.
    slot.object = slot.path + File.separator + slot.fileName;
    slot.isFile = true;
  }

  /**
   * Get the file from disk.  Don't load the file.
   *
   */
  File getDiskFile()
    throws ObjectExistsException, CacheException, IOException
  {
    if( CacheInternal.isDiskCacheConfigured() == false )
    {
      throw new DiskCacheException( CacheInternal.EXP_DISKNA );
    }

    int hnum = CacheInternal.hashName( slot.name );
    Bucket bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];
    // -1 is a disk cache error, and OBJECT_LOADING means another disk operation is running. Only
    // OBJECT_NEEDLOAD gets back a file to write.
    long flags = bucket.checkDiskSlot( slot );
    if( flags == -1 )
    {
      throw new DiskCacheException( CacheInternal.EXP_DISKCACHE
                                    + " " + slot.name );
    }
    else if( flags == CacheInternal.OBJECT_LOADING )
    {
      // wait until the pending disk operation completes
      while(( slot.state & CacheInternal.OBJECT_REMOTELOAD ) != 0 )
      {
        // Each round prods the bucket and waits at most one second. The state is checked again
        // under loadLock, so a notify that arrives between the two checks is not missed.
        bucket.updateDiskNotify();
        synchronized( slot.loadLock )
        {
          if(( slot.state & CacheInternal.OBJECT_REMOTELOAD ) != 0 )
          {
            try
            {
              slot.loadLock.wait( 1000 );
            }
            catch (InterruptedException ie)
            {
              throw CacheInternal.exceptionHandler( ie );
            }
          }
        }
      }
    }

    File cFile = new File( slot.path, slot.fileName );
    // The file already exists, so the slot is filled from it and ObjectExistsException is thrown
    // instead of returning the file.
    if( flags != CacheInternal.OBJECT_NEEDLOAD )
    {
      if(( slot.state & CacheInternal.OBJECT_STREAM ) != 0 )
      {
        long fileLen = cFile.length();
        slot.objStatus.size = fileLen;
        try
        {
          // Stream files larger than streamBufSize, or too big for the cache count, stay on disk
          // with a size of 0. A 500-byte file with a streamBufSize of 4096 is read into memory if
          // the count accepts it.
          if(( fileLen > CacheInternal.streamBufSize ) ||
             ( CacheInternal.incrCurCnt( slot ) == false ))
          {
            slot.isFile = true;
            slot.object = cFile.getAbsolutePath();
            slot.objStatus.size = 0;
          }
          else
          {
            byte[] tmp = new byte[(int)fileLen];
            FileInputStream fis = new FileInputStream( cFile );
            fis.read( tmp );
            fis.close();
            slot.object = tmp;
            slot.isFile = false;
          }
        }
        catch (Exception ex)
        {
          throw CacheInternal.exceptionHandler( ex );
        }
      }
      else
      {
        slot.isFile = true;
        slot.object = cFile.getAbsolutePath();
      }
      slot.refcount--;
      throw new ObjectExistsException();
    }

    return cFile;
  }

  /**
   * Closes the current InputStream being used to read
   * data from disk.
   *
   */
  private void closeInStream()
  {
    try
    {
      // Close errors are only logged.
      if( object != null )
        ((InputStream)object).close();
    }
    catch (IOException ex)
    {
      CacheInternal.exceptionLog( "[Mem] ", ex );
    }
  }

  /**
   * Returns an input stream on the slot data.
   *
   */
  private Object getInStream( ObjectReq objReq )
    throws IOException, FileNotFoundException, CacheException
  {
    // Each call opens a new stream: a file for spooled data, otherwise the bytes in memory.
    if( slot.isFile )
    {
      return( new FileInputStream( (String)slot.object ));
    }
    else
    {
      return( new ByteArrayInputStream( (byte[])slot.object ));
    }
  }

  /**
   * Checks the handle state to determine available operations.
   *
   * @exception InvalidHandleException the handle cannot be used for further operations.
   */
  void checkHandle()
    throws InvalidHandleException
  {
    if( released )
    {
      throw new InvalidHandleException( CacheInternal.EXP_BADHANDLE );
    }
  }

  /**
   * Resets (clears) the current fields of the CacheHandle.
   *
   */
  protected void clearHandle()
  {
    objid = 0;
    object = null;
    slot = null;
    released = true;
    // regionNumber is reset too, so the next region lookup starts fresh.
    regionNumber = 0;
  }

  /**
   * Determines if the cache methods are available.
   *
   * @exception CacheNotAvailableException The cache is not available.
   *
   */
  static void cacheReady()
    throws CacheNotAvailableException
  {
    if(( CacheInternal.flags & CacheInternal.CACHE_READY ) == 0 )
      throw new CacheNotAvailableException( CacheInternal.EXP_NA );
  }

  /**
   * Generates a capability id from a given bucket and slot number.
   *
   * @param bnum the bucket number
   *
   * @param snum the slot number within the bucket
   */
  static long makeid( int bnum, int snum )
  {
    // A capability id packs the bucket number into bits 53 and up and the slot number into bits 20
    // to 51. The low 20 bits start at zero and only updateid changes them. For example makeid(2,
    // 7) is (2 << 53) | (7 << 20), and findBucket and findSlot give back 2 and 7. Bucket numbers
    // must stay below 1024 and slot numbers must not be negative, or the shifted parts reach the
    // sign bit or the bucket bits.
    return( ((long)bnum << 53) |
            ((long)snum << 20) );
  }

  /**
   * Increments the low 20 bits of the capability id.
   *
   * @param id long
   */
  static long updateid( long id )
  {
    // Only the low 20 bits change, and they wrap: a low part of 0xfffff becomes 0 while the bucket
    // and slot bits stay as they are.
    long low_part = (id + 1) & 0xfffffL;
    return( (id & ~0xfffffL) | low_part );
  }

  /**
   * Generates the bucket number from a given capability id.
   *
   */
  int findBucket( long id )
  {
    // The shift is arithmetic, so the bucket number comes back unchanged only while it is below
    // 1024 and bit 63 is clear.
    return( (int)( id >> 53 ) );
  }

  /**
   * Generates the slot number (within a bucket) from a given capability id.
   *
   */
  static int findSlot( long id )
  {
    // The int cast keeps bits 20 to 51 of the id, and that is what drops the bucket bits at 53 and
    // up.
    return( (int)( (id >> 20) & ~0L ));
  }

  /**
   * Accessor for the object id (capability)
   *
   */
  long getObjid()
  {
    return objid;
  }

  /**
   * Accessor of the name.
   *
   */
  Object getName()
  {
    return objReq.name;
  }

  /**
   * Spools an object directly to disk from memory.
   */
  void spoolDisk( Mdslot slot )
    throws DiskCacheException, IOException, CacheException
  {
    int bnum = findBucket( slot.objid );
    int snum = findSlot( slot.objid );
    Bucket bucket = CacheInternal.hashtab[ bnum ];
    // Only a slot that needs a write is written, but every slot that checkDiskSlot accepts is
    // marked spooled.
    long flags = bucket.checkDiskSlot( slot );
    if(( flags == CacheInternal.OBJECT_NEEDLOAD ) )
    {
      writeDiskObject( slot );
    }

    if( flags != -1 )
    {
      bucket.updateSpooledSlot( slot );
    }

    // Only a newly written distributed object is announced to the other caches, and a failed
    // broadcast is only logged.
    if(( flags == CacheInternal.OBJECT_NEEDLOAD ) &&
       ( CacheInternal.isDistributedObject( slot )))
    {
      DiskMessage message = new DiskMessage( slot.name,
                                             null,
                                             null,
                                             0,
                                             0 );
      Task net_task = new Task( Task.DISKUPDATE, message );

      // broadcast disk update
      //
      try
      {
        Net.broadcast( net_task, this, Channel.ATOMIC );
      }
      catch (NetworkException nex)
      {
        CacheInternal.exceptionLog( "[Mem] ", nex );
      }
    }
  }

  /**
   * Writes an object to disk.
   *
   */
  private void writeDiskObject( Mdslot slot )
    throws IOException, CacheException
  {
    File cFile = new File( slot.path, slot.fileName );
    FileOutputStream fos = new FileOutputStream( cFile );
    try
    {
      CacheObjectOutputStream cOS = new CacheObjectOutputStream( fos );
      cOS.writeObject( slot.object );
      cOS.close();
    }
    finally
    {
      // The file stream is closed even if serialization fails.
      fos.close();
    }
  }

  /**
   * Loads an object from disk into the slot.
   *
   */
  void readDiskObject( Mdslot slot )
    throws IOException, ClassNotFoundException, CacheException, InterruptedException
  {
    // wait until the pending disk operation completes
    while(( slot.state & CacheInternal.OBJECT_REMOTELOAD ) != 0 )
    {
      // Waits while another disk operation on the slot is pending, the same way getDiskFile does.
      int bnum = findBucket( slot.objid );
      Bucket bucket = CacheInternal.hashtab[ bnum ];
      bucket.updateDiskNotify();
      synchronized( slot.loadLock )
      {
        if(( slot.state & CacheInternal.OBJECT_REMOTELOAD ) != 0 )
        {
          slot.loadLock.wait( 1000 );
        }
      }
    }

    File cFile = new File( slot.path, slot.fileName );
    FileInputStream fis = new FileInputStream( cFile );
    try
    {
      if(( slot.state & CacheInternal.OBJECT_STREAM ) != 0 )
      {
        // Stream data of 1 to streamBufSize bytes is read into memory. Larger data, and data of
        // size 0, stays as a path.
        if(( slot.objStatus.fileSize > 0 ) &&
           ( slot.objStatus.fileSize <= CacheInternal.streamBufSize ))
        {
          // small enough, read the disk file into memory

          byte[] ba = new byte[(int)slot.objStatus.fileSize];
          slot.object = ba;
          fis.read( ba );
          slot.state |= CacheInternal.OBJECT_INMEMORY;
        }
        else
        {
          // Too big for memory, keep on disk
          slot.isFile = true;
          slot.object = new String( slot.path + File.separator + slot.fileName );
        }
      }
      else
      {
        // Other objects are deserialized through the region's stream.
        CacheObjectInputStream ois = new CacheObjectInputStream( fis, slot.qualifier );
        slot.object = ois.readObject();
        ois.close();
        slot.state |= CacheInternal.OBJECT_INMEMORY;
      }
    }
    finally
    {
      fis.close();
    }
  }

  /**
   * Notifies the bucket of the object of a disk update.
   */
  void updateDisk( DiskMessage dmessage )
    throws CacheException
  {
    int hnum = CacheInternal.hashName( dmessage.name );

    // Only the bucket that the name hashes to is notified.
    CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ].updateDiskNotify();
  }

  /**
   * Checks for a requested object in the global disk map.
   */
  boolean checkDiskRef( DiskMessage dmessage )
    throws CacheException
  {
    int hnum = CacheInternal.hashName( dmessage.name );
    return CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ].checkObjectRef( dmessage );
  }

  /**
   * Gets the global disk map for the requested bucket.
   */
  byte[] getGlobalDiskMap( Message message )
    throws CacheException
  {
    // The objectType field of the message carries the bucket number directly.
    int bnum = (int)message.objectType;
    return( CacheInternal.hashtab[ bnum ].getGlobalDiskMap().toBytes() );
  }

  /**
   * Retrieves a group into the handle.
   */
  Object locateGroup( Object name, String qualifier, String group )
    throws CacheException, IOException, InterruptedException
  {
    objReq.set( CacheInternal.OBJECT_GROUP, name, qualifier, group, null, regionNumber );
    findObject();
    return object;
  }

  /**
   * Finds the group and holds its slot in this handle, without loading anything.
   */
  void findGroup( Object name, String qualifier, String group )
    throws CacheException, IOException, InterruptedException
  {
    objReq.set( CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_FINDONLY,
                name,
                qualifier,
                group,
                null,
                regionNumber );
    findObject();
  }

  /**
   * Creates a group in the cache.
   *
   */
  void createGroup( Object name,
                    String qualifier,
                    String parent,
                    String group,
                    Attributes attr )
    throws CacheException, IOException, InterruptedException
  {
    if( parent == null )
    {
      // A name equal to its qualifier is a top-level region.
      if( name.equals( qualifier ))
      {
        objReq.set( CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_WRITEONLY |
                    CacheInternal.OBJECT_REGION,
                    name,
                    qualifier,
                    group,
                    attr,
                    regionNumber );
      }
      else
      {
        objReq.set( CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_WRITEONLY,
                    name,
                    qualifier,
                    group,
                    attr,
                    regionNumber );
      }
    }
    else
    {
      // Reset so that getRegionNumber looks up the parent instead of reusing the handle's region.
      regionNumber = 0;
      if( !getRegionNumber( parent ))
      {
        throw new RegionNotFoundException();
      }

      // With a parent, findObject gives the new region its own number and joins it to the parent.
      objReq.set( CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_WRITEONLY |
                  CacheInternal.OBJECT_REGION,
                  name,
                  qualifier,
                  group,
                  attr,
                  0,
                  parent );
    }

    try
    {
      findObject();
    }
    catch (ObjectNotFoundException ex)
    {
      // destroy the entry just created

      try
      {
        // A failed creation destroys what was made. Errors from that are dropped, and the original
        // exception is thrown.
        destroy( name, qualifier );
      }
      catch (Exception exi) {}

      throw ex;
    }
  }

  /**
   * Waits for outstanding responses of this handle.
   * On failure all responses are cancelled.
   *
   */
  void waitForAllResponse( int timeout )
    throws CacheException
  {
    cacheReady();

    if( respList == null )
    {
      return;
    }

    try
    {
      respList.waitForAll( timeout );
    }
    catch (TimeoutException tex)
    {
      // A timeout leaves the responses pending so the caller can wait again. Other failures cancel
      // them all.
      throw tex;
    }
    catch (Exception exc)
    {
      cancelAllResponse();
      throw CacheInternal.exceptionHandler( exc );
    }
  }

  /**
   * Cancels all of the responses that may be associated with this cache.
   *
   */
  void cancelAllResponse()
  {
    // Both the single pending response and the list are cancelled.
    cancelResponse();
    if( respList == null )
    {
      return;
    }

    respList.cancelAll();
    respList = null;
  }

  /**
   * Gets a Object[] that contains the names of the objects in the
   * specified region.
   */
  Object[] listNames( String qualifier )
    throws CacheException
  {
    Mdslot mdslot;
    Mdslot slottmp;

    if( !getRegionNumber( qualifier ))
    {
      throw new RegionNotFoundException();
    }

    int hnum = CacheInternal.hashName( qualifier );
    Bucket bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];

    // get the set of children

    objReq.set( CacheInternal.OBJECT_FINDONLY,
                qualifier,
                qualifier,
                null,
                null,
                regionNumber );

    try
    {
      // An IOException from the lookup gives null rather than an empty array.
      mdslot = bucket.findSlot( objReq, hnum, gFlag );
    }
    catch (IOException ex)
    {
      return null;
    }

    long[] longList = bucket.getChildIdList( mdslot );
    Object[] stringList = new Object[ longList.length ];
    int stringCount = 0;
    for( int i=0; i<longList.length; i++ )
    {
      if( longList[i] != 0 )
      {
        int bnum = findBucket( longList[i] );
        int bsnum = findSlot( longList[i] );

        bucket = CacheInternal.hashtab[ bnum ];
        try
        {
          slottmp = bucket.getSlot( bsnum, longList[i], true );
          // Only plain objects are listed; groups and attribute slots are left out.
          if(( slottmp != null ) &&
             (( slottmp.state & (CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_LOADER) ) == 0 ))
          {
            stringList[stringCount++] = slottmp.name;
          }
          // getSlot with true took a count, and deccounts gives it back.
          bucket.deccounts( slottmp );
        }
        catch (InvalidObjectException ioex) {}
      }
    }

    // Trimmed to the names actually found.
    Object[] ret = new Object[stringCount];
    System.arraycopy( stringList, 0, ret, 0, stringCount );
    return ret;
  }

  /**
   * Lists child regions by their own names. The parent's name and the one character after it are
   * cut off, so with a 3-character parent name, the first 4 characters of each child name are
   * dropped.
   */
  String[] listRegions( String qualifier )
      throws CacheException
  {
      Mdslot mdslot;
      if( !getRegionNumber( qualifier ))
      {
          throw new RegionNotFoundException();
      }
      
      int hnum = CacheInternal.hashName( qualifier );
      Bucket bucket = CacheInternal.hashtab[ hnum % CacheInternal.HASHSIZE ];
      
      // get the set of children
      objReq.set( CacheInternal.OBJECT_FINDONLY,
                  qualifier,
                  qualifier,
                  null,
                  null,
                  regionNumber );
      int nameLen;
      try {
          mdslot = bucket.findSlot( objReq, hnum, gFlag );
          nameLen = ((String)mdslot.name).length() + 1;
      } catch (IOException exc) {
          return( null );
      }
      
      long[] longList = bucket.getChildIdList( mdslot );
      String[] stringList = new String[ longList.length ];
      int     count        = 0;
      
      for( int i=0; i<longList.length; i++ )
      {
          if( longList[i] != 0 )
          {
              int bnum = findBucket( longList[i] );
              int bsnum = findSlot( longList[i] );
              
              bucket = CacheInternal.hashtab[ bnum ];
              try
              {
                  Mdslot  slottmp = bucket.getSlot( bsnum, longList[i], true );
                  if( slottmp != null &&
                      ( slottmp.state & CacheInternal.OBJECT_REGION ) != 0 )
                  {
                      stringList[count++] = ((String)slottmp.name).substring( nameLen );
                  }
                  bucket.deccounts( slottmp );
              }
              catch (InvalidObjectException ioex) {}
          }
      }
      
      String[] ret = new String[count];
      System.arraycopy( stringList, 0, ret, 0, count );
      return ret;
  }

  /**
   * Creates a snapshot of all of the names in a given region for the purpose
   * of enumerating a list of names.
   * Note that the caller may hold this list for an arbitrary period of time.
   * There is no guarantee that each of the names will be legal, since the
   * objects may be invalidated by the cache, at any time.  It is assumed
   * that a calling process will manage these conditions.
   */
  Enumeration createList( String qualifier )
    throws CacheException
  {
    Object[] names = listNames( qualifier );
    return( new ListObjectsEnumeration( qualifier,
                                        this,
                                        names ));
  }

  /**
   * Returns the name and object of the specified cached object,
   * or null if it is not found.
   *
   */
  ListObject getNext( Object name, String qualifier )
  {
    objReq.set( CacheInternal.OBJECT_FINDONLY,
                name,
                qualifier,
                null,
                null,
                regionNumber );
    try
    {
      findObject();
      // One ListObject per handle is reused, so each call overwrites the previous result.
      if( listObject == null )
      {
        listObject = new ListObject();
      }
      listObject.name = slot.name;
      // The null placeholder is returned as null.
      if( slot.object instanceof NullObj )
      {
        listObject.object = null;
      }
      else
      {
        listObject.object = slot.object;
      }
    }
    catch (ObjectNotFoundException oex)
    {
      // Any failure is reported as null.
      return( null );
    }
    catch (Exception ex)
    {
      return( null );
    }

    return listObject;
  }

  Object getObject()
  {
    return object;
  }

  public void finalize()
  {
    // Handles from an earlier cache instance are left alone, so they never release slots of the
    // current one.
    if( cacheInstance == CacheInternal.cacheInstance )
    {
      releaseHandle();
    }
  }

}
