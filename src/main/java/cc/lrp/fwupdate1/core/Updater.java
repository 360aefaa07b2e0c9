package cc.lrp.fwupdate1.core;

import Serialio.SerialPortLocal;

import cc.lrp.fwupdate1.Main;
import cc.lrp.fwupdate1.Settings;
import cc.lrp.fwupdate1.ui.MessageDialog;
import cc.lrp.fwupdate1.util.CatalogException;
import cc.lrp.fwupdate1.util.LocalizedMessageException;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Updater is the main class for the firmware update.
 */
public enum Updater {
    /**
     * Single shared updater.
     */
    INSTANCE;
    public static final Logger LOG = Logger.getLogger("log");
    private final Settings settings = Settings.INSTANCE;
    /**
     * Set by FrameLauncher in GUI mode or by start in batch mode. connect attaches it only when
     * the connection is first created.
     */
    PropertyChangeListener statusListener;
    private FirmwareFile firmware;
    private FirmwareInfo info;
    private DeviceConnection connection;

    /**
     * Shuts down the updater. This automatically save current settings
     */
    public void shutdown() {
        LOG.info("Ending application");
        disconnect();
        settings.save();
        System.exit(0);
    }
    /**
     * Returns the full port name for the connected device. For windows it is the COM name. For macOS, this full path.
     *
     * @param reset not used
     * @return port to use; null on other platforms
     * @throws CatalogException          cannot list the ports
     * @throws LocalizedMessageException cannot determine port
     */
    private String detectPort(boolean reset) throws CatalogException, LocalizedMessageException {
        // Windows checks only the first two USB ids and stops at the first id that has ports. Mac
        // keeps "usbmodem" ports with "/dev/tty." prefixed. Other platforms get null. More than
        // one match throws MultiplePortsException.
        String[] ports;
        LOG.info("Determining port");
        if (settings.getPlatform() == Platform.WIN || settings.getPlatform() == Platform.WIN64) {
            try {
                ports = SerialPortLocal.getPortList();
            } catch (IOException e) {
                throw new CatalogException("err_cannot_detect_device");
            }
            List<String> result = new ArrayList<>();
            //WIN and WIN64: only the first two ids are checked
            String[] ids = Constants.USB_IDS;
            // Constants.USB_IDS must hold at least two entries.
            for (int i = 0; i < 2; i++) {
                String id = ids[i];
                List<String> portNames = LocalizedMessages.findPortNames(id);
                //Keep only the ports of this id
                for (String port : ports) {
                    if (portNames.contains(port)) {
                        result.add(port);
                    }
                }
                if (result.size() > 0) {
                    break;
                }
            }
            if (result.isEmpty()) {
                throw new LocalizedMessageException(Main.messages, "msg_no_port");
            } else if (result.size() > 1) {
                throw new MultiplePortsException(result.toArray(new String[0]));
            } else {
                LOG.info("Port found: " + result.get(0));
                return result.get(0);
            }
        } else if (settings.getPlatform() == Platform.MAC) {
            try {
                ports = SerialPortLocal.getPortList();
            } catch (IOException e) {
                throw new CatalogException(Main.messages, "err_cannot_list_ports");
            }
            List<String> result = new ArrayList<>();
            for (String port : ports) {
                if (port.contains("usbmodem")) {
                    result.add("/dev/tty." + port);
                }
            }
            if (result.isEmpty()) {
                throw new LocalizedMessageException(Main.messages, "msg_no_port");
            } else if (result.size() > 1) {
                throw new MultiplePortsException(result.toArray(new String[0]));
            } else {
                LOG.info("Port found: " + result.get(0));
                return result.get(0);
            }
        }
        return null;
    }

    /**
     * Connects the updater to the device and reads the device information
     *
     * @throws CatalogException          cannot connect to the device
     * @throws LocalizedMessageException cannot read the device
     */
    public FirmwareInfo connect() throws CatalogException, LocalizedMessageException {
        // Detection runs only while no port name is set, by -port= or an earlier connect.
        if (settings.getPortName() == null) {
            if (settings.isSimulationMode()) {
                settings.setPortName("COM_simulate"); //Anything
            } else {
                settings.setPortName(detectPort(false));
            }
        }
        // The connection is built once. Later calls reuse it even if the setting changed.
        if (connection == null) {
            connection = new DeviceConnection(settings.getPortName());
            connection.addStatusListener(statusListener);
        }
        connection.connect(settings.isSimulationMode());
        try {
            if (settings.isSimulationMode()) {
                info = new FirmwareInfo(new int[]{0, 1, 1, 1});
            } else {
                info = connection.queryDevice();
            }
        } catch (LocalizedMessageException e) {
            info = null;
            connection.disconnect(settings.isSimulationMode());
            throw e;
        }
        return info;
    }

