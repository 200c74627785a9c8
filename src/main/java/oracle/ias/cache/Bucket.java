/*
 * Keeps the cache metadata for one hash bucket: a SlotTree of Elements, each holding an Mdslot,
 * plus BitMaps indexed by element id that track valid, unreferenced, recently accessed,
 * previous-interval and idle slots. When a global disk path is configured, four matching maps are
 * also kept, indexed by disk record number. findSlot looks up or creates slots and takes
 * references on them. objInvalidate and objRelease drop references and free a slot once it is
 * invalid and unreferenced. Ownership locks, group child tables, attributes and the periodic
 * sweeps (TTL, idle, capacity, local and global disk cleanup) mostly run under this bucket's
 * monitor, and lock waiters wait on it and are woken by notifyAll on it.
 */
package oracle.ias.cache;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import oracle.ias.cache.group.Address;
import oracle.ias.cache.group.Channel;

final class Bucket {
  /**
   * Initial allocation size handed to the SlotTree.
   */
  static final int ALLOCSIZE = 10;
  /**
   * Size of a new group's child table, and the step by which addChild grows a full table, for
   * example 32, then 64, then 96.
   */
  static final int CHILDLISTSIZE = 32;

  /**
   * Bucket number; CacheHandle.makeid encodes it into each object id, and it is passed to
   * DiskCache and to the diskmap broadcast message.
   */
  int bucknum;
  /**
   * Total references held on slots of this bucket. findSlot, getSlot with incref and inccounts
   * raise it; objRelease with release checks and deccounts lower it.
   */
  int refcount;
  SlotTree slotList = new SlotTree(ALLOCSIZE);
  /**
   * Bit per element id that objRelease sets when the slot has no references and no children;
   * findSlot clears it on every access.
   */
  BitMap zeroref = new BitMap();
  /**
   * Bit per element id for slots in use. It is set on creation or load and cleared on invalidate
   * or free, and every sweep walks this map.
   */
  BitMap validslots = new BitMap();
  /**
   * Starts as all ones and findSlot clears the bit of each accessed slot, so a set bit means the
   * slot was not accessed since the last resetmaps.
   */
  BitMap activeslots = new BitMap();
  /**
   * Copy of activeslots taken by resetmaps. A bit set in both maps means the slot was not accessed
   * in the current or the previous interval.
   */
  BitMap intvl1;
  /**
   * The four disk maps play the same roles as the memory maps but are indexed by slot.mdRecNum;
   * they exist only when CacheInternal.globalDiskPath is set and are null otherwise.
   */
  BitMap diskZeroref;
  BitMap diskValidslots;
  BitMap diskActiveslots;
  BitMap diskIntvl1;
  /**
   * Slots with an idle time whose refcount has fallen to zero; cleanIdle checks only these.
   */
  BitMap idleslots;
  /**
   * Capacity of the element-id maps as read from intvl1. An element id at or above it makes
   * growMaps add room before any bit is set.
   */
  int mapCapacity;

  /**
   * Node-local disk store for non-distributed objects, created by initFromDisk.
   */
  DiskCache diskCache;
  /**
   * Shared disk store for distributed objects; created and loaded by initFromDisk only when a
   * global disk path is configured.
   */
  DiskCache globalDiskCache;

  /**
   * Only the active maps start filled with ones, so every slot counts as not yet accessed until
   * findSlot touches it.
   */
  Bucket(int bucknum) {
    activeslots.initMap(1);
    intvl1 = new BitMap();
    if (CacheInternal.globalDiskPath != null) {
      diskZeroref = new BitMap();
      diskValidslots = new BitMap();
      diskActiveslots = new BitMap();
      diskActiveslots.initMap(1);
      diskIntvl1 = new BitMap();
    }
    idleslots = new BitMap();
    // All five memory maps are grown together, so the capacity of intvl1 stands for all of them.
    mapCapacity = intvl1.getCapacity();
    refcount = 0;
    this.bucknum = bucknum;
  }

  /**
   * Read-only probe: it is true when a non-expired slot matches name, qualifier and region number
   * under the hash key. Reference counts and the access maps are not touched, so the probe does
   * not count as an access.
   */
  synchronized boolean isPresent(Object name, String qualifier,
                                 int regionNumber, int key) {
    Element el = slotList.findElement(key, name, qualifier, regionNumber, false);
    if (el == null) return false;
    Mdslot slot = el.slot;
    if (isExpired(slot)) return false;
    return true;
  }

   synchronized int canDefine(Object name, String qualifier,
                              int regionNumber, int key) {
    Element el = slotList.findElement(key, name, qualifier, regionNumber, false);
    if (el == null) return 0;
    Mdslot slot = el.slot;
    if (isExpired(slot)) return 0;
    // Returns -1 while loaded (OBJECT_LOADED), 1 when both OBJECT_ONDISK and OBJECT_DISTRIBUTE are set, otherwise -1. A
    // missing or expired name returns 0.
    if ((slot.state & CacheInternal.OBJECT_LOADED) != 0) {
      return -1;
    }
    if ((slot.state & (CacheInternal.OBJECT_ONDISK | CacheInternal.OBJECT_DISTRIBUTE)) ==
        (CacheInternal.OBJECT_ONDISK | CacheInternal.OBJECT_DISTRIBUTE)) {
      return 1;
    }
    return -1;
  }

  /**
   * A region is looked up with its name as both name and qualifier and with region number 0. The
   * result is 0 when the region is missing or expired, and the stored number otherwise.
   */
  synchronized int getRegionNumber(String name, int key) {
    Element el = slotList.findElement(key, name, name, 0, false);
    if (el == null) return 0;
    Mdslot slot = el.slot;
    if (isExpired(slot)) return 0;
    return slot.regionNumber;
  }

  /**
   * Returns the count of the last RegionCount in the slot's chain, which is where setAttributes
   * appends a region's own counter. A missing region or a region without counters gives -1. Unlike
   * its neighbours, this method does not check expiry.
   */
  synchronized int getRegionCount(String name, int key) {
    Element el = slotList.findElement(key, name, name, 0, false);
    if (el == null) return -1;
    Mdslot slot = el.slot;
    if (slot.regionCount == null) return -1;
    int size = slot.regionCount.length;
    return slot.regionCount[size - 1].count;
  }

  /**
   * A missing or expired region throws RegionNotFoundException. Otherwise the method returns
   * parent, which addChild sets to the parent's qualifier for region kids.
   */
  synchronized String getParent(String name, int key) throws RegionNotFoundException {
    Element el = slotList.findElement(key, name, name, 0, false);
    if (el == null) throw new RegionNotFoundException(CacheInternal.EXP_NOREGION +
                                                      ": \"" + name + "\"");
    Mdslot slot = el.slot;
    if (isExpired(slot)) throw new RegionNotFoundException(CacheInternal.EXP_NOREGION +
                                                      ": \"" + name + "\"");
    return slot.parent;
  }

  /**
   * Looks up an object or creates it, and returns the slot with one more reference. It returns
   * null when nothing matches and OBJECT_FINDONLY is set, or when update declines a replace.
   * flags.mask tells the caller the next step: OBJECT_NEEDLOAD, OBJECT_LOADING (another load is
   * running), OBJECT_LOADED, 0 for a plain find, or the result of DiskCache.checkDisk for a new
   * disk-only object.
   */
  synchronized Mdslot findSlot(ObjectReq req, int key, Flag flags) throws
      LoadConflictException, CacheFullException,
      ObjectExistsException, IOException, SecurityException, DiskCacheException,
      CacheException {
    Element el = null;
    boolean freeOnly = false;

    if ((req.type & CacheInternal.OBJECT_LOADER) != 0)
      freeOnly = true;

    el = slotList.findElement(key, req.name, req.qualifier, req.qualId,
                              freeOnly);
    Mdslot slot;
    // The mask is reset first so that every path leaves a defined value; the early null returns
    // leave it at 0.
    flags.mask = 0;
    if (el == null) { // slot does not exist
      if ((req.type & CacheInternal.OBJECT_FINDONLY) != 0) {
        return null;
      }

      // A free element is linked under the hash key before its slot is filled. A reused element
      // keeps its existing Mdslot and object id. Only an element without a slot gets a new Mdslot,
      // with an id built from the bucket number and the element id.
      el = slotList.getFreeElement();
      el.key = key;
      slotList.insertElement(el);
      if (el.slot == null) {
        el.slot = new Mdslot();
        el.slot.objid = CacheHandle.makeid(bucknum, el.elid);
        // Element ids pass the map capacity one at a time, so growMaps makes room before
        // validslots gets the new bit a few lines below.
        if (el.elid >= mapCapacity) {
          growMaps();
        }
      }
      slot = el.slot;
      validslots.setBit(el.elid);
      slot.qualifier = req.qualifier;
      slot.name = req.name;
      slot.state = req.type | CacheInternal.OBJECT_VALID;
      if ((req.type & CacheInternal.OBJECT_GROUP) != 0 &&
          slot.aggStatus == null) {
        slot.aggStatus = new AggregateStatus();
      }
      // The state starts from the request type plus OBJECT_VALID, and OBJECT_DISTRIBUTE and OBJECT_NOWAIT are then
      // cleared, so those bits are never carried over from the request.
      slot.state &= ~(CacheInternal.OBJECT_DISTRIBUTE | CacheInternal.OBJECT_NOWAIT);
      // A disk-only request with a disk root configured is checked against the global or local
      // disk cache, chosen by the distributed flag. The check result becomes the mask, and the
      // disk maps are grown to cover slot.mdRecNum.
      if ((req.type & CacheInternal.OBJECT_DISKONLY) == CacheInternal.OBJECT_DISKONLY &&
          CacheInternal.rootDiskPath != null) {
        DiskCache dc;
        if (CacheInternal.isDistributedObject(slot)) {
          dc = globalDiskCache;
        }
        else {
          dc = diskCache;
        }

        flags.mask = dc.checkDisk(slot);
        growDiskMaps(slot.mdRecNum);
      }
      else {
        flags.mask = CacheInternal.OBJECT_NEEDLOAD;
      }
    }
    else {
      // A write-only request fails when a live, non-expired object with a real value (not
      // NULL_OBJECT) already exists. The message gets the quoted name, or just a trailing space
      // when the name is null.
      if ((req.type & CacheInternal.OBJECT_WRITEONLY) != 0 &&
          !isExpired(el.slot) &&
          !CacheInternal.NULL_OBJECT.equals(el.slot.object)) {
        String msg = CacheInternal.EXP_OBJEXISTS;
        if (el.slot.name == null) {
          msg += " ";
        }
        else {
          msg += " \"" + el.slot.name + "\"";
        }
        throw new ObjectExistsException(msg);
      }

      // update can return the same element, a new element holding a copy, or null. Null ends the
      // lookup before any count is touched.
      if ((req.type & CacheInternal.OBJECT_REPLACE) != 0) {
        el = update(req, el); // may need to update to get a new Element in case of old object is still in use
        if (el == null) return null;
      }

      slot = el.slot;
      // A no-wait request refuses to join a load that is already running instead of waiting for
      // it.
      if ((req.type & CacheInternal.OBJECT_NOWAIT) != 0 && ( (slot.state & CacheInternal.OBJECT_LOADING) != 0)) {
        throw new LoadConflictException(CacheInternal.EXP_LDCONFL);
      }

      // state is not checked for a request carrying OBJECT_FINDONLY without OBJECT_REPLACE
      if ( (req.type & (CacheInternal.OBJECT_REPLACE | CacheInternal.OBJECT_FINDONLY)) !=
          CacheInternal.OBJECT_FINDONLY) {
        if ( (slot.state & CacheInternal.OBJECT_LOADING) == CacheInternal.OBJECT_LOADING) {
          flags.mask = CacheInternal.OBJECT_LOADING;
        } else if ((slot.state & CacheInternal.OBJECT_LOADED) == CacheInternal.OBJECT_LOADED) {
          flags.mask = CacheInternal.OBJECT_LOADED;
        } else {
          flags.mask = CacheInternal.OBJECT_NEEDLOAD;
        }
      }
    }

    // Mask OBJECT_NEEDLOAD means the object must be loaded, so OBJECT_LOADING is set on the slot. Other callers test that
    // bit to detect a load in progress, for example for LoadConflictException.
    if ( (flags.mask & CacheInternal.OBJECT_NEEDLOAD) != 0) {
      slot.state |= CacheInternal.OBJECT_LOADING;
    }
    // Every successful path records the access. It sets lastAccess, clears the zero-reference and
    // active bits, and for a distributed object on disk clears the matching disk bits at mdRecNum.
    slot.objStatus.lastAccess = System.currentTimeMillis();
    zeroref.clearBit(el.elid);
    activeslots.clearBit(el.elid);

    if ( ( (slot.state & CacheInternal.OBJECT_ONDISK)!= 0) &&
        CacheInternal.isDistributedObject(slot)) {
      diskZeroref.clearBit(slot.mdRecNum);
      diskActiveslots.clearBit(slot.mdRecNum);
    }

    ++slot.refcount;
    ++slot.objStatus.accessCount;

    // On the first reference to a slot with an idle time, the slot leaves the idle set and its
    // pending idle deadline is dropped. Example: refcount goes from 0 to 1 while timeToLive is
    // still in the future, so timeToLive becomes 0. A deadline already passed stays for checkTtl.
    if (slot.idleTime != 0 && slot.refcount == 1) {
      idleslots.clearBit(el.elid);
      if (slot.timeToLive >= System.currentTimeMillis()) {
        slot.timeToLive = 0;
      }
    }

    ++refcount;

    return slot;
  }

