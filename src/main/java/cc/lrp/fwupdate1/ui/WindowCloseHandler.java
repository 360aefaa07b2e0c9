/*
 * Sends a window close request to the exit routine of whichever frame built this handler.
 */
package cc.lrp.fwupdate1.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseHandler extends WindowAdapter {
  private MainWindow frame;
  private MainFrame mainFrame;

  WindowCloseHandler(MainWindow frame) {
    this.frame = frame;
  }

  WindowCloseHandler(MainFrame frame) {
    this.mainFrame = frame;
  }

  @Override
  public final void windowClosing(WindowEvent e) {
    // Each constructor sets only its own field, so a handler built from a MainWindow leaves
    // mainFrame null and takes the else branch.
    if (mainFrame != null) {
      MainFrame.requestExit(mainFrame);
    } else {
      frame.exitApplication();
    }
  }
}
