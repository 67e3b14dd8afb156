/*
 * Routes control button actions to the player by parsing each action command as an integer: 1 to 4
 * call toggle_playback, stop_playback, toggle_mute and toggle_fscreen, and 9 opens a string-table
 * URL in the applet context.
 */
package unnamed;

import java.net.URL;

import unnamed.StringTable;

class ControlActionListener implements java.awt.event.ActionListener {
  private final vxmPlayer player;

  ControlActionListener(vxmPlayer player) { this.player = player; }

  public final void actionPerformed(java.awt.event.ActionEvent evt) {
    // A command that is not an integer throws NumberFormatException out of this method; numbers
    // without a case do nothing.
    switch (Integer.parseInt(evt.getActionCommand())) {
      case 1: player.toggle_playback(); break;
      case 2: player.stop_playback(); break;
      case 3: player.toggle_mute(); break;
      case 4: player.toggle_fscreen(); break;
      case 9:
        try { this.player.getAppletContext().showDocument
                (new URL(StringTable.get(434)), StringTable.get(455)); }
        catch (Exception e) { }
        break;
    }
  }
}
