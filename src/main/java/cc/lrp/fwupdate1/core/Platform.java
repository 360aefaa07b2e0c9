/*
 * Maps each supported platform constant to its native library name, and parse turns a constant
 * name into a platform, switching WIN to WIN64 on 64-bit systems.
 */
package cc.lrp.fwupdate1.core;

import cc.lrp.fwupdate1.util.CatalogException;
import cc.lrp.fwupdate1.util.Charsets;

import java.util.Locale;

/**
 * List of all supported platforms and their native library names
 */
public enum Platform {
    WIN("win", "io.dll"),
    WIN64("win64", "ioX64.dll"),
    MAC("mac", "libjspMacOSX.jnilib"),
    LINUX("linux", "libjspLinux.jnilib");

    public final String libraryName;

    Platform(String osName, String name) {
        this.libraryName = name;
    }

    public static Platform parse(String id) throws CatalogException {
        try {
            if (Charsets.isBlank(id)) {
            	throw new CatalogException("Platform not defined");
            }
            // valueOf needs the exact constant name, so "win" fails with IllegalArgumentException,
            // which is reported as an unsupported platform.
            Platform result = Platform.valueOf(id);
            if (result == WIN) {
                // WIN becomes WIN64 when the JVM reports a 64-bit data model, or else when os.arch
                // names amd64.
                String wordSize = System.getProperty("sun.arch.data.model");
                if (!Charsets.isBlank(wordSize) && wordSize.contains("64")) {
                    return WIN64;
                }
                //If global system is 64bit, changes to 64 bits
                if (System.getProperty("os.arch").toLowerCase(Locale.ENGLISH).contains("amd64")) {
                    return WIN64;
                }
            }
            return result;
        } catch (IllegalArgumentException e) {
        	throw new CatalogException("Unsupported platform");
        }
    }
}
