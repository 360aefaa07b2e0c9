package cc.lrp.fwupdate1;

import cc.lrp.fwupdate1.core.DeviceFamily;
import cc.lrp.fwupdate1.core.Platform;
import cc.lrp.fwupdate1.util.CatalogException;
import cc.lrp.fwupdate1.util.Charsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings of one run. Main sets them from the command line; the language and the last firmware
 * path are kept between runs in .fwupdate1.properties in the user's home folder, over the values
 * of fwupdate1.properties on the class path.
 */
public enum Settings {
    INSTANCE;

    final Properties saved = new Properties();
    private final File file = new File(System.getProperty("user.home"), ".fwupdate1.properties");
    Platform platform;
    DeviceFamily family;
    boolean simulationMode;
    boolean deviceIdRequested;
    boolean oldVersionParsing;
    /** Alignment bytes sent after the data of a non-compact version. */
    int alignment;
    /** Serial port name: from -port=, else the one detected or chosen on connect. */
    private String portName;
    /** Firmware file path: batch mode sends it, openFile stores the last one. */
    private String firmwarePath;

    Settings() {
        try (InputStream in = Settings.class.getResourceAsStream("/fwupdate1.properties")) {
            saved.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (file.canRead()) {
            try (InputStream in = new FileInputStream(file)) {
                saved.load(in);
            } catch (IOException e) {
                Logger.getLogger("log").warn("Cannot read " + file, e);
            }
        }
        family = DeviceFamily.valueOf(saved.getProperty("family"));
        alignment = Integer.parseInt(saved.getProperty("alignment"));
        String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        try {
            platform = Platform.parse(os.startsWith("win") ? "WIN" : os.startsWith("mac") ? "MAC" : "LINUX");
        } catch (CatalogException e) {
            throw new IllegalStateException(e);
        }
    }

    public Platform getPlatform() {
        return platform;
    }

    public DeviceFamily getFamily() {
        return family;
    }

    public boolean isSimulationMode() {
        return simulationMode;
    }

    public boolean isDeviceIdRequested() {
        return deviceIdRequested;
    }

    public boolean isOldVersionParsing() {
        return oldVersionParsing;
    }

    public static int getAlignment() {
        return INSTANCE.alignment;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getFirmwarePath() {
        return firmwarePath;
    }

    public void setFirmwarePath(String firmwarePath) {
        this.firmwarePath = firmwarePath;
    }

    public String getLastPath() {
        String path = saved.getProperty("lastPath");
        return Charsets.isBlank(path) ? null : path;
    }

    public void setLanguage(String language) {
        saved.setProperty("language", language);
    }

    /** Writes the language and the path of the last firmware file. */
    public void save() {
        if (firmwarePath != null) {
            saved.setProperty("lastPath", firmwarePath);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            saved.store(out, "fwupdate1");
        } catch (IOException e) {
            Logger.getLogger("log").warn("Cannot save " + file, e);
        }
    }
}
