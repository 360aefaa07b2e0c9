/*
 * Runs one connect, flash or verify step on a background thread through the frame's updater,
 * turning the outcome into a string. When the work ends, done() runs on the Event Dispatch Thread
 * and passes that string to MainFrame.workerDone. If the step threw, it instead logs the error,
 * sets the frame to the error state, shows the cause and disconnects.
 */
package cc.lrp.fwupdate1.ui;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import cc.lrp.fwupdate1.core.FirmwareInfo;
import cc.lrp.fwupdate1.core.LocalizedMessages;
import cc.lrp.fwupdate1.util.CatalogException;
import cc.lrp.fwupdate1.util.ConnectionState;
import cc.lrp.fwupdate1.util.LocalizedMessageException;

/**
 * Runs one Operation off the Event Dispatch Thread and hands its result string to
 * MainFrame.workerDone.
 */
final class OperationWorker extends SwingWorker<Object,Object> {

	private WorkerOperation operation;
	private MainFrame frame;

	public OperationWorker(MainFrame frame, WorkerOperation operation) {
		super();
		this.frame = frame;
		this.operation = operation;
	}

	/**
	 * Executed on the Event Dispatch Thread when operation is done
	 */
	@Override
	protected final void done() {
		try {
			// get() rethrows anything thrown by doInBackground, wrapped in ExecutionException.
			// This sends failures into the catch blocks instead of to workerDone.
			MainFrame.workerDone(frame, get(), operation);
		} catch (InterruptedException e) {
			MainFrame.logger.error(new StringBuilder("Worker")
					.append(operation).append(" interrupted.").toString(), e);
			frame.updater.disconnect();
		} catch (ExecutionException e) {
			MainFrame.logger.error(new StringBuilder("Worker").append(
					operation).append(" error.").toString(), e);
			frame.state = ConnectionState.ERROR;
			frame.updateResultValue.setKey("lbl_clear");
			// The cause is shown rather than the wrapper, so the user sees the CatalogException or
			// LocalizedMessageException raised by the updater.
			LocalizedMessages.showError(e.getCause(), frame);
			frame.updater.disconnect();
		} catch (CancellationException e) {
			MainFrame.logger.error(new StringBuilder("Worker").append(
					operation).append(" canceled.").toString(), e);
		}
	}

	/**
	 * Executed on a background thread
	 */
	@Override
	protected final Object doInBackground() throws CatalogException, LocalizedMessageException {
		switch (operation) {
		case CONNECT:
			FirmwareInfo info = frame.updater.connect();
			return info.toString();
		case UPDATE:
			// The flash result is divided by 1000 and truncated, so a result of 12345 is reported
			// as "12".
			int elapsed = (int) (frame.updater.flash() / 1000);
			return Integer.toString(elapsed);
		case VERIFY:
			boolean success = frame.updater.verify();
			return Boolean.toString(success);
		default:
			// Any other operation value finishes with a null result, which is still passed to
			// workerDone.
			return null;
		}
	}
}
