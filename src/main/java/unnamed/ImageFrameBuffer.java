package unnamed;

import java.awt.Image;
import java.awt.image.MemoryImageSource;

import codec.VideoDecoder;
import codec.YuvConverter;
import unnamed.StringTable;

/**
 * Decodes the video stream into a ring of bufferCount images. A bufferFill of -1 means free, and a
 * value above 0 means ready to show.
 */
public final class ImageFrameBuffer extends DecoderBase {
  private int[] pixelBuffers[];
  private boolean firstFrame;
  private vxmPlayer player;

  private VideoDecoder streamer;

  private byte[] monitor;
  private volatile int readOffset;
  private volatile int writeOffset;
  private int frameWidth, frameHeight;
  private int strideWidth, strideHeight;

  volatile long framePeriodNanos;

  Image[] images;
  MemoryImageSource sources[];

  ImageFrameBuffer(vxmPlayer player, double frameRate) {
    super(player.videoBufferSize, 0.5, StringTable.get(379));
    this.player = player;
    frameWidth = this.player.videoWidth; frameHeight = this.player.videoHeight;
    // Round up to a multiple of 16, e.g. 100 -> 112.
    strideWidth = (frameWidth + 15) >> 4 << 4;
    strideHeight = (frameHeight + 15) >> 4 << 4;
    monitor = new byte[1]; streamer = new VideoDecoder(monitor); firstFrame = true;
    // e.g. 25 frames per second gives 1000000 / 25 = 40000 per frame.
    framePeriodNanos = (long) (1000000 / frameRate);
    pixelBuffers = new int[bufferCount][];
    byteBuffers = new byte[bufferCount][];
    bufferFill = new int[bufferCount];
    bufferTimes = new long[bufferCount];
    images = new Image[bufferCount];
    sources = new MemoryImageSource[bufferCount];
    for (int i = 0; i < bufferCount; i++) {
      bufferFill[i] = -1; byteBuffers[i] = new byte[1];
      if (vxmPlayer.isWindows) {
        pixelBuffers[i] = new int[frameWidth * frameHeight];
        sources[i] = new MemoryImageSource(frameWidth, frameHeight, pixelBuffers[i], 0, strideWidth);
        // With animation and full-buffer updates, each newPixels() call resends the whole frame.
        sources[i].setAnimated(true); sources[i].setFullBufferUpdates(true); images[i] = this.player.createImage(sources[i]);
      } else {
        images[i] = FrameBufferSink.create(frameWidth, frameHeight, this.player.volume);
        pixelBuffers[i] = FrameBufferSink.pixelsOf(images[i]);
      }
    }
    // The last slot starts as "shown", not free. The sync thread frees it on its first advance,
    // because its prevIndex starts there.
    bufferFill[bufferCount - 1] = 0;
    renderThread = new Thread(this, renderThreadName); renderThread.start();
  }

  final void fillBuffer() {
    try { synchronized (monitor) {
            for (;;) {
              // Sleep until the decoder asks for data, unless stopping.
              if (!stopped && !streamer.needsData) { monitor.wait(); continue; }
              writeOffset = streamer.available + streamer.start - streamer.position;
              // keep up to four bytes in front of the unread data
              int bytesToCopy = 4;
              while (0 > (streamer.position - bytesToCopy)) --bytesToCopy;
              // Moves the unread bytes, plus up to four bytes before them, to the start of
              // byteBuf. Decoding then resumes at offset 4.
              System.arraycopy(byteBuf, streamer.position - bytesToCopy, byteBuf, 0, bytesToCopy + writeOffset);
              streamer.start = streamer.position = (readOffset = 4);
              streamer.available = writeOffset;
              if (stopped) return;
              for (;;) {
                synchronized (reader.buffer) {
                  if (0 < reader.bytesAvailable) {
                    // New bytes go after the bytes already kept. Zeroing bytesAvailable and
                    // notifying lets the reader refill.
                    System.arraycopy(reader.buffer, 0, byteBuf, 4 + writeOffset, reader.bytesAvailable);
                    writeOffset += reader.bytesAvailable; streamer.available = writeOffset;
                    reader.bytesAvailable = 0; reader.buffer.notifyAll();
                    streamer.needsData = false; monitor.notify(); break;
                  }
                  if (reader.error || reader.eof) {
                    // On reader error or end of stream, the decoder is deactivated so
                    // produceFrames ends.
                    streamer.active = (streamer.needsData = false); monitor.notify(); return;
                  }
                  reader.buffer.wait();
                }
              }
            }
          }
    } catch (Exception e) { }
  }

  /**
   * Decodes frames into free ring slots, blocking while none is free. Returns the slot where it
   * stopped.
   */
  final int produceFrames() {
    try { decodeThread = new Thread(this, decodeThreadName);
          decodeThread.start();
          int frameIndex = 0;
          while (!stopped && streamer.active) {
            int state;
            if (firstFrame) {
              if (streamer.readHeader(byteBuf, readOffset, writeOffset)) streamer.initDecoder();
              readOffset += streamer.consumed(); writeOffset -= streamer.consumed();
              firstFrame = false;
            }
            if (0 != (state = streamer.decodeFrame(byteBuf, readOffset, writeOffset))
                && 5 != state) break;
            int consumed = streamer.consumed();
            readOffset += consumed; writeOffset -= consumed; ++frameIndex;
            for (;;) {
              if (stopped) break;
              synchronized (byteBuffers[writeIndex]) {
                if (-1 == bufferFill[writeIndex]) {
                  YuvConverter.copyPixels(streamer.frame.Y, streamer.frame.V, streamer.frame.U, pixelBuffers[writeIndex], strideWidth, frameWidth, frameHeight, player.volume);
                  // frameIndex starts at 1, so a stored value always reads as "ready".
                  bufferFill[writeIndex] = frameIndex;
                  // e.g. the third frame (counter 2) at 40000 per frame gets time 80000.
                  bufferTimes[writeIndex] = frameCounter++ * framePeriodNanos;
                  byteBuffers[writeIndex].notify();
                  if (bufferCount == ++writeIndex) writeIndex = 0; break;
                }
                byteBuffers[writeIndex].wait();
              }
            }
          }
    } catch (Exception e) { }
    return writeIndex;
  }

  final float getFillLevel() { synchronized (reader.buffer) {
                                 // e.g. (3000 + 1000) / 8000 = 0.5.
                                 return (float) (reader.bytesAvailable + writeOffset) / bufferSize; } }

  /**
   * Wakes every wait used by the worker threads. It then waits for each thread to clear its flag
   * before joining it.
   */
  final void shutdown() {
    synchronized (this) {
      closing = true; stopped = true;
      synchronized (monitor) { monitor.notifyAll(); }
      synchronized (reader.buffer) { reader.buffer.notifyAll(); }
      int i = writeIndex;
      synchronized (byteBuffers[i]) { byteBuffers[i].notifyAll(); }
      if (null != decodeThread && decodeThread.isAlive()) {
        while (closing)
          try { wait(); } catch (InterruptedException e) { }
        try { decodeThread.join(); } catch (InterruptedException e) { }
      }
      decodeThread = null;
      if (null != renderThread && renderThread.isAlive()) {
        while (stopped)
          try { wait(); } catch (InterruptedException e) { }
        try { renderThread.join(); } catch (InterruptedException e) { }
      }
      renderThread = null; notifyAll();
    }
  }
}
