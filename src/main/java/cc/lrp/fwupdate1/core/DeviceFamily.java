package cc.lrp.fwupdate1.core;

/**
 * Device families: each has its firmware file extension and the names of its device types,
 * numbered from 1.
 */
public enum DeviceFamily {
    NOSRAM("fw", "Controller", "Sensor board", "Motor board"),
    CC("cfw", "Controller", "Servo board");

    private final String firmwareTag;
    private final String[] typeNames;

    DeviceFamily(String firmwareTag, String... typeNames) {
        this.firmwareTag = firmwareTag;
        this.typeNames = typeNames;
    }

    public String getFirmwareTag() {
        return firmwareTag;
    }

    public boolean isValidType(int type) {
        return type >= 1 && type <= typeNames.length;
    }

    public String getDeviceType(int type) {
        return isValidType(type) ? typeNames[type - 1] : "Unknown (" + type + ")";
    }
}
