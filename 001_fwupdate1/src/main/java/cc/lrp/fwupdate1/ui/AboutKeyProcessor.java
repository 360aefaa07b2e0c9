package cc.lrp.fwupdate1.ui;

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
    if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_A
        && e.getModifiers() == InputEvent.CTRL_MASK) {
      // icon 1 = information, buttons 1 = OK, default 1 = OK
      MessageDialog.showDialog(frame, "Acme FirmwareUpdater 2.0.7\nCopyright  2011-2012  -  Acme  www.acme.example\n\nSoftware design and development by:  Alex Sample\n alex.sample@mail.example", frame.getTitle(), 1, 1, 1);
      return true;
    }
    return false;
  }

}
