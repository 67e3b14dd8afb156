/*
 * Each click toggles mute on whatever PlayerWindow.getMuteTarget returns for this window.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MuteToggleListener extends MouseAdapter {

    private final PlayerWindow window;

    MuteToggleListener(PlayerWindow window) {
        this.window = window;
    }

    public final void mouseClicked(MouseEvent mouseevent) {
        PlayerWindow.getMuteTarget(window).toggle_mute();
    }
}
