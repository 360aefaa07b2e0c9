/*
 * Applies a connection state change carried by a property change event to the main window's
 * widgets and its connectionState field. The event's new value must be a ConnectionState; run
 * stores it, shows its name as the status key, and shows the interrupt warning only while the
 * state is ACTIVE, then adjusts buttons and fields for the particular state.
 */
package cc.lrp.fwupdate1.ui;

import cc.lrp.fwupdate1.util.ConnectionState;
import cc.lrp.fwupdate1.util.LocalizedMessage;

import java.beans.PropertyChangeEvent;

final class ConnectionStateUpdate implements Runnable {
  private PropertyChangeEvent event;
  private MainWindow frame;

  ConnectionStateUpdate(MainWindow frame, PropertyChangeEvent event) {
    this.frame = frame;
    this.event = event;
  }

  @Override
  public final void run() {
    // A null new value makes the toString call on the next line throw NullPointerException.
    frame.connectionState = (ConnectionState) event.getNewValue();
    frame.statusLabel.setKey(frame.connectionState.toString());
    frame.interruptWarning.setVisible(frame.connectionState == ConnectionState.ACTIVE);
    switch (frame.connectionState) {
      case CONNECTED:
        frame.statusLabel.setKey(frame.connectionState.toString());
        frame.connectText = new LocalizedMessage(frame.localizer, "btn_disconnect");
        frame.connectButton.setText(frame.connectText.getText());
        frame.connectButton.setEnabled(true);
        frame.openButton.setEnabled(true);
        break;
      // Disconnecting disables open and start, resets every firmware and file field to a dash and
      // sets the progress bar back to 0%.
      case DISCONNECTED:
        frame.statusLabel.setKey(frame.connectionState.toString());
        frame.connectText = new LocalizedMessage(frame.localizer, "btn_connect");
        frame.connectButton.setText(frame.connectText.getText());
        frame.connectButton.setEnabled(true);
        frame.openButton.setEnabled(false);
        frame.startButton.setEnabled(false);
        frame.fwSerialValue.setText("  -");
        frame.fwTypeValue.setText("  -");
        frame.fwVersionValue.setText("  -");
        frame.fileSerialValue.setText("  -");
        frame.fileTypeValue.setText("  -");
        frame.fileVersionValue.setText("  -");
        frame.progressBar.setValue(0);
        frame.progressBar.setString("0%");
        frame.progressPanel.repaint();
        break;
      // READY and ACTIVE only toggle the grouped actions through setActionsEnabled; the connect
      // button keeps its earlier text.
      case READY:
        frame.statusLabel.setKey(frame.connectionState.toString());
        frame.setActionsEnabled(true);
        break;
      case ACTIVE:
        frame.statusLabel.setKey(frame.connectionState.toString());
        frame.setActionsEnabled(false);
        break;
      case ERROR:
        frame.statusLabel.setKey(frame.connectionState.toString());
        frame.connectButton.setEnabled(true);
        break;
    }
  }

}
