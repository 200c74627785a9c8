package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

/**
 *  This class implements the disk cache facilities for a
 *  bucket - to open/create a file, manage the slots in 
 *  the file and the metadata for the file.
 */
class DiskCache {
   
  /**
   * Single-character names keep the on-disk layout independent of the bucket path; the metadata,
   * index and overflow files all sit directly under the bucket directory.
   */
  private static final String METADATA = "1";	// Metadata file name
  private static final String DATA = "2";	// Object data sub-directory
  private static final String IDX  = "3";	// Metadata Index file name
  private static final String OVERFLOW = "4";	// Metadata overflow file name

  /**
   * The first byte of every metadata record is one of these status characters; readRecord maps it
   * back to a storage-type bit.
   */
  private static final char MD_DISKONLY= 'D';	// DISKONLY Object
  private static final char MD_MEMORY  = 'M';	// Loaded to Memory Object
  private static final char MD_STREAM  = 'S';	// Stream Object
  private static final char MD_INVALID = 'I';	// Invalid Object
  private static final char MD_FREE    = 'F';	// Free Slot
  private static final char MD_LOADING = 'A';	// disk-loading Object
  /**
   * The second byte of a record is either MD_USEOV, meaning qualifier and name live in the
   * overflow file, or MD_LOCALNAME, meaning they are inline.
   */
  private static final char MD_USEOV   = 'O';	// qual/name in overflow
  private static final char MD_LOCALNAME = 'N';	// magic separator

  /**
   * Digits are 6-bit values (0..63), so 0x7f can never appear as a digit and safely terminates
   * each number.
   */
  private static final char SP = (char)0x7f; // field delimiter
  private static final int BASE = 6;	// bits per digit
  private static final int MASK = 63;	// 6 bits

  /**
   * Record n starts at byte n * RECORDSIZE in the metadata file; every write pads to this fixed
   * size.
   */
  private static final int RECORDSIZE = 256;
  /**
   * The sequential scan in dump reads this many records per file read.
   */
  private static final int REC_PER_BUF = 8;

  private static final int LOCK_RETRY = 1000;

  /** metadata items **/
  String qualifier;	// object qualifier
  Object name;	// object name
  long timeToLive;	// time to live
  long ttlInterval;	// interval since last update
  int idleTime;	// time idle
  long version;	// object version
  long flags;	// serialized, etc.
  String fileName;	// file name
  String path;	// file path
  int mdRecNum;	// metadata record number
  int instNum;	// instance number
  long fileSize;	// file size on disk
  long oSize;	// memory object size 
  long storType;	// memory, disk, stream


  private FileLock lock; // lock the file when changes are made
  private String mdFile = null;
  private RandomAccessFile mdFileHdl = null;
  private String ovFile = null;
  private RandomAccessFile ovFileHdl = null;
  private DiskCacheIdx idx = null;	// instance of index
  private String bucketPath;	// file
  private File objectDir;	// directory containing objects
  private byte[] buffer;		// file input buffer
  private byte[] bigBuf;
  private byte[] smallBuf;

  private byte[] ovBuf;
  private int bufPtr;	// buffer ptrs
  private long seekPtr;
  private int recCount;
  private int currRec;
  private int ovPtr;	// overflow buffer ptr
  private char status;	// record status
  private int buckNum;		// bucket number to which this disk belongs

  private Bucket bucket;
  private boolean isLocal = false;	// true if in a local cache

  /**
   * Mask k selects the k-th 6-bit digit of a long; the last entry holds only the top 4 bits. The
   * variable-length longToByte uses it to find the highest non-zero digit.
   */
  static final long[] l2bMask = {
         0x3FL, 0xFC0L, 0x3F000L, 0xFC0000L, 0x3F000000L, 
         0xFC0000000L, 0x3F000000000L, 0xFC0000000000L,
         0x3F000000000000L, 0xFC0000000000000L, 
         0xF000000000000000L };

  /**
   *  Constructor for a disk cache. Only the paths and file
   *  names are set up here.
   *  @param path String - absolute path for the cache.
   */
  DiskCache(String path, int buckNum) {
    this(path, buckNum, false); 
  }
  DiskCache(String path, int buckNum, boolean inspectFlag) {

    // Any path other than the global disk path is treated as a local cache, which changes the file
    // lock mode and skips growDiskMaps in checkDisk.
    if (!path.equals(CacheInternal.globalDiskPath))
      isLocal = true;

    this.buckNum = buckNum;
    // In inspect mode (used by main) there is no bucket to notify, so any path that calls
    // bucket.updateDisk must not run.
    if (!inspectFlag)
      bucket = CacheInternal.hashtab[buckNum];

    // initialize the paths and file names
    bucketPath = path + File.separator + buckNum;
    this.path = bucketPath + File.separator + DATA;
    mdFile = bucketPath + File.separator + METADATA;
    objectDir = new File(this.path);

    lock = new FileLock(bucketPath, isLocal);
  }

