package cc.lrp.fwupdate1.core;

import cc.lrp.fwupdate1.util.CatalogException;
import cc.lrp.fwupdate1.util.Tokenizer;

import java.util.regex.Pattern;

/**
 * A firmware version. Two formats are supported: the dotted format xx.xx.xx (major.minor.patch) and the old
 * numeric code format.
 */
public final class FirmwareVersion implements Comparable {
    /**
     * Major and minor take one or two digits; an optional third part of up to three digits follows
     * '.' or '-'. "1.2", "12.3.45" and "1.2-5" match.
     */
    private static final Pattern DOTTED_PATTERN = Pattern.compile("\\d{1,2}\\.\\d{1,2}([\\.\\-]\\d{1,3})?");
    /**
     * Old-format text is a bare decimal code of one to three digits.
     */
    private static final Pattern OLD_PATTERN = Pattern.compile("\\d{1,3}");
    private int major;
    private int minor;
    private int patch;
    private String suffix;
    private int oldCode;
    private boolean oldFormat;
    private String text;

    /**
     * Only major, minor and patch are hashed, matching equals; suffix and old code are ignored, so
     * "1.2" and "1.2 beta" are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + major;
        result = prime * result + minor;
        result = prime * result + patch;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FirmwareVersion other = (FirmwareVersion) obj;
        if (major != other.major) {
            return false;
        }
        if (minor != other.minor) {
            return false;
        }
        return patch == other.patch;
    }

    /**
     * Weighted difference whose sign orders the versions; a positive result means this one is
     * newer. 1.3.0 against 1.2.5 gives 1000 - 5 = 995. The weights exceed the largest patch (999)
     * and minor (255, a device byte).
     */
    public int compareVersions(FirmwareVersion other) {
        int diff = (major - other.major) * 1000000;
        diff += (minor - other.minor) * 1000;
        diff += patch - other.patch;
        return diff;
    }

    public FirmwareVersion(int major, int minor, int patch, String suffix) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.suffix = suffix;
        buildText();
    }

    public FirmwareVersion(int major, int minor, int patch) {
        this(major, minor, patch, null);
    }

    /**
     * Constructs the version by means of an array of codes provided by the device (byte array). When the first code
     * is 0xff, the array must have 4 elements.
     *
     * @param codes main, major, minor and extra codes
     */
    public FirmwareVersion(int[] codes) {
        // 0xff marks the new format, read from codes[1..3]; otherwise only codes[0] is read as an
        // old code. Old code 35 gives minor 35 & 0x0f = 3 and major (35 >> 4) + 1 = 3, so "3.3".
        if (codes[0] == 0xff) {
            this.major = codes[1];
            this.minor = codes[2];
            this.patch = codes[3];
        } else {
            oldFormat = true;
            oldCode = codes[0];
            this.minor = oldCode & 0x0f;
            this.major = (oldCode >> 4) + 1;
        }
        buildText();
    }

    /**
     * Compatibility: parses an old format code
     *
     * @param code code read from device
     */
    public FirmwareVersion(int code) {
        // Wraps the code as a one-element array.
        this(new int[]{code});
    }

    /**
     * Constructs the version by parsing new or old text version styles
     *
     * @param text version
     * @throws CatalogException invalid text
     */
    public FirmwareVersion(String text) throws CatalogException {
        if (text == null) {
            throw new CatalogException("Invalid version format (null)");
        }
        // matches() needs the whole string to fit. A missing or empty token leaves its field at 0.
        if (DOTTED_PATTERN.matcher(text).matches()) {
            oldFormat = false;
            String tmp;
            Tokenizer tokenizer = new Tokenizer(text.trim(), '.', '-');
            if ((tmp = tokenizer.nextToken()).length() > 0) {
                major = Integer.parseInt(tmp);
            }
            if ((tmp = tokenizer.nextToken()).length() > 0) {
                minor = Integer.parseInt(tmp);
            }
            if ((tmp = tokenizer.nextToken()).length() > 0) {
                patch = Integer.parseInt(tmp);
            }
        } else if (OLD_PATTERN.matcher(text).matches()) {
            oldFormat = true;
            // Decimal text is split like a device code: "35" gives 3.3.
            oldCode = Integer.parseInt(text);
            this.minor = oldCode & 0x0f;
            this.major = (oldCode >> 4) + 1;
        } else {
            throw new CatalogException("Invalid version format. Use xx.xx.xx for new format, or xx as old format");
        }
        buildText();
    }

    /**
     * A zero patch is left out and a nonzero one follows '-': 1.2.0 gives "1.2", 1.2.5 gives
     * "1.2-5". A non-empty suffix follows a space.
     */
    private void buildText() {
        StringBuilder sb = new StringBuilder();
        sb.append(major).append('.').append(minor);
        if (patch != 0) {
            sb.append('-').append(patch);
        }
        if (suffix != null && suffix.length() > 0) {
            sb.append(" ").append(suffix);
        }
        text = sb.toString();
    }

    /**
     * @return true if this version is old format
     */
    public boolean isOldFormat() {
        return oldFormat;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * A non-FirmwareVersion argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareVersions((FirmwareVersion) o);
    }
}
