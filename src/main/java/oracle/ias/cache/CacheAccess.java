/*
 * Gives callers access to one named region of the cache service. Each CacheAccess is bound to a
 * region name and takes a pooled CacheHandle from CacheHandleQ when it is built. Instance methods
 * check their arguments, pass the call to that handle together with the region name, and route
 * most failures through exceptionHandler so callers receive a CacheException. Static methods
 * (defineRegion, getAccess) first call initCacheService, which may start the service. Sub-region
 * names join parent and child with "/". close and a successful destroy of the region give the
 * handle back to the pool, after which getHandle throws InvalidHandleException for every later
 * call.
 */
package oracle.ias.cache;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class CacheAccess
{
  /**
   * Name returned by getDefRegionName. The destroy methods silently skip a region or key equal to
   * it, so the default region is never destroyed through this class.
   */
  static final String DEF_QUAL_ = "oracle_java_cache_service";

  static final String DEF_GROUP_NAME_ = "oracle_java_cache_service";
  /**
   * Joins a parent region name and a child name. For example, region "a" with child "b" becomes
   * "a/b", and "a/b" with child "c" becomes "a/b/c".
   */
  static final String SUBREGION_DELIM = "/";

  static CacheAttributes defcacheattr_ = null;

  /**
   * Set once by the constructor. It is passed as the region argument on every handle call. Through
   * getDefGrpName it also serves as the key or group name for the overloads that take no key.
   */
  private String region_ = null;
  private String owned_ = null;
  /**
   * Pooled handle owned by this accessor from construction until releaseHandle sets it to null. A
   * null value marks the accessor as closed.
   */
  private CacheHandle grphandle_ = null;

  /**
   * Guard used by instance methods before touching the handle. After close, or after the region
   * has been destroyed through this accessor, it throws InvalidHandleException instead of handing
   * out a released handle.
   */
  private CacheHandle getHandle() throws InvalidHandleException
  {
    if (grphandle_ == null)
      {
        throw(new InvalidHandleException(CacheInternal.EXP_INVALHDL));
      }
    else
      {
        return grphandle_;
      }
  }

  /**
   * Returns the handle to the pool at most once. The null check and the reset to null make
   * repeated calls from close or destroy do nothing.
   */
  private void releaseHandle()
  {
    // Any exception from the pool is swallowed, so close and destroy never fail because of the
    // release step.
    try {
        if (grphandle_ != null)
          {
            CacheHandleQ.releaseHandle(grphandle_);
            grphandle_ = null;
          }
      } catch (Exception e)
      {
      }
  }

  /**
   * Returns true when the service is already ready. Otherwise, if auto-initialisation is allowed,
   * it opens the service with the "javacache.properties" file and returns true. It returns false
   * when auto-init is off or when any step throws. Callers turn false into
   * CacheNotAvailableException.
   */
  private static boolean initCacheService()
  {
    boolean ret = true;
    try {

        // Checked first so an already running service is never opened a second time.
        if (CacheInternal.isReady())
          {
            return ret;
          }
        if (CacheInternal.autoInit())
          {
            CacheInternal.open("javacache.properties");
            return ret;
          }
        else
          {
            return false;
          }
      } catch (Exception e)
      {
      }
    return false;
    
  }

  /**
   * Returns false both for a missing region and for any exception during the lookup. Callers that
   * create regions therefore also try to create one when the check itself fails.
   */
  private static boolean isRegionExist(String region)
  {
    boolean ret = false;
    try {
        // The region name is passed as both arguments of regionExists.
        ret = CacheHandle.regionExists(region, region);
      } catch (Exception e)
      {
      }
    return ret;
  }

  /**
   * The default "group" is the region itself. For an accessor on "orders", invalidate() becomes
   * invalidate("orders", false), and get(k) looks k up under group "orders".
   */
  private String getDefGrpName()
  {
    return getRegionName();
  }

  /**
   * Builds the message as EXP_EXCEPTIONIN, a space, then the method label, and lets
   * CacheInternal.exceptionHandler produce the CacheException. It only returns the exception, so
   * every caller that wants it raised must write "throw exceptionHandler(...)".
   */
  private static CacheException exceptionHandler(String err, Exception e)
  {
    err = new StringBuffer().append(CacheInternal.EXP_EXCEPTIONIN).append (" ").
        append (err).toString();
    return(CacheInternal.exceptionHandler (err, e));
  }

  // Creates each missing region along a "/"-separated path, starting below
  // the given region (or at the first path element if region is null).
  private static void createSubRegions(String region, String name, Attributes attrs)
    throws CacheException
  {
    // Stays null until the accessor for the current top region exists. This way the finally block
    // only closes a handle that was actually taken.
    CacheAccess acc = null;
    // StringTokenizer returns no empty tokens. For example, "/a//b" yields "a" then "b", so extra
    // or leading slashes do not create empty region names.
    StringTokenizer st = new StringTokenizer(name, SUBREGION_DELIM);
    try {

        // With no starting region, the first path element becomes the top-level region, created
        // with defineRegion if it is missing. An empty path makes nextToken throw, and that error
        // is wrapped by the generic catch below.
        if(region == null)
        {
           region = st.nextToken();
           if (!isRegionExist(region))
            {
                // ObjectExistsException is ignored, so a region that appears between the existence
                // check and this call counts as already present.
                try {
                    defineRegion(region, attrs);
                } catch(ObjectExistsException oee)
                {
                }
            }
        }

        // One accessor on the top region does all the nested creation below it. Its handle creates
        // every child group, whatever level the child is on.
        acc = new CacheAccess(region);
        CacheHandle grp = acc.getHandle();
        while (st.hasMoreTokens())
        {
            String subregion = st.nextToken();
            // The child's full name is built from the path so far. Example for start "a" and
            // tokens "b", "c": the first pass creates "a/b" with parent "a", and the second pass
            // creates "a/b/c" with parent "a/b".
            String childName = new StringBuffer().append(region).
                    append(SUBREGION_DELIM).append(subregion).toString();

            // Only missing levels are created. Existing intermediate regions are left untouched,
            // and their attributes are not reset.
            if(!isRegionExist(childName))
            {
               try {
                     // The full child name is passed as both name and region, and the current path
                     // as both the parent region and the parent group. defineSubRegion uses the
                     // same argument pattern.
                     grp.createGroup(childName, childName, region, region, attrs);
               } catch(ObjectExistsException oee)
               {
               }
            }

            // Moves the path down one level so the next token nests under the child just handled.
            // After this step region equals childName.
            region = new StringBuffer().append(region).append(SUBREGION_DELIM).
                    append(subregion).toString();
        }
      } catch (CacheException cee)
      {
        // A CacheException is rethrown unchanged so it is not wrapped a second time by
        // exceptionHandler.
        throw cee;
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.defineRegion", e);
      } finally
      {
        if (acc != null)
          {
            // Returns the temporary accessor's pooled handle whether creation succeeded or failed
            // part way.
            acc.close();

          }
      }
  }

  /**
   * Creates a top-level region by calling createGroup with no parent region or parent group, then
   * sets the region number. Every failure, including a null name, goes through exceptionHandler.
   */
  public static void defineRegion(String region, Attributes attrs) throws
      CacheNotAvailableException, NullObjectNameException, ObjectExistsException,
      CacheException
  {
    // The service check runs before any tracing, so an unavailable service produces no entry
    // trace.
    if (!initCacheService())
      {
        throw(new CacheNotAvailableException(CacheInternal.EXP_NA));
      }
    long seq = 0;
    // Level TRACE tracing gets a sequence id here. The matching "return" trace in the finally block
    // reuses that id, so entry and exit can be paired in the log. The same pattern is used
    // throughout the class.
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("defineRegion(\"")
                    .append (region).append(
                "\", ").
                append(attrs).append(")").toString());
      }
    CacheHandle grp = null;
    try {
        if (region == null)
          {
            // Thrown inside the try, so the null-name error is also passed through
            // exceptionHandler.
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }

        // Uses a short-lived pooled handle, not an instance one, because this method is static. If
        // createGroup or setRegionNumber throws, the finally block releases the handle. On success
        // it is released and the local is nulled.
        grp = CacheHandleQ.getHandle();
        grp.createGroup(region, region, null, null, attrs);
        // Runs only after createGroup returns. A failed creation never gets a region number
        // assigned.
        grp.setRegionNumber();
        CacheHandleQ.releaseHandle(grp);
        grp = null;

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.defineRegion", e);
      } finally
      {
        if (grp != null)
          {
            CacheHandleQ.releaseHandle(grp);
          }
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Same as defineRegion(region, attrs) with null attributes.
   */
  public static void defineRegion(String region) throws
      CacheNotAvailableException, NullObjectNameException, ObjectExistsException,
      CacheException
  {
    defineRegion(region, null);
  }


  /**
   * Returns an accessor on the default region without checking that it exists. The caller owns the
   * new accessor's pooled handle until close.
   */
  public static CacheAccess getAccess() throws CacheException
  {
    if (!initCacheService())
      {
        throw(new CacheNotAvailableException(CacheInternal.EXP_NA));
      }
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE("getAccess()");
      }
    // Building a CacheAccess takes a handle from the pool straight away, so every accessor
    // returned here should later be closed.
    CacheAccess acc = new CacheAccess(getDefRegionName());
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        TRACE(new StringBuffer().append("return:").append(acc).toString(), seq);
      }
    return acc;
  }

  /**
   * No existence check is made. An accessor can be returned for a region that has not been
   * defined.
   */
  public static CacheAccess getAccess(String region) throws
      CacheNotAvailableException
  {
    CacheAccess acc = null;
    if (!initCacheService())
      {
        throw(new CacheNotAvailableException(CacheInternal.EXP_NA));
      }
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("getAccess(\"").append (region).
                    append("\")").toString());
      }
    acc = new CacheAccess(region);
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        TRACE(new StringBuffer().append("return:").append(acc).toString(), seq);
      }
    return acc;
  }

  public static CacheAccess getAccess(String region, boolean forceRegion) throws
      CacheNotAvailableException, RegionNotFoundException, CacheException
  {
    CacheAccess acc = null;
    if (!initCacheService())
      {
        throw(new CacheNotAvailableException(CacheInternal.EXP_NA));
      }
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("getAccess(\"").append (region).
                    append(
                "\", ").
                append(forceRegion).append(")").toString());
      }

    // With forceRegion false this behaves like getAccess(region). With true, a missing region (or
    // a failed lookup) raises RegionNotFoundException through exceptionHandler before any handle
    // is taken.
    if (forceRegion && !isRegionExist(region))
      {
        throw(exceptionHandler("CacheAccess.getAccess",new RegionNotFoundException(new StringBuffer().append(CacheInternal.EXP_NOREGION).append(
            ": \"").append(region).append("\"").toString())));
      }
    acc = new CacheAccess(region);
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        TRACE(new StringBuffer().append("return:").append(acc).toString(), seq);
      }
    return acc;
  }

  /**
   * Creates the region if it is missing, then returns an accessor. For "a/b/c" with
   * createEnclosingRegion true, createSubRegions defines "a" and then groups "a/b" and "a/b/c".
   * With false, "a/b/c" is defined as one top-level region name.
   */
  public static CacheAccess getAccess(String region, Attributes attrs, boolean
                               createEnclosingRegion) throws
      CacheNotAvailableException, RegionNotFoundException, CacheException
  {
    CacheAccess acc = null;
    if (!initCacheService())
      {
        throw(new CacheNotAvailableException(CacheInternal.EXP_NA));
      }
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("getAccess(\"").append (region).
                    append("\", ").
                    append(attrs).append(")").toString());
      }

    // Only the full name is checked. If "a/b/c" exists, no level is created or changed.
    if (!isRegionExist(region))
      {
        if (createEnclosingRegion)
          {
            createSubRegions(null, region, attrs);
          }
        else
          {
            // ObjectExistsException is ignored here, so a concurrent definition of the same region
            // still yields an accessor.
            try {
                defineRegion(region, attrs);
            } catch (ObjectExistsException oee)
            {
            }
          }

      }
    acc = new CacheAccess(region);
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        TRACE(new StringBuffer().append("return:").append(acc).toString(), seq);
      }
    return acc;
  }
  
  public void defineObject(Object key, Attributes attrs) throws CacheException
  {
    // Registers the key in the group named like the region itself.
    defineObject(key, getDefGrpName(), attrs);
  }

  public void defineObject(Object key, String name, Attributes attrs) throws
      CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("defineObject(").append(key).
                    append(", \"")
                    .append(
                    name).append("\", ").append(attrs).append(")").toString());
      }
    try {
        // The key and the group name are both required. Null attributes are passed through as they
        // are.
        if (name == null || key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }

        // The region comes from this accessor and the group from the caller. The same key can
        // therefore be registered under different groups of one region.
        getHandle().register(key, getRegionName(), name, attrs);

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.defineObject", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  public void resetAttributes(Attributes attrs) throws CacheException,
      InvalidHandleException
  {
    // Resets the attributes of the region's own entry, keyed by the region name.
    resetAttributes(getDefGrpName(), attrs);
  }

  public void resetAttributes(Object key, Attributes attrs)
      throws CacheException, InvalidHandleException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("resetAttributes(").append(key).
                    append(", ")
                    .append(attrs).append(")").toString());
      }
    try {
        // Only the key is checked. Null attributes go on to the handle.
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        getHandle().resetAttributes(key, getRegionName(), attrs);
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.resetAttributes", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Looks the key up under the region's default group with no loader helper. NullObjectException
   * from the lookup becomes ObjectNotFoundException with the key quoted in the message. The trace
   * in finally runs before the NullObj check below.
   */
  public Object get(Object key) throws ObjectNotFoundException,
      NotARetrievableObjectException, RegionNotFoundException,
      InvalidHandleException, CacheException
  {
    Object obj = null;
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("get(").append(key).append(")").
                    toString());
      }
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        // The region name is used for both the region and group arguments, and the helper is null.
        obj = getHandle().locateObject(key, getRegionName(), getDefGrpName(),
                                        null);
      } catch (NullObjectException oe)
      {
        // The new ObjectNotFoundException carries only a message. The original NullObjectException
        // is not attached here.
        throw exceptionHandler("CacheAccess.get",new ObjectNotFoundException(new StringBuffer().
                              append(CacheInternal.EXP_OBJNFOUND).append(
            "\"").
                              append(
            key).append("\"").toString()));
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.get", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            // At level TRACE only the hash code and class of the result are logged. The object's own
            // toString is used only when level DEBUG is on and level TRACE is off.
            if (obj != null)
              {
                TRACE(new StringBuffer().append("return: ").append(obj.
                    hashCode()).append(" ").append(obj.getClass().getName()).
                    toString(), seq);
              }
            else
              {
                TRACE("return null", seq);
              }
          }
        else if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
          {
            TRACE(new StringBuffer().append("return:").append(obj).toString(),
                  seq);
          }
      }
    // A stored NullObj marker reaches the caller as null. A null return can therefore mean a
    // cached null entry rather than an absent key, which would have thrown.
    if (obj instanceof NullObj)
      {
        obj = null;
      }
    return obj;
  }
  
  /**
   * Same lookup as get(key), but passes the caller's helper object to locateObject.
   */
  public Object get(Object key, Object helper) throws ObjectNotFoundException,
      NotARetrievableObjectException, RegionNotFoundException,
      InvalidHandleException, CacheException
  {
    Object obj = null;
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("get(").append(key).append(", ")
                    .append(helper).
                    append(")").toString());
      }
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        obj = getHandle().locateObject(key, getRegionName(), getDefGrpName(),
                                        helper);
      } catch (NullObjectException oe)
      {
        throw exceptionHandler("CacheAccess.get",new ObjectNotFoundException(new StringBuffer().
                              append(CacheInternal.EXP_OBJNFOUND).append(
            "\"").
                              append(
            key).append("\"").toString()));
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.get", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            if (obj != null)
              {
                TRACE(new StringBuffer().append("return: ").append(obj.
                    hashCode()).append(" ").
                      append(obj.getClass().getName()).toString(), seq);
              }
            else
              {
                TRACE("return null", seq);
              }
          }
        else if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
          {
            TRACE(new StringBuffer().append("return:").append(obj).toString(),
                  seq);
          }
      }
    if (obj instanceof NullObj)
      {
        obj = null;
      }
    return obj;
  }

  /**
   * Same lookup with an explicit group name. Unlike the other two get overloads, this one attaches
   * the NullObjectException as the cause of the ObjectNotFoundException.
   */
  public Object get(Object key, String name, Object helper) throws
      ObjectNotFoundException, NotARetrievableObjectException,
      RegionNotFoundException, InvalidHandleException, CacheException
  {
    Object obj = null;
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("get(").append(key).append(", \"").
                    append(name).append("\", ")
                    .append(helper).append(")").toString());
      }
    try {
        // The group name is required here because there is no default to fall back to.
        if (key == null || name == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        obj = getHandle().locateObject(key, getRegionName(), name, helper);
      } catch (NullObjectException oe)
      {
        throw exceptionHandler("CacheAccess.get",new ObjectNotFoundException(new StringBuffer().
                              append(CacheInternal.EXP_OBJNFOUND).append(
            "\"").
                              append(
            key).append("\"").toString(),oe));
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.get", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            if (obj != null)
              {
                TRACE(new StringBuffer().append("return: ").append(obj.
                    hashCode()).append(" ")
                      .append(obj.getClass().getName()).toString(), seq);
              }
            else
              {
                TRACE("return null", seq);
              }
          }
        else if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
          {
            TRACE(new StringBuffer().append("return:").append(obj).toString(),
                  seq);
          }
      }
    if (obj instanceof NullObj)
      {
        obj = null;
      }
    return obj;
  }

  /**
   * Loads several keys under the default group with no helper.
   */
  public void loadList(Object keys[]) throws NotARetrievableObjectException,
      RegionNotFoundException, InvalidHandleException, CacheException
  {
    loadList(keys, getDefGrpName(), null);
  }

  /**
   * Loads several keys under the default group with the given helper.
   */
  public void loadList(Object keys[], Object helper) throws
      NotARetrievableObjectException, RegionNotFoundException,
      InvalidHandleException, CacheException
  {
    loadList(keys, getDefGrpName(), helper);
  }

  /**
   * Only the array reference is checked. Null elements inside keys are passed to the handle as
   * they are, in a single call for the whole array.
   */
  public void loadList(Object keys[], String name, Object helper) throws
      NotARetrievableObjectException, RegionNotFoundException,
      InvalidHandleException, CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("loadList(").append(keys).append(
            ", \"")
                    .append(
                    name).append("\", ").append(helper).append(")").toString());
      }
    try {
        if (keys == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        getHandle().loadList(keys, getRegionName(), name, helper);
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.loadList", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Preloads one key under the default group without a helper.
   */
  public void preLoad(Object key) throws ObjectNotFoundException,
      InvalidHandleException, CacheException
  {
    preLoad(key, getDefGrpName(), null);
  }
  
  /**
   * Preloads one key under the default group with the given helper.
   */
  public void preLoad(Object key, Object helper) throws ObjectNotFoundException,
      InvalidHandleException, CacheException
  {
    preLoad(key, getDefGrpName(), helper);
  }

  /**
   * Unlike the other methods, a null key or name here raises ObjectNotFoundException, not
   * NullObjectNameException, before it is wrapped.
   */
  public void preLoad(Object key, String name, Object helper) throws
      ObjectNotFoundException,
      InvalidHandleException, CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("preLoad(").append(key).append(
            ", \"")
                    .append(
                    name).append("\", ").append(helper).append(")").toString());
      }
    try {
        if (key == null || name == null)
          {
            throw(new ObjectNotFoundException(CacheInternal.EXP_NULLOBJNAM));
          }

        getHandle().preLoadObject(key, getRegionName(), name, helper);

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.preLoad", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Stores under the default group with no attributes.
   */
  public void put(Object key, Object obj) throws CacheException
  {
    put(key, getDefGrpName(), obj, null);
  }

  /**
   * Stores under the given group with no attributes.
   */
  public void put(Object key, String name, Object obj) throws CacheException
  {
    put(key, name, obj, null);
  }
  
  /**
   * Stores under the default group with the given attributes.
   */
  public void put(Object key, Attributes attrs, Object obj) throws CacheException
  {
    put(key, getDefGrpName(), obj, attrs);
  }
  
  /**
   * Only the key and group name are checked. A null obj or attrs is handed to putObject unchanged.
   */
  public void put(Object key, String name, Object obj, Attributes attrs) throws
      CacheException
  {
    long seq = 0;

    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("put(").append(key).append(", \"").
                    append(name).append("\", ")
                    .append(obj).append(", ").append(attrs).append(")").
                    toString());
      }
    try {
        if (key == null || name == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }

        getHandle().putObject(key, getRegionName(), name, obj, attrs);

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.put", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Replaces under the default group and returns what replaceObject returned.
   */
  public Object replace(Object key, Object obj) throws CacheException
  {
    return replace(key, getDefGrpName(), obj);
  }
  /**
   * Returns the value produced by replaceObject, with a NullObj marker mapped to null after the
   * trace is written.
   */
  public Object replace(Object key, String name, Object obj) throws
      CacheException, NullObjectException
  {
    long seq = 0;

    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("replace(").append(key).append(
            ", \"")
                    .append(
                    name).append("\", ").append(obj).append(")").toString());
      }
    Object retObj = null;
    try {
        if (key == null || name == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }

        retObj = getHandle().replaceObject(key, getRegionName(), name, obj);

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.replace", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            if (retObj != null)
              {
                TRACE(new StringBuffer().append("return: ").append(retObj.
                    hashCode()).
                      append(", ").append(retObj.getClass().getName()).
                      toString(), seq);
              }
            else
              {
                TRACE("return:null", seq);
              }
          }
        else if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
          {
            TRACE(new StringBuffer().append("return:").append(retObj).toString(),
                  seq);
          }
      }
    if (retObj instanceof NullObj)
      {
        retObj = null;
      }
    return retObj;

  }

  /**
   * Replaces under the default group at the given remote cache address.
   */
  public void replaceRemote(Object key, Object obj, CacheAddress remote) throws CacheException
  {
    replaceRemote(key, getDefGrpName(), obj, remote);
  }
  
  /**
   * The entry trace records only the key and group name. The object and remote address are not
   * logged.
   */
  public void replaceRemote(Object key, String name, Object obj, CacheAddress remote) throws
      CacheException, NullObjectException
  {
    long seq = 0;

    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("replaceRemote(").append(key).append(
            ", \"")
                    .append(
                    name).toString());
      }
    try {
        if (key == null || name == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }

        // Nothing is returned. The remote address is passed through unchecked.
        getHandle().replaceRemoteObject(key, getRegionName(), name, obj, remote);
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.replaceRemote", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Invalidates the region's own entry both locally and remotely (remoteOnly false).
   */
  public void invalidate() throws CacheException
  {
    invalidate(getDefGrpName(), false);
  }

  /**
   * Invalidates the region's own entry, optionally only remotely.
   */
  public void invalidate(boolean remoteOnly) throws CacheException
  {
    invalidate(getDefGrpName(), remoteOnly);
  }

  /**
   * Invalidates one key locally and remotely.
   */
  public void invalidate(Object key) throws CacheException
  {
    invalidate(key, false);
  }

  /**
   * The remoteOnly flag is passed to the handle but does not appear in the entry trace.
   */
  public void invalidate(Object key, boolean remoteOnly) throws CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("invalidate(").append(key).
                    append(")").toString());
      }
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }

        getHandle().invalidate(key, getRegionName(), remoteOnly);

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.invalidate", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Invalidates several keys locally and remotely.
   */
  public void invalidate(Object[] keys) throws CacheException
  {
    invalidate(keys, false);
  }

   /**
    * Only the array reference is checked. The whole array goes to the handle in one call.
    */
   public void invalidate(Object[] keys, boolean remoteOnly) throws CacheException
   {
     long seq = 0;
     if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
       {
         seq = TRACE(new StringBuffer().append("invalidate(").append(keys).
                     append(")").toString());
       }
     try {
         if (keys == null)
           {
             throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
           }
         getHandle().invalidate(keys, getRegionName(), remoteOnly);

       } catch (Exception e)
       {
         throw exceptionHandler("CacheAccess.invalidate", e);
       } finally
       {
         if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
           {
             TRACE("return", seq);
           }
       }
   }
   
  /**
   * Disables the region's own entry.
   */
  public void disable() throws CacheException
  {
    disable(getDefGrpName());
  }

  /**
   * Disables one key in this region. A null key is rejected before the handle is used.
   */
  public void disable(Object key) throws CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("disable(").append(key).append(
            ")").
                    toString());
      }
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }

        getHandle().disable(key, getRegionName());

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.disable", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }
  /**
   * Enables the region's own entry.
   */
  public void enable() throws CacheException
  {
    enable(getDefGrpName());
  }
  /**
   * Enables one key in this region, the counterpart of disable(key).
   */
  public void enable(Object key) throws CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("enable(").append(key).append(")").
                    toString());
      }
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }

        getHandle().enable(key, getRegionName());

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.enable", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Reports whether the region's own entry is disabled.
   */
  public boolean isDisabled() throws CacheException
  {
    return isDisabled(getDefGrpName());
  }

  /**
   * Returns false when nothing is set, and otherwise the handle's answer. Failures throw instead
   * of returning false.
   */
  public boolean isDisabled(Object key) throws CacheException
  {
    long seq = 0;
    boolean ret = false;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("isDisabled(").append(key).append(")").
                    toString());
      }
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }

        ret = getHandle().isDisabled(key, getRegionName());

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.isDisabled", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE(new StringBuffer().append("return:").append(ret).toString(),
                  seq);
          }
      }
    return ret;
  }

  /**
   * Saves the region's own entry.
   */
  public void save() throws CacheException, NullObjectNameException
  {
    save(getDefGrpName());
  }

  public void save(Object key) throws CacheException, NullObjectNameException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("save(").append(key).append(")").
                    toString());
      }
    // getHandle is called before the try. On a closed accessor InvalidHandleException escapes
    // without exceptionHandler, and no "return" trace follows the entry trace.
    CacheHandle grp = getHandle();
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        grp.saveObject(key, getRegionName());

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.save", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Spools one key of this region. There is no key-less overload.
   */
  public void spool(Object key) throws CacheException, NullObjectNameException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("spool(").append(key).append(")").
                    toString());
      }
    // As in save, the handle is fetched outside the try, so a closed accessor's error is not
    // wrapped or traced on exit.
    CacheHandle grp = getHandle();
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        grp.spool(key, getRegionName());

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.spool", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }
  

  /**
   * Releases this accessor's pooled handle. Every later call that needs the handle throws
   * InvalidHandleException. Calling it again does nothing, because releaseHandle checks for null.
   * Only an entry trace is written.
   */
  public void close()
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("close ").append(region_).toString());
      }
    try {
        releaseHandle();
      } catch (Exception ne)
      {
        CacheInternal.exceptionLog("[Mem] ", ne);
      }
  }

  /**
   * Creates a group whose parent is the region's own group, with no attributes.
   */
  public void defineGroup(String name) throws CacheException
  {
    defineGroup(name, getDefGrpName(), null);
  }

  /**
   * Creates a group under the named parent group with no attributes.
   */
  public void defineGroup(String name, String parent) throws CacheException
  {
    defineGroup(name, parent, null);
  }

  /**
   * Creates a group under the region's own group with the given attributes.
   */
  public void defineGroup(String name, Attributes attrs) throws CacheException
  {
    defineGroup(name, getDefGrpName(), attrs);
  }

  public void defineGroup(String name, String parent, Attributes attrs) throws
      CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("defineGroup(\"").append(name).
                    append("\", \"").append(parent).append("\", ").
                    append(attrs).append(")").toString());
      }
    try {
        if (name == null || parent == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        // Unlike sub-region creation, the parent-region argument is null here and only the parent
        // group is given, so the new group lives inside this region.
        getHandle().createGroup(name, getRegionName(), null, parent, attrs);

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.defineGroup", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Same as defineSubRegion(name, null).
   */
  public void defineSubRegion(String name) throws CacheException
  {

    defineSubRegion(name, null);
  }

  /**
   * Creates exactly one nested level. From accessor "a", name "b" creates "a/b" with parent "a". A
   * name such as "b/c" becomes "a/b/c" in a single call, and "a/b" is not created first.
   * getSubRegion(name, attrs) does that.
   */
  public void defineSubRegion(String name, Attributes attrs) throws
      CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("defineSubRegion(\"").append(name).
                    append("\", \"").
                    append(attrs).append(")").toString());
      }
    try {
        if (name == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }

        CacheHandle grp = getHandle();
        String fullName = new StringBuffer().append(getRegionName()).append(
            SUBREGION_DELIM)
            .append(name).toString();
        // Same argument pattern as createSubRegions: full name twice, then this region twice as
        // the parent.
        grp.createGroup(fullName, fullName, getRegionName(), getRegionName(), attrs);

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.defineGroup", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }
  
  /**
   * Returns an accessor on region name + "/" + name without checking that the sub-region exists or
   * creating it. The caller owns its handle.
   */
  public CacheAccess getSubRegion(String name) throws CacheException
  {
    if (!initCacheService())
      {
        throw(new CacheNotAvailableException(CacheInternal.EXP_NA));
      }
    CacheAccess acc = null;
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("getSubRegion(").append(name).append(")").
                    toString());
      }
    String fullName = new StringBuffer().append(getRegionName()).append(
            SUBREGION_DELIM)
            .append(name).toString();

    // Uses a new pooled handle that is separate from this accessor's own handle.
    acc = new CacheAccess(fullName);
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        TRACE(new StringBuffer().append("return:").append(acc).toString(), seq);
      }
    return acc;
  }
  
  /**
   * Like getSubRegion(name), but creates any missing levels first. From "a" with name "b/c", "a/b"
   * and then "a/b/c" are created if "a/b/c" is absent.
   */
  public CacheAccess getSubRegion(String name, Attributes attrs) throws
      CacheException
  {
    if (!initCacheService())
      {
        throw(new CacheNotAvailableException(CacheInternal.EXP_NA));
      }
    CacheAccess acc = null;
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("getSubRegion(").append(name)
                    .append(")").toString());
      }
    String fullName = new StringBuffer().append(getRegionName()).append(
        SUBREGION_DELIM)
            .append(name).toString();

    if (!isRegionExist(fullName))
      {
        // Starts from this region, so only the levels inside name are created. This region itself
        // is assumed to exist.
        createSubRegions(getRegionName(), name, attrs);
      }

    acc = new CacheAccess(fullName);

    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        TRACE(new StringBuffer().append("return:").append(acc).toString(), seq);
      }
    return acc;
  }
  
    /**
     * Asks the handle for the parent of the region's own entry. Only RegionNotFoundException is
     * wrapped. An InvalidHandleException from getHandle and any other CacheException propagate
     * unchanged, and no return trace is written in that case.
     */
    public String getParent() throws CacheException
    {
      String parent = null;
      long seq = 0;
      if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
        {
          seq = TRACE("getParent()");
        }

      try {
          parent = getHandle().getParent(getDefGrpName());

        }catch(RegionNotFoundException rnfe)
        {
          throw exceptionHandler("CacheAccess.getAccess", rnfe);
        }

      if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
        {
          TRACE(new StringBuffer().append("return:").append(parent).
                toString(), seq);
        }
      return parent;
    }

  /**
   * Creates a pool under the region's own group.
   */
  public void createPool(String name, PoolInstanceFactory factory, Attributes
                         attrs, int min, int max) throws InvalidArgumentException,CacheException
  {
    createPool(name, getDefGrpName(), factory, attrs, min, max);
  }

  /**
   * Only the pool name and group are null-checked here. The factory, attributes and the min/max
   * bounds are passed to PoolAccess.createPool unchecked.
   */
  public void createPool(String name, String grp, PoolInstanceFactory factory,
                         Attributes attrs, int min, int max) throws
      InvalidArgumentException, CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("createPool(\"").append(name).
                    append("\", ")
                    .append("\"").append(grp).
                    append("\", ").append(attrs).append(", ").append(min).
                    append(", ").append(max).append(")").toString());
      }

    try {
        if (name == null || grp == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        // Pools are addressed by this region's name plus the group and pool name. getPool later
        // finds the pool by region and pool name.
        PoolAccess.createPool(getRegionName(), grp, name, factory, attrs, min,
                              max);

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.createPool", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Destroys this region everywhere (localonly false).
   */
  public void destroy() throws CacheException
  {
    destroy(false);
  }

  /**
   * Destroys this region's own entry in this region, then releases the handle so the accessor
   * cannot be used afterwards. On the default region it returns without doing anything.
   */
  public void destroy(boolean localonly) throws CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append(
            "destroy() localOnly=").
                    append(localonly).
                    toString());
      }
    try {
        if (getRegionName().equals(getDefRegionName()))
          {
            // Returning here still runs the finally block, so the return trace is written even
            // when nothing was destroyed.
            return;
          }
        getHandle().destroy(getDefGrpName(), getRegionName(),localonly);
        // Reached only after a successful destroy. If destroy throws, the accessor keeps its
        // handle and can still be used or closed.
        releaseHandle();
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.destroy", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Destroys one key everywhere (localonly false).
   */
  public void destroy(Object key) throws CacheException
  {
    destroy(key, false);
  }

  /**
   * A key equal to the default region name is silently ignored. A key equal to this region's own
   * name destroys the region and releases the handle. Any other key leaves the accessor open. The
   * entry trace prints ")" before the flag value.
   */
  public void destroy(Object key, boolean localonly) throws CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append(
            "destroy(").
                    append(key).
                    append(", localOnly=").
                    append(")").append(localonly).
                    toString());
      }
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        if (key.equals(getDefRegionName()))
          {
            return;
          }

        getHandle().destroy(key, getRegionName(), localonly);

        // This only matches when the key is the region name itself, so destroying an ordinary
        // object keeps the handle.
        if (key.equals(getDefGrpName()))
          {
            releaseHandle();
          }

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.destroy", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Destroys several keys everywhere (localOnly false).
   */
  public void destroy(Object[] keys) throws CacheException
  {
    destroy(keys, false);
  }

  /**
   * Entries equal to the default region name are set to null in the caller's own array before the
   * handle is called. For example, {"x", default} becomes {"x", null}. Null entries are left for
   * the handle. Unlike destroy(key), destroying this region's own name here does not release the
   * handle.
   */
  public void destroy(Object[] keys, boolean localOnly) throws CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append(
            "destroy(").
                    append(keys).
                    append(", localOnly=").
                    append(")").append(localOnly).
                    toString());
      }
    try {
        if (keys == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        for (int i = 0; i < keys.length; i++)
          {
            if (keys[i] != null)
              {
                if (keys[i].equals(getDefRegionName()))
                  {
                    keys[i] = null;
                  }
              }

          }
        getHandle().destroy(keys, getRegionName(), localOnly);
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.destroy", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Blocks through the handle until all outstanding responses arrive or the timeout passes. The
   * timeout is passed through unchecked.
   */
  public void waitForResponse(int timeout)throws CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("waitForResponse(").
                    append(timeout).append(")").toString());
      }
    // Fetched outside the try, so a closed accessor fails with an unwrapped InvalidHandleException
    // and no return trace.
    CacheHandle grp = getHandle();
    try {
        grp.waitForAllResponse(timeout);
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.waitForResponse", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }

  }

  /**
   * Cancels all outstanding responses on this accessor's handle. As in waitForResponse, a closed
   * handle's error is not wrapped.
   */
  public void cancelResponse() throws CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE("cancelResponse()");
      }
    CacheHandle grp = getHandle();
    try {
        grp.cancelAllResponse();
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.cancelResponse", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }

  /**
   * Requests ownership of the region's own entry, with both key and group set to the region name.
   */
  public Object getOwnership(int mode) throws CacheException
  {
    return getOwnership(getDefGrpName(),getDefGrpName(), mode);
  }
  
  /**
   * Requests ownership of one key within the region's default group.
   */
  public Object getOwnership(Object key,int mode) throws CacheException
  {
    return getOwnership(key,getDefGrpName(), mode);
  }  

  /**
   * Returns whatever the handle's getOwnership gives. The finally block writes the return trace
   * even for the early return.
   */
  public Object getOwnership(Object key,String name,int mode)
                             throws CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("getOwnership(").append(key).append(", ").
                    append(name).append(", ").
                    append(mode).append(")").toString());
      }
    try {
        if (key == null || name == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        return(getHandle().getOwnership(key, getRegionName(), name,mode));
      } catch (TimeoutException ie){
          throw ie;      
      }catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.getOwnership", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }  

  /**
   * Never throws. A null key, a closed handle or any lookup failure gives false. The exception
   * built by exceptionHandler is discarded, not thrown.
   */
  public boolean isPresent(Object key)
  {
    long seq = 0;
    boolean ret = false;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("isPresent(").
                    append(key).append(")").toString());
      }
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        ret = getHandle().isPresent(key, getRegionName());
      } catch (Exception e)
      {
        exceptionHandler("CacheAccess.isPresent", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE(new StringBuffer().append("return:").append(ret).toString(),
                  seq);
          }
      }
    return ret;
  }
  /**
   * Writes its own entry trace with no matching return trace. The key variant it calls traces
   * separately under a new sequence id.
   */
  public void releaseOwnership(int mode) throws CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("releaseOwnership(").
                    append(mode).append(")").toString());
      }
      releaseOwnership(getDefGrpName(),mode);
  }  

  /**
   * Releases ownership of one key in this region. A null key is rejected before the handle is
   * called.
   */
  public void releaseOwnership(Object key,int mode) throws CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("releaseOwnership(").append(key).append(", ").
                    append(mode).append(")").toString());
      }
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        getHandle().releaseOwnership(key,getRegionName(),mode);
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.releaseOwnership", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
      }
  }  
    
  
   
  
  /**
   * Returns the attributes of the region's own entry. The entry and return traces are in addition
   * to those of getAttributes(key).
   */
  public Attributes getAttributes() throws CacheException
  {
    Attributes attrs = null;
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE("getAttributes()");
      }
    attrs = getAttributes(getDefGrpName());

    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        TRACE(new StringBuffer().append("return:").append(attrs).toString(), seq);
      }
    return attrs;
  }  

  /**
   * Returns null only if the handle returns null. Every failure is thrown after wrapping.
   */
  public Attributes getAttributes(Object key) throws CacheException
  {
    long seq = 0;
    Attributes attrs =  null;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("getAttributes(").append(key).
                    append(")").toString());
      }
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        attrs = getHandle().getAttributes(key, getRegionName());
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.getAttributes", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE(new StringBuffer().append("return:").append(attrs).toString(),
                  seq);
          }
      }
    return attrs;
  }
 
  /**
   * Status of the region's own entry. Exceptions from getStatus(key) pass through, and then no
   * return trace is written here.
   */
  public ObjectStatus getStatus() throws CacheException
  {
    long seq = 0;
    ObjectStatus status = null;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE("getStatus()");
      }
      status = getStatus(getDefGrpName());
      if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
        {
          TRACE(new StringBuffer().append("return:").append(status).toString(), seq);
        }
      return status;
  }
  
  /**
   * At TRACE level only "return:" is logged. The status object's toString is used only when DEBUG
   * is on and TRACE is off.
   */
  public AggregateStatus getAggregateStatus()throws CacheException
  {
    long seq = 0;
    AggregateStatus status = null;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE("getAggregateStatus()");
      }
      status = getAggregateStatus(getDefGrpName());
      if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
        {
          TRACE("return:", seq);
        }
      else if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
        {
          TRACE(new StringBuffer().append("return:").append(status).
                toString(), seq);
        }
      return status;
  }  

  /**
   * Asks the handle for the status of one key. A null key is rejected first.
   */
  public ObjectStatus getStatus(Object key) throws CacheException
  {
    long seq = 0;
    ObjectStatus status = null;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("getStatus(").append(key).
                    append(")").toString());
      }
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        status = getHandle().getStatus(key, getRegionName());
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.getStatus", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE(new StringBuffer().append("return:").append(status).toString(),
                  seq);
          }
      }
    return status;
  }
  /**
   * The failure label reads "CacheAccess.getStatus", so wrapped errors from this method carry that
   * label.
   */
  public AggregateStatus getAggregateStatus(Object key)throws CacheException
  {
    long seq = 0;
    AggregateStatus status = null;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("getAggregateStatus(").append(key).
                    append(")").toString());
      }
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        status = getHandle().getAggregateStatus(key,getRegionName());
      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.getStatus",e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE("return", seq);
          }
        else if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
          {
            TRACE(new StringBuffer().append("return:").append(status).
                  toString(), seq);
          }
      }
    return status;
  }  

  /**
   * Not wrapped. Errors from getHandle or getRegionCount propagate as they are thrown, without a
   * return trace.
   */
  public int getCount() throws CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE("getCount()");
      }
    int ret = getHandle().getRegionCount(getRegionName());
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        TRACE(new StringBuffer().append("return:").append(ret).toString(), seq);
      }
    return ret;
  }

  /**
   * Looks the pool up by this region's name and the given pool name. A null name is not rejected
   * here but passed to PoolAccess.getPool.
   */
  public PoolAccess getPool(String name) throws NotAPoolException,
      ObjectNotFoundException, CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("getPool(\"").append(name).
                    append("\")").toString());
      }
    PoolAccess pool = null;
    try {
        pool = PoolAccess.getPool(getRegionName(), name);

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.getPool", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            TRACE(new StringBuffer().append("return:").append(pool).toString(),
                  seq);
          }
      }
    return pool;

  }

  /**
   * Returns the name given at construction. Accessors returned by getSubRegion have the full
   * slash-joined name.
   */
  public String getRegionName()
  {
    return region_;
  }

  /**
   * Not wrapped. At TRACE level only the number of names is logged. The array itself is logged
   * only at DEBUG level without TRACE.
   */
  public Object[] listNames() throws RegionNotFoundException,
      InvalidHandleException, CacheException
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE("listNames()");
      }
    Object names[] = getHandle().listNames(getRegionName());
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        if (names != null)
          {
            TRACE(new StringBuffer().append("return: list of ").append(names.
                length).
                  append(" objects").toString(), seq);
          }
        else
          {
            TRACE("return:null", seq);
          }
      }
    else if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
      {
        TRACE(new StringBuffer().append("return:").append(names).toString(),
              seq);
      }
    return(names);
  }
  
  /**
   * Returns the region list from the handle for this region. Errors propagate unwrapped, and only
   * a bare "return:" is traced.
   */
  public String[] listRegions()throws RegionNotFoundException,
  											InvalidHandleException, CacheException
  {
  	long seq = 0;
  	if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
  	{
  		seq = TRACE("listRegions()");
  	}

  	String list[] = getHandle().listRegions(getRegionName());

  	if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
  		TRACE("return:", seq);

  	return(list);
  }

  /**
   * Returns the handle's enumeration for this region. Errors propagate unwrapped.
   */
  public Enumeration listObjects() throws RegionNotFoundException,
      InvalidHandleException, CacheException
  {
    Enumeration enu = null;
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE("listObjects()");
      }
    enu = getHandle().createList(getRegionName());
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        TRACE("return", seq);
      }
    else if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
      {
        TRACE(new StringBuffer().append("return:").append(enu).toString(), seq);
      }
    return(enu);
  }

  /**
   * Same as getAllCached(key, timeout, true).
   */
  public Vector getAllCached(Object key, int timeout) throws ObjectNotFoundException,
      NotARetrievableObjectException, RegionNotFoundException,
      InvalidHandleException, CacheException
  {
    return(getAllCached(key, timeout,true));
  }

  /**
   * Collects every cached copy of the key found by netSearchList within the timeout. The retrcvd
   * flag is passed through. At TRACE level only the size of the result is logged.
   */
  public Vector getAllCached(Object key, int timeout,boolean retrcvd) throws
      ObjectNotFoundException, NotARetrievableObjectException,
      RegionNotFoundException, InvalidHandleException, CacheException
  {
    Vector vec = null;
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE(new StringBuffer().append("getAllCached(").append(key).
                    append(")").toString());
      }
    try {
        if (key == null)
          {
            throw(new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM));
          }
        // The closed-handle check happens inside the try, so here, unlike save or spool,
        // InvalidHandleException is wrapped by exceptionHandler.
        if (grphandle_ == null)
          {
            throw(new InvalidHandleException(CacheInternal.EXP_INVALHDL));
          }

        vec = getHandle().netSearchList(key, getRegionName(), timeout, retrcvd);

      } catch (Exception e)
      {
        throw exceptionHandler("CacheAccess.getAllCached", e);
      } finally
      {
        if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
          {
            if (vec != null)
              {
                TRACE(new StringBuffer().append("return: list of ").append(vec.
                    size()).append(" objects").toString(), seq);
              }
            else
              {
                TRACE("return:null", seq);
              }
          }
        else if (CacheInternal.logger.shouldLog(CacheLogger.DEBUG))
          {
            TRACE(new StringBuffer().append("return:").append(vec).toString(),seq);
          }
      }
    return vec;
  }

  /**
   * Returns the region name. This is what the "return:" traces of the accessor factories print.
   */
  public String toString()
  {
    return region_;
  }

  /**
   * Package-private, so outside code obtains accessors through getAccess or getSubRegion. It takes
   * a pool handle immediately, and that handle stays with this instance until close or destroy.
   */
  CacheAccess(String region)
  {
    region_ = region;
    grphandle_ = CacheHandleQ.getHandle();
  }

  /**
   * Always returns DEF_QUAL_. It is traced like the public operations.
   */
  public static String getDefRegionName()
  {
    long seq = 0;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        seq = TRACE("getDefRegionName()");
      }
    String ret = DEF_QUAL_;
    if (CacheInternal.logger.shouldLog(CacheLogger.TRACE))
      {
        TRACE(new StringBuffer().append("return:").append(ret).toString(), seq);
      }
    return ret;

  }

  /**
   * Starts a new trace pair: passing 0 makes TRACE(msg, id) allocate a fresh sequence id.
   */
  private static final long TRACE(String msg)
  {
    return TRACE(msg, 0);
  }

  /**
   * An id of 0 asks CacheInternal for a new sequence number. Any other id is reused. For example,
   * TRACE("get(k)") might log "[Acc] (17) get(k)" and return 17, after which TRACE("return", 17)
   * logs "[Acc] (17) return". If the entry was not traced, seq stays 0 and an exit trace gets a
   * new id.
   */
  private static final long TRACE(String msg, long id)
  {
    long sq = id;
    if (sq == 0)
      sq = CacheInternal.getSeqId();
    CacheInternal.logger.log(new StringBuffer().append("[Acc] (").append(sq).
                             append(") ").append(msg).toString());
    return sq;
  }

}
