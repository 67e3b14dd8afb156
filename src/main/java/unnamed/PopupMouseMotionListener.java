package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;

/**
 * With the show-status parameter, moving over the video shows the script URL in the page's status
 * line, as a link would.
 */
final class PopupMouseMotionListener extends MouseMotionAdapter {
  private final vxmPlayer player;

  PopupMouseMotionListener(vxmPlayer player) {
    this.player = player;
  }

  public final void mouseMoved(MouseEvent e) {
    URL url = vxmPlayer.scriptUrlOf(player);
    if (player.showStatus && null != url) {
      player.showStatus(url.toExternalForm());
    }
  }
}
