/*
 * Copies a connection-state change, taken from a property change event, into the main frame. It
 * stores the new state, updates the status text and warning label, and enables, disables or resets
 * the controls that belong to that state. The event's new value must be a ConnectionState, or the
 * cast throws ClassCastException.
 */
package cc.lrp.fwupdate1.ui;

import java.beans.PropertyChangeEvent;

import cc.lrp.fwupdate1.util.ConnectionState;

final class StateUpdater implements Runnable {

	private MainFrame frame;
	private PropertyChangeEvent event;

	StateUpdater(MainFrame frame, PropertyChangeEvent event) {
		this.frame = frame;
		this.event = event;
	}

	/**
	 * Invoked when connection status changes.
	 */
	@Override
	public final void run() {
		// The frame's state is replaced before any widget changes, so enableControls and the
		// switch below see the new value.
		frame.state = (ConnectionState) event.getNewValue();
		frame.statusLabel.setKey(frame.state.toString());
		// The warning shows only while an operation is active and is hidden in every other state.
		frame.warningLabel.setVisible(frame.state == ConnectionState.ACTIVE);
		switch (frame.state) {
		case CONNECTED:
			frame.statusLabel.setKey(frame.state.toString());
			// Once connected, the same button is relabelled so that its next press disconnects.
			frame.connectButton.setKey("btn_disconnect");
			frame.connectButton.setEnabled(true);
			frame.openButton.setEnabled(true);
			break;
		case READY:
			frame.statusLabel.setKey(frame.state.toString());
			MainFrame.enableControls(frame, true);
			break;
		case ACTIVE:
			frame.statusLabel.setKey(frame.state.toString());
			MainFrame.enableControls(frame, false);
			break;
		case DISCONNECTED:
			frame.statusLabel.setKey(frame.state.toString());
			frame.connectButton.setKey("btn_connect");
			frame.connectButton.setEnabled(true);
			frame.openButton.setEnabled(false);
			frame.startButton.setEnabled(false);
			// Disconnecting clears every device and file field and resets the progress bar to 0%.
			// Stale values from the previous device therefore never remain on screen.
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
		case ERROR:
			frame.statusLabel.setKey(frame.state.toString());
			frame.connectButton.setEnabled(true);
			break;
		default:
			// nothing to do
		}
	}

}
