package cc.lrp.fwupdate1.ui;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import cc.lrp.fwupdate1.core.AppController;
import cc.lrp.fwupdate1.core.ErrorReporter;
import cc.lrp.fwupdate1.core.FirmwareInfo;
import cc.lrp.fwupdate1.util.ConnectionState;
import cc.lrp.fwupdate1.util.LocalizedException;
import cc.lrp.fwupdate1.util.LocalizedMessageException;

/**
 * Runs one WorkerOperation in the background. Each result is returned as a String and handed to
 * the frame in done().
 */
final class OperationWorker extends SwingWorker {
  private WorkerOperation operation;
  private MainWindow frame;

  public OperationWorker(MainWindow frame, WorkerOperation operation) {
    this.frame = frame;
    this.operation = operation;
  }

  @Override
  protected final void done() {
    try {
      // get() returns without waiting here, because done() runs only after the background work has
      // finished.
      frame.finishOperation(this.get(), operation);
    } catch (InterruptedException e1) {
      MainWindow.LOG.error("Worker" + operation + " interrupted.", e1);
      AppController.closeSession();
    } catch (ExecutionException e1) {
      MainWindow.LOG.error("Worker" + operation + " error.", e1);
      frame.connectionState = ConnectionState.ERROR;
      ErrorReporter.report(e1.getCause());
      AppController.closeSession();
    } catch (CancellationException e1) {
      MainWindow.LOG.error("Worker" + operation + " canceled.", e1);
    }
  }

  @Override
  protected final Object doInBackground() throws LocalizedException, LocalizedMessageException {
    switch (operation) {
      case CONNECT:
        FirmwareInfo devInfo = AppController.connectDevice();
        return devInfo.toString();
      case UPDATE:
        long elapsedTime = AppController.runUpdate();
        // Milliseconds are truncated to whole seconds: 2999 ms gives "2".
        return Integer.toString((int) (elapsedTime / 1000));
      case VERIFY:
        boolean result = AppController.verify();
        return Boolean.toString(result);
    }
    return null;
  }
}
