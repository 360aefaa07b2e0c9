package cc.lrp.fwupdate1.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

	  /**
     * Calculates and outputs progress into status
     *
     */
    final class ProgressReporter implements Runnable {

        private final long startTime;
        private DeviceConnection connection;

        ProgressReporter(DeviceConnection connection) {
            this.connection = connection;
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public final void run() {
            // Nothing is reported until one block is done, which also keeps progress from being a
            // zero divisor.
            if (connection.progress > 0) {
                int percent = connection.progress * 100 / connection.total;
                long passed = System.currentTimeMillis() - startTime;
                int remaining = connection.total - connection.progress;
                // Remaining seconds, e.g. 100 blocks done in 20000 ms with 300 left gives 60.
                int estimated = (int) ((remaining * passed / connection.progress) * 0.001);
                // The old value carries the estimated seconds left, the new value the percent.
                // Each listener gets it even when the two are equal, which firePropertyChange drops.
                for (PropertyChangeListener listener : connection.support.getPropertyChangeListeners()) {
                    listener.propertyChange(new PropertyChangeEvent(connection, "PERCENT", estimated, percent));
                }
            }
        }
    }
