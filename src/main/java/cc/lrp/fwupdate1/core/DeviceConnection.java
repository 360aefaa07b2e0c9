/*
 * Drives a serial link to the device. connect opens and configures the port, queryDevice sends
 * identification packets and parses the first reply into a FirmwareInfo, and updateFirmwareAligned
 * streams a FirmwareFile's 8-byte blocks, checking the doubled echo of every byte before sending
 * the next. queryDevice and updateFirmwareAligned use the port that a non-simulated connect
 * opened, and connect, disconnect, queryDevice and both update methods are synchronized, so only
 * one of them works on the port at a time. Each status change is published as a STATUS property
 * change, while a ProgressReporter on its own scheduled thread polls the volatile progress and
 * total fields once a second during an update. disconnect records when it ran so that the next
 * connect can keep a gap of at least three seconds.
 */
package cc.lrp.fwupdate1.core;

import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import cc.lrp.fwupdate1.Main;
import cc.lrp.fwupdate1.util.CatalogException;
import cc.lrp.fwupdate1.util.Charsets;
import cc.lrp.fwupdate1.util.ConnectionState;
import cc.lrp.fwupdate1.util.LocalizedMessageException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Serial port connection to the device
 *
 */
public final class DeviceConnection {

    private static final Logger log = Updater.LOG;
    private final String portName;
    private SerialPortLocal port;
    /**
     * Volatile so a read from another thread sees the latest value; within this class it only
     * supplies the old value of the next STATUS event.
     */
    private volatile ConnectionState status;
    /**
     * Package-private so ProgressReporter can reach the listeners directly and deliver PERCENT
     * events itself.
     */
    final PropertyChangeSupport support;
    /**
     * Written by the update thread and read by the ProgressReporter thread, hence volatile; 500 of
     * a total of 2000 is reported as 25 percent.
     */
    volatile int progress; // number of blocks transferred
    volatile int total;
    /**
     * Milliseconds of the last disconnect; it stays 0 until the first disconnect, so the first
     * connect never waits.
     */
    private long disconnectedAt;
    private final LocalizedMessages messages; //shortcut
    

