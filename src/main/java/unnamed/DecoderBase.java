/*
 * Runs a decoder on two threads that share one object, and run() tells them apart by comparing the
 * current thread with feedThread. One thread goes into flushOutput() and the other into
 * decodeStream(). Each thread ends under the object's lock. If shutdown asked for the stop, it
 * clears its stop flag; otherwise it drops its own Thread reference. It then wakes any waiters.
 * The ring of bufferCount slots is shared with a consumer that locks each slot's byte buffer while
 * it reads or frees that slot.
 */
package unnamed;

/**
 * Base of ImageFrameBuffer and PcmStreamer. The thread that the subclass's constructor starts runs
 * decodeStream(), which starts a second thread on this same object to run flushOutput(), feeding
 * the decoder from the reader. Ring slots hold a bufferFill of -1 when free, above 0 when ready.
 */
public abstract class DecoderBase implements Runnable {
  StreamBuffer reader;
  String decodeThreadName, feedThreadName;
  Thread decodeThread, feedThread;
  // Each stop flag stays set until its thread has seen it and cleared it.
  volatile boolean decoding, stopDecoding, stopFeeding;
  // 0 once the decoder has built its ring, or has ended
  volatile int decodeState;
  int bufferSize, byteRate, bufferCount, sequence;
  volatile int writeIndex;
  byte[] feedBuffer;
  byte byteBuffers[][];
  volatile int bufferFill[];
  long bufferTimes[];

  /**
   * The feed buffer holds all that the reader can hold, plus the given share of it for the bytes
   * a decoder keeps back, e.g. 0.5 of a 8192-byte reader gives 12288.
   */
  DecoderBase(StreamBuffer reader, double headroom, String name) {
    this.reader = reader;
    bufferSize = reader.buffer.length;
    feedBuffer = new byte[(int) ((1.0 + headroom) * bufferSize)];
    decodeThreadName = feedThreadName = name;
    // Eight slots unless a subclass changes it; consumers wrap their slot index at this count.
    bufferCount = 8;
    decoding = true; decodeState = 1;
  }

  abstract int decodeStream();

  abstract void flushOutput();

  public final void run() {
    if (Thread.currentThread() == feedThread) {
      flushOutput();
      synchronized (this) {
        // A thread that ended by itself is forgotten, so shutdown() does not wait for it.
        if (stopFeeding) { stopFeeding = false; notifyAll(); } else feedThread = null;
      }
      return;
    }
    // The returned slot is the one whose monitor is woken below, after decoding has been cleared,
    // so a consumer parked there rechecks and finds the stream over.
    int slot = decodeStream();
    synchronized (this) {
      // decoding drops inside the lock before notifyAll, so any waiter that rechecks sees it
      // false.
      decoding = false; decodeState = 0;
      if (stopDecoding) stopDecoding = false; else decodeThread = null;
      notifyAll();
    }
    if (null != byteBuffers) synchronized (byteBuffers[slot]) { byteBuffers[slot].notifyAll(); }
  }
}
