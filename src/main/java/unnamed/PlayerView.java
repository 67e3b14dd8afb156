package unnamed;

import java.awt.Container;

/**
 * The canvas, at the video's size and centred above the control bar, and the bar along the bottom.
 * Where the applet's background shows around the canvas, imageX and imageY tell the posters which
 * part of the background image lies behind it.
 */
final class PlayerView extends Container {
  private final FrameBufferSink canvas;
  private final PlayerWindow controlPanel;

  PlayerView(FrameBufferSink canvas, PlayerWindow controlPanel) {
    this.canvas = canvas;
    this.controlPanel = controlPanel;
    setLayout(null);
    add(canvas);
    add(controlPanel);
    // a new session's canvas goes to the enlarged window while that is open
    FullscreenFrame frame = canvas.player.fullscreenFrame;
    if (null != frame) {
      frame.removeAll();
      frame.add(canvas);
      frame.validate();
    }
  }

  public final void doLayout() {
    vxmPlayer player = canvas.player;
    int h = getHeight() - PlayerWindow.HEIGHT;
    player.imageX = getX() + (getWidth() - player.width) / 2;
    player.imageY = getY() + (h - player.height) / 2;
    // while the enlarged window holds the canvas, that window lays it out
    if (this == canvas.getParent()) {
      canvas.setBounds(player.imageX - getX(), player.imageY - getY(), player.width, player.height);
    } else if (null != canvas.getParent()) {
      canvas.getParent().validate();
    }
    controlPanel.setBounds(0, h, getWidth(), PlayerWindow.HEIGHT);
  }
}
