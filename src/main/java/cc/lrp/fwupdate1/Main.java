package cc.lrp.fwupdate1;

import cc.lrp.fwupdate1.core.LocalizedMessages;
import cc.lrp.fwupdate1.core.Platform;
import cc.lrp.fwupdate1.core.Updater;
import cc.lrp.fwupdate1.ui.MessageDialog;
import cc.lrp.fwupdate1.util.CatalogException;
import cc.lrp.fwupdate1.util.Charsets;

import java.util.Locale;

/**
 * Starts the firmware updater. Options: -batch (console mode), -simulate (no device), -id (batch:
 * print only the device type number), -old (old version parsing of firmware files), -port=NAME
 * (serial port, else it is detected), -platform=WIN|MAC|LINUX, -alignment=N (alignment bytes
 * after the data); a further argument is the firmware file that batch mode sends.
 */
public final class Main {

    /** Messages of the whole program, in English, German and Japanese. */
    public static LocalizedMessages messages;

    /** Class path folder of the images. */
    public static final String basePath = "/images/";

    private Main() {
    }

    public static void main(String[] args) throws CatalogException {
        // Java 9 and later read bundles as Java 8 does; Charsets turns their UTF-8 into text
        System.setProperty("java.util.PropertyResourceBundle.encoding", "ISO-8859-1");
        Settings settings = Settings.INSTANCE;
        boolean batch = false;
        for (String arg : args) {
            if (arg.equals("-batch")) {
                batch = true;
            } else if (arg.equals("-simulate")) {
                settings.simulationMode = true;
            } else if (arg.equals("-id")) {
                settings.deviceIdRequested = true;
            } else if (arg.equals("-old")) {
                settings.oldVersionParsing = true;
            } else if (arg.startsWith("-port=")) {
                settings.setPortName(arg.substring(6));
            } else if (arg.startsWith("-platform=")) {
                settings.platform = Platform.parse(arg.substring(10));
            } else if (arg.startsWith("-alignment=")) {
                settings.alignment = Integer.parseInt(arg.substring(11));
            } else {
                settings.setFirmwarePath(arg);
            }
        }
        messages = new LocalizedMessages("messages", new Locale[]{Locale.ENGLISH, Locale.GERMAN, Locale.JAPANESE});
        String language = settings.saved.getProperty("language");
        if (!Charsets.isBlank(language)) {
            messages.setLocale(new Locale(language));
        }
        MessageDialog.setBundle(messages.getBundle());
        Updater.INSTANCE.start(batch);
    }
}
