package cc.lrp.fwupdate1.core;

/**
 * Every 2 s publishes "PERCENT": percent as the new value and estimated seconds left as the old
 * value. It stops on interrupt.
 */
final class ProgressReporter implements Runnable {
    private int percent;
    private int remainingMillis;
    private DeviceSession session;
    
    ProgressReporter(DeviceSession s) {
	this.session = s;
	remainingMillis = 0;
    }
    
    public final void run() {
	try {
	    while (true) {
		Thread.sleep(2000L);
		percent = (session.done * 100 / session.total);
		if (session.done > 0) {
		    long elapsedMillis = System.currentTimeMillis() - session.startTime;
		    // With 50 of 200 blocks done in 10000 ms: 150*10000/50*0.001 = 30 s.
		    remainingMillis = (int) ((session.total - session.done) * elapsedMillis / session.done * 0.001D);
		}
		session.changeSupport.firePropertyChange("PERCENT", remainingMillis,
							 percent);
	    }
	} catch (InterruptedException ex) {
	    return;
	}
    }
}
