package cc.lrp.fwupdate1.core;

import cc.lrp.fwupdate1.Main;
import cc.lrp.fwupdate1.ui.MessageDialog;
import cc.lrp.fwupdate1.util.CatalogException;
import cc.lrp.fwupdate1.util.LocalizedException;
import cc.lrp.fwupdate1.util.Messages;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

/**
 * The messages of the program in all its languages, with the helpers the updater shares: the USB
 * port listing, the SHA-256 digests of firmware files and the error dialog.
 */
public final class LocalizedMessages extends Messages {

    public LocalizedMessages(String bundleName, Locale[] locales) {
        super(bundleName, locales);
    }

    public String getMessage(String key) {
        return lookup(key);
    }

    public String getMessage(String key, Locale locale) {
        return lookup(key, locale);
    }

    public String formatMessage(String key, Object... args) {
        return format(key, args);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        addListener(listener);
    }

    /**
     * Port names of the USB device with the given id, read from the Windows registry.
     */
    public static List<String> findPortNames(String usbId) throws CatalogException {
        try {
            return listUsbComPorts(usbId);
        } catch (LocalizedException e) {
            throw new CatalogException(e.getMessage(), e);
        }
    }

    public static byte[] digest(byte[] data) {
        return sha256().digest(data);
    }

    /**
     * Digest of the rest of the stream after skipping the given number of bytes.
     */
    public static byte[] digestStream(InputStream in, int skip) throws IOException {
        MessageDigest md = sha256();
        in.skip(skip);
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            md.update(buffer, 0, count);
        }
        return md.digest();
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shows the error's message in an error dialog over the given window.
     */
    public static void showError(Throwable error, Window parent) {
        MessageDialog.showMessage(parent, error.getMessage(), Main.messages.getMessage("lbl_error"), 4, 1);
    }
}
