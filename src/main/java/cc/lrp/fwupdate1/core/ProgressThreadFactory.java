package cc.lrp.fwupdate1.core;

import java.util.concurrent.ThreadFactory;

/**
 * Creates low priority threads for the progress updates
 */
final class ProgressThreadFactory implements ThreadFactory {

	ProgressThreadFactory(DeviceConnection connection) {
	}
		
	@Override
	public Thread newThread(Runnable r) {
		Thread th = new Thread(r, "PercentUpdater");
		// Progress threads run at minimum priority under the name "PercentUpdater".
		th.setPriority(Thread.MIN_PRIORITY);
		return th;
	}
}
