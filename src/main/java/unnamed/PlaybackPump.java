package unnamed;

import sun.audio.AudioPlayer;

/**
 * Copies decoded PCM buffers from the source ring into a pipe that the sun.audio player reads.
 * While muted is set, it writes the same number of 0xff bytes instead, so the playback position
 * keeps advancing.
 */
public final class PlaybackPump extends StreamThreadBase {
  private volatile CountingPipedInputStream input;
  private java.io.PipedOutputStream output;
  private byte[] silence;

  private int initialCount;
  private volatile boolean notifyPending;
  private int bytesWritten;

  private final int PIPE_SIZE = 4000;

  PlaybackPump() {
    notifyPending = true;
  }

  // 125 time units per byte taken by the audio player
  protected final long getPositionMicros() {
    CountingPipedInputStream counted = input;
    return (null == counted ? 0 : 125L * counted.count);
  }

  final void pause() {
    synchronized (this) {
      // Setting held parks run(). Closing the pipe makes a write in progress fail, and nulling
      // output the next one with NullPointerException, so run() retries that buffer later. Starting
      // the next pipe's counter at bytesWritten keeps the position from dropping back to zero.
      java.io.PipedOutputStream pipe = output;
      held = true; output = null; initialCount = bytesWritten;
      try { if (null != pipe) pipe.close(); } catch (java.io.IOException e) { }
      if (null != input) AudioPlayer.player.stop(input);
    }
  }

  final void flushBuffers() throws InterruptedException {
    synchronized (this) {
      synchronized (source) {
        for (;;) {
          // Wait until the decoder has allocated buffers. If decoding ends first, shut down
          // instead.
          if (null != source.pcmBuffers) break;
          if (!source.decoding) { release(); return; }
          source.wait();
        }
      }
      int count = source.pcmBuffers[0].length;
      // Sized from the first PCM buffer, so every later write of bufferLengths[state] bytes must
      // fit within it.
      silence = new byte[count];
      for (int i = 0; i < count; i++) silence[i] = (byte) 0xff;
      createPipe();
      held = false; notifyAll();
    }
  }

  final void resume() throws InterruptedException {
    synchronized (player.trackLock) {
      synchronized (this) {
        createPipe();
        // Holding trackLock until the wait below releases it means run() cannot send its
        // first-buffer notify before this thread is waiting.
        held = false; notifyPending = true; notifyAll();
      }
      // once run() has ended no buffer comes, so the waiters on trackLock go on now
      if (null == workerThread) player.trackLock.notifyAll(); else player.trackLock.wait();
    }
  }

  private void createPipe() {
    try { input = new CountingPipedInputStream(PIPE_SIZE, initialCount);
          output = new java.io.PipedOutputStream(input); } catch (java.io.IOException e) { }
    AudioPlayer.player.start(input);
  }

  public final void run() {
    try { while (!finished) {
            if (held) synchronized (this) { while (held && !finished) wait(); }
            synchronized (source.byteBuffers[state]) {
              if (0 < source.bufferFill[state]) {
                // The first filled buffer after resume wakes the thread waiting on
                // trackLock.
                if (notifyPending) {
                  synchronized (player.trackLock) { player.trackLock.notifyAll(); } notifyPending = false;
                }
                // The write blocks while the 4000-byte pipe is full, which paces this loop to the
                // audio player.
                java.io.PipedOutputStream pipe = output;
                try { if (muted) pipe.write(silence, 0, source.bufferLengths[state]);
                      else pipe.write(source.pcmBuffers[state], 0, source.bufferLengths[state]); }
                catch (NullPointerException e) { continue; }
                // a write that pause() cut short, its pipe no longer output, goes again to the next pipe
                catch (java.io.IOException e) { if (pipe != output) continue; break; }
                bytesWritten += source.bufferLengths[state];
                // -1 hands the slot back to the decoder, which waits on the same buffer object.
                source.bufferFill[state] = -1;
                source.byteBuffers[state].notify();
                if (source.bufferCount == ++state) state = 0;
                continue;
              }
              if (!source.decoding) break;
              // No filled buffer yet, so request more data and wait for this slot.
              player.requestRefresh();
              source.byteBuffers[state].wait();
            }
          }
    } catch (InterruptedException e) { }
    synchronized (this) {
      // release() set finished and is waiting. Clearing it acknowledges the stop. Otherwise the
      // loop ended by itself and must clean up.
      if (finished) { finished = false; notifyAll(); }
      else { workerThread = null; release(); } }
    // wakes a resume() whose first buffer will not come
    synchronized (player.trackLock) { player.trackLock.notifyAll(); }
  }

  /**
   * Closing the streams makes a blocked write fail and end run(). The loop below waits for run()
   * to clear finished, then joins.
   */
  final void release() {
    synchronized (this) {
      finished = true;
      if (null != output) {
        try { if (output != null) output.close(); } catch (Exception e) { }
        output = null;
      }
      if (null != input) {
        try { input.close(); } catch (Exception e) { }
        input = null;
      }
      if (null != workerThread && workerThread.isAlive()) {
        notifyAll(); int i = state;
        synchronized (source.byteBuffers[i]) { source.byteBuffers[i].notifyAll(); }
        while (finished)
          try { wait(); } catch (InterruptedException e) { }
        if (null != workerThread)
          try { workerThread.join(); } catch (InterruptedException e) { }
      }
      workerThread = null; ended = true; notifyAll();
    }
  }
}
