/*
 * Prints PERCENT events on one console line, with a carriage return overwriting the last figure;
 * other properties are ignored.
 */
package cc.lrp.fwupdate1.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ConsoleProgressListener implements PropertyChangeListener {
    public final void propertyChange(PropertyChangeEvent e) {
	if (e.getPropertyName().equals("PERCENT")) {
	    System.out.print("\r" + e.getNewValue() + "% completed.");
	}
    }
}
