/*
 * Calls Updater.openFile in this process, in simulation mode, on files written by FirmwareWriter
 * with one field changed, and compares the message each refusal carries. Acceptance returns
 * nothing, while a refusal and a question to the user both arrive as an exception. The tests share
 * the Updater and Settings singletons, so the connection state and oldVersionParsing carry over
 * from one test to the other.
 */
package cc.lrp.fwupdate1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cc.lrp.fwupdate1.core.LocalizedMessages;
import cc.lrp.fwupdate1.core.Updater;

import java.io.File;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The checks Updater.openFile and FirmwareFile make of a firmware file, against the simulated
 * device (version 1.0, type 1, serial 257).
 */
public class FirmwareChecksTest extends DeviceTestSupport {

    @BeforeClass
    public static void simulate() {
        // English default locale, so the messages compared are the English texts.
        Locale.setDefault(Locale.ENGLISH);
        // Main.main is not run here, so the message bundle it would set up is set directly.
        Main.messages = new LocalizedMessages("messages", new Locale[]{Locale.ENGLISH, Locale.GERMAN, Locale.JAPANESE});
        // Simulation mode lets connect() succeed without a port.
        Settings.INSTANCE.simulationMode = true;
    }

    /**
     * Returns null when the file is accepted, otherwise the exception's message.
     */
    private static String refusal(File file) {
        try {
            Updater.INSTANCE.openFile(file);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void refusesFilesTheDeviceCannotTake() throws Exception {
        Settings.INSTANCE.oldVersionParsing = false;
        // Disconnected first, so the file is refused before any of its own checks.
        Updater.INSTANCE.disconnect();
        assertEquals("Connect the device first.", refusal(firmware()));
        Updater.INSTANCE.connect();
        assertNull(refusal(firmware()));
        // The serial matches the device, and the minimums are equal to the updater's own version
        // and to the device's 1.0, so equal minimums count as met.
        assertNull(refusal(firmware("--serial", "257", "--min-updater", "2.0.7", "--min-firmware", "1.0")));
        assertEquals("The file is not a valid firmware file.", refusal(firmware("--bad-digest", "true")));
        assertEquals("The file cannot be read.", refusal(new File(folder.getRoot(), "missing.fw")));
        assertEquals("This file is signed with a key this firmware updater does not know. Use a newer version of the firmware updater.",
            refusal(firmware("--key", "other")));
        assertEquals("This file needs a newer version of the firmware updater.", refusal(firmware("--min-updater", "2.1")));
        assertEquals("The file is for a device with another serial number.", refusal(firmware("--serial", "5")));
        // ABCD2 instead of the default ABCD1 gives another device type.
        assertEquals("The file is for another device type.", refusal(firmware("--model", "ABCD2")));
        // A version with four dotted parts is in neither accepted format.
        assertEquals("Invalid version format. Use xx.xx.xx for new format, or xx as old format", refusal(firmware("--version", "4.2.1.9")));
        assertEquals("This file needs device firmware 2.0 or newer. Update the device firmware first.",
            refusal(firmware("--min-firmware", "2.0")));
        assertEquals("This file needs device firmware 5.0 or newer. Update the device firmware first.",
            refusal(firmware("--min-firmware", "5.0")));
        // No file is held after this run of refusals, though files were accepted above.
        assertNull(Updater.INSTANCE.getFile());
    }

    @Test
    public void keepsAnOlderOrTheSameVersionForTheUserToDecide() throws Exception {
        Updater.INSTANCE.connect();
        // An older version is put to the user as a question rather than refused.
        assertEquals("The file holds an older version than the device. Install it anyway?", refusal(firmware("--version", "0.9")));
        // a patch as large as 200 does not outweigh the major and minor numbers
        assertEquals("The file holds an older version than the device. Install it anyway?", refusal(firmware("--version", "0.99-200")));
        // The file asked about is kept, so a Yes can go on with it.
        assertNotNull(Updater.INSTANCE.getFile());
        assertEquals("The file holds the same version as the device. Install it anyway?", refusal(firmware("--version", "1.0")));
        // an old version code 10 is 1.10; with old version parsing, "10" is 1.0
        assertNull(refusal(firmware("--version", "10")));
        // The setting stays on for any test that runs after this one.
        Settings.INSTANCE.oldVersionParsing = true;
        assertEquals("The file holds the same version as the device. Install it anyway?", refusal(firmware("--version", "10")));
    }
}
