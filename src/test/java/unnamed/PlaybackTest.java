/*
 * End-to-end playback checks: each test starts a player through Page with media from MediaWriter,
 * waits on get_status and on the frame index read from the canvas, and compares that index with
 * the audio position or the wall clock. The media run at 10 frames a second, as the checks divide
 * microseconds by 100000 and milliseconds by 100. Tests wait on 0 as playback, 2 as stopped or
 * ended and 4 as muted. Tests that set sound.out or vxmPlayer.systemPropertyMatch rely on
 * restore() to clear them, and Page.close resets the backend.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class PlaybackTest {
  /**
   * Where tests point sound.out; its bytes are read back as the PCM that was played, and it is
   * deleted first so only this run's output is read.
   */
  private final File line = new File("target/line.raw");

  static String example() throws Exception {
    // Written once as target/example.00782: 160 by 120, 60 frames (6 s) with MediaWriter.tones()
    // as audio; callers strip the "1048=" prefix with substring(5) when they need the bare path.
    return "1048=" + Page.media("example", new MediaWriter(160, 120, 10, 60, MediaWriter.tones()));
  }

  static String silent() throws Exception {
    // The same picture size with 30 frames, 3 s, and null audio, so the player runs on the clock
    // alone.
    return "1048=" + Page.media("silent", new MediaWriter(160, 120, 10, 30, null));
  }

  @After
  public void restore() {
    // Runs after every test, passed or failed, so a sound.out path or systemPropertyMatch cannot
    // carry into later tests.
    System.clearProperty("sound.out");
    vxmPlayer.systemPropertyMatch = false;
  }

  /** Samples the shown frame against the audio position three times, 0.6 s apart. */
  private static void framesKeepToTheAudio(Page page) throws Exception {
    for (int i = 0; i < 3; i++) {
      Thread.sleep(600);
      // At 10 frames a second the due frame is the audio position in tenths of a second: 2350000
      // µs gives frame 23, and two frames either way is allowed for paint and sampling delays.
      long due = page.player.streamThread.getPositionMicros() / 100000;
      int shown = page.frame();
      assertTrue("frame " + shown + " at " + due, Math.abs(shown - due) <= 2);
    }
  }

  @Test
  public void examplePlaysItsTonesThroughTheLineWithFramesKeptToIt() throws Exception {
    line.delete();
    System.setProperty("sound.out", line.getPath());
    try (Page page = new Page(example(), "1172=true", "width=160", "height=136")) {
      Page.await("playback", 5000, () -> 0 == page.player.get_status());
      // With the default backend and sound.out set, the player is expected to pump audio through
      // LinePump.
      assertTrue(page.player.streamThread instanceof LinePump);
      framesKeepToTheAudio(page);
      Page.await("the end", 8000, () -> 2 == page.player.get_status());
    }
    List<Integer> tones = DecoderTest.tones(Files.readAllBytes(line.toPath()));
    // The six tones read back from the written PCM must rise from 400 in steps of 200, up to 1400,
    // each within 5.
    for (int i = 0; i < 6; i++) assertEquals(400 + 200 * i, tones.get(i), 5);
  }

  @Test
  public void backend2PlaysMuLawThroughTheAudioPlayerWithFramesKeptToIt() throws Exception {
    // Backend 2 is expected to give a PlaybackPump.
    vxmPlayer.backend = 2;
    try (Page page = new Page(example(), "1172=true", "width=160", "height=136")) {
      Page.await("playback", 5000, () -> 0 == page.player.get_status());
      assertTrue(page.player.streamThread instanceof PlaybackPump);
      // pauses while a write waits on the full pipe, which the audio player then no longer reads
      for (int i = 0; i < 2; i++) {
        Thread pump = page.player.streamThread.workerThread;
        // Each pause lands while the pump thread's stack shows it blocked in awaitSpace and is
        // held for 1.1 s; after two such pauses, frames must still keep to the audio.
        Page.await("a write on the full pipe", 3000, () -> java.util.Arrays.toString(pump.getStackTrace()).contains("awaitSpace"));
        page.player.pause_playback();
        Thread.sleep(1100);
        page.player.start_playback();
      }
      framesKeepToTheAudio(page);
    }
  }

  @Test
  public void videoWithoutAudioKeepsToTheClockToTheEnd() throws Exception {
    try (Page page = new Page(silent(), "1172=true", "width=160", "height=136")) {
      // Frame 0 starts the clock for the comparison below.
      Page.await("the first frame", 5000, () -> 0 == page.frame());
      long start = System.currentTimeMillis();
      assertEquals(0, vxmPlayer.backend);
      Thread.sleep(1500);
      // The cast applies to the elapsed milliseconds before the division: 1530 ms gives frame 15,
      // and the shown frame may differ by two.
      int due = (int) (System.currentTimeMillis() - start) / 100, shown = page.frame();
      assertTrue("frame " + shown + " at " + due, Math.abs(shown - due) <= 2);
      // 29 is the last of the 30 frames; after it the status must reach 2.
      Page.await("the last frame", 3000, () -> 29 == page.frame());
      Page.await("the end", 3000, () -> 2 == page.player.get_status());
    }
  }

  @Test
  public void memoryImageSourceFramesShowTheSameFrames() throws Exception {
    vxmPlayer.systemPropertyMatch = true;
    // a width that is no multiple of 16, the decoder's row stride
    String media = "1048=" + Page.media("narrow", new MediaWriter(100, 76, 10, 30, null));
    try (Page page = new Page(media, "1172=true", "width=100", "height=92")) {
      Page.await("the first frame", 5000, () -> 0 == page.frame());
      Page.await("frame 10", 3000, () -> 10 == page.frame());
      // With systemPropertyMatch on, frameBuffer is expected to have filled sources[0], while
      // frame() still reads indices 0 and 10.
      assertTrue(page.player.frameBuffer.sources[0] != null);
    }
  }

  @Test
  public void opacityBelowFullLetsTheBackgroundColourThrough() throws Exception {
    try (Page page = new Page(silent(), "1172=true", "1247=128", "1067=ff0000", "width=160", "height=136")) {
      // frame 0 is grey 20: at 128 of 255 over red it shows about (137, 10, 10)
      Page.await("the blended first frame", 5000, () -> Math.abs(0x89 - (0xff & page.pixel(2, 2) >> 16)) < 4 && (0xff & page.pixel(2, 2)) < 14);
    }
  }

  @Test
  public void pauseHoldsFrameAndAudioAndStopThenPlayStartsOver() throws Exception {
    try (Page page = new Page(example(), "1172=true", "width=160", "height=136")) {
      // Waiting until frame 10 puts the pause, the position reading and the resume mid-stream.
      Page.await("frame 10", 5000, () -> 10 <= page.frame());
      page.player.pause_playback();
      Thread.sleep(200);
      int held = page.frame();
      long at = page.player.streamThread.getPositionMicros();
      Thread.sleep(500);
      // Held means the same frame after another 0.5 s and an audio position within 20000 µs, 20
      // ms.
      assertEquals(held, page.frame());
      assertEquals(at, page.player.streamThread.getPositionMicros(), 20000);
      page.player.start_playback();
      Thread.sleep(300);
      // 0.3 s after resuming is about 3 frames, so the frame must have moved on, but by no more
      // than 5.
      assertTrue(page.frame() + " after " + held, page.frame() > held && page.frame() <= held + 5);
      page.player.stop_playback();
      assertEquals(2, page.player.get_status());
      // start_playback is repeated until the next session takes it, and that session must begin
      // again from the first frames.
      Page.await("the next session", 5000, () -> {
        page.player.start_playback();
        return 0 == page.player.get_status();
      });
      Page.await("the first frames", 2000, () -> page.frame() < 5);
    }
  }

  @Test(timeout = 30000)
  public void resumeAfterTheAudioRanOutGoesOnToTheEnd() throws Exception {
    // The same check runs on backends 1 and 2; each pass closes its Page, which resets the
    // backend, and the next pass sets it anew.
    for (int backend = 1; backend <= 2; backend++) {
      vxmPlayer.backend = backend;
      try (Page page = new Page(example(), "1172=true", "width=160", "height=136")) {
        // Frame 58 of 60 is near the end of the 6 s of tones, so the pause and resume come when
        // little or no audio remains.
        Page.await("frame 58", 8000, () -> 58 <= page.frame());
        page.player.pause_playback();
        Thread.sleep(300);
        page.player.start_playback();
        Page.await("the end", 3000, () -> 2 == page.player.get_status());
      }
    }
  }

  @Test(timeout = 40000)
  public void sessionsEndWhileTheAudioStillDecodes() throws Exception {
    // 2 s of frames with the 6 s of tones, played in a loop
    String media = "1048=" + Page.media("brief", new MediaWriter(160, 120, 10, 20, MediaWriter.tones()));
    try (Page page = new Page(media, "1172=true", "1150=true", "1004=stopped", "width=160", "height=136")) {
      // Each end prints "eval: stopped" plus a newline, so the last piece is never empty and split
      // gives one piece more than there are ends: 5 pieces mean 4 ends.
      Page.await("four session ends", 30000, () -> 4 < page.printed().split("eval: stopped").length);
    }
  }

  @Test
  public void mutedPlaybackWritesSilenceAndGoesOn() throws Exception {
    line.delete();
    System.setProperty("sound.out", line.getPath());
    try (Page page = new Page(example(), "1172=true", "width=160", "height=136")) {
      Page.await("playback", 5000, () -> 0 == page.player.get_status());
      Thread.sleep(1000);
      page.player.mute();
      // While muted the status is 4 and frames go on: more than 10 frames must pass in 1.5 s.
      assertEquals(4, page.player.get_status());
      int frame = page.frame();
      Thread.sleep(1500);
      assertTrue(page.frame() > frame + 10);
      page.player.unmute();
      assertEquals(0, page.player.get_status());
      // the bar's mute key, then the page's toggle
      Page.click(((java.awt.Container) page.player.playerView.getComponent(1)).getComponent(2), java.awt.event.MouseEvent.BUTTON1);
      assertEquals(4, page.player.get_status());
      page.player.toggle_mute();
      assertEquals(0, page.player.get_status());
      Page.await("the end", 8000, () -> 2 == page.player.get_status());
    }
    byte[] pcm = Files.readAllBytes(line.toPath());
    int run = 0, longest = 0;
    // Tracks the longest run of zero bytes; 96000 bytes for the 6 s of tones is 16000 a second, so
    // a run over 16000 means more than a second of silence, and the total shows muting kept the
    // writes going.
    for (int i = 0; i < pcm.length; i++) longest = Math.max(longest, run = 0 == pcm[i] ? run + 1 : 0);
    assertTrue("silence of " + longest + " bytes", longest > 16000);
    assertTrue(pcm.length >= 96000);
  }

  @Test
  public void imageOneBeforePlayAndImageTwoAtTheEnd() throws Exception {
    // a background image, red in its top 20 rows, around the canvas 40 px in and 32 px down
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(240, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = image.getGraphics();
    g.setColor(java.awt.Color.red);
    g.fillRect(0, 0, 240, 20);
    ImageIO.write(image, "png", new File("target/background.png"));
    // getSubimage shares its pixels with the larger image, but the background was already written,
    // so only one.png and two.png take the 8 by 2 blue and green.
    image = image.getSubimage(0, 0, 8, 2);
    g = image.getGraphics();
    g.setColor(java.awt.Color.blue);
    g.fillRect(0, 0, 8, 2);
    ImageIO.write(image, "png", new File("target/one.png"));
    g.setColor(java.awt.Color.green);
    g.fillRect(0, 0, 8, 2);
    ImageIO.write(image, "png", new File("target/two.png"));
    try (Page page = new Page(silent(), "913=target/background.png", "932=target/one.png", "951=target/two.png", "width=240", "height=200")) {
      // Pure blue at (80, 60), inside the canvas, shows image one before any start.
      Page.await("image one", 5000, () -> 0x0000ff == (0xffffff & page.pixel(80, 60)));
      // above the wide poster, the part of the background image behind the canvas, not the red
      assertEquals(0, 0xffffff & page.pixel(80, 10));
      // Playback is started by the test; once the 3 s media has ended, image two must turn the
      // same pixel green.
      page.player.start_playback();
      Page.await("image two", 6000, () -> 0x00ff00 == (0xffffff & page.pixel(80, 60)));
    }
  }
}
