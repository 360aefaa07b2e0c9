/*
 * Static controller for one firmware-update run, holding a single serial session, the device info
 * read from it and the chosen firmware image. Callers go through connectDevice, then openFile,
 * then runUpdate and optionally verify, and closeSession clears the device and image so the
 * sequence must start again. runConsole drives that sequence from settings without a window, while
 * openWindow hands control to the GUI. The progress listener is attached only when the session is
 * first created, so it must be set before the first connectDevice.
 */
package cc.lrp.fwupdate1.core;

import Serialio.SerialPortLocal;

import cc.lrp.fwupdate1.Main;
import cc.lrp.fwupdate1.Settings;
import cc.lrp.fwupdate1.ui.MessageDialog;
import cc.lrp.fwupdate1.util.CatalogException;
import cc.lrp.fwupdate1.util.LocalizedException;
import cc.lrp.fwupdate1.util.LocalizedMessage;
import cc.lrp.fwupdate1.util.LocalizedMessageException;
import cc.lrp.fwupdate1.util.Messages;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public final class AppController {
    public static Logger log = Logger.getLogger("log");
    /**
     * Receives STATUS and PERCENT events, but only if set before connectDevice first builds the
     * session; assigning it later does not reach an existing session.
     */
    public static PropertyChangeListener listener;
    private static DeviceSession session;
    private static FirmwareInfo device;
    private static FirmwareFile image;
    /**
     * Cached after the first lookup, so later connects reuse the same port without searching
     * again.
     */
    public static String portName;
    
    public static void exit() {
	log.info("Ending application");
	closeSession();
	System.exit(0);
    }
    
    /**
     * On Windows it keeps serial ports that are also USB COM ports for the first USB id; on Mac it
     * keeps entries containing "usbmodem". No match raises msg_no_port, more than one raises
     * MultiplePortsException with the candidates, and any other platform returns null.
     */
    private static String findPort(boolean simulate) throws LocalizedException, LocalizedMessageException {
	log.info("Determining port");
	String port = null;
	if ((Settings.INSTANCE.getPlatform() == Platform.WIN) || (Settings.INSTANCE.getPlatform() == Platform.WIN64)) {
	    String[] allPorts = null;
	    try {
		allPorts = SerialPortLocal.getPortList();
	    } catch (IOException ex) {
		throw new LocalizedException("err_cannot_detect_device");
	    }
	    ArrayList ourPorts = Messages.listUsbComPorts(Constants.USB_IDS[0]);
	    ArrayList actualPorts = new ArrayList();
	    for (String currentPort : allPorts) {
		if (ourPorts.contains(currentPort)) {
		    actualPorts.add(currentPort);
		}
	    }
	    if (actualPorts.isEmpty()) {
		throw new LocalizedMessageException(new LocalizedMessage(Main.messages, "msg_no_port"));
	    }
	    if (actualPorts.size() > 1) {
		throw new MultiplePortsException((String[]) actualPorts.toArray(new String[0]));
	    }
	    log.info("Port found: " + actualPorts.get(0));
	    return (String) actualPorts.get(0);
	}
	if (Settings.INSTANCE.getPlatform() == Platform.MAC) {
	    String[] allPorts = null;
	    try {
		allPorts = SerialPortLocal.getPortList();
	    } catch (IOException ex) {
		throw new LocalizedException(new LocalizedMessage(Main.messages, "err_cannot_list_ports"));
	    }
	    ArrayList ourPorts = new ArrayList();
	    for (String current : allPorts) {
		if (current.contains("usbmodem")) {
		    // The prefix is added after matching, so "usbmodem1411" is returned as
		    // "/dev/tty.usbmodem1411".
		    ourPorts.add("/dev/tty." + current);
		}
	    }
	    if (ourPorts.isEmpty()) {
		throw new LocalizedMessageException(new LocalizedMessage(Main.messages, "msg_no_port"));
	    }
	    if (ourPorts.size() > 1) {
		throw new MultiplePortsException((String[]) ourPorts.toArray(new String[0]));
	    }
	    log.info("Port found: " + ourPorts.get(0));
	    return (String) ourPorts.get(0);
	}
	return port;
    }

    /**
     * The session is created once and reconnected on every call. A LocalizedMessageException from
     * the query clears the device and disconnects before rethrowing, so the next call starts from
     * a closed port.
     */
    public static FirmwareInfo connectDevice() throws LocalizedException, LocalizedMessageException, CatalogException {
	if (portName == null) {
	    if (Settings.INSTANCE.isSimulationMode()) {
		portName = "COM_simulate";
	    } else {
		portName = findPort(false);
	    }
	}

	if (session == null) {
	    session = new DeviceSession(portName);
	    session.addChangeListener(listener);
	}
	session.connect(Settings.INSTANCE.isSimulationMode());
	try {
	    if (Settings.INSTANCE.isSimulationMode()) {
		int[] packet = { 50, 1, 1, 1 };
		device = new FirmwareInfo(packet);
	    } else {
		device = session.queryDevice();
	    }
	} catch (LocalizedMessageException ex) {
	    device = null;
	    session.disconnect(Settings.INSTANCE.isSimulationMode());
	    throw ex;
	}
	return device;
    }

    /**
     * The session object is kept, so the next connectDevice reuses it and its port name; clearing
     * device and image makes openFile, runUpdate and verify refuse until a new connect.
     */
    public static void closeSession() {
	if (session != null) {
	    session.disconnect(Settings.INSTANCE.isSimulationMode());
	}
	device = null;
	image = null;
    }

    public static void openFile(File file) throws LocalizedException, LocalizedMessageException, CatalogException {
	log.info("Opening file: " + file.getAbsolutePath());
	// Cleared first, so a file rejected by the serial or type checks leaves nothing selected.
	image = null;
	if (device == null) {
	    throw new LocalizedMessageException(new LocalizedMessage(Main.messages, "msg_connect_first"));
	}
	
	FirmwareFile firmware = new FirmwareFile(file, Settings.INSTANCE.isOldVersionParsing());
	log.info("We got the file. " + firmware);
	// A file serial of 1 passes for any device; any other value must equal the device's serial.
	if ((firmware.getSerial() != 1) && (firmware.getSerial() != device.getSerial())) {
	    throw new LocalizedMessageException(new LocalizedMessage(Main.messages, "err_invalid_serial"));
	}

	if (!Settings.INSTANCE.getFamily().getDeviceType(firmware.getType()).equals(device.getTypeName())) {
	    throw new LocalizedMessageException(new LocalizedMessage(Main.messages, "err_invalid_type"));
	}
	// For an older or equal version the image is still stored before FileVersionException is
	// thrown, so a caller that accepts the warning can call runUpdate without reopening the file.
	if (firmware.getVersion().compareVersions(device.getVersion()) < 0) {
	    image = firmware;
	    throw new FileVersionException(Main.messages.lookup("msg_old_version"));
	}
	if (firmware.getVersion().compareVersions(device.getVersion()) == 0) {
	    image = firmware;
	    throw new FileVersionException(Main.messages.lookup("msg_same_version"));
	}
	log.info("File selected");
	image = firmware;
    }

    public static FirmwareFile getImage() {
	return image;
    }

    /**
     * Needs both a detected device and a selected image. Simulate mode uses simulateUpdate
     * instead of sending.
     */
    public static long runUpdate() throws LocalizedException, LocalizedMessageException {
	// Holds the elapsed milliseconds returned by the session; both branches overwrite the -1.
	long elapsedTime = -1L;
	if ((device == null) || (image == null)) {
	    throw new LocalizedMessageException(Main.messages.lookup("msg_check_file_and_connection"));
	}
	if (Settings.INSTANCE.isSimulationMode()) {
	    elapsedTime = session.simulateUpdate(image);
	} else {
	    elapsedTime = session.update(image);
	}
	return elapsedTime;
    }

    /**
     * Success means the version reported after the update equals the image's version. The check
     * needs a session and an image, not a stored device.
     */
    public static boolean verify() throws LocalizedException, LocalizedMessageException, CatalogException {
	if ((session == null) || (image == null)) {
	    throw new LocalizedMessageException(new LocalizedMessage(Main.messages, "msg_cannot_verify_now"));
	}
	FirmwareInfo afterUpdate = null;
	if (Settings.INSTANCE.isSimulationMode()) {
	    int[] packet = { 50, 2, 1, 1 };
	    afterUpdate = new FirmwareInfo(packet);
	} else {
	    afterUpdate = session.queryDevice();
	}
	if (afterUpdate.getVersion().equals(image.getVersion())) {
	    return true;
	}
	return false;
    }

    public static void setLocale(Locale loc) {
	// The catalog locale changes first, so the bundle handed to MessageDialog is already the new
	// one.
	Main.messages.setLocale(loc);
	MessageDialog.setBundle(Main.messages.getBundle());
    }

    public static void openWindow() {
	// Window creation is queued on the Swing event thread.
	SwingUtilities.invokeLater(new WindowLauncher());
    }

    public static void runConsole() {
	// Set before connectDevice so a newly created session reports progress to the console.
	listener = new ConsoleProgressListener();

	try {
	    device = connectDevice();
	    if (Settings.INSTANCE.isDeviceIdRequested()) {
		// Device-ID mode prints the raw device type with no newline.
		System.out.print(device.getDeviceType());
	    } else {
		System.out.println("Device type: " + device.getTypeName());
	    }
	    File file;
	    // With no firmware path the run only connects and reports the device. A
	    // FileVersionException from openFile ends the run here, before any update.
	    if ((Settings.INSTANCE.getFirmwarePath() != null) && (Settings.INSTANCE.getFirmwarePath().length() > 0)) {
		file = new File(Settings.INSTANCE.getFirmwarePath());
		if (!file.canRead()) {
		    throw new LocalizedException("Cannot read file " + Settings.INSTANCE.getFirmwarePath());
		}
		openFile(file);
		System.out.println("File info: " + image);
		runUpdate();
	    }
	} catch (Exception ex) {
	    log.error(ex.getMessage(), ex);
	    System.out.println(ex.getMessage());
	}
	finally {
	    // The session is always closed, and errors from closing are ignored.
	    try {
		closeSession();
	    } catch (Exception ex) {
		;
	    }
	}
    }
}
