/*
 * A piped input stream whose volatile count adds up every byte handed to readers, starting from a
 * caller-given value, with a caller-sized pipe buffer.
 */
package unnamed;

class CountingPipedInputStream extends java.io.PipedInputStream {
  public volatile int count;
  private boolean reading = true;

  public CountingPipedInputStream(int size, int initialCount) {
    // Replacing the inherited buffer sets the pipe's capacity to size bytes.
    buffer = new byte[size]; count = initialCount;
  }

  public final synchronized int read() throws java.io.IOException {
    int c = super.read();
    // not counted while read(byte[], int, int) calls this for its first byte
    if (reading && 0 <= c) ++count;
    return c;
  }

  public final synchronized int read(byte userBuffer[], int offset, int length)
          throws java.io.IOException {
    int bytesRead;
    reading = false; bytesRead = super.read(userBuffer, offset, length); reading = true;
    // Only positive results are added, so end of stream (-1) and zero-length reads leave count
    // unchanged.
    if (0 < bytesRead) count += bytesRead; return bytesRead;
  }
}
