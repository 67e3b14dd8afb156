/*
 * Session life-cycle checks through Page: loading new media with play, page callbacks, a limited
 * number of plays, stalls on throttled media, a stop racing a start, a click-to-start mode,
 * looping and failing media. Between sessions the player builds the next one in the background, so
 * tests wait for vxmPlayer.isReady or retry start_playback until the status reads 0. Tests wait on
 * 1 as a stall, 0 as playback and 2 as stopped; failing media must show the message dialog, which
 * Page.dialog reads and dismisses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class SessionTest {
  private static void playing(Page page) throws Exception {
    // Playback counts only with status 0 and a frame index read from the canvas, so the first
    // frame has been painted.
    Page.await("playback", 5000, () -> 0 == page.player.get_status() && 0 <= page.frame());
  }

  /** Calls start_playback until the session being built takes it. */
  private static void startNextSession(Page page) throws Exception {
    // start_playback is called on every poll, since a call made before the next session is built
    // does not take.
    Page.await("the next session", 5000, () -> {
      page.player.start_playback();
      return 0 == page.player.get_status();
    });
  }

  @Test
  public void playLoadsANewPieceAndAWrongNameKeepsTheCurrentOne() throws Exception {
    try (Page page = new Page(PlaybackTest.silent(), "width=160", "height=136")) {
      // A non-null frameBuffer marks the session as built.
      Page.await("the session", 5000, () -> null != page.player.frameBuffer);
      // a play() while the session is still being set up is taken by that session's own start
      Thread.sleep(1000);
      // substring(5) drops the "1048=" prefix, leaving the bare path; the new piece must play with
      // 00ff00 as Color.green and a window title ending in s1.
      page.player.play(PlaybackTest.example().substring(5), "00ff00", "s1");
      playing(page);
      assertEquals(Color.green, page.player.background);
      assertEquals("136655s1", page.player.windowTitle);
      // A play with a wrong name blocks behind the modal message dialog, so it runs on its own
      // thread while Page.dialog reads and dismisses the dialog here.
      Thread wrong = new Thread(() -> page.player.play("target/example.mp4", "0000ff", "s2"));
      wrong.start();
      assertEquals("5811327\n", Page.dialog());
      wrong.join();
      // The current piece must keep playing: the frame moves on within 0.5 s and the status stays
      // 0.
      int frame = page.frame();
      Thread.sleep(500);
      assertTrue(page.frame() > frame);
      assertEquals(0, page.player.get_status());
    }
  }

  @Test
  public void callbacksRunInThePageWindow() throws Exception {
    // Page records every callback the page window evaluates as an eval line, in the order they
    // ran.
    try (Page page = new Page(PlaybackTest.silent(), "1172=true", "968=started()", "986=paused()", "1004=stopped()", "width=160", "height=136")) {
      playing(page);
      page.player.pause_playback();
      page.player.stop_playback();
      // A start callback set at run time replaces the one given as a parameter, so the next
      // session prints again().
      page.player.set_callback_on_playback_start("again()");
      startNextSession(page);
      assertEquals("eval: started()\neval: paused()\neval: stopped()\neval: again()\n", page.evals());
    }
  }

  @Test
  public void numberOfPlaysRunsOutAndAPauseCostsNone() throws Exception {
    try (Page page = new Page(PlaybackTest.silent(), "1172=true", "1232=2", "width=160", "height=136")) {
      playing(page);
      page.player.pause_playback();
      page.player.start_playback();
      // A pause followed by a resume leaves the status at 0.
      assertEquals(0, page.player.get_status());
      page.player.stop_playback();
      startNextSession(page);
      Page.await("frames", 3000, () -> page.frame() > 3);
      // a pause gives the play back for its resume; a stop instead uses it after all
      page.player.pause_playback();
      page.player.stop_playback();
      Page.await("the next session", 5000, () -> vxmPlayer.isReady(page.player));
      page.player.start_playback();
      // With the plays used up, a start leaves the status at 2.
      assertEquals(2, page.player.get_status());
    }
  }

  /** Media without audio served at about half its rate, so that playback stalls to rebuffer. */
  private static String slowMedia() throws Exception {
    // substring(5) strips the prefix, because Page.slow takes a plain path and builds its own
    // parameter.
    return Page.slow(PlaybackTest.silent().substring(5), 150000);
  }

  private static void stall(Page page) throws Exception {
    Page.await("a stall", 10000, () -> 1 == page.player.get_status());
  }

  @Test(timeout = 40000)
  public void aStallCostsNoPlay() throws Exception {
    try (Page page = new Page(slowMedia(), "1172=true", "1232=1", "width=160", "height=136")) {
      stall(page);
      // The stalls are waited out to the last frame; a start after the session ends must then keep
      // status 2 with no play left, which shows the single play was not spent on the stalls.
      Page.await("the last frame", 20000, () -> 29 == page.frame());
      Page.await("the next session", 5000, () -> 2 == page.player.get_status() && vxmPlayer.isReady(page.player));
      page.player.start_playback();
      assertEquals(2, page.player.get_status());
    }
  }

  @Test(timeout = 40000)
  public void aStopOrACloseDuringAStallEndsIt() throws Exception {
    // Not in try-with-resources, because close itself is checked at the end, on its own thread,
    // while a stall is in progress.
    Page page = new Page(slowMedia(), "1172=true", "968=started", "1004=stopped", "width=160", "height=136");
    stall(page);
    page.player.stop_playback();
    Thread.sleep(1000);
    assertEquals(2, page.player.get_status());
    // The stop must end the stall within a second and leave only the start and stop callbacks
    // printed.
    assertEquals("eval: started\neval: stopped\n", page.evals());
    startNextSession(page);
    stall(page);
    // close runs on its own thread with a 2 s join; a thread still alive afterwards means close
    // hung in the stall.
    Thread close = new Thread(page::close);
    close.start();
    close.join(2000);
    assertFalse("closed", close.isAlive());
  }

  @Test
  public void aStopRightAfterAStartLeavesTheNextSessionToAStart() throws Exception {
    try (Page page = new Page(PlaybackTest.silent(), "968=started", "1004=stopped", "width=160", "height=136")) {
      Page.await("the session", 5000, () -> vxmPlayer.isReady(page.player));
      // The stop follows the start at once; the next session must still need its own start, seen
      // as a second started eval.
      page.player.start_playback();
      page.player.stop_playback();
      startNextSession(page);
      playing(page);
      assertEquals("eval: started\neval: stopped\neval: started\n", page.evals());
    }
  }

  @Test
  public void keywordModeWaitsForAClickAndStopEndsTheWait() throws Exception {
    try (Page page = new Page(PlaybackTest.silent(), "1172=1181", "width=160", "height=136")) {
      Page.await("the session", 5000, () -> null != page.player.frameBuffer);
      Thread.sleep(1000);
      // After a second with no click, the player is still at 2.
      assertEquals(2, page.player.get_status());
      Page.click(page.player.canvas, MouseEvent.BUTTON1);
      // Page.click waits for the event thread, so the canvas click has already started playback
      // here.
      assertEquals(0, page.player.get_status());
      page.player.stop_playback();
      Thread.sleep(500);
      Thread stop = new Thread(page.player::stop);
      stop.start();
      // stop() must return within 3 s once stop_playback has ended the wait.
      stop.join(3000);
      assertFalse("stop() returned", stop.isAlive());
    }
  }

  @Test
  public void loopStartsTheNextSessionByItself() throws Exception {
    try (Page page = new Page(PlaybackTest.silent(), "1172=true", "1150=true", "width=160", "height=136")) {
      Page.await("the last frames", 6000, () -> page.frame() > 25);
      // Past frame 25 of 30, the loop must bring back frames under 5 with status 0 and no start
      // call.
      Page.await("the next session's first frames", 6000, () -> 0 <= page.frame() && page.frame() < 5 && 0 == page.player.get_status());
    }
  }

  @Test
  public void missingOrWronglyNamedMediaShowsTheDialogAndDisables() throws Exception {
    // The first case gives no media parameter; the second names target/example.mp4, which no test
    // writes; each must show its own dialog.
    String[][] cases = {{"width=160", "height=136"}, {"1048=target/example.mp4", "width=160", "height=136"}};
    String[] messages = {"5811295\n", "5811327\n"};
    for (int i = 0; i < 2; i++) {
      Page[] page = new Page[1];
      String[] parameters = cases[i];
      // The constructor blocks behind the modal dialog, so it runs on its own thread and hands the
      // Page back through the array once joined.
      Thread opening = new Thread(() -> {
        try {
          page[0] = new Page(parameters);
        } catch (Exception e) {
        }
      });
      opening.start();
      assertEquals(messages[i], Page.dialog());
      opening.join();
      page[0].player.start_playback();
      Thread.sleep(300);
      // The disabled player ignores start_playback: the status stays 2 and no canvas is made.
      assertEquals(2, page[0].player.get_status());
      assertEquals(null, page[0].player.canvas);
      page[0].close();
    }
  }
}
