/*
 * Shows decoded frames from the player's ImageFrameBuffer on its canvas sink at the right moments.
 * run may first show an opening frame or backBuffer, then sets ready and loops. Each pass it waits
 * on trackLock while held, waits for the current slot to fill, then times the frame. When backend
 * is positive, timing follows the audio stream's position and frames far behind are skipped;
 * otherwise Pacer keeps a fixed frame delay. Showing a frame frees the slot shown before it, so
 * the decoder never overwrites the image on screen. release stops and joins the worker.
 */
package unnamed;

import unnamed.StringTable;

public final
class PlaybackSyncThread extends PlaybackWorker {
  private static String threadName = StringTable.get(318);

  volatile long lastTimestamp;
  private ImageFrameBuffer frames;
  private Pacer pacer;
  private long leadTicks;
  private int threshold;
  private FrameBufferSink sink;
  private int frameCount, prevIndex;
  private vxmPlayer player;
  volatile boolean ready;

  PlaybackSyncThread(vxmPlayer player) {
    frames = player.frameBuffer; frameCount = frames.bufferCount;
    prevIndex = frameCount - 1; sink = player.canvas;
    // The threshold is at least 100000 and at least 2000 times frameDelay. For example, frameDelay
    // 40 gives 80000, so the threshold stays 100000 and leadTicks becomes 40000.
    threshold = 100000; leadTicks = (long) (2000 * player.frameDelay);
    if (threshold < leadTicks) threshold = (int) leadTicks;
    leadTicks >>= 1; pacer = new Pacer(); this.player = player;
    workerThread = new Thread(this, threadName);
    workerThread.start();
  }

  private int getDelay() {
    // A positive result means the video is behind the audio, e.g. position 500000 against a stamp
    // of 420000 gives 80000.
    return (int) (player.streamThread.getPositionMicros() - frames.bufferTimes[state]);
  }

  final void pause() {
    // Only the flag is set; run notices it at the top of its next pass.
    synchronized (this) { held = true; }
  }

  private void waitFrames(long delay) throws InterruptedException {
    // round to the nearest whole frame
    int frames = (int) (delay / this.frames.framePeriodMicros);
    // For example, with a period of 40000, a delay of 100000 gives 2 frames, because the 20000
    // remainder is not over half, while 105000 gives 3.
    if (delay % this.frames.framePeriodMicros > this.frames.framePeriodMicros >> 1) ++frames;
    while (0 < frames && !finished) {
      synchronized (this.frames.byteBuffers[state]) {
        for (;;) {
          if (0 < this.frames.bufferFill[state]) {
            // Skipped frames are freed without being shown.
            advanceFrame(); --frames; break;
          }
          if (!this.frames.decoding) return;
          player.requestRefresh(); this.frames.byteBuffers[state].wait();
          if (finished || -1 != this.frames.bufferFill[state]) break;
        }
      }
    }
  }

  final void flushBuffers() throws InterruptedException {
    while (!ready) Thread.sleep(20);
    resume();
  }

  final void resume() {
    held = false;
  }

  private void advanceFrame() {
    lastTimestamp = frames.bufferTimes[state];
    synchronized (frames.byteBuffers[prevIndex]) {
      // Freeing the old slot and notifying wakes a decoder waiting for it. The slot just shown
      // becomes prevIndex and stays owned until the next advance.
      frames.bufferFill[prevIndex] = -1;
      frames.byteBuffers[prevIndex].notify();
    }
    prevIndex = state;
    if (frameCount == ++state) state = 0;
  }

  private void presentFrame() {
    // Pushes the slot's pixel array to its image before showing it.
    if (vxmPlayer.systemPropertyMatch) frames.sources[state].newPixels();
    sink.show(frames.images[state]);
    advanceFrame();
  }

  public final void run() {
    boolean syncOnAudio = 0 < vxmPlayer.backend;
    try { if (this.player.loop || this.player.firstPlay) {
            if (null == this.player.backBuffer) {
              // Only a repeat play without a pending resume shows the first decoded frame early.
              // The wait polls in 15 ms steps so finished and decoding are rechecked.
              if (!this.player.firstPlay && !this.player.resumeAfterPause)
                synchronized (frames.byteBuffers[state]) {
                  while (!finished && 0 >= frames.bufferFill[state] && frames.decoding)
                    frames.byteBuffers[state].wait(15);
                  if (0 < frames.bufferFill[state]) {
                    if (vxmPlayer.systemPropertyMatch) frames.sources[state].newPixels();
                    sink.show(frames.images[state]);
                  }
                }
            } else {
              sink.show(this.player.backBuffer);
              if (this.player.playMode == 1)
                Thread.sleep(2000);
            }
          }
          // Lets flushBuffers return.
          ready = true;
          pacer.init(this.player.frameDelay);
      fillBuffer:
          while (!finished) {
            if (held) {
              pacer.reset();
              synchronized (this.player.trackLock) {
                while (!finished && held) this.player.trackLock.wait();
                this.player.firstPlay = false;
              }
              pacer.init(this.player.frameDelay);
            }
            synchronized (frames.byteBuffers[state]) {
              for (;;) {
                if (0 < frames.bufferFill[state]) {
                  if (syncOnAudio) {
                    int delay = getDelay();
                    // A small lag is absorbed by the pacer. A large one skips whole frames, e.g.
                    // 250000 at a 40000 period skips 6.
                    if (delay < threshold)
                    { pacer.waitAdjusted(-delay); presentFrame(); }
                    else waitFrames(delay);
                  }
                  else
                  { pacer.waitUntilDeadline(); presentFrame(); }
                  break;
                }
                // Decoding has ended and this slot is still empty, so the optional front buffer is
                // shown and playback ends.
                if (!frames.decoding) {
                  if (null != this.player.frontBuffer) {
                    sink.show(this.player.frontBuffer);
                    if (this.player.loop || this.player.resumeAfterPause)
                      Thread.sleep(2000);
                  }
                  break fillBuffer;
                }
                player.requestRefresh();
                frames.byteBuffers[state].wait();
                // Leaving after a wake sends control back to the outer loop, which rechecks held
                // and finished.
                if (finished || -1 != frames.bufferFill[state]) break;
              }
            }
          }
    } catch (Exception e) { }
    synchronized (this) {
      // If finished is set, release is waiting and is told the thread is done. If not, run ended
      // by itself and calls release to clean up.
      if (finished) { finished = false; notify(); }
      else { workerThread = null; release(); }
    }
  }

  final void release() {
    synchronized (this) {
      finished = true;
      int i = state;
      // Wakes run wherever it may be waiting, so it sees finished.
      synchronized (frames.byteBuffers[i]) { frames.byteBuffers[i].notifyAll(); }
      synchronized (player.trackLock) { player.trackLock.notifyAll(); }
      pacer.reset();
      if (null != workerThread && workerThread.isAlive()) {
        while (finished)
          try { wait(); } catch (InterruptedException e) { }
        try { workerThread.join(); } catch (InterruptedException e) { }
      }
      workerThread = null; ended = true; notifyAll();
    }
  }
}
