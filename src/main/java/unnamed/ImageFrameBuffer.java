/*
 * Decodes a video track into a ring of bufferCount image slots, using two threads. The feed thread
 * runs flushOutput, which compacts unread bytes in feedBuffer and appends whatever the reader has
 * delivered. The decode thread runs decodeStream, which starts the feed thread, decodes frames
 * from feedBuffer and converts each one into the next free slot with a timestamp. A slot is free
 * at bufferFill -1 and filled when positive, and each slot's byteBuffers entry is the lock its
 * producer and consumers wait on. shutdown raises both stop flags, wakes every wait and joins both
 * threads.
 */
package unnamed;

import java.awt.Image;
import java.awt.image.MemoryImageSource;

import codec.VideoDecoder;
import codec.YuvConverter;
import unnamed.StringTable;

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

  volatile long framePeriodMicros;

  Image[] images;
  MemoryImageSource sources[];

  ImageFrameBuffer(vxmPlayer player, double frameRate) {
    super(player.videoTrack, 0.5, StringTable.get(379));
    this.player = player;
    frameWidth = this.player.width; frameHeight = this.player.height;
    // Rounds up to a multiple of 16, e.g. width 100 gives (115 >> 4) << 4 = 112. This is the row
    // stride passed to the pixel converter.
    strideWidth = (frameWidth + 15) >> 4 << 4;
    strideHeight = (frameHeight + 15) >> 4 << 4;
    // monitor is handed to the decoder and is also the lock that flushOutput waits on.
    monitor = new byte[1]; streamer = new VideoDecoder(monitor); firstFrame = true;
    // The division is done in double and then truncated, e.g. 30 fps gives 33333 microseconds.
    framePeriodMicros = (long) (1000000 / frameRate);
    pixelBuffers = new int[bufferCount][];
    byteBuffers = new byte[bufferCount][];
    bufferFill = new int[bufferCount];
    bufferTimes = new long[bufferCount];
    images = new Image[bufferCount];
    sources = new MemoryImageSource[bufferCount];
    for (int i = 0; i < bufferCount; i++) {
      bufferFill[i] = -1; byteBuffers[i] = new byte[1];
      // When systemPropertyMatch is set, each slot's image is fed from its own int array through
      // an animated MemoryImageSource. Otherwise the image comes from FrameBufferSink and the
      // conversion writes straight into its pixels.
      if (vxmPlayer.systemPropertyMatch) {
        pixelBuffers[i] = new int[frameWidth * frameHeight];
        sources[i] = new MemoryImageSource(frameWidth, frameHeight, pixelBuffers[i], 0, frameWidth);
        sources[i].setAnimated(true); sources[i].setFullBufferUpdates(true); images[i] = this.player.createImage(sources[i]);
      } else {
        images[i] = FrameBufferSink.create(frameWidth, frameHeight, this.player.opacity);
        pixelBuffers[i] = FrameBufferSink.pixelsOf(images[i]);
      }
    }
    // The last slot is marked neither free nor filled. PlaybackSyncThread starts with this slot as
    // its previously shown frame and frees it on its first advance, so the decoder fills the other
    // slots first.
    bufferFill[bufferCount - 1] = 0;
    // The thread starts only after every array above exists, because it uses them at once.
    decodeThread = new Thread(this, decodeThreadName); decodeThread.start();
  }

  final void flushOutput() {
    try { synchronized (monitor) {
            for (;;) {
              if (!stopFeeding && !streamer.needsData) { monitor.wait(); continue; }
              // This is the count of unread bytes, e.g. start 4, available 100 and position 64
              // leave 40.
              writeOffset = streamer.available + streamer.start - streamer.position;
              // keep up to four bytes in front of the unread data
              int bytesToCopy = 4;
              while (0 > (streamer.position - bytesToCopy)) --bytesToCopy;
              // Moves the unread bytes, plus up to four bytes before them, to the start of
              // feedBuffer. Decoding then resumes at offset 4.
              System.arraycopy(feedBuffer, streamer.position - bytesToCopy, feedBuffer, 0, bytesToCopy + writeOffset);
              streamer.start = streamer.position = (readOffset = 4);
              streamer.available = writeOffset;
              // On stop the decoder is deactivated too, so a later call for data cannot wait for it.
              if (stopFeeding) { streamer.active = false; monitor.notify(); return; }
              // This loop runs while the feed thread still holds monitor, so the decode side
              // cannot touch feedBuffer during the copy.
              for (;;) {
                synchronized (reader.buffer) {
                  if (0 < reader.available) {
                    // New bytes go after the bytes already kept. Zeroing available and
                    // notifying lets the reader refill.
                    System.arraycopy(reader.buffer, 0, feedBuffer, 4 + writeOffset, reader.available);
                    writeOffset += reader.available; streamer.available = writeOffset;
                    reader.available = 0; reader.buffer.notifyAll();
                    streamer.needsData = false; monitor.notify(); break;
                  }
                  if (reader.error || reader.eof || stopFeeding) {
                    // On reader error, end of stream or stop, the decoder is deactivated so
                    // decodeStream ends.
                    streamer.active = (streamer.needsData = false); monitor.notify(); return;
                  }
                  reader.buffer.wait();
                }
              }
            }
          }
    } catch (Exception e) { }
  }

  final int decodeStream() {
    // The feed thread exists only once decoding has begun.
    try { feedThread = new Thread(this, feedThreadName);
          feedThread.start();
          int frameIndex = 0;
          while (!stopDecoding && streamer.active) {
            int state;
            if (firstFrame) {
              // The header is read only on the first pass, and initDecoder runs only when
              // readHeader succeeds. Whatever it consumed is skipped either way.
              if (streamer.readHeader(feedBuffer, readOffset, writeOffset)) streamer.initDecoder();
              readOffset += streamer.consumed(); writeOffset -= streamer.consumed();
              firstFrame = false;
            }
            // Any state other than 0 or 5 ends decoding.
            if (0 != (state = streamer.decodeFrame(feedBuffer, readOffset, writeOffset))
                && 5 != state) break;
            int consumed = streamer.consumed();
            readOffset += consumed; writeOffset -= consumed; ++frameIndex;
            for (;;) {
              if (stopDecoding) break;
              synchronized (byteBuffers[writeIndex]) {
                if (-1 == bufferFill[writeIndex]) {
                  YuvConverter.copyPixels(streamer.frame.Y, streamer.frame.V, streamer.frame.U, pixelBuffers[writeIndex], strideWidth, frameWidth, frameHeight, player.opacity);
                  // frameIndex counts from 1, so a filled slot is always positive, which is what
                  // the consumers test for.
                  bufferFill[writeIndex] = frameIndex;
                  // For example, sequence 3 at a 40000 microsecond period stamps 120000.
                  bufferTimes[writeIndex] = sequence++ * framePeriodMicros;
                  byteBuffers[writeIndex].notify();
                  if (bufferCount == ++writeIndex) writeIndex = 0; break;
                }
                // the stop flag is checked again under the slot's lock, so shutdown's wake-up is not lost
                if (!stopDecoding) byteBuffers[writeIndex].wait();
              }
            }
          }
    } catch (Exception e) { }
    // This is the slot the next frame would have gone to.
    return writeIndex;
  }

  final float getFillLevel() { synchronized (reader.buffer) {
                                 // This is the bytes waiting in the reader plus the bytes unread
                                 // in feedBuffer, as a fraction of bufferSize, e.g. (30000 +
                                 // 20000) / 100000 = 0.5.
                                 return (float) (reader.available + writeOffset) / bufferSize; } }

  final void shutdown() {
    synchronized (this) {
      stopFeeding = true; stopDecoding = true;
      // the feed thread holds the monitor while it waits for the reader, so that wait goes first
      synchronized (reader.buffer) { reader.buffer.notifyAll(); }
      synchronized (monitor) { monitor.notifyAll(); }
      // The decode thread can only be waiting on the slot at writeIndex, so that slot's lock is
      // notified.
      int i = writeIndex;
      synchronized (byteBuffers[i]) { byteBuffers[i].notifyAll(); }
      if (null != feedThread && feedThread.isAlive()) {
        // Waits on this object until stopFeeding is cleared and this object is notified, then
        // joins the thread.
        while (stopFeeding)
          try { wait(); } catch (InterruptedException e) { }
        try { feedThread.join(); } catch (InterruptedException e) { }
      }
      feedThread = null;
      if (null != decodeThread && decodeThread.isAlive()) {
        while (stopDecoding)
          try { wait(); } catch (InterruptedException e) { }
        try { decodeThread.join(); } catch (InterruptedException e) { }
      }
      decodeThread = null; notifyAll();
    }
  }
}
