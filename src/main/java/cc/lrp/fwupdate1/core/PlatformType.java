/*
 * Lists the platforms, each paired with a short OS name and the file name of a native library.
 */
package cc.lrp.fwupdate1.core;

public enum PlatformType {
    WIN("win", "io.dll"), WIN64("win64", "ioX64.dll"), MAC("mac", "libjspMacOSX.jnilib"), LINUX("linux", "libjspLinux.jnilib");
    
    public final String osName;
    public final String libName;
    
    private PlatformType(String osName, String libName) {
	this.osName = osName;
	this.libName = libName;
    }
}
