package cc.lrp.fwupdate1.core;

import cc.lrp.fwupdate1.util.StringPair;

import java.util.Collections;
import java.util.Map;

/**
 * Fixed values of the updater.
 */
public final class Constants {

    /** USB ids of the devices, as the Windows registry lists them; detection reads the first two. */
    public static final String[] USB_IDS = {"VID_04D8&PID_FB37", "VID_04D8&PID_FB38"};

    public static final FirmwareVersion VERSION = new FirmwareVersion(2, 0, 7);

    /** Keys of the firmware files by name: private exponent and modulus, in hex. */
    public static final Map<String, StringPair> KEYS = Collections.singletonMap("fwupdate1", new StringPair(
        "8416fc8a6040745a29a204b857fd07b738323daabcf52fda629e16f50778ed94dbbdb23d4f55bfe9d4ad0ca5ad79189f56d1879a0822edba5437399c89a7b5c9b4a550126cfdf1708795ca4b06d50c455a9b9b9e1aa0fbc854e4a330b9017709a3bb29658193472a471a1152000e4b3407b1412b1d2896bf1a514626324a01",
        "cf75028f7d516708d26e391820861585e3977efff78ecd71fa74f77ab09390934be499e22b4e9f040d7d74ba778cfe9450ca652cdb774cbe70fdba9fd2df685bf9ab891692f04f0131d53058614501971621ab67156c4bbf9c5dc3bb9d8aa62d1f4d9535fb93600d39c10b9360cd567de15ecd5cf0f803c1e0abb627fa49bb09"));

    public static final String ABOUT_TEXT = "Acme FirmwareUpdater 2.0.7\nCopyright  2011-2012  -  Acme  www.acme.example\n\nSoftware design and development by:  Alex Sample\n alex.sample@mail.example";

    private Constants() {
    }
}
