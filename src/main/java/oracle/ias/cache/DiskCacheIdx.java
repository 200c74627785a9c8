package oracle.ias.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The index of a bucket's disk metadata file. It holds one header per
 * metadata record: the record's instance number, or 0 for a free record.
 * Every process sharing the bucket writes a new instance number whenever
 * it changes a record, so comparing the file with the copy last seen tells
 * which records were changed by others. The file is accessed under the
 * bucket's FileLock.
 */
class DiskCacheIdx {

    /**
     * Each header is a big-endian int, the byte order writeInt uses and load decodes.
     */
    private static final int HDRSIZE = 4;          // bytes per header
    /**
     * The instance number wraps back to 1 after this value.
     */
    private static final int MAXINST = 262143;     // 3 six-bit digits

    private String idxFile;
    private int bucket;
    private RandomAccessFile hdl;
    /**
     * Headers missing from an array count as 0, meaning free.
     */
    private int[] seen = new int[0];   // headers last seen
    private int[] cur;                 // headers last read from the file

    /**
     * @param bucketPath the bucket directory
     * @param fileName name of the index file in it
     * @param bucket the bucket number
     */
    DiskCacheIdx(String bucketPath, String fileName, int bucket) {
        idxFile = bucketPath + File.separator + fileName;
        this.bucket = bucket;
    }

    private RandomAccessFile file() throws IOException {
        if (hdl == null) {
            hdl = new RandomAccessFile(idxFile, "rw");
        }
        return hdl;
    }

    /** reads all headers from the file */
    private void load() throws IOException {
        // A missing, unopened file reads as empty, so reading never creates the file.
        if (hdl == null && !new File(idxFile).exists()) {
            cur = new int[0];
            return;
        }
        RandomAccessFile f = file();
        // A partial trailing header is ignored; for example, a 10-byte file holds 2 records.
        int n = (int) (f.length() / HDRSIZE);
        byte[] b = new byte[n * HDRSIZE];
        f.seek(0);
        f.readFully(b);
        cur = new int[n];
        for (int i = 0, p = 0; i < n; i++, p += HDRSIZE) {
            cur[i] = ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) |
                ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
        }
    }

    private int[] current() throws IOException {
        if (cur == null) {
            load();
        }
        return cur;
    }

    private static int get(int[] a, int i) {
        return (i < a.length) ? a[i] : 0;
    }

    private static int[] set(int[] a, int i, int v) {
        if (i >= a.length) {
            int[] n = new int[Math.max(i + 1, a.length * 2)];
            System.arraycopy(a, 0, n, 0, a.length);
            a = n;
        }
        a[i] = v;
        return a;
    }

    /** Reads the file again; true if it differs from the copy last seen. */
    boolean updateNeeded() throws IOException {
        load();
        // The scan covers the longer of the two arrays. A trailing 0 in one array and no entry in
        // the other count as equal.
        for (int i = Math.max(cur.length, seen.length) - 1; i >= 0; i--) {
            if (get(cur, i) != get(seen, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first record at or after from whose header changed since
     * it was last seen, and marks it seen; a negative value if there is none.
     */
    int findNextUpdate(int from) throws IOException {
        // This uses the headers last read, so call updateNeeded first to see new changes.
        int[] c = current();
        for (int i = from; i < c.length; i++) {
            if (c[i] != get(seen, i)) {
                // Marked as seen, so the next call from i + 1 moves on to the following change.
                seen = set(seen, i, c[i]);
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first free record at or after from; records past the end
     * of the index are free.
     */
    int findFree(int from) throws IOException {
        int[] c = current();
        for (int i = from; i < c.length; i++) {
            if (c[i] == 0) {
                return i;
            }
        }
        // With 5 records and from 8, the result is 8.
        return Math.max(from, c.length);
    }

    /** number of records in the index */
    int length() throws IOException {
        return current().length;
    }

    /** the instance number following inst, within 1..262143 */
    int incrInst(int inst) {
        // 0 is skipped because it marks a free record. For example, 262143 gives 1 and 7 gives 8.
        return (inst >= MAXINST || inst < 0) ? 1 : inst + 1;
    }

    /** Writes the header of a record; 0 marks the record free. */
    void writeHeader(int rec, int inst) throws IOException {
        RandomAccessFile f = file();
        long len = f.length() / HDRSIZE;
        f.seek(len * HDRSIZE);
        // Zero headers pad the gap up to rec, so skipped records read as free. For example, with 3
        // headers and rec 6, zeros go at 3, 4 and 5.
        for (long i = len; i < rec; i++) {
            f.writeInt(0);
        }
        f.seek((long) rec * HDRSIZE);
        f.writeInt(inst);
        int[] c = current();
        if (rec >= c.length) {
            int[] n = new int[rec + 1];
            System.arraycopy(c, 0, n, 0, c.length);
            c = n;
        }
        c[rec] = inst;
        cur = c;
        // Our own write is marked seen, so it is not reported as a change by another process.
        seen = set(seen, rec, inst);
    }

    /** Closes the file; the next call opens it again. */
    void close() throws IOException {
        if (hdl != null) {
            hdl.close();
            hdl = null;
        }
    }

    /** writes the headers last seen to the trace */
    void dumpIndex() {
        // Falls back to the seen headers when the file has not been read.
        CacheInternal.trace(toString(cur != null ? cur : seen));
    }

    /** prints the index file */
    void printIndex() throws IOException {
        load();
        // The handle is closed after reading; the next access opens it again.
        close();
        System.err.println(toString(cur));
    }

    private String toString(int[] a) {
        StringBuffer sb = new StringBuffer("index of bucket " + bucket +
            ", " + idxFile + ":");
        for (int i = 0; i < a.length; i++) {
            sb.append("\n rec=").append(i).append(" inst=").append(a[i]);
        }
        return sb.toString();
    }
}
