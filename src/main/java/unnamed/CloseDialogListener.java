/*
 * On a click, hides the dialog and the shared parent frame returned by
 * MessageDialog.getParentFrame.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CloseDialogListener extends MouseAdapter {

    private final MessageDialog dialog;

    CloseDialogListener(MessageDialog dialog) {
        this.dialog = dialog;
    }

    public final void mouseClicked(MouseEvent mouseevent) {
        dialog.setVisible(false);
        if(null != MessageDialog.getParentFrame())
            MessageDialog.getParentFrame().setVisible(false);
    }
}
