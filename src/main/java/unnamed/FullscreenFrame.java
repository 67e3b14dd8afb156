package unnamed;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The enlarged window: it takes the canvas, which draws the video scaled to fill it. The size
 * parameter is a percentage of the video's size, e.g. 200 doubles it; without one the window
 * takes the screen.
 */
final class FullscreenFrame extends Frame {
  static Dimension lastSize;
  private final vxmPlayer player;

  FullscreenFrame(vxmPlayer player) {
    super(player.windowTitle);
    this.player = player;
    setLayout(new GridLayout());
    setBackground(player.background);
    Dimension size = getToolkit().getScreenSize();
    // A missing or non-numeric size makes the parse throw, which leaves the screen size; e.g. 150
    // on a 320 by 240 video gives 480 by 360.
    try {
      int percent = Integer.parseInt(vxmPlayer.sizeSpecOf(player));
      size = new Dimension(player.width * percent / 100, player.height * percent / 100);
    } catch (Exception e) { }
    // Adding the canvas here takes it out of the player view, its current parent.
    add(player.canvas);
    setSize(size);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        FullscreenFrame.this.player.hide_fscreen();
      }
    });
    setVisible(true);
  }

  /**
   * Puts the canvas back in the player's view and keeps this window's size.
   */
  public final void dispose() {
    lastSize = getSize();
    player.playerView.add(player.canvas);
    player.playerView.validate();
    player.fullscreenFrame = null;
    player.windowed = true;
    super.dispose();
  }
}
