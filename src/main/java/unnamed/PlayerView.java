package unnamed;

import java.awt.Container;
import java.awt.Dimension;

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
    // bounds before the player adds it, so that the reused bar's window keeps its shape
    setBounds(0, 0, canvas.player.getWidth(), canvas.player.getHeight());
    add(canvas);
    add(controlPanel);
    // a new session's canvas goes to the enlarged window while that is open
    FullscreenFrame frame = canvas.player.fullscreenFrame;
    if (null != frame) {
      // removeAll drops whatever that window showed before, so only the new canvas is inside.
      frame.removeAll();
      frame.add(canvas);
      frame.validate();
    }
  }

  public final void doLayout() {
    vxmPlayer player = canvas.player;
    // The bar's top edge, e.g. 224 in a view 240 high.
    int h = getHeight() - PlayerWindow.HEIGHT;
    place(player, getSize());
    // while the enlarged window holds the canvas, that window lays it out
    if (this == canvas.getParent()) {
      canvas.setBounds(player.imageX, player.imageY, player.width, player.height);
    } else if (null != canvas.getParent()) {
      canvas.getParent().validate();
    }
    controlPanel.setBounds(0, h, getWidth(), PlayerWindow.HEIGHT);
  }

  /**
   * Sets imageX and imageY, where the canvas lies in a view of this size at the applet's origin;
   * the posters are made before the view is laid out.
   */
  static void place(vxmPlayer player, Dimension size) {
    // Integer halving centres the canvas, e.g. a 320 by 256 view with a 160 by 120 video gives
    // imageX 80 and imageY (256 - 16 - 120) / 2 = 60; a view smaller than the video gives negative
    // offsets.
    player.imageX = (size.width - player.width) / 2;
    player.imageY = (size.height - PlayerWindow.HEIGHT - player.height) / 2;
  }
}
