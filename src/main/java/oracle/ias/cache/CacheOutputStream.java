package oracle.ias.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream of a stream object. The bytes stay in memory up to CacheInternal.streamBufSize
 * and then spill to the object's disk file. close() also writes in-memory bytes to the file, so
 * the disk copy is complete either way.
 */
class CacheOutputStream extends OutputStream {
  private File file;
  private FileOutputStream fos;
  private ByteArrayOutputStream buf = new ByteArrayOutputStream();
  private boolean isFile;
  private boolean closed;

  CacheOutputStream(File f, FileOutputStream fos) {
    this.file = f;
    this.fos = fos;
  }

  public void write(int b) throws IOException {
    // Routed through the array write so that the size limit also applies to single bytes.
    write(new byte[] {(byte) b}, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    // The spill check runs before the write, so the buffer never grows past streamBufSize. For
    // example, with a limit of 1000, 900 buffered and a 200-byte write, all 1100 bytes go to the
    // file.
    if (!isFile && buf.size() + len > CacheInternal.streamBufSize) {
      forceToDisk();
    }
    if (isFile) {
      fos.write(b, off, len);
    }
    else {
      buf.write(b, off, len);
    }
  }

  /**
   * Moves the buffered bytes to the file; the object is a file from then on.
   */
  void forceToDisk() throws IOException {
    if (isFile) return;
    // After close, the buffer has already been written, so it is not written again.
    if (!closed) {
      buf.writeTo(fos);
    }
    buf = null;
    isFile = true;
  }

  /**
   * @return the bytes while in memory, otherwise the file's absolute path
   */
  Object getObject() {
    // After close, an object still in memory returns its bytes here, while the file also holds
    // them.
    return isFile ? (Object) file.getAbsolutePath() : buf.toByteArray();
  }

  boolean isFile() {
    return isFile;
  }

  /**
   * @return the number of bytes held in memory, 0 once spilled to the file
   */
  long getSize() {
    return isFile ? 0 : buf.size();
  }

  public void close() throws IOException {
    // A second close does nothing.
    if (closed) return;
    closed = true;
    if (!isFile) {
      buf.writeTo(fos);
    }
    fos.close();
  }
}