  /**
   * True only when the element that matches the disk message's name, qualifier, instance number,
   * metadata id and file name is currently referenced. A missing element or a refcount of 0 gives
   * false.
   */
  synchronized boolean checkObjectRef(DiskMessage dmsg) throws CacheException {
    Element el = slotList.getElement(dmsg.name, dmsg.qualifier, dmsg.instNum,
                                     dmsg.mdId, dmsg.fileName);
    if (el != null) {
      if (el.slot.refcount > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Final release of an element. It drops a group's user class loader, frees local disk storage
   * and lowers the disk size totals, and lowers the memory count for in-memory objects. Then it
   * returns the element to the SlotTree and clears its valid bits. No event is posted and no
   * reference count is checked here.
   */
  synchronized void freeSlot(int elid) {
    Element el = slotList.getElement(elid);
    Mdslot slot = el.slot;

    if ( (slot.state & CacheInternal.OBJECT_GROUP) != 0 && slot.userClassLoader != null) {
      CacheInternal.removeUserClassLoader(slot.qualifier);
    }

    if ( (slot.state & CacheInternal.OBJECT_ONDISK) != 0 &&
        !CacheInternal.isDistributedObject(slot)) {
      // A disk failure is only logged, so the element is still freed even when its disk record
      // could not be released.
      try {
        long fsize = diskCache.freeSlot(slot.name, slot.fileName, slot.mdRecNum, slot.instNum);
        CacheInternal.updateLocalDiskSize(fsize, false);
        if (CacheInternal.isDistributed())
          CacheInternal.updateGlobalDiskSize(fsize, false);
      }
      catch (CacheException e) {
        CacheInternal.exceptionLog("[Mem] ", e);
      }
    }

    if ( (slot.state & CacheInternal.OBJECT_INMEMORY) != 0) {
      CacheInternal.decCurCnt(slot);
    }
    slotList.freeElement(elid);
    validslots.clearBit(elid);
    if ( ( (slot.state & CacheInternal.OBJECT_ONDISK) != 0) &&
        CacheInternal.isDistributedObject(slot))
      diskValidslots.clearBit(slot.mdRecNum);
  }

  /**
   * Releases a record in the global disk cache by name, qualifier, record number and id, and
   * returns what DiskCache.freeSlot returns (freeSlot above treats that value as a size).
   */
  synchronized long freeDiskSlot(Object name, String qualifier, int recnum,
                                 int id) throws CacheException {
    return globalDiskCache.freeSlot(name, qualifier, recnum, id);
  }

  /**
   * Marks a slot invalid and then passes it to objRelease, with reportError as the release check.
   * An id mismatch means a stale handle: it throws InvalidObjectException when reportError is true
   * and returns silently otherwise. A group is not invalidated unless force is set. Instead, a
   * group that has a deadline gets it pushed to now plus ttlInterval seconds and is put back on
   * the TTL queue.
   */
  synchronized void objInvalidate(int elid, long mdid, boolean reportError,
                                  boolean force) throws CacheException {
    Element el = slotList.getElement(elid);
    Mdslot slot = el.slot;

    if (slot.objid != mdid) {
      if (reportError)
        throw new InvalidObjectException(CacheInternal.EXP_BADID);
      else
        return;
    }

    if ( (slot.state & CacheInternal.OBJECT_VALID) != 0) {

      if ( ( (slot.state & CacheInternal.OBJECT_GROUP) != 0) && !force) { // group
        if (slot.timeToLive != 0) {
          // Example: ttlInterval 60 gives a deadline 60000 ms from now.
          slot.timeToLive = System.currentTimeMillis() + 1000 * slot.ttlInterval;
          TimeElement timeElement = new TimeElement(slot);
          CacheInternal.ttlQ.putTimeElement(timeElement);
        }
      }
      else { // non group
        // This clears the valid bit OBJECT_VALID together with OBJECT_REMOTELOAD and unlinks the element from
        // lookups. The slot itself is freed by objRelease only once refcount reaches 0.
        slot.state &= ~(CacheInternal.OBJECT_VALID | CacheInternal.OBJECT_REMOTELOAD);
        slotList.removeElement(elid);

        // The disk copy is invalidated in the global or the local disk cache, chosen by the
        // distributed flag.
        if ( (slot.state & CacheInternal.OBJECT_ONDISK) != 0) {
          DiskCache spoolCache;
          if (CacheInternal.isDistributedObject(slot))
            spoolCache = globalDiskCache;
          else
            spoolCache = diskCache;
          spoolCache.invalidate(slot);
        }

        if (force) {
          if ((slot.ownerInfo != null) && (slot == slot.ownerInfo.slot) ) {
            CacheHandle owner = slot.ownerInfo.lockHolder;
            if (owner != null) {
              Hashtable lockTable = owner.lockTable;
              if (lockTable != null) {
                // The lock holder's table entry for this name is replaced with a marker value, and
                // waiters in getLock are woken. After waking they see that OBJECT_VALID is clear and
                // throw InvalidObjectException.
                lockTable.put(slot.name, "000DESTROYED$$");
              }
              notifyAll();
            }
          }
        }

        // Only the valid bits are cleared here. The element keeps its slot until objRelease frees
        // it at refcount 0.
        validslots.clearBit(elid);
        if ( (slot.state & CacheInternal.OBJECT_ONDISK) != 0 &&
            CacheInternal.isDistributedObject(slot))
          diskValidslots.clearBit(slot.mdRecNum);

        // An object held in memory gives its size back to every counter in its region chain.
        if ( (slot.state & CacheInternal.OBJECT_INMEMORY) != 0) {
          RegionCount[] rc = slot.regionCount;
          if (rc != null) {
            for (int i = 0; i < rc.length; ++i)
              rc[i].dec(slot.objStatus.size);
          }
        }
      }

      // Event OBJECT_INVALIDATED is always posted. A second event follows: OBJECT_EXPIRED if the slot was flagged by TTL expiry
      // (EVENT_INV_TIMEOUT, set in checkTtl), OBJECT_REMOVED if it was flagged by disk cleanup (EVENT_INV_REMOVED),
      // otherwise OBJECT_INVALIDATED_EXPLICIT.
      setEvent(slot, CacheEvent.OBJECT_INVALIDATED);
      if ((slot.state & CacheInternal.EVENT_INV_TIMEOUT) != 0) {
        setEvent(slot, CacheEvent.OBJECT_EXPIRED);
      } else if ((slot.state & CacheInternal.EVENT_INV_REMOVED) != 0) {
        setEvent(slot, CacheEvent.OBJECT_REMOVED);
      } else {
        setEvent(slot, CacheEvent.OBJECT_INVALIDATED_EXPLICIT);
      }

    }

    // The release runs even for a slot that was already invalid. With reportError false,
    // objRelease leaves the counts alone and only frees a slot that is already unreferenced.
    objRelease(elid, mdid, reportError);
  }

  /**
   * Drops one reference when releaseChecks is set; releaseChecks also decides whether an id
   * mismatch throws. It returns a GroupInfo made of the parent group id and this slot's child
   * index, which is what objReleaseGroup takes, when a member group is destroyed. Otherwise it
   * returns null.
   */
  synchronized GroupInfo objRelease(int elid, long mdid, boolean releaseChecks) throws CacheException {
    GroupInfo ret = null;
    Element el = slotList.getElement(elid);

    Mdslot slot = el.slot;

    if (slot.objid != mdid) {
      if (releaseChecks)
        throw new CacheException(CacheInternal.EXP_BADID);
      else
        return null;
    }
    if (releaseChecks) {
      --slot.refcount;
      --refcount;
      // Both counters have already been lowered when the negative count is detected and the
      // exception is thrown.
      if (slot.refcount < 0) {
        throw new CacheException(CacheInternal.EXP_NEGREFCNT + " " +
                                 slot.name + " " + slot.refcount);
      }
    }
    // A slot with no references goes back to the zero-reference maps. A slot already invalidated
    // (OBJECT_VALID clear) is freed now. A live non-group slot with an idle time is marked idle, with
    // timeToLive set to now plus idleTime seconds.
    if (slot.refcount == 0) {
      if (slot.kidCount == 0) {
        zeroref.setBit(elid);
        if ( ( (slot.state & CacheInternal.OBJECT_ONDISK) != 0) &&
            CacheInternal.isDistributedObject(slot))
          diskZeroref.setBit(slot.mdRecNum);
        if ( (slot.state & CacheInternal.OBJECT_VALID) == 0) { // we are destroying this
          if ( ( (slot.state & CacheInternal.OBJECT_GROUP) != 0) && slot.groupId > 0) { // group with a parent group
            ret = new GroupInfo(slot.groupId, slot.mygId);
          }
          freeSlot(elid);
        }
        else if (slot.idleTime != 0 && ( (slot.state & CacheInternal.OBJECT_GROUP) == 0)) {
          idleslots.setBit(elid);
          // Example: idleTime 30 sets timeToLive to now plus 30000 ms. cleanIdle then expires the
          // slot unless findSlot takes a reference first.
          slot.timeToLive = System.currentTimeMillis() +
              (1000 * slot.idleTime);
        }
      }
      else {
        // garbage collection
        slot.object = null;
      }
    }
    return ret;
  }

  /**
   * Queues a CacheEvent as an OBJEVENT task on the async queue, so handlers run off this thread.
   * index selects one of the six handler entries. The event carries the loaded object, or the name
   * when no object is loaded.
   */
  synchronized void setEvent(Mdslot slot, int index) {
    // No event is posted while the slot is loading (OBJECT_LOADING). A group does not post an event whose
    // handler was inherited as a default, so it is raised only once at member level.
    if (slot.eventHandlers != null && slot.eventHandlers[index] != null &&
        ( (slot.state & CacheInternal.OBJECT_LOADING) == 0) &&
        ( ( (slot.state & CacheInternal.OBJECT_GROUP) == 0) ||
         !slot.eventDefault[index])) { /* do not post notifications from group
                                        if event was declared at member level */
      if (CacheInternal.shouldLog(CacheLogger.TRACE)) {
        CacheInternal.logger.log("[Mem] set event=" + index + " slotname=" +
                    slot.name + " state=" +
                    Mdslot.getStateString(slot.state));
      }
      CacheEvent ev;
      if (slot.object == null) {
        ev = new CacheEvent(index, slot.name, slot.qualifier,
                                slot.name, slot.eventHandlers[index]);
      }
      else {
        ev = new CacheEvent(index, slot.name, slot.qualifier,
                                slot.object, slot.eventHandlers[index]);
      }
      Task t = new Task(Task.OBJEVENT, ev);
      CacheInternal.asyncTaskQ.putTask(t);
    }
  }

  /**
   * Unlinks a child from a group. The group must still have the id gi.id, and the child index
   * gi.index must still be occupied; otherwise nothing happens. The freed index goes back to
   * childFreeMap for addChild to reuse.
   */
  synchronized void objReleaseGroup(int elid, GroupInfo gi, long mdid) {
    Mdslot slot = null;
    Element el = slotList.getElement(elid);
    slot = el.slot;
    if ( (slot.objid != gi.id) || (slot.children == null) ||
        (slot.children[gi.index].id == 0)) {
      return; // silently ignored
    }
    slot.kidCount--;
    slot.children[gi.index].id = 0;
    slot.children[gi.index].slot = null;
    slot.childFreeMap.setBit(gi.index);

  }

  /**
   * Resolves an element id plus the full object id to its slot. A mismatched id, as from a handle
   * to a replaced or freed slot, throws. With incref the bucket and slot counts go up, but unlike
   * findSlot the access maps and accessCount are left unchanged.
   */
  synchronized Mdslot getSlot(int elid, long id, boolean incref) throws
      InvalidObjectException {
    Element el = slotList.getElement(elid);
    Mdslot slot = el.slot;
    if (slot.objid == id) {
      if (incref) {
        ++refcount;
        ++slot.refcount;
      }
      return slot;
    }
    throw new InvalidObjectException(CacheInternal.EXP_BADID);
  }

  /**
   * Carries out OBJECT_REPLACE on an existing element. When nobody references the slot and it has
   * no disk copy, the slot is updated in place. Otherwise a second element takes over the name
   * with copied metadata, and the old slot is invalidated but keeps serving its current holders
   * until they release it. It returns the element to continue with, or null when the update is
   * declined.
   */
  private synchronized Element update(ObjectReq req, Element el) throws
      IOException, CacheException {
    Element nel;
    Mdslot nslot;
    Mdslot slot = el.slot;
    if ((req.type & CacheInternal.OBJECT_FINDONLY) != 0 && (slot.state & CacheInternal.OBJECT_LOADED) == 0) {
        return null; /* object exists but is not loaded, nothing to update */
    }
    // A load in progress is left alone, and the caller then sees OBJECT_LOADING in the mask.
    if ( (slot.state & CacheInternal.OBJECT_LOADING) != 0) {
      return el;
    }

    // Only objects flagged OBJECT_MEMORY can be replaced.
    if ( (slot.state & CacheInternal.OBJECT_MEMORY) == 0) {
      throw new InvalidOperationException(CacheInternal.EXP_INVALUPDATE +
                                          slot.name);
    }
    // A local update of an object flagged OBJECT_SYNCUP requires the caller to hold the ownership
    // lock. Distributed updates skip this check.
    if ( ( ( (req.type & CacheInternal.OBJECT_DISTRIBUTE) == 0) &&
          ( (slot.state & CacheInternal.OBJECT_SYNCUP) != 0)) &&
        slot.ownerInfo.lockHolder != req.caller) {
      throw new NotOwnerException(CacheInternal.EXP_NOTOWNER + slot.name);
    }
    // A distributed update of an object that is not itself distributed is declined with null.
    if (
        ( (req.type & CacheInternal.OBJECT_DISTRIBUTE)
          != 0) &&
        ( (slot.state & CacheInternal.OBJECT_DISTRIBUTE) == 0)) {
      return null;
    }

    req.group = slot.group;

    // oldObjid lets setGroup find the parent's child entry, which still holds the previous id.
    slot.oldObjid = slot.objid;
    if ( (slot.refcount == 0) && ( (slot.state & CacheInternal.OBJECT_ONDISK) == 0)) { // does not require copying
      // Bumping the id makes every handle to the old value fail getSlot's id check. The new value
      // is stored, and LOADED is cleared so that the value is treated as not yet loaded.
      slot.objid = CacheHandle.updateid(slot.objid); // invalidate old handles
      slot.object = req.loadArgs;
      slot.state |= CacheInternal.OBJECT_REPLACE;
      slot.state &= ~CacheInternal.OBJECT_LOADED;
      // The old value's share of the memory count and of the region counters is removed.
      if ( (slot.state & CacheInternal.OBJECT_MEASURESIZE) != 0) {
        CacheInternal.decCurCnt(slot);
      }
      if ( (slot.state & CacheInternal.OBJECT_INMEMORY) != 0) {
        RegionCount[] rc = slot.regionCount;
        if (rc != null) {
          for (int i = 0; i < rc.length; ++i)
            rc[i].dec(slot.objStatus.size);
        }
      }
      setEvent(slot, CacheEvent.OBJECT_UPDATED);
      return el;
    }
    else { // take a new element
      // The new element keeps the same hash key, so it lands in the same lookup chain.
      nel = slotList.getFreeElement();
      nel.key = el.key;
      if (nel.slot == null) {
        // create a new Mdslot if necessary
        nel.slot = new Mdslot();
        nel.slot.objid = CacheHandle.makeid(bucknum, nel.elid);
        if (nel.elid >= mapCapacity) {
          growMaps();
        }
      }
      nslot = nel.slot;
      validslots.setBit(nel.elid);

      // The copy records the old slot's id as its oldObjid. setGroup uses it to move the parent's
      // child entry over to the new slot.
      nslot.oldObjid = slot.objid;
      nslot.qualifier = slot.qualifier;
      nslot.parent = slot.parent;
      nslot.name = slot.name;
      nslot.group = slot.group;
      nslot.state = slot.state;
      nslot.mygId = slot.mygId;
      nslot.groupId = slot.groupId;
      nslot.object = req.loadArgs;
      nslot.ownerInfo = slot.ownerInfo;
      nslot.idleTime = slot.idleTime;
      nslot.ttlInterval = slot.ttlInterval;
      nslot.regionNumber = slot.regionNumber;
      nslot.state |= CacheInternal.OBJECT_REPLACE;
      // The copy starts unloaded and without a disk copy, and carries OBJECT_REPLACE.
      nslot.state &= ~(CacheInternal.OBJECT_LOADED | CacheInternal.OBJECT_ONDISK);

      slot.objStatus.clone(nslot.objStatus);

      // If the cache cannot count one more object, both the old and the new slot are invalidated
      // without release checks, and CacheFullException is thrown.
      if (!CacheInternal.incrCurCnt(nslot)) {
        objInvalidate(CacheHandle.findSlot(slot.objid), slot.objid,
                      false, false);
        objInvalidate(CacheHandle.findSlot(nslot.objid),
                      nslot.objid, false, false);
        throw new CacheFullException(CacheInternal.EXP_FULL);
      }
      // copy event handlers
      if (slot.eventHandlers != null) {
        nslot.eventHandlers = new CacheEventListener[6];
        nslot.eventDefault = new boolean[6];
        for (int i = 0; i < 6; ++i) {
          nslot.eventHandlers[i] = slot.eventHandlers[i];
          nslot.eventDefault[i] = slot.eventDefault[i];
        }
      }
      // The old slot's handlers are removed before it is invalidated below. Because setEvent needs
      // handlers, the replaced value posts no invalidation events; the new slot posts
      // OBJECT_UPDATED instead.
      slot.eventHandlers = null; // get rid of event on old objects

      // A local replace of a distributed object that has a disk copy is passed to
      // CacheInternal.addInvalidation.
      if ( ( (req.type & CacheInternal.OBJECT_DISTRIBUTE) == 0) &&
          CacheInternal.isDistributedObject(slot) &&
          ( (slot.state & CacheInternal.OBJECT_ONDISK) != 0)) {
        CacheInternal.addInvalidation(slot, true);
      }

      // The old element is invalidated and unlinked before the new one is inserted, so a lookup
      // under the key finds only the new element.
      objInvalidate(CacheHandle.findSlot(slot.objid), slot.objid, false, false);

      el = slotList.findElement(nel.key, nslot.name, nslot.qualifier, nslot.regionNumber,false);
      slotList.insertElement(nel);
      // The copy restarts its TTL when no deadline was set. Example: ttlInterval 120 gives now
      // plus 120000 ms.
      if (nslot.ttlInterval > 0 && nslot.timeToLive == 0) {
        nslot.timeToLive = System.currentTimeMillis() +
            (1000 * nslot.ttlInterval);
      }
      setEvent(nslot, CacheEvent.OBJECT_UPDATED);

      return nel;
    }

  }

  /**
   * Corrects a parent group's child entry after a slot changed; elid is the parent's element id
   * and slot.groupId its object id. If the entry at mygId still holds the slot's previous id and
   * the slot is valid, the entry is pointed at the new id and slot. Otherwise an occupied entry is
   * cleared and, for a valid slot, added again through addChild, which can give it a different
   * index. oldObjid is reset at the end.
   */
  synchronized void setGroup(int elid, Mdslot slot) throws
      InvalidObjectException, CacheException {

    Mdslot self = getSlot(elid, slot.groupId, false);
    if ( (self.children[slot.mygId].id == slot.oldObjid) &&
        (slot.oldObjid != 0) && ( (slot.state & CacheInternal.OBJECT_VALID) != 0)) {
      self.children[slot.mygId].id = slot.objid;
      self.children[slot.mygId].slot = slot;
    }
    else
    if (self.children[slot.mygId].id != 0) {
      self.kidCount--;
      self.children[slot.mygId].id = 0;
      self.children[slot.mygId].slot = null;
      self.childFreeMap.setBit(slot.mygId);
      if ( (slot.state & CacheInternal.OBJECT_VALID) != 0) {
        addChild(self, slot);
      }
    }
    slot.oldObjid = 0;
  }

  /**
   * Only a region (name equal to qualifier) takes a number, and only once. Example: regionNumber 0
   * with rn 7 becomes 7, and a later call with 9 still returns 7. A non-region throws
   * RegionNotFoundException.
   */
  synchronized int setRegionNumber(Mdslot slot, int rn) throws
      RegionNotFoundException {
    if (slot.name.equals(slot.qualifier)) {
      if (slot.regionNumber == 0) {
        slot.regionNumber = rn;
      }
    }
    else {
      throw new RegionNotFoundException(CacheInternal.EXP_NOREGION);
    }
    return slot.regionNumber;
  }

  /**
   * The global disk cache is created and loaded only when a global path is set. The local disk
   * cache is always created but not loaded here.
   */
  synchronized void initFromDisk() throws DiskCacheException,
      NullObjectNameException {
    if (CacheInternal.globalDiskPath != null) {
      globalDiskCache = new DiskCache(CacheInternal.globalDiskPath, bucknum);
      globalDiskCache.loadFromDisk();
    }
    diskCache = new DiskCache(CacheInternal.diskPath, bucknum);
  }

  /**
   * Fills a new element's slot from the DiskCache's current record. The slot starts as
   * OBJECT_NOTDEFINED plus the record's flags, then gains VALID, ONDISK and the storage type. A
   * record that is still loading adds OBJECT_REMOTELOAD.
   */
  private void loadSlot(DiskCache diskCache, int hval) throws
      DiskCacheException {
     Element el = slotList.findElement(hval, diskCache.name, diskCache.qualifier, 0, false);
    el = slotList.getFreeElement();
    el.key = hval;
    slotList.insertElement(el);
    if (el.slot == null) {
      el.slot = new Mdslot();
      el.slot.objid = CacheHandle.makeid(bucknum, el.elid);
      if (el.elid >= mapCapacity) {
        growMaps();
      }
    }
    Mdslot slot = el.slot;
    slot.qualifier = new String(diskCache.qualifier);
    slot.name = diskCache.name;
    slot.fileName = new String(diskCache.fileName);
    slot.path = new String(diskCache.path);
    slot.timeToLive = diskCache.timeToLive;
    slot.ttlInterval = diskCache.ttlInterval;
    slot.idleTime = diskCache.idleTime;
    slot.version = diskCache.version;
    slot.instNum = diskCache.instNum;
    slot.mdRecNum = diskCache.mdRecNum;
    slot.state = CacheInternal.OBJECT_NOTDEFINED;

    slot.objStatus.fileSize = diskCache.fileSize;

    validslots.setBit(el.elid);
    // The disk maps are grown to cover mdRecNum before its valid bit is set.
    growDiskMaps(slot.mdRecNum);
    diskValidslots.setBit(slot.mdRecNum);
    if (diskCache.flags != 0) {
      slot.state |= diskCache.flags; // copy over flags
    }
    if (diskCache.isLoading()) {
      slot.state |= CacheInternal.OBJECT_REMOTELOAD;
    }
    slot.state |= (CacheInternal.OBJECT_VALID | CacheInternal.OBJECT_ONDISK | diskCache.storType);
    // A record without a deadline is flagged OBJECT_NEEDVERIFY.
    if (slot.timeToLive == 0) {
      slot.state |= CacheInternal.OBJECT_NEEDVERIFY;
    }

    // For a disk-only object the stored object is the file path, built from path and file name
    // with the platform separator.
    if ( (slot.state & CacheInternal.OBJECT_DISKONLY) != 0) {
      slot.object = slot.path + File.separator + slot.fileName;
    }
  }

  /**
   * Copies the global disk cache's current record into an existing slot. The ONDISK and REMOTELOAD
   * changes are made under slot.loadLock. Once the remote load is finished, waiters on loadLock
   * are woken so they can read the slot.
   */
  private void setOnDisk(Mdslot slot) {
    DiskCache dc = globalDiskCache; // local copy of the shared reference
    slot.fileName = new String(dc.fileName);
    slot.path = new String(dc.path);
    slot.instNum = dc.instNum;
    slot.mdRecNum = dc.mdRecNum;
    slot.state |= dc.storType;
    slot.objStatus.fileSize = dc.fileSize;
    if (dc.flags != 0) {
      slot.state |= dc.flags;
    }
    synchronized (slot.loadLock) {
      slot.state |= CacheInternal.OBJECT_ONDISK;
      if (dc.isLoading()) {
        slot.state |= CacheInternal.OBJECT_REMOTELOAD;
      }
      else {
        slot.state &= ~CacheInternal.OBJECT_REMOTELOAD;
        slot.loadLock.notifyAll();
      }
    }
  }

  /**
   * Prepares a slot for writing to disk. It returns -1 for an invalid slot or a name or object
   * that is not Serializable. Otherwise it asks the disk cache chosen by the distributed flag,
   * marks the slot ONDISK and adds a reference, which updateDiskSlot takes away again. A result of
   * OBJECT_LOADING marks the slot as loading remotely.
   */
  synchronized long checkDiskSlot(Mdslot slot) throws DiskCacheException {

    if ( ( (slot.state & CacheInternal.OBJECT_VALID) == 0) ||
        slot.object != null && !(slot.object instanceof Serializable) ||
        !(slot.name instanceof Serializable)) {
      return -1;
    }
    DiskCache dc;
    if (CacheInternal.isDistributedObject(slot))
      dc = globalDiskCache;
    else dc = diskCache;

    long sbits = dc.checkDisk(slot);
    growDiskMaps(slot.mdRecNum);

    if (sbits == CacheInternal.OBJECT_LOADING) {
      slot.state |= CacheInternal.OBJECT_REMOTELOAD;
    }

    slot.state |= CacheInternal.OBJECT_ONDISK;
    ++slot.refcount;
    return sbits;
  }

  /**
   * Writes the slot to its disk cache. The local cache adds the file size to the local total,
   * while the shared cache sets the record's valid bit. The global total grows whenever the cache
   * runs distributed. Ends by dropping the reference that checkDiskSlot added.
   */
  synchronized void updateDiskSlot(Mdslot slot) throws DiskCacheException {
    DiskCache dc;
    if (CacheInternal.isDistributedObject(slot))
      dc = globalDiskCache;
    else dc = diskCache;
    dc.updateSlot(slot);
    if (dc==diskCache) {
      CacheInternal.updateLocalDiskSize(slot.objStatus.fileSize,true);
    } else {
      diskValidslots.setBit(slot.mdRecNum);
    }
    if (CacheInternal.isDistributed())
      CacheInternal.updateGlobalDiskSize(slot.objStatus.fileSize,true);
    --slot.refcount;
  }

  /**
   * After the write, a slot without references drops its memory copy. The memory count is lowered
   * if the object was in memory, and the object is cleared, so only the disk copy remains.
   */
  synchronized void updateSpooledSlot(Mdslot slot) throws CacheException {
    updateDiskSlot(slot);
    if (slot.refcount == 0) {
      if ( (slot.state & CacheInternal.OBJECT_INMEMORY) != 0) {
        CacheInternal.decCurCnt(slot);
      }
      slot.state &= ~(CacheInternal.OBJECT_LOADED | CacheInternal.OBJECT_INMEMORY);
      slot.object = null;
    }
  }

  /**
   * OwnerInfo.state drives the lock. State 3, or state 0 with exclusive, grants the lock at once
   * with state 1. State 1 already held by the caller is re-entrant. State 1 or 2 held by another
   * caller waits on this bucket until lockHolder is null. Any other case makes the caller the
   * holder with state 2. The result is true when the lock is held, and false when the caller must
   * request ownership or retry.
   */
  synchronized boolean getLock(Mdslot slot, OwnerInfo ownerInfo,
                               CacheHandle caller, boolean exclusive, int timeout) throws
      InvalidObjectException, TimeoutException, ResponseFailedException {
    long endTime;

    if ( (slot.state & CacheInternal.OBJECT_VALID) == 0) {
      throw new InvalidObjectException(CacheInternal.EXP_INVALOBJ);
    }

    if (ownerInfo.state == 3 ||
        (ownerInfo.state == 0 && exclusive)) {
      ownerInfo.lockHolder = caller;
      ownerInfo.state = 1;
      return true;
    }
    else if (ownerInfo.state == 1 && ownerInfo.lockHolder == caller) {
      return true;
    }
    else if ( (ownerInfo.state == 1 ||
               ownerInfo.state == 2) &&
             ownerInfo.lockHolder != caller) {
      ++ownerInfo.lockWaiters;

      // The deadline is fixed once, and each wake-up recomputes the remaining time, so early
      // wake-ups do not extend the wait. Example: timeout 500 with a wake-up after 200 ms leaves
      // 300. A timeout of 0 or less throws TimeoutException on the first pass.
      endTime = System.currentTimeMillis() + timeout;

      while (ownerInfo.lockHolder != null) {
        if (timeout > 0) {
          try {
            wait(timeout);
          }
          catch (InterruptedException e) {}
          finally {
            timeout = (int) (endTime - System.currentTimeMillis());
          }
        }
        else {
          --ownerInfo.lockWaiters;
          throw new TimeoutException();
        }

        if ( (slot.state & CacheInternal.OBJECT_VALID) == 0) { // object was invalidated
          --ownerInfo.lockWaiters;
          throw new InvalidObjectException(CacheInternal.EXP_INVALOBJ);
        }
      } // end of while

      --ownerInfo.lockWaiters;
      // State 0 after the wait means checkOwnershipResponse rejected the ownership request, so
      // ResponseFailedException is thrown.
      if (ownerInfo.state == 0) {
        throw new ResponseFailedException(CacheInternal.EXP_RESPFAIL);
      }
      ownerInfo.lockHolder = caller; // have lock, before or during wait
      // State 2 after the wait means the remote request is still open, so retry is set and false
      // is returned.
      if (ownerInfo.state == 1) {
        return true;
      }
      else {
        ownerInfo.retry = true; // let caller retry request
        return false;
      }
    }
    // take the holder slot and let the caller request ownership
    ownerInfo.lockHolder = caller;
    ownerInfo.state = 2;
    return false;
  }

  /**
   * Status 1 grants the lock (state 1) and leaves lockHolder as it is. Any other status clears the
   * holder. State goes back to 0 unless the status is 7 and local waiters remain. Example: status
   * 7 with two waiters keeps the state, and the waiters are woken to check it in getLock.
   */
  synchronized void checkOwnershipResponse(OwnerInfo ownerInfo, Response resp) {
    ownerInfo.retry = false;
    if (resp.status == 1) {
      ownerInfo.state = 1;
      return;
    }
    ownerInfo.lockHolder = null;
    if (resp.status != 7 ||
        ownerInfo.lockWaiters == 0) {
      ownerInfo.state = 0;
    }
    if (ownerInfo.lockWaiters > 0) {
      this.notifyAll();
    }
  }


  /**
   * Answers a remote request for ownership with a code. It returns 1 when the lock is free (state
   * 3 is reset to 0) and 3 when the request becomes the remote waiter. It returns 7 when another
   * remote waiter is still within its wait time or a reply to the local request already arrived,
   * and 4 otherwise. In state 2 without a reply, the local response is set to 7 before returning
   * 4.
   */
  synchronized int giveupOwnership(OwnerInfo ownerInfo, Task rtask) {
    if (ownerInfo.state == 3) {
      ownerInfo.state = 0;
      return 1;
    }
    else if (ownerInfo.state == 1) {
      if (ownerInfo.remoteWaiter == null ||
          ownerInfo.remoteWaiter.maxWaitTime < System.currentTimeMillis()) {
        ownerInfo.remoteWaiter = rtask;
        // maxWaitTime arrives as a duration and becomes an absolute deadline. Example: 5000
        // becomes now plus 5000 ms.
        rtask.maxWaitTime += System.currentTimeMillis();
        return 3;
      }
      return 7; /* a remote waiter is already queued */
    }
    else if (ownerInfo.state == 2) {
      CacheHandle handle = ownerInfo.lockHolder;
      if (handle != null) {
        Response resp = handle.resp;
        if (resp != null) {
          if (resp.replyReceived) {
            return 7; // already got a reply to original
          }
          resp.setStatus(7);
        }
      }
      return 4;
    }
    return 4;
  }

  /**
   * Clears the holder and decides who gets the lock next. Local waiters win while localCount is
   * below 8, and localCount only counts up while a remote waiter is queued, so a queued remote
   * waiter is served after at most 8 local hand-offs. A remote waiter within its deadline gets a
   * RESPLOCK reply, and state goes to 0, or to 2 with local waiters woken. An expired remote
   * waiter, or none, leaves state 3.
   */
  synchronized void releaseLock(OwnerInfo ownerInfo, CacheHandle caller) {
    if (ownerInfo == null) {
      return;
    }
    ownerInfo.lockHolder = null;
    if (ownerInfo.lockWaiters > 0 && ownerInfo.localCount < 8) {
      // hand the lock to local waiters a limited number of times while a remote waiter is queued
      if (ownerInfo.remoteWaiter != null) {
        ownerInfo.localCount++;
      }
      this.notifyAll();
    }
    else {
      if (ownerInfo.remoteWaiter != null) {
        Task replyTask;
        if (ownerInfo.remoteWaiter.maxWaitTime > System.currentTimeMillis()) {
          Task rTask = ownerInfo.remoteWaiter;
          Message smsg = (Message) rTask.info;
          ownerInfo.state = 0;
          ownerInfo.localCount = 0;
          try {
            Message msg = new Message(smsg.name,smsg.qualifier,smsg.group,smsg.objectType,false);
            msg.update(CacheInternal.cacheId, 1, false);
            msg.messageId = smsg.messageId;
            replyTask = new Task(Task.RESPLOCK, msg);
            replyTask.replyAddr = rTask.replyAddr;
            Net.memSend( (Address) rTask.replyAddr, replyTask, null);
            if (ownerInfo.lockWaiters > 0) {
              ownerInfo.state = 2;
              this.notifyAll();
            }
          }
          catch (Exception ex) {
            // A send failure is only logged; the remote waiter is still cleared below.
            CacheInternal.exceptionLog("[Mem] ", ex);
          }
        }
        else {
          ownerInfo.state = 3;
        }
        ownerInfo.remoteWaiter = null;
      } else {
        ownerInfo.state = 3;
      }
    }
  }

  /**
   * Applies Attributes to the slot identified by element id and object id. For a non-group, a
   * negative ttl takes the default ttl, and the default is then set to -1, so defaults are stored
   * only on groups. For a group with a max count or size, its own region counter is reset, or a
   * new counter is appended to the end of the chain.
   */
  synchronized void setAttributes(int elid, long id, Attributes attr) throws
      InvalidObjectException, CantSynchronizeGroupException, IOException {
    boolean remove = false;
    long tm=0;
    long stateVal = CacheInternal.setFlags(attr);
    Mdslot slot = getSlot(elid, id, false);
    if ( (slot.state & CacheInternal.OBJECT_VALID) == 0 | slot.objid != id) {
      throw new InvalidObjectException(CacheInternal.EXP_INVALOBJ);
    }
    if ( (slot.state & CacheInternal.OBJECT_GROUP) == 0) {
      if (attr.ttl < 0) {
        attr.ttl = attr.defaultTtl;
      }
      attr.defaultTtl = -1L;
    }

    if ( (slot.state & CacheInternal.OBJECT_GROUP) != 0 &&
        (attr.maxCount >0 || attr.maxSize >0)) {
      boolean changed = false;
      int count = 0;
      if (slot.regionCount != null) {
         count = slot.regionCount.length;
        RegionCount[] rc = slot.regionCount;
        for (int i = 0; i < count; ++i) {
          if (slot.objid == rc[i].getId()) {
            if (attr.maxCount >0) rc[i].resetMax(attr.maxCount);
            if (attr.maxSize > 0) rc[i].resetSize(attr.maxSize);
            changed = true;
          }
        }
      }
      if (!changed) {
         // add a counter for this region
         RegionCount rCount = new RegionCount(slot.objid,attr.maxCount,attr.maxSize);
         RegionCount[] newSet = new RegionCount[count + 1];
         for (int i =0; i < count;++i) {
            newSet[i] = slot.regionCount[i];
         }
         newSet[count] = rCount;
         slot.regionCount = newSet;
      }
    }

    // Timing, version, priority, policy and user attributes are applied only to defined slots,
    // those without OBJECT_NOTDEFINED.
    if ( (slot.state & CacheInternal.OBJECT_NOTDEFINED) == 0) {
      // Example: ttl 60 sets timeToLive to now plus 60000 ms, and further down sets idleTime to 0.
      // A ttl of 0 on a slot with a deadline clears the deadline, and for a group it also removes
      // the TTL queue entry.
      if (attr.ttl > 0) {
        tm = System.currentTimeMillis() + 1000*attr.ttl;
        slot.timeToLive = tm;
      }
      if (attr.versionSet) {
        slot.version = attr.version;
      }
      slot.objStatus.priority = attr.priority;
      slot.capacityPolicy = attr.policy;
      if (attr.userAttrs != null) {
        if (slot.userAttrs == null) {
          slot.userAttrs = (Hashtable)attr.userAttrs.clone();
        } else {
          slot.userAttrs.putAll(attr.userAttrs);
        }
      }
      if (slot.timeToLive > 0 && attr.ttl == 0) {
        remove = true;
        slot.timeToLive = 0;
      }
      if (tm == 0 && attr.idleTime >= 0) {
        slot.idleTime = attr.idleTime;
      } else if (tm > 0) {
        slot.idleTime = 0;
      }
      if (attr.ttl >= 0) {
        slot.ttlInterval = attr.ttl;
      }
      if (attr.defaultTtl >= 0) {
        slot.ttlDefaultInterval = attr.defaultTtl;
      }
    }
    // Without a new TTL, an unreferenced non-group slot with an idle time starts its idle
    // countdown now, the same way objRelease does.
    if (tm == 0 && (slot.refcount == 0) && (slot.idleTime != 0) &&
        ( (slot.state & CacheInternal.OBJECT_GROUP) == 0)) {
      slot.timeToLive = System.currentTimeMillis() +
          (1000 * slot.idleTime);
      idleslots.setBit(elid);
    }

    if (attr.flagsSet) {
      // The settable flag bits are replaced as a whole, and OBJECT_ATTRSET marks the attributes as set
      // explicitly, so addChild does not overwrite them with the parent's.
      slot.state &= ~CacheInternal.OBJECT_ATTRIBUTES;
      stateVal |= CacheInternal.OBJECT_ATTRSET;
      slot.state |= stateVal;
    }

    // Only handlers whose handlerSet flag is on are replaced; the others keep their current
    // values.
    if (attr.handlers != null) {
      if (slot.eventHandlers == null) {
        slot.eventHandlers = new CacheEventListener[6];
        slot.eventDefault = new boolean[6];
      }
      for (int i = 0; i < 6; ++i) {
        if (attr.handlerSet[i]) {
          slot.eventHandlers[i] = attr.handlers[i];
          slot.eventDefault[i] = attr.handlerDefault[i];
        }
      }
    }

    // A group with a deadline is queued on the TTL queue, while non-group objects are found by the
    // cleanTtl sweep instead.
    if ( (slot.state & CacheInternal.OBJECT_GROUP) != 0) {
      if (slot.timeToLive > 0) {
        TimeElement timeElement = new TimeElement(slot);
        CacheInternal.ttlQ.putTimeElement(timeElement);
      } else if (remove) {
        CacheInternal.ttlQ.removeElement(slot.objid);
      }
    }
    // size is set even on undefined slots.
    slot.objStatus.size = attr.size;
  }

  /**
   * Lowers the bucket and slot counts together, without objRelease's id check, zero-reference
   * handling or freeing.
   */
  synchronized void deccounts(Mdslot slot) {
    --refcount;
    --slot.refcount;
  }

  /**
   * Adds a reference and an access like findSlot does, but leaves the access maps and timestamps
   * unchanged.
   */
  synchronized void inccounts(Mdslot slot) {
    ++refcount;
    ++slot.refcount;
    ++slot.objStatus.accessCount;
  }

  /**
   * Links kid into parent's child table and copies the inheritable settings. A parent cannot add
   * itself (GroupNameException). The table starts with 32 entries and grows by 32 when full.
   * childFreeMap marks free indexes, and the lowest free index is taken. Example: with 32 children
   * the table grows to 64 and the new kid gets index 32.
   */
  synchronized void addChild(Mdslot parent, Mdslot kid) throws CacheException {
    Child[] childList = null;
    int pos = 0;

    if (parent == kid)
      throw new GroupNameException(CacheInternal.EXP_GRPLOOP);

    if (parent.children == null) {
      parent.kidCount = 0;
      parent.children = new Child[CHILDLISTSIZE];
      childList = parent.children;
      for (int i = 0; i < CHILDLISTSIZE; ++i) {
        childList[i] = new Child();
      }
      parent.childFreeMap = new BitMap(CHILDLISTSIZE);
      parent.childFreeMap.initMap(1);
    }
    else {
      childList = parent.children;
      if (childList.length == parent.kidCount) {
        int oldsize = childList.length;
        int newsize = oldsize + CHILDLISTSIZE;
        Child[] tl = new Child[newsize];
        for (int i = 0; i < oldsize; ++i) {
          tl[i] = childList[i];
        }
        for (int i = oldsize; i < newsize; ++i) {
          tl[i] = new Child();
        }
        parent.children = tl;
        childList = tl;
        parent.childFreeMap.growMap(newsize, 1);
      }
    }
    pos = parent.childFreeMap.nextBit(0);
    parent.childFreeMap.clearBit(pos);
    childList[pos].id = kid.objid;
    childList[pos].slot = kid;
    ++parent.kidCount;

    // A plain member takes the parent's region number, while a region instead records the parent's
    // qualifier as its parent.
    if ( (kid.state & CacheInternal.OBJECT_REGION) == 0) {
      kid.regionNumber = parent.regionNumber;
    }
    else {
      kid.parent = parent.qualifier;
    }
    // Group name, parent id, child index, capacity policy and region counter chain are set whether
    // or not attributes are inherited.
    kid.group = new String( (String)parent.name);
    kid.groupId = parent.objid;
    kid.mygId = pos;
    kid.capacityPolicy = parent.capacityPolicy;
    kid.regionCount = parent.regionCount;

    // A group kid chains its aggregate status to the parent's, and setParent follows that chain to
    // roll statistics up.
    if ( (kid.state & CacheInternal.OBJECT_GROUP) != 0) {
      kid.aggStatus.next = parent.aggStatus;
    }

    // Attributes are inherited only when the kid has no explicit attributes (OBJECT_ATTRSET). Inheriting
    // then sets OBJECT_ATTRSET on the kid, so it never inherits twice.
    if ( ( (kid.state & CacheInternal.OBJECT_ATTRSET) == 0)) { // inherit parent attributes
      if ( (kid.state & CacheInternal.OBJECT_GROUP) != 0) { // new group inherit group attributes
        // A kid group inherits the default TTL and the lock table, while a member object takes the
        // parent's default as its own TTL interval.
        kid.ttlDefaultInterval = parent.ttlDefaultInterval;
        kid.lockTable = parent.lockTable;
      }
      else {
        kid.ttlInterval = parent.ttlDefaultInterval;
      }

      if ( (kid.state & CacheInternal.OBJECT_NOTDEFINED) == 0) {
        kid.version = parent.version;
      }
      kid.idleTime = parent.idleTime;
      if (parent.userAttrs != null) {
        kid.userAttrs = (Hashtable) parent.userAttrs.clone();
      }
      long tm = System.currentTimeMillis();
      // Example: ttlInterval 30 on a defined, non-loader kid sets timeToLive to now plus 30000 ms.
      if ( (kid.state & CacheInternal.OBJECT_NOTDEFINED) == 0 && kid.ttlInterval > 0 &&
          (kid.state & CacheInternal.OBJECT_LOADER) == 0) {
        kid.timeToLive = tm + kid.ttlInterval * 1000;
      }
      // Only these behaviour flags are copied from the parent; the kid's other state bits stay.
      long my_state = (parent.state & (CacheInternal.OBJECT_DISTRIBUTE | CacheInternal.OBJECT_REPLY |
          CacheInternal.OBJECT_DISKABLE | CacheInternal.OBJECT_ORIGINAL | CacheInternal.OBJECT_SYNCUP |
          CacheInternal.OBJECT_SYNCDEF | CacheInternal.OBJECT_TTLDESTROY | CacheInternal.OBJECT_DISABLED |
          CacheInternal.OBJECT_ALLOWNULL | CacheInternal.OBJECT_MEASURESIZE));
      kid.state |= (my_state | CacheInternal.OBJECT_ATTRSET);
      kid.loader = parent.loader;
      kid.userClassLoader = parent.userClassLoader;
      if (kid.userClassLoader != null) {
        CacheInternal.setUserClassLoader(kid.qualifier,kid.userClassLoader);
      }
      kid.objStatus.priority = parent.objStatus.priority;
      kid.objStatus.size = parent.objStatus.size;
      if (parent.ownerInfo != null) kid.ownerInfo = parent.ownerInfo;

      // With a lock table, the kid's OwnerInfo is looked up by name, so kids with the same name
      // share one. A missing entry is created from the parent's owner slot and stored in the
      // table.
      if (parent.lockTable != null) {
        kid.ownerInfo = (OwnerInfo)parent.lockTable.get(kid.name);
        if (kid.ownerInfo == null) {
          kid.ownerInfo = new OwnerInfo(parent.ownerInfo.slot);
          parent.lockTable.put(kid.name, kid.ownerInfo);
        }
      }
      // Only the handlers the parent marked as defaults are passed down, and they stay marked as
      // defaults on the kid.
      if (parent.eventHandlers != null) {
        kid.eventHandlers = new CacheEventListener[6];
        kid.eventDefault = new boolean[6];
        for (int i = 0; i < 6; ++i) {
          if (parent.eventDefault[i]) { // event handler declared at parents level
            kid.eventHandlers[i] = parent.eventHandlers[i];
            kid.eventDefault[i] = true;
          }

        }
      }
    }
  }

  /**
   * Finds the region counter that belongs to this slot, matched by object id. It returns the
   * counter when RegionCount.check is true, and null otherwise or when the slot has no counter of
   * its own.
   */
  synchronized RegionCount checkCapacity(Mdslot slot) {
    RegionCount[] rc = slot.regionCount;
    if (rc == null) return null;
    for (int i = 0; i < rc.length; ++i) {
      if (slot.objid == rc[i].getId()) {
        if (rc[i].check()) {
          return rc[i];
        } else {
          return null;
        }
      }
    }
    return null;
  }


  /**
   * Unlinks children from a group, lowering kidCount and freeing their indexes in childFreeMap. It
   * returns the ids read before unlinking, index for index, with 0 for free entries.
   */
  synchronized long[] clearChildList(Mdslot slot, boolean groupDestroy) {
    Child[] chld = slot.children;
    long[] ret = new long[chld.length];

    for (int i = 0; i < ret.length; ++i) {
      ret[i] = chld[i].id;
      // Children that are groups or have flag OBJECT_LOADER stay linked unless the whole group is
      // being destroyed. The returned ids include every entry, even those left in place.
      if (chld[i].slot != null &&
          (groupDestroy ||
           (chld[i].slot.state & (CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_LOADER)) == 0)) {
        chld[i].id = 0;
        chld[i].slot = null;
        --slot.kidCount;
        slot.childFreeMap.setBit(i);
      }
    }
    return ret;
  }

  /**
   * Snapshot of the child ids, index for index, with 0 for free entries; a slot without children
   * gives an empty array.
   */
  synchronized long[] getChildIdList(Mdslot slot) {
    long[] ret = null;
    Child[] chld = slot.children;
    if (chld == null) {
      ret = new long[0];
    }
    else {
      ret = new long[chld.length];
    }
    for (int i = 0; i < ret.length; ++i) {
      ret[i] = chld[i].id;
    }
    return ret;
  }

  /**
   * Like getChildIdList, but it also returns the slot references, paired by index in a CleanLists.
   */
  synchronized CleanLists getChildList(Mdslot slot) {
    long[] ret = null;
    Mdslot[] msl = null;
    Child[] chld = slot.children;
    if (chld == null) {
      msl = new Mdslot[0];
      ret = new long[0];
    }
    else {
      msl = new Mdslot[chld.length];
      ret = new long[chld.length];
    }
    for (int i = 0; i < msl.length; ++i) {
      msl[i] = chld[i].slot;
      ret[i] = chld[i].id;
    }
    return (new CleanLists(msl, ret));
  }

  /**
   * Checks valid slots against one timestamp and queues expiry tasks through checkTtl. The loop
   * goes on while nextBit returns a positive position.
   */
  synchronized void cleanTtl() {
    long tm = System.currentTimeMillis();
    int pos = 0;
    while ( (pos = validslots.nextBit(pos)) > 0) {
      checkTtl(pos, tm);
      ++pos;
    }
  }

  /**
   * The same sweep, limited to idleslots, whose deadlines come from idleTime.
   */
  synchronized void cleanIdle() {
    long tm = System.currentTimeMillis();
    int pos = 0;
    while ( (pos = idleslots.nextBit(pos)) > 0) {
      checkTtl(pos, tm);
      ++pos;
    }
  }

  /**
   * Frees memory until objectCount and objectSize are both used up, or no valid slots remain. It
   * only touches unreferenced, in-memory, non-group slots at or below the given priority that the
   * capacity policy selects. Example: objectCount 2 and objectSize 0 stop the sweep after two
   * slots, whichever branch handled them.
   */
  synchronized void clean(long priority, AggregateStatus aggStat,
                          int objectCount, long objectSize) {
    int pos = 0;
    Element el = null;
    Mdslot slot = null;
    long tm = System.currentTimeMillis();

    while ( ( (objectCount > 0) || (objectSize > 0)) &&
           ( (pos = validslots.nextBit(pos)) > 0)) {
      try {
        el = slotList.getElement(pos);
        slot = el.slot;
        if ( (slot.refcount == 0) &&
            ( (slot.state & CacheInternal.OBJECT_INMEMORY) != 0) &&
            ( (slot.state & CacheInternal.OBJECT_GROUP) == 0) &&
            (slot.objStatus.priority <= priority) &&
            CacheInternal.capacityPolicy.policy(slot, aggStat, tm)) {
          if (CacheInternal.shouldLog(CacheLogger.TRACE)) {
            CacheInternal.logger.log("[Mem] cleanup memory object " +
                        slot.name);
          }
          // An object that already has a disk copy only drops its memory image. A spoolable
          // Serializable object is spooled. Anything else not marked OBJECT_ORIGINAL is destroyed.
          if ( (slot.state & CacheInternal.OBJECT_ONDISK) != 0) {
            slot.state &= ~CacheInternal.OBJECT_LOADED;
            slot.state &= ~CacheInternal.OBJECT_INMEMORY;
            slot.object = null;
            objectSize -= slot.objStatus.size;
            CacheInternal.decCurCnt(slot);
            --objectCount;
          }
          else if (CacheInternal.rootDiskPath != null &&
                   ( (slot.state & CacheInternal.OBJECT_DISKABLE) != 0) &&
                   (slot.object instanceof Serializable)) {
            if ( (slot.state & CacheInternal.OBJECT_ONDISK) == 0) {
              objectSize -= slot.objStatus.size;
              spoolToDisk(slot);
              --objectCount;
            }
          }
          else if ( (slot.state & CacheInternal.OBJECT_ORIGINAL) == 0) {
            slot.state &= ~CacheInternal.OBJECT_INMEMORY;
            objectSize -= slot.objStatus.size;
            CacheInternal.decCurCnt(slot);
            // A destroyed slot is unlinked, announced with OBJECT_REMOVED and freed directly,
            // without going through objInvalidate.
            slotList.removeElement(pos);
            setEvent(slot, CacheEvent.OBJECT_REMOVED);
            freeSlot(pos);
            --objectCount;
          }
        }

      }
      catch (CacheException e) {
        // A failure on one slot goes to the exception handler, and the sweep continues at the next
        // position.
        CacheInternal.exceptionHandler(e);
      }
      ++pos;
    }
  }

  /**
   * Queues a TODISK task for the slot and removes its memory size from the counters at once; the
   * disk write itself happens later on the async queue.
   */
  synchronized void spoolToDisk(Mdslot slot) {
    // spool
    Task t = new Task(Task.TODISK, slot, slot.objid);
    CacheInternal.asyncTaskQ.putTask(t);
    // decCurCnt is called here and again below when OBJECT_INMEMORY was set; the second call finds
    // wasCounted cleared and does nothing, so a slot in memory is decremented once.
    CacheInternal.decCurCnt(slot);
    if ( (slot.state & CacheInternal.OBJECT_INMEMORY) != 0) {
      RegionCount[] rc = slot.regionCount;
      if (rc != null) {
        for (int i = 0; i < rc.length; ++i)
          rc[i].dec(slot.objStatus.size);
      }
      slot.state &= ~CacheInternal.OBJECT_INMEMORY;
      CacheInternal.decCurCnt(slot);
    }
  }

  /**
   * With all set, every valid slot is invalidated with force, so groups go too. Otherwise groups
   * and loader slots are skipped. A failure on one slot goes to the exception handler and the
   * sweep goes on.
   */
  synchronized void clearBucket(boolean all) {
    int pos = 0;
    Element el = null;
    Mdslot slot = null;
    while ( (pos = validslots.nextBit(pos)) > 0) {
      try {
        el = slotList.getElement(pos);
        slot = el.slot;
        if (CacheInternal.shouldLog(CacheLogger.TRACE)) {
          CacheInternal.logger.log("[Mem] clearing object " +
              slot.name);
        }
        if (all || ( (slot.state & (CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_LOADER))
              == 0)) {
          objInvalidate(pos, slot.objid, false, all);
        }
      }
      catch (CacheException e) {
        CacheInternal.exceptionHandler(e);
      }
      ++pos;
    }

  }

  /**
   * Invalidates local on-disk objects that are valid, unreferenced and not accessed in this or the
   * previous interval (bit set in both activeslots and intvl1). The candidate map is a copy, so
   * invalidating slots during the sweep does not change the set being walked. Any exception ends
   * the sweep and is logged.
   */
  synchronized void cleanLocalDisk() {
    int pos = 0;
    Mdslot slot = null;
    BitMap bm;

    try {
      bm = (BitMap) activeslots.clone();
      bm.andMap(intvl1);
      bm.andMap(validslots);
      bm.andMap(zeroref);
      do {
        pos = bm.nextBit(pos);
        if (pos < 0) break;
        slot = slotList.getElement(pos).slot;
        if ((slot.state & CacheInternal.OBJECT_ONDISK) != 0 && !CacheInternal.isDistributedObject(slot)) {
          if (CacheInternal.shouldLog(CacheLogger.TRACE)) {
            CacheInternal.logger.log("[Mem] cleanLocalDisk freed " + slot.name);
          }
          int slotIdx = CacheHandle.findSlot(slot.objid);
          slot.state |= CacheInternal.EVENT_INV_REMOVED;
          objInvalidate(slotIdx,slot.objid,false,false);
        }
        ++pos;
      }
      while (true);
    }
    catch (Exception e) {
      CacheInternal.exceptionLog("[Mem] ", e);
    }
  }

  /**
   * Uses the same selection for distributed on-disk objects, but removes a record only if its bit
   * survives the AND with every bitmap in the diskmap broadcast reply, waited for up to 10000 ms.
   * Each removed object goes to addInvalidation, an INVALIDATE task is broadcast, and the local
   * slot is invalidated. The handle is released in the finally block.
   */
  synchronized void cleanGlobalDisk() {
    int pos = 0;
    Message msg = null;
    Mdslot slot = null;
    CacheHandle ch = null;
    Task t = null;

    // early check on bucket
    BitMap bm = (BitMap) activeslots.clone();
    bm.andMap(intvl1);
    bm.andMap(validslots);
    bm.andMap(zeroref);
    // An empty candidate set returns before any network traffic.
    if (bm.isZero()) return;

    try {
      BitMap bmm = getGlobalDiskMap();
      if (bmm.isZero()) return;
      ch = CacheHandleQ.getHandle();
      msg = new Message("diskmap", null, null, bucknum, true);
      t = new Task(Task.DISKMAP, msg);
      Net.broadcast(t, ch, Channel.ATOMIC);
      ch.resp.waitFor(10000);

      Vector v = (Vector)ch.resp.retObj;

      if (v != null) {
        for (int i=0; i < v.size(); ++i) {
          BitMap bxm = new BitMap((byte[]) v.elementAt(i));
          bmm.andMap(bxm);
        }
      }

      do {
        pos = bm.nextBit(pos);
        if (pos < 0) break;
        slot = slotList.getElement(pos).slot;
        if ((slot.state & CacheInternal.OBJECT_ONDISK) != 0 && CacheInternal.isDistributedObject(slot) && bmm.testBit(slot.mdRecNum)) {
          if (CacheInternal.shouldLog(CacheLogger.TRACE)) {
            CacheInternal.logger.log("[Mem] cleanGlobalDisk freed " + slot.name);
          }
          CacheInternal.addInvalidation(slot,true);
          Message imsg = new Message(slot.name,slot.qualifier,slot.group,0L,false);
          Task st = new Task(Task.INVALIDATE, imsg);
          Net.broadcast(st,ch,Channel.ATOMIC);
          int slotIdx = CacheHandle.findSlot(slot.objid);
          slot.state |= CacheInternal.EVENT_INV_REMOVED;
          objInvalidate(slotIdx,slot.objid,false,false);
        }
        ++pos;
      }
      while (true);
    }
    catch (Exception e) {
      CacheInternal.exceptionLog("[Mem] ", e);
    }
    finally {
      if (ch != null) {
        CacheHandleQ.releaseHandle(ch);
      }
    }
  }

  /**
   * Local candidate records for cleanGlobalDisk: not accessed in two intervals, valid and
   * unreferenced, indexed by record number.
   */
  synchronized BitMap getGlobalDiskMap() {
    BitMap bm = (BitMap) diskActiveslots.clone();
    bm.andMap(diskIntvl1);
    bm.andMap(diskValidslots);
    bm.andMap(diskZeroref);
    return bm;
  }

  /**
   * Starts a new interval: the current activity map becomes intvl1, and activeslots is filled with
   * ones again. A slot not accessed across two calls stays set in both maps and becomes a cleanup
   * candidate.
   */
  synchronized void resetmaps() {
    intvl1 = (BitMap) activeslots.clone();
    activeslots.initMap(1);
    if (CacheInternal.globalDiskPath != null) {
      diskIntvl1 = (BitMap) diskActiveslots.clone();
      diskActiveslots.initMap(1);
    }
  }

  /**
   * Asks the global disk cache to check for updates; without a global cache it does nothing.
   */
  synchronized void updateDiskNotify() throws DiskCacheException {
    if (globalDiskCache != null) {
      globalDiskCache.checkForUpdates();
    }
  }

  /**
   * Applies the global disk cache's current record to this bucket. A slot that is loading takes
   * the disk details in place through setOnDisk. Otherwise the slot is invalidated and, if the
   * record is still valid, loaded again. With no slot, a valid record is loaded as a new one.
   */
  synchronized void updateDisk() throws DiskCacheException,
      NullObjectNameException, IOException, CacheException {
    int hval = CacheInternal.hashName(globalDiskCache.name);
    Element el = slotList.findElement(hval, globalDiskCache.name,
                                      globalDiskCache.qualifier, 0, false);
    if (el != null) {
      Mdslot slot = el.slot;
      if ( (slot.state & (CacheInternal.OBJECT_LOADING | CacheInternal.OBJECT_REMOTELOAD)) != 0) {
        setOnDisk(slot);
      }
      else {
        // ONDISK is cleared first so that objInvalidate does not invalidate the disk record that
        // is about to be loaded again.
        slot.state &= ~CacheInternal.OBJECT_ONDISK;
        objInvalidate(CacheHandle.findSlot(slot.objid), slot.objid, false, false);
        if (globalDiskCache.isValid()) { /* might have been marked as dropped */
          loadSlot(globalDiskCache, hval);
        }
      }
    }
    else {
      if (globalDiskCache.isValid()) {
        loadSlot(globalDiskCache, hval);
      }
    }
  }

  /**
   * Returns the first valid slot at or after pos whose qualifier matches, any slot when qualifier
   * is null, or null. This method does not synchronize on the bucket.
   */
  Mdslot getNext(int pos, String qualifier) {
    Element el = null;
    Mdslot slot = null;

    while ( (pos = validslots.nextBit(pos)) >= 0) { // fast search of valid slots
      el = slotList.getElement(pos);
      slot = el.slot;
      if (qualifier == null) {
        return slot;
      }
      if (qualifier.equals(slot.qualifier)) {
        return slot;
      }
      ++pos;
    }
    return null;
  }

  /**
   * Expiry only queues a task; the invalidation or destroy runs when the async queue processes it.
   */
  private void checkTtl(int pos, long tm) {
    int it = Task.INVALIDATE;
    Element el = slotList.getElement(pos);
    Mdslot slot = el.slot;
    if ( (slot.timeToLive != 0) && (tm >= slot.timeToLive)) {
      // A group flagged OBJECT_TTLDESTROY is expired with task DESTROY, and everything else with task INVALIDATE. The
      // marker bit tells objInvalidate to post event OBJECT_EXPIRED.
      if ( (slot.state & (CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_TTLDESTROY)) ==
          (CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_TTLDESTROY)) {
        it = Task.DESTROY;
      }
      slot.state |= CacheInternal.EVENT_INV_TIMEOUT;
      Task t = new Task(it, slot.name, slot.objid);
      CacheInternal.asyncTaskQ.putTask(t);
    }
  }

  /**
   * Builds aggregate statistics for pass passnum from every valid group slot in this bucket; this
   * method does not synchronize on the bucket.
   */
  void aggStats(int passnum) {
    int pos = 0;

    while ( (pos = validslots.nextBit(pos)) > 0) {
      aggGroup(pos, passnum);
      ++pos;
    }
  }

  /**
   * A group without children reports an empty aggregate upward. Otherwise new stats are built from
   * its direct children: member objects are added field by field, child groups already finished
   * for this pass are merged, and unfinished ones are counted in groupsToDo. The result is copied
   * into the group and passed on to its parent only when nothing is pending; otherwise setParent
   * completes it as the child groups finish.
   */
  private void aggGroup(int pos, int passnum) {

    Element el = slotList.getElement(pos);
    Mdslot slot = el.slot;

    if ( (slot.state & CacheInternal.OBJECT_GROUP) == 0) {
      return;
    }

    Child[] childList = slot.children;
    if (childList == null) {
      AggregateStatus aggStatus = slot.aggStatus;
      aggStatus.reset();
      aggStatus.pass = passnum;
      setParent(aggStatus, passnum);
    }
    else {
      AggregateStatus mystats = slot.aggStatus.getNewStats();
      synchronized (mystats) {
        mystats.reset();
        mystats.pass = passnum;

        for (int i = 0; i < childList.length; ++i) {
          // A child counts only while its entry id still matches the slot's current object id, so
          // replaced or freed children are skipped.
          if ( (childList[i].id != 0 &&
                childList[i].id == childList[i].slot.objid)) {
            if ( (childList[i].slot.state & CacheInternal.OBJECT_GROUP) != 0) {
              AggregateStatus kstats = childList[i].slot.aggStatus;
              if (kstats.pass == passnum) {
                addStats(kstats, mystats);
              }
              else {
                mystats.groupsToDo++;
              }
            }
            else {
              ObjectStatus objStats = childList[i].slot.objStatus;
              mystats.objCount++;
              setArr(objStats.priority, mystats.priority);
              setArr(objStats.accessCount, mystats.accessCount);
              setArr(objStats.size, mystats.size);
              setArr(objStats.lastAccess, mystats.lastAccess);
              setArr(objStats.loadTime, mystats.loadTime);
              setArr(objStats.createTime, mystats.createTime);
            }
          }
        }

        // Sums become averages over the combined object count. Example: members of size 10 and 30,
        // plus a finished child group averaging 50 over 2 objects, give 40 + 100 over objCount 4,
        // which is 35.
        setAvg(mystats.objCount, mystats.priority);
        setAvg(mystats.objCount, mystats.accessCount);
        setAvg(mystats.objCount, mystats.size);
        setAvg(mystats.objCount, mystats.lastAccess);
        setAvg(mystats.objCount, mystats.loadTime);
        setAvg(mystats.objCount, mystats.createTime);

        if (mystats.groupsToDo == 0) {
          mystats.clone(slot.aggStatus);
          setParent(slot.aggStatus, passnum);
        }
      }

    }
  }

  // arr[0] holds the minimum, arr[1] the sum or average, arr[2] the maximum
  private void setArr(long val, long[] arr) {
    if (val < arr[0]) arr[0] = val;
    if (val > arr[2]) arr[2] = val;
    arr[1] += val;
  }

  /**
   * Divides the sum in arr[1] by cnt, and gives 0 for zero objects instead of dividing. Example: a
   * sum of 90 over 3 gives 30.
   */
  private void setAvg(long cnt, long[] arr) {
    if (cnt == 0) {
      arr[1] = 0;
    }
    else {
      arr[1] = arr[1] / cnt;
    }
  }

  /**
   * Turns a finished child group's averages back into sums by multiplying by its object count, so
   * that setAvg can divide by the combined count later.
   */
  private void addStats(AggregateStatus from, AggregateStatus to) {
    int fromc = from.objCount;
    mergeArr(from.priority, to.priority, fromc);
    mergeArr(from.accessCount, to.accessCount, fromc);
    mergeArr(from.size, to.size, fromc);
    mergeArr(from.lastAccess, to.lastAccess, fromc);
    mergeArr(from.loadTime, to.loadTime, fromc);
    mergeArr(from.createTime, to.createTime, fromc);
    to.objCount += from.objCount;
  }

  /**
   * Combines two averaged stats into a weighted average. Example: 10 over 1 object and 40 over 2
   * objects give (10 + 80) / 3 = 30.
   */
  private void mergeStats(AggregateStatus from, AggregateStatus to) {
    mergeArr(from.priority, to.priority, from.objCount, to.objCount);
    mergeArr(from.accessCount, to.accessCount, from.objCount, to.objCount);
    mergeArr(from.size, to.size, from.objCount, to.objCount);
    mergeArr(from.lastAccess, to.lastAccess, from.objCount, to.objCount);
    mergeArr(from.loadTime, to.loadTime, from.objCount, to.objCount);
    mergeArr(from.createTime, to.createTime, from.objCount, to.objCount);
    to.objCount += from.objCount;
  }

  private void mergeArr(long[] from, long[] to, int fromc) {
    if (from[0] < to[0]) to[0] =
        from[0];
    if (from[2] > to[2]) to[2] =
        from[2];
    to[1] += (from[1] * fromc);
  }

  private void mergeArr(long[] from, long[] to, int fromc, int toc) {
    if (from[0] < to[0]) to[0] =
        from[0];
    if (from[2] > to[2]) to[2] =
        from[2];
    long valfrom = from[1] * fromc;
    long valto = to[1] * toc;
    long avg = 0;
    // When both counts are zero, the average stays 0.
    if ( (fromc + toc) != 0) {
      avg = (valfrom + valto) / (fromc + toc);
    }
    to[1] = avg;
  }

  /**
   * Pushes a finished group's stats upward. A top-level group merges into the cache-wide new
   * stats. A child merges into its parent's stats in progress only when those belong to this pass.
   * The last pending child group (groupsToDo reaching 0) copies them into the parent and recurses,
   * so completion moves up toward the root.
   */
  private void setParent(AggregateStatus mystats, int passnum) {
    AggregateStatus nextStat = mystats.next;
    if (nextStat == null) {
      mergeStats(mystats, CacheInternal.aggStatus.getNewStats());
      return;
    }
    else
    if (nextStat.newStats != null && nextStat.newStats.pass == passnum) {
      AggregateStatus cumStats = nextStat.newStats;
      mergeStats(mystats, cumStats);
      if (--cumStats.groupsToDo == 0) {
        cumStats.clone(nextStat);
        cumStats.reset();
        setParent(nextStat, passnum);
      }

    }
  }

  /**
   * Grows the five element-id maps together to one past the current capacity. activeslots grows
   * with ones so new slots count as not accessed, and the other maps grow with zeros. The capacity
   * is read back from intvl1 rather than assumed to be msize.
   */
  private void growMaps() {
    int msize = mapCapacity + 1;
    activeslots.growMap(msize, 1);
    zeroref.growMap(msize, 0);
    validslots.growMap(msize, 0);
    intvl1.growMap(msize, 0);
    idleslots.growMap(msize, 0);
    mapCapacity = intvl1.getCapacity();
  }

  /**
   * Makes the disk maps cover record number pos. diskActiveslots grows with ones like its memory
   * counterpart. Example: capacity 64 and pos 70 grow all four maps to cover at least 71 bits.
   */
  void growDiskMaps(int pos) {
    if (CacheInternal.globalDiskPath == null) return; /* no cluster wide disk cache enabled */
    if (diskIntvl1.getCapacity()> pos) return; /* all maps already have this */
    int msize = pos + 1;
    diskActiveslots.growMap(msize, 1);
    diskZeroref.growMap(msize, 0);
    diskValidslots.growMap(msize, 0);
    diskIntvl1.growMap(msize, 0);
  }

  /**
   * A deadline of 0 means no expiry; otherwise the slot expires once the clock reaches timeToLive.
   */
  private boolean isExpired(Mdslot slot) {
    if (slot.timeToLive != 0 &&
        System.currentTimeMillis() >= slot.timeToLive) {
      // A group that is not flagged OBJECT_TTLDESTROY never counts as expired to readers, even past its
      // deadline.
      if ((slot.state & (CacheInternal.OBJECT_GROUP | CacheInternal.OBJECT_TTLDESTROY)) ==
          CacheInternal.OBJECT_GROUP) {
        return false;
      }
      else return true;
    } else return false;
  }

  /**
   * Dumps the slot tree and any disk caches that exist, tagged with the bucket number.
   */
  void dump() {
    slotList.dump(bucknum);
    if (globalDiskCache != null) {
      globalDiskCache.dump(bucknum);
    }
    if (diskCache != null) {
      diskCache.dump(bucknum);
    }
  }
}
