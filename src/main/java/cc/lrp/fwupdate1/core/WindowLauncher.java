/*
 * Builds and centers the main window, makes it the progress listener, then shows it; openWindow
 * runs it on the Swing thread.
 */
package cc.lrp.fwupdate1.core;

import cc.lrp.fwupdate1.ui.MainWindow;

final class WindowLauncher implements Runnable {
    public final void run() {
	MainWindow gui = new MainWindow();
	gui.setLocationRelativeTo(null);
	AppController.listener = gui;
	gui.setVisible(true);
    }
}