    /**
     * Disconnects the updater from the device
     */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect(settings.isSimulationMode());
        }
        // Cleared even without a connection, so connect and openFile must be repeated before
        // flash.
        info = null;
        firmware = null;
    }

    /**
     * Opens the firmware file for updating
     *
     * @param file file to open
     * @throws CatalogException          cannot read or invalid file
     * @throws LocalizedMessageException not connected
     */
    public void openFile(File file) throws CatalogException, LocalizedMessageException {
        LOG.info("Opening file: " + file.getAbsolutePath());
        // Cleared first, so a failed check leaves no file selected.
        firmware = null;
        if (info == null) {
            throw new LocalizedMessageException(Main.messages, "msg_connect_first");
        }
        FirmwareFile f = new FirmwareFile(file, settings.isOldVersionParsing());
        LOG.info("We got the file. " + f);
        // A file serial of 1 accepts any device serial.
        if (f.getSerial() != 1) {
            if (f.getSerial() != info.getSerial()) {
                throw new LocalizedMessageException(Main.messages, "err_invalid_serial");
            }
        }
        if (f.getType() != info.getDeviceType()) {
            throw new LocalizedMessageException(Main.messages, "err_invalid_type");
        }
        if (f.getMinFwVersion() != null && f.getMinFwVersion().compareVersions(info.getVersion()) > 0) {
            throw new LocalizedMessageException(Main.messages.formatMessage("msg_update_fw", f.getMinFwVersion().toString()));
        }
        // A brand mismatch is only logged.
        if (f.getBrand() != settings.getFamily()) {
            LOG.warn("Invalid brand: " + f.getBrand());
        }
        LOG.info("File selected");
        // The file is kept and its path saved before the version checks, so flash still works
        // after a VersionException.
        firmware = f;
        settings.setFirmwarePath(file.getAbsolutePath());
        //Additional controls
        if (f.getVersion().compareVersions(info.getVersion()) < 0) {
            throw new VersionException(Main.messages.getMessage("msg_old_version"));
        } else if (f.getVersion().compareVersions(info.getVersion()) == 0) {
            throw new VersionException(Main.messages.getMessage("msg_same_version"));
        }
    }

    public FirmwareFile getFile() {
        return firmware;
    }

    /**
     * Updates the device firmware. It is recommended to validate the device first.
     *
     * @return the result of the firmware transfer
     * @throws CatalogException          not connected
     * @throws LocalizedMessageException unable to complete update
     * @see cc.lrp.fwupdate1.Settings
     */
    public long flash() throws CatalogException, LocalizedMessageException {
        // Simulation uses the plain transfer. Otherwise the aligned transfer gets offset 0 and
        // Settings.getAlignment().
        if (info == null || firmware == null) {
            throw new LocalizedMessageException(Main.messages, "msg_check_file_and_connection");
        }
        if (settings.isSimulationMode()) {
            return connection.simulateUpdate(firmware);
        } else {
            return connection.updateFirmwareAligned(firmware, 0, Settings.getAlignment());
        }
    }

    /**
     * Verifies the device after update. It reads the device and checks if the version is the same that the
     * firmware file.
     *
     * @return true is the update was correct
     * @throws CatalogException          not connected
     * @throws LocalizedMessageException message for user in verification error
     */
    public boolean verify() throws CatalogException, LocalizedMessageException {
        // equals compares only major, minor and patch.
        if (connection == null || firmware == null) {
            throw new LocalizedMessageException(Main.messages, "msg_cannot_verify_now");
        }
        FirmwareInfo afterUpdate;
        if (settings.isSimulationMode()) {
            afterUpdate = new FirmwareInfo(new int[]{50, 1, 1, 1});
        } else {
            afterUpdate = connection.queryDevice();
        }
        return afterUpdate.getVersion().equals(firmware.getVersion());
    }

    public void setLocale(Locale locale) {
        Main.messages.setLocale(locale);
        MessageDialog.setBundle(Main.messages.getBundle());
        settings.setLanguage(locale.getLanguage());
    }

    /**
     * Starts the updater, both in batch or GUI mode.
     *
     * @param batchMode true if batch or false if GUI mode
     */
    public void start(boolean batchMode) {
        // Batch mode connects, prints the device type, and flashes only if a file path is set.
        // Errors are printed. Disconnect always runs, and verify is not called.
        if (batchMode) {
            statusListener = new ProgressListener(this);
            try {
                info = connect();
                // Printed without a newline.
                if (settings.isDeviceIdRequested()) {
                    System.out.print(info.getDeviceType());
                } else {
                    System.out.println("Device type: " + info.getTypeName());
                }
                if (settings.getFirmwarePath() != null && settings.getFirmwarePath().length() > 0) {
                    File file = new File(settings.getFirmwarePath());
                    if (!file.canRead()) {
                        throw new CatalogException("Cannot read file " + settings.getFirmwarePath());
                    }
                    openFile(file);
                    System.out.println("File info: " + firmware);
                    flash();
                }
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                System.out.println(e.getMessage());
            } finally {
                try {
                    disconnect();
                } catch (Exception ignored) {
                }
            }

        } else {
            // The frame is built on the Swing event thread.
            SwingUtilities.invokeLater(new FrameLauncher(this));
        }
    }

}
