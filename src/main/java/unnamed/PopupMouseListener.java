package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

/**
 * Presses and releases may open the popup menu. A left click during a session resumes playback,
 * or, where the script URL parameter is given, hands that URL to the page instead.
 */
final class PopupMouseListener extends MouseAdapter {
  private final vxmPlayer player;

  PopupMouseListener(vxmPlayer player) {
    this.player = player;
  }

  public final void mousePressed(MouseEvent e) {
    vxmPlayer.dispatchPopup(player, e);
  }

  public final void mouseReleased(MouseEvent e) {
    vxmPlayer.dispatchPopup(player, e);
  }

  public final void mouseClicked(MouseEvent e) {
    // Other buttons, or clicks before the player is ready, do nothing.
    if (MouseEvent.BUTTON1 != e.getButton() || !vxmPlayer.isReady(player)) return;
    URL url = vxmPlayer.scriptUrlOf(player);
    if (null != url) {
      // The applet context passes the URL to the browser to show.
      player.getAppletContext().showDocument(url);
    } else {
      player.start_playback();
    }
  }
}
