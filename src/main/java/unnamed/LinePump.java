package unnamed;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Backend 1: writes decoded PCM buffers from the source ring, 16-bit signed little-endian mono at
 * 8000 Hz, to a Java Sound line. While muted is set, it writes the same number of zero bytes
 * instead, so the line position keeps advancing. Its life cycle mirrors PlaybackPump's.
 */
final class LinePump extends StreamThreadBase {
  /**
   * Two bytes a frame, so the line takes 16000 bytes a second.
   */
  private final AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
  private final SourceDataLine line;
  private byte[] silence;
  /**
   * Set on resume so that the next buffer written wakes the trackLock waiters, once.
   */
  private volatile boolean notifyPending = true;

  LinePump() throws Exception {
    line = AudioSystem.getSourceDataLine(format);
  }

  // 125 time units per frame played, as PlaybackPump counts a byte of 8 kHz mu-law
  protected final long getPositionMicros() {
    return 125L * line.getLongFramePosition();
  }

  final void pause() {
    synchronized (this) {
      // Setting held parks run(); the stopped line holds its position.
      held = true; line.stop();
    }
  }

  final void flushBuffers() throws InterruptedException {
    synchronized (this) {
      synchronized (source) {
        for (;;) {
          // pcmBuffers stays null until the decoder builds its ring; if decoding ends first, no
          // ring will come, so the pump is released instead.
          if (null != source.pcmBuffers) break;
          if (!source.decoding) { release(); return; }
          source.wait();
        }
      }
      // The same length as a ring buffer, so a muted write uses the same count as a real one.
      silence = new byte[source.pcmBuffers[0].length];
      // A line buffer of 8000 bytes is half a second at 16000 bytes a second; if the line cannot
      // open, the pump is released.
      try { line.open(format, 8000); } catch (Exception e) { release(); return; }
      line.start();
      held = false; notifyAll();
    }
  }

  final void resume() throws InterruptedException {
    synchronized (player.trackLock) {
      synchronized (this) {
        line.start();
        held = false; notifyPending = true; notifyAll();
      }
      // once run() has ended no buffer comes, so the waiters on trackLock go on now
      if (null == workerThread) player.trackLock.notifyAll(); else player.trackLock.wait();
    }
  }

  public final void run() {
    try { while (!finished) {
            // Checked outside the lock so the unheld case takes no monitor; the inner loop
            // rechecks under the lock.
            if (held) synchronized (this) { while (held && !finished) wait(); }
            // Holding the slot's monitor while writing keeps the decoder from refilling this slot
            // until it is freed here.
            synchronized (source.byteBuffers[state]) {
              if (0 < source.bufferFill[state]) {
                if (notifyPending) {
                  synchronized (player.trackLock) { player.trackLock.notifyAll(); } notifyPending = false;
                }
                // The write blocks while the line's buffer is full, which paces this loop.
                line.write(muted ? silence : source.pcmBuffers[state], 0, source.bufferLengths[state]);
                // release() may close the line during the write; the slot is then left as it is.
                if (finished) break;
                // -1 marks the slot free, and notify wakes the decoder waiting to refill it; state
                // then wraps, e.g. from 7 to 0 with eight slots.
                source.bufferFill[state] = -1;
                source.byteBuffers[state].notify();
                if (source.bufferCount == ++state) state = 0;
                continue;
              }
              // An empty slot after decoding has ended means there is nothing more to play.
              if (!source.decoding) break;
              player.requestRefresh();
              source.byteBuffers[state].wait();
            }
          }
    } catch (Exception e) { }
    // If release() set finished, clearing it here acknowledges and wakes release(); otherwise
    // run() ended by itself and releases the line.
    synchronized (this) {
      if (finished) { finished = false; notifyAll(); }
      else { workerThread = null; release(); } }
    // Waiters on trackLock are woken either way, so none stays blocked on a pump that has ended.
    synchronized (player.trackLock) { player.trackLock.notifyAll(); }
  }

  /**
   * Closing the line makes a blocked write return and end run().
   */
  final void release() {
    synchronized (this) {
      finished = true;
      line.close();
      // Only a live worker needs waking: a held wait through this monitor, a parked slot wait
      // through that slot's monitor.
      if (null != workerThread && workerThread.isAlive()) {
        notifyAll(); int i = state;
        if (null != source.byteBuffers)
          synchronized (source.byteBuffers[i]) { source.byteBuffers[i].notifyAll(); }
        // run() clears finished as it leaves, which ends this wait; interrupts are ignored so the
        // handshake completes.
        while (finished)
          try { wait(); } catch (InterruptedException e) { }
        try { workerThread.join(); } catch (InterruptedException e) { }
      }
      workerThread = null; ended = true; notifyAll();
    }
  }
}
