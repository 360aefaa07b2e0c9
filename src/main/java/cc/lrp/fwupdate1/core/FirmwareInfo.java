/*
 * Parses the bytes a device sends back to one of the query packets into its version, device type
 * and serial. queries holds eleven 8-byte packets that DeviceConnection.queryDevice sends in order
 * until one is answered, and the constructor then reads that reply, whose layout depends on
 * whether the version is in the old compact form. The device type is checked against the family
 * currently chosen in Settings, and getTypeName looks its name up there as well.
 */
package cc.lrp.fwupdate1.core;

import cc.lrp.fwupdate1.Settings;
import cc.lrp.fwupdate1.util.CatalogException;

/**
 * Device firmware information
 *
 */
public final class FirmwareInfo {

    private int deviceType;
    private int serial;
    private FirmwareVersion version;
    /**
     * Each packet is exactly 8 bytes, the only length DeviceConnection.sendCommand accepts.
     */
    public static final byte[][] queries = {
        new byte[]{(byte) 0xA7, (byte) 0xB7, (byte) 0x84, (byte) 0x40, (byte) 0xCE, (byte) 0xF1, (byte) 0xFD, (byte) 0x0A},
        new byte[]{(byte) 0xAE, (byte) 0x02, (byte) 0x99, (byte) 0xBE, (byte) 0x9C, (byte) 0xE0, (byte) 0x2C, (byte) 0x43},
        new byte[]{(byte) 0x27, (byte) 0xCE, (byte) 0xAC, (byte) 0xF8, (byte) 0xF8, (byte) 0xE8, (byte) 0x5F, (byte) 0x08},
        new byte[]{(byte) 0x99, (byte) 0x75, (byte) 0x90, (byte) 0xD0, (byte) 0xA3, (byte) 0x83, (byte) 0x07, (byte) 0xC7},
        new byte[]{(byte) 0x69, (byte) 0x99, (byte) 0x60, (byte) 0x70, (byte) 0x20, (byte) 0xD6, (byte) 0x03, (byte) 0x60},
        new byte[]{(byte) 0x05, (byte) 0xAB, (byte) 0x99, (byte) 0x5E, (byte) 0x5C, (byte) 0x40, (byte) 0xB0, (byte) 0x74},
        new byte[]{(byte) 0xF6, (byte) 0xB2, (byte) 0x8E, (byte) 0x36, (byte) 0x5A, (byte) 0x33, (byte) 0x1A, (byte) 0x07},
        new byte[]{(byte) 0x62, (byte) 0xE1, (byte) 0x56, (byte) 0x8A, (byte) 0x76, (byte) 0x68, (byte) 0x57, (byte) 0x81},
        new byte[]{(byte) 0x5A, (byte) 0x5D, (byte) 0x75, (byte) 0x4E, (byte) 0x27, (byte) 0x31, (byte) 0xD5, (byte) 0x23},
        new byte[]{(byte) 0x0D, (byte) 0x79, (byte) 0xF4, (byte) 0xED, (byte) 0xA3, (byte) 0xDB, (byte) 0x05, (byte) 0x90},
        new byte[]{(byte) 0x08, (byte) 0x16, (byte) 0x2C, (byte) 0xC7, (byte) 0x41, (byte) 0x44, (byte) 0xBC, (byte) 0x68}
    };

    /**
     * Creates instance from device info data
     *
     * @param data
     * @throws CatalogException
     */
    public FirmwareInfo(int[] data) throws CatalogException {
        // In the old format index 0 comes before the type at 1 and the serial at 2 and 3, so four
        // values are needed; otherwise the type moves to 4 and the serial to 5 and 6, which needs
        // seven.
        if (data == null || data.length < 4) {
            throw new CatalogException("Invalid firmware info data");
        }
        version = new FirmwareVersion(data);
        // a non-compact version takes three more bytes before the type
        int offset = 1;
        if (!version.isOldFormat()) {
            if (data.length < 7) {
                throw new CatalogException("Invalid firmware information data");
            }
            offset += 3;
        }
        deviceType = data[offset];
        // Checked against the family chosen in Settings, so the same reply can be valid for one
        // family and rejected for another.
        if (!Settings.INSTANCE.getFamily().isValidType(deviceType)) {
            throw new CatalogException("Invalid device type: " + deviceType + "\nCorrupt firmware?");
        }
        // The serial is little-endian: 0x34 followed by 0x12 gives 0x1234, which is 4660.
        serial = data[offset + 1] + (data[offset + 2] << 8);
    }

    /**
     * @return the type
     */
    public final int getDeviceType() {
        return deviceType;
    }

    /**
     * @return the type name
     */
    public final String getTypeName() {
        // Looks the name up in the Settings family at call time, not in the family used while
        // parsing.
        return Settings.INSTANCE.getFamily().getDeviceType(deviceType);
    }

    /**
     * @return the version
     */
    public final FirmwareVersion getVersion() {
        return version;
    }

    /**
     * @return the serial
     */
    public final int getSerial() {
        return serial;
    }

    @Override
    public final String toString() {
        return "Type: " + getTypeName() + "  Version: " + version + "  Serial: " + serial;
    }
}
