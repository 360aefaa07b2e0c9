package cc.lrp.fwupdate1.core;

import cc.lrp.fwupdate1.Main;
import cc.lrp.fwupdate1.ui.MainFrame;

/**
 * Creates and shows the main frame in GUI mode
 */
final class FrameLauncher implements Runnable {
    private Updater updater;

    /**
     * @param updater Updater instance whose status listener becomes the frame
     */
    FrameLauncher(Updater updater) {
        this.updater = updater;
    }
    
    @Override
	public void run() {
		MainFrame frame = new MainFrame(Main.messages);
		frame.setLocationRelativeTo(null);
		// Set here so connect attaches the frame when it first creates the connection.
		updater.statusListener = frame;
		frame.setVisible(true);
	}
}
