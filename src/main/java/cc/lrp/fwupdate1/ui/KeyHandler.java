package cc.lrp.fwupdate1.ui;

import cc.lrp.fwupdate1.core.Constants;

import java.awt.KeyEventPostProcessor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * Handles keypress to trigger the About dialogue when the user presses CTRL-A.
 * The KeyboardFocusManager must be initialized with an instance of this class.
 */
final class KeyHandler
    implements
        KeyEventPostProcessor
{

    /** A reference to the MainFrame */
    private MainFrame frame;

    KeyHandler(MainFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final boolean postProcessKeyEvent(KeyEvent e)
    {
        boolean handled = false;

        if (e.getID() == KeyEvent.KEY_PRESSED)
        {
            if (e.getKeyCode() == KeyEvent.VK_A)
            {
                // The modifiers must equal Ctrl alone, so Ctrl+Shift+A or Ctrl+Alt+A does not open
                // the dialog.
                if (e.getModifiers() == InputEvent.CTRL_MASK)
                {
                    MessageDialog.showMessageWithDefault(frame, Constants.ABOUT_TEXT,
                        frame.getTitle(), 1, 1, 1);
                    // Returning true stops later post-processors from seeing this key event.
                    handled = true;
                }
            }
        }

        return handled;
    }
}
