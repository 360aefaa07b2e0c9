/*
 * Owns one serial link to the device and reports STATUS and PERCENT changes to registered
 * listeners. Every exchange is an 8-byte packet sent one byte at a time; each byte must echo back
 * twice, and bytes arriving after the last one form the device's reply. queryDevice tries the
 * probe packets, and update streams the firmware blocks through the same path. Progress is shared
 * through volatile counters that a background ProgressReporter thread samples every two seconds. A
 * disconnect stamps a time that makes the next connect wait.
 */
package cc.lrp.fwupdate1.core;

import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import cc.lrp.fwupdate1.Main;
import cc.lrp.fwupdate1.util.Charsets;
import cc.lrp.fwupdate1.util.ConnectionState;
import cc.lrp.fwupdate1.util.LocalizedException;
import cc.lrp.fwupdate1.util.LocalizedMessage;
import cc.lrp.fwupdate1.util.LocalizedMessageException;
import cc.lrp.fwupdate1.util.Messages;
import cc.lrp.fwupdate1.util.SerialConfig2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public final class DeviceSession {
    private static Logger log = AppController.log;
    private String portName = null;
    private SerialPortLocal port;
    private SerialConfig2 holder;
    /**
     * Volatile because it is read outside the synchronized methods.
     */
    private volatile ConnectionState state;
    PropertyChangeSupport changeSupport;
    /**
     * Guards echoBuffer during each byte's send-and-echo exchange.
     */
    private volatile Object echoLock;
    /**
     * done, total and startTime are written by the update loops and read by the ProgressReporter
     * thread.
     */
    volatile int done;
    volatile int total;
    volatile long startTime;
    /**
     * Stamped by disconnect; it starts at 0, so the first connect never waits.
     */
    private long lastConnectTime;
    private int[] echoBuffer;
    
    public DeviceSession(String portName) {
	echoBuffer = new int[2];
	this.portName = portName;
	echoLock = new Object();
	changeSupport = new PropertyChangeSupport(this);
	holder = new SerialConfig2();
	setConnectionState(ConnectionState.DISCONNECTED);
    }

    public final synchronized boolean connect(boolean simulate) throws LocalizedException {
	log.info("Connect started. Getting identifier for " + portName);
	// keep at least 3 seconds between a disconnect and the next connect
	long waitMillis = 3000L - (System.currentTimeMillis() - lastConnectTime);
	// Example: a disconnect 1200 ms ago gives 3000 - 1200 = 1800 ms of sleep.
	if (waitMillis > 0L) {
	    log.info("Earyly reconnect attempt. Waiting " + waitMillis + " miliseconds.");
	    try {
		Thread.sleep(waitMillis);
	    } catch (InterruptedException ex) {
		;
	    }
	}
	// In simulation no port is opened, but the state still becomes CONNECTED.
	if (!simulate)
	    try {
		SerialPortLocal.addPortName(portName);
		SerialConfig config = new SerialConfig(portName);
		config.setBitRate(8);
		config.setDataBits(3);
		config.setStopBits(0);
		config.setParity(0);
		config.setTxLen(0);
		config.setRxLen(8);
		log.info("Serial params: " + config.getSettingsString());
		port = new SerialPortLocal(config);
		port.setTimeoutRx(1000);
		int libVersion = port.getLibVer();
		// The major version sits in the high 16 bits and the short cast keeps the low 16 bits, so
		// 0x00050003 logs as 5.3.
		int majorVersion = libVersion >> 16;
		int minorVersion = (short) libVersion;
		log.info("DLL version: " + majorVersion + "." + minorVersion);
		// Flushing both buffers keeps stale bytes from being read as the first echo.
		port.setDTR(true);
		port.txFlush();
		port.rxFlush();
		log.info("Buffers: Input=" + config.getTxLen() + " Output=" + config.getRxLen());

		try {
		    Thread.sleep(100L);
		} catch (InterruptedException ex) {
		    ;
		}
	    } catch (IOException ex) {
		throw new LocalizedException(new LocalizedMessage(Main.messages, "err_io_connect"),
					     ex);
	    }
	setConnectionState(ConnectionState.CONNECTED);
	log.info("Connection complete");
	return true;
    }

    public final synchronized void disconnect(boolean simulate) {
	log.info("Disconnecting");
	// Flush failures are ignored and close failures only logged, so the state always ends
	// DISCONNECTED and the timestamp is always set.
	if (!simulate && port != null) {
	    try {
		port.txFlush();
		port.rxFlush();
	    } catch (IOException ex) {
		;
	    }
	    try {
		port.close();
	    } catch (IOException ex) {
		log.warn("Error while closing the port", ex);
	    }
	}
	setConnectionState(ConnectionState.DISCONNECTED);
	log.info("Disconnected");
	lastConnectTime = System.currentTimeMillis();
    }

    /**
     * Needs exactly 8 bytes and an open port. Returns null when nothing follows the last echo,
     * otherwise every byte that arrived after it.
     */
    private int[] sendPacket(byte[] data) throws LocalizedException, IOException {
	int[] response = null;
	if (data.length != 8) {
	    throw new LocalizedException("Incorrect input data length: " + data.length);
	}
	for (int i = 0; i < 8; i++) {
	    synchronized (echoLock) {
		// Reset to -1, which can never equal a masked byte, so an interrupted wait ends in an
		// invalid-echo error.
		echoBuffer[0] = -1;
		echoBuffer[1] = -1;
		// Masking makes a negative byte such as -16 compare as 240.
		int expected = data[i] & 0xFF;
		port.putByte(data[i]);
		port.txDrain();
		// every byte sent must come back twice
		try {
		    // Polls every 3 ms and gives up after about 1000 polls, roughly 3 seconds, with code
		    // 4.
		    for (int j = 0; port.rxReadyCount() < 2;) {
			Thread.sleep(3L);
			if (j++ > 1000) {
			    throw new LocalizedException("Timeout while waiting for echo of block " + i,
							 4);
			}
		    }
		    echoBuffer[0] = port.getByte();
		    echoBuffer[1] = port.getByte();
		} catch (InterruptedException ex) {
		    log.error("interrupted while waiting for echo");
		}
		if ((echoBuffer[0] != expected) || (echoBuffer[1] != expected)) {
		    throw new LocalizedException("Invalid echo! Input:" + Integer.toHexString(expected) + " Echo: "
						 + Integer.toHexString(echoBuffer[0]) + " "
						 + Integer.toHexString(echoBuffer[1]), 8);
		}
		// After the last byte it waits 8 ms for a reply; if bytes appear it waits another 10 ms
		// and reads everything pending.
		if (i == 7) {
		    try {
			Thread.sleep(8L);
			int count = port.rxReadyCount();
			if (count > 0) {
			    Thread.sleep(10L);
			    Thread.yield();
			    count = port.rxReadyCount();
			    response = new int[count];
			    for (int k = 0; k < count; k++) {
				response[k] = port.getByte();
			    }
			}
		    } catch (InterruptedException ex) {
			log.error("Error, interrupted while waiting for packet response!", ex);
		    }
		} else if (port.rxReadyCount() > 0) {
		    log.warn("rxReadycount>0");
		    port.rxFlush();
		}
	    }
	}
	return response;
    }

    /**
     * Tries each key in FirmwareInfo.queries in order, and the first one that draws a reply
     * defines the device. Ends READY on success and ERROR on exception.
     */
    public final synchronized FirmwareInfo queryDevice() throws LocalizedException, LocalizedMessageException {
	FirmwareInfo firmware = null;
	setConnectionState(ConnectionState.ACTIVE);
	try {
	    port.rxFlush();
	    for (int i = 0; i < FirmwareInfo.queries.length; i++) {
		log.info("Querying..." + i);
		int[] response = sendPacket(FirmwareInfo.queries[i]);
		if (response != null) {
		    log.info("Response: " + Charsets.formatInts(response));
		    firmware = new FirmwareInfo(response);
		    log.info("Firmware: " + firmware);
		    break;
		}
		log.info("No response");
	    }
	} catch (Exception ex) {
	    setConnectionState(ConnectionState.ERROR);
	    try {
		port.rxFlush();
	    } catch (IOException e) {
		;
	    }
	    // Code 4 (echo timeout) and code 8 (wrong echo) become user messages; other
	    // LocalizedExceptions pass through, and any other exception is wrapped.
	    if ((ex instanceof LocalizedException)) {
		if (((LocalizedException) ex).getCode() == 4) {
		    throw new LocalizedMessageException(
							new LocalizedMessage(Main.messages, "msg_connect_device"),
							ex);
		}
		if (((LocalizedException) ex).getCode() == 8) {
		    throw new LocalizedMessageException(new LocalizedMessage(Main.messages, "msg_invalid_echo"),
							ex);
		}
		throw ((LocalizedException) ex);
	    }
	    throw new LocalizedException(ex);
	}
	if (firmware == null) {
	    throw new LocalizedMessageException(new LocalizedMessage(Main.messages, "err_cannot_detect_device"));
	}
	setConnectionState(ConnectionState.READY);
	return firmware;
    }

    /**
     * Mirrors update without the port: 15 ms per block, so 200 blocks take about 3 seconds, with
     * the same reporter thread and closing events.
     */
    public final synchronized long simulateUpdate(FirmwareFile firmware) {
	setConnectionState(ConnectionState.ACTIVE);
	List blocks = firmware.getBlocks();
	startTime = System.currentTimeMillis();
	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	ProgressReporter reporter = new ProgressReporter(this);
	Thread reporterThread = new Thread(reporter);
	reporterThread.setName("Percent Updater");
	reporterThread.setPriority(8);
	reporterThread.start();
	total = blocks.size();
	for (done = 0; done < total; done++) {
	    try {
		Thread.sleep(15L);
	    } catch (InterruptedException ex) {
		;
	    }

	}
	long elapsedTime = System.currentTimeMillis() - startTime;
	reporterThread.interrupt();
	changeSupport.firePropertyChange("PERCENT", 0, 100);

	log.info("Update complete");
	setConnectionState(ConnectionState.READY);
	return elapsedTime;
    }

    /**
     * Sends each block in order, and any reply from the device during the transfer counts as a
     * failure. On failure it resets done, flushes the port, sets ERROR, stops the reporter and
     * maps echo timeout and wrong-echo codes to translated messages.
     */
    public final synchronized long update(FirmwareFile firmware) throws LocalizedException {
	log.info("Starting update");
	setConnectionState(ConnectionState.ACTIVE);
	int[] response = null;
	List blocks = firmware.getBlocks();
	byte[] data = null;
	startTime = System.currentTimeMillis();
	try {
	    port.rxFlush();
	} catch (IOException ex) {
	    ;
	}
	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	ProgressReporter reporter = new ProgressReporter(this);
	Thread reporterThread = new Thread(reporter);
	reporterThread.setName("Percent Updater");
	reporterThread.setPriority(Thread.MIN_PRIORITY);
	reporterThread.start();
	total = blocks.size();
	// done is both the loop index and the progress figure the reporter reads.
	for (done = 0; done < total; done++) {
	    data = (byte[]) blocks.get(done);
	    try {
		response = sendPacket(data);
		if (response != null) {
		    String s = "Device response during update. Restarting. Response: " + Charsets.formatInts(response);

		    throw new LocalizedException(s);
		}
	    }

	    catch (Exception ex) {
		log.error("Error during update.", ex);
		done = 0;
		try {
		    port.rxFlush();
		} catch (IOException e) {
		    ;
		}
		setConnectionState(ConnectionState.ERROR);
		reporterThread.interrupt();
		if ((ex instanceof LocalizedException)) {
		    if (((LocalizedException) ex).getCode() == 4) {
			throw new LocalizedException(Messages.translate("msg_connect_device"), ex);
		    }
		    if (((LocalizedException) ex).getCode() == 8) {
			throw new LocalizedException(Messages.translate("msg_invalid_echo"), ex);
		    }
		    throw ((LocalizedException) ex);
		}
		if ((ex instanceof LocalizedException)) {
		    throw ((LocalizedException) ex);
		}
		throw new LocalizedException(ex);
	    }

	}

	long elapsedTime = System.currentTimeMillis() - startTime;
	reporterThread.interrupt();
	// The reporter only samples every two seconds, so a final 100 percent event is fired here.
	changeSupport.firePropertyChange("PERCENT", 0, 100);
	log.info("Update complete");
	setConnectionState(ConnectionState.READY);
	return elapsedTime;
    }
    
    /**
     * The event fires before the field changes so it carries the previous state;
     * PropertyChangeSupport skips it when old and new are equal.
     */
    private void setConnectionState(ConnectionState newState) {
	changeSupport.firePropertyChange("STATUS", this.state, newState);
	state = newState;
    }

    public final void addChangeListener(PropertyChangeListener l) {
	changeSupport.addPropertyChangeListener(l);
    }

    /**
     * Every two seconds it sends each listener a PERCENT event with the percent done as the new
     * value and the remaining-time estimate as the old value, and it stops when interrupted.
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
    		    // Example: total 400, done 100 and 20000 ms elapsed give 300 * 20000 / 100 * 0.001
    		    // = 60, alongside 25 percent.
    		    remainingMillis = (int) ((session.total - session.done) * elapsedMillis / session.done * 0.001D);
    		}
    		// handed to each listener, as firePropertyChange drops equal old and new values
    		for (PropertyChangeListener l : session.changeSupport.getPropertyChangeListeners())
    		    l.propertyChange(new PropertyChangeEvent(session, "PERCENT", remainingMillis, percent));
    	    }
    	} catch (InterruptedException ex) {
    	    return;
    	}
        }
    }
}
