package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class MediaStreamTest {
  @Test
  public void recordsUndoTheKeyAcrossReadsAndSkips() throws Exception {
    byte[] plain = new byte[40], coded = new byte[40];
    for (int i = 0; i < plain.length; i++) {
      plain[i] = (byte) (7 * i);
      // Coded bytes are the plain ones XORed with the key from position 0 on, as MediaWriter keys
      // its records.
      coded[i] = (byte) (plain[i] ^ MediaWriter.KEY[i % 8]);
    }
    DataInputStream in = new DataInputStream(new RecordInputStream(new ByteArrayInputStream(coded), MediaWriter.KEY));
    assertEquals(plain[0], (byte) in.read());
    byte[] part = new byte[9];
    in.readFully(part);
    assertArrayEquals(Arrays.copyOfRange(plain, 1, 10), part);
    // skip may move fewer bytes than asked, so the loop runs until 20 have gone; the read after it
    // starts at byte 1 + 9 + 20 = 30, showing that skipped bytes moved the key along.
    for (long left = 20; 0 < left; left -= in.skip(left)) { }
    in.readFully(part);
    assertArrayEquals(Arrays.copyOfRange(plain, 30, 39), part);
  }

  /** Starts a loader on the media, wakes it as the player does and reads both of its pipes. */
  private static byte[][] load(vxmPlayer player, String media) throws Exception {
    player.mediaUrl = new File(media).toURI().toURL();
    AudioStreamLoader loader = player.loader = new AudioStreamLoader(player);
    // State 3 or more means the header and stream parameters are read; -1 means the loader failed.
    Page.await("the stream parameters", 5000, () -> 3 <= loader.state || -1 == loader.state);
    if (-1 == loader.state) return null;
    // The loader waits on its own monitor at state 3, so this notifyAll releases it as the player
    // does.
    synchronized (loader) {
      loader.notifyAll();
    }
    Page.await("the records", 5000, () -> 5 == loader.state || -1 == loader.state);
    if (-1 == loader.state) return null;
    // Capacities of 4 MiB and 1 MiB exceed these media, so every byte fits in the buffers.
    StreamBuffer video = new StreamBuffer(loader.messageIn, 4 << 20, 2048, "video");
    StreamBuffer audio = new StreamBuffer(loader.audioIn, 1 << 20, 512, "audio");
    // Both tracks must reach their end before their buffers are copied, or the arrays would be
    // partial.
    Page.await("the end of the records", 10000, () -> video.eof && audio.eof);
    return new byte[][] {Arrays.copyOf(video.buffer, video.available), Arrays.copyOf(audio.buffer, audio.available)};
  }

  @Test
  public void loaderSendsVideoAndAudioRecordsToTheirPipes() throws Exception {
    // backend is static and 1 is the LinePump backend, so it is set back to 0 right after loading.
    vxmPlayer.backend = 1;
    vxmPlayer player = new vxmPlayer();
    byte[][] pipes = load(player, Page.media("short", new MediaWriter(32, 24, 10, 20, MediaWriter.tones())));
    vxmPlayer.backend = 0;
    assertEquals(32, player.width);
    assertEquals(24, player.height);
    assertEquals(10.0, player.loader.frameRate, 1e-9);
    // 20 frames at 10 a second last 2 seconds.
    assertEquals(2000000L, player.loader.durationMicros);
    // the codec header, then 20 frames of 32 x 24 + 2 x 16 x 12 bytes; the skipped record is in neither
    assertEquals(4 + 20 * 1152, pipes[0].length);
    assertArrayEquals(MediaWriter.tones(), pipes[1]);
  }

  @Test
  public void loaderTakesTheLargestStreamBelowTheProbedRate() throws Exception {
    byte[] tones = MediaWriter.tones();
    new File("target/set").mkdirs();
    // about 0.24, 0.79 and 3.0 Mbit a second; the probe, 200000 bytes in well under a second, allows 1.6
    MediaWriter.writeSet(new File("target/set/clip.0070800782"), 200000, new MediaWriter(48, 32, 10, 10, tones),
        new MediaWriter(96, 64, 10, 10, tones), new MediaWriter(192, 128, 10, 10, tones));
    vxmPlayer player = new vxmPlayer();
    byte[][] pipes = load(player, "target/set/clip.0070800782");
    assertEquals(96, player.width);
    // A 96 by 64 frame is 6144 + 2 * 48 * 32 = 9216 bytes, and ten follow the 4-byte codec header.
    assertEquals(4 + 10 * 9216, pipes[0].length);
  }

  @Test
  public void wrongHeaderWordShowsTheLoadersContextAndFails() throws Exception {
    File bad = new File("target/bad.00782");
    ByteArrayOutputStream media = new ByteArrayOutputStream();
    // The first header word is 6 where MediaWriter writes 5, so the loader must reject the file.
    media.write(new byte[] {6, 0, 0, 0, 1, 0, 0, 0, 0});
    media.write(new byte[20]);
    java.nio.file.Files.write(bad.toPath(), media.toByteArray());
    vxmPlayer player = new vxmPlayer();
    Thread loading = new Thread(() -> {
      try {
        load(player, bad.getPath());
      } catch (Exception e) {
      }
    });
    loading.start();
    // The loader's failure must bring up this exact dialog text before the loading thread ends.
    assertEquals("581636827668\n", Page.dialog());
    loading.join();
    assertEquals(-1, player.loader.state);
  }

  @Test
  public void mediaCutInsideASkippedRecordEndsTheLoader() throws Exception {
    // a stream of no size, then a record of tag 2 and 100 bytes that ends after 10 (records are keyed)
    byte[] media = Arrays.copyOf(new byte[] {5, 0, 0, 0, 1, 0, 0, 0, 0}, 43);
    // Offset 29 follows the 9-byte header, one 16-byte entry and 4 zero bytes; each record byte is
    // XORed with KEY from its start, here 1, 3, 4 and 1.
    System.arraycopy(new byte[] {100 ^ 1, 3, 4, 2 ^ 1}, 0, media, 29, 4);
    java.nio.file.Files.write(new File("target/cut.00782").toPath(), media);
    vxmPlayer player = new vxmPlayer();
    load(player, "target/cut.00782");
    // Running out of bytes inside a skipped record must fail the loader and not leave it waiting.
    assertEquals(-1, player.loader.state);
  }

  @Test(timeout = 5000)
  public void stopLoaderEndsALoaderWaitingToBeWoken() throws Exception {
    vxmPlayer player = new vxmPlayer();
    player.mediaUrl = new File(Page.media("tiny", new MediaWriter(40, 30, 10, 20, null))).toURI().toURL();
    AudioStreamLoader loader = new AudioStreamLoader(player);
    Page.await("the loader's wait", 3000, () -> 3 == loader.state);
    // The timeout fails the test if stopLoader does not return while the loader is parked at state
    // 3.
    loader.stopLoader();
  }

  @Test
  public void pipeCountsEveryByteReadZerosToo() throws Exception {
    CountingPipedInputStream in = new CountingPipedInputStream(16, 5);
    // The first byte written is zero, and the count must include it like any other.
    new java.io.PipedOutputStream(in).write(new byte[] {0, 1, 2});
    in.read();
    in.read(new byte[2]);
    assertEquals(8, in.count);
  }

  @Test
  public void missingStreamFileShowsItsErrorAndFails() throws Exception {
    new File("target/gone").mkdirs();
    // One stream whose own file is deleted next; its name is the base, then 780, the index 0 and
    // 00782.
    MediaWriter.writeSet(new File("target/gone/clip.0070800782"), 10, new MediaWriter(16, 16, 10, 2, null));
    new File("target/gone/clip.780000782").delete();
    vxmPlayer player = new vxmPlayer();
    Thread loading = new Thread(() -> {
      try {
        load(player, "target/gone/clip.0070800782");
      } catch (Exception e) {
      }
    });
    loading.start();
    String text = Page.dialog();
    // The dialog must name the missing stream file after its fixed opening.
    assertTrue(text, text.startsWith("581750827") && text.contains("clip.780"));
    loading.join();
    assertEquals(-1, player.loader.state);
  }
}
