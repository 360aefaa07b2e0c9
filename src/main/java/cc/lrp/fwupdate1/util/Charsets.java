package cc.lrp.fwupdate1.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character set of the message bundles and of the firmware files' texts, and small text
 * helpers.
 */
public final class Charsets {

    /**
     * The charset Java reads .properties files with: Utf8ResourceBundle encodes each bundle text
     * with it and decodes it with charset. The bundles are UTF-8 files, which every Java reads as
     * ISO-8859-1 once Main has asked for it.
     */
    public static final Charset propertiesCharset = StandardCharsets.ISO_8859_1;
    public static final Charset charset = StandardCharsets.UTF_8;

    private Charsets() {
    }

    /** Values as two-digit hex numbers separated by spaces, e.g. "FF 01 2A". */
    public static String formatInts(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int value : values) {
            sb.append(String.format("%02X ", value));
        }
        return sb.toString().trim();
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
