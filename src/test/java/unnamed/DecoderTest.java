package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DecoderTest {
  /** Takes the ready slots of a decoder's ring in order, as PlaybackPump does, until it ends. */
  private static List<Integer> drain(DecoderBase decoder, java.util.function.IntConsumer take) throws Exception {
    List<Integer> fills = new ArrayList<>();
    // byteBuffers stays null until the decoder builds its ring, so the drain waits for it first.
    Page.await("the ring", 5000, () -> null != decoder.byteBuffers);
    // Slots are taken strictly in ring order, wrapping at bufferCount, as the decoder fills them.
    for (int slot = 0; ; slot = (slot + 1) % decoder.bufferCount) {
      synchronized (decoder.byteBuffers[slot]) {
        while (0 >= decoder.bufferFill[slot] && decoder.decoding) decoder.byteBuffers[slot].wait();
        // A slot still empty after the wait means decoding ended, so the fills gathered so far are
        // the result.
        if (0 >= decoder.bufferFill[slot]) return fills;
        fills.add(decoder.bufferFill[slot]);
        take.accept(slot);
        // Freeing the slot and notifying under its monitor lets a decoder parked on a full ring
        // refill it.
        decoder.bufferFill[slot] = -1;
        decoder.byteBuffers[slot].notify();
      }
    }
  }

  /** The number of sign changes a second over each second of 16-bit little-endian mono PCM, halved. */
  static List<Integer> tones(byte[] pcm) {
    List<Integer> tones = new ArrayList<>();
    // A second of 8000 Hz 16-bit mono is 16000 bytes; a partial last second is left out.
    for (int second = 0; (second + 1) * 16000 <= pcm.length; second++) {
      int changes = 0;
      for (int i = second * 16000 + 2; i < (second + 1) * 16000; i += 2) {
        // The odd bytes are the high bytes, whose sign bit is the sample's sign, so this compares
        // each sample with the one before.
        if ((pcm[i + 1] < 0) != (pcm[i - 1] < 0)) changes++;
      }
      // A tone of f Hz changes sign about 2f times a second, e.g. 799 changes give (799 + 1) / 2 =
      // 400.
      tones.add((changes + 1) / 2);
    }
    return tones;
  }

  @Test
  public void pcmStreamerDecodesTheTonesInOrder() throws Exception {
    StreamBuffer reader = new StreamBuffer(new ByteArrayInputStream(MediaWriter.tones()), 120000, 512, "audio");
    PcmStreamer decoder = new PcmStreamer(reader, 0.5, false, 800);
    ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    List<Integer> fills = drain(decoder, slot -> pcm.write(decoder.pcmBuffers[slot], 0, decoder.bufferLengths[slot]));
    assertEquals(0, decoder.decodeState);
    // The fill values must run 1, 2, 3 and so on, one per buffer in order.
    for (int i = 0; i < fills.size(); i++) assertEquals(i + 1, (int) fills.get(i));
    // Six seconds of 16000 bytes, within 512 bytes either way.
    assertEquals(96000, pcm.size(), 512);
    List<Integer> tones = tones(pcm.toByteArray());
    // The tones must rise 200 Hz a second from 400, each within 5 Hz.
    for (int i = 0; i < 6; i++) assertEquals(400 + 200 * i, tones.get(i), 5);
  }

  @Test
  public void imageFrameBufferDecodesEveryFrameWithItsTime() throws Exception {
    MediaWriter writer = new MediaWriter(40, 30, 10, 20, null);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    stream.write(new byte[] {40, 0, 30, 0});
    vxmPlayer player = new vxmPlayer();
    player.width = 40;
    player.height = 30;
    player.videoTrack = new StreamBuffer(new ByteArrayInputStream(videoOf(writer)), 8192, 2048, "video");
    ImageFrameBuffer frames = new ImageFrameBuffer(player, 10);
    List<Long> times = new ArrayList<>();
    List<Integer> shades = new ArrayList<>();
    // the last slot starts as shown: free it, as the sync thread's first advance does
    synchronized (frames.byteBuffers[frames.bufferCount - 1]) {
      frames.bufferFill[frames.bufferCount - 1] = -1;
      frames.byteBuffers[frames.bufferCount - 1].notify();
    }
    drain(frames, slot -> {
      times.add(frames.bufferTimes[slot]);
      // Pixel (1, 1) is in the grey field near the corner, clear of the drawn index, so its level
      // gives the frame number.
      shades.add(MediaWriter.indexOf(((java.awt.image.BufferedImage) frames.images[slot]).getRGB(1, 1)));
    });
    assertEquals(20, shades.size());
    for (int i = 0; i < 20; i++) {
      assertEquals(i, (int) shades.get(i));
      // At 10 frames a second, frame i's time is i * 100000, e.g. frame 3 at 300000.
      assertEquals(100000L * i, (long) times.get(i));
    }
  }

  /** The codec stream of the writer's media: its video records' payloads. */
  private static byte[] videoOf(MediaWriter writer) throws Exception {
    java.io.File file = new java.io.File(Page.media("tiny", writer));
    vxmPlayer player = new vxmPlayer();
    player.mediaUrl = file.toURI().toURL();
    AudioStreamLoader loader = new AudioStreamLoader(player);
    // State 3 is where the loader waits on its own monitor; the notifyAll below lets it go on to
    // read records.
    Page.await("the loader", 5000, () -> 3 == loader.state);
    synchronized (loader) {
      loader.notifyAll();
    }
    Page.await("the records", 5000, () -> 5 == loader.state);
    // Reads until the video pipe reaches its end, giving the whole codec stream.
    return loader.messageIn.readAllBytes();
  }

  @Test
  public void shutdownStopsBothThreadsOfDecodersWithFullRings() throws Exception {
    PipedOutputStream audioOut = new PipedOutputStream(), videoOut = new PipedOutputStream();
    StreamBuffer audio = new StreamBuffer(new PipedInputStream(audioOut), 120000, 512, "audio");
    audioOut.write(MediaWriter.tones());
    PcmStreamer pcm = new PcmStreamer(audio, 0.5, true, 800);
    vxmPlayer player = new vxmPlayer();
    player.width = 40;
    player.height = 30;
    player.videoTrack = new StreamBuffer(new PipedInputStream(videoOut), 40000, 2048, "video");
    videoOut.write(videoOf(new MediaWriter(40, 30, 10, 20, null)));
    ImageFrameBuffer frames = new ImageFrameBuffer(player, 10);
    // Waits until the video ring holds a frame in its second-to-last slot and the audio ring a
    // buffer in slot 20, so both decoders have filled much of their rings.
    Page.await("full rings", 5000, () -> 0 < frames.bufferFill[frames.bufferCount - 2] && null != pcm.bufferFill && 0 < pcm.bufferFill[20]);
    // as vxmPlayer.reset() does: the stopped loader closes its pipes, then the tracks close
    audioOut.close();
    videoOut.close();
    audio.close();
    player.videoTrack.close();
    // shutdown runs on its own thread so that a hang shows as a timed-out join and a failed
    // assertion.
    Thread stopping = new Thread(() -> {
      frames.shutdown();
      pcm.shutdown();
    });
    stopping.start();
    stopping.join(5000);
    assertFalse("shutdown returned", stopping.isAlive());
    assertFalse(pcm.decoding || frames.decoding);
    assertArrayEquals(new Object[] {null, null, null, null}, new Object[] {pcm.decodeThread, pcm.feedThread, frames.decodeThread, frames.feedThread});
  }
}