    /**
     * Constructor
     *
     * @param portName
     */
    public DeviceConnection(final String portName) {
        // Main.messages is read once here, so it must be set before a connection is created.
        this.messages = Main.messages;
        this.portName = portName;
        this.support = new PropertyChangeSupport(this);
        // Setting the first state through setStatus means status is never null afterwards; no
        // listener can be registered yet, so no one receives this event.
        this.setStatus(ConnectionState.DISCONNECTED);
    }

    
    /**
     * Connects
     * @param simulate
     * @throws CatalogException 
     */
    public final synchronized void connect(boolean simulate) throws CatalogException {
        log.info("Connect started. Getting identifier for " + portName);
        //check if we have to wait for reconnect
        long timeout = 3000 - (System.currentTimeMillis() - disconnectedAt); //wait at least 3 seconds
        // If disconnect ran 1200 ms ago, timeout is 1800 and the call sleeps that long; after
        // three seconds or more, or before any disconnect, it is zero or negative and nothing
        // waits.
        if (timeout > 0) {
            log.info("Early reconnect attempt. Waiting " + timeout + " miliseconds.");
            sleepMillis(timeout);
        }
        // With simulate set, no port is opened, yet the status still becomes CONNECTED.
        if (!simulate) {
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
                port.clearReadSinceRxBufCheck();
                port.clearSendSinceTxBufEmpty();
                int verVal = port.getLibVer();
                // high word is the major version, low word the minor
                int mainVer = verVal >> 16;
                // The cast keeps the low 16 bits as a signed short, so 0x00030002 is logged as
                // 3.2.
                int minVer = (short) verVal;
                log.info("DLL version: " + mainVer + "." + minVer);

                // DTR is asserted and both buffers are flushed so no stale bytes are waiting when
                // the first echo is read.
                port.setDTR(true);
                port.txFlush();
                port.rxFlush();
                log.info("Buffers: Input=" + config.getTxLen() + " Output=" + config.getRxLen());

                sleepMillis(100);
            } catch (IOException ex) {
                // Only IOExceptions are mapped to the err_io_connect message; the status keeps its
                // previous value in that case.
                throw new CatalogException(messages, "err_io_connect", ex);
            }
        }
        setStatus(ConnectionState.CONNECTED);
        log.info("Connection complete");
    }

    /**
     * Flushes and closes the port if one exists, then publishes DISCONNECTED and stamps
     * disconnectedAt; flush errors are swallowed and close errors are only logged, so no
     * IOException escapes.
     */
    public final synchronized void disconnect(boolean simulate) {
        log.info("Disconnecting");
        if (!simulate) {
            if (port != null) {
                try {
                    port.txFlush();
                    port.rxFlush();
                } catch (IOException ex) {
                    //ignore
                } finally {
                    try {
                        port.close();
                    } catch (IOException ex) {
                        log.warn("Error while closing the port", ex);
                    }
                }
            }
        }
        setStatus(ConnectionState.DISCONNECTED);
        log.info("Disconnected");
        // Stamped after the status change; connect measures its three-second gap from this time.
        disconnectedAt = System.currentTimeMillis();
    }

    /**
     * Sends zero bytes one at a time, waiting for and checking each byte's two echo bytes as
     * sendCommand does; the loop starts at 1, so size - 1 bytes go out, for example 3 for a size
     * of 4.
     */
    private void sendPadding(int size) throws EchoException, TimeoutException, IOException {
        for (int i = 1; i < size; i++) {
            port.putByte((byte) 0x00);
            port.txDrain();

            int timeouts = 0;
            // Polls every 3 ms until both echo bytes are buffered; after more than 1000 polls,
            // roughly three seconds or more, it gives up with a TimeoutException.
            while (port.rxReadyCount() < 2) {
                sleepMillis(3);
                if (timeouts > 1000) {
                    throw new TimeoutException("Timeout while waiting for echo of block " + i);
                }
                timeouts += 1;
            }
            checkEcho((byte) 0x00);
        }
    }

    /**
     * Reads two bytes and requires both to equal the sent byte compared as unsigned, so a sent
     * (byte) 0xFF matches a received 255; any mismatch raises an EchoException listing all three
     * values in hex.
     */
    private void checkEcho(byte input) throws EchoException, IOException {
        /* each byte transmitted returns twice by the hardware */
        int echo1 = port.getByte();
        int echo2 = port.getByte();
        if ((echo1 != (input & 0xFF)) || (echo2 != (input & 0xFF))) {
            throw new EchoException("Invalid echo! Input:" + Integer.toHexString(input & 0xFF) + " Echo: " + Integer.toHexString(echo1) + " " + Integer.toHexString(echo2));
        }
    }

    /**
     * Sends one packet byte by byte, waiting for each byte's echo before sending the next, and
     * returns what the device sent after the last echo, or null when nothing arrived within about
     * 8 ms.
     */
    private int[] sendCommand(final byte[] input) throws CatalogException, IOException {
        int[] response = null;
        // Only exact 8-byte packets are accepted, which matches both the query packets and the
        // firmware blocks.
        if (input.length != 8) {
            throw new CatalogException("Incorrect input data length: " + input.length);
        }
        for (int i = 0; i < input.length; i++) {
            port.putByte(input[i]);
            port.txDrain();

            int timeouts = 0;
            while (port.rxReadyCount() < 2) {
                sleepMillis(3);
                if (timeouts > 1000) {
                    throw new TimeoutException("Timeout while waiting for echo of block " + i);
                }
                timeouts += 1;
            }
            checkEcho(input[i]);
            /*
             * after the last byte the buffer is not flushed, the device
             * response is read instead
             */
            if (i == input.length - 1) {
                try {
                    Thread.sleep(8);
                    // After 8 ms, any waiting byte counts as a reply; another 10 ms and a yield
                    // let more of it arrive, and exactly the count ready at that moment is read,
                    // so later bytes stay in the buffer.
                    int rx = port.rxReadyCount();
                    if (rx > 0) {
                        Thread.sleep(10);
                        Thread.yield();
                        rx = port.rxReadyCount();
                        response = new int[rx];
                        for (int j = 0; j < response.length; j++) {
                            response[j] = port.getByte();
                        }
                    }
                } catch (InterruptedException ex) {
                    // An interrupt is only logged; response stays null, so the caller treats it as
                    // no reply.
                    log.error("Error, interrupted while waiting for packet response!", ex);
                }
            } else {
                // Between bytes nothing beyond the two echo bytes is expected, so extras are
                // logged and discarded to keep the next echo check aligned.
                if (port.rxReadyCount() > 0) {
                    log.warn("rxReadycount > 0");
                    port.rxFlush();
                }
            }
        }
        return response;
    }

    /**
     * Sends each packet of FirmwareInfo.queries in order until one gets a reply, then parses and
     * returns that reply, leaving the status READY.
     */
    public final synchronized FirmwareInfo queryDevice() throws CatalogException, LocalizedMessageException {
        FirmwareInfo info = null;
        setStatus(ConnectionState.ACTIVE);
        Exception ex = null;
        try {
            // Clears leftovers so the first echo check starts from an empty buffer.
            port.rxFlush();
            for (int i = 0; i < FirmwareInfo.queries.length; i++) {
                log.info("Querying..." + i);
                int[] response = sendCommand(FirmwareInfo.queries[i]);
                // The first non-null reply decides the result and later queries are not tried; a
                // CatalogException from parsing it goes to the error path below.
                if (response != null) {
                    log.info("Response: " + Charsets.formatInts(response));
                    info = new FirmwareInfo(response);
                    log.info("Firmware: " + info);
                    break;
                } else {
                    log.info("No response");
                }
            }
        } catch (Exception e) {
            // On any failure the status becomes ERROR and the input buffer is flushed before
            // mapping: timeouts and echo errors become localized user messages, a CatalogException
            // passes through and anything else is wrapped.
            setStatus(ConnectionState.ERROR);
            log.error(e);
            try {
                port.rxFlush();
            } catch (IOException ignored) {
                //ignore
            }
            ex = e;
        }
        if (ex != null) {
            if (ex instanceof TimeoutException) {
                throw new LocalizedMessageException(Main.messages, "msg_connect_device", ex);
            }
            if (ex instanceof EchoException) {
                throw new LocalizedMessageException(Main.messages, "msg_invalid_echo", ex);
            } else {
                if (ex instanceof CatalogException) {
                    throw (CatalogException) ex;
                } else {
                    throw new CatalogException(ex);
                }
            }
        }
        // Reached only when every query went unanswered.
        if (info == null) {
            throw new LocalizedMessageException(Main.messages, "err_cannot_detect_device");
        }
        setStatus(ConnectionState.READY);
        return info;
    }

    /**
     *
     * @param firmware
     */
    public final synchronized long simulateUpdate(final FirmwareFile firmware) {
        // Mimics an update without touching the port, advancing progress one block every 10 ms, so
        // 2000 blocks take about 20 s, and returns the elapsed milliseconds.
        setStatus(ConnectionState.ACTIVE);
        List blocks = firmware.getBlocks();
        long start = System.currentTimeMillis();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        ScheduledExecutorService progressTimer = startProgressTimer();
        total = blocks.size();
        setProgress(0);
        int i = 0;
        // The post-increment comparison runs total times and sets progress from 1 up to total.
        while (i++ < total) {
            sleepMillis(10);
            setProgress(i);
        }
        progressTimer.shutdown();
        // Final event: an old value of 0 seconds left and a new value of 100 percent, the same
        // layout ProgressReporter uses; firePropertyChange delivers it because 0 and 100 differ.
        support.firePropertyChange("PERCENT", 0, 100);
        log.info("Update complete");
        setStatus(ConnectionState.READY);
        return System.currentTimeMillis() - start;
    }

    /**
     *
     * @param firmware
     * @throws CatalogException
     */
    public final synchronized long updateFirmwareAligned(final FirmwareFile firmware, int trfPacketsTotal, int alignmentCount) throws CatalogException {
        // Sends every block of the firmware as an 8-byte packet, then padding for non-compact
        // versions, and returns the elapsed milliseconds; any failure sets ERROR, stops the
        // progress timer and throws.
        log.info("Starting update");
        setStatus(ConnectionState.ACTIVE);
        try {
            port.rxFlush();
        } catch (IOException ioe) {
            //ignored
        }
        List blocks = firmware.getBlocks();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        long start = System.currentTimeMillis();
        // Compact means the firmware's version is in the old format; only the other versions get
        // padding after the data.
        boolean compactVersion = firmware.getVersion().isOldFormat();

        // The timer is shut down on every exit, both in each error path below and at the normal
        // end.
        ScheduledExecutorService progressTimer = this.startProgressTimer();
        total = blocks.size();
        setProgress(0);
        for (int i = 0; i < total; i++) {
            byte[] block = (byte[]) blocks.get(i);
            try {
                int[] resp = sendCommand(block);
                // A block must produce nothing but its echo; any reply during the update aborts it
                // as an error.
                if (resp != null) {
                    throw new CatalogException("Device response during update. Restarting. Response: " + Charsets.formatInts(resp));
                }
            } catch (Exception ex) {
                log.error("Error during update.", ex);
                try {
                    // With progress back at 0, ProgressReporter, which skips zero progress,
                    // reports nothing more for this run.
                    setProgress(0);
                    port.rxFlush();
                } catch (IOException ignored) {
                    //ignored
                }
                setStatus(ConnectionState.ERROR);
                progressTimer.shutdown();
                // This is the same mapping as in queryDevice, except that the localized cases are
                // raised as CatalogException.
                if (ex instanceof TimeoutException) {
                    throw new CatalogException(messages, "msg_connect_device", ex);
                }
                if (ex instanceof EchoException) {
                    throw new CatalogException(messages, "msg_invalid_echo", ex);
                } else {
                    if (ex instanceof CatalogException) {
                        throw (CatalogException) ex;
                    } else {
                        throw new CatalogException(ex);
                    }
                }
            }
            // Progress counts finished blocks, so it is 1 after index 0 and equals total after the
            // last block.
            setProgress(i + 1);
        }
        // An alignmentCount of 0 or less sends no padding.
        if (!compactVersion && alignmentCount > 0) {
            // non-compact versions need alignment bytes after the data
            log.info("Sending " + alignmentCount + " bytes for alignment after data");
            try {
                // Padding failures are handled like block failures, except that progress keeps its
                // value.
                sendPadding(alignmentCount);
            } catch (IOException | CatalogException ex) {
                setStatus(ConnectionState.ERROR);
                progressTimer.shutdown();
                if (ex instanceof CatalogException) {
                    throw (CatalogException) ex;
                }
                throw new CatalogException("Error sending alignment bytes after data", ex);
            }
        }         
        // The time is taken before the final event, so the result covers the blocks and the
        // padding.
        long stop = System.currentTimeMillis();
        progressTimer.shutdown();
        support.firePropertyChange("PERCENT", 0, 100);
        log.info("Update complete");
        setStatus(ConnectionState.READY);
        return stop - start;
    }

    /**
     *
     * @param state the connection status to set
     */
    private void setStatus(ConnectionState state) {
        // The event is fired before the field changes so it carries the previous state as its old
        // value; PropertyChangeSupport drops it when old and new are equal, so repeating a state
        // notifies no one.
        support.firePropertyChange("STATUS", this.status, state);
        this.status = state;
    }

    /**
     * @param listener
     */
    public final void addStatusListener(final PropertyChangeListener listener) {
        // Listeners receive STATUS events and the PERCENT events from ProgressReporter and from
        // the update methods.
        support.addPropertyChangeListener(listener);
    }
  

    /**
     * Only writes the field; listeners learn of it on ProgressReporter's next run.
     */
    private void setProgress(int block) {
        progress = block;
    }

    
    /**
     * An interrupt ends the sleep early and is only logged; Thread.sleep clears the interrupt flag
     * when it throws, so callers cannot see it.
     */
    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            log.error(ex);
        }
    }
    
    private ScheduledExecutorService startProgressTimer() {
        ScheduledExecutorService progressTimer = Executors.newSingleThreadScheduledExecutor(new ProgressThreadFactory(this));
        // The first report comes after one second, then one second after each run finishes; the
        // thread comes from ProgressThreadFactory.
        progressTimer.scheduleWithFixedDelay(new ProgressReporter(this), 1000, 1000, TimeUnit.MILLISECONDS);
        return progressTimer;
    }
 
}
