package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The control bar: keys 1 play/pause, 2 stop and 3 mute, then the progress bar. A key shown down
 * is pressed in; play/pause and stop clicks do what the menu items do.
 */
final class PlayerWindow extends Panel {
  static final int HEIGHT = 16;
  private final vxmPlayer player;
  private final Key keys[] = new Key[3];
  private float progress;

  PlayerWindow(vxmPlayer player) {
    this.player = player;
    setLayout(null);
    setBackground(Color.lightGray);
    // Key 1 toggles playback; any other key given this listener, here only key 2, stops.
    MouseAdapter playStop = new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (keys[0] == e.getSource()) PlayerWindow.this.player.toggle_playback();
        else PlayerWindow.this.player.stop_playback();
      }
    };
    for (int i = 0; i < keys.length; i++) {
      // Key numbers start at 1 and choose the sign in paint(); key i sits at x = i * 16, e.g. the
      // mute key at 32.
      add(keys[i] = new Key(i + 1));
      keys[i].setBounds(i * HEIGHT, 0, HEIGHT, HEIGHT);
    }
    keys[0].addMouseListener(playStop);
    keys[1].addMouseListener(playStop);
    keys[2].addMouseListener(new MuteToggleListener(this));
  }

  static vxmPlayer getMuteTarget(PlayerWindow window) {
    return vxmPlayer.selfOf(window.player);
  }

  final void setInput(int n) {
    // n must be 1 to 3, e.g. setInput(1) presses the play/pause key.
    keys[n - 1].setDown(true);
  }

  final void setOutput(int n) {
    keys[n - 1].setDown(false);
  }

  final void setProgress(float progress) {
    // Clamped to 0..1, so 1.3 draws a full bar and -0.2 an empty one.
    this.progress = Math.max(0f, Math.min(1f, progress));
    repaint();
  }

  final void reset() {
    setProgress(0f);
  }

  public final void paint(Graphics g) {
    // The bar starts 4 pixels after the keys, at x 52, and keeps 4 pixels clear on the right; e.g.
    // a 300-wide panel gives w 244.
    int x = keys.length * HEIGHT + 4, w = getWidth() - x - 4;
    g.setColor(Color.darkGray);
    g.drawRect(x, 4, w, HEIGHT - 9);
    g.setColor(player.foreground);
    // The fill sits inside the one-pixel outline and scales over w - 1 pixels, e.g. progress 0.5
    // with w 244 fills Math.round(121.5) = 122.
    g.fillRect(x + 1, 5, Math.round(progress * (w - 1)), HEIGHT - 10);
  }

  /**
   * One key: a raised or pressed face with its sign, a triangle, a square or a speaker.
   */
  private static final class Key extends Canvas {
    private final int n;
    private volatile boolean down;

    Key(int n) {
      this.n = n;
    }

    void setDown(boolean down) {
      this.down = down;
      repaint();
    }

    public void paint(Graphics g) {
      g.setColor(Color.lightGray);
      g.fill3DRect(0, 0, PlayerWindow.HEIGHT, PlayerWindow.HEIGHT, !down);
      g.setColor(Color.black);
      // A pressed key shifts its sign one pixel down and right, as the face sinks.
      int d = down ? 1 : 0;
      if (1 == n) g.fillPolygon(new int[] {5 + d, 5 + d, 12 + d}, new int[] {4 + d, 12 + d, 8 + d}, 3);
      else if (2 == n) g.fillRect(5 + d, 5 + d, 6, 6);
      else g.fillPolygon(new int[] {4 + d, 7 + d, 11 + d, 11 + d, 7 + d, 4 + d}, new int[] {6 + d, 6 + d, 3 + d, 13 + d, 10 + d, 10 + d}, 6);
    }
  }
}
