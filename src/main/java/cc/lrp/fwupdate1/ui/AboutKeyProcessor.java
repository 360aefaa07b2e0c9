/*
 * Shows the about text in an information dialog titled like the frame when Ctrl+A is pressed,
 * after normal key dispatch has finished.
 */
package cc.lrp.fwupdate1.ui;

import cc.lrp.fwupdate1.core.Constants;

import java.awt.KeyEventPostProcessor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

final class AboutKeyProcessor implements KeyEventPostProcessor {
  private MainWindow frame;

  AboutKeyProcessor(MainWindow frame) {
    this.frame = frame;
  }

  @Override
  public final boolean postProcessKeyEvent(KeyEvent e) {
    // The modifiers must equal CTRL_MASK exactly, so Ctrl+Shift+A does not open the dialog.
    if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_A
        && e.getModifiers() == InputEvent.CTRL_MASK) {
      // icon 1 = information, buttons 1 = OK, default 1 = OK
      MessageDialog.showMessageWithDefault(frame, Constants.ABOUT_TEXT, frame.getTitle(), 1, 1, 1);
      return true;
    }
    return false;
  }

}
