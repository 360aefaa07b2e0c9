package cc.lrp.fwupdate1.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseHandler extends WindowAdapter {
  private MainWindow frame;

  WindowCloseHandler(MainWindow frame) {
    this.frame = frame;
  }

  @Override
  public final void windowClosing(WindowEvent e) {
    frame.closeWindow();
  }
}