  /**
   *  Create the cache directory if necessary, get the
   *  metadata file lock then scan the metadata file and file
   *  system for the desired slot. If the file does not exist,
   *  assign it a location and file name and then create the
   *  empty file.
   *
   *  @param mdslot - the slot to be created/validated.
   *  @return long OBJECT_LOADED if written, OBJECT_LOADING if loading, OBJECT_NEEDLOAD if not written
   */
  long checkDisk(Mdslot mdslot)
  throws DiskCacheException {
    boolean foundMdFlag = false;
    long diskState = CacheInternal.OBJECT_NEEDLOAD;	// not written

    /**
     * If the cache directory does not exist then make it.
     */
    if (!objectDir.exists()) {
      objectDir.mkdirs();
    }

    // Every metadata read or write below runs under the bucket's file lock, and the lock is
    // released in finally; a failed lock surfaces as EXP_DISKLOCK.
    if (!lock.getLock("checkDisk", LOCK_RETRY))
      throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);

    try {

      /*
       *  First time or after invalidate all. Every time
       *  store needs to be locked so we have to recreate the
       *  index.
       */
      if (idx == null) {
        idx = new DiskCacheIdx(bucketPath, IDX, buckNum);
      }

      /*
       *  If the key is consistent and
       *  the file exists we don't have to do anything else
       */
      mdFileHdl = new RandomAccessFile(mdFile, "rw");
      // Bit OBJECT_ONDISK on the slot means its record number is already known, so a direct read of that
      // record avoids the index scan.
      if (((mdslot.state & CacheInternal.OBJECT_ONDISK) != 0) && 
                      getRecord(mdslot.mdRecNum)) {
        // Returns OBJECT_LOADING while another writer still holds the slot in MD_LOADING, and OBJECT_LOADED once it is
        // written.
        if (status == MD_LOADING)
          diskState = CacheInternal.OBJECT_LOADING;	// loading
        else
          diskState = CacheInternal.OBJECT_LOADED;	// written
        if (CacheInternal.shouldLog(CacheLogger.TRACE)) {
          CacheInternal.logger.log("[Dsk] checkDisk: slot on disk, ret=" + diskState);
        }
      return diskState;
      }

      /*
       *  Search the local index for this key.
       *  If we find it then we don't have to do anything.
       */
      if (idx.updateNeeded()) {
        int currRec = 0;
        // findNextUpdate returns the next record index at or after currRec, or a negative value
        // when done; the increment below prevents revisiting the same record.
        while ((currRec = idx.findNextUpdate(currRec)) >= 0) {
          if (getRecord(currRec)) {
            // The first record matching qualifier and name fills the slot; all other changed
            // records are still pushed to the bucket so its view stays current.
            if (!foundMdFlag && qualifier.equals(mdslot.qualifier) &&
                                name != null && name.equals(mdslot.name)) {
              foundMdFlag = true;
              if (status == MD_LOADING)
                diskState = CacheInternal.OBJECT_LOADING;	// loading
              else
                diskState = CacheInternal.OBJECT_LOADED;	// written

              mdslot.fileName = new String(fileName);
              mdslot.path = path;
              mdslot.timeToLive = timeToLive;
              mdslot.ttlInterval = ttlInterval;
              mdslot.idleTime = idleTime;
              mdslot.version = version;
              mdslot.instNum = instNum;
              mdslot.mdRecNum = mdRecNum;

              // The state is rebuilt from scratch. The flags read from disk are OR-ed in together
              // with OBJECT_ATTRSET only when they are non-zero.
              mdslot.state = 0;
              mdslot.objStatus.size = oSize;
              mdslot.objStatus.fileSize = fileSize;

              if (flags != 0L)
                mdslot.state |= flags | CacheInternal.OBJECT_ATTRSET;

              mdslot.state |= CacheInternal.OBJECT_VALID | CacheInternal.OBJECT_ONDISK | storType;
              // OBJECT_DISKONLY is the storage type readRecord assigns to MD_DISKONLY records; for these
              // the object is just the data file path.
              if ((mdslot.state & CacheInternal.OBJECT_DISKONLY) != 0) {
                mdslot.object = path + File.separator + fileName;
                mdslot.state |= CacheInternal.OBJECT_LOADED;
              }
            }
            else if (status != MD_LOADING)
              bucket.updateDisk();
          }
          currRec++;
        }
      }

      /*
       *  Assign a record and file name.
       */
      if (!foundMdFlag) {
        /*
         *  Generate the data file name
         */
        generateName(mdslot.extension);

        /* 
         * Get the metadata file record number and
         * assign the instance number to match the index.
         */
        int recnum = idx.findFree(0);

        // The index may report a slot as free while the metadata file disagrees, so candidates are
        // rechecked on disk until a real MD_FREE record is found.
        while (readStatus(recnum) != MD_FREE)
          recnum = idx.findFree(recnum + 1);

        if (!isLocal)
          bucket.growDiskMaps(idx.length());

        // The instance number is bumped in the index and then written both to the record and to
        // the index header, so other processes see the change.
        instNum = idx.incrInst(instNum);
        mdslot.mdRecNum = recnum;
        mdslot.instNum = instNum;
        mdslot.fileName = new String(fileName);
        mdslot.path = path;
        // The new record is written as MD_LOADING, so concurrent scans skip it until updateSlot
        // rewrites it with its final status.
        writeMetadata(recnum, MD_LOADING, mdslot);
        idx.writeHeader(recnum, instNum);
        diskState = CacheInternal.OBJECT_NEEDLOAD;	// not written
      }
    }
    catch (Exception exp) {throw diskExceptionHandler(exp);}
    finally {
      // Handles are closed before the lock is released so no other process can see half-flushed
      // records.
      mdClose();
      lock.releaseLock();
    }

