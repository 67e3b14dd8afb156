/*
 * Checks the player's on-screen parts by painting components into off-screen images: the bar under
 * the video, the enlarged window and a click-through URL on the canvas. The bar is playerView's
 * second child; its first three children are keys, read as down or up from a pixel on their left
 * edge, and progress is counted in green pixels along row 8 of the bar. Input arrives through
 * Page.click, an ActionEvent handed straight to ControlActionListener, or a Robot moving the real
 * pointer, which needs a display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.Test;

public class ViewTest {
  private static BufferedImage painted(Component component) {
    // A zero-sized component makes the BufferedImage constructor throw, so callers read components
    // only after layout.
    BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
    component.paint(image.getGraphics());
    return image;
  }

  /** Which of the bar's keys are shown down: a pressed face has a dark left edge, all along. */
  private static String keysDown(Page page) {
    Container bar = (Container) page.player.playerView.getComponent(1);
    String down = "";
    for (int n = 0; n < 3; n++) {
      // A key counts as down when the blue byte at (0, 12) is below 0xbf; keys are numbered 1 to
      // 3, so "12" would mean the first two are down.
      if (0xff - 0x40 > (0xff & painted(bar.getComponent(n)).getRGB(0, 12))) down += n + 1;
    }
    return down;
  }

  /** How far the progress bar is filled in the foreground colour, in pixels. */
  private static int progress(Page page) {
    BufferedImage bar = painted(page.player.playerView.getComponent(1));
    int filled = 0;
    // Only exact 0x00ff00 counts, and the count need not be one unbroken run.
    for (int x = 0; x < bar.getWidth(); x++) if (0x00ff00 == (0xffffff & bar.getRGB(x, 8))) filled++;
    return filled;
  }

  @Test
  public void barShowsTheStateAndTheProgress() throws Exception {
    try (Page page = new Page(PlaybackTest.silent(), "width=160", "height=136")) {
      // Before any start, only key 2 is down.
      Page.await("the session", 5000, () -> null != page.player.frameBuffer && "2".equals(keysDown(page)));
      Page.click(((Container) page.player.playerView.getComponent(1)).getComponent(0), MouseEvent.BUTTON1);
      Page.await("playback", 5000, () -> 0 == page.player.get_status() && 10 < page.frame());
      assertEquals("1", keysDown(page));
      int early = progress(page);
      Thread.sleep(1000);
      // A second of playback must add more than 10 green pixels.
      assertTrue(progress(page) > early + 10);
      // Command "2" handed straight to the listener must stop the session and leave key 2 down.
      new ControlActionListener(page.player).actionPerformed(new ActionEvent(page, 0, "2"));
      assertEquals(2, page.player.get_status());
      assertEquals("2", keysDown(page));
      // the next session's bar takes a click on the screen
      Page.await("the next session", 5000, () -> vxmPlayer.isReady(page.player));
      // The Robot clicks 8 px inside key 1 of the next session's bar on the real screen, so that
      // bar must be showing and take input.
      Point key = ((Container) page.player.playerView.getComponent(1)).getComponent(0).getLocationOnScreen();
      Robot robot = new Robot();
      robot.mouseMove(key.x + 8, key.y + 8);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      Page.await("playback", 3000, () -> 0 == page.player.get_status());
    }
  }

  @Test
  public void enlargedWindowShowsThePlayingVideoAndGivesTheViewBack() throws Exception {
    try (Page page = new Page(PlaybackTest.example(), "1172=true", "1201=200", "width=160", "height=136")) {
      Page.await("playback", 5000, () -> 0 == page.player.get_status());
      page.player.show_fscreen();
      page.player.pause_playback();
      page.player.mute();
      // From the values asserted here, the enlarged window adds 8: 13 now, 12 muted and enlarged,
      // 4 muted alone.
      assertEquals(13, page.player.get_status());
      page.player.start_playback();
      assertEquals(new Dimension(320, 240), page.player.fullscreenFrame.getSize());
      // The canvas itself moves into the enlarged window, which is twice the 160 by 120 video.
      assertSame(page.player.fullscreenFrame, page.player.canvas.getParent());
      Page.await("the canvas at its size", 3000, () -> 320 == page.player.canvas.getWidth());
      int frame = page.frame();
      Page.await("frames in the window", 3000, () -> page.frame() > frame);
      // Command "4" gives the view back: the canvas returns to playerView while muted playback
      // continues, and FullscreenFrame.lastSize keeps the window's size.
      new ControlActionListener(page.player).actionPerformed(new ActionEvent(page, 0, "4"));
      assertEquals(4, page.player.get_status());
      assertSame(page.player.playerView, page.player.canvas.getParent());
      assertEquals(new Dimension(320, 240), FullscreenFrame.lastSize);
      // fullscreenItem is private, so reflection reads its label.
      Field item = vxmPlayer.class.getDeclaredField("fullscreenItem");
      item.setAccessible(true);
      assertEquals("14072001413", ((MenuItem) item.get(page.player)).getLabel());
      page.player.toggle_fscreen();
      assertEquals(12, page.player.get_status());
      page.player.hide_fscreen();
      assertEquals(4, page.player.get_status());
    }
  }

  @Test
  public void scriptUrlTakesTheClickAndShowsOnTheStatusLine() throws Exception {
    try (Page page = new Page(PlaybackTest.silent(), "1190=http://127.0.0.1/go", "1102=true", "width=160", "height=136")) {
      Page.await("the session", 5000, () -> null != page.player.frameBuffer && 0 <= page.frame() || 0 != page.pixel(2, 2));
      Page.await("ready", 5000, () -> vxmPlayer.isReady(page.player));
      Component canvas = page.player.canvas;
      // A mouse move first puts the URL on the status line; the click then opens it instead of
      // starting playback, leaving status 2.
      canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, 5, 5, 0, false));
      Page.click(canvas, MouseEvent.BUTTON1);
      assertEquals(2, page.player.get_status());
      // Both host calls must appear in order in what Page captured.
      assertTrue(page.printed(), page.printed().contains("showStatus: http://127.0.0.1/go\nshowDocument: http://127.0.0.1/go\n"));
    }
  }
}
