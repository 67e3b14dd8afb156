/*
 * Shows a modal message centred on the screen, one label per piece of the text. showMessage
 * creates one parent frame on first use and reuses it for every later dialog. Each dialog's Close
 * button gets a CloseDialogListener, which hides both the dialog and that frame.
 */
package unnamed;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Toolkit;

final class MessageDialog extends Dialog {

    
	private Button closeButton;

	private static Frame parentFrame;

    // Constructor
    private MessageDialog(Frame frame, String msg) {
        super(frame, vxmPlayer.PLAYER_NAME, true);
        GridBagLayout gridbaglayout = new GridBagLayout();
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        setLayout(gridbaglayout);
        closeButton = new Button(StringTable.Strings.get(576));
        int j;
        int i = 0;
        do {
            // Splits the message at each occurrence of the separator string and resumes one
            // character after it. Each piece becomes a label with a prefix string in front.
            j = msg.indexOf(StringTable.Strings.get(579), i);
            Label label;
            if(j >= 0) {
                label = new Label(StringTable.Strings.get(581) + msg.substring(i, j));
                i = j + 1;
            } else {
                label = new Label(StringTable.Strings.get(581) + msg.substring(i));
            }
            // gridwidth 0 is GridBagConstraints.REMAINDER, so each label takes its own row; anchor
            // 17 is WEST.
            gridbagconstraints.gridwidth = 0;
            gridbagconstraints.ipady = 0;
            gridbagconstraints.fill = 0;
            gridbagconstraints.weighty = 0.0D;
            gridbagconstraints.weightx = 0.0D;
            gridbagconstraints.anchor = 17;
            gridbagconstraints.gridx = 20;
            gridbagconstraints.ipadx = 5;
            // The last piece gets RELATIVE (-1) height.
            if(j < 0)
                gridbagconstraints.gridheight = -1;
            else
                gridbagconstraints.gridheight = 11;
            gridbaglayout.setConstraints(label, gridbagconstraints);
            add(label);
        } while(j >= 0);
        // The button is centred (anchor 10) with 5 pixels above it and 10 below.
        gridbagconstraints.anchor = 10;
        gridbagconstraints.gridx = 20;
        gridbagconstraints.ipady = 0;
        gridbagconstraints.ipadx = 0;
        gridbagconstraints.gridheight = 0;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.weightx = 0.0D;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.insets = new Insets(5, 0, 10, 0);
        gridbaglayout.setConstraints(closeButton, gridbagconstraints);
        closeButton.addMouseListener(new CloseDialogListener(this));
        add(closeButton);
        pack();
    }

    static final void showMessage(String errorMsg) {
        // Created only on the first call; every later dialog shares this frame.
        if(null == parentFrame)
            parentFrame = new Frame(StringTable.Strings.get(574));
        MessageDialog messagedialog = new MessageDialog(parentFrame, errorMsg);
        Dimension dimension = messagedialog.getSize();
        parentFrame.setSize(dimension.width, dimension.height);
        dimension = messagedialog.getSize();
        Toolkit toolkit = messagedialog.getToolkit();
        Dimension dimension1 = toolkit.getScreenSize();
        // Subtraction binds before the shift, so this is half the free space. For example, a
        // screen 1280 wide and a dialog 300 wide give x = 490.
        messagedialog.setLocation(dimension1.width - dimension.width >> 1, dimension1.height - dimension.height >> 1);
        messagedialog.pack();
        messagedialog.toFront();
        // The dialog is modal, so this call returns only after the dialog is hidden.
        messagedialog.setVisible(true);
    }

    static final Frame getParentFrame() {
        return parentFrame;
    }
}
