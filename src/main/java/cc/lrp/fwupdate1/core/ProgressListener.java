package cc.lrp.fwupdate1.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Prints the update progress on the console in batch mode
 */
final class ProgressListener implements PropertyChangeListener {
	
	ProgressListener(Updater updater) {
	}

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only PERCENT events print. "\r" rewrites the same console line.
        if (evt.getPropertyName().equals("PERCENT")) {
            System.out.print("\r" + evt.getNewValue() + "% completed.");
        }
    }
}