    return diskState;
  }
   /**
    * Update the disk slot for the other instance.
    * @param mdslot Mdslot
    * @throws DiskCacheException
    */
  void updateSlot(Mdslot mdslot)
  throws DiskCacheException {
    /*
     * If the cache directory does not exist then make it.
     */
    if (!objectDir.exists()) {
      objectDir.mkdirs(); }

    if (!lock.getLock("updateSlot", LOCK_RETRY))
      throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);

    try {
    if (idx == null) {
      idx = new DiskCacheIdx(bucketPath, IDX, buckNum); }

    mdFileHdl = new RandomAccessFile(mdFile, "rw");

    instNum = idx.incrInst(instNum);
    mdslot.instNum = instNum;

    /*
     * Length could have changed with an edit
     */
    File file = new File(mdslot.path, mdslot.fileName);
    // The size is re-read from the file itself because the data file may have been edited since
    // the slot was created.
    mdslot.objStatus.fileSize = file.length();

    // Status precedence: without OBJECT_VALID the record is invalid; otherwise disk-only wins over stream,
    // and stream wins over memory.
    if ((mdslot.state & CacheInternal.OBJECT_VALID) == 0)
      writeMetadata(mdslot.mdRecNum, MD_INVALID, mdslot); 
    else if ((mdslot.state & CacheInternal.OBJECT_DISKONLY) != 0)
      writeMetadata(mdslot.mdRecNum, MD_DISKONLY, mdslot); 
    else if ((mdslot.state & CacheInternal.OBJECT_STREAM) != 0)
      writeMetadata(mdslot.mdRecNum, MD_STREAM, mdslot); 
    else
      writeMetadata(mdslot.mdRecNum, MD_MEMORY, mdslot); 

    idx.writeHeader(mdslot.mdRecNum, instNum); 

    } catch (Exception exp) {throw diskExceptionHandler(exp);}

    finally {
      mdClose();
      lock.releaseLock();
    }
  }

  /**
   *  This function is used to propagate an
   *  invalidation from one instance to another.
   *  @param mdslot Mdslot - 
   */
  void invalidate(Mdslot mdslot)
  throws DiskCacheException {
    /**
     * If the cache directory does not exist then make it.
     */
    if (!objectDir.exists()) {
      objectDir.mkdirs();
    }

    if (!lock.getLock("invalidate", LOCK_RETRY))
      throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);

    try {
      /*
       *  First time in
       */
      if (idx == null) {
        idx = new DiskCacheIdx(bucketPath, IDX, buckNum);
      }

      mdFileHdl = new RandomAccessFile(mdFile, "rw");

      /*
       *  Scan the local index for our instance number and
       *  if found then mark this entry as invalid.
       */
      checkForUpdates(false);
      readStatus(mdslot.mdRecNum);

      // Another process has changed the record, or it is still loading, if the instance numbers
      // differ; in that case it is left untouched.
      if (status == MD_LOADING || mdslot.instNum != instNum)
        return;

      instNum = idx.incrInst(instNum);
      mdslot.instNum = instNum;

      // Only the header (status, flag, 3-digit instance, single-digit version) is rewritten:
      // 1+1+4+2 = 8 bytes are used, and the rest of this array is zero.
      byte[] buf = new byte[18];

      int disp = 0;
      disp = charToByte(buf, disp, MD_INVALID);
      disp = charToByte(buf, disp, MD_LOCALNAME);
      disp = longToByte(buf, disp, instNum, 3);
      disp = longToByte(buf, disp, 0L);

      // The int product rec * RECORDSIZE overflows past about 8 million records.
      mdFileHdl.seek(mdslot.mdRecNum * RECORDSIZE);
      mdFileHdl.write(buf);

      /*
       * Write back the new value to the disk index
       */
      idx.writeHeader(mdslot.mdRecNum, instNum);
    }
    catch (Exception exp) {throw diskExceptionHandler(exp);}
    finally {
      mdClose();
      lock.releaseLock();
    }
  }

  /**
   * Free the file, metadata record and
   * return the size of the file
   *
   * @param key Object - the key name
   * @param fname String - data file name
   * @param recnum int - Cache MD record number
   * @param inst int - instance number
   * @return long returns the file size of the object freed.
   */
  long freeSlot(Object key, String fname, int recnum, int inst)
  throws DiskCacheException {
     long freedSize = 0;

    /**
     * If the cache directory does not exist then make it.
     */
    if (!objectDir.exists()) {
      objectDir.mkdirs();
    }

    if (!lock.getLock("freeSlot", LOCK_RETRY))
      throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);

    try {

      /*
       *  First time in
       */
      if (idx == null) {
        idx = new DiskCacheIdx(bucketPath, IDX, buckNum); 
      }

      mdFileHdl = new RandomAccessFile(mdFile, "rw");

      /*
       *  Scan the index for our instance number. If found
       *  then mark this slot as free, delete file and return.
       */

      checkForUpdates(false);
      readStatus(recnum);

      // Only a record already invalidated by this same instance may be freed; anything else
      // returns 0 and deletes nothing.
      if (status != MD_INVALID || inst != instNum) {
        if (CacheInternal.shouldLog(CacheLogger.TRACE))
          CacheInternal.logger.log("[Dsk] freeSlot: invalid state, status=" + status +
              " inst=" + inst + " instNum=" + instNum);
        return freedSize;
      }

      instNum = idx.incrInst(instNum);

      byte[] buf = new byte[18];
      int disp = 0;
      disp = charToByte(buf, disp, MD_FREE);
      disp = charToByte(buf, disp, MD_LOCALNAME);
      disp = longToByte(buf, disp, instNum, 3);
      disp = longToByte(buf, disp, 0L);

      /*
       * We have to write the local slot and the index header.
       */
      mdFileHdl.seek(recnum * RECORDSIZE);
      mdFileHdl.write(buf);
      // The field is cleared after the new value is written into the record buffer; the index
      // header therefore receives 0 and not the incremented number.
      instNum = 0;
      idx.writeHeader(recnum, this.instNum);

      /*
       * Delete the file
       */
      File file = new File(path + File.separator + fname);
      freedSize = file.length();
      // A failed delete is only logged; the metadata slot is already free at this point.
      if (!file.delete())
        CacheInternal.logger.log("[Dsk] freeSlot failed to delete " + file);
    }
    catch (Exception exp) {throw diskExceptionHandler(exp);}
    finally {
      mdClose();
      lock.releaseLock();
    }

    return freedSize;
  }

  /**
   *  Scan the index, and then for each possible file,
   *  read and update each cache populated slot from disk.
   */
  void checkForUpdates()
  throws DiskCacheException {
    checkForUpdates(true);
  }
  /**
   * With doLock false, the caller must already hold the lock and have opened mdFileHdl and idx.
   */
  void checkForUpdates(boolean doLock)
  throws DiskCacheException {
    if (doLock) {
      /**
       * If the cache directory does not exist then make it.
       */
      if (!objectDir.exists()) {
        objectDir.mkdirs();
      }

      if (!lock.getLock("checkForUpdates", LOCK_RETRY))
        throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);
    }

    try {

      int currRec = 0;
      if (doLock) {
        if (idx == null) {
          idx = new DiskCacheIdx(bucketPath, IDX, buckNum);
        }
        mdFileHdl = new RandomAccessFile(mdFile, "rw");
      }

      if (idx != null && idx.updateNeeded()) {
        while ((currRec = idx.findNextUpdate(currRec)) >= 0) {
          // MD_LOADING records are skipped because their content is not final yet.
          if (getRecord(currRec) && status != MD_LOADING)
            bucket.updateDisk();
          currRec++;
        }
      }
    }
    catch (Exception exp) {throw diskExceptionHandler(exp);}
    finally {
      if (doLock) {
        mdClose();
        lock.releaseLock();
      }
    }
  }

  /**
   *  Scan the index, and then for each possible file,
   *  read and load new files that are not in local memory.
   */
  void loadFromDisk() throws DiskCacheException{

    /**
     * Doesn't exist or is empty?
     */
    if (!objectDir.exists())
      return;
    // An empty data directory means nothing was ever written, so there is no index to read.
    if (objectDir.list().length == 0)
      return;

    int currRec = 0;

    // This path takes no file lock, unlike the other scans.
    try {

      /*
       *  First time in
       */
      if (idx == null) {
        idx = new DiskCacheIdx(bucketPath, IDX, buckNum);
      }

      if (idx != null && idx.updateNeeded()) {
        mdFileHdl = new RandomAccessFile(mdFile, "rw");

        while ((currRec = idx.findNextUpdate(currRec)) >= 0) {
          if (getRecord(currRec) && status != MD_LOADING)
            bucket.updateDisk();
          currRec++;
        }
      }
    }
    catch (Exception exp) {throw diskExceptionHandler(exp);}
    finally {
      mdClose();
    }
  }

  /**
   *  Read the record and trap common file exceptions
   *  as DiskCacheException.
   *  @param recNum  record number to read
   *  @return boolean false if no record
   *  @throws DiskCacheException
   */
  private boolean getRecord(int recNum)
  throws DiskCacheException {
    try {
	getRec(recNum);
	return readRecord();
    }
    catch (Exception exp) {throw diskExceptionHandler(exp);}
  }

  /**
   *  There is room in the buffer for a whole record. So
   *  read it in and mark all attributes in buffer.
   *  @return boolean return true if this record is populated
   */
  private boolean readRecord()
  throws IOException {
    // Field order must match writeMetadata exactly: status, flag, instance, version, the three
    // lengths, ttl, interval, idle, flags, size, record number, file name, then either the inline
    // qualifier and name or an overflow offset.
    status = getNextChar();
    char mdOverFlag = getNextChar(); 
    instNum = (int)getNextNum();
    version = getNextNum();

    switch (status) {
    case MD_FREE:
    case MD_INVALID:
      // Free and invalid records stop after the header, so their remaining fields keep values from
      // the previous record.
      return false;

    case MD_DISKONLY:
      storType = CacheInternal.OBJECT_DISKONLY;
      break;

    case MD_MEMORY:
      storType = CacheInternal.OBJECT_MEMORY;
      break;

    case MD_STREAM:
      storType = CacheInternal.OBJECT_STREAM;
      break;

    case MD_LOADING:
      storType = CacheInternal.OBJECT_REMOTELOAD;
      break;
    }

    int qualLen = (int)getNextNum();
    int nameLen = (int)getNextNum();
    int fileNameLen = (int)getNextNum();

    timeToLive = getNextNum();
    ttlInterval = getNextNum();
    idleTime = (int)getNextNum();
    flags = getNextNum();
    oSize = getNextNum();
    mdRecNum = (int)getNextNum();

    fileName = getNextString(fileNameLen);
    File file = new File(path, fileName);
    // For a missing file, File.length() gives 0.
    fileSize = file.length(); 

    if (mdOverFlag == MD_USEOV) {
      ovBuf = new byte[qualLen + nameLen];
      ovPtr = 0;

      // The offset field appears only in overflow records, in place of the inline bytes.
      long ovOff = getNextNum();

      /*
       * reading from an overflow at the ovOff
       * for a length = qualLen + nameLen
       */
      if (ovFileHdl == null) {
        if (ovFile == null)
          ovFile = bucketPath + File.separator + OVERFLOW;

        ovFileHdl = new RandomAccessFile(ovFile, "rw");
      }

      ovFileHdl.seek(ovOff);
      // A short read is not checked; the buffer is sized to exactly qualLen + nameLen.
      ovFileHdl.read(ovBuf, 0, qualLen + nameLen);

      qualifier = getNextOString(qualLen);
      name = getNextOObject(nameLen, qualifier);
    }
    else {
      qualifier = getNextString(qualLen);
      name = getNextObject(nameLen, qualifier);
    }

    return true;
  }

  /**
   *  Overflow methods to get next overflow string chunk. We
   *  grab just the chunk from the buffer here and then return
   *  the string.
   */

  private String getNextOString(int len) {
     String str = new String(ovBuf, ovPtr, len);
     ovPtr += len;
     return str;
  }

  /**
   *  Get next string chunk. We grab just the
   *  chunk from the buffer here and then return
   *  the string.
   */

  private String getNextString(int len) {
     String str = new String(buffer, bufPtr, len);
     bufPtr += len;
     return str;
  }

  /**
   *  Overflow function to get next object chunk.
   *  First grab string chunk from the buffer here
   *  and then return the object.
   */

  private Object getNextOObject(int len, String qual)
  throws IOException {
    Object o = null;

    try{
      ByteArrayInputStream bais =
         new ByteArrayInputStream(ovBuf, ovPtr, len);
      CacheObjectInputStream ois =
         new CacheObjectInputStream(bais, qual);
      o = ois.readObject();
      ovPtr += len;
    }
    catch(ClassNotFoundException cnfe) {
      CacheInternal.exceptionLog("[Dsk] ", cnfe);
    }
    return o;
  }

  /**
   *  Get next object chunk. First grab string chunk from
   *  the buffer here and then return the object.
   */

  private Object getNextObject(int len, String qual)
  throws IOException {

    Object o = null;
    try{
      ByteArrayInputStream bais =
         new ByteArrayInputStream(buffer, bufPtr, len);
      CacheObjectInputStream ois =
         new CacheObjectInputStream(bais, qual);
      o = ois.readObject();
      bufPtr += len;
    }
    catch(ClassNotFoundException cnfe) {
      CacheInternal.exceptionLog("[Dsk] ", cnfe);
    }
    return o;
  }

  /**
   *  Get next char.
   */

  private char getNextChar() {
    char c = (char)buffer[bufPtr];
    bufPtr++;
    return c;
  }

  /**
   *  Get next number - dis-assemble 6bit (BASE)
   *  chunks 1 at a time until finding the delimiter SP.
   */

  private long getNextNum() {
    // Digits are most-significant first, e.g. bytes 1, 5, SP decode as (1 << 6) + 5 = 69. The
    // first byte is taken as a digit even if it is SP.
    long newNum = buffer[bufPtr++];
    long tmp;
    while ((tmp = buffer[bufPtr++]) != SP)
      newNum = (newNum << BASE) + tmp;
    return newNum;
  }

  /**
   *  Close the metadata and overflow files and the index
   */
  private void mdClose() {
    try {
      if (mdFileHdl != null) {
        mdFileHdl.close();
        mdFileHdl = null;
	// Buffer pointers are reset together with the handles so the next operation starts cleanly.
	bufPtr = 0;
      }
      if (ovFileHdl != null) {
        ovFileHdl.close();
        ovFileHdl = null;
	ovPtr = 0;
      }
      // idx must be non-null here, otherwise the NullPointerException is swallowed by the catch
      // below.
      idx.close();
    }
    catch (Exception e) { }
  }

  /**
   *  Handle next record - read the next buffer of records when needed
   */
  private boolean getNextRec() throws IOException {
    if (bigBuf == null)
      bigBuf = new byte[RECORDSIZE * REC_PER_BUF];
    buffer = bigBuf;

    /*
     *  If no more records in current buffer
     *  then get more or quit.
     */
    if (++currRec < recCount) {
      bufPtr = RECORDSIZE * currRec;
      return true;
    }
    else if (seekPtr >= mdFileHdl.length()) {
      // Releasing the buffer makes the next dump allocate a fresh one.
      bigBuf = null;
      return false;
    }
    else {
      mdFileHdl.seek(seekPtr);
      int len = mdFileHdl.read(bigBuf, 0, 
        RECORDSIZE * REC_PER_BUF);
      recCount = len/RECORDSIZE;
      seekPtr += len;
      bufPtr = 0;
      currRec = 0;
    }
    return true;
  }

  /**
   *  return the metadata of the requested record
   *  @param rec int - record number
   */
  private void getRec(int rec) throws IOException {
    if (smallBuf == null)
      smallBuf = new byte[RECORDSIZE];
    buffer = smallBuf;

    mdFileHdl.seek(rec * RECORDSIZE);

    /*
     * If not at eof then read file
     * else initialize the record to free
     */
    if (mdFileHdl.read(buffer, 0, RECORDSIZE) == -1)
      initRec(buffer);

    bufPtr = 0;
  }

  /**
   *  Set buf[] to be a free record
   */
  private void initRec(byte[] buf) {
    int disp = 0;
    disp = charToByte(buf, disp, MD_FREE);
    disp = charToByte(buf, disp, MD_LOCALNAME);
    disp = longToByte(buf, disp, 0L, 3);
    disp = longToByte(buf, disp, 0L);
  }

  /**
   *  Write the metadata record - for records smaller than 256 bytes,
   *  everything comes in a single metadata record. For large qualifer
   *  or name fields, they go into an overflow file and the main
   *  metadata record gets an offset into the file.
   *
   *  The metadata record fields are delimited by the SP on the
   *  right end.
   */
  private void writeMetadata(int recNum, char status, Mdslot mdslot)
  throws IOException {
    int disp = 0;
    byte[] buf = new byte[RECORDSIZE];
    byte[] bqualifier = mdslot.qualifier.getBytes();
    int qualSize = bqualifier.length;
    byte[] bfileName = mdslot.fileName.getBytes();
    int fileNameSize = bfileName.length;
    // The name is stored in serialized form and read back with CacheObjectInputStream.
    byte[] bobj = objectToByte(mdslot.name);
    int objSize = bobj.length;
    long mdOffset = recNum * RECORDSIZE;

    disp = charToByte(buf, disp, status);
    int ovPos = disp;	// position for overflow flag (if reqd)
    disp = charToByte(buf, disp, MD_LOCALNAME);

    disp = longToByte(buf, disp, mdslot.instNum, 3);
    disp = longToByte(buf, disp, mdslot.version);
    disp = longToByte(buf, disp, qualSize);
    disp = longToByte(buf, disp, objSize);
    disp = longToByte(buf, disp, fileNameSize);
    disp = longToByte(buf, disp, mdslot.timeToLive);
    disp = longToByte(buf, disp, mdslot.ttlInterval);
    disp = longToByte(buf, disp, mdslot.idleTime);
    // Only the state bits in this mask are persisted; the others are derived again when the record
    // is read.
    disp = longToByte(buf, disp, (mdslot.state & 
        (CacheInternal.OBJECT_DISTRIBUTE | CacheInternal.OBJECT_REPLY | CacheInternal.OBJECT_DISKABLE |
        CacheInternal.OBJECT_ORIGINAL | CacheInternal.OBJECT_SYNCUP | CacheInternal.OBJECT_SYNCDEF |
        CacheInternal.OBJECT_TTLDESTROY | CacheInternal.OBJECT_STREAM | CacheInternal.OBJECT_ALLOWNULL |
        CacheInternal.OBJECT_MEASURESIZE)));
    disp = longToByte(buf, disp, mdslot.objStatus.size);
    disp = longToByte(buf, disp, recNum);
    disp = byteToByte(buf, disp, bfileName);

   /*
    *  mdOffset is the offset in the file whose
    *  record we are writing. Size is the desired
    *  size of the metadata (the max 256).
    */
    mdFileHdl.seek(mdOffset);

    /*
     * If qualifier and name are large, write to an overflow file
     * and insert the pointer.
     */
    if ((qualSize + objSize)	> (RECORDSIZE - disp)) {
      byte[] ovBuf;
      long ovOff;
      int ovLen = qualSize + objSize; 
      // The flag overwrites the MD_LOCALNAME byte written earlier.
      charToByte(buf, ovPos, MD_USEOV);

      /*
       *  If the slot is already populated with an
       *  offset then we don't need to dump it. Otherwise, the
       *  overflow record is appended and we get the new
       *  offset.
       */
      if (status != MD_LOADING && mdslot.overFlow != (-1)) {
        ovOff = mdslot.overFlow;
      }
      else {
        ovBuf = new byte[ovLen];
        int ldisp = 0;
        ldisp = byteToByte(ovBuf, ldisp, bqualifier);
        ldisp = byteToByte(ovBuf, ldisp, bobj);

        if (ovFile == null)
          ovFile = bucketPath + File.separator + OVERFLOW;
        ovFileHdl = new RandomAccessFile(ovFile, "rw");
        // Appending at the current file length gives each overflow entry a new offset.
        ovOff = ovFileHdl.length();
        mdslot.overFlow = ovOff;

        ovFileHdl.seek(ovOff);

        /*
         * write the bytes at the ovOff
         */
        ovFileHdl.write(ovBuf);
      }
      disp = longToByte(buf, disp, ovOff);
    }
    else {
      disp = byteToByte(buf, disp, bqualifier);
      disp = byteToByte(buf, disp, bobj);
      // -1 marks the slot as having no overflow entry.
      mdslot.overFlow = -1;
    }

    mdFileHdl.write(buf);
  }

  /**
   * Generate a unique random file name in the object
   * directory and create the empty file.
   * @param extension String
   */
  private void generateName(String extension) {
    // Seeding with the clock means two calls within the same millisecond produce the same
    // sequence; the exists() loop covers any collision.
    Random rand = new Random(System.currentTimeMillis());
    File f;
    do {
      // Masking with 0x7fffffff drops the sign bit, so names are non-negative decimal numbers.
      int number = rand.nextInt()& 0x7fffffff;
      fileName = String.valueOf(number);
      if (extension!=null)
        fileName+=extension;

      f = new File(objectDir, fileName);
    }
    while(f.exists());

    try {
      // An empty placeholder file reserves the name. If its creation fails, the exception is only
      // printed and the name is still used.
      FileWriter fw = new FileWriter(f.getAbsolutePath());
      fw.close();
    }
    catch (java.io.IOException e) {
      (e).printStackTrace();
    }
  }

  /**
   *  Convert long to bytes using 6 bit (BASE) chunks
   *  written right to left over a fixed number of bytes.
   *  We put SP at the end and return the next byte
   *  position.
   *  @param buf byte buffer
   *  @param index int - buffer position
   *  @param value long - to convert
   *  @param length number of bytes for the value
   *  @return new the new position in buffer
   */
  static int longToByte(byte[] buf, int index, long value, int length) {
    // The value is zero-padded on the left to length digits, followed by one SP. For example, 69
    // with length 3 writes 0, 1, 5, 127 and returns index + 4. Digits beyond length are silently
    // dropped, and a negative value writes all zeros.
    int len = index + length;
    int i;
    for (i = len - 1; i >= index; i--) {
      if (value > 0) {
        buf[i] = (byte)(value & MASK);
        value >>= BASE;
      }
      else
        buf[i] = 0;
    }

    // The caller must leave room for length + 1 bytes.
    buf[len++] = SP;
    return len;
  }

  /**
   *  Find leading 0's and use for indent.
   */
  private int longToByte(byte[] buf, int disp, long num) {
    // The scan finds the highest non-zero digit. For 69, mask[1] matches, so 2 digits are written
    // (1, 5) followed by SP, and the method returns disp + 3. For 0, one digit 0 and SP are
    // written.
    int len = l2bMask.length;
    while(len > 0 && (num&l2bMask[--len]) == 0) { }
    int newDisp = disp + len+1;
    int p = ++newDisp;

    buf[--newDisp] = SP;
    do {
      buf[--newDisp] = (byte)(num & MASK);
      num >>= BASE;
    }
    while(num > 0);
    return p;
  }

  /**
   *  Convert object to byte array. Use CacheObjectOutputStream to
   *  re-direct output to our byte array then return it.
   */
  private byte[] objectToByte(Object o) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(0);
    CacheObjectOutputStream coos = new CacheObjectOutputStream(baos);
    coos.writeObject(o);
    return baos.toByteArray(); 
  }

  /**
   *  Add  char status char to the byte array and return
   *  next position.
   *  @param buf byte array to which to add char
   *  @param disp java.lang.Int - current byte array
   *  @param val char - to add at disp buf[] position
   */
  private int charToByte(byte[] buf, int disp, char val) {
    buf[disp++] = (byte)val;
    return disp;
  }

  /**
   *  Add  byte[] obj to the byte array and return
   *  next position.
   *  @param buf byte array to which to add array
   *  @param disp java.lang.Int - current byte array pos.
   *  @param obj byte[] - to add at disp buf[] position
   */
  private int byteToByte(byte[] buf, int disp, byte[] obj) {
    System.arraycopy(obj, 0, buf, disp, obj.length);
    disp += obj.length;
    return disp;
  }

  /**
   *  get the status and instance number only.
   */
  private char readStatus(int recNum) throws IOException {
    getRec(recNum);
    status = getNextChar();
    // The overflow-flag byte is skipped; only status and instance are needed.
    getNextChar();
    instNum = (int)getNextNum();
    return status;
  }

  /**
   *  This object is valid for use in the cache - 
   *  either free or invalid status means it isn't.
   */
  boolean isValid() {
    return (status != MD_INVALID && status != MD_FREE);
  }

  boolean isLoading() {return (status == MD_LOADING);}

  /**
   *  Log the exception and wrap it as a DiskCacheException.
   */
  static DiskCacheException diskExceptionHandler(Exception exp) {
    CacheInternal.exceptionLog("[Dsk] ", exp);

    DiskCacheException dexp = null;
    // An existing DiskCacheException is returned as is. It was still logged again just above.
    if (exp instanceof DiskCacheException)
      return (DiskCacheException)exp;
    else {
      dexp = new DiskCacheException(exp.toString(), exp);
      // The wrapper is marked as already logged, presumably so upper layers do not log it twice.
      dexp.setLogged();
      return dexp;
    }
  }

  /**
   *  Dump the cache file to the trace.
   */
  void dump(int bucket) {
    String str;

    if (idx != null) {
      CacheInternal.trace("<<< Bucket " + bucket + 
                                " Disk Index >>>");
      idx.dumpIndex();
    }

    if (!(str = dump()).equals(""))
      CacheInternal.trace("<<< Bucket " + bucket + 
                                " Disk metadata >>>" + str);
  }
  String dump() {
    StringBuffer sb = null;

    try {
      sb = new StringBuffer();

      if (!objectDir.exists())
        return "";

      /**
       *  We need to re-create the index so that the
       *  instance numbers are consistent with their
       *  index counterparts.
       */
      if (idx == null)
        idx = new DiskCacheIdx(bucketPath, IDX, buckNum);

      mdFileHdl = new RandomAccessFile(mdFile, "rw");

      // This is a sequential scan of the whole file, independent of the index. It uses bigBuf,
      // while getRec uses smallBuf.
      while (getNextRec()) {
        if (!readRecord()) continue;
        sb.append(toString());
      }

    }
    catch (Exception e) {}
    finally {
      mdClose();
      // Scan cursors are reset so the next dump starts from record 0.
      currRec = 0;
      recCount = 0;
      seekPtr = 0;
    }

    return sb.toString();
  }
  public String toString() {
     StringBuffer sb = new StringBuffer();
     sb.append("\n Qualifier=").append(qualifier)
                .append(" Name=").append(name)
                .append(" FileName=").append(fileName)
                .append(" Path=").append(path)
                .append(" Record Number=").append(mdRecNum)
                .append(" Instance Number=").append(instNum)
                .append(" TimeToLive=").append(timeToLive)
                .append(" FileSize=").append(fileSize)
                .append(" Size=").append(oSize)
                .append(" Status=").append(status)
                .append(" Storage Type=").append(storType);
     return sb.toString();
  }
  public static void main(String stuff[])
  throws Exception {
    // Usage: args[0] is the cache path and args[1] the bucket number; inspect mode avoids touching
    // in-memory buckets.
    int buck = Integer.parseInt(stuff[1]);
    DiskCache dc = new DiskCache(stuff[0], buck, true);
    System.err.println("dumping diskcache: " + dc.dump());
    if (dc.idx != null)
      dc.idx.printIndex();
  }
}
