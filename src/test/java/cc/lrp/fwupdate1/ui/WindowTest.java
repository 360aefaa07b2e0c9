/*
 * Drives the Swing window in this process through its tasks in method-name order, step1 to step8,
 * as a user would. Each step relies on what the earlier ones left behind: the saved language, the
 * connection and the opened file. One device and the settings file are prepared before the window
 * opens. Components are found by walking container trees and clicked on the event thread, and
 * waitFor polls each expected change for up to 20 seconds. answer() reads and dismisses each
 * MessageDialog. A security manager turns System.exit into an exception and records it, so the
 * last step can check that closing ends the program.
 */
package cc.lrp.fwupdate1.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cc.lrp.fwupdate1.DeviceTestSupport;
import cc.lrp.fwupdate1.Main;
import cc.lrp.fwupdate1.core.Constants;
import cc.lrp.fwupdate1.util.ConnectionState;

import device.DeviceStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The window's tasks, one step after the other as a user does them, against the device
 * stand-in (version 1.0, serial 300, 4.2 after an update). The test answers the dialogs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowTest extends DeviceTestSupport {

    /**
     * Lies under this JVM's own user.home, not under the temporary folder that run() gives its
     * processes.
     */
    private static final File SETTINGS = new File(System.getProperty("user.home"), ".fwupdate1.properties");
    private static MainFrame frame;
    private static DeviceStandIn device;
    private static File older;
    /**
     * Set on the thread that calls exit and read by the test thread, hence volatile.
     */
    private static volatile boolean exited;

    @BeforeClass
    public static void start() throws Exception {
        // Serial 300 is what step 2 expects to see in the window.
        device = device("--version", "1.0", "--serial", "300", "--after", "4.2", "--key", "1");
        // Its path is saved as lastPath, so step 3 expects the file chooser to open in its folder.
        older = firmware("--version", "0.9");
        SETTINGS.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(SETTINGS)) {
            // Backslashes are doubled because the properties format reads a backslash as an
            // escape.
            out.write("language=ja\nlastPath=" + older.getPath().replace("\\", "\\\\") + "\n");
        }
        Locale.setDefault(Locale.ENGLISH);
        // checkPermission allows everything, so only an exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exited = true;
                throw new SecurityException("exit " + status);
            }
        });
        // The MAC platform makes the port chooser list names such as /dev/tty.usbmodem2.
        Main.main(new String[]{"-platform=MAC"});
        // Main.main can return before the window is showing, so the test polls for it.
        waitFor(() -> window(MainFrame.class) != null, "the window");
        frame = window(MainFrame.class);
    }

    @Test
    public void step1OpensInTheSavedLanguage() {
        // The Japanese title comes from language=ja in the saved settings.
        assertEquals("ファームウェア更新ツール 2.0-7", frame.getTitle());
        assertEquals("ファームウェア更新ツール 2.0-7 - デバイスを接続して開始してください。", frame.statusLabel.getText());
        assertTrue(flag("日本").isSelected());
        assertFalse(flag("English").isSelected());
    }

    @Test
    public void step2ConnectsOnThePortChosenAndShowsTheDevice() throws Exception {
        // Switches to English, so every later text compared is English.
        flag("English").doClick();
        // The port list is read at connect time, so setting the property here changes the next
        // connect; a Bluetooth port alone gives no device port.
        System.setProperty("serialio.ports", "Bluetooth-Incoming:1");
        click(frame.connectButton);
        assertEquals("Connect the device to the computer, then press OK.", answer("OK"));
        assertEquals("No device port was found. Check that the device is connected.", answer("OK"));
        waitFor(frame.connectButton::isEnabled, "Connect enabled again");

        // two ports: the first one cannot be opened, so only the chosen second one connects
        System.setProperty("serialio.ports", "usbmodem1:1,usbmodem2:" + port());
        click(frame.connectButton);
        answer("OK");
        waitFor(() -> window(ComPortDialog.class) != null, "the port chooser");
        ComPortDialog chooser = window(ComPortDialog.class);
        // cancelled, the chooser leaves Connect enabled for another try
        click(button(chooser, "Cancel"));
        waitFor(frame.connectButton::isEnabled, "Connect enabled after Cancel");
        click(frame.connectButton);
        answer("OK");
        // The same chooser object is shown again.
        waitFor(chooser::isShowing, "the port chooser again");
        JComboBox<?> ports = find(chooser, JComboBox.class).get(0);
        assertEquals(2, ports.getItemCount());
        // Changed on the event thread, as Swing components require.
        SwingUtilities.invokeAndWait(() -> ports.setSelectedItem("/dev/tty.usbmodem2"));
        click(button(chooser, "OK"));
        waitFor(() -> frame.state == ConnectionState.READY, "connected");
        assertEquals("Disconnect", frame.connectButton.getText());
        assertEquals("Ready", frame.statusLabel.getText());
        // Bytes reaching the device show that the connection went through this port.
        assertTrue(device.bytes > 0);
        // The device's values can appear after READY, so they are awaited.
        waitFor(() -> "1.0".equals(frame.fwVersionValue.getText()), "the device's version");
        assertEquals("Controller", frame.fwTypeValue.getText());
        assertEquals("300", frame.fwSerialValue.getText());
    }

    @Test
    public void step3OpensAFileAfterTheChecks() throws Exception {
        waitFor(frame.openButton::isEnabled, "Open enabled");
        JFileChooser chooser = choose(older);
        assertEquals(older.getParentFile(), chooser.getCurrentDirectory());
        assertEquals(Arrays.asList("fw"), Arrays.asList(((FileNameExtensionFilter) chooser.getFileFilter()).getExtensions()));
        assertEquals("The file holds an older version than the device. Install it anyway?", answer("No"));
        // After No the file fields keep the empty text "  -".
        assertEquals("  -", frame.fileVersionValue.getText());

        choose(firmware("--bad-digest", "true"));
        assertEquals("The file is not a valid firmware file.", answer("OK"));
        // A refused file leaves Start disabled.
        assertFalse(frame.startButton.isEnabled());

        choose(firmware("--version", "1.0"));
        // After Yes the same-version file is opened.
        assertEquals("The file holds the same version as the device. Install it anyway?", answer("Yes"));
        waitFor(() -> "1.0".equals(frame.fileVersionValue.getText()), "the file's version");

        // 101 blocks make the update longer, so step 4 can catch the progress bar between 0 and
        // 100.
        choose(firmware("--version", "4.2", "--blocks", "101"));
        waitFor(() -> "4.2".equals(frame.fileVersionValue.getText()), "the newer file's version");
        assertEquals("Controller", frame.fileTypeValue.getText());
        assertEquals("300", frame.fileSerialValue.getText());
        assertTrue(frame.startButton.isEnabled());
    }

    @Test
    public void step4UpdatesThenVerifies() throws Exception {
        click(frame.startButton);
        // Both versions appear as one label while the update runs.
        waitFor(() -> label("1.0 -> 4.2") != null, "both versions");
        waitFor(() -> frame.progressBar.getValue() > 0 && frame.progressBar.getValue() < 100, "progress");
        waitFor(() -> frame.statusLabel.getText().startsWith("Remaining time: "), "the remaining time");
        // The warning shows while the update runs and is hidden again after it.
        assertTrue(frame.warningLabel.isVisible());
        // The duration varies, so the message is matched with a pattern.
        assertTrue(answer("OK").matches("The firmware was updated in \\d+ seconds and verified."));
        assertEquals("Update complete", frame.updateResultValue.getText());
        assertFalse(frame.warningLabel.isVisible());

        // the device now reports 4.2: a 4.3 file is sent, but not verified
        reconnect();
        choose(firmware("--version", "4.3"));
        waitFor(() -> "4.3".equals(frame.fileVersionValue.getText()), "the file's version");
        click(frame.startButton);
        // The device still reports 4.2 after this update, not the file's 4.3.
        assertTrue(answer("OK").matches("The update \\(\\d+ seconds\\) could not be verified: the device does not report the new version."));
        // An unverified update leaves the result row empty.
        assertEquals("  -", frame.updateResultValue.getText());
    }

    @Test
    public void step5DisconnectsAndClearsTheFields() throws Exception {
        // While connected, the same button disconnects.
        click(frame.connectButton);
        waitFor(() -> frame.state == ConnectionState.DISCONNECTED, "disconnected");
        assertEquals("Connect", frame.connectButton.getText());
        for (JLabel value : Arrays.asList(frame.fwTypeValue, frame.fwSerialValue, frame.fwVersionValue,
                frame.fileTypeValue, frame.fileSerialValue, frame.fileVersionValue)) {
            assertEquals("  -", value.getText());
        }
        assertFalse(frame.openButton.isEnabled());
    }

    @Test
    public void step6FlagsSwitchEveryText() throws Exception {
        // Each flag changes the language at once, including titles and step labels.
        flag("Deutsch").doClick();
        assertEquals("Firmware-Updater 2.0-7", frame.getTitle());
        assertEquals("Verbinden", frame.connectButton.getText());
        assertEquals("Getrennt", frame.statusLabel.getText());
        assertTrue(label("Schritt 2: Firmware-Datei öffnen").isShowing());
        flag("日本").doClick();
        assertEquals("接続", frame.connectButton.getText());
        assertTrue(label("ステップ 3: ファームウェアを更新").isShowing());
        flag("English").doClick();
        assertEquals("Firmware Updater 2.0-7", frame.getTitle());
        assertTrue(label("Step 1: Connect the device").isShowing());

        // connected again after an update: the button and the cleared Update rows keep their texts
        reconnect();
        choose(firmware("--version", "4.2"));
        answer("Yes");
        waitFor(frame.startButton::isEnabled, "Start enabled");
        click(frame.startButton);
        assertTrue(answer("OK").startsWith("The firmware was updated"));
        reconnect();
        flag("Deutsch").doClick();
        assertEquals("Trennen", frame.connectButton.getText());
        flag("English").doClick();
        assertEquals("Disconnect", frame.connectButton.getText());
        // No label with both versions is left after the reconnect.
        assertEquals(null, label("4.2 -> 4.2"));
        assertEquals("  -", frame.updateResultValue.getText());
    }

    @Test
    public void step7ShowsTheAboutTextOnCtrlA() throws Exception {
        // the key press as the focus manager hands it on; Xvfb has no window manager to focus the window
        KeyEvent ctrlA = new KeyEvent(frame.connectButton, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
            InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A, 'a');
        // Dispatched through the focus manager on the event thread, so the window's key handling
        // receives the event as it would a real key press.
        SwingUtilities.invokeLater(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(ctrlA));
        assertEquals(Constants.ABOUT_TEXT, answer("OK"));
    }

    @Test
    public void step8ClosesOnlyWhenNoUpdateRuns() throws Exception {
        // 101 blocks keep the update running long enough to try closing during it.
        reconnect();
        File file = firmware("--version", "4.4", "--blocks", "101");
        choose(file);
        waitFor(() -> "4.4".equals(frame.fileVersionValue.getText()), "the file's version");
        click(frame.startButton);
        waitFor(() -> frame.state == ConnectionState.ACTIVE, "the update running");
        // Closing while the state is ACTIVE is refused with a message, and the window stays.
        close();
        assertEquals("An update is running. Wait until it is complete before closing.", answer("OK"));
        assertTrue(frame.isDisplayable());
        answer("OK");
        close();
        // The closing path calls System.exit, which checkExit records, and the window is disposed.
        waitFor(() -> exited && !frame.isDisplayable(), "the window closed and the program ended");
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(SETTINGS)) {
            saved.load(in);
        }
        // English was the last language chosen, in step 6, and lastPath is the last file opened.
        assertEquals("en", saved.getProperty("language"));
        assertEquals(file.getAbsolutePath(), saved.getProperty("lastPath"));
    }

    @AfterClass
    public static void allowExit() {
        // Without this reset, the exit check would still intercept the JVM's own exit.
        System.setSecurityManager(null);
    }

    /**
     * Disconnects first if needed, then connects, and waits for Open to be enabled as well as
     * READY, so a choose() right after it can use Open.
     */
    private static void reconnect() throws Exception {
        if (frame.state != ConnectionState.DISCONNECTED) {
            click(frame.connectButton);
            waitFor(() -> frame.state == ConnectionState.DISCONNECTED, "disconnected");
        }
        click(frame.connectButton);
        answer("OK");
        waitFor(() -> frame.state == ConnectionState.READY && frame.openButton.isEnabled(), "connected");
    }

    private static void close() {
        // A WINDOW_CLOSING event goes through the frame's own close handling, as the title-bar
        // button would.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    }

    private static void click(AbstractButton button) {
        // invokeLater, not invokeAndWait, so the test thread is not held up by a modal dialog that
        // the click opens.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Opens the file chooser and picks the file; returns the chooser. */
    private static JFileChooser choose(File file) throws Exception {
        click(frame.openButton);
        waitFor(() -> chooser() != null, "the file chooser");
        JFileChooser chooser = chooser();
        // Both calls run in one event-thread task, so the file is selected before the selection is
        // approved.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        return chooser;
    }

    private static JFileChooser chooser() {
        for (Window window : Window.getWindows()) {
            // Window.getWindows also returns hidden and disposed windows, so only showing ones are
            // searched.
            if (window.isShowing() && !find(window, JFileChooser.class).isEmpty()) {
                return find(window, JFileChooser.class).get(0);
            }
        }
        return null;
    }

    /** Waits for the message dialog, presses the button and returns the message. */
    private static String answer(String buttonText) throws Exception {
        waitFor(() -> window(MessageDialog.class) != null, "a message dialog");
        MessageDialog dialog = window(MessageDialog.class);
        JTextArea text = find(dialog, JTextArea.class).get(0);
        // Trimmed, so surrounding whitespace in the dialog does not affect comparisons.
        String message = text.getText().trim();
        click(button(dialog, buttonText));
        // the one dialog is shown again for the next message
        waitFor(() -> !dialog.isShowing() || !message.equals(text.getText().trim()), "the dialog closed");
        return message;
    }

    private static AbstractButton button(Container container, String text) {
        for (AbstractButton button : find(container, AbstractButton.class)) {
            // Only showing buttons match, so a hidden button with the same text is skipped.
            if (button.isShowing() && text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static JToggleButton flag(String toolTip) {
        for (JToggleButton button : find(frame, JToggleButton.class)) {
            // The flags carry no text and are found by their tooltip, the language's name.
            if (toolTip.equals(button.getToolTipText())) {
                return button;
            }
        }
        throw new AssertionError("no flag " + toolTip);
    }

    private static JLabel label(String text) {
        for (JLabel label : find(frame, JLabel.class)) {
            if (text.equals(label.getText())) {
                return label;
            }
        }
        // Null instead of an error, so callers can wait for a label or assert that it is gone.
        return null;
    }

    private static <T extends Window> T window(Class<T> type) {
        for (Window window : Window.getWindows()) {
            // Returns the first showing window of the type, or null while none shows.
            if (type.isInstance(window) && window.isShowing()) {
                return type.cast(window);
            }
        }
        return null;
    }

    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Searches depth first through nested containers, in the order they hold their children.
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 20 ms and fails with the description after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
