package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Each click toggles mute on the target returned for the held window.
 */
class MuteToggleListener extends MouseAdapter {

    private final PlayerWindow toggle_mute;

    MuteToggleListener(PlayerWindow toggle_mute) {
        this.toggle_mute = toggle_mute;
    }

    public final void mouseClicked(MouseEvent mouseevent) {
        PlayerWindow.getMuteTarget(toggle_mute).toggle_mute();
    }
}
